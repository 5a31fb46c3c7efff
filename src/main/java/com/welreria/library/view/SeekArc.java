package com.welreria.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welreria.library.utils.FlavourUtils;

/**
 * A circular seek bar (the parking time wheel): a ring with a progress arc that starts at the top
 * and runs clockwise to a thumb, moved by dragging round the ring.
 *
 * One turn of the ring has max positions. totalMax may be larger than max: the wheel then keeps
 * counting on further turns, so totalProgress (0 .. totalMax) is the whole count, progress
 * (1 .. max, 0 only when totalProgress is 0) the position on the current turn, and the turn the
 * number of full turns before it. A drag moves by the shorter way round, so the count never jumps
 * from the end of one turn to the start of the same one, and stops at 0 and at totalMax.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        /**
         * @param progressmDates the number of full turns before the current one
         */
        void onProgressChanged(SeekArc seekArc, int progress, int progressmDates, int max, int totalProgress, int totalMax,
                               boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int PROGRESS_COLOR = 0xFF2196F3;
    private static final int[] RAINBOW_COLORS = {
            0xFF2196F3, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFFF44336, 0xFF9C27B0, 0xFF2196F3};

    private int max = 100;
    private int totalMax = 100;
    private int totalProgress = 0;
    private boolean rainbowColorsFullMode = false;
    private boolean joinPoints = false;

    private OnSeekArcChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF arcRect = new RectF();
    private float centerX, centerY, radius;
    private final float strokeWidth;
    private final float thumbRadius;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokeWidth = dp(12);
        thumbRadius = dp(14);

        int trackColor;
        try {
            trackColor = getResources().getColor(FlavourUtils.getSeekArcProgressBgColor());
        } catch (Resources.NotFoundException e) {
            trackColor = Color.LTGRAY;
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);
        trackPaint.setAlpha(90);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);

        pointPaint.setColor(Color.WHITE);

        thumbPaint.setColor(Color.WHITE);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(dp(3));
        thumbBorderPaint.setColor(PROGRESS_COLOR);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        listener = l;
    }

    /**
     * True: the arc takes its colours from a rainbow laid over the whole ring, so a position
     * always has the same colour. False: one colour.
     */
    public void setRainbowColorsFullMode(boolean fullMode) {
        rainbowColorsFullMode = fullMode;
        updateShader();
        invalidate();
    }

    /**
     * True: a point marks each of the max positions on the ring, and the arc joins them.
     */
    public void setJoinPoints(boolean join) {
        joinPoints = join;
        invalidate();
    }

    /**
     * Positions on one turn of the ring (at least 1).
     */
    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setTotalMax(int totalMax) {
        this.totalMax = Math.max(0, totalMax);
        if (totalProgress > this.totalMax) {
            updateTotalProgress(this.totalMax, false);
        }
        invalidate();
    }

    public void setTotalProgress(int totalProgress) {
        updateTotalProgress(totalProgress, false);
    }

    private int turn() {
        return totalProgress == 0 ? 0 : (totalProgress - 1) / max;
    }

    private void updateTotalProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(totalMax, value));
        boolean changed = value != totalProgress;
        totalProgress = value;
        invalidate();
        if (listener != null && (changed || !fromUser)) {
            int turn = turn();
            listener.onProgressChanged(this, totalProgress - turn * max, turn, max, totalProgress, totalMax, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dp(240);
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getPaddingLeft(), top = getPaddingTop();
        int width = w - left - getPaddingRight();
        int height = h - top - getPaddingBottom();
        centerX = left + width / 2f;
        centerY = top + height / 2f;
        radius = Math.max(0, Math.min(width, height) / 2f - thumbRadius - dp(2));
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        updateShader();
    }

    private void updateShader() {
        if (rainbowColorsFullMode && radius > 0) {
            SweepGradient gradient = new SweepGradient(centerX, centerY, RAINBOW_COLORS, null);
            Matrix rotation = new Matrix();
            rotation.setRotate(-90, centerX, centerY);
            gradient.setLocalMatrix(rotation);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setShader(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            return;
        }

        canvas.drawCircle(centerX, centerY, radius, trackPaint);

        int turn = turn();
        float sweep = 360f * (totalProgress - turn * max) / max;
        if (turn > 0) {
            // Earlier turns are complete: the whole ring, a little lighter.
            progressPaint.setAlpha(110);
            canvas.drawCircle(centerX, centerY, radius, progressPaint);
            progressPaint.setAlpha(255);
        }
        if (sweep > 0) {
            canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        }

        if (joinPoints && max <= 120) {
            float pointRadius = strokeWidth / 5;
            for (int i = 0; i < max; i++) {
                double angle = Math.toRadians(360.0 * i / max);
                canvas.drawCircle(centerX + (float) (radius * Math.sin(angle)),
                        centerY - (float) (radius * Math.cos(angle)), pointRadius, pointPaint);
            }
        }

        double thumbAngle = Math.toRadians(sweep);
        float thumbX = centerX + (float) (radius * Math.sin(thumbAngle));
        float thumbY = centerY - (float) (radius * Math.cos(thumbAngle));
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(event.getX(), event.getY(), false);
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY(), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Turns a touch point into the nearest position on the ring and moves there the shorter way
     * round. Touches near the centre, where the angle is unsteady, are ignored, and so are drag
     * moves more than a quarter turn away from the thumb (the finger went on past 0 or totalMax),
     * until the finger comes back to it.
     */
    private void moveTo(float x, float y, boolean dragging) {
        float dx = x - centerX, dy = centerY - y;
        if (Math.hypot(dx, dy) < radius / 4) {
            return;
        }
        double angle = Math.toDegrees(Math.atan2(dx, dy));
        if (angle < 0) {
            angle += 360;
        }
        int target = (int) Math.round(angle / 360.0 * max) % max;
        int delta = target - totalProgress % max;
        if (delta > max / 2) {
            delta -= max;
        } else if (delta < -max / 2) {
            delta += max;
        }
        if (dragging && Math.abs(delta) > Math.max(1, max / 4)) {
            return;
        }
        updateTotalProgress(totalProgress + delta, true);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
