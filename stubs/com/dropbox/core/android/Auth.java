package com.dropbox.core.android;

import android.content.Context;
import android.util.Log;

import cloudserver.SignInSetting;

/**
 * Stand-in for the Dropbox sign-in (takes the place of the SDK's Auth): signs in the account the
 * settings name and keeps the token the stand-in server issued for it. The app key is not checked.
 */
public class Auth {

    private static String token;

    /**
     * Blocks to fetch the token here, while the Dropbox SDK only starts a sign-in screen.
     */
    public static void startOAuth2Authentication(Context context, String appKey) {
        try {
            token = SignInSetting.token(context, SignInSetting.account(context));
        } catch (Exception e) {
            Log.e("Auth", "stand-in sign-in failed", e);
            token = null;
        }
    }

    public static String getOAuth2Token() {
        return token;
    }
}
