package com.google.android.gms.auth;

/** Stand-in for the sign-in service's exception, thrown by the stand-in GoogleAuthUtil. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
