/*
 * Decides whether a class opts in to Jackson bean serialization by searching for any Jackson
 * annotation on the class and on its constructors, methods and instance fields. The search
 * recurses through the class's interfaces and superclasses. DefaultToStringSerializerProvider uses
 * the answer to keep a bean serializer or fall back to toString().
 */
package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.annotation.JacksonAnnotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.util.Arrays;

final class JacksonAnnotations {

    private JacksonAnnotations() {}

    /**
     * The checks short-circuit in the written order, so the cheap class-level test runs first.
     * Recursion ends at Object, which answers false, or at a null superclass, which is what
     * interfaces have.
     */
    static boolean hasAnnotationAnywhere(Class<?> clazz) {
        if (clazz.equals(Object.class)) {
            return false; // Object.class should not be considered a "serializable" candidate
        }
        return hasAnnotation(clazz)
                || hasAnnotationOnDeclaredConstructors(clazz)
                || hasAnnotationOnDeclaredMethods(clazz)
                || hasAnnotationOnDeclaredFields(clazz)
                || hasAnnotationAnywhereOnInterfaces(clazz)
                || hasAnnotationAnywhereOnSuperclass(clazz);
    }

    private static boolean hasAnnotationOnDeclaredConstructors(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredConstructors()).anyMatch(JacksonAnnotations::hasAnnotation);
    }

    private static boolean hasAnnotationOnDeclaredMethods(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredMethods()).anyMatch(JacksonAnnotations::hasAnnotation);
    }

    /**
     * Static fields are skipped because Jackson does not treat them as bean properties, so an
     * annotated constant does not make the class count.
     */
    private static boolean hasAnnotationOnDeclaredFields(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .anyMatch(JacksonAnnotations::hasAnnotation);
    }

    private static boolean hasAnnotationAnywhereOnInterfaces(Class<?> clazz) {
        return Arrays.stream(clazz.getInterfaces()).anyMatch(JacksonAnnotations::hasAnnotationAnywhere);
    }

    private static boolean hasAnnotationAnywhereOnSuperclass(Class<?> clazz) {
        return clazz.getSuperclass() != null && hasAnnotationAnywhere(clazz.getSuperclass());
    }

    /**
     * Returns true when the given element is directly annotated with an annotation that is itself annotated with
     * {@link JacksonAnnotation}.
     */
    private static boolean hasAnnotation(AnnotatedElement element) {
        // Example: @JsonProperty is itself marked with @JacksonAnnotation, so it matches.
        // getAnnotations also returns @Inherited annotations from superclasses.
        for (Annotation annotation : element.getAnnotations()) {
            if (annotation.annotationType().isAnnotationPresent(JacksonAnnotation.class)) {
                return true;
            }
        }
        return false;
    }
}
