package com.nornebex.videocollaboration.app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.beans.CameraConfigParams;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.services.CameraUtilService;
import com.opentok.android.BaseVideoCapturer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends camera preview frames to the OpenTok publisher and takes still JPEGs. Preview data goes
 * into a fixed pool of reused callback buffers.
 */
public class CXCustomVideoCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {
    private static final String LOGTAG = "customer-video-capturer";
    private static final int HIGH_VIDEO_HEIGHT = 720;
    private static final int HIGH_VIDEO_WIDTH = 1280;
    private static final int MEDIUM_VIDEO_HEIGHT = 480;
    private static final int MEDIUM_VIDEO_WIDTH = 640;
    private static final int LOW_VIDEO_HEIGHT = 288;
    private static final int LOW_VIDEO_WIDTH = 352;
    private static final int DEFAULT_PICTURE_HEIGHT = 720;
    private static final int DEFAULT_PICTURE_WIDTH = 1280;
    private static final int DEFAULT_FPS = 15;

    private int mCameraIndex = 0;
    private Camera mCamera;
    private Camera.CameraInfo mCurrentDeviceInfo = null;
    /**
     * Guards isCaptureRunning and mExpectedFrameSize between the camera's preview callback and
     * start/stop.
     */
    public ReentrantLock mPreviewBufferLock = new ReentrantLock();
    private boolean isCaptureStarted = false;
    private boolean isCaptureRunning = false;
    private boolean isFlashOn = false;
    private Display mCurrentDisplay;
    private CXVideoFragment videoFragment;
    private final static CameraUtilService cameraUtilService = CameraUtilService.getInstance();
    private Camera.PictureCallback serviceCallback;

    /**
     * The camera fills only these buffers; each is handed back after its frame is passed on.
     */
    private final int mNumCaptureBuffers = 3;
    private int mExpectedFrameSize = 0;
    private int mPictureWidth = -1;
    private int mPictureHeight = -1;
    private int mCaptureWidth = -1;
    private int mCaptureHeight = -1;
    private int mCaptureFPS = DEFAULT_FPS;
    private SurfaceTexture mSurfaceTexture;

