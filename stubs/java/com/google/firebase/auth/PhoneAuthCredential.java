// Stand-in (stubs/) for Firebase Authentication, which is not served here: the credential that a
// phone verification id and a typed code make; sign-in refuses it. Written from the project's use.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential() {
    }
}
