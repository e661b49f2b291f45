package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cloudserver.SignInSetting;

/** Stand-in sign-in screen: signs in the account the settings name and returns it at once. */
public class SignInStandInActivity extends Activity {

    static final String EXTRA_ACCOUNT = "stand_in_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = SignInSetting.account(this);
        GoogleSignIn.remember(this, account);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }
}
