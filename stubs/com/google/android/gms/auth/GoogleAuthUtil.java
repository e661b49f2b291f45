package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cloudserver.SignInSetting;

/**
 * Stand-in for the token call behind GoogleAccountCredential: a token from the stand-in server for
 * the signed-in account, kept until the credential clears it.
 */
public class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<>();

    /**
     * The scope is ignored, so every scope gets the same token for an account.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("no account");
        String token = tokens.get(accountName);
        if (token == null) {
            token = SignInSetting.token(context, accountName);
            tokens.put(accountName, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
