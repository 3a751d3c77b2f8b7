package com.palantir.sls.debug.api;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link Diagnostic}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableDiagnostic.builder()}.
 */
@Generated(from = "Diagnostic", generator = "Immutables")
final class ImmutableDiagnostic implements Diagnostic {
  private final DiagnosticType diagnosticType;
  private final String contentType;
  private final boolean safeForLogging;
  private final DiagnosticTask diagnosticTask;

  private ImmutableDiagnostic(
      DiagnosticType diagnosticType,
      String contentType,
      boolean safeForLogging,
      DiagnosticTask diagnosticTask) {
    this.diagnosticType = diagnosticType;
    this.contentType = contentType;
    this.safeForLogging = safeForLogging;
    this.diagnosticTask = diagnosticTask;
  }

  /**
   * @return The value of the {@code diagnosticType} attribute
   */
  @Override
  public DiagnosticType diagnosticType() {
    return diagnosticType;
  }

  /**
   * @return The value of the {@code contentType} attribute
   */
  @Override
  public String contentType() {
    return contentType;
  }

  /**
   * @return The value of the {@code isSafeForLogging} attribute
   */
  @Override
  public boolean isSafeForLogging() {
    return safeForLogging;
  }

  /**
   * @return The value of the {@code diagnosticTask} attribute
   */
  @Override
  public DiagnosticTask diagnosticTask() {
    return diagnosticTask;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Diagnostic#diagnosticType() diagnosticType} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for diagnosticType
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDiagnostic withDiagnosticType(DiagnosticType value) {
    if (this.diagnosticType == value) return this;
    DiagnosticType newValue = Objects.requireNonNull(value, "diagnosticType");
    return new ImmutableDiagnostic(newValue, this.contentType, this.safeForLogging, this.diagnosticTask);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Diagnostic#contentType() contentType} attribute.
   * A value strict equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for contentType
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDiagnostic withContentType(String value) {
    String newValue = Objects.requireNonNull(value, "contentType");
    if (this.contentType.equals(newValue)) return this;
    return new ImmutableDiagnostic(this.diagnosticType, newValue, this.safeForLogging, this.diagnosticTask);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Diagnostic#isSafeForLogging() isSafeForLogging} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isSafeForLogging
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDiagnostic withSafeForLogging(boolean value) {
    if (this.safeForLogging == value) return this;
    return new ImmutableDiagnostic(this.diagnosticType, this.contentType, value, this.diagnosticTask);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Diagnostic#diagnosticTask() diagnosticTask} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for diagnosticTask
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDiagnostic withDiagnosticTask(DiagnosticTask value) {
    if (this.diagnosticTask == value) return this;
    DiagnosticTask newValue = Objects.requireNonNull(value, "diagnosticTask");
    return new ImmutableDiagnostic(this.diagnosticType, this.contentType, this.safeForLogging, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableDiagnostic} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableDiagnostic
        && equalTo(0, (ImmutableDiagnostic) another);
  }

  private boolean equalTo(int synthetic, ImmutableDiagnostic another) {
    return diagnosticType.equals(another.diagnosticType)
        && contentType.equals(another.contentType)
        && safeForLogging == another.safeForLogging
        && diagnosticTask.equals(another.diagnosticTask);
  }

  /**
   * Computes a hash code from attributes: {@code diagnosticType}, {@code contentType}, {@code isSafeForLogging}, {@code diagnosticTask}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + diagnosticType.hashCode();
    h += (h << 5) + contentType.hashCode();
    h += (h << 5) + Boolean.hashCode(safeForLogging);
    h += (h << 5) + diagnosticTask.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Diagnostic} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "Diagnostic{"
        + "diagnosticType=" + diagnosticType
        + ", contentType=" + contentType
        + ", safeForLogging=" + safeForLogging
        + ", diagnosticTask=" + diagnosticTask
        + "}";
  }

  /**
   * Creates an immutable copy of a {@link Diagnostic} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Diagnostic instance
   */
  public static Diagnostic copyOf(Diagnostic instance) {
    if (instance instanceof ImmutableDiagnostic) {
      return (ImmutableDiagnostic) instance;
    }
    return ImmutableDiagnostic.builder()
        .diagnosticType(instance.diagnosticType())
        .contentType(instance.contentType())
        .safeForLogging(instance.isSafeForLogging())
        .diagnosticTask(instance.diagnosticTask())
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableDiagnostic ImmutableDiagnostic}.
   * <pre>
   * ImmutableDiagnostic.builder()
   *    .diagnosticType(com.palantir.sls.debug.api.DiagnosticType) // required {@link Diagnostic#diagnosticType() diagnosticType}
   *    .contentType(String) // required {@link Diagnostic#contentType() contentType}
   *    .safeForLogging(boolean) // required {@link Diagnostic#isSafeForLogging() isSafeForLogging}
   *    .diagnosticTask(com.palantir.sls.debug.api.DiagnosticTask) // required {@link Diagnostic#diagnosticTask() diagnosticTask}
   *    .build();
   * </pre>
   * @return A new ImmutableDiagnostic builder
   */
  public static ImmutableDiagnostic.DiagnosticTypeBuildStage builder() {
    return new ImmutableDiagnostic.Builder();
  }

  /**
   * Builds instances of type {@link Diagnostic Diagnostic}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public static final class Builder implements DiagnosticTypeBuildStage, ContentTypeBuildStage, SafeForLoggingBuildStage, DiagnosticTaskBuildStage, BuildFinal {
    private static final long INIT_BIT_DIAGNOSTIC_TYPE = 0x1L;
    private static final long INIT_BIT_CONTENT_TYPE = 0x2L;
    private static final long INIT_BIT_SAFE_FOR_LOGGING = 0x4L;
    private static final long INIT_BIT_DIAGNOSTIC_TASK = 0x8L;
    private long initBits = 0xfL;

    private DiagnosticType diagnosticType;
    private String contentType;
    private boolean safeForLogging;
    private DiagnosticTask diagnosticTask;

    private Builder() {
    }

    /**
     * Initializes the value for the {@link Diagnostic#diagnosticType() diagnosticType} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param diagnosticType The value for diagnosticType 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @Override
    public final Builder diagnosticType(DiagnosticType diagnosticType) {
      checkNotIsSet(diagnosticTypeIsSet(), "diagnosticType");
      this.diagnosticType = Objects.requireNonNull(diagnosticType, "diagnosticType");
      initBits &= ~INIT_BIT_DIAGNOSTIC_TYPE;
      return this;
    }

    /**
     * Initializes the value for the {@link Diagnostic#contentType() contentType} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param contentType The value for contentType 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @Override
    public final Builder contentType(String contentType) {
      checkNotIsSet(contentTypeIsSet(), "contentType");
      this.contentType = Objects.requireNonNull(contentType, "contentType");
      initBits &= ~INIT_BIT_CONTENT_TYPE;
      return this;
    }

    /**
     * Initializes the value for the {@link Diagnostic#isSafeForLogging() isSafeForLogging} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param safeForLogging The value for isSafeForLogging 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @Override
    public final Builder safeForLogging(boolean safeForLogging) {
      checkNotIsSet(safeForLoggingIsSet(), "safeForLogging");
      this.safeForLogging = safeForLogging;
      initBits &= ~INIT_BIT_SAFE_FOR_LOGGING;
      return this;
    }

    /**
     * Initializes the value for the {@link Diagnostic#diagnosticTask() diagnosticTask} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param diagnosticTask The value for diagnosticTask 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @Override
    public final Builder diagnosticTask(DiagnosticTask diagnosticTask) {
      checkNotIsSet(diagnosticTaskIsSet(), "diagnosticTask");
      this.diagnosticTask = Objects.requireNonNull(diagnosticTask, "diagnosticTask");
      initBits &= ~INIT_BIT_DIAGNOSTIC_TASK;
      return this;
    }

    /**
     * Builds a new {@link ImmutableDiagnostic ImmutableDiagnostic}.
     * @return An immutable instance of Diagnostic
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    @Override
    public Diagnostic build() {
      checkRequiredAttributes();
      return new ImmutableDiagnostic(diagnosticType, contentType, safeForLogging, diagnosticTask);
    }

    private boolean diagnosticTypeIsSet() {
      return (initBits & INIT_BIT_DIAGNOSTIC_TYPE) == 0;
    }

    private boolean contentTypeIsSet() {
      return (initBits & INIT_BIT_CONTENT_TYPE) == 0;
    }

    private boolean safeForLoggingIsSet() {
      return (initBits & INIT_BIT_SAFE_FOR_LOGGING) == 0;
    }

    private boolean diagnosticTaskIsSet() {
      return (initBits & INIT_BIT_DIAGNOSTIC_TASK) == 0;
    }

    private static void checkNotIsSet(boolean isSet, String name) {
      if (isSet) throw new IllegalStateException("Builder of Diagnostic is strict, attribute is already set: ".concat(name));
    }

    private void checkRequiredAttributes() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if (!diagnosticTypeIsSet()) attributes.add("diagnosticType");
      if (!contentTypeIsSet()) attributes.add("contentType");
      if (!safeForLoggingIsSet()) attributes.add("safeForLogging");
      if (!diagnosticTaskIsSet()) attributes.add("diagnosticTask");
      return "Cannot build Diagnostic, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Building stage for final {@link Diagnostic Diagnostic} construction.
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public interface DiagnosticTypeBuildStage {
    /**
     * Initializes the value for the {@link Diagnostic#diagnosticType() diagnosticType} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param diagnosticType The value for diagnosticType 
     * @return {@code this} builder for use in a chained invocation
     */
    ContentTypeBuildStage diagnosticType(DiagnosticType diagnosticType);
  }

  /**
   * Building stage for final {@link Diagnostic Diagnostic} construction.
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public interface ContentTypeBuildStage {
    /**
     * Initializes the value for the {@link Diagnostic#contentType() contentType} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param contentType The value for contentType 
     * @return {@code this} builder for use in a chained invocation
     */
    SafeForLoggingBuildStage contentType(String contentType);
  }

  /**
   * Building stage for final {@link Diagnostic Diagnostic} construction.
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public interface SafeForLoggingBuildStage {
    /**
     * Initializes the value for the {@link Diagnostic#isSafeForLogging() isSafeForLogging} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param safeForLogging The value for isSafeForLogging 
     * @return {@code this} builder for use in a chained invocation
     */
    DiagnosticTaskBuildStage safeForLogging(boolean safeForLogging);
  }

  /**
   * Building stage for final {@link Diagnostic Diagnostic} construction.
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public interface DiagnosticTaskBuildStage {
    /**
     * Initializes the value for the {@link Diagnostic#diagnosticTask() diagnosticTask} attribute.
     * <p><em>If not set, this attribute is required.</em>
     * @param diagnosticTask The value for diagnosticTask 
     * @return {@code this} builder for use in a chained invocation
     */
    BuildFinal diagnosticTask(DiagnosticTask diagnosticTask);
  }

  /**
   * Builds a new {@link ImmutableDiagnostic ImmutableDiagnostic}.
   * @return An immutable instance of Diagnostic
   * @throws java.lang.IllegalStateException if any required attributes are missing
   */
  @Generated(from = "Diagnostic", generator = "Immutables")
  public interface BuildFinal {
    Diagnostic build();
  }
}
