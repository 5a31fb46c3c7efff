package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.view.camera.CameraManager;
import com.welreria.library.view.camera.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

public class QrScanTest extends AppRun {

    @Test
    public void scannerReturnsTheDecodedCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScanActivity.class).setAction(QRScanActivity.ACTION_SCAN_TICKET);
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, intent).setup().get();
        showCode(scanner, "F-1001");
        waitFor(scanner::isFinishing);
        assertEquals("F-1001", shadowOf(scanner).getResultIntent().getStringExtra(QRScanActivity.EXTRA_SCANNED_DATA));
    }

    /**
     * The device's part of a scan: the preview surface is created, then the camera hands the
     * scanner a frame with the code drawn by zxing's own writer inside the framing rectangle.
     */
    static void showCode(CaptureActivity scanner, String text) throws Exception {
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
        CameraManager manager = (CameraManager) field(CaptureActivity.class, "cameraManager").get(scanner);
        Camera camera = (Camera) field(CameraManager.class, "camera").get(manager);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        View view = scanner.findViewById(R.id.viewfinder_view);
        Rect frame = manager.getFramingRect();
        Rect target = new Rect(frame.left * width / view.getWidth(), frame.top * height / view.getHeight(),
                frame.right * width / view.getWidth(), frame.bottom * height / view.getHeight());
        int side = Math.min(target.width(), target.height()) - 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        int left = target.centerX() - side / 2, top = target.centerY() - side / 2;
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (code.get(x, y)) nv21[(top + y) * width + left + x] = 0;
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(nv21);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
