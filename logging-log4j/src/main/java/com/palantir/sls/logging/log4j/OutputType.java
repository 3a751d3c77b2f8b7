/*
 * Enumerates the output formats. JSON is the only one, and its files use the extension "log".
 */
package com.palantir.sls.logging.log4j;

public enum OutputType {
    JSON("log");

    private final String fileExtension;

    OutputType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String fileExtension() {
        return fileExtension;
    }
}
