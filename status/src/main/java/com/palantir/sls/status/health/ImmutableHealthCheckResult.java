package com.palantir.sls.status.health;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.palantir.logsafe.Safe;
import com.palantir.sls.spec.health.HealthState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link HealthCheckResult}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new HealthCheckResult.Builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@JsonIgnoreProperties(ignoreUnknown = true)
@Generated(from = "HealthCheckResult", generator = "Immutables")
@Immutable
final class ImmutableHealthCheckResult
    implements HealthCheckResult {
  private final HealthState state;
  private final @Nullable String message;
  private final Map<String, Object> params;

  private ImmutableHealthCheckResult(
      HealthState state,
      @Nullable String message,
      Map<String, Object> params) {
    this.state = state;
    this.message = message;
    this.params = params;
  }

  /**
   * @return The value of the {@code state} attribute
   */
  @JsonProperty("state")
  @Override
  public HealthState state() {
    return state;
  }

  /**
   * @return The value of the {@code message} attribute
   */
  @JsonProperty("message")
  @Override
  public Optional<String> message() {
    return Optional.ofNullable(message);
  }

  /**
   * @return The value of the {@code params} attribute
   */
  @JsonProperty("params")
  @Override
  public Map<String, Object> params() {
    return params;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link HealthCheckResult#state() state} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for state
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableHealthCheckResult withState(HealthState value) {
    if (this.state == value) return this;
    HealthState newValue = Objects.requireNonNull(value, "state");
    return new ImmutableHealthCheckResult(newValue, this.message, this.params);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link HealthCheckResult#message() message} attribute.
   * @param value The value for message
   * @return A modified copy of {@code this} object
   */
  public final ImmutableHealthCheckResult withMessage(@Safe String value) {
    String newValue = Objects.requireNonNull(value, "message");
    if (Objects.equals(this.message, newValue)) return this;
    return new ImmutableHealthCheckResult(this.state, newValue, this.params);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link HealthCheckResult#message() message} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for message
   * @return A modified copy of {@code this} object
   */
  public final ImmutableHealthCheckResult withMessage(Optional<@Safe String> optional) {
    @Nullable String value = optional.orElse(null);
    if (Objects.equals(this.message, value)) return this;
    return new ImmutableHealthCheckResult(this.state, value, this.params);
  }

  /**
   * Copy the current immutable object by replacing the {@link HealthCheckResult#params() params} map with the specified map.
   * Nulls are not permitted as keys or values.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param entries The entries to be added to the params map
   * @return A modified copy of {@code this} object
   */
  public final ImmutableHealthCheckResult withParams(Map<@Safe String, @Safe ? extends Object> entries) {
    if (this.params == entries) return this;
    Map<String, Object> newValue = createUnmodifiableMap(true, false, entries);
    return new ImmutableHealthCheckResult(this.state, this.message, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableHealthCheckResult} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableHealthCheckResult
        && equalTo((ImmutableHealthCheckResult) another);
  }

  private boolean equalTo(ImmutableHealthCheckResult another) {
    return state.equals(another.state)
        && Objects.equals(message, another.message)
        && params.equals(another.params);
  }

  /**
   * Computes a hash code from attributes: {@code state}, {@code message}, {@code params}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + state.hashCode();
    h += (h << 5) + Objects.hashCode(message);
    h += (h << 5) + params.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code HealthCheckResult} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("HealthCheckResult{");
    builder.append("state=").append(state);
    if (message != null) {
      builder.append(", ");
      builder.append("message=").append(message);
    }
    builder.append(", ");
    builder.append("params=").append(params);
    return builder.append("}").toString();
  }

  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "HealthCheckResult", generator = "Immutables")
  static final class Json
      implements HealthCheckResult {
    @Nullable HealthState state;
    @Nullable Optional<String> message = Optional.empty();
    @Nullable Map<String, Object> params = Collections.emptyMap();
    @JsonProperty("state")
    public void setState(HealthState state) {
      this.state = state;
    }
    @JsonProperty("message")
    public void setMessage(Optional<String> message) {
      this.message = message;
    }
    @JsonProperty("params")
    public void setParams(Map<String, Object> params) {
      this.params = params;
    }
    @Override
    public HealthState state() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<String> message() { throw new UnsupportedOperationException(); }
    @Override
    public Map<String, Object> params() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableHealthCheckResult fromJson(Json json) {
    HealthCheckResult.Builder builder = new HealthCheckResult.Builder();
    if (json.state != null) {
      builder.state(json.state);
    }
    if (json.message != null) {
      builder.message(json.message);
    }
    if (json.params != null) {
      builder.putAllParams(json.params);
    }
    return (ImmutableHealthCheckResult) builder.build();
  }

  /**
   * Creates an immutable copy of a {@link HealthCheckResult} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable HealthCheckResult instance
   */
  public static HealthCheckResult copyOf(HealthCheckResult instance) {
    if (instance instanceof ImmutableHealthCheckResult) {
      return (ImmutableHealthCheckResult) instance;
    }
    return new HealthCheckResult.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link HealthCheckResult HealthCheckResult}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "HealthCheckResult", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_STATE = 0x1L;
    private long initBits = 0x1L;

    private @Nullable HealthState state;
    private @Nullable String message;
    private Map<String, Object> params = new LinkedHashMap<>();

    /**
     * Creates a builder for {@link HealthCheckResult HealthCheckResult} instances.
     * <pre>
     * new HealthCheckResult.Builder()
     *    .state(HealthState) // required {@link HealthCheckResult#state() state}
     *    .message(String) // optional {@link HealthCheckResult#message() message}
     *    .putParams|putAllParams(String =&gt; Object) // {@link HealthCheckResult#params() params} mappings
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof HealthCheckResult.Builder)) {
        throw new UnsupportedOperationException("Use: new HealthCheckResult.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code HealthCheckResult} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Map entries from the given instance will be added to the existing map entries in the builder.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder from(HealthCheckResult instance) {
      Objects.requireNonNull(instance, "instance");
      state(instance.state());
      Optional<String> messageOptional = instance.message();
      if (messageOptional.isPresent()) {
        message(messageOptional);
      }
      putAllParams(instance.params());
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Initializes the value for the {@link HealthCheckResult#state() state} attribute.
     * <p><em>If not set, this attribute must be set prior to building.</em>
     * @param state The value for state 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("state")
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder state(HealthState state) {
      this.state = Objects.requireNonNull(state, "state");
      initBits &= ~INIT_BIT_STATE;
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Initializes the optional value {@link HealthCheckResult#message() message} to message.
     * @param message The value for message
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder message(@Safe String message) {
      this.message = Objects.requireNonNull(message, "message");
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Initializes the optional value {@link HealthCheckResult#message() message} to message.
     * @param message The value for message
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("message")
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder message(Optional<@Safe String> message) {
      this.message = message.orElse(null);
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Put one entry to the {@link HealthCheckResult#params() params} map.
     * @param key The key in the params map
     * @param value The associated value in the params map
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder putParams(@Safe String key, @Safe Object value) {
      this.params.put(
          Objects.requireNonNull(key, "params key"),
          value == null ? Objects.requireNonNull(value, "params value for key: " + key) : value);
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Put one entry to the {@link HealthCheckResult#params() params} map. Nulls are not permitted
     * @param entry The key and value entry
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder putParams(Map.Entry<@Safe String, @Safe ? extends Object> entry) {
      @Safe String k = entry.getKey();
      @Safe Object v = entry.getValue();
      this.params.put(
          Objects.requireNonNull(k, "params key"),
          v == null ? Objects.requireNonNull(v, "params value for key: " + k) : v);
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Sets or replaces all mappings from the specified map as entries for the {@link HealthCheckResult#params() params} map. Nulls are not permitted
     * @param entries The entries that will be used to replace the params map
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("params")
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder params(Map<@Safe String, @Safe ? extends Object> entries) {
      this.params.clear();
      return putAllParams(entries);
    }

    /**
     * Put all mappings from the specified map as entries to the {@link HealthCheckResult#params() params} map. Nulls are not permitted
     * @param entries The entries that will be added to the params map
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final HealthCheckResult.Builder putAllParams(Map<@Safe String, @Safe ? extends Object> entries) {
      for (Map.Entry<? extends @Safe String, ? extends @Safe Object> e : entries.entrySet()) {
        @Safe String k = e.getKey();
        @Safe Object v = e.getValue();
        this.params.put(
            Objects.requireNonNull(k, "params key"),
            v == null ? Objects.requireNonNull(v, "params value for key: " + k) : v);
      }
      return (HealthCheckResult.Builder) this;
    }

    /**
     * Builds a new {@link HealthCheckResult HealthCheckResult}.
     * @return An immutable instance of HealthCheckResult
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public HealthCheckResult build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableHealthCheckResult(
          state,
          message,
          createUnmodifiableMap(false, false, params));
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_STATE) != 0) attributes.add("state");
      return "Cannot build HealthCheckResult, some of required attributes are not set " + attributes;
    }
  }

  private static <K, V> Map<K, V> createUnmodifiableMap(boolean checkNulls, boolean skipNulls, Map<? extends K, ? extends V> map) {
    switch (map.size()) {
    case 0: return Collections.emptyMap();
    case 1: {
      Map.Entry<? extends K, ? extends V> e = map.entrySet().iterator().next();
      K k = e.getKey();
      V v = e.getValue();
      if (checkNulls) {
        Objects.requireNonNull(k, "key");
        if (v == null) Objects.requireNonNull(v, "value for key: " + k);
      }
      if (skipNulls && (k == null || v == null)) {
        return Collections.emptyMap();
      }
      return Collections.singletonMap(k, v);
    }
    default: {
      Map<K, V> linkedMap = new LinkedHashMap<>(map.size());
      if (skipNulls || checkNulls) {
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
          K k = e.getKey();
          V v = e.getValue();
          if (skipNulls) {
            if (k == null || v == null) continue;
          } else if (checkNulls) {
            Objects.requireNonNull(k, "key");
            if (v == null) Objects.requireNonNull(v, "value for key: " + k);
          }
          linkedMap.put(k, v);
        }
      } else {
        linkedMap.putAll(map);
      }
      return Collections.unmodifiableMap(linkedMap);
    }
    }
  }
}
