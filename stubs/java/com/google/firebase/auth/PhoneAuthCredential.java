// Stand-in (stubs/) for Firebase Authentication, which is not served here: a phone verification id
// with the code the user typed. Written from the project's use.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
