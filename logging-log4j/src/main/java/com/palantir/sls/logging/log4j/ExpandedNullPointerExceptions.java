package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.exceptions.SafeIllegalStateException;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

import javax.annotation.Nullable;

import sun.misc.Unsafe;

/**
 * Supports retrieving the extended message associated with a
 * {@link  NullPointerException} instance.
 *
 * <p>On Java 17 and later the extended message is read through {@code sun.misc.Unsafe}.
 * Otherwise, or if {@code Unsafe} cannot be used, this class will be a <em>no-op</em>.
 */
public final class ExpandedNullPointerExceptions {
    /**
     * Chosen once per class load; every later call goes through the same accessor without
     * rechecking the runtime.
     */
    private static final ExtendedMessageAccessor accessor = createAccessor();

    private static ExtendedMessageAccessor createAccessor() {
        // Extended NPE messages are only read on Java 17 and later
        if (Runtime.version().feature() < 17) {
            return NopExtendedMessageAccessor.INSTANCE;
        }

        // Throwable rather than Exception, because class-initialization errors from the nested
        // accessor arrive as Errors.
        try {
            return new UnsafeExtendedMessageAccessor();
        } catch (Throwable t) {
            SafeStatusLogger.INSTANCE.warn("Failed to initialize ExtendedMessageAccessor", t);
            return NopExtendedMessageAccessor.INSTANCE;
        }
    }

    /**
     * The detailed message associated with {@code npe} (if available).
     *
     * <p>Example:
     * <pre>
     *     // Consider the following NPE generation code`:
     *     //  12:    public class Foo {
     *     //  13:      public String bar(String baz) {
     *     //  14:        return baz.toUpperCase();
     *     //  15:      }
     *     //         ...
     *     String message = getExtendedMessage(NPE);
     *     // Cannot invoke &quot;String.toUpperCase()&quot; because &quot;baz&quot; is null
     * </pre>
     */
    @Nullable
    public static String getExtendedMessage(NullPointerException npe) {
        return accessor.getExtendedMessage(npe);
    }

    private interface ExtendedMessageAccessor {
        @Nullable
        String getExtendedMessage(NullPointerException npe);
    }

    private enum NopExtendedMessageAccessor implements ExtendedMessageAccessor {
        INSTANCE;

        @Nullable
        @Override
        public String getExtendedMessage(NullPointerException npe) {
            return null;
        }
    }

    private static final class UnsafeExtendedMessageAccessor implements ExtendedMessageAccessor {
        private static final Unsafe unsafe = initUnsafe();
        private static final long npeExtendedMessageOffset;
        static {
            try {
                // Throwing here fails class initialization, which createAccessor catches as a
                // Throwable and turns into the no-op accessor.
                npeExtendedMessageOffset = unsafe.objectFieldOffset(NullPointerException.class.getDeclaredField("extendedMessage"));
            } catch (NoSuchFieldException e) {
                throw new SafeIllegalStateException("Failed to find the NullPointerException.extendedMessage field", e);
            }
        }

        private static Unsafe initUnsafe() {
            // Runs privileged so the reflective access to theUnsafe is not refused by a security
            // manager checking the caller stack.
            return AccessController.doPrivileged((PrivilegedAction<Unsafe>) () -> {
                try {
                    final Field f = Unsafe.class.getDeclaredField("theUnsafe");
                    f.setAccessible(true);
                    return (Unsafe) f.get(null);
                } catch (ReflectiveOperationException e) {
                    throw new SafeIllegalStateException("Failed to load Unsafe", e);
                }
            });
        }

        @Nullable
        @Override
        public String getExtendedMessage(NullPointerException npe) {
            try {
                final String message = npe.getMessage();
                // Reads the private extendedMessage field directly; it is returned only when it
                // matches getMessage(), so a message set another way yields null rather than a
                // different text.
                final Object extendedMessage = unsafe.getObject(npe, npeExtendedMessageOffset);
                if (Objects.equals(message, extendedMessage)) {
                    return (String) extendedMessage;
                }
                return null;
            } catch (Throwable t) {
                return null;
            }
        }
    }

    private ExpandedNullPointerExceptions() {}
}
