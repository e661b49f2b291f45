/*
 * Relative layout wrapping a seek bar and two text views that show the current position and total
 * duration, read from the shared playback manager. The two- and three-argument constructors read
 * progress and thumb colors from styled attributes. Those colors are applied when the children are
 * bound after inflation. Callers use refresh to pull the latest duration and position into the bar
 * and its labels.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import lib.audio.common.utils.VersionUtils;
import lib.audio.player.StyleableAttrs;
import lib.audio.player.service.control.PlaybackManager;

import com.audioRec.pro2.R;

public class CustomSeekBarLayout extends RelativeLayout {

    protected SeekBar seekBar;
    protected TextView progressText;
    protected TextView durationText;
    private int progressColor;
    private int thumbColor;

    /**
     * Reads no attributes, so both colors stay 0 and no tint is applied.
     */
    public CustomSeekBarLayout(Context context) {
        super(context);
    }

    private void setup(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs,
                    StyleableAttrs.CustomSeekBarLayout, 0, 0);
            try {
                // Index 1 is read as the progress color and index 0 as the thumb color; a missing
                // value yields 0, which bindViews treats as no tint.
                progressColor = array.getColor(1, 0);
                thumbColor = array.getColor(0, 0);
            } finally {
                // The TypedArray is pooled, so it is recycled even if a read throws.
                array.recycle();
            }
        }
    }

    protected void bindViews() {
        // Skipped in the layout editor, which leaves all three view fields null there.
        if (!isInEditMode()) {
            seekBar = (SeekBar) findViewById(R.id.seekBar1);
            progressText = (TextView) findViewById(R.id.progress_textView);
            durationText = (TextView) findViewById(R.id.totalDuration_textView);
            if (progressColor != 0) {
                // Below API 21 the drawable is wrapped for compat tinting and unwrapped back; from
                // 21 on, a SRC_IN color filter recolors it directly.
                if (!VersionUtils.isApiAtLeast(21)) {
                    Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
                    DrawableCompat.setTint(progressDrawable, progressColor);
                    seekBar.setProgressDrawable(DrawableCompat.unwrap(progressDrawable));
                } else {
                    seekBar.getProgressDrawable()
                            .setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
                }
            }
            if (thumbColor != 0) {
                // The thumb is tinted only from API 16, where SeekBar.getThumb exists. Levels 16
                // to 20 use compat tinting, and 21 and up use a color filter.
                if (!VersionUtils.isApiAtLeast(21) && VersionUtils.isApiAtLeast(16)) {
                    Drawable thumbDrawable = DrawableCompat.wrap(seekBar.getThumb());
                    DrawableCompat.setTint(thumbDrawable, thumbColor);
                    seekBar.setThumb(DrawableCompat.unwrap(thumbDrawable));
                } else if (VersionUtils.isApiAtLeast(16)) {
                    seekBar.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public void refresh() {
        // Needs the views bound by onFinishInflate. The duration becomes the bar's max and the
        // position its progress, both in the manager's units, and each is also formatted for its
        // label.
        int duration = PlaybackManager.getInstance().getDuration();
        String totalText = VersionUtils.formatTime((long) duration);
        setTotal(totalText);
        seekBar.setMax(duration / 1);

        int currentPosition = PlaybackManager.getInstance().getCurrentPosition();
        seekBar.setProgress(currentPosition / 1);
        String progressText = VersionUtils.formatTime((long) currentPosition);
        setProgress(progressText);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation finishes, so lookup and tinting wait until here.
        bindViews();
    }

    protected void setProgress(String progress) {
        this.progressText.setText(progress);
    }

    protected void setTotal(String total) {
        this.durationText.setText(total);
    }

    public CustomSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colors must be read here, before onFinishInflate applies them.
        setup(attrs);
    }

    public CustomSeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }
}
