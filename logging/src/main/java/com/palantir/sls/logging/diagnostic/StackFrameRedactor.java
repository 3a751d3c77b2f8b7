/*
 * Redacts file and procedure names inside thread-dump diagnostics. redact dispatches on the
 * diagnostic kind through the visitor, and only thread dumps are rebuilt. Each stack frame that
 * matches the predicate is passed through a Redaction, and all other frames are kept. Generic and
 * unknown diagnostics yield empty, which leaves the log unchanged. As a DiagnosticRedactor, it can
 * be chained with other redactors in DiagnosticLogger.
 */
package com.palantir.sls.logging.diagnostic;

import com.google.common.collect.Lists;
import com.palantir.sls.logging.redaction.Redaction;
import com.palantir.sls.spec.logging.Diagnostic;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.sls.spec.logging.GenericDiagnostic;
import com.palantir.sls.spec.logging.StackFrameV1;
import com.palantir.sls.spec.logging.ThreadDumpV1;
import com.palantir.sls.spec.logging.ThreadInfoV1;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class StackFrameRedactor implements Diagnostic.Visitor<Optional<Diagnostic>>, DiagnosticRedactor {

    private final Supplier<Redaction> redactionSupplier;
    private final Predicate<StackFrameV1> shouldRedact;

    public StackFrameRedactor(Supplier<Redaction> redactionSupplier, Predicate<StackFrameV1> shouldRedact) {
        this.redactionSupplier = redactionSupplier;
        this.shouldRedact = shouldRedact;
    }

    @Override
    public Optional<Diagnostic> visitGeneric(GenericDiagnostic value) {
        return Optional.empty();
    }

    @Override
    public Optional<Diagnostic> visitThreadDump(ThreadDumpV1 value) {
        // The supplier is called once per thread dump, so every frame in one dump shares the same
        // Redaction.
        Redaction redaction = redactionSupplier.get();

        // Lists.transform returns a lazy view, so each thread is redacted when the list is read.
        return Optional.of(ThreadDumpV1.builder()
                        .from(value)
                        .threads(Lists.transform(value.getThreads(), thread -> redactThreadInfoV1(thread, redaction)))
                        .build())
                .map(Diagnostic::threadDump);
    }

    @Override
    public Optional<Diagnostic> visitUnknown(String unknownType) {
        return Optional.empty();
    }

    @Override
    public DiagnosticLogV1 redact(DiagnosticLogV1 diagnosticLogV1) {
        // When the visitor returns empty, the same log object is returned rather than a copy.
        return diagnosticLogV1.getDiagnostic().accept(this).map(diagnostic -> DiagnosticLogV1.builder()
                .from(diagnosticLogV1)
                .diagnostic(diagnostic)
                .build())
                .orElse(diagnosticLogV1);
    }

    private ThreadInfoV1 redactThreadInfoV1(ThreadInfoV1 info, Redaction redaction) {
        return ThreadInfoV1.builder()
                .from(info)
                .stackTrace(Lists.transform(info.getStackTrace(), frame -> redactStackFrameV1(frame, redaction)))
                .build();
    }

    private StackFrameV1 redactStackFrameV1(StackFrameV1 frame, Redaction redaction) {
        // Frames the predicate rejects are returned untouched. Matching frames keep their line
        // number and params, and only the file and procedure change.
        if (!shouldRedact.test(frame)) {
            return frame;
        }
        return StackFrameV1.builder()
                .from(frame)
                .file(frame.getFile().map(redaction))
                .procedure(frame.getProcedure().map(procedure -> redactProcedure(procedure, redaction)))
                .build();
    }

    /**
     * Splits the procedure at its last dot and redacts the class and method parts separately, for
     * example a.b.C.run becomes redact(a.b.C) + "." + redact(run). With no dot, the whole
     * procedure is redacted.
     */
    private static String redactProcedure(String procedure, Redaction redaction) {
        int sepIdx = procedure.lastIndexOf('.');
        if (sepIdx < 0) {
            return redaction.apply(procedure);
        }
        return redaction.apply(procedure.substring(0, sepIdx)) + "."
                + redaction.apply(procedure.substring(sepIdx + 1));
    }
}
