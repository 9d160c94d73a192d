// Stand-in for the OpenTok SDK's SubscriberKit (see Session.java for why): receives no media; keeps
// whether audio and video are wanted, and its view is a plain SurfaceView.
package com.opentok.android;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);
        void onVideoDisabled(SubscriberKit subscriber, String reason);
        void onVideoDisableWarning(SubscriberKit subscriber);
        void onVideoDisableWarningLifted(SubscriberKit subscriber);
        void onVideoEnabled(SubscriberKit subscriber, String reason);
    }

    private final Context context;
    private final Stream stream;
    private View view;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    SubscriberListener subscriberListener;
    /**
     * Never called here, nor is the subscriber listener's onDisconnected or onError, so no video
     * or loss events reach the app.
     */
    VideoListener videoListener;

    protected SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Only recorded; unlike OpenTok, no audio starts or stops, as no media flows.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public View getView() {
        if (view == null) view = new SurfaceView(context);
        return view;
    }

    /** No renderer here, so styles have no effect. */
    public void setStyle(String key, String value) {
    }
}
