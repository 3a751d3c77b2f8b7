package com.palantir.sls.logging.log4j.service;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.sls.logging.Entity;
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

@Generated(from = "Log4jLoggingArgs", generator = "Immutables")
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
final class ImmutableLog4jLoggingArgs implements Log4jLoggingArgs {
  private final boolean useConsole;
  private final @Nullable TaggedMetricRegistry taggedMetricRegistry;
  private final Entity entity;
  private final boolean produceWrappedLogs;
  private final @Nullable ServiceLogTagProducer tags;
  private final StackTraceElementRedactor redactor;

  private ImmutableLog4jLoggingArgs(ImmutableLog4jLoggingArgs.Builder builder) {
    this.useConsole = builder.useConsole;
    this.taggedMetricRegistry = builder.taggedMetricRegistry;
    this.entity = builder.entity;
    this.produceWrappedLogs = builder.produceWrappedLogs;
    this.tags = builder.tags;
    this.redactor = builder.redactor != null
        ? builder.redactor
        : Objects.requireNonNull(Log4jLoggingArgs.super.redactor(), "redactor");
  }

  private ImmutableLog4jLoggingArgs(
      boolean useConsole,
      @Nullable TaggedMetricRegistry taggedMetricRegistry,
      Entity entity,
      boolean produceWrappedLogs,
      @Nullable ServiceLogTagProducer tags,
      StackTraceElementRedactor redactor) {
    this.useConsole = useConsole;
    this.taggedMetricRegistry = taggedMetricRegistry;
    this.entity = entity;
    this.produceWrappedLogs = produceWrappedLogs;
    this.tags = tags;
    this.redactor = redactor;
  }

  /**
   * @return The value of the {@code useConsole} attribute
   */
  @Override
  public boolean useConsole() {
    return useConsole;
  }

  /**
   * @return The value of the {@code taggedMetricRegistry} attribute
   */
  @Override
  public Optional<TaggedMetricRegistry> taggedMetricRegistry() {
    return Optional.ofNullable(taggedMetricRegistry);
  }

  /**
   * @return The value of the {@code entity} attribute
   */
  @Override
  public Entity entity() {
    return entity;
  }

  /**
   * @return The value of the {@code produceWrappedLogs} attribute
   */
  @Override
  public boolean produceWrappedLogs() {
    return produceWrappedLogs;
  }

  /**
   * @return The value of the {@code tags} attribute
   */
  @Override
  public Optional<ServiceLogTagProducer> tags() {
    return Optional.ofNullable(tags);
  }

