// Stand-in for an external library the project cannot use. It answers by Java's own rule: every compile-time
// constant string is interned, so a value is a constant when it is itself the pooled instance. A copy is interned,
// never the value, so a string built at run time is never pooled by asking.
package com.palantir.constant.strings.lib;

public final class ConstantStrings {
    private ConstantStrings() {}

    public static boolean isCompileTimeConstant(String value) {
        return value != null && new String(value).intern() == value;
    }
}
