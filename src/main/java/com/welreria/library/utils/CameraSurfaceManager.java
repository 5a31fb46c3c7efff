/*
 * A SurfaceView that drives the back camera through the surface lifecycle. surfaceCreated opens
 * the camera, picks a focus mode and a shared preview and picture size, and starts the preview;
 * surfaceChanged restarts it and surfaceDestroyed stops it, while releasing the camera is left to
 * releaseCameraAndPreview. The orientation computed when the camera opens is applied both to the
 * display and to pictures delivered through takePicture. Two-finger moves change the zoom, and the
 * static getBitmap decodes picture bytes with a sample size picked from the camera's supported
 * sizes.
 */
package com.welreria.library.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvero.utilslib.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CameraSurfaceManager extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "CameraManager";

    SurfaceHolder mSurfaceHolder;
    List<Camera.Size> mSupportedPreviewSizes;
    List<Camera.Size> mSupportedPicturesSizes;
    Camera mCamera;
    /**
     * Holds the finger spacing from the previous pinch event, used to tell zooming in from zooming
     * out.
     */
    float mDist = 0;
    boolean mCameraIsOpen = false;
    Activity mActivity;
    /**
     * Degrees applied to the preview and to captured pictures, set when the camera opens.
     */
    private int resultOrientation = 0;
    /**
     * Index into mSupportedPreviewSizes of the size used for both preview and pictures.
     */
    private int mResolution = 0;


    public static Bitmap getBitmap(byte[] image_data, Camera camera_data)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inMutable = true;

        Camera.Size best_size = null;
        int maxwidth = 1280;
        int maxheight = 720;
        // Keeps the largest supported size within 1280x720. A size replaces the current pick only
        // if both its width and its height are larger.
        for(Camera.Size s : camera_data.getParameters().getSupportedPictureSizes()){
            if(s.width <= maxwidth && s.height<=maxheight){
                if(best_size==null || (s.width>best_size.width && s.height>best_size.height)){
                    best_size = s;
                }
            }
        }
        if(best_size != null)
        {
            final float sample = 1024f*1000f;
            // Width times height over 1,024,000. For 1280x720 that is 0.9, which picks a sample
            // size of 2.
            final float camera_megapixels = ((float)best_size.width * (float)best_size.height) / sample;
            if(camera_megapixels > 4.0f)
                options.inSampleSize = 3;
            else if(camera_megapixels > 0.75f)
                options.inSampleSize = 2;
            else
                options.inSampleSize = 1;
        }
        else
            options.inSampleSize = 1;
        /* Bitmap for the buffer - ignored on some tablets: */
        Bitmap src_bitmap = null;
        try{
            src_bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
        }catch (Exception e){
            return  null;
        }

        return src_bitmap;
    }

    public CameraSurfaceManager(Activity context) {
        super(context);

        mSurfaceHolder = getHolder();
        // Registering this view as the callback lets the surface lifecycle open and stop the
        // camera.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mActivity = context;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(mCameraIsOpen && mCamera!=null) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCameraIsOpen = safeCameraOpen();
        if(mCameraIsOpen) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> FocusModes = parameters.getSupportedFocusModes();
                if(FocusModes!=null) {
                    // Prefers continuous picture focus, then EDOF, then auto. If none is
                    // supported, the camera keeps its current mode.
                    if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                    } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
                mSupportedPicturesSizes = parameters.getSupportedPictureSizes();

                mResolution = 0;

                int nbPictureSize;

                // Picks the first preview size at least 1280 wide that is also a supported picture
                // size; setting i and j past their ends, plus the break, leaves both loops. For
                // preview sizes [1920x1080, 1280x720] and picture sizes [1280x720], index 1 is
                // chosen. With no match, index 0 is used.
                for(int i = 0; i< mSupportedPreviewSizes.size(); i++)
                {
                    Camera.Size pictureSize = mSupportedPreviewSizes.get(i);
                    if(pictureSize.width >= 1280)
                    {
                        nbPictureSize = mSupportedPicturesSizes.size();
                        for(int j = 0; j < nbPictureSize; j++)
                        {
                            Camera.Size previewSize = mSupportedPicturesSizes.get(j);
                            if(previewSize.width == pictureSize.width && previewSize.height == pictureSize.height)
                            {
                                mResolution = i;
                                i = mSupportedPreviewSizes.size()+1;
                                j = mSupportedPicturesSizes.size()+1;
                                break;
                            }
                        }
                    }
                }

                Camera.Size ChoosenResolution = mSupportedPreviewSizes.get(mResolution);

                parameters.setPreviewSize(ChoosenResolution.width, ChoosenResolution.height);
                parameters.setPictureSize(ChoosenResolution.width, ChoosenResolution.height);

                try {
                    mCamera.setParameters(parameters);
                }
                catch (Exception e){
                    // If the camera rejects the shared size, only the picture size falls back to
                    // the first supported one. A second failure reaches the outer catch, and the
                    // preview is not started.
                    ChoosenResolution = mSupportedPicturesSizes.get(0);
                    parameters.setPictureSize(ChoosenResolution.width, ChoosenResolution.height);
                    mCamera.setParameters(parameters);
                }

                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Take care of releasing the Camera in your activity.
        if(mCamera!=null) {
            try {
                // Stops the preview only; the Camera stays open until releaseCameraAndPreview
                // runs.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                ;
            }
        }
    }

    public Camera getCamera(){
        return mCamera;
    }

    public void releaseCameraAndPreview() {
        if (mCamera != null) {
            // Releasing frees the camera for other apps and for the next safeCameraOpen. Setting
            // it to null marks it as gone for the null checks in this class.
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean cameraIsOpen(){
        return mCameraIsOpen;
    }

    private Camera.PictureCallback mJpgCallback;

    /**
     * Stores the caller's callback before capture because mPicture forwards to it. Failures such
     * as having no open camera are ignored, and the callback is then never called.
     */
    public void takePicture(Camera.PictureCallback jpegHandler) {
        try {
            mJpgCallback = jpegHandler;
            // mPicture goes in the JPEG slot, so it receives compressed picture data.
            mCamera.takePicture(null, null, mPicture);
        }
        catch (Exception e) {
        }
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            data = getCameraPicture(data);
            mJpgCallback.onPictureTaken(data, camera);
        }
    };

    private byte[] getCameraPicture(byte[] bytes) {

        // With no rotation, the camera's bytes are returned as they are. Otherwise the picture is
        // decoded, scaled to 1280x720 without keeping its aspect, rotated by resultOrientation and
        // re-encoded as PNG, so the output format depends on the orientation.
        if(resultOrientation ==0)
            return bytes;
        // convertir byte[] a Bitmap
        Bitmap bitmap= BitmapFactory.decodeByteArray(bytes, 0,bytes.length);
        bitmap=Bitmap.createScaledBitmap(bitmap,1280,720,false);
        Matrix matrix = new Matrix();
        matrix.postRotate(resultOrientation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        bytes = stream.toByteArray();

        return bytes;
    }

    private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Example: a back camera mounted at 90 with the display at ROTATION_0 gives (90 - 0 + 360)
        // % 360 = 90. A front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0,
        // then (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            resultOrientation = (info.orientation + degrees) % 360;
            resultOrientation = (360 - resultOrientation) % 360;  // compensate the mirror
        } else {  // back-facing
            resultOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(resultOrientation);
    }

    private boolean safeCameraOpen() {
        boolean qOpened = false;

        try {
            // Releases any camera this view still holds before opening, so a repeated
            // surfaceCreated doesn't try to open a camera it already holds.
            releaseCameraAndPreview();
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            qOpened = (mCamera != null);
            if(qOpened) {
                setCameraDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
            }
        } catch (Exception e) {
            // Camera.open throws when the camera is unavailable; the error is logged and the
            // camera is reported as not opened.
            Log.e(TAG, e.getMessage());
        }

        return qOpened;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mCamera!=null) {
            Camera.Parameters params = mCamera.getParameters();
            int action = event.getActionMasked();


            if (event.getPointerCount() > 1) {
               if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // A second finger landing sets the starting spacing for the next move.
                    mDist = getFingerSpacing(event);
                } else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                    mCamera.cancelAutoFocus();
                    handleZoom(event, params);
                }
            }
        }
        return true;
    }

    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);
        // Zoom changes by about a thirtieth of its range per move, with a minimum of 1. With
        // maxZoom 99 the step is 3, so from 97 a zoom-in stays at 97 instead of passing the
        // maximum.
        int step = Math.max(1, maxZoom/30);
        if (newDist > mDist) {
            //zoom in
            if (zoom + step <= maxZoom)
                zoom+=step;
        } else if (newDist < mDist) {
            //zoom out
            if (zoom - step >= 0)
                zoom-=step;

        }
        // Comparing against the last event, not the pinch start, makes each move a single step.
        mDist = newDist;
        params.setZoom(zoom);
        mCamera.setParameters(params);
    }

    public void resetZoom() {
        if(mCamera!=null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(0);
            mCamera.setParameters(params);
        }
    }

    /**
     * Turns the torch off and stops the preview, for a screen that hides the camera.
     */
    public void stopPreview() {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                }
                mCamera.stopPreview();
            }
            catch (Exception ex) {
                // Errors are reported as non-fatal instead of thrown, so callers need no try
                // block.
                Log.reportNonFatalException(ex);
            }
        }
    }

    /** Determine the space between the first two fingers */
    private float getFingerSpacing(MotionEvent event) {
        // Uses pointers 0 and 1, so at least two pointers must be down, which onTouchEvent checks.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
}
