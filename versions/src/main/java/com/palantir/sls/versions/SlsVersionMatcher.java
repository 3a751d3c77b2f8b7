package com.palantir.sls.versions;

import java.util.Optional;
import java.util.OptionalInt;
import org.immutables.value.Value;

/** A version pattern such as {@code 1.2.x}, where an absent number matches any. */
@Value.Immutable
public abstract class SlsVersionMatcher {

    /** The version contents as given. */
    @Value.Parameter
    @Value.Auxiliary
    public abstract String getValue();

    /** The major version, {@code 1} for {@code 1.2.3}. */
    @Value.Parameter
    public abstract OptionalInt getMajorVersionNumber();

    /** The minor version, {@code 2} for {@code 1.2.3}. */
    @Value.Parameter
    public abstract OptionalInt getMinorVersionNumber();

    /** The patch version, {@code 3} for {@code 1.2.3}. */
    @Value.Parameter
    public abstract OptionalInt getPatchVersionNumber();

    /** The one release version this matcher matches, when all three numbers are given. */
    @Value.Lazy
    protected Optional<OrderableSlsVersion> concreteSlsVersion() {
        // Computed once, on first call. Any absent number means the matcher covers a range, so
        // there is no single version: 1.2.x gives empty.
        if (getMajorVersionNumber().isEmpty()
                || getMinorVersionNumber().isEmpty()
                || getPatchVersionNumber().isEmpty()) {
            return Optional.empty();
        }
        int major = getMajorVersionNumber().getAsInt();
        int minor = getMinorVersionNumber().getAsInt();
        int patch = getPatchVersionNumber().getAsInt();
        // The value is rebuilt from the numbers, not copied from the matcher's text, and both
        // sequence numbers stay empty.
        return Optional.of(new OrderableSlsVersion.Builder()
                .value(major + "." + minor + "." + patch)
                .majorVersionNumber(major)
                .minorVersionNumber(minor)
                .patchVersionNumber(patch)
                .type(SlsVersionType.RELEASE)
                .build());
    }

    @Override
    public String toString() {
        return getValue();
    }

    public static class Builder extends ImmutableSlsVersionMatcher.Builder {}
}
