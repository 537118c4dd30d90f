// Stand-in (stubs/) for Firebase Authentication, which is not served here: the result of a sign-in.
// No sign-in succeeds with this stand-in, so no result is ever made. Written from the project's use.
package com.google.firebase.auth;

public interface AuthResult {
}
