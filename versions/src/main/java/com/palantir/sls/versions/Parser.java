package com.palantir.sls.versions;

import com.google.errorprone.annotations.Immutable;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Represents an object that can parse version specifications.
 */
@Immutable
interface Parser {

    /**
     * Try and parse the input version string.
     *
     * @param versionString a version string
     * @return a MatchResult if the version string matched, null iff it did not.
     */
    @Nullable
    MatchResult tryParse(String versionString);

    /**
     * Expose the underlying pattern of this parser.
     *
     * @return the pattern that this parser uses to match strings.
     */
    Pattern getPattern();
}
