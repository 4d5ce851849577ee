// Stand-in for Facebook Account Kit's AccountKitError: an error of a known type.
package com.facebook.accountkit;

public class AccountKitError {

    public enum Type {
        /**
         * This stub has only this error type; Account Kit's enum has several.
         */
        LOGIN_INVALIDATED("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + errorType.getMessage();
    }
}
