/*
 * Applies the session library's output mode and a playback mute to the system AudioManager, which
 * is fetched once in the constructor.
 */
package com.nornebex.videocollaboration.app.util;

import android.content.Context;
import android.media.AudioManager;

import com.opentok.android.BaseAudioDevice;

/**
 * Session audio device that routes the call through the device's AudioManager: the output mode
 * picks speakerphone or handset, and renderer mute silences the call's playback stream.
 */
public class CustomAudioDevice extends BaseAudioDevice {

    private final AudioManager audioManager;

    public CustomAudioDevice(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean setOutputMode(OutputMode mode) {
        // The base class handles the mode first, then the system route follows it.
        super.setOutputMode(mode);
        // Any mode other than SpeakerPhone turns the speakerphone off, which routes audio to the
        // handset.
        audioManager.setSpeakerphoneOn(mode == OutputMode.SpeakerPhone);
        // Always reports success, whatever AudioManager did.
        return true;
    }

    /**
     * Mutes or unmutes the voice-call stream the session's audio plays on. setStreamMute is
     * deprecated but, unlike ADJUST_MUTE, available from API 21; newer platforms map it to
     * adjustStreamVolume.
     */
    @SuppressWarnings("deprecation")
    public void setRendererMute(boolean mute) {
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, mute);
    }
}
