package com.palantir.sls.versions;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@Generated(from = "NonOrderableSlsVersion", generator = "Immutables")
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@javax.annotation.processing.Generated("org.immutables.processor.ProxyProcessor")
@Immutable
@CheckReturnValue
final class ImmutableNonOrderableSlsVersion extends NonOrderableSlsVersion {
  private final String value;
  private final int majorVersionNumber;
  private final int minorVersionNumber;
  private final int patchVersionNumber;
  private final @Nullable Integer firstSequenceVersionNumber;
  private final @Nullable Integer secondSequenceVersionNumber;
  private final SlsVersionType type;
  private static final long serialVersionUID = 8200475591920425177L;

  private ImmutableNonOrderableSlsVersion(
      String value,
      int majorVersionNumber,
      int minorVersionNumber,
      int patchVersionNumber,
      @Nullable Integer firstSequenceVersionNumber,
      @Nullable Integer secondSequenceVersionNumber,
      SlsVersionType type) {
    this.value = value;
    this.majorVersionNumber = majorVersionNumber;
    this.minorVersionNumber = minorVersionNumber;
    this.patchVersionNumber = patchVersionNumber;
    this.firstSequenceVersionNumber = firstSequenceVersionNumber;
    this.secondSequenceVersionNumber = secondSequenceVersionNumber;
    this.type = type;
  }

  /**
   * Full Sls version string.
   * @return The value of the {@code value} attribute
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * Major version number.
   * @return The value of the {@code majorVersionNumber} attribute
   */
  @Override
  public int getMajorVersionNumber() {
    return majorVersionNumber;
  }

  /**
   * Minor version number.
   * @return The value of the {@code minorVersionNumber} attribute
   */
  @Override
  public int getMinorVersionNumber() {
    return minorVersionNumber;
  }

  /**
   * Patch version number.
   * @return The value of the {@code patchVersionNumber} attribute
   */
  @Override
  public int getPatchVersionNumber() {
    return patchVersionNumber;
  }

