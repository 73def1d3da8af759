/*
 * Draws a dotCount by dotCount grid and records the dots a finger passes over. Touches go from
 * onTouchEvent through hit, which maps a point to a nearby dot, into add, which fills in dots
 * skipped on a straight line, and append, which stores the dot with its join time and reports
 * progress. The pattern and selectTimes lists stay in step by index; onDraw reads them to grow new
 * dots and shrink the loose path end after release, redrawing each frame until those animations
 * end. A new touch or clearPattern empties both lists and resets the mode to CORRECT.
 */
package com.cyvotec.naonpasslib.fido.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dots the user joins by dragging a finger; the listeners hear the dots in the
 * order they were joined. A line that jumps over a dot in its own row, column or diagonal joins
 * that dot too.
 */
public class PatternLockView extends View {
    /** View modes: the colour of the joined dots and path. */
    public static final int CORRECT = 0;
    public static final int AUTO_DRAW = 1;
    public static final int WRONG = 2;

    /** Aspect ratios: the square takes the smaller side, the width or the height. */
    public static final int ASPECT_RATIO_SQUARE = 0;
    public static final int ASPECT_RATIO_WIDTH_BIAS = 1;
    public static final int ASPECT_RATIO_HEIGHT_BIAS = 2;

    /**
     * Grid position of one dot; equals and hashCode use only row and column, so List.contains and
     * indexOf find a dot by position.
     */
    public static class Dot {
        private final int row;
        private final int column;

        public Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() { return row; }

        public int getColumn() { return column; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).row == row && ((Dot) o).column == column;
        }

        @Override
        public int hashCode() {
            // Unique for every position while columns stay below 31; for example (1,2) gives 33.
            return row * 31 + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    private int dotCount = 3;
    private int dotNormalSize;
    private int dotSelectedSize;
    private int pathWidth;
    private int normalStateColor = Color.WHITE;
    private int correctStateColor = Color.WHITE;
    private int wrongStateColor = Color.RED;
    private boolean aspectRatioEnabled;
    private int aspectRatio = ASPECT_RATIO_SQUARE;
    private int viewMode = CORRECT;
    /**
     * Durations in milliseconds: how long a joined dot takes to grow, and how long the loose path
     * end takes to shrink after release.
     */
    private int dotAnimationDuration = 190;
    private int pathEndAnimationDuration = 100;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean inputEnabled = true;

    /**
     * Joined dots in order; selectTimes holds, at the same index, the uptime when each was joined.
     */
    private final List<Dot> pattern = new ArrayList<>();
    private final List<Long> selectTimes = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True from ACTION_DOWN until ACTION_UP or clearPattern; moves are ignored while false.
     */
    private boolean drawing;
    private float touchX;
    private float touchY;
    private long releaseTime;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and turned into pixels: at density 3 dots are 30 px, selected dots
        // 72 px and the path 9 px wide.
        float density = context.getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * density);
        dotSelectedSize = (int) (24 * density);
        pathWidth = (int) (3 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public int getDotCount() { return dotCount; }

    /**
     * Clearing drops dots that may not exist in a smaller grid; requestLayout then measures again.
     */
    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        clearPattern();
        requestLayout();
    }

    public void setDotNormalSize(int size) { dotNormalSize = size; invalidate(); }

    public void setDotSelectedSize(int size) { dotSelectedSize = size; invalidate(); }

    public void setPathWidth(int width) { pathWidth = width; invalidate(); }

    public void setNormalStateColor(int color) { normalStateColor = color; invalidate(); }

    public void setCorrectStateColor(int color) { correctStateColor = color; invalidate(); }

    public void setWrongStateColor(int color) { wrongStateColor = color; invalidate(); }

    public void setAspectRatioEnabled(boolean enabled) { aspectRatioEnabled = enabled; requestLayout(); }

    public void setAspectRatio(int aspectRatio) { this.aspectRatio = aspectRatio; requestLayout(); }

    public void setViewMode(int viewMode) { this.viewMode = viewMode; invalidate(); }

    public void setDotAnimationDuration(int duration) { dotAnimationDuration = duration; }

    public void setPathEndAnimationDuration(int duration) { pathEndAnimationDuration = duration; }

    public void setInStealthMode(boolean inStealthMode) { this.inStealthMode = inStealthMode; invalidate(); }

    public void setTactileFeedbackEnabled(boolean enabled) { tactileFeedbackEnabled = enabled; }

    public void setInputEnabled(boolean enabled) { inputEnabled = enabled; }

