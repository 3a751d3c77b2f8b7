// Stand-in for an external library the project cannot use: reads a routed path parameter.
package com.palantir.conjure.java.undertow.annotations;

import com.palantir.conjure.java.undertow.lib.Deserializer;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.PathTemplateMatch;

public final class PathParamDeserializer<T> implements Deserializer<T> {
    private final String parameter;
    private final ParamDecoder<? extends T> decoder;

    public PathParamDeserializer(String parameter, ParamDecoder<? extends T> decoder) {
        this.parameter = parameter;
        this.decoder = decoder;
    }

    @Override
    public T deserialize(HttpServerExchange exchange) {
        PathTemplateMatch match = exchange.getAttachment(PathTemplateMatch.ATTACHMENT_KEY);
        String value = match == null ? null : match.getParameters().get(parameter);
        if (value == null) {
            throw new SafeIllegalArgumentException("Path parameter is missing", SafeArg.of("parameter", parameter));
        }
        return decoder.decode(value);
    }
}
