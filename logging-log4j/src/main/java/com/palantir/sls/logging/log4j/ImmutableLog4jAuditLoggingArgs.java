package com.palantir.sls.logging.log4j;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.sls.logging.Entity;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link Log4jAuditLoggingArgs}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new Log4jAuditLoggingArgs.Builder()}.
 */
@Generated(from = "Log4jAuditLoggingArgs", generator = "Immutables")
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
final class ImmutableLog4jAuditLoggingArgs implements Log4jAuditLoggingArgs {
    private final boolean useConsole;
    private final @Nullable TaggedMetricRegistry taggedMetricRegistry;
    private final Entity entity;
    private final Log4jAuditLoggingArgs.RollingFrequency rollingFrequency;
    private final int retentionInDays;
    private final boolean async;
    private final Consumer<Throwable> onFailure;
    private static final byte STAGE_INITIALIZING = -1;
    private static final byte STAGE_UNINITIALIZED = 0;
    private static final byte STAGE_INITIALIZED = 1;

    private ImmutableLog4jAuditLoggingArgs(ImmutableLog4jAuditLoggingArgs.Builder builder) {
        this.useConsole = builder.useConsole;
        this.taggedMetricRegistry = builder.taggedMetricRegistry;
        this.entity = builder.entity;
        if (builder.rollingFrequency != null) {
            initShim.rollingFrequency(builder.rollingFrequency);
        }
        if (builder.retentionInDaysIsSet()) {
            initShim.retentionInDays(builder.retentionInDays);
        }
        if (builder.asyncIsSet()) {
            initShim.async(builder.async);
        }
        if (builder.onFailure != null) {
            initShim.onFailure(builder.onFailure);
        }
        this.rollingFrequency = initShim.rollingFrequency();
        this.retentionInDays = initShim.retentionInDays();
        this.async = initShim.async();
        this.onFailure = initShim.onFailure();
        this.initShim = null;
    }

    private ImmutableLog4jAuditLoggingArgs(
            boolean useConsole,
            @Nullable TaggedMetricRegistry taggedMetricRegistry,
            Entity entity,
            Log4jAuditLoggingArgs.RollingFrequency rollingFrequency,
            int retentionInDays,
            boolean async,
            Consumer<Throwable> onFailure) {
        this.useConsole = useConsole;
        this.taggedMetricRegistry = taggedMetricRegistry;
        this.entity = entity;
        this.rollingFrequency = rollingFrequency;
        this.retentionInDays = retentionInDays;
        this.async = async;
        this.onFailure = onFailure;
        this.initShim = null;
    }

    private transient volatile InitShim initShim = new InitShim();

    @Generated(from = "Log4jAuditLoggingArgs", generator = "Immutables")
    private final class InitShim {
        private byte rollingFrequencyBuildStage = STAGE_UNINITIALIZED;
        private Log4jAuditLoggingArgs.RollingFrequency rollingFrequency;

