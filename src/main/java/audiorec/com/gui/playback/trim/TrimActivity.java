/*
 * Lets the user choose a range of one recording on a range bar whose tick indices are whole
 * seconds (index times 1000 gives milliseconds), preview that range, and start a trim. The
 * recording arrives in the intent. onStart creates a MediaPlayerController for it and wires the
 * controller and range handler to the bar; onStop undoes this and releases the player, so the
 * controller is null outside the started state and each button checks it. Playback state events
 * drive the play icon, the keep-screen-on flag and the duration labels. Range changes pass through
 * updateSelection, which refreshes the status text and the trim button tint. Trimming validates
 * the range and the output path, pauses playback, and hands a TrimInfo to a TrimDialogFragment.
 */
package audiorec.com.gui.playback.trim;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.TimeFormatter;
import app.notifications.RecordingPaths;

import audiorec.com.audioreccommons.files.data.AacFile;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.audioreccommons.files.data.ThreeGpFile;
import audiorec.com.gui.main.PresenterActivity;

import com.audioRec.pro2.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TrimActivity extends PresenterActivity implements DialogInterface.OnCancelListener {

    private TextView startTextView;
    private TextView endTextView;
    private TextView totalDurationView;
    private TextView remainingDurationView;
    private TextView playSelectedButton;
    private ImageView playButton;
    private EditText trimmedFileNameEdit;
    private FloatingActionButton trimButton;
    private TextView statusTextView;
    private RadioGroup radioGroup;
    private PlayerRangeBar rangeBar;
    private MediaPlayerController playbackController;

    private RecordingFile audioFile;
    private TrimActivity.PlaybackCallback playbackCallback = new TrimActivity.PlaybackCallback();
    private TrimActivity.RangeBarHandler rangeBarHandler = new TrimActivity.RangeBarHandler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it. 0 selects the light theme, 1 the dark theme, and any other value leaves the
        // manifest theme in place.
        int theme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"));
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme_Dark);
                break;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim);


        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // initViews throws if the intent carries no recording, so creation fails without one.
        initViews(getIntent(), savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pressing home or up closes the screen, and the item is still passed on to the
            // superclass.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The callback is set on every start because onStop clears it.
        rangeBar.setCallback(rangeBarHandler);
        if (audioFile != null) {
            // A fresh controller is built on each start because onStop releases the previous one
            // and nulls the field.
            playbackController = new MediaPlayerController(audioFile.getPath());
            playbackController.addListener(playbackCallback);
            rangeBar.setPlaybackController(playbackController);
        }
    }

    @Override
    protected void onStop() {
        // The bar drops its callback and controller before the player is released, so the bar
        // never keeps a released controller.
        rangeBar.setCallback(null);
        if (playbackController != null) {
            rangeBar.setPlaybackController(null);
            playbackController.removeListener(playbackCallback);
            playbackController.release();
            playbackController = null;
        }
        super.onStop();
    }


    private void disableKeepScreenOn() {
        Window win = getWindow();
        if (win != null) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void enableKeepScreenOn() {
        Window win = getWindow();
        if (win != null) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Passing -1 for both ends makes updateSelection read the current left and right indices from
     * the bar.
     */
    private void refreshSelectionState() {
        updateSelection(-1, -1);
    }

    private String getOutputFilePath() {
        // The path is built from the name typed in the edit box plus a dot and the source's
        // extension. For example, "clip" with extension "m4a" passes "clip" and ".m4a" to
        // buildPath.
        return RecordingPaths.getInstance().buildPath(trimmedFileNameEdit.getText().toString(),
                "." + audioFile.getExtension());
    }

    public void forwardButtonPressed(View v) {
        // Jumps 5 seconds ahead of the middle thumb, clamped to the last tick. For example, with
        // 120 ticks maxTick is 119: index 116 is above 114, so it goes to 119, while index 100
        // goes to 105. The result is sent to the controller as milliseconds.
        int position = rangeBar.getMiddleIndex();
        int maxTick = rangeBar.getTickCount() - 1;
        if (position > maxTick - 5) {
            position = maxTick;
        } else {
            position = position + 5;
        }
        if (playbackController != null) {
            playbackController.seekTo(position * 1000, true);
        }
    }

    public void markEndButtonPressed(View v) {
        // The end moves to the middle thumb. If the start lay after that point, it is pulled to
        // the same index, which gives an empty range that updateSelection reports as invalid.
        int position = rangeBar.getMiddleIndex();
        int left = rangeBar.getLeftIndex();
        rangeBar.setRightProgress(position);
        if (left > position) {
            rangeBar.setLeftProgress(position);
        }
        refreshSelectionState();
    }

    public void markStartButtonPressed(View v) {
        // The start moves to the middle thumb. If that passes the end, the end is moved with it,
        // giving an empty range.
        int position = rangeBar.getMiddleIndex();
        int right = rangeBar.getRightIndex();
        rangeBar.setLeftProgress(position);
        if (position > right) {
            rangeBar.setRightProgress(position);
        }
        refreshSelectionState();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any dialog cancellation reported to this activity shows a toast and closes the whole
        // screen, not just the dialog.
        Toast.makeText(this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        this.finish();
    }

    public void playButtonPressed(View v) {
        if (playbackController != null) {
            playbackController.togglePlayback();
        }
    }

    public void playSelectedButtonPressed(View v) {
        // The bar's stop point is set to the right end, then playback seeks to the left end and
        // starts if it is paused. For example, left 10 and right 25 seek to 10000 ms with the stop
        // point at tick 25.
        int left = rangeBar.getLeftIndex();
        int right = rangeBar.getRightIndex();
        rangeBar.setStopPoint(right);
        if (playbackController != null) {
            playbackController.seekTo(left * 1000, true);
            if (!playbackController.isPlaying()) {
                playbackController.togglePlayback();
            }
        }
    }

    public void rewindButtonPressed(View v) {
        int position = rangeBar.getMiddleIndex();
        // Steps 5 seconds back, clamped at zero: index 3 goes to 0 and index 12 goes to 7.
        if (position < 5) {
            position = 0;
        } else {
            position = position - 5;
        }
        if (playbackController != null) {
            playbackController.seekTo(position * 1000, true);
        }
    }

    public void trimButtonPressed(View v) {
        int left = rangeBar.getLeftIndex();
        int right = rangeBar.getRightIndex();
        // Tick indices are seconds, so ticks 12 and 30 become 12000 and 30000 ms.
        long startMillis = left * 1000;
        long endMillis = right * 1000;
        long difference = endMillis - startMillis;
        int id = radioGroup.getCheckedRadioButtonId();
        boolean keepUnselectedArea = id == R.id.keepUnselectedArea_radioButton;

        // Rejects a range where the end is not after the start (difference below 1 ms). It also
        // rejects a range that covers the whole recording from tick 0 to the last tick.
        if (difference < 1 || (left == 0 && right == rangeBar.getTickCount() - 1)) {
            Toast.makeText(this, R.string.invalid_selection, Toast.LENGTH_SHORT).show();
        } else {
            //check if the audioFile and trimmed file have the same path
            String outputFile = getOutputFilePath();
            // The source's absolute path is compared as a string with the output path. A match
            // would overwrite the recording, so the trim is refused.
            if (TextUtils.equals(audioFile.getFile().getAbsolutePath(), outputFile)) {
                Toast.makeText(this, R.string.could_not_overwrite, Toast.LENGTH_SHORT).show();
                return;
            }

            // Playback is paused before the dialog opens so the preview does not keep running.
            if (playbackController != null && playbackController.isPlaying()) {
                playbackController.togglePlayback();
            }

            TrimDialogFragment trimDialog = new TrimDialogFragment();
            Bundle args = new Bundle();
            TrimInfo info = new TrimInfo();
            info.audioFile = audioFile;
            info.outputPath = getOutputFilePath();
            info.startMillis = startMillis;
            info.endMillis = endMillis;
            info.keepUnselected = keepUnselectedArea;
            // The request is stored as a Parcelable in the fragment arguments, which the framework
            // keeps when it recreates the fragment.
            args.putParcelable("trim_info", info);
            trimDialog.setArguments(args);
            trimDialog.show(getSupportFragmentManager(), "trim_dialog");
        }
    }

    private void initViews(Intent intent, Bundle savedInstanceState) {
        playButton = findViewById(R.id.play_button);
        rangeBar = findViewById(R.id.range_bar);
        statusTextView = findViewById(R.id.status_textView);
        startTextView = findViewById(R.id.start_textView);
        endTextView = findViewById(R.id.end_textView);
        totalDurationView = findViewById(R.id.totalDuration_textView);
        remainingDurationView = findViewById(R.id.remainingDuration_textView);
        playSelectedButton = findViewById(R.id.playSelected_button);
        trimmedFileNameEdit = findViewById(R.id.trimmedFileName_editText);
        trimButton = findViewById(R.id.trim_button);
        radioGroup = findViewById(R.id.radio_group);

        rangeBar.setDrawTicks(false);

        // The extra is read as a parcelable RecordingFile despite its key name. If it is missing,
        // a NullPointerException ends onCreate.
        audioFile = intent.getParcelableExtra("file_path");
        if (audioFile == null) {
            throw new NullPointerException("recording passed cannot be null;");
        }

        // A default name is offered by building a fresh recording path for the same extension and
        // putting its base name in the edit box.
        String filePath = RecordingPaths.getInstance().buildFilePath("." + audioFile.getExtension());
        String fileName = RecordingPaths.getInstance().getFileName(filePath);
        trimmedFileNameEdit.setText(RecordingPaths.getBaseName(fileName));

        // The keep/remove choice is hidden for 3GP files, and for AAC files below API 18.
        if (audioFile instanceof ThreeGpFile || (audioFile instanceof AacFile && !AppUtils.isSdkAtLeast(18))) {
            radioGroup.setVisibility(View.GONE);
        }

        // Runs only when the choice is shown. The listener removes itself on its first layout
        // pass, so it runs once. If the radio group overlaps the trim button, the button gets
        // rules to align to the parent's right, and to its end on API 17 and up.
        if (radioGroup.getVisibility() == View.VISIBLE) {
            ViewTreeObserver vto = trimButton.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    trimButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (audiorec.com.gui.tools.AppUtils.isOverlapping(radioGroup, trimButton)) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                trimButton.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        if (AppUtils.isSdkAtLeast(17)) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        }
                    }
                }
            });
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
    }

    private void setDurationVisibility(Integer visibility) {
        totalDurationView.setVisibility(visibility);
        remainingDurationView.setVisibility(visibility);
    }

    private void updateSelection(int left, int right) {
        Drawable icon = null;
        // The indices are compared with the bar's first and last tick. A full-length range shows
        // invalid_selection_1, an empty or reversed range shows invalid_selection_2, and both also
        // gray the trim button and hide the play-selection button. Otherwise the length is shown;
        // left 10 and right 25 give 15000 ms.
        float minLeft = rangeBar.getTickStart();
        float maxRight = rangeBar.getTickEnd();
        left = left > -1 ? left : rangeBar.getLeftIndex();
        right = right > -1 ? right : rangeBar.getRightIndex();
        if (left == minLeft && right == maxRight) {
            statusTextView.setText(R.string.invalid_selection_1);
            icon = audiorec.com.gui.tools.AppUtils.getThemeDrawable(R.attr.warningRedIcon,
                    getTheme(), getThemeId(), this);
            playSelectedButton.setVisibility(View.GONE);
            trimButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.accent_gray)));
        } else if (left >= right) {
            statusTextView.setText(R.string.invalid_selection_2);
            icon = audiorec.com.gui.tools.AppUtils.getThemeDrawable(R.attr.warningRedIcon,
                    getTheme(), getThemeId(), this);
            playSelectedButton.setVisibility(View.GONE);
            trimButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.accent_gray)));
        } else {
            statusTextView.setText(getString(R.string.valid_selection,
                    TimeFormatter.formatDuration((right - left) * 1000L)));
            playSelectedButton.setVisibility(View.VISIBLE);
            trimButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.accent)));
        }
        // In the valid case the icon is still null, which clears a warning icon left from an
        // earlier invalid state.
        statusTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        startTextView.setText(TimeFormatter.formatDuration(left * 1000L));
        endTextView.setText(TimeFormatter.formatDuration(right * 1000L));
    }

    private void updatePlayIcon(Boolean isPlaying) {
        // The theme preference is read again here. A value of 1 picks the dark-theme play and
        // pause icons.
        if (PrefsStore.getInstance(this).getInt("selected_theme_key", AppUtils.getProFlag("pro2")) == 1) {
            playButton.setImageResource(isPlaying ?
                    R.drawable.ic_action_pause_black_vector_dark : R.drawable.ic_action_play_black_vector_dark);
        } else {
            playButton.setImageResource(isPlaying ?
                    R.drawable.ic_action_pause_black_vector : R.drawable.ic_action_play_black_vector);
        }
    }

    private class PlaybackCallback implements MediaPlayerController.PlaybackListener {

        @SuppressLint("SetTextI18n")
        @Override
        public void onStateChanged(int state) {
            // Error, duration known, playing and stopped are handled. Other states are ignored.
            switch (state) {
                // playback error
                case MediaPlayerController.STATE_ERROR: {
                    disableKeepScreenOn();
                    setDurationVisibility(View.INVISIBLE);
                    Toast.makeText(TrimActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    break;
                }
                // playback no longer running
                case MediaPlayerController.STATE_STOPPED: {
                    disableKeepScreenOn();
                    updatePlayIcon(false);
                    break;
                }
                // playback running
                case MediaPlayerController.STATE_PLAYING: {
                    enableKeepScreenOn();
                    updatePlayIcon(true);
                    break;
                }
                // duration is known
                case MediaPlayerController.STATE_PREPARED: {
                    // Once the duration is known, the total is shown after a slash, the selection
                    // labels are refreshed, and both duration labels are made visible. An error
                    // hides them again.
                    String duration = TimeFormatter.formatDuration(playbackController.getDuration());
                    totalDurationView.setText("/ " + duration);
                    refreshSelectionState();
                    setDurationVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onSeek(int millis, boolean seeking) {
        }
    }

    private class RangeBarHandler implements PlayerRangeBar.Callback {
        @Override
        public void onSeek(int seconds) {
            // The bar reports whole seconds, which are converted to milliseconds before
            // formatting.
            String time = TimeFormatter.formatDuration(seconds * 1000);
            remainingDurationView.setText(time);
        }

        @Override
        public void onRangeChanged(int left, int right) {
            // The new indices are passed straight through, so updateSelection does not read them
            // back from the bar.
            updateSelection(left, right);
        }
    }

}
