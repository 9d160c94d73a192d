/*
 * Joins a call through the app's code screen, then calls CXMainActivity's OpenTok, sensor and
 * lifecycle callbacks directly. It checks the overlays, the subscribers and flags kept in the
 * shared CXAppConfig, and the signals sent on the session. CallRun holds the activity and the
 * helpers: join and enter start the app with permissions and EULA already granted, type a code and
 * tap Join. Every other helper reads the view tree of the activity they stored, so one of them
 * must run first in each test. The session is always read back through CXAppConfig, so session()
 * is null once the app ends or drops it.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.opentok.android.*;


import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest extends CallRun {

    @Test
    public void callPublishesCameraShowsHelpThenAdjusterPip() throws Exception {
        join("1234567");
        // The log lines show the session was created with the code's session id and connected with
        // its token.
        assertTrue(ShadowLog.getLogsForTag("OpenTokSession").stream().map(l -> l.msg).toList().containsAll(List.of(
                "new session apiKey=46000010 sessionId=session-1234567", "connect token=token-1234567")));
        assertSame(activity.findViewById(R.id.publisherView), config().getPublisher().getView().getParent());
        // One preview frame reaches the capturer; its size is compared as a product, which accepts
        // 640x480 in either orientation.
        frame();
        assertEquals(1, activity.capturer.frameCount);
        assertEquals(640 * 480, activity.capturer.lastWidth * activity.capturer.lastHeight); // MEDIUM
        // Each sent signal is a type and data pair; the newest is AppStatus, with every flag false
        // and PipStatus ON.
        assertEquals("AppStatus", lastSignal()[0]);
        assertEquals("{\"PipStatus\":\"ON\",\"IsRecording\":false,\"IsFlashActivated\":false,\"UserDisabledRemoteControl\""
                + ":false,\"PhoneInUse\":false,\"FrontFacingCameraBeingUsed\":false}", lastSignal()[1]);

        Stream desk = new Stream("s1", DESK, true);
        Stream viewer = new Stream("s2", VIEWER, true);
        // Streams are told apart by their connection's userType: the desk adjuster's video stays
        // unsubscribed while help is shown, and the viewer's audio is subscribed.
        activity.onStreamReceived(session(), desk);
        activity.onStreamReceived(session(), viewer);
        idle();
        assertFalse(config().getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertTrue(config().getSubscriber(viewer).getSubscribeToAudio());
        assertEquals(View.VISIBLE, visibility(R.id.video_buttons_help_overlay_layout));
        assertEquals(View.GONE, visibility(R.id.adjuster_pip_layout));

        // Dismissing help shows the adjuster picture-in-picture, subscribes to the desk video and
        // hosts its view in adjuster_pip_layout.
        click(R.id.button_dismiss_help);
        assertEquals(View.GONE, visibility(R.id.video_buttons_help_overlay_layout));
        assertEquals(View.VISIBLE, visibility(R.id.adjuster_pip_layout));
        assertTrue(config().getDeskAdjusterSubscriber().getSubscribeToVideo());
        assertSame(activity.findViewById(R.id.adjuster_pip_layout), config().getDeskAdjusterSubscriber().getView().getParent());

        // Dropping both streams removes their subscribers from the config.
        activity.onStreamDropped(session(), viewer);
        activity.onStreamDropped(session(), desk);
        assertNull(config().getSubscriber(viewer));
        assertNull(config().getDeskAdjusterSubscriber());

        // Help was dismissed once: a later video screen shows neither help nor its GOT IT button.
        click(R.id.exit_button);
        // Exit asks for confirmation, and the positive button returns to the code screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        click(R.id.button_join);
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment && config().getSessionConnected()));
        assertFalse(activity.findViewById(R.id.button_dismiss_help).isShown());
    }

    @Test
    public void accelerometerShowsRotateHintForWrongPositions() {
        join("1234567");
        click(R.id.button_dismiss_help);
        // Each case is x, y and the expected image: y 9 gives rotate_left, x -9 rotate_180 and y
        // -9 rotate_right, while x 9 hides the overlay, which is marked by 0.
        int[][] cases = {{0, 9, R.drawable.rotate_left}, {-9, 0, R.drawable.rotate_180}, {0, -9, R.drawable.rotate_right}, {9, 0, 0}};
        for (int[] c : cases) {
            activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {c[0], c[1], 0}).build());
            assertEquals(c[2] == 0 ? View.GONE : View.VISIBLE, visibility(R.id.rotate_overlay_layout));
            if (c[2] != 0) {
                assertEquals(c[2], shadowOf(((ImageView) activity.findViewById(R.id.rotate_image)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void sessionSubscriberAndPublisherErrorsReconnectAfterTenSeconds() {
        join("1234567");
        OpentokError error = new OpentokError(OpentokError.ErrorCode.ConnectionDropped, "dropped");
        // The same recovery is run for a session error, an error on a new desk subscriber and a
        // publisher error.
        for (Runnable fail : new Runnable[] {() -> activity.onError(session(), error),
                () -> activity.onError(new Subscriber(activity, new Stream("x", DESK, true)), error),
                () -> activity.onError(config().getPublisher(), error)}) {
            fail.run();
            // Each error ends the session at once and shows the reconnect banner. At 9990 ms there
            // is still no session; at 10000 ms a new one is connected and the banner is gone.
            assertNull(session());
            assertEquals(View.VISIBLE, visibility(R.id.connection_notifications_overlay));
            assertEquals(activity.getString(R.string.connection_lost_attempting_to_reconnect), text(R.id.connection_notification_text));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
            assertNull(session());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertTrue(config().getSessionConnected());
            assertEquals(View.GONE, visibility(R.id.connection_notifications_overlay));
        }
    }

    @Test
    public void phoneCallMarksPhoneInUseAndItsEndRestartsSession() {
        join("1234567");
        Session before = session();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing sets phoneInUse, and going idle clears it; the app then connects a new Session
        // object rather than reusing the old one.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(config().getPhoneInUse());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(config().getPhoneInUse());
        assertTrue(AppRun.runUntil(() -> config().getSessionConnected()));
        assertNotSame(before, session());

        // The video screen that is left stops listening to calls
        click(R.id.exit_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        // LISTEN_NONE shows that the video screen, once left, unregistered its phone state
        // listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void pausingTheActivityEndsTheSession() {
        // join returns the ActivityController, so pause() runs the activity's onPause right after
        // joining.
        join("1234567").pause();
        assertNull(session());
        assertFalse(config().getSessionConnected());
    }
}

/** A call joined from the app's start with the backend stand-in; the desk adjuster is played through CXMainActivity. */
abstract class CallRun extends AppRun.WithBackend {
    /**
     * The connection data sets userType: streams from DESK become the desk adjuster subscriber,
     * and those from VIEWER ordinary subscribers.
     */
    static final Connection DESK = new Connection("desk", "{\"userType\":\"deskAdjuster\"}");
    static final Connection VIEWER = new Connection("viewer", "{\"userType\":\"viewer\"}");
    /**
     * Set by enter and read by every helper below.
     */
    CXMainActivity activity;

