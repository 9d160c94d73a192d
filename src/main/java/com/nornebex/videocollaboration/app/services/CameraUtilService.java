/*
 * Reads a camera's parameters and returns a CameraConfigParams with the supported preview size,
 * frame rate and picture size nearest to the wanted ones. It only reads; nothing is written back
 * to the camera.
 */
package com.nornebex.videocollaboration.app.services;

import android.hardware.Camera;

import com.nornebex.videocollaboration.app.beans.CameraConfigParams;

import java.util.List;

/**
 * Eagerly created singleton that picks, from what a camera supports, the preview size, preview
 * frame rate and picture size closest to the wanted ones.
 */
public class CameraUtilService {

    private static CameraUtilService instance = new CameraUtilService();

    public static CameraUtilService getInstance() {
        return instance;
    }

    private CameraUtilService() {
    }

    /**
     * A size is closest when the sum of its width and height differences is smallest; the first
     * such entry wins. A list the camera does not report leaves the wanted value in place.
     */
    public CameraConfigParams configureCaptureSize(Camera camera, int wantedWidth, int wantedHeight, int wantedFps,
                                                   int wantedPictureWidth, int wantedPictureHeight) {
        // getParameters is called once, and all three lists come from that one copy.
        Camera.Parameters parameters = camera.getParameters();
        CameraConfigParams params = new CameraConfigParams();

        Camera.Size preview = closestSize(parameters.getSupportedPreviewSizes(), wantedWidth, wantedHeight);
        params.mCaptureWidth = preview != null ? preview.width : wantedWidth;
        params.mCaptureHeight = preview != null ? preview.height : wantedHeight;

        params.mCaptureFPS = wantedFps;
        List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
        if (frameRates != null) {
            // Starting at Integer.MAX_VALUE means the first listed rate is always taken before any
            // comparison can reject one.
            int best = Integer.MAX_VALUE;
            for (Integer fps : frameRates) {
                // Strict less-than keeps the first of equally near rates; example: wanted 25 with
                // 24 and 26 listed gives 24.
                if (Math.abs(fps - wantedFps) < best) {
                    best = Math.abs(fps - wantedFps);
                    params.mCaptureFPS = fps;
                }
            }
        }

        Camera.Size picture = closestSize(parameters.getSupportedPictureSizes(), wantedPictureWidth, wantedPictureHeight);
        params.mPictureWidth = picture != null ? picture.width : wantedPictureWidth;
        params.mPictureHeight = picture != null ? picture.height : wantedPictureHeight;

        return params;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes, int wantedWidth, int wantedHeight) {
        // Stays null for a null list, which makes the caller fall back to the wanted size.
        Camera.Size closest = null;
        if (sizes != null) {
            int best = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Example: wanted 1280x720, with 1280x768 (difference 48) and 1024x768 (difference
                // 304) listed, gives 1280x768.
                int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                if (diff < best) {
                    best = diff;
                    closest = size;
                }
            }
        }
        return closest;
    }
}
