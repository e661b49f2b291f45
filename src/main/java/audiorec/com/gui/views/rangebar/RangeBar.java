/*
 * Draws a horizontal bar whose positions map linearly from tick index to pixel x inside a fixed
 * side padding, and turns touches back into the nearest tick index. leftIndex, rightIndex and
 * middleIndex are the only shared state: setters and drags change them, each change calls
 * invalidate, and onDraw reads them on the next frame. A touch picks which of the three marks to
 * move on ACTION_DOWN and stores that choice in dragging. moveTo then applies every later position
 * to that mark until the gesture ends. Range changes go out through rangeChanged or resetRange,
 * while play-head drags report straight from moveTo.
 */
package audiorec.com.gui.views.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.audioRec.pro2.R;

/**
 * A bar of ticks (tickStart to tickEnd, one tick every tickInterval) with two thumbs that mark a
 * range and a play head between them. Indices count ticks from 0. Dragging a thumb reports the
 * new range; dragging the play head reports its index. Values set from code are not reported,
 * except that a new tick scale resets the range and reports the reset.
 */
public class RangeBar extends View {

    /**
     * With the default tick scale of 0, 1 and 1, the bar has two ticks, at indices 0 and 1.
     */
    private float tickStart = 0;
    private float tickInterval = 1;
    private float tickEnd = 1;
    private int leftIndex;
    private int rightIndex;
    /**
     * The play head is only clamped to the tick range, so a drag can place it outside the two
     * thumbs.
     */
    private int middleIndex;
    private boolean drawTicks = true;
    private OnRangeBarChangeListener listener;

