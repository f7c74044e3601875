/*
 * Stand-in for Google's User Messaging Platform (the ad consent SDK), which no registry here serves.
 * One consent state per app, kept in SharedPreferences; its consent form is accepted at once.
 */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