    /**
     * A listener already present is not added twice, so it hears each event once.
     */
    public void addPatternLockListener(PatternLockViewListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs at every new touch and on cancel too; resetting to CORRECT ends a WRONG display.
     */
    public void clearPattern() {
        pattern.clear();
        selectTimes.clear();
        drawing = false;
        viewMode = CORRECT;
        invalidate();
        // Listeners are walked over a copy, so one may add or remove listeners inside its callback
        // without breaking the loop.
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) listener.onCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!aspectRatioEnabled) return;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int side;
        // Example: measured 1080 by 1500 gives a 1080 square for ASPECT_RATIO_SQUARE and
        // WIDTH_BIAS, and a 1500 square for HEIGHT_BIAS.
        switch (aspectRatio) {
            case ASPECT_RATIO_WIDTH_BIAS: side = width; break;
            case ASPECT_RATIO_HEIGHT_BIAS: side = height; break;
            default: side = Math.min(width, height); break;
        }
        // A side of 0 (unspecified) takes the other one.
        if (side == 0) side = Math.max(width, height);
        setMeasuredDimension(side, side);
    }

    /**
     * Each dot sits at the centre of an equal cell; with 900 px inner width and 3 dots, centres
     * fall at 150, 450 and 750 px.
     */
    private float cellWidth() { return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount; }

    private float cellHeight() { return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount; }

    private float centerX(int column) { return getPaddingLeft() + (column + 0.5f) * cellWidth(); }

    private float centerY(int row) { return getPaddingTop() + (row + 0.5f) * cellHeight(); }

    private int stateColor() { return viewMode == WRONG ? wrongStateColor : correctStateColor; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        // Stealth mode hides the path and coloured dots while drawing but still shows a pattern
        // marked WRONG.
        boolean showPattern = !inStealthMode || viewMode == WRONG;

        if (showPattern && !pattern.isEmpty()) {
            pathPaint.setColor(stateColor());
            pathPaint.setStrokeWidth(pathWidth);
            for (int i = 1; i < pattern.size(); i++) {
                Dot from = pattern.get(i - 1);
                Dot to = pattern.get(i);
                canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
            }
            // The loose end follows the finger and, once lifted, shrinks back into the last dot.
            Dot last = pattern.get(pattern.size() - 1);
            // Example: 40 ms after release with the default 100 ms, fraction is 0.6, so the end
            // sits 60% of the way out; Math.max keeps a zero duration from dividing by zero.
            float fraction = drawing ? 1f : 1f - (now - releaseTime) / (float) Math.max(1, pathEndAnimationDuration);
            if (fraction > 0f) {
                float x = centerX(last.column) + (touchX - centerX(last.column)) * fraction;
                float y = centerY(last.row) + (touchY - centerY(last.row)) * fraction;
                canvas.drawLine(centerX(last.column), centerY(last.row), x, y, pathPaint);
                animating |= !drawing;
            }
        }

        for (int row = 0; row < dotCount; row++) {
            for (int column = 0; column < dotCount; column++) {
                int index = pattern.indexOf(new Dot(row, column));
                float radius = dotNormalSize / 2f;
                dotPaint.setColor(normalStateColor);
                if (index >= 0 && showPattern) {
                    // Growth runs from 0 to 1 over dotAnimationDuration: with 10 dp and 24 dp
                    // sizes, 95 ms into the default 190 ms the radius is 5 + 7 × 0.5 = 8.5 dp.
                    float grown = Math.min(1f, (now - selectTimes.get(index)) / (float) Math.max(1, dotAnimationDuration));
                    radius += (dotSelectedSize - dotNormalSize) / 2f * grown;
                    animating |= grown < 1f;
                    dotPaint.setColor(stateColor());
                }
                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
            }
        }
        // Another frame is scheduled only while some animation is unfinished, so an idle view
        // stops redrawing.
        if (animating) postInvalidateOnAnimation();
    }

    /** The dot under (x, y), or null. */
    private Dot hit(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        // The cast truncates toward zero, so a point just outside the padding still maps to index
        // 0; the distance check below decides.
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (column < 0 || row < 0 || column >= dotCount || row >= dotCount) return null;
        // Example: 300 px cells and a 72 px selected size give reach max(36, 105) = 105 px, so a
        // touch must land within 105 px of the centre.
        float reach = Math.max(dotSelectedSize / 2f, Math.min(cellWidth, cellHeight) * 0.35f);
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        return dx * dx + dy * dy <= reach * reach ? new Dot(row, column) : null;
    }

    private void add(Dot dot) {
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int dRow = dot.row - last.row;
            int dColumn = dot.column - last.column;
            // The dots strictly between lie on steps - 1 grid points: (0,0) to (2,2) adds (1,1),
            // (0,0) to (0,2) adds (0,1), and (0,0) to (2,1) adds nothing.
            int steps = gcd(Math.abs(dRow), Math.abs(dColumn));
            for (int i = 1; i < steps; i++) {
                Dot between = new Dot(last.row + dRow / steps * i, last.column + dColumn / steps * i);
                if (!pattern.contains(between)) append(between);
            }
        }
        append(dot);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private void append(Dot dot) {
        pattern.add(dot);
        // The time is stored in the same call as the dot, keeping both lists the same length.
        selectTimes.add(SystemClock.uptimeMillis());
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        // Each listener gets a fresh copy of the pattern so far, which later joins do not change.
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) listener.onProgress(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) listener.onStarted();
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return true;
                // Historical samples from a fast swipe are checked first, in order, so dots
                // crossed between two events are not missed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    Dot dot = hit(event.getHistoricalX(i), event.getHistoricalY(i));
                    if (dot != null && !pattern.contains(dot)) add(dot);
                }
                Dot dot = hit(touchX, touchY);
                if (dot != null && !pattern.contains(dot)) add(dot);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A lift without a drawing in progress, as after a cancel or clearPattern, is
                // ignored.
                if (!drawing) return true;
                drawing = false;
                releaseTime = SystemClock.uptimeMillis();
                invalidate();
                performClick();
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : new ArrayList<>(listeners)) listener.onComplete(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the partial pattern and sends onCleared instead of
                // onComplete.
                clearPattern();
                return true;
            default:
                return true;
        }
    }
}
