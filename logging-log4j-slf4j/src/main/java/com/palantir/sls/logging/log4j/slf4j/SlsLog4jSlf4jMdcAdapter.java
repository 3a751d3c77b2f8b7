/*
 * Backs SLF4J's MDC with log4j's ThreadContext, so values put through MDC show up in the context
 * data of log4j events. Keyed stacks are not held in ThreadContext. They live in a per-thread map
 * of deques owned by this adapter. Both stores are per thread, so every call only reads or changes
 * the calling thread's values.
 */
package com.palantir.sls.logging.log4j.slf4j;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.spi.MDCAdapter;

/** The SLF4J MDC on log4j's {@link ThreadContext}, so MDC values reach each event's context data. */
final class SlsLog4jSlf4jMdcAdapter implements MDCAdapter {
    /** ThreadContext has no keyed stacks, so they are kept here, per thread. */
    private final ThreadLocal<Map<String, Deque<String>>> deques = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void put(String key, String val) {
        ThreadContext.put(key, val);
    }

    @Override
    public String get(String key) {
        return ThreadContext.get(key);
    }

    @Override
    public void remove(String key) {
        ThreadContext.remove(key);
    }

    @Override
    public void clear() {
        ThreadContext.clearMap();
    }

    @Override
    public Map<String, String> getCopyOfContextMap() {
        return ThreadContext.getContext();
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        // Clearing first drops keys that are missing from the given map. The thread's context then
        // equals the given map rather than a merge with what was there.
        ThreadContext.clearMap();
        ThreadContext.putAll(contextMap);
    }

    @Override
    public void pushByKey(String key, String value) {
        // The deque is created on the first push for a key. push adds at the head, so poll in
        // popByKey returns the newest value first: pushing a then b pops b, then a.
        deques.get().computeIfAbsent(key, unused -> new ArrayDeque<>()).push(value);
    }

    @Override
    public String popByKey(String key) {
        Deque<String> deque = deques.get().get(key);
        // A key that was never pushed, or a stack already emptied, gives null rather than an
        // exception.
        return deque == null ? null : deque.poll();
    }

    @Override
    public Deque<String> getCopyOfDequeByKey(String key) {
        Deque<String> deque = deques.get().get(key);
        // The copy keeps callers from changing this thread's stack. A key that was never pushed
        // gives null, not an empty deque.
        return deque == null ? null : new ArrayDeque<>(deque);
    }

    @Override
    public void clearDequeByKey(String key) {
        Deque<String> deque = deques.get().get(key);
        if (deque != null) {
            deque.clear();
        }
    }
}
