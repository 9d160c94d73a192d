/*
 * Delivers signals and session events straight to the activity, as if they came from the DESK or
 * the VIEWER connection, and checks the resulting camera, recording, PiP, banner and session
 * state. Only signals from DESK are expected to act. Every test joins with 1234567 first. signal()
 * idles after each delivery, so effects can be checked on the next line.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.opentok.android.Connection;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeskAdjusterSignalsTest extends CallRun {

    /**
     * Passes the current session and the sender to onSignalReceived, then idles so any posted work
     * has run.
     */
    void signal(Connection from, String type, String data) {
        activity.onSignalReceived(session(), type, data, from);
        idle();
    }

    @Test
    public void remoteControlSignalsActOnlyFromDeskAdjuster() {
        join("1234567");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // None of the four signals has an effect when sent from VIEWER. The flash stays off even
        // though the flash feature is present, and the session survives SessionEnded.
        for (String type : new String[] {"RemoteToggleFlash", "RemoteTakePicture", "RemoteStartArchive", "SessionEnded"}) {
            signal(VIEWER, type, null);
        }
        assertFalse(activity.capturer.isFlashOn());
        assertNotNull(session());

        signal(DESK, "RemoteToggleFlash", null);
        assertTrue(activity.capturer.isFlashOn());
        signal(DESK, "RemoteTakePicture", null);
        assertTrue(AppRun.runUntil(() -> "PictureTaken".equals(lastSignal()[0])));
        signal(DESK, "RemoteStartArchive", null);
        assertTrue(AppRun.runUntil(config()::isRecording));
        signal(DESK, "RemoteStopArchive", null);
        assertTrue(AppRun.runUntil(() -> !config().isRecording()));
        // One upload and one archive show that each DESK command acted once and that the VIEWER
        // signals created nothing.
        assertEquals(1, server.getUploads().size());
        assertEquals(1, server.getArchives().size());

        // SessionEnded from DESK shows the termination toast, turns the flash off, drops the
        // session, clears the code and returns to the code screen.
        signal(DESK, "SessionEnded", null);
        assertEquals("Your session has been terminated.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.capturer.isFlashOn());
        assertNull(session());
        assertEquals("", config().getConferenceCode());
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
    }

    @Test
    public void webVideoSignalsShowBannerAndWarningForcesPipOff() throws Exception {
        join("1234567");
        // The help overlay is dismissed first. A stream from DESK then shows the adjuster's PiP
        // layout.
        click(R.id.button_dismiss_help);
        activity.onStreamReceived(session(), new Stream("s1", DESK, true));
        assertEquals(View.VISIBLE, visibility(R.id.adjuster_pip_layout));

        // WebVideoDisabled shows the audio-only notice, and WebVideoEnabled hides it again.
        signal(DESK, "WebVideoDisabled", null);
        assertEquals(View.VISIBLE, visibility(R.id.connection_notifications_overlay));
        assertEquals(activity.getString(R.string.transmitting_audio_only), text(R.id.connection_notification_text));
        signal(DESK, "WebVideoEnabled", null);
        assertEquals(View.GONE, visibility(R.id.connection_notifications_overlay));

        // The warning from VIEWER leaves the PiP in place. From DESK it hides the PiP, sets
        // FORCE_OFF, stops subscribing to the adjuster's video, toasts pip_disabled and reports
        // FORCE_OFF in the status.
        signal(VIEWER, "WebVideoDisableWarning", null);
        assertEquals(View.VISIBLE, visibility(R.id.adjuster_pip_layout));
        signal(DESK, "WebVideoDisableWarning", null);
        assertEquals(View.GONE, visibility(R.id.adjuster_pip_layout));
        assertEquals(PipStatus.FORCE_OFF, config().getPipStatus());
        assertFalse(config().getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertEquals(activity.getString(R.string.pip_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals("FORCE_OFF", status().getString("PipStatus"));
    }

    @Test
    public void refreshAndResolutionSignalsRestartTheSession() throws Exception {
        join("1234567");
        drawerRow(1).performClick(); // front camera
        Session first = session();
        // RefreshSession replaces the Session object and reconnects. The front-camera choice from
        // drawer row 1 survives the new session.
        signal(DESK, "RefreshSession", null);
        assertNotSame(first, session());
        assertTrue(config().getSessionConnected());
        assertTrue(activity.capturer.isFrontCamera() && status().getBoolean("FrontFacingCameraBeingUsed"));

        // SetVideoResolution with LOW also leaves the session connected. A frame is produced so
        // the capturer's last frame size can be checked: 320 * 240 is 76800 pixels.
        signal(DESK, "SetVideoResolution", "LOW");
        assertTrue(config().getSessionConnected());
        frame();
        assertEquals(320 * 240, activity.capturer.lastWidth * activity.capturer.lastHeight); // the size nearest 352x288
    }

    @Test
    public void archiveEventsUpdateArchiveIdAndRecordIcon() {
        join("1234567");
        Session first = session();
        // Archive events on the session set and clear the archive ID and switch the record icon
        // between on and off.
        first.archiveStarted("archive-1", "call");
        idle();
        assertEquals("archive-1", config().getArchiveID());
        assertEquals(R.drawable.video_on, icon(R.id.record_video_button));
        first.archiveStopped("archive-1");
        idle();
        assertNull(config().getArchiveID());
        assertEquals(R.drawable.video_off, icon(R.id.record_video_button));

        signal(DESK, "RefreshSession", null);
        first.archiveStarted("archive-2", "call"); // an ended session's events no longer arrive
        idle();
        assertNull(config().getArchiveID());
    }
}
