// Stand-in (stubs/) for Firebase Authentication, which is not served here: a credential to sign in with.
// Written from the project's use.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
