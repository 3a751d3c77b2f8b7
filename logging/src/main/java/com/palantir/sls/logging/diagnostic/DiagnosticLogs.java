/*
 * Builds DiagnosticLogV1 entries of type diagnostic.1, stamped with the current time. v1 wraps a
 * caller-supplied diagnostic and turns the arguments into unsafe params. v1threadDump returns a
 * builder that maps its boolean options onto ThreadDumpOptions enums. That builder hands the
 * options to DiagnosticThreadDumps, which takes the snapshot only when build is called.
 */
package com.palantir.sls.logging.diagnostic;

import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.LockedMonitors;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.LockedSynchronizers;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.ThreadNames;
import com.palantir.sls.spec.logging.Diagnostic;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.tritium.time.UtcTimestamp;

/**
 * Factory for {@link DiagnosticLogV1} objects.
 */
public final class DiagnosticLogs {
    /**
     * DiagnosticThreadDumps reuses this constant, so plain entries and thread-dump entries carry
     * the same type string.
     */
    public static final String TYPE_V1 = "diagnostic.1";

    /**
     * Creates a {@link DiagnosticLogV1} object with the particular {@link Diagnostic} and
     * {@link UnsafeArg} combined as one.
     */
    public static DiagnosticLogV1 v1(Diagnostic diagnostic, UnsafeArg<?>... unsafeArgs) {
        ImmutableMap.Builder<String, Object> unsafeParams = ImmutableMap.builder();
        // Each argument's name becomes a key. buildOrThrow throws IllegalArgumentException if two
        // arguments share a name, and ImmutableMap rejects a null value. With no arguments the map
        // is empty.
        for (UnsafeArg<?> arg : unsafeArgs) {
            unsafeParams.put(arg.getName(), arg.getValue());
        }
        return DiagnosticLogV1.builder()
                .type(TYPE_V1)
                .time(UtcTimestamp.now())
                .diagnostic(diagnostic)
                .unsafeParams(unsafeParams.buildOrThrow())
                .build();
    }

    /**
     * Component to generate a thread dump, with included details such as details about the thread state.
     */
    @CheckReturnValue
    public static DiagnosticLogV1ThreadDumpBuilder v1threadDump() {
        return new DiagnosticLogV1ThreadDumpBuilder();
    }

    private DiagnosticLogs() {}

    /**
     * The defaults include locked monitors and exclude locked synchronizers. Thread names are
     * treated as unsafe and moved into the unsafe params.
     */
    public static final class DiagnosticLogV1ThreadDumpBuilder {
        private LockedMonitors lockedMonitors = LockedMonitors.INCLUDED;
        private LockedSynchronizers lockedSynchronizers = LockedSynchronizers.EXCLUDED;
        private ThreadNames threadNames = ThreadNames.UNSAFE;

        private DiagnosticLogV1ThreadDumpBuilder() {}

        /**
         * Each setter changes this builder and returns it, so calls can be chained and the last
         * call for an option wins.
         */
        @CheckReturnValue
        public DiagnosticLogV1ThreadDumpBuilder includeLockedMonitors(boolean value) {
            this.lockedMonitors = value ? LockedMonitors.INCLUDED : LockedMonitors.EXCLUDED;
            return this;
        }

        @CheckReturnValue
        public DiagnosticLogV1ThreadDumpBuilder includeLockedSynchronizers(boolean value) {
            this.lockedSynchronizers = value ? LockedSynchronizers.INCLUDED : LockedSynchronizers.EXCLUDED;
            return this;
        }

        @CheckReturnValue
        public DiagnosticLogV1ThreadDumpBuilder threadNamesAreSafe(boolean value) {
            this.threadNames = value ? ThreadNames.SAFE : ThreadNames.UNSAFE;
            return this;
        }

        @CheckReturnValue
        public DiagnosticLogV1 build() {
            // Each call takes a new snapshot of all threads, so calling build twice gives two
            // dumps taken at different times.
            return DiagnosticThreadDumps.createThreadDump(lockedMonitors, lockedSynchronizers, threadNames);
        }
    }
}
