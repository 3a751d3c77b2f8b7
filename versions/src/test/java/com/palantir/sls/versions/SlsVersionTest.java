/*
 * Exercises the Immutables-generated builders behind the SLS version types. One test builds a
 * release version, reads its numbers back, and checks that equality ignores the version text. It
 * then copies that version into a non-orderable snapshot. The other two tests cover what the
 * builders reject, and show that a matcher yields a concrete release version only when all three
 * numbers are present.
 */
package com.palantir.sls.versions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.OptionalInt;
import org.junit.jupiter.api.Test;

class SlsVersionTest {

    /**
     * Every version built here has the numbers 1, 2, 3 and first sequence 4, so only the text
     * varies between calls.
     */
    private static OrderableSlsVersion release(String text) {
        return new OrderableSlsVersion.Builder()
                .value(text)
                .majorVersionNumber(1)
                .minorVersionNumber(2)
                .patchVersionNumber(3)
                .firstSequenceVersionNumber(4)
                .type(SlsVersionType.RELEASE)
                .build();
    }

    @Test
    void buildsVersionsAndComparesThemByNumbersAndType() {
        OrderableSlsVersion version = release("1.2.3-rc4");
        assertThat(version.toString()).isEqualTo("1.2.3-rc4");
        assertThat(version.getMajorVersionNumber()).isEqualTo(1);
        assertThat(version.getPatchVersionNumber()).isEqualTo(3);
        assertThat(version.firstSequenceVersionNumber()).isEqualTo(OptionalInt.of(4));
        assertThat(version.secondSequenceVersionNumber()).isEmpty();
        // The three texts differ only in getValue, which is @Value.Auxiliary and so left out of
        // equals and hashCode; the numbers and type decide equality.
        assertThat(version).isEqualTo(release("1.2.3-other-text")).hasSameHashCodeAs(release("x"));

        // from(version) copies every attribute, including the numbers, before value and type are
        // overridden, so the minor number stays 2.
        NonOrderableSlsVersion snapshot = new NonOrderableSlsVersion.Builder()
                .from(version)
                .value("1.2.3-4-gabcdef")
                .type(SlsVersionType.NON_ORDERABLE)
                .build();
        assertThat(snapshot.toString()).isEqualTo("1.2.3-4-gabcdef");
        assertThat(snapshot.getType()).isEqualTo(SlsVersionType.NON_ORDERABLE);
        assertThat(snapshot.getMinorVersionNumber()).isEqualTo(2);
        // The snapshot has all the same numbers as the release version but a different type and a
        // different generated class, so the two are unequal.
        assertThat((SlsVersion) snapshot).isNotEqualTo(version);
    }

    @Test
    void builderRefusesMissingRequiredAttributes() {
        // The IllegalStateException names each required attribute that was not set. Here that
        // includes majorVersionNumber and type; the OptionalInt sequence numbers are not required.
        assertThatThrownBy(() -> new OrderableSlsVersion.Builder().value("1.2.3").build())
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("majorVersionNumber")
                .hasMessageContaining("type");
        // Only value is required for a matcher, because its three numbers are OptionalInt.
        assertThatThrownBy(() -> new SlsVersionMatcher.Builder().build())
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("value");
    }

    @Test
    void matcherHasConcreteVersionOnlyWhenAllNumbersAreSet() {
        SlsVersionMatcher partial = new SlsVersionMatcher.Builder()
                .value("1.2.x")
                .majorVersionNumber(1)
                .minorVersionNumber(2)
                .build();
        assertThat(partial.toString()).isEqualTo("1.2.x");
        // The patch number is absent, so concreteSlsVersion returns empty; the test can call this
        // protected method because it is in the same package.
        assertThat(partial.concreteSlsVersion()).isEmpty();

        // of() takes the @Value.Parameter attributes in declaration order: value, major, minor,
        // patch.
        SlsVersionMatcher full = ImmutableSlsVersionMatcher.of(
                "1.2.3", OptionalInt.of(1), OptionalInt.of(2), OptionalInt.of(3));
        OrderableSlsVersion concrete = full.concreteSlsVersion().orElseThrow();
        // The value text is rebuilt as major + "." + minor + "." + patch, giving "1.2.3", not
        // taken from the matcher's own text.
        assertThat(concrete.toString()).isEqualTo("1.2.3");
        assertThat(concrete.getType()).isEqualTo(SlsVersionType.RELEASE);
        assertThat(concrete).isEqualTo(new OrderableSlsVersion.Builder()
                .from(concrete)
                .build());
    }
}
