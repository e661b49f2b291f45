package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the sign-in service: the account signed in through SignInStandInActivity is kept in
 * the "stand_in_sign_in" preferences until signOut.
 */
public class GoogleSignIn {

    /**
     * The options are ignored, so the client never asks for their scopes or email.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The result of the sign-in screen; status 12501 when it carries no account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ACCOUNT);
        if (email == null) return Tasks.forException(new ApiException(new Status(12501)));
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static String signedIn(Context context) {
        return context.getSharedPreferences("stand_in_sign_in", Context.MODE_PRIVATE).getString("account", null);
    }

    static void remember(Context context, String email) {
        context.getSharedPreferences("stand_in_sign_in", Context.MODE_PRIVATE).edit().putString("account", email).commit();
    }
}