    /** Permissions and EULA done in an earlier run: enters the code, joins and (without fraud dialog) waits for the call. */
    ActivityController<CXMainActivity> join(String code) {
        ActivityController<CXMainActivity> run = enter(code);
        // Code 1765432 returns without waiting; any other code must reach a connected session or
        // the assertion fails.
        assertTrue(code.equals("1765432") || AppRun.runUntil(() -> config().getSessionConnected()));
        return run;
    }

    /** Permissions and EULA done in an earlier run: enters the code and taps Join. */
    ActivityController<CXMainActivity> enter(String code) {
        AppRun.grantPermissionsAndEula();
        ActivityController<CXMainActivity> run = AppRun.start(server.getBaseUrl(), null);
        activity = run.get();
        // The code screen must be shown before its field can be filled.
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText(code);
        click(R.id.button_join);
        return run;
    }

    static CXAppConfig config() {
        return CXAppConfig.getSharedInstance();
    }

    static Session session() {
        return config().getSession();
    }

    static String[] lastSignal() {
        // Throws when no signal has been sent yet or the session is null.
        return session().sentSignals.get(session().sentSignals.size() - 1);
    }

    static JSONObject status() throws Exception {
        return new JSONObject(lastSignal()[1]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int icon(int id) {
        // The drawable resource id behind the view's background, read from its shadow.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    View drawerRow(int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // A newly inflated row from the drawer adapter, not the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** One preview frame from the capturer's camera, through the camera shadow's preview callback. */
    void frame() throws Exception {
        // mCamera is private, so it is read by reflection. The first callback buffer the capturer
        // added is then fed to the camera's preview callback, which the capturer counts in
        // frameCount; this throws if no buffer was added.
        java.lang.reflect.Field f = activity.capturer.getClass().getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(activity.capturer);
        shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(0));
    }
}
