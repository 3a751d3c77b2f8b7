package com.palantir.sls.versions;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "SlsVersionMatcher", generator = "Immutables")
@SuppressWarnings({"all"})
@CheckReturnValue
@Immutable
final class ImmutableSlsVersionMatcher extends SlsVersionMatcher {
  private final String value;
  private final @Nullable Integer majorVersionNumber;
  private final @Nullable Integer minorVersionNumber;
  private final @Nullable Integer patchVersionNumber;

  private ImmutableSlsVersionMatcher(
      String value,
      OptionalInt majorVersionNumber,
      OptionalInt minorVersionNumber,
      OptionalInt patchVersionNumber) {
    this.value = Objects.requireNonNull(value, "value");
    this.majorVersionNumber = majorVersionNumber.isPresent() ? majorVersionNumber.getAsInt() : null;
    this.minorVersionNumber = minorVersionNumber.isPresent() ? minorVersionNumber.getAsInt() : null;
    this.patchVersionNumber = patchVersionNumber.isPresent() ? patchVersionNumber.getAsInt() : null;
  }

  private ImmutableSlsVersionMatcher(
      ImmutableSlsVersionMatcher original,
      String value,
      @Nullable Integer majorVersionNumber,
      @Nullable Integer minorVersionNumber,
      @Nullable Integer patchVersionNumber) {
    this.value = value;
    this.majorVersionNumber = majorVersionNumber;
    this.minorVersionNumber = minorVersionNumber;
    this.patchVersionNumber = patchVersionNumber;
  }

