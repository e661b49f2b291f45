package cloudserver;

import android.content.Context;
import com.audioRec.pro2.R;

import app.core.PrefsStore;

import java.io.IOException;

/**
 * Stand-in side of the sign-in services: the account the app's settings name (CLOUD_ACCOUNT_NAME)
 * and a token for it from the stand-in server they name (CLOUD_SERVER_URL).
 */
public class SignInSetting {

    public static String account(Context context) {
        return PrefsStore.getInstance(context).getString("CLOUD_ACCOUNT_NAME", context.getString(R.string.cloud_account_name));
    }

    /** Blocks while the server answers, so it runs on its own thread when called from the main one. */
    public static String token(Context context, String account) throws IOException {
        String url = PrefsStore.getInstance(context).getString("CLOUD_SERVER_URL", context.getString(R.string.cloud_server_url));
        String[] token = new String[1];
        IOException[] error = new IOException[1];
        Thread t = new Thread(() -> {
            try {
                token[0] = CloudStandInServer.requestToken(url, account);
            } catch (IOException e) {
                error[0] = e;
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) throw error[0];
        return token[0];
    }
}
