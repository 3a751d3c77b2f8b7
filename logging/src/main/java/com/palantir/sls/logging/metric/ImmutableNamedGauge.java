package com.palantir.sls.logging.metric;

import com.codahale.metrics.Gauge;
import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.tritium.metrics.registry.MetricName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "GaugeReporter.NamedGauge", generator = "Immutables")
@SuppressWarnings({"all"})
@CheckReturnValue
@Immutable
final class ImmutableNamedGauge implements GaugeReporter.NamedGauge {
  private final MetricName name;
  private final Gauge<?> gauge;
  private transient volatile long lazyInitBitmap;
  private static final long SPAN_NAME_LAZY_INIT_BIT = 0x1L;
  private transient String spanName;

  private ImmutableNamedGauge(MetricName name, Gauge<?> gauge) {
    this.name = Objects.requireNonNull(name, "name");
    this.gauge = Objects.requireNonNull(gauge, "gauge");
  }

  private ImmutableNamedGauge(ImmutableNamedGauge original, MetricName name, Gauge<?> gauge) {
    this.name = name;
    this.gauge = gauge;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @Override
  public MetricName name() {
    return name;
  }

  /**
   * @return The value of the {@code gauge} attribute
   */
  @Override
  public Gauge<?> gauge() {
    return gauge;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link GaugeReporter.NamedGauge#name() name} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for name
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNamedGauge withName(MetricName value) {
    if (this.name == value) return this;
    MetricName newValue = Objects.requireNonNull(value, "name");
    return new ImmutableNamedGauge(this, newValue, this.gauge);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link GaugeReporter.NamedGauge#gauge() gauge} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for gauge
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNamedGauge withGauge(Gauge<?> value) {
    if (this.gauge == value) return this;
    Gauge<?> newValue = Objects.requireNonNull(value, "gauge");
    return new ImmutableNamedGauge(this, this.name, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableNamedGauge} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableNamedGauge
        && equalTo(0, (ImmutableNamedGauge) another);
  }

  private boolean equalTo(int synthetic, ImmutableNamedGauge another) {
    return name.equals(another.name)
        && gauge.equals(another.gauge);
  }

  /**
   * Computes a hash code from attributes: {@code name}, {@code gauge}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + gauge.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code NamedGauge} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("NamedGauge")
        .omitNullValues()
        .add("name", name)
        .add("gauge", gauge)
        .toString();
  }

  /**
   * @return lazily initialized value of the {@code spanName()} attribute
   */
  @Override
  public String spanName() {
    if ((lazyInitBitmap & SPAN_NAME_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & SPAN_NAME_LAZY_INIT_BIT) == 0) {
          this.spanName = Objects.requireNonNull(GaugeReporter.NamedGauge.super.spanName(), "spanName");
          lazyInitBitmap |= SPAN_NAME_LAZY_INIT_BIT;
        }
      }
    }
    return spanName;
  }

  /**
   * Construct a new immutable {@code NamedGauge} instance.
   * @param name The value for the {@code name} attribute
   * @param gauge The value for the {@code gauge} attribute
   * @return An immutable NamedGauge instance
   */
  public static ImmutableNamedGauge of(MetricName name, Gauge<?> gauge) {
    return new ImmutableNamedGauge(name, gauge);
  }

  /**
   * Creates an immutable copy of a {@link GaugeReporter.NamedGauge} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable NamedGauge instance
   */
  public static ImmutableNamedGauge copyOf(GaugeReporter.NamedGauge instance) {
    if (instance instanceof ImmutableNamedGauge) {
      return (ImmutableNamedGauge) instance;
    }
    return ImmutableNamedGauge.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableNamedGauge ImmutableNamedGauge}.
   * <pre>
   * ImmutableNamedGauge.builder()
   *    .name(com.palantir.tritium.metrics.registry.MetricName) // required {@link GaugeReporter.NamedGauge#name() name}
   *    .gauge(com.codahale.metrics.Gauge&lt;?&gt;) // required {@link GaugeReporter.NamedGauge#gauge() gauge}
   *    .build();
   * </pre>
   * @return A new ImmutableNamedGauge builder
   */
  public static ImmutableNamedGauge.Builder builder() {
    return new ImmutableNamedGauge.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableNamedGauge ImmutableNamedGauge}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "GaugeReporter.NamedGauge", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_NAME = 0x1L;
    private static final long INIT_BIT_GAUGE = 0x2L;
    private long initBits = 0x3L;

    private @Nullable MetricName name;
    private @Nullable Gauge<?> gauge;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code NamedGauge} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(GaugeReporter.NamedGauge instance) {
      Objects.requireNonNull(instance, "instance");
      name(instance.name());
      gauge(instance.gauge());
      return this;
    }

    /**
     * Initializes the value for the {@link GaugeReporter.NamedGauge#name() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder name(MetricName name) {
      this.name = Objects.requireNonNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link GaugeReporter.NamedGauge#gauge() gauge} attribute.
     * @param gauge The value for gauge 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder gauge(Gauge<?> gauge) {
      this.gauge = Objects.requireNonNull(gauge, "gauge");
      initBits &= ~INIT_BIT_GAUGE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableNamedGauge ImmutableNamedGauge}.
     * @return An immutable instance of NamedGauge
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableNamedGauge build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableNamedGauge(null, name, gauge);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      if ((initBits & INIT_BIT_GAUGE) != 0) attributes.add("gauge");
      return "Cannot build NamedGauge, some of required attributes are not set " + attributes;
    }
  }
}
