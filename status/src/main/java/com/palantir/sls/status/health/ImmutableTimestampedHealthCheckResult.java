package com.palantir.sls.status.health;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link TimestampedHealthCheckResult}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new TimestampedHealthCheckResult.Builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "TimestampedHealthCheckResult", generator = "Immutables")
@Immutable
final class ImmutableTimestampedHealthCheckResult
    implements TimestampedHealthCheckResult {
  private final HealthCheckResult result;
  private final Instant computedAt;

  private ImmutableTimestampedHealthCheckResult(
      HealthCheckResult result,
      Instant computedAt) {
    this.result = result;
    this.computedAt = computedAt;
  }

  /**
   * @return The value of the {@code result} attribute
   */
  @Override
  public HealthCheckResult result() {
    return result;
  }

  /**
   * @return The value of the {@code computedAt} attribute
   */
  @Override
  public Instant computedAt() {
    return computedAt;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TimestampedHealthCheckResult#result() result} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for result
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableTimestampedHealthCheckResult withResult(HealthCheckResult value) {
    if (this.result == value) return this;
    HealthCheckResult newValue = Objects.requireNonNull(value, "result");
    return new ImmutableTimestampedHealthCheckResult(newValue, this.computedAt);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TimestampedHealthCheckResult#computedAt() computedAt} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for computedAt
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableTimestampedHealthCheckResult withComputedAt(Instant value) {
    if (this.computedAt == value) return this;
    Instant newValue = Objects.requireNonNull(value, "computedAt");
    return new ImmutableTimestampedHealthCheckResult(this.result, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableTimestampedHealthCheckResult} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTimestampedHealthCheckResult
        && equalTo(0, (ImmutableTimestampedHealthCheckResult) another);
  }

  private boolean equalTo(int synthetic, ImmutableTimestampedHealthCheckResult another) {
    return result.equals(another.result)
        && computedAt.equals(another.computedAt);
  }

  /**
   * Computes a hash code from attributes: {@code result}, {@code computedAt}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + result.hashCode();
    h += (h << 5) + computedAt.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code TimestampedHealthCheckResult} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TimestampedHealthCheckResult{"
        + "result=" + result
        + ", computedAt=" + computedAt
        + "}";
  }

  /**
   * Creates an immutable copy of a {@link TimestampedHealthCheckResult} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable TimestampedHealthCheckResult instance
   */
  public static TimestampedHealthCheckResult copyOf(TimestampedHealthCheckResult instance) {
    if (instance instanceof ImmutableTimestampedHealthCheckResult) {
      return (ImmutableTimestampedHealthCheckResult) instance;
    }
    return new TimestampedHealthCheckResult.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link TimestampedHealthCheckResult TimestampedHealthCheckResult}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "TimestampedHealthCheckResult", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_RESULT = 0x1L;
    private static final long INIT_BIT_COMPUTED_AT = 0x2L;
    private long initBits = 0x3L;

    private @Nullable HealthCheckResult result;
    private @Nullable Instant computedAt;

    /**
     * Creates a builder for {@link TimestampedHealthCheckResult TimestampedHealthCheckResult} instances.
     * <pre>
     * new TimestampedHealthCheckResult.Builder()
     *    .result(HealthCheckResult) // required {@link TimestampedHealthCheckResult#result() result}
     *    .computedAt(java.time.Instant) // required {@link TimestampedHealthCheckResult#computedAt() computedAt}
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof TimestampedHealthCheckResult.Builder)) {
        throw new UnsupportedOperationException("Use: new TimestampedHealthCheckResult.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code TimestampedHealthCheckResult} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final TimestampedHealthCheckResult.Builder from(TimestampedHealthCheckResult instance) {
      Objects.requireNonNull(instance, "instance");
      result(instance.result());
      computedAt(instance.computedAt());
      return (TimestampedHealthCheckResult.Builder) this;
    }

    /**
     * Initializes the value for the {@link TimestampedHealthCheckResult#result() result} attribute.
     * <p><em>If not set, this attribute must be set prior to building.</em>
     * @param result The value for result 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final TimestampedHealthCheckResult.Builder result(HealthCheckResult result) {
      this.result = Objects.requireNonNull(result, "result");
      initBits &= ~INIT_BIT_RESULT;
      return (TimestampedHealthCheckResult.Builder) this;
    }

    /**
     * Initializes the value for the {@link TimestampedHealthCheckResult#computedAt() computedAt} attribute.
     * <p><em>If not set, this attribute must be set prior to building.</em>
     * @param computedAt The value for computedAt 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final TimestampedHealthCheckResult.Builder computedAt(Instant computedAt) {
      this.computedAt = Objects.requireNonNull(computedAt, "computedAt");
      initBits &= ~INIT_BIT_COMPUTED_AT;
      return (TimestampedHealthCheckResult.Builder) this;
    }

    /**
     * Builds a new {@link TimestampedHealthCheckResult TimestampedHealthCheckResult}.
     * @return An immutable instance of TimestampedHealthCheckResult
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public TimestampedHealthCheckResult build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableTimestampedHealthCheckResult(result, computedAt);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_RESULT) != 0) attributes.add("result");
      if ((initBits & INIT_BIT_COMPUTED_AT) != 0) attributes.add("computedAt");
      return "Cannot build TimestampedHealthCheckResult, some of required attributes are not set " + attributes;
    }
  }
}
