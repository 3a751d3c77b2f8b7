package com.palantir.sls.logging.redaction;

import java.util.function.UnaryOperator;

/**
 * A redaction is a function that transforms a String message, replacing or removing log segments that should not be
 * written to log files or other output sinks.
 */
public interface Redaction extends UnaryOperator<String> {}
