package com.nornebex.videocollaboration.app;

import static com.nornebex.videocollaboration.app.VideoCallTest.join;
import static com.nornebex.videocollaboration.app.VideoCallTest.lastSignal;
import static com.nornebex.videocollaboration.app.VideoCallTest.session;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.common.CXAppConfig;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static boolean status(String key) throws Exception {
        return new JSONObject(lastSignal()[1]).getBoolean(key);
    }

    static int icon(CXMainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static View drawerRow(CXMainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        return list.getAdapter().getView(position, null, list);
    }

    static void feedLocation(CXMainActivity activity) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-111.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takePhotoUploadsJpegWithOrWithoutLocationThenSignals() {
        CXMainActivity activity = join(server, "1234567").get();
        activity.findViewById(R.id.take_photo_button).performClick();
        assertTrue(AppRun.runUntil(() -> "PictureTaken".equals(lastSignal()[0])));
        BackendServer.Upload upload = server.getUploads().get(0);
        assertEquals("photo", upload.kind);
        assertEquals("session-1234567", upload.sessionId);
        assertTrue(upload.fileName.endsWith(".jpg"));
        assertNull(upload.latitude);

        feedLocation(activity);
        activity.findViewById(R.id.take_photo_button).performClick();
        assertTrue(AppRun.runUntil(() -> server.getUploads().size() == 2));
        assertEquals(40.5, server.getUploads().get(1).latitude, 0);
        assertEquals(-111.9, server.getUploads().get(1).longitude, 0);

        server.stop();
        activity.findViewById(R.id.take_photo_button).performClick();
        assertTrue(AppRun.runUntil(() -> activity.getString(R.string.network_issue).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void recordStartsAndStopsArchiveFollowingReplies() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        CXAppConfig config = CXAppConfig.getSharedInstance();
        activity.findViewById(R.id.record_video_button).performClick();
        assertTrue(AppRun.runUntil(() -> config.isRecording()));
        BackendServer.Archive archive = server.getArchives().get(0);
        assertEquals(archive.archiveId, config.getArchiveID());
        assertNull(archive.latitude);
        assertEquals(R.drawable.video_on, icon(activity, R.id.record_video_button));
        assertTrue(status("IsRecording"));

        activity.findViewById(R.id.record_video_button).performClick();
        assertTrue(AppRun.runUntil(() -> !config.isRecording()));
        assertTrue(archive.stopped);
        assertEquals(R.drawable.video_off, icon(activity, R.id.record_video_button));
        assertFalse(status("IsRecording"));

        feedLocation(activity);
        activity.findViewById(R.id.record_video_button).performClick();
        assertTrue(AppRun.runUntil(() -> config.isRecording()));
        assertEquals(40.5, server.getArchives().get(1).latitude, 0);

        config.setArchiveID("unknown");
        activity.findViewById(R.id.record_video_button).performClick();
        assertTrue(AppRun.runUntil(() -> activity.getString(R.string.queue_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("unknown", config.getArchiveID());
        assertTrue(activity.findViewById(R.id.record_video_button).isEnabled());
    }

    @Test
    public void flashOnlyWithFlashAndSwapToFrontCameraTurnsItOff() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        activity.findViewById(R.id.flashlight_button).performClick();
        assertFalse(activity.capturer.isFlashOn());
        assertFalse(status("IsFlashActivated"));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.findViewById(R.id.flashlight_button).performClick();
        assertTrue(activity.capturer.isFlashOn());
        assertTrue(status("IsFlashActivated"));
        assertEquals(R.drawable.flashlight_on, icon(activity, R.id.flashlight_button));

        drawerRow(activity, 1).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.capturer.isFrontCamera());
        assertFalse(activity.capturer.isFlashOn());
        assertFalse(status("IsFlashActivated"));
        assertTrue(status("FrontFacingCameraBeingUsed"));
        assertEquals(R.drawable.flashlight_off, icon(activity, R.id.flashlight_button));

        drawerRow(activity, 1).performClick();
        assertFalse(activity.capturer.isFrontCamera());
        assertFalse(status("FrontFacingCameraBeingUsed"));
    }

    @Test
    public void remoteControlEntryTogglesStoresAndSignalsTheChoice() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        ListView list = activity.findViewById(R.id.left_drawer);
        assertEquals(3, list.getAdapter().getCount());
        for (boolean disabled : new boolean[] {true, false}) {
            drawerRow(activity, 2).performClick();
            assertEquals(disabled, CXAppConfig.getSharedInstance().userDisabledRemoteControl());
            assertEquals(disabled, status("UserDisabledRemoteControl"));
            assertEquals(disabled, activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE).getBoolean("userDisabledRemoteControl", !disabled));
            assertEquals(activity.getString(disabled ? R.string.enable_remote_control : R.string.disable_remote_control),
                    ((TextView) drawerRow(activity, 2).findViewById(R.id.item_text)).getText().toString());
        }
    }

    @Test
    public void noRemoteControlEntryWhenTheSessionDisallowsIt() {
        AppRun.grantPermissionsAndEula();
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1765432");
        activity.findViewById(R.id.button_join).performClick();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(AppRun.runUntil(() -> fragments.findFragmentByTag("fraud_acceptance_dialog_fragment") != null));
        fragments.findFragmentByTag("fraud_acceptance_dialog_fragment").getView().findViewById(R.id.agree_button).performClick();
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().getSessionConnected()));
        assertEquals(2, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void exitAsksThenStopsRecordingAndFlashAndReturnsToCodeScreen() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.findViewById(R.id.flashlight_button).performClick();
        activity.findViewById(R.id.record_video_button).performClick();
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().isRecording()));

        activity.findViewById(R.id.exit_button).performClick();
        assertTrue(AppRun.runUntil(() -> server.getArchives().get(0).stopped && !CXAppConfig.getSharedInstance().isRecording()));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_session), shadowOf(dialog).getMessage().toString());
        assertNotNull(session());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertNull(session());
        assertFalse(activity.capturer.isFlashOn());
        assertFalse(CXAppConfig.getSharedInstance().getFlashActivated());
        assertEquals("", CXAppConfig.getSharedInstance().getConferenceCode());
    }
}
