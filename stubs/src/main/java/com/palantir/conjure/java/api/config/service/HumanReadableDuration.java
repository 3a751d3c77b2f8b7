// Stand-in for an external library the project cannot use: a duration written as text such as "60 seconds".
package com.palantir.conjure.java.api.config.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import javax.annotation.Nullable;

public final class HumanReadableDuration {
    private final long quantity;
    private final TimeUnit unit;

    private HumanReadableDuration(long quantity, TimeUnit unit) {
        this.quantity = quantity;
        this.unit = unit;
    }

    public static HumanReadableDuration seconds(long seconds) {
        return new HumanReadableDuration(seconds, TimeUnit.SECONDS);
    }

    /** An amount and a lower-case time unit name, plural or singular: {@code 60 seconds}, {@code 1 minute}. */
    @JsonCreator
    public static HumanReadableDuration valueOf(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid duration: " + text);
        }
        String unit = parts[1].toUpperCase(Locale.ROOT);
        return new HumanReadableDuration(
                Long.parseLong(parts[0]), TimeUnit.valueOf(unit.endsWith("S") ? unit : unit + "S"));
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof HumanReadableDuration
                && ((HumanReadableDuration) other).quantity == quantity
                && ((HumanReadableDuration) other).unit == unit;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(quantity) * 31 + unit.hashCode();
    }

    @Override
    public String toString() {
        return quantity + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
