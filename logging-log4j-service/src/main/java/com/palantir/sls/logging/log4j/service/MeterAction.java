/*
 * A rollover action that marks a meter each time it runs; the service appender's rollover strategy
 * gets one only when a metric registry is configured, so the meter counts rollovers.
 */
package com.palantir.sls.logging.log4j.service;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;

import org.apache.logging.log4j.core.appender.rolling.action.Action;

final class MeterAction implements Action {

    private final Meter meter;

    MeterAction(Meter meter) {
        this.meter = Preconditions.checkNotNull(meter, "meter");
    }

    @Override
    public void run() {
        meter.mark();
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public void close() {}

    @Override
    public boolean execute() {
        run();
        return true;
    }
}
