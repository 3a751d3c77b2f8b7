package com.palantir.sls.logging;

import com.google.common.base.MoreObjects;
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

/**
 * Immutable implementation of {@link InstallationLocator}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code new InstallationLocator.Builder()}.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Generated(from = "InstallationLocator", generator = "Immutables")
@Immutable
public final class ImmutableInstallationLocator implements InstallationLocator {
  private final String service;
  private final String serviceId;
  private final String stack;
  private final String stackId;

  private ImmutableInstallationLocator(String service, String serviceId, String stack, String stackId) {
    this.service = service;
    this.serviceId = serviceId;
    this.stack = stack;
    this.stackId = stackId;
  }

  /**
   * @return The value of the {@code service} attribute
   */
  @Override
  public String service() {
    return service;
  }

  /**
   * @return The value of the {@code serviceId} attribute
   */
  @Override
  public String serviceId() {
    return serviceId;
  }

  /**
   * @return The value of the {@code stack} attribute
   */
  @Override
  public String stack() {
    return stack;
  }

  /**
   * @return The value of the {@code stackId} attribute
   */
  @Override
  public String stackId() {
    return stackId;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InstallationLocator#service() service} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for service
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInstallationLocator withService(String value) {
    String newValue = Objects.requireNonNull(value, "service");
    if (this.service.equals(newValue)) return this;
    return new ImmutableInstallationLocator(newValue, this.serviceId, this.stack, this.stackId);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InstallationLocator#serviceId() serviceId} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for serviceId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInstallationLocator withServiceId(String value) {
    String newValue = Objects.requireNonNull(value, "serviceId");
    if (this.serviceId.equals(newValue)) return this;
    return new ImmutableInstallationLocator(this.service, newValue, this.stack, this.stackId);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InstallationLocator#stack() stack} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for stack
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInstallationLocator withStack(String value) {
    String newValue = Objects.requireNonNull(value, "stack");
    if (this.stack.equals(newValue)) return this;
    return new ImmutableInstallationLocator(this.service, this.serviceId, newValue, this.stackId);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link InstallationLocator#stackId() stackId} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for stackId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableInstallationLocator withStackId(String value) {
    String newValue = Objects.requireNonNull(value, "stackId");
    if (this.stackId.equals(newValue)) return this;
    return new ImmutableInstallationLocator(this.service, this.serviceId, this.stack, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableInstallationLocator} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableInstallationLocator
        && equalTo(0, (ImmutableInstallationLocator) another);
  }

  private boolean equalTo(int synthetic, ImmutableInstallationLocator another) {
    return service.equals(another.service)
        && serviceId.equals(another.serviceId)
        && stack.equals(another.stack)
        && stackId.equals(another.stackId);
  }

  /**
   * Computes a hash code from attributes: {@code service}, {@code serviceId}, {@code stack}, {@code stackId}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + service.hashCode();
    h += (h << 5) + serviceId.hashCode();
    h += (h << 5) + stack.hashCode();
    h += (h << 5) + stackId.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code InstallationLocator} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("InstallationLocator")
        .omitNullValues()
        .add("service", service)
        .add("serviceId", serviceId)
        .add("stack", stack)
        .add("stackId", stackId)
        .toString();
  }

  /**
   * Construct a new immutable {@code InstallationLocator} instance.
   * @param instance The instance from which to copy values
   * @return A copied immutable InstallationLocator instance
   */
  public static ImmutableInstallationLocator copyOf(InstallationLocator instance) {
    if (instance instanceof ImmutableInstallationLocator) {
      return (ImmutableInstallationLocator) instance;
    }
    return new InstallationLocator.Builder()
        .from(instance)
        .build();
  }

  /**
   * Builds instances of type {@link ImmutableInstallationLocator ImmutableInstallationLocator}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "InstallationLocator", generator = "Immutables")
  @NotThreadSafe
  public static class Builder {
    private static final long INIT_BIT_SERVICE = 0x1L;
    private static final long INIT_BIT_SERVICE_ID = 0x2L;
    private static final long INIT_BIT_STACK = 0x4L;
    private static final long INIT_BIT_STACK_ID = 0x8L;
    private long initBits = 0xfL;

    private @Nullable String service;
    private @Nullable String serviceId;
    private @Nullable String stack;
    private @Nullable String stackId;

    /**
     * Creates a builder for {@link InstallationLocator InstallationLocator} instances.
     * <pre>
     * {@code new InstallationLocator.Builder()}
     * </pre>
     */
    public Builder() {
      if (!(this instanceof InstallationLocator.Builder)) {
        throw new UnsupportedOperationException("Use: new InstallationLocator.Builder()");
      }
    }

    /**
     * Fill a builder with attribute values from the provided {@code InstallationLocator} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final InstallationLocator.Builder from(InstallationLocator instance) {
      Objects.requireNonNull(instance, "instance");
      service(instance.service());
      serviceId(instance.serviceId());
      stack(instance.stack());
      stackId(instance.stackId());
      return (InstallationLocator.Builder) this;
    }

    /**
     * Initializes the value for the {@link InstallationLocator#service() service} attribute.
     * @param service The value for service 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final InstallationLocator.Builder service(String service) {
      this.service = Objects.requireNonNull(service, "service");
      initBits &= ~INIT_BIT_SERVICE;
      return (InstallationLocator.Builder) this;
    }

    /**
     * Initializes the value for the {@link InstallationLocator#serviceId() serviceId} attribute.
     * @param serviceId The value for serviceId 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final InstallationLocator.Builder serviceId(String serviceId) {
      this.serviceId = Objects.requireNonNull(serviceId, "serviceId");
      initBits &= ~INIT_BIT_SERVICE_ID;
      return (InstallationLocator.Builder) this;
    }

    /**
     * Initializes the value for the {@link InstallationLocator#stack() stack} attribute.
     * @param stack The value for stack 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final InstallationLocator.Builder stack(String stack) {
      this.stack = Objects.requireNonNull(stack, "stack");
      initBits &= ~INIT_BIT_STACK;
      return (InstallationLocator.Builder) this;
    }

    /**
     * Initializes the value for the {@link InstallationLocator#stackId() stackId} attribute.
     * @param stackId The value for stackId 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final InstallationLocator.Builder stackId(String stackId) {
      this.stackId = Objects.requireNonNull(stackId, "stackId");
      initBits &= ~INIT_BIT_STACK_ID;
      return (InstallationLocator.Builder) this;
    }

    /**
     * Builds a new {@link ImmutableInstallationLocator ImmutableInstallationLocator}.
     * @return An immutable instance of InstallationLocator
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableInstallationLocator build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableInstallationLocator(service, serviceId, stack, stackId);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_SERVICE) != 0) attributes.add("service");
      if ((initBits & INIT_BIT_SERVICE_ID) != 0) attributes.add("serviceId");
      if ((initBits & INIT_BIT_STACK) != 0) attributes.add("stack");
      if ((initBits & INIT_BIT_STACK_ID) != 0) attributes.add("stackId");
      return "Cannot build InstallationLocator, some of required attributes are not set " + attributes;
    }
  }
}
