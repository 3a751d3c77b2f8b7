/*
 * Callback that writes a diagnostic's output to the given stream.
 */
package com.palantir.sls.debug.api;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface DiagnosticTask {
    void record(OutputStream output) throws IOException;
}
