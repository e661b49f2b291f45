package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

/** Stand-in for a signed-in account of the sign-in service. */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    /**
     * Always null here, even where a real account has a photo.
     */
    public Uri getPhotoUrl() {
        return null;
    }
}
