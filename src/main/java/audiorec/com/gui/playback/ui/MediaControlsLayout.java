/*
 * Hosts a row of playback buttons and relays their taps to a PlayerCallbacks target. The
 * constructors read the blueTheme attribute and create one shared click listener. onFinishInflate
 * then looks up the buttons, their optional enlarged touch areas and the two skip labels, attaches
 * that listener to each view it finds, and centers each label under its button after the first
 * layout. The listener maps a view id to one callback method and reads the callback only at tap
 * time, so setCallback may come before or after inflation. setPlaying swaps the play button's icon
 * and needs that button bound first.
 */
package audiorec.com.gui.playback.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;

public class MediaControlsLayout extends ConstraintLayout {

  private ImageView playButton;
  /**
   * Set from the blueTheme attribute, and false when the view is built without attributes.
   */
  private boolean blueTheme;
  private ButtonClickListener clickListener;
  /**
   * Null until setCallback is called, and taps made while it is null do nothing.
   */
  private PlayerCallbacks callback;

  public MediaControlsLayout(Context context) {
    super(context);
    initAttributes(null);
  }

  public MediaControlsLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

  public MediaControlsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(attrs);
  }

  public void setPlaying(boolean isPlaying) {
    updatePlayIcon(isPlaying);
  }

  private void updatePlayIcon(boolean isPlaying) {
    // Blue icons need both the attribute and a stored theme value of 0, and when no theme is
    // stored the value from AppUtils.getProFlag is used instead.
    boolean blue = blueTheme && (PrefsStore.getInstance().getInt("selected_theme_key",
            AppUtils.getProFlag("pro2")) == 0);
    // Example: playing with blue set gives the blue pause icon, while not playing without blue
    // keeps this default play icon.
    int resId = com.audioRec.pro2.R.drawable.ic_play_circle_vector;
    if (isPlaying) {
      resId = blue ? com.audioRec.pro2.R.drawable.ic_pause_circle_vector_blue :
              com.audioRec.pro2.R.drawable.ic_pause_circle_vector;
    } else {
      if (blue) {
        resId = com.audioRec.pro2.R.drawable.ic_play_circle_vector_blue;
      }
    }

    playButton.setImageResource(resId);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // In the layout editor nothing is looked up or wired, so playButton stays null and setPlaying
    // can only be used on a view inflated at run time.
    if (isInEditMode()) {
      return;
    }

    playButton = findViewById(com.audioRec.pro2.R.id.playButton);
    final View rewind = findViewById(com.audioRec.pro2.R.id.rewindButton);
    final View forward= findViewById(com.audioRec.pro2.R.id.forwardButton);
    View back = findViewById(com.audioRec.pro2.R.id.previous_button);
    View next = findViewById(com.audioRec.pro2.R.id.next_button);
    // These two labels and the play button are used without null checks, so the layout must
    // contain them.
    TextView rewindText = findViewById(com.audioRec.pro2.R.id.prevButtonDescription);
    TextView fastForwardText = findViewById(com.audioRec.pro2.R.id.nextButtonDescription);
    // The labels show the skip steps from settings, the ones the service uses.
    rewindText.setText(getContext().getString(com.audioRec.pro2.R.string.minus_5_sec,
            RecordingUtils.getRewindStep(getContext())));
    fastForwardText.setText(getContext().getString(com.audioRec.pro2.R.string.plus_5_sec,
            RecordingUtils.getForwardStep(getContext())));

    // Each touch area is optional, and when present it shares the listener and maps to the same
    // action as its button.
    View rewindTouchArea = findViewById(com.audioRec.pro2.R.id.rewind_button_touch_area);
    if (rewindTouchArea != null) {
      rewindTouchArea.setOnClickListener(clickListener);
    }
    View previousTouchArea = findViewById(com.audioRec.pro2.R.id.previous_button_touch_area);
    if (previousTouchArea != null) {
      previousTouchArea.setOnClickListener(clickListener);
    }
    View playTouchArea = findViewById(com.audioRec.pro2.R.id.play_button_touch_area);
    if (playTouchArea != null) {
      playTouchArea.setOnClickListener(clickListener);
    }
    View nextTouchArea = findViewById(com.audioRec.pro2.R.id.next_button_touch_area);
    if (nextTouchArea != null) {
      nextTouchArea.setOnClickListener(clickListener);
    }
    View fastForwardTouchArea = findViewById(com.audioRec.pro2.R.id.fast_forward_button_touch_area);
    if (fastForwardTouchArea != null) {
      fastForwardTouchArea.setOnClickListener(clickListener);
    }

    playButton.setOnClickListener(clickListener);
    if (rewind != null) {
      rewind.setOnClickListener(clickListener);
      // Center the description label under the button once its size is known.
      rewind.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // The listener removes itself first so the margin is shifted only once, because
                  // left in place every later layout pass would add delta again and push the label
                  // further along.
                  rewind.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  TextView tv =
                          findViewById(com.audioRec.pro2.R.id.prevButtonDescription);
                  if (tv != null) {
                    ConstraintLayout.LayoutParams prevButtonDescriptionLayoutParams;
                    prevButtonDescriptionLayoutParams = (ConstraintLayout.LayoutParams) tv.getLayoutParams();
                    // Example: a 120 px button and an 80 px label give a delta of 20, which is
                    // added to the label's start margin, while a label wider than its button gives
                    // a negative delta and moves it toward the start. The cast needs the label's
                    // parent to be a ConstraintLayout.
                    int delta = (rewind.getWidth() - tv.getWidth()) / 2;
                    prevButtonDescriptionLayoutParams.setMarginStart(
                            prevButtonDescriptionLayoutParams.getMarginStart() + delta);
                    tv.setLayoutParams(prevButtonDescriptionLayoutParams);
                  }
                }
              }
      );
    }
    if (forward != null) {
      forward.setOnClickListener(clickListener);
      // Same one-time centering as for rewind, applied to the forward label.
      forward.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  forward.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  TextView tv = findViewById(
                          com.audioRec.pro2.R.id.nextButtonDescription);
                  if (tv != null) {
                    ConstraintLayout.LayoutParams nextButtonDescriptionLayoutParams;
                    nextButtonDescriptionLayoutParams = (ConstraintLayout.LayoutParams) tv.getLayoutParams();
                    int delta = (forward.getWidth() - tv.getWidth()) / 2;
                    nextButtonDescriptionLayoutParams.setMarginStart(
                            nextButtonDescriptionLayoutParams.getMarginStart() + delta);
                    tv.setLayoutParams(nextButtonDescriptionLayoutParams);
                  }
                }
              }
      );
    }
    // Previous and next have no labels, so they only get the listener.
    if (back != null) {
      back.setOnClickListener(clickListener);
    }
    if (next != null) {
      next.setOnClickListener(clickListener);
    }
  }

  /**
   * The listener reads this field at each tap, so the target can be swapped or cleared at any
   * time.
   */
  public void setCallback(final PlayerCallbacks callback) {
    this.callback = callback;
  }

  private void initAttributes(AttributeSet attrs) {
    // Created in every constructor because onFinishInflate runs afterwards and hands this instance
    // to each button.
    clickListener = new ButtonClickListener();
    if (attrs != null) {
      TypedArray ta = getContext().obtainStyledAttributes(attrs, com.audioRec.pro2.R.styleable.MediaControlsLayout, 0, 0);
      try {
        blueTheme = ta.getBoolean(com.audioRec.pro2.R.styleable.MediaControlsLayout_blueTheme, false);
      } finally {
        // Recycled in finally so the array is returned even when reading the attribute throws.
        ta.recycle();
      }
    }
  }

  private class ButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // A button and its touch area share one case, and a click from any other id matches no case
      // and is ignored.
      switch (view.getId()) {

        case com.audioRec.pro2.R.id.playButton:
        case com.audioRec.pro2.R.id.play_button_touch_area:
          if (callback != null) {
            callback.onPlayPause();
          }
          break;
        case com.audioRec.pro2.R.id.forwardButton:
        case com.audioRec.pro2.R.id.fast_forward_button_touch_area:
          if (callback != null) {
            callback.onFastForward();
          }
          break;
        case com.audioRec.pro2.R.id.rewindButton:
        case com.audioRec.pro2.R.id.rewind_button_touch_area:
          if (callback != null) {
            callback.onRewind();
          }
          break;
        case com.audioRec.pro2.R.id.previous_button:
        case com.audioRec.pro2.R.id.previous_button_touch_area:
          if (callback != null) {
            callback.onPrevious();
          }
          break;
        case com.audioRec.pro2.R.id.next_button:
        case com.audioRec.pro2.R.id.next_button_touch_area:
          if (callback != null) {
            callback.onNext();
          }
          break;
      }
    }
  }
}
