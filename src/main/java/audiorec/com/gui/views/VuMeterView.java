/*
 * Draws a level meter from AudioSamples that arrive through AmplitudeMonitor. SampleListener
 * receives each buffer and posts the shared SampleUpdater on the Handler, which calls addSample on
 * the thread the view was built on. addSample stores the latest samples, appends them to a history
 * list capped at AudioSamples.levelCount, and invalidates. onDraw then renders bars, history,
 * curve, area or segments by displayMode, or history whenever the encoding is AMR. samples and
 * history are guarded by lock, and onSizeChanged sets the static levelCount; pause and resume
 * detach and attach the listener, and reset feeds an empty buffer.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.core.AppGlobals;
import app.files.AppUtils;
import app.recorder.AudioSamples;
import app.recorder.RecorderListener;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;
import app.notifications.AmplitudeMonitor;

import com.audioRec.pro2.R;

import java.util.ArrayList;

/**
 * Custom view that displays history or peak power of incoming samples.
 * To display samples, {@link AudioSamples} have to be supplied
 * via {@link AmplitudeMonitor} callbacks.
 */
public class VuMeterView extends View {
    // dB range of 16-bit samples: 20 * log10(32767)
    private final static int DB_RANGE = (int) Math.ceil(20 * Math.log10(Short.MAX_VALUE));
    /**
     * When true, bars and curves hang from the top edge instead of rising from the bottom.
     */
    private boolean topDown;
    /**
     * 0 bars, 1 history, 2 curve, 3 area, 4 segments; any other value draws nothing.
     */
    private int displayMode;
    private AudioSamples samples;
    private Paint barPaint;
    private Paint strokePaint;
    private Paint areaPaint;
    private Handler handler;
    private SampleUpdater updater;
    private SampleListener sampleListener;
    /**
     * While false, addSample accepts only empty buffers.
     */
    private boolean running = true;
    private int barWidth;
    private int segmentHeight;
    private int segmentGap;
    private int color;
    private final Object lock = new Object();
    private ArrayList<AudioSamples> history;

