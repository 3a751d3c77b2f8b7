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

@Generated(from = "OrderableSlsVersion", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
@CheckReturnValue
final class ImmutableOrderableSlsVersion extends OrderableSlsVersion {
  private final String value;
  private final int majorVersionNumber;
  private final int minorVersionNumber;
  private final int patchVersionNumber;
  private final @Nullable Integer firstSequenceVersionNumber;
  private final @Nullable Integer secondSequenceVersionNumber;
  private final SlsVersionType type;
  private static final long serialVersionUID = 1396122010215857210L;

  private ImmutableOrderableSlsVersion(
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
   * @return The value of the {@code value} attribute
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * @return The value of the {@code majorVersionNumber} attribute
   */
  @Override
  public int getMajorVersionNumber() {
    return majorVersionNumber;
  }

  /**
   * @return The value of the {@code minorVersionNumber} attribute
   */
  @Override
  public int getMinorVersionNumber() {
    return minorVersionNumber;
  }

  /**
   * @return The value of the {@code patchVersionNumber} attribute
   */
  @Override
  public int getPatchVersionNumber() {
    return patchVersionNumber;
  }

  /**
   * @return The value of the {@code firstSequenceVersionNumber} attribute
   */
  @Override
  public OptionalInt firstSequenceVersionNumber() {
    return firstSequenceVersionNumber != null
        ? OptionalInt.of(firstSequenceVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * @return The value of the {@code secondSequenceVersionNumber} attribute
   */
  @Override
  public OptionalInt secondSequenceVersionNumber() {
    return secondSequenceVersionNumber != null
        ? OptionalInt.of(secondSequenceVersionNumber)
        : OptionalInt.empty();
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @Override
  public SlsVersionType getType() {
    return type;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link OrderableSlsVersion#getValue() value} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for value
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableOrderableSlsVersion withValue(String value) {
    String newValue = Objects.requireNonNull(value, "value");
    if (this.value.equals(newValue)) return this;
    return new ImmutableOrderableSlsVersion(
        newValue,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link OrderableSlsVersion#getMajorVersionNumber() majorVersionNumber} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for majorVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableOrderableSlsVersion withMajorVersionNumber(int value) {
    if (this.majorVersionNumber == value) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        value,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link OrderableSlsVersion#getMinorVersionNumber() minorVersionNumber} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for minorVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableOrderableSlsVersion withMinorVersionNumber(int value) {
    if (this.minorVersionNumber == value) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        value,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link OrderableSlsVersion#getPatchVersionNumber() patchVersionNumber} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for patchVersionNumber
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableOrderableSlsVersion withPatchVersionNumber(int value) {
    if (this.patchVersionNumber == value) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        value,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link OrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} attribute.
   * @param value The value for firstSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableOrderableSlsVersion withFirstSequenceVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.firstSequenceVersionNumber, newValue)) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        newValue,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object with an optional value for the {@link OrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for firstSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableOrderableSlsVersion withFirstSequenceVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.firstSequenceVersionNumber, value)) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        value,
        this.secondSequenceVersionNumber,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link OrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} attribute.
   * @param value The value for secondSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableOrderableSlsVersion withSecondSequenceVersionNumber(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.secondSequenceVersionNumber, newValue)) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        newValue,
        this.type);
  }

  /**
   * Copy the current immutable object with an optional value for the {@link OrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for secondSequenceVersionNumber
   * @return A modified copy of {@code this} object
   */
  public final ImmutableOrderableSlsVersion withSecondSequenceVersionNumber(OptionalInt optional) {
    @Nullable Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.secondSequenceVersionNumber, value)) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        value,
        this.type);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link OrderableSlsVersion#getType() type} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for type
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableOrderableSlsVersion withType(SlsVersionType value) {
    SlsVersionType newValue = Objects.requireNonNull(value, "type");
    if (this.type == newValue) return this;
    return new ImmutableOrderableSlsVersion(
        this.value,
        this.majorVersionNumber,
        this.minorVersionNumber,
        this.patchVersionNumber,
        this.firstSequenceVersionNumber,
        this.secondSequenceVersionNumber,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableOrderableSlsVersion} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableOrderableSlsVersion
        && equalTo((ImmutableOrderableSlsVersion) another);
  }

  private boolean equalTo(ImmutableOrderableSlsVersion another) {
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
   * Creates an immutable copy of a {@link OrderableSlsVersion} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable OrderableSlsVersion instance
   */
  public static OrderableSlsVersion copyOf(OrderableSlsVersion instance) {
    if (instance instanceof ImmutableOrderableSlsVersion) {
      return (ImmutableOrderableSlsVersion) instance;
    }
    return new OrderableSlsVersion.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link OrderableSlsVersion OrderableSlsVersion}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "OrderableSlsVersion", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_VALUE = 0x1L;
    private static final long INIT_BIT_MAJOR_VERSION_NUMBER = 0x2L;
    private static final long INIT_BIT_MINOR_VERSION_NUMBER = 0x4L;
    private static final long INIT_BIT_PATCH_VERSION_NUMBER = 0x8L;
    private static final long INIT_BIT_TYPE = 0x10L;
    private long initBits = 0x1f;

    private @Nullable String value;
    private int majorVersionNumber;
    private int minorVersionNumber;
    private int patchVersionNumber;
    private @Nullable Integer firstSequenceVersionNumber;
    private @Nullable Integer secondSequenceVersionNumber;
    private @Nullable SlsVersionType type;

    /**
     * Creates a builder for {@link OrderableSlsVersion OrderableSlsVersion} instances.
     * <pre>
     * new OrderableSlsVersion.Builder()
     *    .value(String) // required {@link OrderableSlsVersion#getValue() value}
     *    .majorVersionNumber(int) // required {@link OrderableSlsVersion#getMajorVersionNumber() majorVersionNumber}
     *    .minorVersionNumber(int) // required {@link OrderableSlsVersion#getMinorVersionNumber() minorVersionNumber}
     *    .patchVersionNumber(int) // required {@link OrderableSlsVersion#getPatchVersionNumber() patchVersionNumber}
     *    .firstSequenceVersionNumber(int) // optional {@link OrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber}
     *    .secondSequenceVersionNumber(int) // optional {@link OrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber}
     *    .type(com.palantir.sls.versions.SlsVersionType) // required {@link OrderableSlsVersion#getType() type}
     *    .build();
     * </pre>
     */
    public Builder() {
      if (!(this instanceof OrderableSlsVersion.Builder)) {
        throw new UnsupportedOperationException("Use: new OrderableSlsVersion.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code OrderableSlsVersion} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder from(OrderableSlsVersion instance) {
      Objects.requireNonNull(instance, "instance");
      from((Object) instance);
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code SlsVersion} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder from(SlsVersion instance) {
      Objects.requireNonNull(instance, "instance");
      from((Object) instance);
      return (OrderableSlsVersion.Builder) this;
    }

    private void from(Object object) {
      long bits = 0;
      if (object instanceof OrderableSlsVersion) {
        OrderableSlsVersion instance = (OrderableSlsVersion) object;
        if ((bits & 0x1L) == 0L) {
          minorVersionNumber(instance.getMinorVersionNumber());
          bits |= 0x1L;
        }
        if ((bits & 0x4L) == 0L) {
          patchVersionNumber(instance.getPatchVersionNumber());
          bits |= 0x4L;
        }
        if ((bits & 0x8L) == 0L) {
          OptionalInt secondSequenceVersionNumberOptional = instance.secondSequenceVersionNumber();
          if (secondSequenceVersionNumberOptional.isPresent()) {
            secondSequenceVersionNumber(secondSequenceVersionNumberOptional);
          }
          bits |= 0x8L;
        }
        if ((bits & 0x10L) == 0L) {
          OptionalInt firstSequenceVersionNumberOptional = instance.firstSequenceVersionNumber();
          if (firstSequenceVersionNumberOptional.isPresent()) {
            firstSequenceVersionNumber(firstSequenceVersionNumberOptional);
          }
          bits |= 0x10L;
        }
        if ((bits & 0x2L) == 0L) {
          type(instance.getType());
          bits |= 0x2L;
        }
        if ((bits & 0x20L) == 0L) {
          value(instance.getValue());
          bits |= 0x20L;
        }
        if ((bits & 0x40L) == 0L) {
          majorVersionNumber(instance.getMajorVersionNumber());
          bits |= 0x40L;
        }
      }
      if (object instanceof SlsVersion) {
        SlsVersion instance = (SlsVersion) object;
        if ((bits & 0x1L) == 0L) {
          minorVersionNumber(instance.getMinorVersionNumber());
          bits |= 0x1L;
        }
        if ((bits & 0x4L) == 0L) {
          patchVersionNumber(instance.getPatchVersionNumber());
          bits |= 0x4L;
        }
        if ((bits & 0x8L) == 0L) {
          OptionalInt secondSequenceVersionNumberOptional = instance.secondSequenceVersionNumber();
          if (secondSequenceVersionNumberOptional.isPresent()) {
            secondSequenceVersionNumber(secondSequenceVersionNumberOptional);
          }
          bits |= 0x8L;
        }
        if ((bits & 0x10L) == 0L) {
          OptionalInt firstSequenceVersionNumberOptional = instance.firstSequenceVersionNumber();
          if (firstSequenceVersionNumberOptional.isPresent()) {
            firstSequenceVersionNumber(firstSequenceVersionNumberOptional);
          }
          bits |= 0x10L;
        }
        if ((bits & 0x2L) == 0L) {
          type(instance.getType());
          bits |= 0x2L;
        }
        if ((bits & 0x20L) == 0L) {
          value(instance.getValue());
          bits |= 0x20L;
        }
        if ((bits & 0x40L) == 0L) {
          majorVersionNumber(instance.getMajorVersionNumber());
          bits |= 0x40L;
        }
      }
    }

    /**
     * Initializes the value for the {@link OrderableSlsVersion#getValue() value} attribute.
     * @param value The value for value 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder value(String value) {
      this.value = Objects.requireNonNull(value, "value");
      initBits &= ~INIT_BIT_VALUE;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link OrderableSlsVersion#getMajorVersionNumber() majorVersionNumber} attribute.
     * @param majorVersionNumber The value for majorVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder majorVersionNumber(int majorVersionNumber) {
      this.majorVersionNumber = majorVersionNumber;
      initBits &= ~INIT_BIT_MAJOR_VERSION_NUMBER;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link OrderableSlsVersion#getMinorVersionNumber() minorVersionNumber} attribute.
     * @param minorVersionNumber The value for minorVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder minorVersionNumber(int minorVersionNumber) {
      this.minorVersionNumber = minorVersionNumber;
      initBits &= ~INIT_BIT_MINOR_VERSION_NUMBER;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link OrderableSlsVersion#getPatchVersionNumber() patchVersionNumber} attribute.
     * @param patchVersionNumber The value for patchVersionNumber 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder patchVersionNumber(int patchVersionNumber) {
      this.patchVersionNumber = patchVersionNumber;
      initBits &= ~INIT_BIT_PATCH_VERSION_NUMBER;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link OrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} to firstSequenceVersionNumber.
     * @param firstSequenceVersionNumber The value for firstSequenceVersionNumber
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder firstSequenceVersionNumber(int firstSequenceVersionNumber) {
      this.firstSequenceVersionNumber = firstSequenceVersionNumber;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link OrderableSlsVersion#firstSequenceVersionNumber() firstSequenceVersionNumber} to firstSequenceVersionNumber.
     * @param firstSequenceVersionNumber The value for firstSequenceVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder firstSequenceVersionNumber(OptionalInt firstSequenceVersionNumber) {
      this.firstSequenceVersionNumber = firstSequenceVersionNumber.isPresent() ? firstSequenceVersionNumber.getAsInt() : null;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link OrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} to secondSequenceVersionNumber.
     * @param secondSequenceVersionNumber The value for secondSequenceVersionNumber
     * @return {@code this} builder for chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder secondSequenceVersionNumber(int secondSequenceVersionNumber) {
      this.secondSequenceVersionNumber = secondSequenceVersionNumber;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the optional value {@link OrderableSlsVersion#secondSequenceVersionNumber() secondSequenceVersionNumber} to secondSequenceVersionNumber.
     * @param secondSequenceVersionNumber The value for secondSequenceVersionNumber
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder secondSequenceVersionNumber(OptionalInt secondSequenceVersionNumber) {
      this.secondSequenceVersionNumber = secondSequenceVersionNumber.isPresent() ? secondSequenceVersionNumber.getAsInt() : null;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Initializes the value for the {@link OrderableSlsVersion#getType() type} attribute.
     * @param type The value for type 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final OrderableSlsVersion.Builder type(SlsVersionType type) {
      this.type = Objects.requireNonNull(type, "type");
      initBits &= ~INIT_BIT_TYPE;
      return (OrderableSlsVersion.Builder) this;
    }

    /**
     * Builds a new {@link OrderableSlsVersion OrderableSlsVersion}.
     * @return An immutable instance of OrderableSlsVersion
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public OrderableSlsVersion build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableOrderableSlsVersion(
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
      return "Cannot build OrderableSlsVersion, some of required attributes are not set " + attributes;
    }
  }
}