  /**
   * The version contents as given.
   * @return The value
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * The major version, {@code 1} for {@code 1.2.3}.
   * @return An optional version number, possibly empty
   */
  @Override
  public OptionalInt getMajorVersionNumber() {
    return majorVersionNumber != null
        ? OptionalInt.of(majorVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * The minor version, {@code 2} for {@code 1.2.3}.
   * @return An optional version number, possibly empty
   */
  @Override
  public OptionalInt getMinorVersionNumber() {
    return minorVersionNumber != null
        ? OptionalInt.of(minorVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * The patch version, {@code 3} for {@code 1.2.3}.
   * @return An optional version number, possibly empty
   */
  @Override
  public OptionalInt getPatchVersionNumber() {
    return patchVersionNumber != null
        ? OptionalInt.of(patchVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * Copy the current immutable object by setting a value for the {@link SlsVersionMatcher#getValue() value} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for value
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableSlsVersionMatcher withValue(String value) {
    String newValue = Objects.requireNonNull(value, "value");
    if (this.value.equals(newValue)) return this;
    return new ImmutableSlsVersionMatcher(this, newValue, this.majorVersionNumber, this.minorVersionNumber, this.patchVersionNumber);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link SlsVersionMatcher#getMajorVersionNumber() majorVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for majorVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withMajorVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.majorVersionNumber, newValue)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, newValue, this.minorVersionNumber, this.patchVersionNumber);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link SlsVersionMatcher#getMajorVersionNumber() majorVersionNumber} attribute.
   * A shallow reference equality check is used on unboxed optional value to prevent copying of the same value by returning {@code this}.
   * @param optional An optional value for majorVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withMajorVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.majorVersionNumber, value)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, value, this.minorVersionNumber, this.patchVersionNumber);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link SlsVersionMatcher#getMinorVersionNumber() minorVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for minorVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withMinorVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.minorVersionNumber, newValue)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, this.majorVersionNumber, newValue, this.patchVersionNumber);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link SlsVersionMatcher#getMinorVersionNumber() minorVersionNumber} attribute.
   * A shallow reference equality check is used on unboxed optional value to prevent copying of the same value by returning {@code this}.
   * @param optional An optional value for minorVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withMinorVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.minorVersionNumber, value)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, this.majorVersionNumber, value, this.patchVersionNumber);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link SlsVersionMatcher#getPatchVersionNumber() patchVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for patchVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withPatchVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.patchVersionNumber, newValue)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, this.majorVersionNumber, this.minorVersionNumber, newValue);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link SlsVersionMatcher#getPatchVersionNumber() patchVersionNumber} attribute.
   * A shallow reference equality check is used on unboxed optional value to prevent copying of the same value by returning {@code this}.
   * @param optional An optional value for patchVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableSlsVersionMatcher withPatchVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.patchVersionNumber, value)) return this;
    return new ImmutableSlsVersionMatcher(this, this.value, this.majorVersionNumber, this.minorVersionNumber, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableSlsVersionMatcher} that have equal version numbers.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableSlsVersionMatcher
        && equalsByValue((ImmutableSlsVersionMatcher) another);
  }

  private boolean equalsByValue(ImmutableSlsVersionMatcher another) {
    return Objects.equals(majorVersionNumber, another.majorVersionNumber)
        && Objects.equals(minorVersionNumber, another.minorVersionNumber)
        && Objects.equals(patchVersionNumber, another.patchVersionNumber);
  }

  /**
   * Computes a hash code from attributes: {@code majorVersionNumber}, {@code minorVersionNumber}, {@code patchVersionNumber}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Objects.hashCode(majorVersionNumber);
    h += (h << 5) + Objects.hashCode(minorVersionNumber);
    h += (h << 5) + Objects.hashCode(patchVersionNumber);
    return h;
  }

  private transient volatile long lazyInitBitmap;

  private static final long CONCRETE_SLS_VERSION_LAZY_INIT_BIT = 0x1L;
  private transient Optional<OrderableSlsVersion> concreteSlsVersion;

  @Override
  protected Optional<OrderableSlsVersion> concreteSlsVersion() {
    if ((lazyInitBitmap & CONCRETE_SLS_VERSION_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & CONCRETE_SLS_VERSION_LAZY_INIT_BIT) == 0) {
          this.concreteSlsVersion = Objects.requireNonNull(super.concreteSlsVersion(), "concreteSlsVersion");
          lazyInitBitmap |= CONCRETE_SLS_VERSION_LAZY_INIT_BIT;
        }
      }
    }
    return concreteSlsVersion;
  }

  /**
   * Construct a new immutable {@code SlsVersionMatcher} instance.
   * @param value The value for the {@code value} attribute
   * @param majorVersionNumber The value for the {@code majorVersionNumber} attribute
   * @param minorVersionNumber The value for the {@code minorVersionNumber} attribute
   * @param patchVersionNumber The value for the {@code patchVersionNumber} attribute
   * @return An immutable SlsVersionMatcher instance
   */
  public static SlsVersionMatcher of(
      String value,
      OptionalInt majorVersionNumber,
      OptionalInt minorVersionNumber,
      OptionalInt patchVersionNumber) {
    return new ImmutableSlsVersionMatcher(value, majorVersionNumber, minorVersionNumber, patchVersionNumber);
  }

  /**
   * Creates an immutable copy of a {@link SlsVersionMatcher} value using a builder.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable SlsVersionMatcher instance
   */
  public static SlsVersionMatcher copyOf(SlsVersionMatcher instance) {
    if (instance instanceof ImmutableSlsVersionMatcher) {
      return (ImmutableSlsVersionMatcher) instance;
    }
    return new SlsVersionMatcher.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link ImmutableSlsVersionMatcher ImmutableSlsVersionMatcher}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "SlsVersionMatcher", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_VALUE = 0x1L;
    private long initBits = 0x1L;

    private @Nullable String value;
    private @Nullable Integer majorVersionNumber;
    private @Nullable Integer minorVersionNumber;
    private @Nullable Integer patchVersionNumber;

    /**
     * Creates a builder; only usable through the {@link SlsVersionMatcher.Builder} subclass.
     */
    public Builder() {
      if (!(this instanceof SlsVersionMatcher.Builder)) {
        throw new UnsupportedOperationException("Use: new SlsVersionMatcher.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code SlsVersionMatcher} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder from(SlsVersionMatcher instance) {
      Objects.requireNonNull(instance, "instance");
      value(instance.getValue());
      OptionalInt majorVersionNumberOptional = instance.getMajorVersionNumber();
      if (majorVersionNumberOptional.isPresent()) {
        majorVersionNumber(majorVersionNumberOptional);
      }
      OptionalInt minorVersionNumberOptional = instance.getMinorVersionNumber();
      if (minorVersionNumberOptional.isPresent()) {
        minorVersionNumber(minorVersionNumberOptional);
      }
      OptionalInt patchVersionNumberOptional = instance.getPatchVersionNumber();
      if (patchVersionNumberOptional.isPresent()) {
        patchVersionNumber(patchVersionNumberOptional);
      }
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the value for the {@link SlsVersionMatcher#getValue() value} attribute.
     * @param value The value for value 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder value(String value) {
      this.value = Objects.requireNonNull(value, "value");
      initBits &= ~INIT_BIT_VALUE;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getMajorVersionNumber() majorVersionNumber} to majorVersionNumber.
     * @param majorVersionNumber The value for majorVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder majorVersionNumber(int majorVersionNumber) {
      this.majorVersionNumber = majorVersionNumber;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getMajorVersionNumber() majorVersionNumber} to majorVersionNumber.
     * @param majorVersionNumber The value for majorVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder majorVersionNumber(OptionalInt majorVersionNumber) {
      this.majorVersionNumber = majorVersionNumber.isPresent() ? majorVersionNumber.getAsInt() : null;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getMinorVersionNumber() minorVersionNumber} to minorVersionNumber.
     * @param minorVersionNumber The value for minorVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder minorVersionNumber(int minorVersionNumber) {
      this.minorVersionNumber = minorVersionNumber;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getMinorVersionNumber() minorVersionNumber} to minorVersionNumber.
     * @param minorVersionNumber The value for minorVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder minorVersionNumber(OptionalInt minorVersionNumber) {
      this.minorVersionNumber = minorVersionNumber.isPresent() ? minorVersionNumber.getAsInt() : null;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getPatchVersionNumber() patchVersionNumber} to patchVersionNumber.
     * @param patchVersionNumber The value for patchVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder patchVersionNumber(int patchVersionNumber) {
      this.patchVersionNumber = patchVersionNumber;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Initializes the optional value {@link SlsVersionMatcher#getPatchVersionNumber() patchVersionNumber} to patchVersionNumber.
     * @param patchVersionNumber The value for patchVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final SlsVersionMatcher.Builder patchVersionNumber(OptionalInt patchVersionNumber) {
      this.patchVersionNumber = patchVersionNumber.isPresent() ? patchVersionNumber.getAsInt() : null;
      return (SlsVersionMatcher.Builder) this;
    }

    /**
     * Builds a new {@link ImmutableSlsVersionMatcher ImmutableSlsVersionMatcher}.
     * @return An immutable instance of SlsVersionMatcher
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public SlsVersionMatcher build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableSlsVersionMatcher(null, value, majorVersionNumber, minorVersionNumber, patchVersionNumber);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_VALUE) != 0) attributes.add("value");
      return "Cannot build SlsVersionMatcher, some of required attributes are not set " + attributes;
    }
  }
}
