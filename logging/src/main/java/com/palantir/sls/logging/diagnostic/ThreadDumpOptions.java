/*
 * Two-valued enums for the thread-dump flags, giving the DiagnosticLogs builder and
 * DiagnosticThreadDumps named values instead of bare booleans. Each enum converts back with one
 * comparison.
 */
package com.palantir.sls.logging.diagnostic;

final class ThreadDumpOptions {

    enum LockedMonitors {
        INCLUDED,
        EXCLUDED;

        boolean included() {
            return this == INCLUDED;
        }
    }

    enum LockedSynchronizers {
        INCLUDED,
        EXCLUDED;

        boolean included() {
            return this == INCLUDED;
        }
    }

    enum ThreadNames {
        SAFE,
        UNSAFE;

        boolean safe() {
            return this == SAFE;
        }
    }

    private ThreadDumpOptions() {}
}
