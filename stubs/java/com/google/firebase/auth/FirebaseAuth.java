// Stand-in (stubs/) for Firebase Authentication, which is not served here. Phone sign-in is refused:
// no code is ever verified, so every credential fails as an invalid verification code and the
// project's own fallback (a code by call) runs. Written from the project's use.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                "The verification code is not valid: phone sign-in is not available"));
    }
}
