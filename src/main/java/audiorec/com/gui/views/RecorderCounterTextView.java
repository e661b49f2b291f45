package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.files.TimeFormatter;
import com.audioRec.pro2.R;
import app.recorder.listeners.RecorderCallbacks;
import audiorec.com.gui.recorder.RecordingController;

/**
 * Custom TextView that listens to recorder events to
 * update its text with the current recording duration.
 */
public class RecorderCounterTextView extends AppCompatTextView implements RecorderCallbacks {

    /**
     * Created in applyAttributes, which edit-mode constructors skip; every callback posts to or
     * clears it, so applyAttributes must run before any callback.
     */
    private Handler handler;
    final CounterTicker ticker = new CounterTicker();

    public RecorderCounterTextView(Context context) {
        super(context.getApplicationContext());
        if (!isInEditMode()) {
            this.applyAttributes(null);
        }
    }

    public RecorderCounterTextView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        if (!isInEditMode()) {
            this.applyAttributes(attrs);
        }
    }

    public RecorderCounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        this.applyAttributes(attrs);
    }

    @Override
    public void onPaused() {
        // Drops a pending tick. Ticks are posted again only by onStarted, by becoming visible
        // while recording, or by applyAttributes.
        handler.removeCallbacks(ticker);
    }

    @Override
    public void onStopped() {
        handler.removeCallbacks(ticker);
        this.setText("00:00:00");
    }

    @Override
    public void onStartFailed() {
        handler.removeCallbacks(ticker);
        this.setText("00:00:00");
    }

    @Override
    public void onAborted() {
        handler.removeCallbacks(ticker);
        this.setText("00:00:00");
    }

    @Override
    public void onStarted(boolean appended) {
        // Posted whatever appended holds, so the text refreshes at once.
        handler.post(ticker);
    }

    @Override
    public void onError() {
        handler.removeCallbacks(ticker);
        this.setText("00:00:00");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Listener added on attach; stopUpdates removes it again on detach.
            RecordingController.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            this.stopUpdates();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isInEditMode()) {
            return;
        }
        // Hidden views stop ticking; becoming visible restarts the ticker only while a recording
        // runs.
        if (visibility != View.VISIBLE) {
            handler.removeCallbacks(ticker);
        } else {
            if (RecordingController.getInstance().isRecording()) {
                handler.post(ticker);
            }
        }
    }

    /**
     * Stop updating duration of recording. 
     * This should be called when TextView instance is about to be destroyed.
     */
    public void stopUpdates() {
        RecordingController.getInstance().removeListener(this);
        handler.removeCallbacks(ticker);
    }

    /**
     * Load from styled attributes
     * 
     * @param attrs attributes from XML, may be null
     */
    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = this.getContext().getTheme()
                    .obtainStyledAttributes(attrs,R.styleable.RecorderCounterTextView,0,0);
            // 0 stands for "not set", so a fully transparent color given in XML is ignored.
            int textColor=0;
            try {
                // apply only if textColor was specified
                textColor = typedArray.getColor(R.styleable.RecorderCounterTextView_recCounterTextColor, 0);
            }finally {
                typedArray.recycle();
            }
            if(textColor!=0) {
                this.setTextColor(textColor);
            }
        }
        // Bound to the Looper of the thread that builds the view, so ticks and setText run on that
        // thread.
        handler = new Handler();
        // start only when recorder is already running
        if (RecordingController.getInstance().isRecording()) {
            handler.post(ticker);
        }
    }

    private class CounterTicker implements Runnable {
        @Override
        public void run() {
            try {
                // errors are logged so the ticker keeps running
                RecorderCounterTextView.this
                        .setText(TimeFormatter.formatDuration(RecordingController.getInstance().getDuration()));
            }catch (Exception e){
                Log.e(CounterTicker.class.getName(),e.getMessage(),e);
            }
            // Re-posted even after an exception; the chain ends only through
            // removeCallbacks(ticker).
            handler.postDelayed(this, 1000);
        }
    }
}
