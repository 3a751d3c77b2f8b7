/*
 * Writes request logs of both versions to a Log4j logger at info level, each wrapped in a
 * JsonMessage and skipped when info is off.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.request.RequestLogSubscriber;
import com.palantir.sls.spec.logging.RequestLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;

import org.apache.logging.log4j.Logger;

/** SLS Log4j subscriber for request logs. */
final class Log4jRequestLogSubscriber implements RequestLogSubscriber {

    private final Logger logger;

    Log4jRequestLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    /**
     * Two overloads handle the two request log versions; the argument's static type picks the
     * overload.
     */
    public void accept(RequestLogV1 requestLog) {
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(requestLog));
        }
    }

    public void accept(RequestLogV2 requestLog) {
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(requestLog));
        }
    }
}
