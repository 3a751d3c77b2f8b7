package com.palantir.sls.logging.metric;

import com.palantir.tracing.Tracer;
import com.palantir.tritium.metrics.registry.ExemplarMetadataProvider;
import com.palantir.tritium.time.UtcTimestamp;

import org.jetbrains.annotations.Nullable;

/**
 * The default metric exemplar metadata provider. Fetches the trace identifier associated with the in-flight context if
 * the corresponding trace is observable and the current timestamp from {@link UtcTimestamp#now()}.
 */
public final class DefaultExemplarMetadataProvider implements ExemplarMetadataProvider<ExemplarMetadata> {

    public static final DefaultExemplarMetadataProvider INSTANCE = new DefaultExemplarMetadataProvider();

    private DefaultExemplarMetadataProvider() {}

    @Override
    @Nullable
    public ExemplarMetadata collect() {
        // Yields null when the current trace is not observable, so no exemplar is recorded for it.
        if (Tracer.isTraceObservable()) {
            return ExemplarMetadata.of(Tracer.getTraceId(), UtcTimestamp.now());
        }
        return null;
    }
}
