/*
 * Redrawn whenever a setter changes what it shows. Each draw reads the framing rectangle from the
 * CameraManager, so nothing appears until a manager is set and the view has a size. With the scan
 * line on, every draw moves the line and schedules a redraw of just the frame area 40 ms later,
 * which keeps the line sweeping.
 */
package com.welreria.library.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welreria.library.R;

/**
 * Drawn over the camera preview: darkens everything outside the framing rectangle and, as set,
 * outlines the rectangle, sweeps a scan line through it and writes a hint below it.
 */
public final class ViewfinderView extends View {

    /**
     * Black with alpha 0x99, so the preview stays visible but dimmed outside the frame.
     */
    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = Color.WHITE;
    private static final int SCAN_LINE_COLOR = Color.RED;
    private static final long ANIMATION_DELAY = 40L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private boolean drawBoundingFrame = true;
    private boolean drawLabels = true;
    private boolean drawScanLine = true;
    private int scanLinePosition;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    public void setDrawBoundingFrame(boolean drawBoundingFrame) {
        this.drawBoundingFrame = drawBoundingFrame;
        invalidate();
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
        invalidate();
    }

    public void setDrawScanLine(boolean drawScanLine) {
        this.drawScanLine = drawScanLine;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Null while the manager is unset or the view's size is not yet known; then nothing is
        // drawn and no redraw is scheduled from here.
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands cover everything but the frame: full-width strips above and below it, and the
        // strips to its left and right between its top and bottom.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (drawBoundingFrame) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(FRAME_COLOR);
            canvas.drawRect(frame, paint);
        }

        if (drawLabels) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(FRAME_COLOR);
            paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits two text heights under the frame; at a scaled density of 2 the
            // text is 32 px, so the baseline is 64 px below.
            canvas.drawText(getContext().getString(R.string.capture_hint_frame_the_code), frame.centerX(),
                    frame.bottom + paint.getTextSize() * 2, paint);
        }

        if (drawScanLine && frame.height() > 0) {
            // Moves 6 px per draw and wraps inside the frame: with a frame 400 px tall, 396
            // becomes 2.
            scanLinePosition = (scanLinePosition + 6) % frame.height();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SCAN_LINE_COLOR);
            int y = frame.top + scanLinePosition;
            canvas.drawRect(frame.left + 2, y - 1, frame.right - 2, y + 1, paint);
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
