/*
 * Wraps a PlayerSeekBar with an elapsed-time label and a total-duration label. When inflation
 * ends, onFinishInflate binds the three child views and applies the optional tint that setup read
 * from XML. Every public method dereferences seekBar, so each must run after that binding. A
 * private listener added through attachProgressListener rewrites the elapsed label on each
 * progress change. A DurationCallback registered on the MediaBrowserHelper rewrites the duration
 * label from metadata and from playing-state extras, and setMediaBrowserHelper and release
 * unregister the old callback before it is replaced or dropped.
 */
package audiorec.com.gui.playback.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.files.AppUtils;
import app.player.session.MediaBrowserHelper;

public class CustomSeekBarLayout extends RelativeLayout {

  protected PlayerSeekBar seekBar;
  protected TextView progressText;
  protected TextView durationText;
  private SeekProgressListener progressListener = new ProgressTextUpdater();
  private MediaBrowserHelper mediaBrowserHelper;
  private DurationCallback durationCallback;
  /**
   * Color from the seekBarTint attribute, where 0 means none was given, so a color value of 0 is
   * never applied.
   */
  private int tintColor;

  /**
   * Skips setup, so a view built in code without attributes gets no tint.
   */
  public CustomSeekBarLayout(Context context) {
    super(context);
  }

  private void setup(AttributeSet attrs) {
    if (attrs != null) {
      final TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, com.audioRec.pro2.R.styleable.CustomSeekBarLayout, 0, 0);
      try {
        tintColor = ta.getColor(com.audioRec.pro2.R.styleable.CustomSeekBarLayout_seekBarTint, 0);
      } finally {
        // Recycled in finally so the TypedArray is returned even if reading the color throws.
        ta.recycle();
      }
    }
  }

  /**
   * Unregisters the duration callback from the helper and releases the seek bar.
   */
  public void release() {
    // The callback is unregistered only when both fields are set, while disconnect on the seek bar
    // runs in every case, so seekBar must already be bound.
    if (mediaBrowserHelper != null && durationCallback != null) {
      mediaBrowserHelper.unregisterCallback(durationCallback);
      durationCallback = null;
      mediaBrowserHelper = null;
    }
    seekBar.disconnect();
  }

  protected void bindViews() {
    // In the layout editor the views are not looked up, which leaves seekBar and both labels null.
    if (isInEditMode()) {
      return;
    }

    seekBar = findViewById(com.audioRec.pro2.R.id.seekBar1);
    progressText = findViewById(com.audioRec.pro2.R.id.progress_textView);
    durationText = findViewById(com.audioRec.pro2.R.id.totalDuration_textView);

    if (tintColor != 0) {
      // Before Lollipop the progress drawable is tinted through a compat wrapper.
      if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        Drawable wrapped = DrawableCompat.wrap(seekBar.getProgressDrawable());
        DrawableCompat.setTint(wrapped, tintColor);
        seekBar.setProgressDrawable(DrawableCompat.unwrap(wrapped));
      } else {
        // From Lollipop on, a color filter in SRC_IN mode paints the drawable's visible pixels in
        // the tint color and keeps their alpha.
        seekBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  public void attachProgressListener() {
    seekBar.addListener(progressListener);
  }

  public void detachProgressListener() {
    seekBar.removeListener(progressListener);
    // Also calls release, so detaching the label listener also drops the duration callback, clears
    // the helper and disconnects the seek bar, and attachProgressListener alone does not restore
    // them.
    release();
  }

  private class ProgressTextUpdater implements SeekProgressListener {
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
      progressText.setText(AppUtils.formatElapsedTime(progress));
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The child views exist only once inflation finishes, so binding happens here rather than in a
    // constructor.
    bindViews();
  }

  private class DurationCallback extends MediaControllerCompat.Callback {
    /**
     * Last known duration, shared by both callback methods, and 0 until one of them sets it.
     */
    private long duration;

    private void updateDurationText() {
      durationText.setText(AppUtils.formatElapsedTime(duration));
    }

    @Override
    public void onPlaybackStateChanged(final PlaybackStateCompat state) {
      super.onPlaybackStateChanged(state);
      // Only states reported while playing are read, so a paused or stopped state leaves the label
      // as it is.
      if (state != null &&
              state.getState() == PlaybackStateCompat.STATE_PLAYING) {
        final Bundle extras = state.getExtras();
        if (extras != null) {
          // -1 marks a missing key. Example: with 0 shown and extras carrying 180000, the field
          // becomes 180000 and the label is redrawn, while a later state carrying 180000 again
          // changes nothing.
          long currentDuration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
          if (currentDuration != -1 && currentDuration != duration) {
            duration = currentDuration;
            updateDurationText();
          }
        }
      }
    }

    @Override
    public void onMetadataChanged(final MediaMetadataCompat metadata) {
      super.onMetadataChanged(metadata);
      // Null metadata resets the duration to 0, and the label is redrawn on every metadata change,
      // even when the value is unchanged.
      if (metadata == null) {
        duration = 0;
      } else {
        duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
      }

      updateDurationText();
    }
  }

  public void setMediaBrowserHelper(MediaBrowserHelper mediaBrowserHelper) {
    // The current callback leaves the previous helper first. A non-null helper then gets a fresh
    // callback.
    if (this.mediaBrowserHelper != null && durationCallback != null) {
      this.mediaBrowserHelper.unregisterCallback(durationCallback);
      durationCallback = null;
    }
    if (mediaBrowserHelper != null) {
      this.durationCallback = new DurationCallback();
      mediaBrowserHelper.registerCallback(durationCallback);
    }
    this.mediaBrowserHelper = mediaBrowserHelper;
    // The seek bar gets the same helper, null included.
    seekBar.setMediaBrowserHelper(mediaBrowserHelper);
  }

  public CustomSeekBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(attrs);
  }

  public CustomSeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(attrs);
  }
}
