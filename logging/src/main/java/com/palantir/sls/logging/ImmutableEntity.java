package com.palantir.sls.logging;

import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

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

/**
 * Immutable implementation of {@link Entity}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableEntity.builder()}.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "Entity", generator = "Immutables")
@Immutable
public final class ImmutableEntity extends Entity {
  private final String name;
  private final String version;
  private final @Nullable InstallationLocator installation;

  private ImmutableEntity(String name, String version, @Nullable InstallationLocator installation) {
    this.name = name;
    this.version = version;
    this.installation = installation;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @Override
  public String name() {
    return name;
  }

  /**
   * @return The value of the {@code version} attribute
   */
  @Override
  public String version() {
    return version;
  }

  /**
   * @return The value of the {@code installation} attribute
   */
  @Override
  public Optional<InstallationLocator> installation() {
    return Optional.ofNullable(installation);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Entity#name() name} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for name
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntity withName(String value) {
    String newValue = Objects.requireNonNull(value, "name");
    if (this.name.equals(newValue)) return this;
    return new ImmutableEntity(newValue, this.version, this.installation);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Entity#version() version} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for version
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntity withVersion(String value) {
    String newValue = Objects.requireNonNull(value, "version");
    if (this.version.equals(newValue)) return this;
    return new ImmutableEntity(this.name, newValue, this.installation);
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link Entity#installation() installation} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for installation
   * @return A modified copy of {@code this} object
   */
  public final ImmutableEntity withInstallation(InstallationLocator value) {
    InstallationLocator newValue = Objects.requireNonNull(value, "installation");
    if (this.installation == newValue) return this;
    return new ImmutableEntity(this.name, this.version, newValue);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Entity#installation() installation} attribute.
   * A shallow reference equality check on the inner value is used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for installation
   * @return A modified copy of {@code this} object
   */
  public final ImmutableEntity withInstallation(Optional<? extends InstallationLocator> optional) {
    @Nullable InstallationLocator value = optional.orElse(null);
    if (this.installation == value) return this;
    return new ImmutableEntity(this.name, this.version, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableEntity} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableEntity
        && equalTo(0, (ImmutableEntity) another);
  }

  private boolean equalTo(int synthetic, ImmutableEntity another) {
    return name.equals(another.name)
        && version.equals(another.version)
        && Objects.equals(installation, another.installation);
  }

  /**
   * Computes a hash code from attributes: {@code name}, {@code version}, {@code installation}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + version.hashCode();
    h += (h << 5) + Objects.hashCode(installation);
    return h;
  }

  /**
   * Prints the immutable value {@code Entity} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("Entity")
        .omitNullValues()
        .add("name", name)
        .add("version", version)
        .add("installation", installation)
        .toString();
  }

  /**
   * Construct a new immutable {@code Entity} instance.
   * @param instance The instance from which to copy values
   * @return A copied immutable Entity instance
   */
  public static ImmutableEntity copyOf(Entity instance) {
    if (instance instanceof ImmutableEntity) {
      return (ImmutableEntity) instance;
    }
    return ImmutableEntity.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableEntity ImmutableEntity}.
   * <pre>
   * ImmutableEntity.builder()
   *    .name(String) // required {@link Entity#name() name}
   *    .version(String) // required {@link Entity#version() version}
   *    .installation(com.palantir.sls.logging.InstallationLocator) // optional {@link Entity#installation() installation}
   *    .build();
   * </pre>
   * @return A new ImmutableEntity builder
   */
  public static ImmutableEntity.Builder builder() {
    return new ImmutableEntity.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableEntity ImmutableEntity}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Entity", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_NAME = 0x1L;
    private static final long INIT_BIT_VERSION = 0x2L;
    private long initBits = 0x3L;

    private @Nullable String name;
    private @Nullable String version;
    private @Nullable InstallationLocator installation;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Entity} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(Entity instance) {
      Objects.requireNonNull(instance, "instance");
      name(instance.name());
      version(instance.version());
      Optional<InstallationLocator> installationOptional = instance.installation();
      if (installationOptional.isPresent()) {
        installation(installationOptional);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link Entity#name() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder name(String name) {
      this.name = Objects.requireNonNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link Entity#version() version} attribute.
     * @param version The value for version 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder version(String version) {
      this.version = Objects.requireNonNull(version, "version");
      initBits &= ~INIT_BIT_VERSION;
      return this;
    }

    /**
     * Initializes the optional value {@link Entity#installation() installation} to installation.
     * @param installation The value for installation
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder installation(InstallationLocator installation) {
      this.installation = Objects.requireNonNull(installation, "installation");
      return this;
    }

    /**
     * Initializes the optional value {@link Entity#installation() installation} to installation.
     * @param installation The value for installation
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder installation(Optional<? extends InstallationLocator> installation) {
      this.installation = installation.orElse(null);
      return this;
    }

    /**
     * Builds a new {@link ImmutableEntity ImmutableEntity}.
     * @return An immutable instance of Entity
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableEntity build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableEntity(name, version, installation);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      if ((initBits & INIT_BIT_VERSION) != 0) attributes.add("version");
      return "Cannot build Entity, some of required attributes are not set " + attributes;
    }
  }
}
