// Stand-in for the OpenTok SDK's PublisherKit (see Session.java for why): drives its video capturer as
// a publisher does (init and start when published, stop when unpublished, stop and destroy when
// destroyed); its view is a plain SurfaceView, as no renderer exists here.
package com.opentok.android;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * Lacks OpenTok's setPublishAudio and setPublishVideo, so nothing here mutes a publisher.
 */
public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private final BaseVideoCapturer capturer;
    private View view;
    PublisherListener listener;

    protected PublisherKit(Context context, BaseVideoCapturer capturer) {
        this.context = context;
        this.capturer = capturer;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        if (view == null) view = new SurfaceView(context);
        return view;
    }

    /** No renderer here, so styles have no effect. */
    public void setStyle(String key, String value) {
    }

    public void destroy() {
        stopCapturing();
        capturer.destroy();
    }

    // Session.publish / unpublish
    void startCapturing() {
        capturer.init();
        capturer.startCapture();
    }

    void stopCapturing() {
        if (capturer.isCaptureStarted()) capturer.stopCapture();
    }
}
