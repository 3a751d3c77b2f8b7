package com.palantir.sls.status.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.conjure.java.api.config.service.HumanReadableDuration;
import com.palantir.sls.status.HealthCheckSharedSecret;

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
 * Immutable implementation of {@link HealthChecksConfiguration}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new HealthChecksConfiguration.Builder()}.
 */
@Generated(from = "HealthChecksConfiguration", generator = "Immutables")
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
final class ImmutableHealthChecksConfiguration implements HealthChecksConfiguration {
  private final HumanReadableDuration cacheExpiration;
  private final HealthCheckSharedSecret sharedSecret;

  private ImmutableHealthChecksConfiguration(ImmutableHealthChecksConfiguration.Builder builder) {
    this.sharedSecret = builder.sharedSecret;
    if (builder.cacheExpiration != null) {
      this.cacheExpiration = builder.cacheExpiration;
    } else {
      this.cacheExpiration = Objects.requireNonNull(HealthChecksConfiguration.super.cacheExpiration(), "cacheExpiration");
    }
  }

  private ImmutableHealthChecksConfiguration(
      HumanReadableDuration cacheExpiration,
      HealthCheckSharedSecret sharedSecret) {
    this.cacheExpiration = cacheExpiration;
    this.sharedSecret = sharedSecret;
  }

  /**
   * @return The value of the {@code cacheExpiration} attribute
   */
  @JsonProperty("cache-expiration")
  @Override
  public HumanReadableDuration cacheExpiration() {
    return cacheExpiration;
  }

  /**
   * @return The value of the {@code sharedSecret} attribute
   */
  @JsonProperty("shared-secret")
  @Override
  public HealthCheckSharedSecret sharedSecret() {
    return sharedSecret;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link HealthChecksConfiguration#cacheExpiration() cacheExpiration} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for cacheExpiration
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableHealthChecksConfiguration withCacheExpiration(HumanReadableDuration value) {
    if (this.cacheExpiration == value) return this;
    HumanReadableDuration newValue = Objects.requireNonNull(value, "cacheExpiration");
    return new ImmutableHealthChecksConfiguration(newValue, this.sharedSecret);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link HealthChecksConfiguration#sharedSecret() sharedSecret} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sharedSecret
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableHealthChecksConfiguration withSharedSecret(HealthCheckSharedSecret value) {
    if (this.sharedSecret == value) return this;
    HealthCheckSharedSecret newValue = Objects.requireNonNull(value, "sharedSecret");
    return new ImmutableHealthChecksConfiguration(this.cacheExpiration, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableHealthChecksConfiguration} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableHealthChecksConfiguration
        && equalTo(0, (ImmutableHealthChecksConfiguration) another);
  }

  private boolean equalTo(int synthetic, ImmutableHealthChecksConfiguration another) {
    return cacheExpiration.equals(another.cacheExpiration)
        && sharedSecret.equals(another.sharedSecret);
  }

  /**
   * Computes a hash code from attributes: {@code cacheExpiration}, {@code sharedSecret}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + cacheExpiration.hashCode();
    h += (h << 5) + sharedSecret.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code HealthChecksConfiguration} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "HealthChecksConfiguration{"
        + "cacheExpiration=" + cacheExpiration
        + ", sharedSecret=" + sharedSecret
        + "}";
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em> binding
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "HealthChecksConfiguration", generator = "Immutables")
  static final class Json implements HealthChecksConfiguration {
    @Nullable HumanReadableDuration cacheExpiration;
    @Nullable HealthCheckSharedSecret sharedSecret;
    @JsonProperty("cache-expiration")
    public void setCacheExpiration(HumanReadableDuration cacheExpiration) {
      this.cacheExpiration = cacheExpiration;
    }
    @JsonProperty("shared-secret")
    public void setSharedSecret(HealthCheckSharedSecret sharedSecret) {
      this.sharedSecret = sharedSecret;
    }
    @Override
    public HumanReadableDuration cacheExpiration() { throw new UnsupportedOperationException(); }
    @Override
    public HealthCheckSharedSecret sharedSecret() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em> binding
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableHealthChecksConfiguration fromJson(Json json) {
    HealthChecksConfiguration.Builder builder = new HealthChecksConfiguration.Builder();
    if (json.cacheExpiration != null) {
      builder.cacheExpiration(json.cacheExpiration);
    }
    if (json.sharedSecret != null) {
      builder.sharedSecret(json.sharedSecret);
    }
    return (ImmutableHealthChecksConfiguration) builder.build();
  }

  /**
   * Creates an immutable copy of a {@link HealthChecksConfiguration} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable HealthChecksConfiguration instance
   */
  public static HealthChecksConfiguration copyOf(HealthChecksConfiguration instance) {
    if (instance instanceof ImmutableHealthChecksConfiguration) {
      return (ImmutableHealthChecksConfiguration) instance;
    }
    return HealthChecksConfiguration.builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link HealthChecksConfiguration HealthChecksConfiguration}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "HealthChecksConfiguration", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_SHARED_SECRET = 0x1L;
    private long initBits = 0x1L;

    private @Nullable HumanReadableDuration cacheExpiration;
    private @Nullable HealthCheckSharedSecret sharedSecret;

    /**
     * Creates a builder for {@link HealthChecksConfiguration HealthChecksConfiguration} instances.
     * <pre>
     * new HealthChecksConfiguration.Builder()
     * </pre>
     */
    public Builder() {
      if (!(this instanceof HealthChecksConfiguration.Builder)) {
        throw new UnsupportedOperationException("Use: new HealthChecksConfiguration.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code HealthChecksConfiguration} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthChecksConfiguration.Builder from(HealthChecksConfiguration instance) {
      Objects.requireNonNull(instance, "instance");
      cacheExpiration(instance.cacheExpiration());
      sharedSecret(instance.sharedSecret());
      return (HealthChecksConfiguration.Builder) this;
    }

    /**
     * Initializes the value for the {@link HealthChecksConfiguration#cacheExpiration() cacheExpiration} attribute.
     * @param cacheExpiration The value for cacheExpiration 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("cache-expiration")
    @CanIgnoreReturnValue 
    public final HealthChecksConfiguration.Builder cacheExpiration(HumanReadableDuration cacheExpiration) {
      this.cacheExpiration = Objects.requireNonNull(cacheExpiration, "cacheExpiration");
      return (HealthChecksConfiguration.Builder) this;
    }

    /**
     * Initializes the value for the {@link HealthChecksConfiguration#sharedSecret() sharedSecret} attribute.
     * @param sharedSecret The value for sharedSecret 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("shared-secret")
    @CanIgnoreReturnValue 
    public final HealthChecksConfiguration.Builder sharedSecret(HealthCheckSharedSecret sharedSecret) {
      this.sharedSecret = Objects.requireNonNull(sharedSecret, "sharedSecret");
      initBits &= ~INIT_BIT_SHARED_SECRET;
      return (HealthChecksConfiguration.Builder) this;
    }

    /**
     * Builds a new {@link HealthChecksConfiguration HealthChecksConfiguration}.
     * @return An immutable instance of HealthChecksConfiguration
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public HealthChecksConfiguration build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableHealthChecksConfiguration(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_SHARED_SECRET) != 0) attributes.add("sharedSecret");
      return "Cannot build HealthChecksConfiguration, some of required attributes are not set " + attributes;
    }
  }
}