    public CXCustomVideoCapturer(CXVideoFragment videoFragment) {
        super();
        this.videoFragment = videoFragment;
        if (CXAppConfig.getSharedInstance().getFrontFacingCameraBeingUsed()) {
            // If no camera faces the requested way, index 0 is used.
            mCameraIndex = getFrontCameraIndex();
        } else {
            mCameraIndex = getBackCameraIndex();
        }
        mCurrentDisplay = ((WindowManager) videoFragment.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
    /**
     * Start camera to obtain video frames and start sending frames to the OpenTok publisher.
     * @return  <code>0</code> upon successfully starting the video camera;                   <code>-1</code> upon failure
     */
    @Override
    public int startCapture(){
        // A second start without a stop returns -1 and leaves the running preview alone.
        if(isCaptureStarted)
            return -1;
        //initialize the camera with the preferred settings
        configureCaptureSize();
        // configureCaptureSize opens the camera when mCamera is null, so it must run before this
        // line.
        Camera.Parameters cameraParams = mCamera.getParameters();
        cameraParams.setPictureSize(mPictureWidth, mPictureHeight);
        if ( cameraParams.getSupportedPictureFormats().contains(ImageFormat.JPEG) ){
            cameraParams.setPictureFormat( ImageFormat.JPEG );
        }
        if ( cameraParams.getSupportedPreviewFormats().contains(ImageFormat.NV21) ){
            cameraParams.setPreviewFormat(ImageFormat.NV21);
        }
        cameraParams.setPreviewSize(mCaptureWidth, mCaptureHeight);
        cameraParams.setPreviewFrameRate(mCaptureFPS);
        // Set the camera parameters to continuous video focus if supported
        if ( cameraParams.getSupportedFocusModes().contains(Camera.Parameters.
                FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // The torch is skipped whenever the config says the front camera is in use.
        if (isFlashOn && !CXAppConfig.getSharedInstance().getFrontFacingCameraBeingUsed()) {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        try {
            mCamera.setParameters(cameraParams);
        } catch (RuntimeException exception) {
            Log.e(LOGTAG, "setParameters failed", exception);
            // isCaptureStarted stays false here, so a later startCapture can retry.
            return -1;
        }
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.YCbCr_420_SP, pixelFormat);
        // NV21 uses 12 bits per pixel. 640x480 gives 640*480*12/8 = 460800 bytes. This is also the
        // only frame length onPreviewFrame accepts.
        int bufSize =  mCaptureWidth * mCaptureHeight *
                pixelFormat.bitsPerPixel / 8;
        for (int i = 0; i < mNumCaptureBuffers; i++)
        {
            mCamera.addCallbackBuffer(new byte[bufSize]);
        }
        try {
            // dummy texture so the preview runs without a visible surface; the last start's one is
            // released first
            if (mSurfaceTexture != null)
                mSurfaceTexture.release();
            mSurfaceTexture = new SurfaceTexture(42);
            mCamera.setPreviewTexture(mSurfaceTexture);
        }catch (Exception e ) {
            e.printStackTrace();
        }
        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.startPreview();

        //preview started, raise the flag
        mPreviewBufferLock.lock();
        // Size and flag are set together under the lock, so onPreviewFrame never sees capture
        // running with an old size.
        mExpectedFrameSize = bufSize;
        isCaptureRunning = true;
        mPreviewBufferLock.unlock();
        isCaptureStarted = true;
        return 0;
    }

    /**
     * Stop camera.
     * @return  <code>0</code> upon successfully stopping the video camera;                   <code>-1</code> upon failure
     */
    @Override
    public int stopCapture(){
        // Only the preview stops; the camera stays open until destroy. Frames arriving after the
        // flag is cleared are dropped.
        mPreviewBufferLock.lock();
        try{
            if (isCaptureRunning) {
                isCaptureRunning = false;
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
            }
        } catch(RuntimeException exception){
            Log.e(LOGTAG, "Failed to stop camera", exception);
            mPreviewBufferLock.unlock();
            // On failure isCaptureStarted stays true.
            return -1;
        }
        mPreviewBufferLock.unlock();
        isCaptureStarted = false;
        return 0;
    }

    /**
     * Release camera resources.
     */
    @Override
    public void destroy()
    {
        try
        {
            // After the first release a second destroy does nothing.
            if (mCamera == null)
                return;
            stopCapture();
            mCamera.release();
            mCamera = null;
        } catch (Exception exception) {
            Log.e(LOGTAG,  "Failed to release camera", exception);
        }
    }

    /**
     *Check if video capture started.
     * @return  <code>true</code> if yes, else <code>false</code>
     */
    @Override
    public boolean isCaptureStarted() {
        return isCaptureStarted;
    }

    /**
     *Return properties on which the CXCustomVideoCapturer was initialized.
     */
    @Override
    public CaptureSettings getCaptureSettings() {
        // This can open the camera before init has run.
        configureCaptureSize();
        CaptureSettings cs = new CaptureSettings();
        cs.fps = mCaptureFPS;
        cs.width = mCaptureWidth;
        cs.height = mCaptureHeight;
        //setting the video frame to the one that will be obtained by the camera.
        cs.format = 1;
        cs.expectedDelay = 0;
        return cs;
    }

    /**
     * Return camera rotation bias provided by the CameraInfo class.
     * @return An int that is the bias of the camera.
     */
    private int getNaturalCameraOrientation() {
        int rotation = 0;
        if (mCurrentDeviceInfo != null) {
            rotation = mCurrentDeviceInfo.orientation;
        }
        return rotation;
    }

    /**
     * Check if we are using certain camera.
     * @return boolean True if we are using the front based camera.
     */
    public boolean isFrontCamera(){
        boolean ret = false;
        if (mCurrentDeviceInfo != null) {
            ret = (mCurrentDeviceInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return ret;
    }

    /**
     * Return the index of the camera in use.
     * @return An int that is the index of the camera.
     */
    public int getCameraIndex() {return mCameraIndex;}

    /**
     *Swap between front/back camera
     */
    public void swapCamera() {
        // The index cycles through every camera, not just front and back; with three cameras,
        // index 2 wraps to 0.
        mCameraIndex = (mCameraIndex + 1) % Camera.getNumberOfCameras();
        // Read before stopCapture clears it, so the preview restarts on the new camera.
        boolean wasCaptureStarted = isCaptureStarted;

        if (mCamera != null) {
            stopCapture();
            mCamera.release();
            mCamera = null;
        }
        mCamera = Camera.open(mCameraIndex);
        mCurrentDeviceInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, mCurrentDeviceInfo);

        if (wasCaptureStarted) {
            startCapture();
        }
    }

    /**
     * Toggle between on/off camera flash.
     * @return the status of flash
     */
    public boolean toggleFlash(Context context) {
        // Without flash hardware or an open camera, nothing changes and the current state is
        // returned.
        if ( context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mCamera != null )
        {
            isFlashOn = !isFlashOn;
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH: Camera.Parameters.FLASH_MODE_OFF);
            try {
                mCamera.setParameters(p);
            } catch ( Exception e ) {
                // If the parameters are rejected, the camera is reopened and capture restarted.
                // isFlashOn keeps its new value, so startCapture applies the torch; if the torch
                // is rejected again, the flash goes back and capture restarts without it. A
                // failure during this is rethrown unchecked.
                try {
                    boolean wasCaptureStarted = isCaptureStarted;

                    if (mCamera != null) {
                        stopCapture();
                        mCamera.release();
                    }

                    mCamera = Camera.open(mCameraIndex);
                    mCurrentDeviceInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(mCameraIndex, mCurrentDeviceInfo);

                    if (wasCaptureStarted && startCapture() != 0) {
                        isFlashOn = !isFlashOn;
                        startCapture();
                    }
                } catch ( Exception ex ) {
                    throw new RuntimeException( ex );
                }
            }
        }

        return isFlashOn;
    }

    /**
     * Return the status of Flash
     * @return boolean the status of flash
     */
    public boolean isFlashOn() {
        return isFlashOn;
    }

    /**
     * Compensating the rotation to ensure the image is displayed properly on the local (sending)
     * side.
     */
    private int compensateCameraRotation(int uiRotation) {
        // Display rotation is mapped to degrees. Example: back camera with orientation 90 at
        // ROTATION_90 gives (90+270)%360 = 0. Front camera with orientation 270 at ROTATION_90
        // uses the inverse 90, giving (270+90)%360 = 0.
        int rotation = 0;
        switch (uiRotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 270;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 90;
                break;
        }
        int cameraRotationOffset = getNaturalCameraOrientation();
        int inverseRotation = ((360 - rotation) % 360);
        return (cameraRotationOffset + (isFrontCamera() ? inverseRotation : rotation)) % 360;
    }

    /**
     * Get back camera index.
     * @return An int that is the index of the back camera.
     */
    private static int  getBackCameraIndex() {
        // Returns 0 when no back camera exists.
        int cameraId = 0;
        Camera.CameraInfo cameraInfo = null;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Get front camera index.
     * @return An int that is the index of the front camera.
     */
    private static int getFrontCameraIndex() {
        int cameraId = 0;
        Camera.CameraInfo cameraInfo = null;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    private void configureCaptureSize() {
        int wantedVideoHeight = LOW_VIDEO_HEIGHT;
        int wantedVideoWidth = LOW_VIDEO_WIDTH;
        switch (CXAppConfig.getSharedInstance().getVideoResolution()) {
            case MEDIUM:
                wantedVideoHeight = MEDIUM_VIDEO_HEIGHT;
                wantedVideoWidth = MEDIUM_VIDEO_WIDTH;
                break;
            case HIGH:
                wantedVideoHeight = HIGH_VIDEO_HEIGHT;
                wantedVideoWidth = HIGH_VIDEO_WIDTH;
                break;
            default:
                wantedVideoHeight = LOW_VIDEO_HEIGHT;
                wantedVideoWidth = LOW_VIDEO_WIDTH;
        }
        // The camera is opened lazily, so callers reaching this before init still get a camera.
        if (mCamera == null) {
            mCamera = Camera.open(mCameraIndex);
        }
        // CameraUtilService decides the sizes and frame rate actually used; all five fields are
        // overwritten by its result.
        CameraConfigParams cameraConfigParams = cameraUtilService.configureCaptureSize(mCamera, wantedVideoWidth, wantedVideoHeight, DEFAULT_FPS, DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
        mCaptureFPS = cameraConfigParams.mCaptureFPS;
        mCaptureWidth = cameraConfigParams.mCaptureWidth;
        mCaptureHeight = cameraConfigParams.mCaptureHeight;
        mPictureWidth = cameraConfigParams.mPictureWidth;
        mPictureHeight = cameraConfigParams.mPictureHeight;
    }
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void init() {
        // An open camera is reused, but its info is always refreshed so isFrontCamera and rotation
        // match mCameraIndex.
        if (mCamera == null) {
            mCamera = Camera.open(mCameraIndex);
        }
        mCurrentDeviceInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, mCurrentDeviceInfo);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mPreviewBufferLock.lock();
        if (isCaptureRunning) {
            // A frame is passed on, and its buffer returned, only while capture runs and its
            // length matches the size computed in startCapture.
            if (data.length == mExpectedFrameSize) {
                int rotation = compensateCameraRotation(mCurrentDisplay.getRotation());
                provideByteArrayFrame(data, 1, mCaptureWidth, mCaptureHeight,
                        rotation, isFrontCamera());
                // Returning the buffer keeps the pool circulating; preview callbacks stop once
                // every buffer is held.
                camera.addCallbackBuffer(data);
            }
        }
        mPreviewBufferLock.unlock();
    }

    public void takePicture() {
        if (mCamera != null) {
            // Only the JPEG callback is set; shutter and raw are not requested.
            mCamera.takePicture(null, null, jpegPictureCallback);
        }
    }

    /**
     * After each picture the camera is released, reopened and the preview restarted, because the
     * Camera API stops the preview after takePicture. serviceCallback must be registered before
     * takePicture.
     */
    private Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            serviceCallback.onPictureTaken(data, camera);
            stopCapture();
            destroy();
            init();
            startCapture();
        }

    };

    public void registerServiceCallback(Camera.PictureCallback callback) {
        this.serviceCallback = callback;
    }
}
