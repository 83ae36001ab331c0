// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError (the SDK is served only as
// AARs): a Graph API error.
package com.facebook;

public final class FacebookRequestError {
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER
    }

    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * Token errors (190, 2500) can be fixed by logging in again.
     */
    public Category getCategory() {
        return errorCode == 190 || errorCode == 2500 ? Category.LOGIN_RECOVERABLE : Category.OTHER;
    }

    public int getRequestStatusCode() {
        return 400;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return -1;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorRecoveryMessage() {
        return null;
    }

    public String getErrorUserMessage() {
        return null;
    }

    public String getErrorUserTitle() {
        return null;
    }
}
