package com.welreria.library.view.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.telvero.utilslib.Log;
import com.welreria.library.R;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Barcode scanner screen: the camera preview shows in preview_view, viewfinder_view frames the
 * scan area, and preview frames are decoded with zxing until one holds a code of decodeFormats
 * (all formats zxing reads while it is empty). The result goes to handleDecode; scanning stays
 * paused until the handler gets R.id.restart_preview. Without the camera permission it is asked
 * for in onCreate with request code 1, and the screen stays without a preview until it is
 * created again with the permission.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "CaptureActivity";

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    protected ViewfinderView viewfinderView;
    protected CameraManager cameraManager;
    protected CaptureActivityHandler handler;
    protected Collection<BarcodeFormat> decodeFormats;

    private boolean hasSurface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_camera_preview);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        hasSurface = false;

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        cameraManager = new CameraManager(this);
        viewfinderView.setCameraManager(cameraManager);
        handler = null;

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Called on the main thread with a decoded code and the framed part of its frame in grey.
     * Subclasses take the result from here.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder, viewfinderView);
            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats, cameraManager);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera could not be opened: " + e.getMessage());
        }
    }
}
