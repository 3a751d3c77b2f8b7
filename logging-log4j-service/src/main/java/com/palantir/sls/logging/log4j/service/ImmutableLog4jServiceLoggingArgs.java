package com.palantir.sls.logging.log4j.service;

import com.codahale.metrics.MetricRegistry;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.log4j.OutputType;
import com.palantir.sls.logging.log4j.ServiceLogTagProducer;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "Log4jServiceLoggingArgs", generator = "Immutables")
@Immutable
final class ImmutableLog4jServiceLoggingArgs
    implements Log4jServiceLoggingArgs {
  private final boolean useConsole;
  private final @Nullable MetricRegistry metricRegistry;
  private final @Nullable TaggedMetricRegistry taggedMetricRegistry;
  private final @Nullable Entity entity;
  private final boolean produceWrappedLogs;
  private final @Nullable ServiceLogTagProducer tags;
  private final OutputType outputType;
  private final StackTraceElementRedactor redactor;

  private ImmutableLog4jServiceLoggingArgs(ImmutableLog4jServiceLoggingArgs.Builder builder) {
    this.useConsole = builder.useConsole;
    this.metricRegistry = builder.metricRegistry;
    this.taggedMetricRegistry = builder.taggedMetricRegistry;
    this.entity = builder.entity;
    this.tags = builder.tags;
    if (builder.produceWrappedLogsIsSet()) {
      initShim.produceWrappedLogs(builder.produceWrappedLogs);
    }
    if (builder.outputType != null) {
      initShim.outputType(builder.outputType);
    }
    if (builder.redactor != null) {
      initShim.redactor(builder.redactor);
    }
    this.produceWrappedLogs = initShim.produceWrappedLogs();
    this.outputType = initShim.outputType();
    this.redactor = initShim.redactor();
    this.initShim = null;
  }

  private ImmutableLog4jServiceLoggingArgs(
      boolean useConsole,
      @Nullable MetricRegistry metricRegistry,
      @Nullable TaggedMetricRegistry taggedMetricRegistry,
      @Nullable Entity entity,
      boolean produceWrappedLogs,
      @Nullable ServiceLogTagProducer tags,
      OutputType outputType,
      StackTraceElementRedactor redactor) {
    this.useConsole = useConsole;
    this.metricRegistry = metricRegistry;
    this.taggedMetricRegistry = taggedMetricRegistry;
    this.entity = entity;
    this.produceWrappedLogs = produceWrappedLogs;
    this.tags = tags;
    this.outputType = outputType;
    this.redactor = redactor;
    this.initShim = null;
  }

  @Generated(from = "Log4jServiceLoggingArgs", generator = "Immutables")
  private final class InitShim {
    private byte produceWrappedLogsBuildStage = STAGE_UNINITIALIZED;
    private boolean produceWrappedLogs;

    boolean produceWrappedLogs() {
      if (produceWrappedLogsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (produceWrappedLogsBuildStage == STAGE_UNINITIALIZED) {
        produceWrappedLogsBuildStage = STAGE_INITIALIZING;
        this.produceWrappedLogs = produceWrappedLogsInitialize();
        produceWrappedLogsBuildStage = STAGE_INITIALIZED;
      }
      return this.produceWrappedLogs;
    }

    @SuppressWarnings("unused") void produceWrappedLogs(boolean produceWrappedLogs) {
      this.produceWrappedLogs = produceWrappedLogs;
      produceWrappedLogsBuildStage = STAGE_INITIALIZED;
    }

    private byte outputTypeBuildStage = STAGE_UNINITIALIZED;
    private OutputType outputType;

    OutputType outputType() {
      if (outputTypeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (outputTypeBuildStage == STAGE_UNINITIALIZED) {
        outputTypeBuildStage = STAGE_INITIALIZING;
        this.outputType = Objects.requireNonNull(outputTypeInitialize(), "outputType");
        outputTypeBuildStage = STAGE_INITIALIZED;
      }
      return this.outputType;
    }

    @SuppressWarnings("unused") void outputType(OutputType outputType) {
      this.outputType = outputType;
      outputTypeBuildStage = STAGE_INITIALIZED;
    }

    private byte redactorBuildStage = STAGE_UNINITIALIZED;
    private StackTraceElementRedactor redactor;

    StackTraceElementRedactor redactor() {
      if (redactorBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (redactorBuildStage == STAGE_UNINITIALIZED) {
        redactorBuildStage = STAGE_INITIALIZING;
        this.redactor = Objects.requireNonNull(redactorInitialize(), "redactor");
        redactorBuildStage = STAGE_INITIALIZED;
      }
      return this.redactor;
    }

    @SuppressWarnings("unused") void redactor(StackTraceElementRedactor redactor) {
      this.redactor = redactor;
      redactorBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (produceWrappedLogsBuildStage == STAGE_INITIALIZING) attributes.add("produceWrappedLogs");
      if (outputTypeBuildStage == STAGE_INITIALIZING) attributes.add("outputType");
      if (redactorBuildStage == STAGE_INITIALIZING) attributes.add("redactor");
      return "Cannot build Log4jServiceLoggingArgs, attribute initializers form cycle " + attributes;
    }
  }

  private boolean produceWrappedLogsInitialize() {
    return Log4jServiceLoggingArgs.super.produceWrappedLogs();
  }

  private OutputType outputTypeInitialize() {
    return Log4jServiceLoggingArgs.super.outputType();
  }

  private StackTraceElementRedactor redactorInitialize() {
    return Log4jServiceLoggingArgs.super.redactor();
  }

  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;
  @SuppressWarnings("Immutable")
  private transient volatile InitShim initShim = new InitShim();

  /**
   * Whether to output logs to the console.
   * @return boolean
   */
  @Override
  public boolean useConsole() {
    return useConsole;
  }

  /**
   * Legacy {@link MetricRegistry metric registry}.
   * @return optional of legacy metric registry
   */
  @Deprecated
  @Override
  public Optional<MetricRegistry> metricRegistry() {
    return Optional.ofNullable(metricRegistry);
  }

  /**
   * Tagged {@link TaggedMetricRegistry metric registry}.
   * @return optional of tagged metric registry
   */
  @Override
  public Optional<TaggedMetricRegistry> taggedMetricRegistry() {
    return Optional.ofNullable(taggedMetricRegistry);
  }

  /** @return the SLS entity associated with this process. */
  @Override
  public Optional<Entity> entity() {
    return Optional.ofNullable(entity);
  }

  /**
   * If true, produce wrapped logs.
   * @return boolean
   */
  @Override
  public boolean produceWrappedLogs() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.produceWrappedLogs()
        : this.produceWrappedLogs;
  }

  /**
   * Optional provider of program tags
   * @see ServiceLogTagProducer
   * @return optional of SLS program tags producer
   */
  @Override
  public Optional<ServiceLogTagProducer> tags() {
    return Optional.ofNullable(tags);
  }

  /**
   * Legacy log output type.
   * @return output type
   */
  @Deprecated
  @Override
  public OutputType outputType() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.outputType()
        : this.outputType;
  }

  /**
   * Redacts stack traces for logging.
   * @return redactor for stack traces
   */
  @Override
  public StackTraceElementRedactor redactor() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.redactor()
        : this.redactor;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jServiceLoggingArgs#useConsole() useConsole} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for useConsole
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withUseConsole(boolean value) {
    if (this.useConsole == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        value,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link Log4jServiceLoggingArgs#metricRegistry() metricRegistry} attribute.
   * @param value The value for metricRegistry
   * @return A modified copy of {@code this} object
   * @throws java.lang.NullPointerException if {@code value} is null
   */
  @Deprecated
  public final ImmutableLog4jServiceLoggingArgs withMetricRegistry(MetricRegistry value) {
    @Nullable MetricRegistry newValue = Objects.requireNonNull(value, "metricRegistry");
    if (this.metricRegistry == newValue) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        newValue,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jServiceLoggingArgs#metricRegistry() metricRegistry} attribute.
   * A shallow reference equality check on the inner value is used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for metricRegistry
   * @return A modified copy of {@code this} object
   */
  @Deprecated
  public final ImmutableLog4jServiceLoggingArgs withMetricRegistry(Optional<? extends MetricRegistry> optional) {
    @Nullable MetricRegistry value = optional.orElse(null);
    if (this.metricRegistry == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        value,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link Log4jServiceLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
   * @param value The value for taggedMetricRegistry
   * @return A modified copy of {@code this} object
   * @throws java.lang.NullPointerException if {@code value} is null
   */
  public final ImmutableLog4jServiceLoggingArgs withTaggedMetricRegistry(TaggedMetricRegistry value) {
    @Nullable TaggedMetricRegistry newValue = Objects.requireNonNull(value, "taggedMetricRegistry");
    if (this.taggedMetricRegistry == newValue) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        newValue,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jServiceLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
   * A shallow reference equality check on the inner value is used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for taggedMetricRegistry
   * @return A modified copy of {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withTaggedMetricRegistry(Optional<? extends TaggedMetricRegistry> optional) {
    @Nullable TaggedMetricRegistry value = optional.orElse(null);
    if (this.taggedMetricRegistry == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        value,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link Log4jServiceLoggingArgs#entity() entity} attribute.
   * @param value The value for entity
   * @return A modified copy of {@code this} object
   * @throws java.lang.NullPointerException if {@code value} is null
   */
  public final ImmutableLog4jServiceLoggingArgs withEntity(Entity value) {
    @Nullable Entity newValue = Objects.requireNonNull(value, "entity");
    if (this.entity == newValue) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        newValue,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jServiceLoggingArgs#entity() entity} attribute.
   * A shallow reference equality check on the inner value is used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for entity
   * @return A modified copy of {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withEntity(Optional<? extends Entity> optional) {
    @Nullable Entity value = optional.orElse(null);
    if (this.entity == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        value,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jServiceLoggingArgs#produceWrappedLogs() produceWrappedLogs} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for produceWrappedLogs
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withProduceWrappedLogs(boolean value) {
    if (this.produceWrappedLogs == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        value,
        this.tags,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link Log4jServiceLoggingArgs#tags() tags} attribute.
   * @param value The value for tags
   * @return A modified copy of {@code this} object
   * @throws java.lang.NullPointerException if {@code value} is null
   */
  public final ImmutableLog4jServiceLoggingArgs withTags(ServiceLogTagProducer value) {
    @Nullable ServiceLogTagProducer newValue = Objects.requireNonNull(value, "tags");
    if (this.tags == newValue) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        newValue,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jServiceLoggingArgs#tags() tags} attribute.
   * A shallow reference equality check on the inner value is used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for tags
   * @return A modified copy of {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withTags(Optional<? extends ServiceLogTagProducer> optional) {
    @Nullable ServiceLogTagProducer value = optional.orElse(null);
    if (this.tags == value) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        value,
        this.outputType,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jServiceLoggingArgs#outputType() outputType} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for outputType
   * @return A modified copy of the {@code this} object
   */
  @Deprecated
  public final ImmutableLog4jServiceLoggingArgs withOutputType(OutputType value) {
    OutputType newValue = Objects.requireNonNull(value, "outputType");
    if (this.outputType == newValue) return this;
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        newValue,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jServiceLoggingArgs#redactor() redactor} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for redactor
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableLog4jServiceLoggingArgs withRedactor(StackTraceElementRedactor value) {
    if (this.redactor == value) return this;
    StackTraceElementRedactor newValue = Objects.requireNonNull(value, "redactor");
    return new ImmutableLog4jServiceLoggingArgs(
        this.useConsole,
        this.metricRegistry,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.outputType,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableLog4jServiceLoggingArgs} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableLog4jServiceLoggingArgs
        && equalTo(0, (ImmutableLog4jServiceLoggingArgs) another);
  }

  private boolean equalTo(int synthetic, ImmutableLog4jServiceLoggingArgs another) {
    return useConsole == another.useConsole
        && Objects.equals(metricRegistry, another.metricRegistry)
        && Objects.equals(taggedMetricRegistry, another.taggedMetricRegistry)
        && Objects.equals(entity, another.entity)
        && produceWrappedLogs == another.produceWrappedLogs
        && Objects.equals(tags, another.tags)
        && outputType.equals(another.outputType)
        && redactor.equals(another.redactor);
  }

  /**
   * Computes a hash code from attributes: {@code useConsole}, {@code metricRegistry}, {@code taggedMetricRegistry}, {@code entity}, {@code produceWrappedLogs}, {@code tags}, {@code outputType}, {@code redactor}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Boolean.hashCode(useConsole);
    h += (h << 5) + Objects.hashCode(metricRegistry);
    h += (h << 5) + Objects.hashCode(taggedMetricRegistry);
    h += (h << 5) + Objects.hashCode(entity);
    h += (h << 5) + Boolean.hashCode(produceWrappedLogs);
    h += (h << 5) + Objects.hashCode(tags);
    h += (h << 5) + outputType.hashCode();
    h += (h << 5) + redactor.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Log4jServiceLoggingArgs} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("Log4jServiceLoggingArgs{");
    builder.append("useConsole=").append(useConsole);
    if (metricRegistry != null) {
      builder.append(", ");
      builder.append("metricRegistry=").append(metricRegistry);
    }
    if (taggedMetricRegistry != null) {
      builder.append(", ");
      builder.append("taggedMetricRegistry=").append(taggedMetricRegistry);
    }
    if (entity != null) {
      builder.append(", ");
      builder.append("entity=").append(entity);
    }
    builder.append(", ");
    builder.append("produceWrappedLogs=").append(produceWrappedLogs);
    if (tags != null) {
      builder.append(", ");
      builder.append("tags=").append(tags);
    }
    builder.append(", ");
    builder.append("outputType=").append(outputType);
    builder.append(", ");
    builder.append("redactor=").append(redactor);
    return builder.append("}").toString();
  }

  /**
   * Creates an immutable copy of a {@link Log4jServiceLoggingArgs} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Log4jServiceLoggingArgs instance
   */
  public static ImmutableLog4jServiceLoggingArgs copyOf(Log4jServiceLoggingArgs instance) {
    if (instance instanceof ImmutableLog4jServiceLoggingArgs) {
      return (ImmutableLog4jServiceLoggingArgs) instance;
    }
    return new Log4jServiceLoggingArgs.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link ImmutableLog4jServiceLoggingArgs ImmutableLog4jServiceLoggingArgs}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Log4jServiceLoggingArgs", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_USE_CONSOLE = 0x1L;
    private static final long OPT_BIT_PRODUCE_WRAPPED_LOGS = 0x1L;
    private long initBits = 0x1L;
    private long optBits;

    private boolean useConsole;
    private @Nullable MetricRegistry metricRegistry;
    private @Nullable TaggedMetricRegistry taggedMetricRegistry;
    private @Nullable Entity entity;
    private boolean produceWrappedLogs;
    private @Nullable ServiceLogTagProducer tags;
    private @Nullable OutputType outputType;
    private @Nullable StackTraceElementRedactor redactor;

    /**
     * Creates a builder for {@link ImmutableLog4jServiceLoggingArgs ImmutableLog4jServiceLoggingArgs}.
     * Only {@link Log4jServiceLoggingArgs.Builder} may be instantiated.
     * <pre>
     * new Log4jServiceLoggingArgs.Builder()
     *    .useConsole(boolean) // required {@link Log4jServiceLoggingArgs#useConsole() useConsole}
     *    .metricRegistry(com.codahale.metrics.MetricRegistry) // optional {@link Log4jServiceLoggingArgs#metricRegistry() metricRegistry}
     *    .taggedMetricRegistry(com.palantir.tritium.metrics.registry.TaggedMetricRegistry) // optional {@link Log4jServiceLoggingArgs#taggedMetricRegistry() taggedMetricRegistry}
     *    .entity(com.palantir.sls.logging.Entity) // optional {@link Log4jServiceLoggingArgs#entity() entity}
     *    .produceWrappedLogs(boolean) // optional {@link Log4jServiceLoggingArgs#produceWrappedLogs() produceWrappedLogs}
     *    .tags(com.palantir.sls.logging.log4j.ServiceLogTagProducer) // optional {@link Log4jServiceLoggingArgs#tags() tags}
     *    .outputType(com.palantir.sls.logging.log4j.OutputType) // optional {@link Log4jServiceLoggingArgs#outputType() outputType}
     *    .redactor(com.palantir.sls.logging.redaction.StackTraceElementRedactor) // optional {@link Log4jServiceLoggingArgs#redactor() redactor}
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof Log4jServiceLoggingArgs.Builder)) {
        throw new UnsupportedOperationException("Use: new Log4jServiceLoggingArgs.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code Log4jServiceLoggingArgs} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder from(Log4jServiceLoggingArgs instance) {
      Objects.requireNonNull(instance, "instance");
      useConsole(instance.useConsole());
      Optional<MetricRegistry> metricRegistryOptional = instance.metricRegistry();
      if (metricRegistryOptional.isPresent()) {
        metricRegistry(metricRegistryOptional);
      }
      Optional<TaggedMetricRegistry> taggedMetricRegistryOptional = instance.taggedMetricRegistry();
      if (taggedMetricRegistryOptional.isPresent()) {
        taggedMetricRegistry(taggedMetricRegistryOptional);
      }
      Optional<Entity> entityOptional = instance.entity();
      if (entityOptional.isPresent()) {
        entity(entityOptional);
      }
      produceWrappedLogs(instance.produceWrappedLogs());
      Optional<ServiceLogTagProducer> tagsOptional = instance.tags();
      if (tagsOptional.isPresent()) {
        tags(tagsOptional);
      }
      outputType(instance.outputType());
      redactor(instance.redactor());
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jServiceLoggingArgs#useConsole() useConsole} attribute.
     * @param useConsole The value for useConsole 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder useConsole(boolean useConsole) {
      this.useConsole = useConsole;
      initBits &= ~INIT_BIT_USE_CONSOLE;
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#metricRegistry() metricRegistry} to metricRegistry.
     * @param metricRegistry The value for metricRegistry
     * @return {@code this} builder for chained invocation
     */
    @Deprecated
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder metricRegistry(MetricRegistry metricRegistry) {
      this.metricRegistry = Objects.requireNonNull(metricRegistry, "metricRegistry");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#metricRegistry() metricRegistry} to metricRegistry.
     * @param metricRegistry The value for metricRegistry
     * @return {@code this} builder for use in a chained invocation
     */
    @Deprecated
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder metricRegistry(Optional<? extends MetricRegistry> metricRegistry) {
      this.metricRegistry = metricRegistry.orElse(null);
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} to taggedMetricRegistry.
     * @param taggedMetricRegistry The value for taggedMetricRegistry
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder taggedMetricRegistry(TaggedMetricRegistry taggedMetricRegistry) {
      this.taggedMetricRegistry = Objects.requireNonNull(taggedMetricRegistry, "taggedMetricRegistry");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} to taggedMetricRegistry.
     * @param taggedMetricRegistry The value for taggedMetricRegistry
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder taggedMetricRegistry(Optional<? extends TaggedMetricRegistry> taggedMetricRegistry) {
      this.taggedMetricRegistry = taggedMetricRegistry.orElse(null);
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#entity() entity} to entity.
     * @param entity The value for entity
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder entity(Entity entity) {
      this.entity = Objects.requireNonNull(entity, "entity");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#entity() entity} to entity.
     * @param entity The value for entity
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder entity(Optional<? extends Entity> entity) {
      this.entity = entity.orElse(null);
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jServiceLoggingArgs#produceWrappedLogs() produceWrappedLogs} attribute.
     * <p><em>If not set, this attribute will have a default value as returned by the initializer of {@link Log4jServiceLoggingArgs#produceWrappedLogs() produceWrappedLogs}.</em>
     * @param produceWrappedLogs The value for produceWrappedLogs 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder produceWrappedLogs(boolean produceWrappedLogs) {
      this.produceWrappedLogs = produceWrappedLogs;
      optBits |= OPT_BIT_PRODUCE_WRAPPED_LOGS;
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#tags() tags} to tags.
     * @param tags The value for tags
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder tags(ServiceLogTagProducer tags) {
      this.tags = Objects.requireNonNull(tags, "tags");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jServiceLoggingArgs#tags() tags} to tags.
     * @param tags The value for tags
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder tags(Optional<? extends ServiceLogTagProducer> tags) {
      this.tags = tags.orElse(null);
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jServiceLoggingArgs#outputType() outputType} attribute.
     * <p><em>If not set, this attribute will have a default value as returned by the initializer of {@link Log4jServiceLoggingArgs#outputType() outputType}.</em>
     * @param outputType The value for outputType 
     * @return {@code this} builder for use in a chained invocation
     */
    @Deprecated
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder outputType(OutputType outputType) {
      this.outputType = Objects.requireNonNull(outputType, "outputType");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jServiceLoggingArgs#redactor() redactor} attribute.
     * <p><em>If not set, this attribute will have a default value as returned by the initializer of {@link Log4jServiceLoggingArgs#redactor() redactor}.</em>
     * @param redactor The value for redactor 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jServiceLoggingArgs.Builder redactor(StackTraceElementRedactor redactor) {
      this.redactor = Objects.requireNonNull(redactor, "redactor");
      return (Log4jServiceLoggingArgs.Builder) this;
    }

    /**
     * Builds a new {@link ImmutableLog4jServiceLoggingArgs ImmutableLog4jServiceLoggingArgs}.
     * @return An immutable instance of Log4jServiceLoggingArgs
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableLog4jServiceLoggingArgs build() {
      if (this.initBits != 0) throw new IllegalStateException(formatRequiredAttributesMessage());
      return new ImmutableLog4jServiceLoggingArgs(this);
    }

    private boolean produceWrappedLogsIsSet() {
      return (optBits & OPT_BIT_PRODUCE_WRAPPED_LOGS) != 0;
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_USE_CONSOLE) != 0) attributes.add("useConsole");
      return "Cannot build Log4jServiceLoggingArgs, some of required attributes are not set " + attributes;
    }
  }
}
