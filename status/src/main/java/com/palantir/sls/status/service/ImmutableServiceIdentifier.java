package com.palantir.sls.status.service;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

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
@Generated(from = "ServiceIdentifier", generator = "Immutables")
@CheckReturnValue
@Immutable
final class ImmutableServiceIdentifier implements ServiceIdentifier {
  private final String identifier;

  private ImmutableServiceIdentifier(String identifier) {
    this.identifier = Objects.requireNonNull(identifier, "identifier");
  }

  private ImmutableServiceIdentifier(ImmutableServiceIdentifier original, String identifier) {
    this.identifier = identifier;
  }

  /**
   * @return The value of the {@code identifier} attribute
   */
  @Override
  public String identifier() {
    return identifier;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ServiceIdentifier#identifier() identifier} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for identifier
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableServiceIdentifier withIdentifier(String value) {
    String newValue = Objects.requireNonNull(value, "identifier");
    if (this.identifier.equals(newValue)) return this;
    return new ImmutableServiceIdentifier(this, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableServiceIdentifier} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableServiceIdentifier
        && equalTo(0, (ImmutableServiceIdentifier) another);
  }

  private boolean equalTo(int synthetic, ImmutableServiceIdentifier another) {
    return identifier.equals(another.identifier);
  }

  /**
   * Computes a hash code from attributes: {@code identifier}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + identifier.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code ServiceIdentifier} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "ServiceIdentifier{"
        + "identifier=" + identifier
        + "}";
  }

  /**
   * Construct a new immutable {@code ServiceIdentifier} instance.
   * @param identifier The value for the {@code identifier} attribute
   * @return An immutable ServiceIdentifier instance
   */
  public static ServiceIdentifier of(String identifier) {
    return new ImmutableServiceIdentifier(identifier);
  }

  /**
   * Creates an immutable copy of a {@link ServiceIdentifier} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ServiceIdentifier instance
   */
  public static ServiceIdentifier copyOf(ServiceIdentifier instance) {
    if (instance instanceof ImmutableServiceIdentifier) {
      return (ImmutableServiceIdentifier) instance;
    }
    return ImmutableServiceIdentifier.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableServiceIdentifier ImmutableServiceIdentifier}.
   * <pre>
   * ImmutableServiceIdentifier.builder()
   *    .identifier(String) // required {@link ServiceIdentifier#identifier() identifier}
   *    .build();
   * </pre>
   * @return A new ImmutableServiceIdentifier builder
   */
  public static ImmutableServiceIdentifier.Builder builder() {
    return new ImmutableServiceIdentifier.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableServiceIdentifier ImmutableServiceIdentifier}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ServiceIdentifier", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_IDENTIFIER = 0x1L;
    private long initBits = 0x1L;

    private @Nullable String identifier;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ServiceIdentifier} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(ServiceIdentifier instance) {
      Objects.requireNonNull(instance, "instance");
      identifier(instance.identifier());
      return this;
    }

    /**
     * Initializes the value for the {@link ServiceIdentifier#identifier() identifier} attribute.
     * @param identifier The value for identifier 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder identifier(String identifier) {
      this.identifier = Objects.requireNonNull(identifier, "identifier");
      initBits &= ~INIT_BIT_IDENTIFIER;
      return this;
    }

    /**
     * Builds a new {@link ImmutableServiceIdentifier ImmutableServiceIdentifier}.
     * @return An immutable instance of ServiceIdentifier
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ServiceIdentifier build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableServiceIdentifier(null, identifier);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_IDENTIFIER) != 0) attributes.add("identifier");
      return "Cannot build ServiceIdentifier, some of required attributes are not set " + attributes;
    }
  }
}