    public VuMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.handler = new Handler();
        this.updater = new SampleUpdater();
        this.sampleListener = new SampleListener();
        // Segment sizes are converted through AppGlobals.appContext rather than the view's own
        // context.
        this.segmentHeight = (int) AppUtils.dpToPx(5, AppGlobals.appContext);
        this.segmentGap = (int) AppUtils.dpToPx(1, AppGlobals.appContext);
        this.history = new ArrayList<>();
        this.applyAttributes(attrs);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new Handler();
        this.updater = new SampleUpdater();
        this.sampleListener = new SampleListener();
        this.segmentHeight = (int) AppUtils.dpToPx(5, AppGlobals.appContext);
        this.segmentGap = (int) AppUtils.dpToPx(1, AppGlobals.appContext);
        this.history = new ArrayList<>();
        this.applyAttributes(attrs);
    }

    public VuMeterView(Context context) {
        super(context);
        this.handler = new Handler();
        this.updater = new SampleUpdater();
        this.sampleListener = new SampleListener();
        this.segmentHeight = (int) AppUtils.dpToPx(5, AppGlobals.appContext);
        this.segmentGap = (int) AppUtils.dpToPx(1, AppGlobals.appContext);
        this.history = new ArrayList<>();
        this.applyAttributes(null);
    }

    public VuMeterView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        this.handler = new Handler();
        this.updater = new SampleUpdater();
        this.sampleListener = new SampleListener();
        this.segmentHeight = (int) AppUtils.dpToPx(5, AppGlobals.appContext);
        this.segmentGap = (int) AppUtils.dpToPx(1, AppGlobals.appContext);
        this.history = new ArrayList<>();
        this.applyAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // Nothing is drawn until the first addSample.
        if (samples == null) {
            return;
        }
        int height = this.getMeasuredHeight();
        int width = this.getMeasuredWidth();
        // Held while drawing so addSample cannot replace samples or history in the middle of a
        // frame.
        synchronized (lock) {
            if (AudioSettingsHolder.getInstance().getSettings().getEncodingSetting().getEncoding()== EncodingSetting.Encoding.AMR) {
                // AMR always uses the history display
                this.drawHistory(canvas, width, height);
                return;
            }
            switch (displayMode) {
                case 0:
                    this.drawSamples(canvas, height);
                    break;
                case 1:
                    this.drawHistory(canvas, width, height);
                    break;
                case 2:
                    this.drawCurve(canvas, width, height);
                    break;
                case 3:
                    this.drawArea(canvas, width, height);
                    break;
                case 4:
                    this.drawSegments(canvas, width, height);
                    break;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        // number of bars that fit into the view
        AudioSamples.levelCount = ((int) Math.floor(((float) w - (this.getPaddingLeft() + this.getPaddingRight())) / barWidth));
        synchronized (lock) {
            // Replacing the list drops all earlier entries after a resize.
            history = new ArrayList<>(AudioSamples.levelCount);
        }
    }

    private void drawHistory(Canvas canvas, int width, int height) {
        Rect r = new Rect();
        int i=0;
        // Bars are right-aligned: 10 entries with barWidth 28 in a 1080 px view start at 800.
        // Empty entries are skipped without advancing left, so each one leaves a bar-width gap at
        // the right edge.
        int left = width - history.size() * barWidth;
        while (i < history.size()) {
            if ((history.get(i).getSamples().length != 0)) {
                // Only the first level of each history entry is shown.
                int barHeight = history.get(i).getSamples()[0];
                this.drawBar(canvas, barHeight - 30, height, left, r);
                left += barWidth;
            }
            i++;
        }
    }

    private void drawSegments(Canvas canvas, int width, int height) {
        Rect r = new Rect();
        Path p = new Path();
        p.moveTo(0, 0);
        // Bars are offset by one gap from the left edge; unlike the other modes, no 30 is
        // subtracted from the level here.
        int left = segmentGap;
        int sampleCount = samples.getSamples().length;
        for (int i = 0; i < sampleCount; i++) {
            int barHeight = samples.getSamples()[i];
            if (barHeight > 0) {
                // Level 45 in a 200 px view gives floor(4500 / 91) = 49 percent, then 200 * 49 /
                // 100 = 98 px; at 5 px segments with 1 px gaps that is 98 / 6 = 16 segments.
                int h = height * (int) (Math.floor(barHeight * 100) / DB_RANGE) / 100;
                h = (int) Math.floor(h);
                int segments = h / (segmentHeight + segmentGap);
                segments = Math.round(segments);
                for (int j = 0; j < segments; j++) {
                    if (topDown) {
                        // Top-down segments stack downward from y 0; the other branch stacks them
                        // upward from the bottom edge and is two gaps narrower than barWidth
                        // instead of one.
                        r.set(left, j * (segmentHeight + segmentGap), left + (barWidth - segmentGap), j * (segmentGap + segmentHeight) + segmentHeight);
                    } else {
                        r.set(left, height - j * (segmentHeight + segmentGap), left + (barWidth - (segmentGap*2)), height - j * (segmentGap + segmentHeight) + segmentHeight);
                    }
                    canvas.drawRect(r, barPaint);
                }
            }
            left += barWidth;
        }
    }

    private void drawCurve(Canvas canvas, int width, int height) {
        Path p = new Path();
        if (topDown) {
            p.moveTo(0, 0);
        } else {
            p.moveTo(0, height);
        }
        int left = 0;
        int h = 0;
        for (int i = 0; i < samples.getSamples().length; i++) {
            // Same scaling as drawBar: the level minus 30 becomes a percent of DB_RANGE, then a
            // pixel height. No check keeps h from going negative for levels under 30.
            h = (int) (Math.floor((int) (samples.getSamples()[i] - 30) * 100) / DB_RANGE);
            h = (int) Math.floor((h * height) / 100);
            if (topDown) {
                if (i == 0) {
                    p.moveTo(0, h);
                    // Each segment is a quadratic curve to the next point, with its control point
                    // pushed away by half of h, alternately up and down by index parity, to give a
                    // wave; with h 40 top-down the control y is 60 on even indexes and 20 on odd
                    // ones.
                    p.quadTo(left + barWidth / 2, h / 2 + h, left + barWidth, h);
                } else {
                    if (i % 2 == 0) {
                        p.quadTo(left + barWidth / 2, h + (h + 0) / 2, left + barWidth, h);
                    } else {
                        p.quadTo(left + barWidth / 2, h - (h + 0) / 2, left + barWidth, h);
                    }
                }
            } else {
                if (i == 0) {
                    p.moveTo(0, height - h);
                    p.quadTo(left + barWidth / 2, height - (h / 2 + h), left + barWidth, height - h);
                } else {
                    if (i % 2 == 0) {
                        // Math.max keeps the control point from going above the top edge in
                        // bottom-up mode.
                        p.quadTo(left + barWidth / 2, Math.max(0, height - (h + (h + 0) / 2)), left + barWidth, height - h);
                    } else {
                        p.quadTo(left + barWidth / 2, Math.max(0, height - (h - (h + 0) / 2)), left + barWidth, height - h);
                    }
                }
            }
            left += barWidth;
        }
        // The path is carried to the right edge at the last height and then to the corner, so the
        // shape reaches the full width.
        if (topDown) {
            p.lineTo(width - 1, h);
            p.lineTo(width, 0);
        } else {
            p.lineTo(width - 1, height - h);
            p.lineTo(width, height);
        }
        canvas.drawPath(p, strokePaint);
    }

    private void drawArea(Canvas canvas, int width, int height) {
        Path p = new Path();
        if (topDown) {
            p.moveTo(0, 0);
        } else {
            p.moveTo(0, height);
        }
        int left = 0;
        int h = 0;
        for (int i = 0; i < samples.getSamples().length; i++) {
            // Point and control math is identical to drawCurve; only the paint differs.
            h = (int) (Math.floor((int) (samples.getSamples()[i] - 30) * 100) / DB_RANGE);
            h = (int) Math.floor((h * height) / 100);
            if (topDown) {
                if (i == 0) {
                    p.moveTo(0, h);
                    p.quadTo(left + barWidth / 2, h / 2 + h, left + barWidth, h);
                } else {
                    if (i % 2 == 0) {
                        p.quadTo(left + barWidth / 2, h + (h + 0) / 2, left + barWidth, h);
                    } else {
                        p.quadTo(left + barWidth / 2, h - (h + 0) / 2, left + barWidth, h);
                    }
                }
            } else {
                if (i == 0) {
                    p.moveTo(0, height - h);
                    p.quadTo(left + barWidth / 2, height - (h / 2 + h), left + barWidth, height - h);
                } else {
                    if (i % 2 == 0) {
                        p.quadTo(left + barWidth / 2, Math.max(0, height - (h + (h + 0) / 2)), left + barWidth, height - h);
                    } else {
                        p.quadTo(left + barWidth / 2, Math.max(0, height - (h - (h + 0) / 2)), left + barWidth, height - h);
                    }
                }
            }
            left += barWidth;
        }
        if (topDown) {
            p.lineTo(width - 1, h);
            p.lineTo(width, 0);
        } else {
            p.lineTo(width - 1, height - h);
            p.lineTo(width, height);
        }
        // areaPaint keeps Paint's default fill style, so the closed path is filled rather than
        // stroked.
        canvas.drawPath(p, areaPaint);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Bars are 10 dp wide unless the attributes say otherwise.
        barWidth = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()));
        if (attrs != null) {
            // The array must be recycled, hence the finally.
            TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.VuMeterView, 0, 0);
            try {
                // Without attrs color stays 0.
                barWidth = (int) Math.ceil(array.getDimension(R.styleable.VuMeterView_vuBarWidth, barWidth));
                displayMode = array.getInt(R.styleable.VuMeterView_vuDisplayMode, 0);
                // The accent color is the default only when attrs exist.
                color = array.getColor(R.styleable.VuMeterView_vuColor, ContextCompat.getColor(this.getContext(), R.color.accent));
                topDown = array.getBoolean(R.styleable.VuMeterView_vuTopDown, false);
            } finally {
                array.recycle();
            }
        }
        // The paints are built after the attributes are read so all three use the same color.
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(color);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The 2 px width is in raw pixels, not dp.
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(color);
        areaPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(color);
    }

    /**
     * Stops new buffers from arriving; runs that are already posted still reach addSample, which
     * then keeps only empty buffers.
     */
    public void pause() {
        this.running = false;
        AmplitudeMonitor.getInstance().removeListener(this.sampleListener);
    }

    public void resume() {
        this.running = true;
        AmplitudeMonitor.getInstance().addListener(this.sampleListener);
    }

    private void drawSamples(Canvas canvas, int height) {
        int left = 0;
        Rect r = new Rect();
        for (int i = 0; i < samples.getSamples().length; i++) {
            int barHeight = samples.getSamples()[i];
            this.drawBar(canvas, barHeight - 30, height, left, r);
            left += barWidth;
        }
    }

    private void drawBar(Canvas canvas, int barHeight, int height,int left,Rect r) {
        if (barHeight > 0) {
            barHeight = (int) (Math.floor(barHeight * 100) / DB_RANGE);
            barHeight = (int) Math.floor((barHeight * height) / 100);
            if (topDown) {
                r.set(left, 0, left + barWidth, barHeight);
            } else {
                r.set(left, height - barHeight, left + barWidth, height);
            }
            if (barHeight > 0) {
                canvas.drawRect(r, barPaint);
            }
        }
    }

    private void addSample(AudioSamples samples) {
        synchronized (lock) {
            // Empty buffers pass even while paused, so reset still clears the display.
            if (running || samples.getSamples().length == 0) {
                this.samples = samples;
                // History is a FIFO capped at levelCount; when levelCount is 0 nothing is
                // dropped.
                if ((history.size() == AudioSamples.levelCount) && (history.size() > 0)) {
                    history.remove(0);
                }
                history.add(samples);
                // Requests a redraw; when reached through the Handler this runs on the Handler's
                // thread.
                this.invalidate();
            }
        }
    }

    /**
     * An empty buffer makes the bar, curve and segment modes draw nothing, and adds one empty
     * history entry that drawHistory skips.
     */
    public void reset() {
        this.addSample(new AudioSamples(new int[0]));
    }

    /**
     * One instance is shared by all posts, and run adds whatever sample is set when it executes,
     * so buffers arriving faster than the Handler runs are shown as the latest one.
     */
    private class SampleUpdater implements Runnable {
        private AudioSamples sample;

        void setSample(AudioSamples samples) {
            this.sample = samples;
        }

        @Override
        public void run() {
            VuMeterView.this.addSample(sample);
        }
    }

    private class SampleListener implements RecorderListener {
        @Override
        public void onBufferReady(AudioSamples samples) {
            // Moves the buffer onto the Handler's thread so addSample and invalidate do not run on
            // the thread that calls onBufferReady.
            updater.setSample(samples);
            handler.post(updater);
        }

        @Override
        public void onRecordingStopped() {
            // Posted, so the view ends on an empty buffer after recording stops.
            updater.setSample(new AudioSamples(new int[0]));
            handler.post(updater);
            // Cleared now, while the posted empty sample is added later, leaving history with that
            // one empty entry. This runs on the sampling thread, so it takes the lock onDraw holds.
            synchronized (lock) {
                history.clear();
            }
        }
    }
}
