package com.welreria.library.view.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera on the preview surface, hands single preview frames to a handler and
 * cuts the framing rectangle out of them. The framing rectangle is in view coordinates; frames
 * are turned upright first, so the rectangle is only scaled to the frame's size.
 */
public final class CameraManager {

    private final Activity activity;
    private Camera camera;
    private boolean previewing;
    private int rotation;
    private View frameView;
    private Rect framingRect;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * frameView is the view the framing rectangle is given in; it covers the preview.
     */
    public synchronized void openDriver(SurfaceHolder holder, View frameView) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            rotation = displayRotation();
            camera.setDisplayOrientation(rotation);
        }
        camera.setPreviewDisplay(holder);
        this.frameView = frameView;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the NV21 bytes as obj and
     * the frame's width and height as arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    if (data != null && size != null) {
                        handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * The rectangle set by setManualFramingRect, else a centred square of 5/8 of the view's
     * shorter side. Null before the view's size is known.
     */
    public synchronized Rect getFramingRect() {
        int viewWidth = frameView == null ? 0 : frameView.getWidth();
        int viewHeight = frameView == null ? 0 : frameView.getHeight();
        if (framingRect == null && viewWidth > 0 && viewHeight > 0) {
            int side = Math.min(viewWidth, viewHeight) * 5 / 8;
            int left = (viewWidth - side) / 2;
            int top = (viewHeight - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    public synchronized void setManualFramingRect(Rect rect) {
        framingRect = new Rect(rect);
    }

    /**
     * The luminance of the framed part of an NV21 frame, turned upright as the preview shows it.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (rotation == 90 || rotation == 270) {
            data = rotateLuminance(data, width, height, rotation);
            int tmp = width;
            width = height;
            height = tmp;
        } else if (rotation == 180) {
            data = rotateLuminance(rotateLuminance(data, width, height, 90), height, width, 90);
        }
        Rect crop = new Rect(0, 0, width, height);
        Rect frame = getFramingRect();
        int viewWidth = frameView == null ? 0 : frameView.getWidth();
        int viewHeight = frameView == null ? 0 : frameView.getHeight();
        if (frame != null && viewWidth > 0 && viewHeight > 0) {
            Rect scaled = new Rect(frame.left * width / viewWidth, frame.top * height / viewHeight,
                    frame.right * width / viewWidth, frame.bottom * height / viewHeight);
            if (scaled.intersect(crop) && !scaled.isEmpty()) {
                crop = scaled;
            }
        }
        return new PlanarYUVLuminanceSource(data, width, height, crop.left, crop.top,
                crop.width(), crop.height(), false);
    }

    /**
     * Turns the Y plane of a width x height frame clockwise by 90 or 270 degrees.
     */
    private static byte[] rotateLuminance(byte[] data, int width, int height, int degrees) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target = degrees == 90 ? x * height + (height - 1 - y) : (width - 1 - x) * height + y;
                rotated[target] = data[y * width + x];
            }
        }
        return rotated;
    }

    /**
     * The clockwise turn that shows the back camera's image upright on the current display.
     */
    private int displayRotation() {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            return (info.orientation - degrees + 360) % 360;
        } catch (RuntimeException e) {
            return (360 - degrees) % 360;
        }
    }
}
