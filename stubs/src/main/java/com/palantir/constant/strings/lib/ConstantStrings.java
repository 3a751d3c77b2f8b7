// Stand-in for an external library the project cannot use; a plain one: no served package can tell a
// compile-time constant at run time, so it always answers false and callers treat every string as non-constant.
package com.palantir.constant.strings.lib;

public final class ConstantStrings {
    private ConstantStrings() {}

    public static boolean isCompileTimeConstant(String value) {
        return false;
    }
}
