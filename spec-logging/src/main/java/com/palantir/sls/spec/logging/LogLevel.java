package com.palantir.sls.spec.logging;

/**
 * The level of a service log line, written by its name.
 */
public enum LogLevel {
    /**
     * Jackson writes and reads these by constant name, so renaming one changes the JSON.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
