package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for the sign-in service's client. */
public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Opens the stand-in sign-in screen, which answers with the account the settings name. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    /** Succeeds with the last signed-in account; without one the status is 4, sign-in required. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignIn.signedIn(context);
        return email != null ? Tasks.forResult(new GoogleSignInAccount(email)) : Tasks.forException(new ApiException(new Status(4)));
    }

    /**
     * Returns a task that is already complete, where the library's signOut completes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.remember(context, null);
        return Tasks.forResult(null);
    }
}
