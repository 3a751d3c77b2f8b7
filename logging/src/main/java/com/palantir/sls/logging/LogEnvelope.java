/*
 * Visitor-dispatched wrapper around a log's origin. EntityEnvelope holds an Entity, and visit
 * passes it to the visitor's visitEntity and returns its result; entityEnvelope builds one.
 */
package com.palantir.sls.logging;

public interface LogEnvelope {
    interface Visitor<R> {
        R visitEntity(Entity entity);
    }

    <R> R visit(Visitor<R> visitor);

    final class EntityEnvelope implements LogEnvelope {
        private final Entity entity;

        EntityEnvelope(Entity entity) {
            this.entity = entity;
        }

        @Override
        public <R> R visit(Visitor<R> visitor) {
            return visitor.visitEntity(entity);
        }
    }

    static LogEnvelope entityEnvelope(Entity entity) {
        return new EntityEnvelope(entity);
    }
}
