// Stand-in for the OpenTok SDK's BaseAudioDevice (see Session.java for why): the audio device base a
// custom device extends; only the output mode is kept, as no audio runs here.
package com.opentok.android;

/**
 * Lacks OpenTok's abstract capture and render methods.
 */
public abstract class BaseAudioDevice {
    public enum OutputMode { SpeakerPhone, Handset }

    protected OutputMode outputMode = OutputMode.SpeakerPhone;

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }
}
