// Stand-in (stubs/) for Firebase Authentication, which is not served here: a refused credential or phone
// number, with its error code ("ERROR_INVALID_VERIFICATION_CODE", ...). Written from the project's use.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
