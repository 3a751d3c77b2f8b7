// Stand-in for an external library the project cannot use: the type of a service error: its code and its name.
package com.palantir.conjure.java.api.errors;

public final class ErrorType {
    public static final ErrorType UNAUTHORIZED = create(Code.UNAUTHORIZED, "Default:Unauthorized");
    public static final ErrorType INTERNAL = create(Code.INTERNAL, "Default:Internal");

    private final Code code;
    private final String name;

    private ErrorType(Code code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The name reads {@code Namespace:Name}, such as {@code Diagnostic:NotFound}. */
    public static ErrorType create(Code code, String name) {
        return new ErrorType(code, name);
    }

    public Code code() {
        return code;
    }

    public String name() {
        return name;
    }

    /**
     * Only three codes here; the library's Code enum also has PERMISSION_DENIED, CONFLICT and
     * others.
     */
    public enum Code {
        NOT_FOUND(404),
        UNAUTHORIZED(401),
        INTERNAL(500);

        private final int httpErrorCode;

        Code(int httpErrorCode) {
            this.httpErrorCode = httpErrorCode;
        }

        public int httpErrorCode() {
            return httpErrorCode;
        }
    }
}