        Log4jAuditLoggingArgs.RollingFrequency rollingFrequency() {
            if (rollingFrequencyBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
            if (rollingFrequencyBuildStage == STAGE_UNINITIALIZED) {
                rollingFrequencyBuildStage = STAGE_INITIALIZING;
                this.rollingFrequency = Objects.requireNonNull(rollingFrequencyInitialize(), "rollingFrequency");
                rollingFrequencyBuildStage = STAGE_INITIALIZED;
            }
            return this.rollingFrequency;
        }

        void rollingFrequency(Log4jAuditLoggingArgs.RollingFrequency rollingFrequency) {
            this.rollingFrequency = rollingFrequency;
            rollingFrequencyBuildStage = STAGE_INITIALIZED;
        }

        private byte retentionInDaysBuildStage = STAGE_UNINITIALIZED;
        private int retentionInDays;

        int retentionInDays() {
            if (retentionInDaysBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
            if (retentionInDaysBuildStage == STAGE_UNINITIALIZED) {
                retentionInDaysBuildStage = STAGE_INITIALIZING;
                this.retentionInDays = retentionInDaysInitialize();
                retentionInDaysBuildStage = STAGE_INITIALIZED;
            }
            return this.retentionInDays;
        }

        void retentionInDays(int retentionInDays) {
            this.retentionInDays = retentionInDays;
            retentionInDaysBuildStage = STAGE_INITIALIZED;
        }

        private byte asyncBuildStage = STAGE_UNINITIALIZED;
        private boolean async;

        boolean async() {
            if (asyncBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
            if (asyncBuildStage == STAGE_UNINITIALIZED) {
                asyncBuildStage = STAGE_INITIALIZING;
                this.async = asyncInitialize();
                asyncBuildStage = STAGE_INITIALIZED;
            }
            return this.async;
        }

        void async(boolean async) {
            this.async = async;
            asyncBuildStage = STAGE_INITIALIZED;
        }

        private byte onFailureBuildStage = STAGE_UNINITIALIZED;
        private Consumer<Throwable> onFailure;

        Consumer<Throwable> onFailure() {
            if (onFailureBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
            if (onFailureBuildStage == STAGE_UNINITIALIZED) {
                onFailureBuildStage = STAGE_INITIALIZING;
                this.onFailure = Objects.requireNonNull(onFailureInitialize(), "onFailure");
                onFailureBuildStage = STAGE_INITIALIZED;
            }
            return this.onFailure;
        }

        void onFailure(Consumer<Throwable> onFailure) {
            this.onFailure = onFailure;
            onFailureBuildStage = STAGE_INITIALIZED;
        }

        private String formatInitCycleMessage() {
            List<String> attributes = new ArrayList<>();
            if (rollingFrequencyBuildStage == STAGE_INITIALIZING) attributes.add("rollingFrequency");
            if (retentionInDaysBuildStage == STAGE_INITIALIZING) attributes.add("retentionInDays");
            if (asyncBuildStage == STAGE_INITIALIZING) attributes.add("async");
            if (onFailureBuildStage == STAGE_INITIALIZING) attributes.add("onFailure");
            return "Cannot build Log4jAuditLoggingArgs, attribute initializers form cycle " + attributes;
        }
    }

    private Log4jAuditLoggingArgs.RollingFrequency rollingFrequencyInitialize() {
        return Log4jAuditLoggingArgs.super.rollingFrequency();
    }

    private int retentionInDaysInitialize() {
        return Log4jAuditLoggingArgs.super.retentionInDays();
    }

    private boolean asyncInitialize() {
        return Log4jAuditLoggingArgs.super.async();
    }

    private Consumer<Throwable> onFailureInitialize() {
        return Log4jAuditLoggingArgs.super.onFailure();
    }

    /**
     * @return the value of the {@code useConsole} attribute
     */
    @Override
    public boolean useConsole() {
        return useConsole;
    }

    /**
     * @return the value of the {@code taggedMetricRegistry} attribute
     */
    @Override
    public Optional<TaggedMetricRegistry> taggedMetricRegistry() {
        return Optional.ofNullable(taggedMetricRegistry);
    }

    /**
     * @return the value of the {@code entity} attribute
     */
    @Override
    public Entity entity() {
        return entity;
    }

    /**
     * @return the value of the {@code rollingFrequency} attribute
     */
    @Override
    public Log4jAuditLoggingArgs.RollingFrequency rollingFrequency() {
        ImmutableLog4jAuditLoggingArgs.InitShim shim = this.initShim;
        return shim != null
                ? shim.rollingFrequency()
                : this.rollingFrequency;
    }

    /**
     * @return the value of the {@code retentionInDays} attribute
     */
    @Override
    public int retentionInDays() {
        ImmutableLog4jAuditLoggingArgs.InitShim shim = this.initShim;
        return shim != null
                ? shim.retentionInDays()
                : this.retentionInDays;
    }

    /**
     * @return the value of the {@code async} attribute
     */
    @Override
    public boolean async() {
        ImmutableLog4jAuditLoggingArgs.InitShim shim = this.initShim;
        return shim != null
                ? shim.async()
                : this.async;
    }

    /**
     * @return the value of the {@code onFailure} attribute
     */
    @Override
    public Consumer<Throwable> onFailure() {
        ImmutableLog4jAuditLoggingArgs.InitShim shim = this.initShim;
        return shim != null
                ? shim.onFailure()
                : this.onFailure;
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is equal to the one attribute.
     * An equality check is used on attribute value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withUseConsole(boolean value) {
        if (this.useConsole == value) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                value,
                this.taggedMetricRegistry,
                this.entity,
                this.rollingFrequency,
                this.retentionInDays,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is strictly the same object as one attribute.
     * Keeps current object by using reference equality check using a value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withTaggedMetricRegistry(TaggedMetricRegistry value) {
        TaggedMetricRegistry newValue = Objects.requireNonNull(value, "taggedMetricRegistry");
        if (this.taggedMetricRegistry == newValue) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                newValue,
                this.entity,
                this.rollingFrequency,
                this.retentionInDays,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object by setting an optional value for the {@link Log4jAuditLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
     * A reference equality check is used on attribute value.
     * @param optional A value for taggedMetricRegistry
     * @return A modified copy of {@code this} object
     */
    public final ImmutableLog4jAuditLoggingArgs withTaggedMetricRegistry(Optional<? extends TaggedMetricRegistry> optional) {
        TaggedMetricRegistry value = optional.orElse(null);
        if (this.taggedMetricRegistry == value) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                value,
                this.entity,
                this.rollingFrequency,
                this.retentionInDays,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is strictly the same object as one attribute.
     * Keeps current object by using reference equality check using a value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withEntity(Entity value) {
        if (this.entity == value) return this;
        Entity newValue = Objects.requireNonNull(value, "entity");
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                this.taggedMetricRegistry,
                newValue,
                this.rollingFrequency,
                this.retentionInDays,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is strictly the same object as one attribute.
     * Keeps current object by using reference equality check using a value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withRollingFrequency(Log4jAuditLoggingArgs.RollingFrequency value) {
        Log4jAuditLoggingArgs.RollingFrequency newValue = Objects.requireNonNull(value, "rollingFrequency");
        if (this.rollingFrequency == newValue) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                this.taggedMetricRegistry,
                this.entity,
                newValue,
                this.retentionInDays,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is equal to the one attribute.
     * An equality check is used on attribute value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withRetentionInDays(int value) {
        if (this.retentionInDays == value) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                this.taggedMetricRegistry,
                this.entity,
                this.rollingFrequency,
                value,
                this.async,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is equal to the one attribute.
     * An equality check is used on attribute value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withAsync(boolean value) {
        if (this.async == value) return this;
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                this.taggedMetricRegistry,
                this.entity,
                this.rollingFrequency,
                this.retentionInDays,
                value,
                this.onFailure);
    }

    /**
     * Copy the current immutable object with a modified attribute.
     * Returns {@code this} instance if the value is strictly the same object as one attribute.
     * Keeps current object by using reference equality check using a value.
     * @param value a new value for attribute
     * @return either a modified copy or the same instance
     */
    public final ImmutableLog4jAuditLoggingArgs withOnFailure(Consumer<Throwable> value) {
        if (this.onFailure == value) return this;
        Consumer<Throwable> newValue = Objects.requireNonNull(value, "onFailure");
        return new ImmutableLog4jAuditLoggingArgs(
                this.useConsole,
                this.taggedMetricRegistry,
                this.entity,
                this.rollingFrequency,
                this.retentionInDays,
                this.async,
                newValue);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableLog4jAuditLoggingArgs} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) return true;
        return another instanceof ImmutableLog4jAuditLoggingArgs
                && equalTo(0, (ImmutableLog4jAuditLoggingArgs) another);
    }

    private boolean equalTo(int synthetic, ImmutableLog4jAuditLoggingArgs another) {
        return useConsole == another.useConsole
                && Objects.equals(taggedMetricRegistry, another.taggedMetricRegistry)
                && entity.equals(another.entity)
                && rollingFrequency.equals(another.rollingFrequency)
                && retentionInDays == another.retentionInDays
                && async == another.async
                && onFailure.equals(another.onFailure);
    }

    /**
     * Computes a hash code from attributes: {@code useConsole}, {@code taggedMetricRegistry}, {@code entity}, {@code rollingFrequency}, {@code retentionInDays}, {@code async}, {@code onFailure}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Boolean.hashCode(useConsole);
        h += (h << 5) + Objects.hashCode(taggedMetricRegistry);
        h += (h << 5) + entity.hashCode();
        h += (h << 5) + rollingFrequency.hashCode();
        h += (h << 5) + retentionInDays;
        h += (h << 5) + Boolean.hashCode(async);
        h += (h << 5) + onFailure.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code Log4jAuditLoggingArgs} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Log4jAuditLoggingArgs{");
        builder.append("useConsole=").append(useConsole);
        if (taggedMetricRegistry != null) {
            builder.append(", ");
            builder.append("taggedMetricRegistry=").append(taggedMetricRegistry);
        }
        builder.append(", ");
        builder.append("entity=").append(entity);
        builder.append(", ");
        builder.append("rollingFrequency=").append(rollingFrequency);
        builder.append(", ");
        builder.append("retentionInDays=").append(retentionInDays);
        builder.append(", ");
        builder.append("async=").append(async);
        builder.append(", ");
        builder.append("onFailure=").append(onFailure);
        return builder.append("}").toString();
    }

    /**
     * Construct a new immutable {@code Log4jAuditLoggingArgs} instance.
     *
     * @param instance The instance to copy
     * @return A copied immutable Log4jAuditLoggingArgs instance
     */
    public static ImmutableLog4jAuditLoggingArgs copyOf(Log4jAuditLoggingArgs instance) {
        if (instance instanceof ImmutableLog4jAuditLoggingArgs) {
            return (ImmutableLog4jAuditLoggingArgs) instance;
        }
        return new Log4jAuditLoggingArgs.Builder()
                .from(instance)
                .build();
    }

    /**
     * Builds instances of type {@link ImmutableLog4jAuditLoggingArgs ImmutableLog4jAuditLoggingArgs}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @Generated(from = "Log4jAuditLoggingArgs", generator = "Immutables")
    @NotThreadSafe
    public static class Builder {
        private static final long INIT_BIT_USE_CONSOLE = 0x1L;
        private static final long INIT_BIT_ENTITY = 0x2L;
        private static final long OPT_BIT_RETENTION_IN_DAYS = 0x1L;
        private static final long OPT_BIT_ASYNC = 0x2L;
        private long initBits = 0x3L;
        private long optBits;

        private boolean useConsole;
        private @Nullable TaggedMetricRegistry taggedMetricRegistry;
        private @Nullable Entity entity;
        private @Nullable Log4jAuditLoggingArgs.RollingFrequency rollingFrequency;
        private int retentionInDays;
        private boolean async;
        private @Nullable Consumer<Throwable> onFailure;

        /**
         * Creates a builder for {@link ImmutableLog4jAuditLoggingArgs ImmutableLog4jAuditLoggingArgs} instances.
         * Only the {@link Log4jAuditLoggingArgs.Builder} subclass may be instantiated.
         * <pre>
         * new Log4jAuditLoggingArgs.Builder()
         *    .useConsole(boolean) // required {@link Log4jAuditLoggingArgs#useConsole() useConsole}
         *    .taggedMetricRegistry(com.palantir.tritium.metrics.registry.TaggedMetricRegistry) // optional {@link Log4jAuditLoggingArgs#taggedMetricRegistry() taggedMetricRegistry}
         *    .entity(com.palantir.sls.logging.Entity) // required {@link Log4jAuditLoggingArgs#entity() entity}
         *    .rollingFrequency(com.palantir.sls.logging.log4j.Log4jAuditLoggingArgs.RollingFrequency) // optional {@link Log4jAuditLoggingArgs#rollingFrequency() rollingFrequency}
         *    .retentionInDays(int) // optional {@link Log4jAuditLoggingArgs#retentionInDays() retentionInDays}
         *    .async(boolean) // optional {@link Log4jAuditLoggingArgs#async() async}
         *    .onFailure(java.util.function.Consumer&lt;java.lang.Throwable&gt;) // optional {@link Log4jAuditLoggingArgs#onFailure() onFailure}
         *    .build();
         * </pre>
         */
        public Builder() {
            if (!(this instanceof Log4jAuditLoggingArgs.Builder)) {
                throw new UnsupportedOperationException("Use: new Log4jAuditLoggingArgs.Builder()");
            }
        }

        /**
         * Fill a builder with attribute values from the provided {@code Log4jAuditLoggingArgs} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder from(Log4jAuditLoggingArgs instance) {
            Objects.requireNonNull(instance, "instance");
            useConsole(instance.useConsole());
            Optional<TaggedMetricRegistry> taggedMetricRegistryOptional = instance.taggedMetricRegistry();
            if (taggedMetricRegistryOptional.isPresent()) {
                taggedMetricRegistry(taggedMetricRegistryOptional);
            }
            entity(instance.entity());
            rollingFrequency(instance.rollingFrequency());
            retentionInDays(instance.retentionInDays());
            async(instance.async());
            onFailure(instance.onFailure());
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#useConsole() useConsole} attribute.
         * @param useConsole The value for useConsole
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder useConsole(boolean useConsole) {
            this.useConsole = useConsole;
            initBits &= ~INIT_BIT_USE_CONSOLE;
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
         * @param taggedMetricRegistry The value for taggedMetricRegistry
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder taggedMetricRegistry(TaggedMetricRegistry taggedMetricRegistry) {
            this.taggedMetricRegistry = Objects.requireNonNull(taggedMetricRegistry, "taggedMetricRegistry");
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the optional value {@link Log4jAuditLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} to taggedMetricRegistry.
         * @param taggedMetricRegistry The value for taggedMetricRegistry
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder taggedMetricRegistry(Optional<? extends TaggedMetricRegistry> taggedMetricRegistry) {
            this.taggedMetricRegistry = taggedMetricRegistry.orElse(null);
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#entity() entity} attribute.
         * @param entity The value for entity
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder entity(Entity entity) {
            this.entity = Objects.requireNonNull(entity, "entity");
            initBits &= ~INIT_BIT_ENTITY;
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#rollingFrequency() rollingFrequency} attribute.
         * @param rollingFrequency The value for rollingFrequency
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder rollingFrequency(Log4jAuditLoggingArgs.RollingFrequency rollingFrequency) {
            this.rollingFrequency = Objects.requireNonNull(rollingFrequency, "rollingFrequency");
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#retentionInDays() retentionInDays} attribute.
         * If not set, this attribute will have a default value as returned by the initializer of {@link Log4jAuditLoggingArgs#retentionInDays() retentionInDays}.
         * @param retentionInDays The value for retentionInDays
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder retentionInDays(int retentionInDays) {
            this.retentionInDays = retentionInDays;
            optBits |= OPT_BIT_RETENTION_IN_DAYS;
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#async() async} attribute.
         * If not set, this attribute will have a default value as returned by the initializer of {@link Log4jAuditLoggingArgs#async() async}.
         * @param async The value for async
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder async(boolean async) {
            this.async = async;
            optBits |= OPT_BIT_ASYNC;
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Initializes the value for the {@link Log4jAuditLoggingArgs#onFailure() onFailure} attribute.
         * @param onFailure The value for onFailure
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Log4jAuditLoggingArgs.Builder onFailure(Consumer<Throwable> onFailure) {
            this.onFailure = Objects.requireNonNull(onFailure, "onFailure");
            return (Log4jAuditLoggingArgs.Builder) this;
        }

        /**
         * Builds a new {@link ImmutableLog4jAuditLoggingArgs ImmutableLog4jAuditLoggingArgs}.
         * @return An immutable instance of Log4jAuditLoggingArgs
         * @throws IllegalStateException if any required attributes are missing
         */
        public ImmutableLog4jAuditLoggingArgs build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableLog4jAuditLoggingArgs(this);
        }

        private boolean retentionInDaysIsSet() {
            return (optBits & OPT_BIT_RETENTION_IN_DAYS) != 0;
        }

        private boolean asyncIsSet() {
            return (optBits & OPT_BIT_ASYNC) != 0;
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_USE_CONSOLE) != 0) attributes.add("useConsole");
            if ((initBits & INIT_BIT_ENTITY) != 0) attributes.add("entity");
            return "Cannot build Log4jAuditLoggingArgs, some of required attributes are not set " + attributes;
        }
    }
}
