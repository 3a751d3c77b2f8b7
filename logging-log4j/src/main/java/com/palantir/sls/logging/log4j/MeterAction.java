/*
 * Adapts a metrics meter into a log4j rolling action, so each run of the action during rollover
 * counts one meter event.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;

import org.apache.logging.log4j.core.appender.rolling.action.Action;

/** Action that marks a meter when it gets executed. */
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
    public boolean execute() {
        // Marks the meter once and reports success.
        run();
        return true;
    }

    @Override
    public void close() {}

    @Override
    public boolean isComplete() {
        // Returns false whether or not the action has run.
        return false;
    }
}
