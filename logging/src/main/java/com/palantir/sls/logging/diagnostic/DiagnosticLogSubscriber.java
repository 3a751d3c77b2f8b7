package com.palantir.sls.logging.diagnostic;

import com.palantir.sls.spec.logging.DiagnosticLogV1;

import java.util.function.Consumer;

/** A {@link Consumer} of {@link DiagnosticLogV1} objects. */
public interface DiagnosticLogSubscriber extends Consumer<DiagnosticLogV1> {}
