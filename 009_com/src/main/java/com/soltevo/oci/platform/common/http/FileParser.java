package com.soltevo.oci.platform.common.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * File parser for {@link FileChecker file checker}.
 */
public interface FileParser {
    /**
     * Parses a file from the given input stream.
     * @param in input stream
     *
     * @throws IllegalArgumentException if the argument represents invalid file
     * @throws IOException if any reading error happens
     */
    void parse(InputStream in) throws IOException, IllegalArgumentException;
}