    /** 0 none, 1 left thumb, 2 right thumb, 3 play head. */
    private int dragging;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, used to turn every dp size into pixels: stroke widths, radii, padding and
     * the default height.
     */
    private final float density;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_bar));
        barPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.rangebar_range));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_range));
        headPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_head));
        headPaint.setStrokeWidth(2 * density);
        // Matches the default scale: (1 - 0) / 1 + 1 = 2 ticks, so the right thumb starts at index
        // 1.
        rightIndex = getTickCount() - 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public int getTickCount() {
        // Counts ticks from tickStart up to but not past tickEnd, truncating the float quotient.
        // Example: start 0, end 10, interval 3 gives 10 / 3 = 3.33, cut to 3, plus 1 = 4 ticks at
        // 0, 3, 6 and 9.
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        // Each tick setter resets the range and notifies the listener, so setting start, interval
        // and end one after another fires three resets.
        resetRange();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetRange();
    }

    public void setTickEnd(int tickEnd) {
        this.tickEnd = tickEnd;
        resetRange();
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** Index of the play head. */
    public int getMiddleIndex() {
        return middleIndex;
    }

    /**
     * The index is clamped to the tick range, then redrawn and reported to the listener through
     * rangeChanged.
     */
    public void setLeftProgress(int index) {
        leftIndex = clamp(index);
        rangeChanged();
    }

    public void setRightProgress(int index) {
        rightIndex = clamp(index);
        rangeChanged();
    }

    /** Moves the play head. */
    public void setProgress(int index) {
        middleIndex = clamp(index);
        invalidate();
    }

    /** Puts the play head back on the left thumb. */
    public void resetProgress() {
        // Goes through setProgress, so the play head is redrawn but no listener call is made.
        setProgress(leftIndex);
    }

    /**
     * Listeners always get onRangeReset before the full new bounds. The play head returns to index
     * 0 along with the left thumb.
     */
    private void resetRange() {
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        middleIndex = 0;
        invalidate();
        if (listener != null) {
            listener.onRangeReset();
            listener.onRangeValuesChanged(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    private void rangeChanged() {
        invalidate();
        if (listener != null) {
            listener.onRangeValuesChanged(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    /**
     * Turns an index back into its tick value and prints whole values without a decimal part.
     * Example: start 0, interval 0.5, index 3 gives 1.5 and "1.5"; index 2 gives 1.0, which equals
     * (long) 1.0, so it prints "1".
     */
    private String valueOf(int index) {
        float value = tickStart + index * tickInterval;
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    private int clamp(int index) {
        // Keeps an index within 0 to getTickCount() - 1. With a single tick, every index becomes
        // 0.
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    private float padding() {
        return 12 * density;
    }

    /**
     * Maps an index onto the width between the two 12 dp paddings. Example: 5 ticks and 200 px of
     * inner width give last = 4, so index 1 sits 50 px after the left padding. With a single tick,
     * last is raised to 1, so index 0 draws at the left padding rather than dividing by zero.
     */
    private float xOf(int index) {
        float width = getWidth() - 2 * padding();
        int last = Math.max(1, getTickCount() - 1);
        return padding() + width * index / last;
    }

    /**
     * Inverse of xOf, rounded to the nearest tick. With 200 px of inner width and last = 4, a
     * touch 60 px past the padding gives 60 / 200 * 4 = 1.2, rounded to 1. Touches in the padding
     * or beyond the bar fall out of range and are clamped to the end ticks. The width is held at 1
     * or more so an unmeasured view does not divide by zero.
     */
    private int indexAt(float x) {
        float width = Math.max(1f, getWidth() - 2 * padding());
        int last = getTickCount() - 1;
        return clamp(Math.round((x - padding()) / width * last));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 48 dp of height unless the parent's spec fixes or caps it; the width takes the
        // default size from the spec.
        int height = resolveSize((int) (48 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are drawn in a fixed order: full bar, optional tick dots, coloured range, both
        // thumbs, and the play head last so it stays visible over a thumb.
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(padding(), y, getWidth() - padding(), y, barPaint);
        if (drawTicks) {
            for (int i = 0; i < getTickCount(); i++) {
                canvas.drawCircle(xOf(i), y, 2 * density, barPaint);
            }
        }
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        canvas.drawCircle(xOf(leftIndex), y, 8 * density, thumbPaint);
        canvas.drawCircle(xOf(rightIndex), y, 8 * density, thumbPaint);
        canvas.drawLine(xOf(middleIndex), 4 * density, xOf(middleIndex), getHeight() - 4 * density, headPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false even on ACTION_DOWN, so it receives none of the rest of the
        // gesture.
        if (!isEnabled()) return false;
        // The touch index is worked out once, before the switch, for every action.
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The nearest of the two thumbs and the play head is taken.
                float x = event.getX();
                float toLeft = Math.abs(x - xOf(leftIndex));
                float toRight = Math.abs(x - xOf(rightIndex));
                float toHead = Math.abs(x - xOf(middleIndex));
                // Ties go to the play head, then to the left thumb. When the head sits on a thumb,
                // as after resetRange where both are at 0, a touch there moves the head.
                if (toHead <= toLeft && toHead <= toRight) {
                    dragging = 3;
                } else {
                    dragging = toLeft <= toRight ? 1 : 2;
                }
                // Stops the parent from intercepting the rest of the gesture, such as a scroll,
                // while a mark is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTracking();
                // The chosen mark jumps straight to the touched tick.
                moveTo(index);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // If no mark was picked, dragging is 0 and moveTo does nothing.
                moveTo(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onEndTracking fires only for a gesture that picked a mark. Clearing dragging
                // makes a later MOVE without a DOWN do nothing.
                if (dragging != 0) {
                    moveTo(index);
                    dragging = 0;
                    if (listener != null) listener.onEndTracking();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The left thumb is capped at rightIndex and the right thumb is held at leftIndex or above, so
     * a drag can make the thumbs meet but never cross. The listener hears only changes of index,
     * not every move within one tick.
     */
    private void moveTo(int index) {
        switch (dragging) {
            case 1:
                index = Math.min(index, rightIndex);
                if (index != leftIndex) {
                    leftIndex = index;
                    rangeChanged();
                }
                break;
            case 2:
                index = Math.max(index, leftIndex);
                if (index != rightIndex) {
                    rightIndex = index;
                    rangeChanged();
                }
                break;
            case 3:
                if (index != middleIndex) {
                    middleIndex = index;
                    invalidate();
                    if (listener != null) listener.onProgressChanged(this, middleIndex, valueOf(middleIndex));
                }
                break;
        }
    }

    /** Hears the user's changes to the range and the play head. */
    public interface OnRangeBarChangeListener {
        /**
         * Called on each accepted ACTION_DOWN, before the first move. onEndTracking follows on UP
         * or CANCEL.
         */
        void onStartTracking();

        void onEndTracking();

        /** The play head was moved to the given index. */
        void onProgressChanged(RangeBar rangeBar, int leftThumbIndex, String leftThumbValue);

        void onRangeValuesChanged(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex,
                                  String leftThumbValue, String rightThumbValue);

        /** The tick scale changed and the range was reset. */
        void onRangeReset();
    }
}
