// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in; the user is read through getCurrentUser.
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
