// Stand-in for an external library the project cannot use: marks an endpoint method; no processor reads it here.
package com.palantir.conjure.java.undertow.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Handle {
    HttpMethod method();

    String path();

    Class<? extends SerializerFactory> produces();

    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.PARAMETER)
    @interface PathParam {}
}
