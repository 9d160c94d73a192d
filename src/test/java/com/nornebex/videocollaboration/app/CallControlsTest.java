/*
 * Exercises the in-call controls on the video screen: photo, record, flashlight, camera swap,
 * remote-control toggle and exit. Each control is checked against what the test backend recorded
 * as uploads and archives, the shared config, the status values and the control icons. Every test
 * first joins a session by code. Location is fed through the shadow LocationManager part way
 * through, so the same control is checked both with and without a fix. Stopping the server turns
 * the next request into a failure, which shows the error path.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallControlsTest extends CallRun {

    /**
     * Pushes one GPS fix of 40.5, -111.9 into the shadow location manager and then idles. The app
     * has the fix before the next control is tapped, and later uploads and archives are expected
     * to carry these numbers.
     */
    void feedLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-111.9);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /**
     * Returns the result of waiting until the latest toast's text equals the given string
     * resource. A toast with other text, or no toast, keeps it waiting.
     */
    boolean toastShown(int text) {
        return AppRun.runUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void takePhotoUploadsJpegWithOrWithoutLocationThenSignals() {
        join("1234567");
        click(R.id.take_photo_button);
        // The first photo is taken before any fix is fed, so its upload holds the session from the
        // code and a null latitude. The string "photo session-1234567 null" checks all three
        // values at once.
        assertTrue(AppRun.runUntil(() -> "PictureTaken".equals(lastSignal()[0])));
        BackendServer.Upload upload = server.getUploads().get(0);
        assertEquals("photo session-1234567 null", upload.kind + " " + upload.sessionId + " " + upload.latitude);
        assertTrue(upload.fileName.endsWith(".jpg"));

        // After the fix, the second upload carries latitude 40.5 and longitude -111.9.
        feedLocation();
        click(R.id.take_photo_button);
        assertTrue(AppRun.runUntil(() -> server.getUploads().size() == 2));
        assertEquals("40.5,-111.9", server.getUploads().get(1).latitude + "," + server.getUploads().get(1).longitude);

        // With the backend stopped, the third photo ends in the network_issue toast, and the
        // upload count stays at 2.
        server.stop();
        click(R.id.take_photo_button);
        assertTrue(toastShown(R.string.network_issue));
        assertEquals(2, server.getUploads().size());
    }

    @Test
    public void flashAndPhotoBeforeTheCameraIsUpDoNothing() throws Exception {
        enter("1234567");
        // One main-looper task at a time, until the video screen is up and its session not yet connected
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running one task at a time, rather than idling the looper, lets the loop stop as soon as
        // the video fragment is shown. At that point the session has not connected yet and
        // capturer is still null. The wait is capped at 20 seconds of wall-clock time, sleeping 20
        // ms whenever the looper is idle.
        long end = System.currentTimeMillis() + 20000;
        while (!(AppRun.screen(activity) instanceof CXVideoFragment) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        assertNull(activity.capturer);
        // Flash and photo taps made while capturer is null leave no trace. Once the session
        // connects, the flash is off and nothing was uploaded.
        click(R.id.flashlight_button);
        click(R.id.take_photo_button);
        assertTrue(AppRun.runUntil(() -> config().getSessionConnected()));
        assertFalse(activity.capturer.isFlashOn());
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void recordStartsAndStopsArchiveFollowingReplies() throws Exception {
        join("1234567");
        // The first recording starts before any fix, so its archive has a null latitude. The
        // record icon and the IsRecording status follow each backend reply.
        click(R.id.record_video_button);
        assertTrue(AppRun.runUntil(config()::isRecording));
        BackendServer.Archive archive = server.getArchives().get(0);
        assertEquals(archive.archiveId, config().getArchiveID());
        assertNull(archive.latitude);
        assertEquals(R.drawable.video_on, icon(R.id.record_video_button));
        assertTrue(status().getBoolean("IsRecording"));

        click(R.id.record_video_button);
        assertTrue(AppRun.runUntil(() -> !config().isRecording()));
        assertTrue(archive.stopped);
        assertEquals(R.drawable.video_off, icon(R.id.record_video_button));
        assertFalse(status().getBoolean("IsRecording"));

        // Once a fix is fed, the next archive carries latitude 40.5.
        feedLocation();
        click(R.id.record_video_button);
        assertTrue(AppRun.runUntil(config()::isRecording));
        assertEquals(40.5, server.getArchives().get(1).latitude, 0);

        // An archive ID the backend does not know makes the stop request fail. The queue_error
        // toast appears, the ID is kept, and the record button is enabled again.
        config().setArchiveID("unknown");
        click(R.id.record_video_button);
        assertTrue(toastShown(R.string.queue_error));
        assertEquals("unknown", config().getArchiveID());
        assertTrue(activity.findViewById(R.id.record_video_button).isEnabled());
    }

    @Test
    public void flashOnlyWithFlashAndSwapToFrontCameraTurnsItOff() throws Exception {
        join("1234567");
        // Without the camera-flash system feature, the tap leaves the flash off in both the
        // capturer and the status.
        click(R.id.flashlight_button);
        assertFalse(activity.capturer.isFlashOn() || status().getBoolean("IsFlashActivated"));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        click(R.id.flashlight_button);
        assertTrue(activity.capturer.isFlashOn() && status().getBoolean("IsFlashActivated"));
        assertEquals(R.drawable.flashlight_on, icon(R.id.flashlight_button));

        // Drawer row 1 swaps cameras. Moving to the front camera turns the flash off in the
        // capturer, the status and the icon. The second click at row 1 swaps back to the rear
        // camera.
        drawerRow(1).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.capturer.isFrontCamera() && status().getBoolean("FrontFacingCameraBeingUsed"));
        assertFalse(activity.capturer.isFlashOn() || status().getBoolean("IsFlashActivated"));
        assertEquals(R.drawable.flashlight_off, icon(R.id.flashlight_button));

        drawerRow(1).performClick();
        assertFalse(activity.capturer.isFrontCamera() || status().getBoolean("FrontFacingCameraBeingUsed"));
    }

    @Test
    public void remoteControlEntryTogglesStoresAndSignalsTheChoice() throws Exception {
        join("1234567");
        // Three drawer rows are shown when the session allows remote control.
        // noRemoteControlEntryWhenTheSessionDisallowsIt expects two.
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        // The first pass disables remote control and the second enables it again. The preference
        // default is the opposite of the expected value, so a missing key fails the check. The row
        // label always names the opposite action.
        for (boolean disabled : new boolean[] {true, false}) {
            drawerRow(2).performClick();
            assertEquals(disabled, status().getBoolean("UserDisabledRemoteControl"));
            assertEquals(disabled, activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE).getBoolean("userDisabledRemoteControl", !disabled));
            assertEquals(activity.getString(disabled ? R.string.enable_remote_control : R.string.disable_remote_control),
                    ((TextView) drawerRow(2).findViewById(R.id.item_text)).getText().toString());
        }
    }

    @Test
    public void noRemoteControlEntryWhenTheSessionDisallowsIt() {
        // The video screen waits for the fraud agreement. The agree tap in its dialog is needed
        // before the session connects and the drawer can be counted.
        join("1765432"); // asks for the fraud agreement first
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(AppRun.runUntil(() -> fragments.findFragmentByTag("fraud_acceptance_dialog_fragment") != null));
        fragments.findFragmentByTag("fraud_acceptance_dialog_fragment").getView().findViewById(R.id.agree_button).performClick();
        assertTrue(AppRun.runUntil(() -> config().getSessionConnected()));
        assertEquals(2, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void exitAsksThenStopsRecordingAndFlashAndReturnsToCodeScreen() {
        join("1234567");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        click(R.id.flashlight_button);
        click(R.id.record_video_button);
        assertTrue(AppRun.runUntil(config()::isRecording));

        // Tapping exit stops the recording right away, before the confirm dialog is answered. The
        // session still exists until the positive button is pressed.
        click(R.id.exit_button);
        assertTrue(AppRun.runUntil(() -> server.getArchives().get(0).stopped && !config().isRecording()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_session), shadowOf(dialog).getMessage().toString());
        assertNotNull(session());
        // Confirming the dialog drops the session, turns off the flash in both the capturer and
        // the config, clears the conference code and returns to the code screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertNull(session());
        assertFalse(activity.capturer.isFlashOn() || config().getFlashActivated());
        assertEquals("", config().getConferenceCode());
    }
}
