// Stand-in for the OpenTok SDK's BaseVideoCapturer (see Session.java for why): the capturer contract
// a publisher drives; frames handed to provideByteArrayFrame are counted and the last one kept (a
// copy, since capturers reuse their buffers) so a run can see capture working.
package com.opentok.android;

public abstract class BaseVideoCapturer {
    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    /**
     * Not in OpenTok's class; these fields let a run inspect capture.
     */
    public int frameCount;
    public byte[] lastFrame;
    public int lastFormat, lastWidth, lastHeight, lastRotation;
    public boolean lastMirrorX;

    public abstract void init();
    public abstract int startCapture();
    public abstract int stopCapture();
    public abstract void destroy();
    public abstract boolean isCaptureStarted();
    public abstract CaptureSettings getCaptureSettings();
    public abstract void onPause();
    public abstract void onResume();

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        frameCount++;
        lastFrame = data.clone();
        lastFormat = format;
        lastWidth = width;
        lastHeight = height;
        lastRotation = rotation;
        lastMirrorX = mirrorX;
    }
}
