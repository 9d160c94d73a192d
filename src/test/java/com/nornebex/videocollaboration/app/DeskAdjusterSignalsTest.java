package com.nornebex.videocollaboration.app;

import static com.nornebex.videocollaboration.app.CallControlsTest.drawerRow;
import static com.nornebex.videocollaboration.app.CallControlsTest.icon;
import static com.nornebex.videocollaboration.app.VideoCallTest.DESK;
import static com.nornebex.videocollaboration.app.VideoCallTest.join;
import static com.nornebex.videocollaboration.app.VideoCallTest.lastSignal;
import static com.nornebex.videocollaboration.app.VideoCallTest.session;
import static com.nornebex.videocollaboration.app.VideoCallTest.visibility;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.opentok.android.Connection;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeskAdjusterSignalsTest {
    private static final Connection VIEWER = new Connection("viewer", "{\"userType\":\"viewer\"}");
    private BackendServer server;
    private CXMainActivity activity;

    @Before
    public void joinCall() throws Exception {
        server = AppRun.backend();
        activity = join(server, "1234567").get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signal(Connection from, String type, String data) {
        activity.onSignalReceived(session(), type, data, from);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteControlSignalsOnlyFromDeskAdjuster() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CXAppConfig config = CXAppConfig.getSharedInstance();
        for (String type : new String[] {"RemoteToggleFlash", "RemoteTakePicture", "RemoteStartArchive", "SessionEnded"}) {
            signal(VIEWER, type, null);
        }
        assertFalse(activity.capturer.isFlashOn());
        assertTrue(AppRun.runUntil(() -> true));
        assertTrue(server.getUploads().isEmpty() && server.getArchives().isEmpty());
        assertNotNull(session());

        signal(DESK, "RemoteToggleFlash", null);
        assertTrue(activity.capturer.isFlashOn());
        signal(DESK, "RemoteTakePicture", null);
        assertTrue(AppRun.runUntil(() -> "PictureTaken".equals(lastSignal()[0])));
        signal(DESK, "RemoteStartArchive", null);
        assertTrue(AppRun.runUntil(config::isRecording));
        signal(DESK, "RemoteStopArchive", null);
        assertTrue(AppRun.runUntil(() -> !config.isRecording()));
        assertTrue(server.getArchives().get(0).stopped);

        signal(DESK, "SessionEnded", null);
        assertEquals("Your session has been terminated.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.capturer.isFlashOn());
        assertNull(session());
        assertEquals("", config.getConferenceCode());
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
    }

    @Test
    public void webVideoSignalsShowBannerAndWarningForcesPipOff() throws Exception {
        activity.findViewById(R.id.button_dismiss_help).performClick();
        activity.onStreamReceived(session(), new Stream("s1", DESK, true));
        assertEquals(View.VISIBLE, visibility(activity, R.id.adjuster_pip_layout));

        signal(DESK, "WebVideoDisabled", null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.connection_notifications_overlay));
        assertEquals(activity.getString(R.string.transmitting_audio_only),
                ((TextView) activity.findViewById(R.id.connection_notification_text)).getText().toString());
        signal(DESK, "WebVideoEnabled", null);
        assertEquals(View.GONE, visibility(activity, R.id.connection_notifications_overlay));

        signal(VIEWER, "WebVideoDisableWarning", null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.adjuster_pip_layout));
        signal(DESK, "WebVideoDisableWarning", null);
        assertEquals(View.GONE, visibility(activity, R.id.adjuster_pip_layout));
        assertEquals(PipStatus.FORCE_OFF, CXAppConfig.getSharedInstance().getPipStatus());
        assertFalse(CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertEquals(activity.getString(R.string.pip_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals("FORCE_OFF", new JSONObject(lastSignal()[1]).getString("PipStatus"));
    }

    @Test
    public void refreshAndResolutionSignalsRestartTheSession() throws Exception {
        drawerRow(activity, 1).performClick();
        Session first = session();
        signal(DESK, "RefreshSession", null);
        assertNotSame(first, session());
        assertTrue(CXAppConfig.getSharedInstance().getSessionConnected());
        assertTrue(activity.capturer.isFrontCamera());
        assertTrue(new JSONObject(lastSignal()[1]).getBoolean("FrontFacingCameraBeingUsed"));

        signal(DESK, "SetVideoResolution", "LOW");
        assertTrue(CXAppConfig.getSharedInstance().getSessionConnected());
        VideoCallTest.frame(activity);
        assertEquals(320, activity.capturer.lastWidth); // the camera's size nearest 352x288
        assertEquals(240, activity.capturer.lastHeight);
    }

    @Test
    public void archiveEventsUpdateArchiveIdAndRecordIcon() {
        Session first = session();
        first.archiveStarted("archive-1", "call");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("archive-1", CXAppConfig.getSharedInstance().getArchiveID());
        assertEquals(R.drawable.video_on, icon(activity, R.id.record_video_button));
        first.archiveStopped("archive-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CXAppConfig.getSharedInstance().getArchiveID());
        assertEquals(R.drawable.video_off, icon(activity, R.id.record_video_button));

        signal(DESK, "RefreshSession", null);
        first.archiveStarted("archive-2", "call");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CXAppConfig.getSharedInstance().getArchiveID());
    }
}