  /**
   * Optional first sequence version number.
   * @return {@code OptionalInt.empty()} when the {@code firstSequenceVersionNumber} attribute is absent,
   *         or a present {@code OptionalInt} when present
   */
  @Override
  public OptionalInt firstSequenceVersionNumber() {
    return firstSequenceVersionNumber != null
        ? OptionalInt.of(firstSequenceVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * Optional second sequence version number.
   * @return {@code OptionalInt.empty()} when the {@code secondSequenceVersionNumber} attribute is absent,
   *         or a present {@code OptionalInt} when present
   */
  @Override
  public OptionalInt secondSequenceVersionNumber() {
    return secondSequenceVersionNumber != null
        ? OptionalInt.of(secondSequenceVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * Sls version type.
   * @return The value of the {@code type} attribute
   */
  @Override
  public SlsVersionType getType() {
    return type;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NonOrderableSlsVersion#getValue() value} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for value (can be the same)
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withValue(String value) {
    String newValue = Objects.requireNonNull(value, "value");
    if (this.value.equals(newValue)) return this;
    return new ImmutableNonOrderableSlsVersion(
        newValue,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NonOrderableSlsVersion#getMajorVersionNumber() majorVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for majorVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withMajorVersionNumber(int value) {
    if (this.majorVersionNumber == value) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        value,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NonOrderableSlsVersion#getMinorVersionNumber() minorVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for minorVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withMinorVersionNumber(int value) {
    if (this.minorVersionNumber == value) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        value,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NonOrderableSlsVersion#getPatchVersionNumber() patchVersionNumber} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for patchVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withPatchVersionNumber(int value) {
    if (this.patchVersionNumber == value) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        value,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object with presence of the {@link NonOrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} attribute set.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for firstSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withFirstSequenceVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.firstSequenceVersionNumber, newValue)) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        newValue,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object with presence of the {@link NonOrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} attribute set.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param optional An optional value for firstSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withFirstSequenceVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.firstSequenceVersionNumber, value)) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        value,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object with presence of the {@link NonOrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} attribute set.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for secondSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withSecondSequenceVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.secondSequenceVersionNumber, newValue)) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        newValue,
        this.type);
  }

  /**
   * Copy the current immutable object with presence of the {@link NonOrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} attribute set.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param optional An optional value for secondSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withSecondSequenceVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.secondSequenceVersionNumber, value)) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        value,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NonOrderableSlsVersion#getType() type} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for type
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNonOrderableSlsVersion withType(SlsVersionType value) {
    SlsVersionType newValue = Objects.requireNonNull(value, "type");
    if (this.type == newValue) return this;
    return new ImmutableNonOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableNonOrderableSlsVersion} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableNonOrderableSlsVersion
        && equalsByValue((ImmutableNonOrderableSlsVersion) another);
  }

  private boolean equalsByValue(ImmutableNonOrderableSlsVersion another) {
    return majorVersionNumber == another.majorVersionNumber
        && minorVersionNumber == another.minorVersionNumber
        && patchVersionNumber == another.patchVersionNumber
        && Objects.equals(firstSequenceVersionNumber, another.firstSequenceVersionNumber)
        && Objects.equals(secondSequenceVersionNumber, another.secondSequenceVersionNumber)
        && type.equals(another.type);
  }

  /**
   * Computes a hash code from attributes: {@code majorVersionNumber}, {@code minorVersionNumber}, {@code patchVersionNumber}, {@code firstSequenceVersionNumber}, {@code secondSequenceVersionNumber}, {@code type}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + majorVersionNumber;
    h += (h << 5) + minorVersionNumber;
    h += (h << 5) + patchVersionNumber;
    h += (h << 5) + Objects.hashCode(firstSequenceVersionNumber);
    h += (h << 5) + Objects.hashCode(secondSequenceVersionNumber);
    h += (h << 5) + type.hashCode();
    return h;
  }

  /**
   * Creates an immutable copy of a {@link NonOrderableSlsVersion} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable NonOrderableSlsVersion instance
   */
  public static NonOrderableSlsVersion copyOf(NonOrderableSlsVersion instance) {
    if (instance instanceof ImmutableNonOrderableSlsVersion) {
      return (ImmutableNonOrderableSlsVersion) instance;
    }
    return new NonOrderableSlsVersion.Builder()
        .from(instance)
        .build();
  }

  @Generated(from = "NonOrderableSlsVersion", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_VALUE = 0x1L;
    private static final long INIT_BIT_MAJOR_VERSION_NUMBER = 0x2L;
    private static final long INIT_BIT_MINOR_VERSION_NUMBER = 0x4L;
    private static final long INIT_BIT_PATCH_VERSION_NUMBER = 0x8L;
    private static final long INIT_BIT_TYPE = 0x10L;
    private long initBits = 0x1fL;

    private @Nullable String value;
    private int majorVersionNumber;
    private int minorVersionNumber;
    private int patchVersionNumber;
    private @Nullable Integer firstSequenceVersionNumber;
    private @Nullable Integer secondSequenceVersionNumber;
    private @Nullable SlsVersionType type;

    public Builder() {
      if (!(this instanceof NonOrderableSlsVersion.Builder)) {
        throw new UnsupportedOperationException("Use: new NonOrderableSlsVersion.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code SlsVersion} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder from(SlsVersion instance) {
      Objects.requireNonNull(instance, "instance");
      mergeInternal(instance);
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code NonOrderableSlsVersion} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder from(NonOrderableSlsVersion instance) {
      Objects.requireNonNull(instance, "instance");
      mergeInternal(instance);
      return (NonOrderableSlsVersion.Builder) this;
    }

    private void mergeInternal(Object object) {
      long bits = 0;
      if (object instanceof SlsVersion) {
        SlsVersion instance = (SlsVersion) object;
        if ((bits & 0x1L) == 0) {
          minorVersionNumber(instance.getMinorVersionNumber());
          bits |= 0x1L;
        }
        if ((bits & 0x4L) == 0) {
          patchVersionNumber(instance.getPatchVersionNumber());
          bits |= 0x4L;
        }
        if ((bits & 0x8L) == 0) {
          OptionalInt secondSequenceVersionNumberOptional = instance.secondSequenceVersionNumber();
          if (secondSequenceVersionNumberOptional.isPresent()) {
            secondSequenceVersionNumber(secondSequenceVersionNumberOptional);
          }
          bits |= 0x8L;
        }
        if ((bits & 0x10L) == 0) {
          OptionalInt firstSequenceVersionNumberOptional = instance.firstSequenceVersionNumber();
          if (firstSequenceVersionNumberOptional.isPresent()) {
            firstSequenceVersionNumber(firstSequenceVersionNumberOptional);
          }
          bits |= 0x10L;
        }
        if ((bits & 0x2L) == 0) {
          type(instance.getType());
          bits |= 0x2L;
        }
        if ((bits & 0x20L) == 0) {
          value(instance.getValue());
          bits |= 0x20L;
        }
        if ((bits & 0x40L) == 0) {
          majorVersionNumber(instance.getMajorVersionNumber());
          bits |= 0x40L;
        }
      }
      if (object instanceof NonOrderableSlsVersion) {
        NonOrderableSlsVersion instance = (NonOrderableSlsVersion) object;
        if ((bits & 0x1L) == 0) {
          minorVersionNumber(instance.getMinorVersionNumber());
          bits |= 0x1L;
        }
        if ((bits & 0x4L) == 0) {
          patchVersionNumber(instance.getPatchVersionNumber());
          bits |= 0x4L;
        }
        if ((bits & 0x8L) == 0) {
          OptionalInt secondSequenceVersionNumberOptional = instance.secondSequenceVersionNumber();
          if (secondSequenceVersionNumberOptional.isPresent()) {
            secondSequenceVersionNumber(secondSequenceVersionNumberOptional);
          }
          bits |= 0x8L;
        }
        if ((bits & 0x10L) == 0) {
          OptionalInt firstSequenceVersionNumberOptional = instance.firstSequenceVersionNumber();
          if (firstSequenceVersionNumberOptional.isPresent()) {
            firstSequenceVersionNumber(firstSequenceVersionNumberOptional);
          }
          bits |= 0x10L;
        }
        if ((bits & 0x2L) == 0) {
          type(instance.getType());
          bits |= 0x2L;
        }
        if ((bits & 0x20L) == 0) {
          value(instance.getValue());
          bits |= 0x20L;
        }
        if ((bits & 0x40L) == 0) {
          majorVersionNumber(instance.getMajorVersionNumber());
          bits |= 0x40L;
        }
      }
    }

    /**
     * Initializes the value for the {@link NonOrderableSlsVersion#getValue() value} attribute.
     * @param value The value for value 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder value(String value) {
      this.value = Objects.requireNonNull(value, "value");
      initBits &= ~INIT_BIT_VALUE;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link NonOrderableSlsVersion#getMajorVersionNumber() majorVersionNumber} attribute.
     * @param majorVersionNumber The value for majorVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder majorVersionNumber(int majorVersionNumber) {
      this.majorVersionNumber = majorVersionNumber;
      initBits &= ~INIT_BIT_MAJOR_VERSION_NUMBER;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link NonOrderableSlsVersion#getMinorVersionNumber() minorVersionNumber} attribute.
     * @param minorVersionNumber The value for minorVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder minorVersionNumber(int minorVersionNumber) {
      this.minorVersionNumber = minorVersionNumber;
      initBits &= ~INIT_BIT_MINOR_VERSION_NUMBER;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link NonOrderableSlsVersion#getPatchVersionNumber() patchVersionNumber} attribute.
     * @param patchVersionNumber The value for patchVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder patchVersionNumber(int patchVersionNumber) {
      this.patchVersionNumber = patchVersionNumber;
      initBits &= ~INIT_BIT_PATCH_VERSION_NUMBER;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link NonOrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} to firstSequenceVersionNumber.
     * @param firstSequenceVersionNumber The value for firstSequenceVersionNumber
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder firstSequenceVersionNumber(int firstSequenceVersionNumber) {
      this.firstSequenceVersionNumber = firstSequenceVersionNumber;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link NonOrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} to firstSequenceVersionNumber.
     * @param firstSequenceVersionNumber The value for firstSequenceVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder firstSequenceVersionNumber(OptionalInt firstSequenceVersionNumber) {
      this.firstSequenceVersionNumber = firstSequenceVersionNumber.isPresent() ? firstSequenceVersionNumber.getAsInt() : null;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link NonOrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} to secondSequenceVersionNumber.
     * @param secondSequenceVersionNumber The value for secondSequenceVersionNumber
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder secondSequenceVersionNumber(int secondSequenceVersionNumber) {
      this.secondSequenceVersionNumber = secondSequenceVersionNumber;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link NonOrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} to secondSequenceVersionNumber.
     * @param secondSequenceVersionNumber The value for secondSequenceVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder secondSequenceVersionNumber(OptionalInt secondSequenceVersionNumber) {
      this.secondSequenceVersionNumber = secondSequenceVersionNumber.isPresent() ? secondSequenceVersionNumber.getAsInt() : null;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link NonOrderableSlsVersion#getType() type} attribute.
     * @param type The value for type 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final NonOrderableSlsVersion.Builder type(SlsVersionType type) {
      this.type = Objects.requireNonNull(type, "type");
      initBits &= ~INIT_BIT_TYPE;
      return (NonOrderableSlsVersion.Builder) this;
    }

    /**
     * Builds a new {@link ImmutableNonOrderableSlsVersion ImmutableNonOrderableSlsVersion}.
     * @return An immutable instance of NonOrderableSlsVersion
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public NonOrderableSlsVersion build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableNonOrderableSlsVersion(
          value,
          majorVersionNumber,
          minorVersionNumber,
          patchVersionNumber,
          firstSequenceVersionNumber,
          secondSequenceVersionNumber,
          type);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_VALUE) != 0) attributes.add("value");
      if ((initBits & INIT_BIT_MAJOR_VERSION_NUMBER) != 0) attributes.add("majorVersionNumber");
      if ((initBits & INIT_BIT_MINOR_VERSION_NUMBER) != 0) attributes.add("minorVersionNumber");
      if ((initBits & INIT_BIT_PATCH_VERSION_NUMBER) != 0) attributes.add("patchVersionNumber");
      if ((initBits & INIT_BIT_TYPE) != 0) attributes.add("type");
      return "Cannot build NonOrderableSlsVersion, some of required attributes are not set " + attributes;
    }
  }
}
