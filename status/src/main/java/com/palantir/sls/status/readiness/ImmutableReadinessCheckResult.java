package com.palantir.sls.status.readiness;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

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
 * Immutable implementation of {@link ReadinessCheckResult}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new ReadinessCheckResult.Builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@CheckReturnValue
@JsonIgnoreProperties(ignoreUnknown = true)
@Generated(from = "ReadinessCheckResult", generator = "Immutables")
@Immutable
final class ImmutableReadinessCheckResult
    implements ReadinessCheckResult {
  private final boolean successful;
  private final @Nullable String message;
  private final Map<String, Object> params;

  private ImmutableReadinessCheckResult(
      boolean successful,
      @Nullable String message,
      Map<String, Object> params) {
    this.successful = successful;
    this.message = message;
    this.params = params;
  }

  /**
   * @return The value of the {@code successful} attribute
   */
  @JsonProperty("successful")
  @Override
  public boolean successful() {
    return successful;
  }

  /**
   * @return The value of the {@code message} attribute
   */
  @JsonProperty("message")
  @Deprecated
  @Override
  public Optional<String> message() {
    return Optional.ofNullable(message);
  }

  /**
   * @return The value of the {@code params} attribute
   */
  @JsonProperty("params")
  @Deprecated
  @Override
  public Map<String, Object> params() {
    return params;
  }

  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "ReadinessCheckResult", generator = "Immutables")
  static final class Json
      implements ReadinessCheckResult {
    boolean successful;
    boolean successfulIsSet;
    @Nullable Optional<String> message = Optional.empty();
    @Nullable Map<String, Object> params = Collections.emptyMap();
    @JsonProperty("successful")
    public void setSuccessful(boolean successful) {
      this.successful = successful;
      this.successfulIsSet = true;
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
    public boolean successful() { throw new UnsupportedOperationException(); }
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
  static ImmutableReadinessCheckResult fromJson(Json json) {
    ReadinessCheckResult.Builder builder = new ReadinessCheckResult.Builder();
    if (json.successfulIsSet) {
      builder.successful(json.successful);
    }
    if (json.message != null) {
      builder.message(json.message);
    }
    if (json.params != null) {
      builder.putAllParams(json.params);
    }
    return (ImmutableReadinessCheckResult) builder.build();
  }

  /**
   * Builds instances of type {@link ReadinessCheckResult ReadinessCheckResult}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ReadinessCheckResult", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_SUCCESSFUL = 0x1L;
    private long initBits = 0x1L;

    private boolean successful;
    private @Nullable String message;
    private Map<String, Object> params = new LinkedHashMap<>();

    /**
     * Creates a builder for {@link ReadinessCheckResult ReadinessCheckResult} instances.
     * <pre>
     * new ReadinessCheckResult.Builder()
     *    .successful(boolean) // required {@link ReadinessCheckResult#successful() successful}
     *    .message(String) // optional {@link ReadinessCheckResult#message() message}
     *    .putAllParams(String =&gt; Object) // {@link ReadinessCheckResult#params() params} mappings
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof ReadinessCheckResult.Builder)) {
        throw new UnsupportedOperationException("Use: new ReadinessCheckResult.Builder()");
      }
    }

    /**
     * Initializes the value for the {@link ReadinessCheckResult#successful() successful} attribute.
     * @param successful The value for successful
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("successful")
    @CanIgnoreReturnValue
    public final ReadinessCheckResult.Builder successful(boolean successful) {
      this.successful = successful;
      initBits &= ~INIT_BIT_SUCCESSFUL;
      return (ReadinessCheckResult.Builder) this;
    }

    /**
     * Initializes the optional value {@link ReadinessCheckResult#message() message} to message.
     * @param message The value for message
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ReadinessCheckResult.Builder message(String message) {
      this.message = Objects.requireNonNull(message, "message");
      return (ReadinessCheckResult.Builder) this;
    }

    /**
     * Initializes the optional value {@link ReadinessCheckResult#message() message} to message.
     * @param message The value for message
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("message")
    @CanIgnoreReturnValue
    public final ReadinessCheckResult.Builder message(Optional<String> message) {
      this.message = message.orElse(null);
      return (ReadinessCheckResult.Builder) this;
    }

    /**
     * Put all mappings from the specified map as entries to the {@link ReadinessCheckResult#params() params} map. Nulls are not permitted
     * @param entries The entries that will be added to the params map
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ReadinessCheckResult.Builder putAllParams(Map<String, ? extends Object> entries) {
      for (Map.Entry<String, ? extends Object> e : entries.entrySet()) {
        String k = e.getKey();
        Object v = e.getValue();
        this.params.put(
            Objects.requireNonNull(k, "params key"),
            v == null ? Objects.requireNonNull(v, "params value for key: " + k) : v);
      }
      return (ReadinessCheckResult.Builder) this;
    }

    /**
     * Builds a new {@link ReadinessCheckResult ReadinessCheckResult}.
     * @return An immutable instance of ReadinessCheckResult
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ReadinessCheckResult build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableReadinessCheckResult(
          successful,
          message,
          createUnmodifiableMap(params));
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_SUCCESSFUL) != 0) attributes.add("successful");
      return "Cannot build ReadinessCheckResult, some of required attributes are not set " + attributes;
    }
  }

  private static <K, V> Map<K, V> createUnmodifiableMap(Map<? extends K, ? extends V> map) {
    switch (map.size()) {
    case 0: return Collections.emptyMap();
    case 1: {
      Map.Entry<? extends K, ? extends V> e = map.entrySet().iterator().next();
      return Collections.singletonMap(e.getKey(), e.getValue());
    }
    default: return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
  }
}
