package com.soltevo.oci.platform.common.jobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for jobs with a single entry point, {@link #executeCommon}.
 */
public abstract class JobCommon {
    /**
     * The logger is named for JobCommon, not the subclass, because no-argument getLogger() uses
     * the calling class.
     */
    private static final Logger logger = LogManager.getLogger();


    /**
     * Run the job.
     */
    public abstract void executeCommon();

}
