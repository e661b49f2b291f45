/*
 * Hosts the settings screen. It picks a theme from a stored preference, creates the
 * SettingsViewController presenter and a BillingHelper, and places one SettingsFragment in the
 * container. Recording errors sent by local broadcast under "AUDIO_REC_ERRORS" reach onError,
 * which turns them into a message dialog. showDialog does not show anything itself: it packs the
 * mode and text into a Message, and SettingsHandler turns that Message into a MessageDialog. The
 * receiver is registered in onCreate and unregistered in onDestroy, so broadcasts reach this
 * activity only while it exists.
 */
package audiorec.com.gui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcasts.IErrorsBroadcastReceiver;
import app.broadcasts.ErrorsBroadcastReceiver;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.billing.BillingHelper;

import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.gui.main.PresenterActivity;

import com.audioRec.pro2.R;

import java.lang.ref.WeakReference;

public class SettingsActivity extends PresenterActivity implements IErrorsBroadcastReceiver {
    /**
     * Created and registered in onCreate; onDestroy relies on it being set by then.
     */
    private ErrorsBroadcastReceiver errorReceiver;
    /**
     * Built during construction on the main thread, so the messages it receives are handled on
     * that thread's looper.
     */
    private Handler handler = new SettingsHandler(this);

    /**
     * Posting a message instead of showing the fragment directly lets callers on any thread ask
     * for a dialog. The mode travels as its enum name so handleMessage can rebuild it with
     * DialogMode.valueOf. The bundle keys and the what code must match the ones SettingsHandler
     * reads.
     */
    public void showDialog(MessageDialog.DialogMode mode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("DialogMODE", String.valueOf(mode));
        bundle.putString("DialogMEssage", message);
        Message msg = new Message();
        msg.what = 1235;
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }
    /**
     * The cast holds because onCreate installs a SettingsViewController as the presenter.
     */
    SettingsViewController getSettingsController(){
        return (SettingsViewController) getPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView to take effect. A stored
        // value other than 0 or 1 matches no case and leaves the activity's default theme.
        switch (PrefsStore.getInstance(this).getInt("selected_theme_key", AppUtils.getProFlag("pro2"))) {
            case 0:
                setTheme(R.style.AppTheme);
                break;

            case 1:
                setTheme(R.style.AppTheme_Dark_Settings);
                break;
        }
        // The presenter must exist first, because BillingHelper takes its listener and
        // restorePurchases is called on it.
        setPresenter(new SettingsViewController(this));
        setPurchaseManager(new BillingHelper(this, getPresenter().getListener()));
        getPresenter().restorePurchases();
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setContentView(R.layout.settings_layout);

        // The callback is set before registering, so a broadcast that arrives at once already
        // finds this activity.
        this.errorReceiver = new ErrorsBroadcastReceiver();
        this.errorReceiver.setCallback(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                this.errorReceiver,
                new IntentFilter("AUDIO_REC_ERRORS"));
        // Display the fragment as the main content.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        // After a configuration change the fragment manager restores the fragment in the
        // container, so a new one is added only when none is there or it has another class. A
        // restored fragment gets no launch intent, so the jump to a page happens only on first
        // creation.
        if (fragment == null || !fragment.getClass().equals(SettingsFragment.class)) {
            SettingsFragment settingsFragment = new SettingsFragment();
            // Must be set before the commit, because the fragment reads it in its own onCreate.
            settingsFragment.setLaunchIntent(getIntent());
            getFragmentManager().beginTransaction().replace(R.id.container, settingsFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and then clearing the callback keeps later broadcasts from reaching a
        // destroyed activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.errorReceiver);
        this.errorReceiver.clearCallback();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up button just finishes this screen, and the call still falls through to the
            // base class.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.logEvent("SettingsActivity");
    }

    @Override
    public void onError(RecordingError errorAction) {
        // Shown in error mode with the error's user message as its text.
        showDialog(MessageDialog.DialogMode.DIALOG_INFO_ERROR, errorAction.getUserMessage());
    }


    /**
     * Turns the messages built by showDialog into a MessageDialog on the activity's support
     * fragment manager.
     */
    private static class SettingsHandler extends Handler{

        WeakReference<SettingsActivity> activityRef;
        final SettingsActivity activity;

        SettingsHandler(SettingsActivity activity){
            activityRef = new WeakReference<>(activity);
            this.activity = activityRef.get();
        }


        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what == 1235) {
                Bundle messageBundle = msg.getData();
                if(messageBundle!=null){
                    String modeString = messageBundle.getString("DialogMODE");
                    String message = messageBundle.getString("DialogMEssage");
                    // valueOf expects the enum name written by showDialog and throws for any other
                    // string.
                    DialogFragment newFragment = MessageDialog.newInstance(MessageDialog.DialogMode.valueOf(modeString), message);
                    try {
                        // show can throw once the activity's state has been saved. The exception
                        // is only printed and that dialog is dropped.
                        newFragment.show(activity.getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * mode and message travel in the arguments, so a dialog restored by the system, also in a new
     * process, shows its own.
     */
    public  static class MessageDialog extends DialogFragment
    {
        private DialogMode mode;
        private String message;

        static MessageDialog newInstance(DialogMode dialogMode, String dialogMessage){
            MessageDialog dialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putSerializable("mode", dialogMode);
            args.putString("message", dialogMessage);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mode = (DialogMode) getArguments().getSerializable("mode");
            message = getArguments().getString("message");
            Dialog result;
            // Both modes build the same one-button dialog and differ only in title; OK just
            // dismisses it.
            switch(mode) {
                case DIALOG_ID_INFO:
                    result = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.warning))
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok), (di, which) -> di.dismiss()).create();
                    break;

                case DIALOG_INFO_ERROR:
                    result = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.error))
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok), (di, which) -> di.dismiss()).create();
                    break;
                default:
                    // Reached only by a DialogMode with no case here, and yields the base class's
                    // plain dialog.
                    result = super.onCreateDialog(savedInstanceState);
            }
            return result;
        }

        enum DialogMode{
            DIALOG_ID_INFO,
            DIALOG_INFO_ERROR
        }

    }

}