  /**
   * @return The value of the {@code redactor} attribute
   */
  @Override
  public StackTraceElementRedactor redactor() {
    return redactor;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#useConsole() useConsole} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for useConsole
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withUseConsole(boolean value) {
    if (this.useConsole == value) return this;
    return new ImmutableLog4jLoggingArgs(
        value,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for taggedMetricRegistry
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withTaggedMetricRegistry(TaggedMetricRegistry value) {
    @Nullable TaggedMetricRegistry newValue = Objects.requireNonNull(value, "taggedMetricRegistry");
    if (this.taggedMetricRegistry == newValue) return this;
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        newValue,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
   * A shallow reference equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for taggedMetricRegistry
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withTaggedMetricRegistry(Optional<? extends TaggedMetricRegistry> optional) {
    @Nullable TaggedMetricRegistry value = optional.orElse(null);
    if (this.taggedMetricRegistry == value) return this;
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        value,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#entity() entity} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for entity
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withEntity(Entity value) {
    if (this.entity == value) return this;
    Entity newValue = Objects.requireNonNull(value, "entity");
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        this.taggedMetricRegistry,
        newValue,
        this.produceWrappedLogs,
        this.tags,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#produceWrappedLogs() produceWrappedLogs} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for produceWrappedLogs
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withProduceWrappedLogs(boolean value) {
    if (this.produceWrappedLogs == value) return this;
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        this.taggedMetricRegistry,
        this.entity,
        value,
        this.tags,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#tags() tags} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for tags
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withTags(ServiceLogTagProducer value) {
    @Nullable ServiceLogTagProducer newValue = Objects.requireNonNull(value, "tags");
    if (this.tags == newValue) return this;
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        newValue,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Log4jLoggingArgs#tags() tags} attribute.
   * A shallow reference equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for tags
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withTags(Optional<? extends ServiceLogTagProducer> optional) {
    @Nullable ServiceLogTagProducer value = optional.orElse(null);
    if (this.tags == value) return this;
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        value,
        this.redactor);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Log4jLoggingArgs#redactor() redactor} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for redactor
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableLog4jLoggingArgs withRedactor(StackTraceElementRedactor value) {
    if (this.redactor == value) return this;
    StackTraceElementRedactor newValue = Objects.requireNonNull(value, "redactor");
    return new ImmutableLog4jLoggingArgs(
        this.useConsole,
        this.taggedMetricRegistry,
        this.entity,
        this.produceWrappedLogs,
        this.tags,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableLog4jLoggingArgs} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableLog4jLoggingArgs
        && equalTo(0, (ImmutableLog4jLoggingArgs) another);
  }

  private boolean equalTo(int synthetic, ImmutableLog4jLoggingArgs another) {
    return useConsole == another.useConsole
        && Objects.equals(taggedMetricRegistry, another.taggedMetricRegistry)
        && entity.equals(another.entity)
        && produceWrappedLogs == another.produceWrappedLogs
        && Objects.equals(tags, another.tags)
        && redactor.equals(another.redactor);
  }

  /**
   * Computes a hash code from attributes: {@code useConsole}, {@code taggedMetricRegistry}, {@code entity}, {@code produceWrappedLogs}, {@code tags}, {@code redactor}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Boolean.hashCode(useConsole);
    h += (h << 5) + Objects.hashCode(taggedMetricRegistry);
    h += (h << 5) + entity.hashCode();
    h += (h << 5) + Boolean.hashCode(produceWrappedLogs);
    h += (h << 5) + Objects.hashCode(tags);
    h += (h << 5) + redactor.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Log4jLoggingArgs} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("Log4jLoggingArgs{");
    builder.append("useConsole=").append(useConsole);
    if (taggedMetricRegistry != null) {
      builder.append(", ");
      builder.append("taggedMetricRegistry=").append(taggedMetricRegistry);
    }
    builder.append(", ");
    builder.append("entity=").append(entity);
    builder.append(", ");
    builder.append("produceWrappedLogs=").append(produceWrappedLogs);
    if (tags != null) {
      builder.append(", ");
      builder.append("tags=").append(tags);
    }
    builder.append(", ");
    builder.append("redactor=").append(redactor);
    return builder.append("}").toString();
  }

  /**
   * Creates an immutable copy of a {@link Log4jLoggingArgs} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Log4jLoggingArgs instance
   */
  public static ImmutableLog4jLoggingArgs copyOf(Log4jLoggingArgs instance) {
    if (instance instanceof ImmutableLog4jLoggingArgs) {
      return (ImmutableLog4jLoggingArgs) instance;
    }
    return new Log4jLoggingArgs.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link ImmutableLog4jLoggingArgs ImmutableLog4jLoggingArgs}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Log4jLoggingArgs", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_USE_CONSOLE = 0x1L;
    private static final long INIT_BIT_ENTITY = 0x2L;
    private static final long INIT_BIT_PRODUCE_WRAPPED_LOGS = 0x4L;
    private long initBits = 0x7L;

    private boolean useConsole;
    private @Nullable TaggedMetricRegistry taggedMetricRegistry;
    private @Nullable Entity entity;
    private boolean produceWrappedLogs;
    private @Nullable ServiceLogTagProducer tags;
    private @Nullable StackTraceElementRedactor redactor;

    /**
     * Creates a builder for {@link ImmutableLog4jLoggingArgs ImmutableLog4jLoggingArgs} instances.
     * <pre>
     * new Log4jLoggingArgs.Builder()
     *    .useConsole(boolean) // required {@link Log4jLoggingArgs#useConsole() useConsole}
     *    .taggedMetricRegistry(com.palantir.tritium.metrics.registry.TaggedMetricRegistry) // optional {@link Log4jLoggingArgs#taggedMetricRegistry() taggedMetricRegistry}
     *    .entity(com.palantir.sls.logging.Entity) // required {@link Log4jLoggingArgs#entity() entity}
     *    .produceWrappedLogs(boolean) // required {@link Log4jLoggingArgs#produceWrappedLogs() produceWrappedLogs}
     *    .tags(ServiceLogTagProducer) // optional {@link Log4jLoggingArgs#tags() tags}
     *    .redactor(com.palantir.sls.logging.redaction.StackTraceElementRedactor) // optional {@link Log4jLoggingArgs#redactor() redactor}
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof Log4jLoggingArgs.Builder)) {
        throw new UnsupportedOperationException("Use: new Log4jLoggingArgs.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code Log4jLoggingArgs} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder from(Log4jLoggingArgs instance) {
      Objects.requireNonNull(instance, "instance");
      useConsole(instance.useConsole());
      Optional<TaggedMetricRegistry> taggedMetricRegistryOptional = instance.taggedMetricRegistry();
      if (taggedMetricRegistryOptional.isPresent()) {
        taggedMetricRegistry(taggedMetricRegistryOptional);
      }
      entity(instance.entity());
      produceWrappedLogs(instance.produceWrappedLogs());
      Optional<ServiceLogTagProducer> tagsOptional = instance.tags();
      if (tagsOptional.isPresent()) {
        tags(tagsOptional);
      }
      redactor(instance.redactor());
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#useConsole() useConsole} attribute.
     * @param useConsole The value for useConsole
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder useConsole(boolean useConsole) {
      this.useConsole = useConsole;
      initBits &= ~INIT_BIT_USE_CONSOLE;
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} attribute.
     * @param taggedMetricRegistry The value for taggedMetricRegistry
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder taggedMetricRegistry(TaggedMetricRegistry taggedMetricRegistry) {
      this.taggedMetricRegistry = Objects.requireNonNull(taggedMetricRegistry, "taggedMetricRegistry");
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jLoggingArgs#taggedMetricRegistry() taggedMetricRegistry} to taggedMetricRegistry.
     * @param taggedMetricRegistry The value for taggedMetricRegistry
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder taggedMetricRegistry(Optional<? extends TaggedMetricRegistry> taggedMetricRegistry) {
      this.taggedMetricRegistry = taggedMetricRegistry.orElse(null);
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#entity() entity} attribute.
     * @param entity The value for entity
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder entity(Entity entity) {
      this.entity = Objects.requireNonNull(entity, "entity");
      initBits &= ~INIT_BIT_ENTITY;
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#produceWrappedLogs() produceWrappedLogs} attribute.
     * @param produceWrappedLogs The value for produceWrappedLogs
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder produceWrappedLogs(boolean produceWrappedLogs) {
      this.produceWrappedLogs = produceWrappedLogs;
      initBits &= ~INIT_BIT_PRODUCE_WRAPPED_LOGS;
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#tags() tags} attribute.
     * @param tags The value for tags
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder tags(ServiceLogTagProducer tags) {
      this.tags = Objects.requireNonNull(tags, "tags");
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the optional value {@link Log4jLoggingArgs#tags() tags} to tags.
     * @param tags The value for tags
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder tags(Optional<? extends ServiceLogTagProducer> tags) {
      this.tags = tags.orElse(null);
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Initializes the value for the {@link Log4jLoggingArgs#redactor() redactor} attribute.
     * @param redactor The value for redactor
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Log4jLoggingArgs.Builder redactor(StackTraceElementRedactor redactor) {
      this.redactor = Objects.requireNonNull(redactor, "redactor");
      return (Log4jLoggingArgs.Builder) this;
    }

    /**
     * Builds a new {@link ImmutableLog4jLoggingArgs ImmutableLog4jLoggingArgs}.
     * @return An immutable instance of Log4jLoggingArgs
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableLog4jLoggingArgs build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableLog4jLoggingArgs(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_USE_CONSOLE) != 0) attributes.add("useConsole");
      if ((initBits & INIT_BIT_ENTITY) != 0) attributes.add("entity");
      if ((initBits & INIT_BIT_PRODUCE_WRAPPED_LOGS) != 0) attributes.add("produceWrappedLogs");
      return "Cannot build Log4jLoggingArgs, some of required attributes are not set " + attributes;
    }
  }
}
