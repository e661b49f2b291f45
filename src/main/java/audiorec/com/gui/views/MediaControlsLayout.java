/*
 * Constraint layout holding the transport controls. Taps on the buttons or their larger touch
 * areas go to the shared playback manager, and the play button's icon follows the playback state.
 * While attached, it is registered as a playback listener with the service manager. It syncs the
 * icon on attach and on visibility changes, and switches to blue icons when its styled flag is set
 * and the saved theme preference is 0. After the first layout, the rewind and forward description
 * labels are each shifted once to sit centered under their buttons.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import audiorec.com.gui.playback.player.PlaybackListener;
import audiorec.com.gui.playback.player.PlaybackStateHolder.PlaybackState;
import audiorec.com.gui.services.PlayerServiceManager;

import lib.audio.common.prefs.PrefsManager;
import lib.audio.common.utils.SeekUtils;
import lib.audio.common.utils.VersionUtils;
import lib.audio.player.StyleableAttrs;
import lib.audio.player.service.control.PlaybackManager;

import com.audioRec.pro2.R;

public class MediaControlsLayout extends ConstraintLayout
        implements PlaybackListener, MediaPlayer.OnCompletionListener {

    private ImageView playButton;

    /**
     * Static resource ids shared by all instances.
     */
    private static int pauseIconRes = R.drawable.ic_pause_circle_vector;
    private static int pauseIconBlueRes = R.drawable.ic_pause_circle_vector_blue;
    private static int playIconRes = R.drawable.ic_play_circle_vector;
    private static int playIconBlueRes = R.drawable.ic_play_circle_vector_blue;

    private boolean blueTheme;
    private ControlClickListener clickListener;

    public MediaControlsLayout(Context context) {
        super(context);
        initAttributes(null);
    }

    private void initAttributes(AttributeSet attrs) {
        // Created here from every constructor, so it exists before onFinishInflate gives it to the
        // buttons.
        clickListener = new ControlClickListener();
        if (attrs != null) {
            TypedArray array = getContext()
                    .obtainStyledAttributes(attrs, StyleableAttrs.MediaControlsLayout, 0, 0);

            try {
                // Index 0 holds the blue flag, false when absent; with null attrs from the
                // one-argument constructor it stays false.
                blueTheme = array.getBoolean(0, false);
            } finally {
                array.recycle();
            }
        }
    }

    private void setPlayButtonSrc(boolean playing) {
        // Example: blueTheme true and a stored theme of 0 with playing true selects
        // pauseIconBlueRes; any other stored theme falls back to pauseIconRes. When the key is
        // unset, the default comes from VersionUtils.
        boolean isBlueTheme = blueTheme && (PrefsManager.getInstance()
                .getInt("selected_theme_key", VersionUtils.getDefaultTheme("pro2")
                ) == 0);
        // The icon shows the action a tap will take: pause while playing, play otherwise.
        playButton.setImageResource(
                playing ?
                        isBlueTheme ? pauseIconBlueRes : pauseIconRes :
                        isBlueTheme ? playIconBlueRes : playIconRes);
    }

    @Override
    public void onPause() {
        // Pause, stop and release show the play icon; play and resume show the pause icon.
        setPlayButtonSrc(false);
    }

    @Override
    public void onPlay() {
        setPlayButtonSrc(true);
    }

    @Override
    public void onResume() {
        setPlayButtonSrc(true);
    }

    @Override
    public void onStop() {
        setPlayButtonSrc(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Undone in onDetachedFromWindow. The icon is synced at once because events sent
            // before attaching were not received.
            PlayerServiceManager.getInstance().addListener(this);
            PlaybackState playbackState = PlaybackManager.getInstance().getPlaybackState();
            setPlayButtonSrc(playbackState == PlaybackState.STATE_PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(MediaControlsLayout.class.getName(),
                "Sending ACTION to PlayerService -> MSG_STOP_PLAYER");
        PlaybackManager.getInstance().stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Balances the addListener call in onAttachedToWindow.
        PlayerServiceManager.getInstance().removeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // playButton must exist in the layout, since it is used without a null check; every
            // other control and touch area is optional.
            playButton = (ImageView) findViewById(R.id.playButton);
            final View rewindButton = findViewById(R.id.rewindButton);
            final View forwardButton = findViewById(R.id.forwardButton);
            View previousButton = findViewById(R.id.previous_button);
            View nextButton = findViewById(R.id.next_button);

            View rewindButtonTouchArea = findViewById(R.id.rewind_button_touch_area);
            // Touch areas share the one listener, which maps each id to the same action as its
            // button.
            if (rewindButtonTouchArea != null) {
                rewindButtonTouchArea.setOnClickListener(clickListener);
            }
            View previousButtonTouchArea = findViewById(R.id.previous_button_touch_area);
            if (previousButtonTouchArea != null) {
                previousButtonTouchArea.setOnClickListener(clickListener);
            }

            View playButtonTouchArea = findViewById(R.id.play_button_touch_area);
            if (playButtonTouchArea != null) {
                playButtonTouchArea.setOnClickListener(clickListener);
            }

            View nextButtonTouchArea = findViewById(R.id.next_button_touch_area);
            if (nextButtonTouchArea != null) {
                nextButtonTouchArea.setOnClickListener(clickListener);
            }

            View fastForwardButtonTouchArea = findViewById(R.id.fast_forward_button_touch_area);
            if (fastForwardButtonTouchArea != null) {
                fastForwardButtonTouchArea.setOnClickListener(clickListener);
            }

            playButton.setOnClickListener(clickListener);
            if (rewindButton != null) {
                rewindButton.setOnClickListener(clickListener);
                // The listener removes itself on the first layout pass, so the label is moved only
                // once; otherwise every relayout would add the offset again.
                rewindButton.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rewindButton.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                TextView button = (TextView) findViewById(R.id.prevButtonDescription);
                                if (button != null) {
                                    // Centers the label under the button: a 96 px button and a 60
                                    // px label give diff 18, which is added to the label's start
                                    // margin. A wider label gives a negative diff and moves the
                                    // label toward the start.
                                    int diff = (rewindButton.getWidth() - button.getWidth()) / 2;
                                    ViewGroup.MarginLayoutParams params =
                                            (ConstraintLayout.LayoutParams) button.getLayoutParams();
                                    // API 17 and up adjust the start margin and reapply the
                                    // params; older levels change leftMargin in place.
                                    if (VersionUtils.isApiAtLeast(17)) {
                                        params.setMarginStart(params.getMarginStart() + diff);
                                        button.setLayoutParams(params);
                                    } else {
                                        params.leftMargin += diff;
                                    }
                                }
                            }
                        });
            }
            if (forwardButton != null) {
                forwardButton.setOnClickListener(clickListener);
                forwardButton.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                forwardButton.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                TextView button =
                                        (TextView) findViewById(R.id.nextButtonDescription);
                                if (button != null) {
                                    // Same one-time centering as the rewind label, using the
                                    // forward button's width.
                                    int diff = (forwardButton.getWidth() - button.getWidth()) / 2;
                                    ViewGroup.MarginLayoutParams params =
                                            (ConstraintLayout.LayoutParams) button.getLayoutParams();
                                    if (VersionUtils.isApiAtLeast(17)) {
                                        params.setMarginStart(params.getMarginStart() + diff);
                                        button.setLayoutParams(params);
                                    } else {
                                        params.leftMargin += diff;
                                    }
                                }
                            }
                        });
            }
            if (previousButton != null) {
                previousButton.setOnClickListener(clickListener);
            }
            if (nextButton != null) {
                nextButton.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // playButton is null until onFinishInflate has run, and stays null in edit mode, so early
        // visibility callbacks are skipped.
        if (playButton != null) {
            setPlayButtonSrc(
                    PlaybackManager.getInstance().getPlaybackState() == PlaybackState.STATE_PLAYING);
        }
    }

    public MediaControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public MediaControlsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @Override
    public void onReleased() {
        setPlayButtonSrc(false);
    }

    /**
     * Loop changes leave the play icon as it is.
     */
    @Override
    public void onLoopChanged() {

    }

    /**
     * Static, so it holds no reference to the layout; every action goes through the shared
     * PlaybackManager.
     */
    private static class ControlClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Ids with no case here are ignored.
            switch (v.getId()) {
                case R.id.play_button_touch_area:
                case R.id.playButton:
                    PlaybackManager.getInstance().playPause();
                    break;
                case R.id.next_button_touch_area:
                case R.id.next_button:
                    PlaybackManager.getInstance().next();
                    break;
                case R.id.previous_button_touch_area:
                case R.id.previous_button:
                    PlaybackManager.getInstance().previous();
                    break;
                case R.id.fast_forward_button_touch_area:
                case R.id.forwardButton:
                    // Positions are in milliseconds: at 30000 with a 10 s forward step, the target
                    // is 40000. No upper limit is applied here.
                    int forwardSeekTime = PlaybackManager.getInstance().getCurrentPosition() + SeekUtils.getForwardSeconds() * 1000;
                    PlaybackManager.getInstance().seekTo(forwardSeekTime);
                    break;
                case R.id.rewind_button_touch_area:
                case R.id.rewindButton:
                    // Clamped at 0: at 3000 with a 5 s rewind step, the target is max(0, -2000) =
                    // 0.
                    int position =
                            Math.max(0, PlaybackManager.getInstance().getCurrentPosition() - SeekUtils.getRewindSeconds() * 1000);
                    PlaybackManager.getInstance().seekTo(position);
                    break;
            }
        }
    }
}
