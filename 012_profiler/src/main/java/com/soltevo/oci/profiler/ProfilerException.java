package com.soltevo.oci.profiler;

/**
 * ProfilerException is a generic profiler exception.
 */
public class ProfilerException extends Exception {
    /**
     * Thrown by setProfiler when swapping profilers fails.
     */
    public ProfilerException(Throwable e) {
        super(e);
    }

    public ProfilerException(String message, Throwable e) {
        super(message, e);
    }
}
