// Stand-in for the OpenTok SDK's AudioDeviceManager (see Session.java for why): holds the audio device
// sessions created afterwards would use.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static void setAudioDevice(BaseAudioDevice device) {
        // Only stored; no session here reads it.
        audioDevice = device;
    }
}
