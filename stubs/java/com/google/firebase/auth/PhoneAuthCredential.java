// Stand-in (stubs/) for Firebase Authentication, which is not served here: a phone verification id
// with the code the user typed. Written from the project's use.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential() {
    }
}
