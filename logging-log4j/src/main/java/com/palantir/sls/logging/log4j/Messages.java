/*
 * Returns a log4j message's format string, or null when the message itself is null.
 */
package com.palantir.sls.logging.log4j;

import javax.annotation.Nullable;

import org.apache.logging.log4j.message.Message;

final class Messages {
    private Messages() {}

    @Nullable
    static String getMessageFormat(Message message) {
        if (message != null) {
            return message.getFormat();
        }
        return null;
    }
}
