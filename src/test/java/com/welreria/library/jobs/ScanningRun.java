package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.view.camera.CameraManager;
import com.welreria.library.view.camera.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** What the scanning jobs share: the scanner the app opens, fed camera frames as the device feeds them. */
abstract class ScanningRun extends StreetParkingRun {

    /** The scanner the app has just asked for a result from, started as the system starts it (camera allowed). */
    protected QRScanActivity openedScanner(HomeActivity activity, String action) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the app opened no scanner", request);
        assertEquals(action, request.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, request.intent).setup().get();
        requests.put(scanner, request.intent);
        return scanner;
    }

    private final java.util.Map<QRScanActivity, Intent> requests = new java.util.HashMap<>();

    /** The camera shows the code to the scanner; the scanner's answer goes back to the app. */
    protected void scan(HomeActivity activity, QRScanActivity scanner, String text) throws Exception {
        showCode(scanner, text);
        waitFor(scanner::isFinishing);
        returnToApp(activity, scanner);
    }

    /** The scanner has finished: the system hands its result to the activity that asked for it. */
    protected void returnToApp(HomeActivity activity, QRScanActivity scanner) {
        shadowOf(activity).receiveResult(requests.remove(scanner), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    /**
     * The device's part of a scan: the preview surface is created, then the camera hands over a
     * frame (NV21) with the code, drawn by zxing's own writer, inside the scanner's framing rectangle.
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

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
