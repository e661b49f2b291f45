package com.google.android.gms.auth;

/** Stand-in: named by the Drive credential's error handling; the stand-in never throws it. */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
