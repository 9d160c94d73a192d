package com.nornebex.videocollaboration.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    static final Connection DESK = new Connection("desk", "{\"userType\":\"deskAdjuster\"}");
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the app's start with permissions and EULA done: enters code, joins, waits for the call. */
    static ActivityController<CXMainActivity> join(BackendServer server, String code) {
        AppRun.grantPermissionsAndEula();
        ActivityController<CXMainActivity> run = AppRun.start(server.getBaseUrl(), null);
        CXMainActivity activity = run.get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText(code);
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().getSessionConnected()));
        return run;
    }

    static Session session() {
        return CXAppConfig.getSharedInstance().getSession();
    }

    static String[] lastSignal() {
        return session().sentSignals.get(session().sentSignals.size() - 1);
    }

    static int visibility(CXMainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The camera the capturer drives, to feed preview frames through its shadow. */
    static Camera camera(CXMainActivity activity) throws ReflectiveOperationException {
        java.lang.reflect.Field f = activity.capturer.getClass().getDeclaredField("mCamera");
        f.setAccessible(true);
        return (Camera) f.get(activity.capturer);
    }

    static void frame(CXMainActivity activity) throws ReflectiveOperationException {
        Camera camera = camera(activity);
        shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(0));
    }

    @Test
    public void callPublishesCameraShowsHelpThenAdjusterPip() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        assertTrue(ShadowLog.getLogsForTag("OpenTokSession").stream().anyMatch(l ->
                l.msg.equals("new session apiKey=46000010 sessionId=session-1234567")));
        assertTrue(ShadowLog.getLogsForTag("OpenTokSession").stream().anyMatch(l -> l.msg.equals("connect token=token-1234567")));
        View published = CXAppConfig.getSharedInstance().getPublisher().getView();
        assertSame(activity.findViewById(R.id.publisherView), published.getParent());
        frame(activity);
        assertEquals(1, activity.capturer.frameCount);
        assertEquals(640, activity.capturer.lastWidth); // MEDIUM from the session
        assertEquals(480, activity.capturer.lastHeight);
        assertEquals("AppStatus", lastSignal()[0]);
        JSONObject status = new JSONObject(lastSignal()[1]);
        assertEquals(6, status.length());
        assertEquals("ON", status.getString("PipStatus"));
        for (String key : new String[] {"IsRecording", "IsFlashActivated", "UserDisabledRemoteControl", "PhoneInUse",
                "FrontFacingCameraBeingUsed"}) {
            assertFalse(status.getBoolean(key));
        }

        Stream desk = new Stream("s1", DESK, true);
        Stream viewer = new Stream("s2", new Connection("viewer", "{\"userType\":\"viewer\"}"), true);
        activity.onStreamReceived(session(), desk);
        activity.onStreamReceived(session(), viewer);
        shadowOf(Looper.getMainLooper()).idle();
        CXAppConfig config = CXAppConfig.getSharedInstance();
        assertSame(desk, config.getDeskAdjusterSubscriber().getStream());
        assertFalse(config.getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertTrue(config.getSubscriber(viewer).getSubscribeToAudio());
        assertEquals(View.VISIBLE, visibility(activity, R.id.video_buttons_help_overlay_layout));
        assertEquals(View.GONE, visibility(activity, R.id.adjuster_pip_layout));

        activity.findViewById(R.id.button_dismiss_help).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.video_buttons_help_overlay_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.adjuster_pip_layout));
        assertTrue(config.getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertSame(config.getDeskAdjusterSubscriber().getView().getParent(), activity.findViewById(R.id.adjuster_pip_layout));

        activity.onStreamDropped(session(), viewer);
        activity.onStreamDropped(session(), desk);
        assertNull(config.getSubscriber(viewer));
        assertNull(config.getDeskAdjusterSubscriber());
    }

    @Test
    public void accelerometerShowsRotateHintForWrongPositions() {
        CXMainActivity activity = join(server, "1234567").get();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.findViewById(R.id.button_dismiss_help).performClick();
        ImageView image = activity.findViewById(R.id.rotate_image);
        int[][] cases = {{0, 9, R.drawable.rotate_left}, {-9, 0, R.drawable.rotate_180}, {0, -9, R.drawable.rotate_right}, {9, 0, 0}};
        for (int[] c : cases) {
            activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {c[0], c[1], 0}).build());
            assertEquals(c[2] == 0 ? View.GONE : View.VISIBLE, visibility(activity, R.id.rotate_overlay_layout));
            if (c[2] != 0) {
                assertEquals(c[2], shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void sessionSubscriberAndPublisherErrorsReconnectAfterTenSeconds() {
        CXMainActivity activity = join(server, "1234567").get();
        OpentokError error = new OpentokError(OpentokError.ErrorCode.ConnectionDropped, "dropped");
        for (int kind = 0; kind < 3; kind++) {
            if (kind == 0) {
                activity.onError(session(), error);
            } else if (kind == 1) {
                activity.onError(new com.opentok.android.Subscriber(activity, new Stream("x", DESK, true)), error);
            } else {
                activity.onError(CXAppConfig.getSharedInstance().getPublisher(), error);
            }
            assertNull(session());
            assertEquals(View.VISIBLE, visibility(activity, R.id.connection_notifications_overlay));
            assertEquals(activity.getString(R.string.connection_lost_attempting_to_reconnect),
                    ((TextView) activity.findViewById(R.id.connection_notification_text)).getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertNull(session());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(CXAppConfig.getSharedInstance().getSessionConnected());
            assertEquals(View.GONE, visibility(activity, R.id.connection_notifications_overlay));
        }
    }

    @Test
    public void phoneCallMarksPhoneInUseAndItsEndRestartsSession() throws Exception {
        CXMainActivity activity = join(server, "1234567").get();
        Session before = session();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(CXAppConfig.getSharedInstance().getPhoneInUse());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(CXAppConfig.getSharedInstance().getPhoneInUse());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(CXAppConfig.getSharedInstance().getPhoneInUse());
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().getSessionConnected()));
        assertNotSame(before, session());
        assertFalse(new JSONObject(lastSignal()[1]).getBoolean("PhoneInUse"));
    }

    @Test
    public void pausingTheActivityEndsTheSession() {
        ActivityController<CXMainActivity> run = join(server, "1234567");
        Session before = session();
        run.pause();
        assertNull(session());
        assertFalse(CXAppConfig.getSharedInstance().getSessionConnected());
        run.resume();
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().getSessionConnected()));
        assertNotSame(before, session());
    }
}
