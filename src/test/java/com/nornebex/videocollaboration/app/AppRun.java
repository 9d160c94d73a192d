/*
 * Test helpers that set up the app's launch conditions under Robolectric and drive it. start
 * clears the app's singletons, registers the cameras, stores the host and launches CXMainActivity
 * through its full setup. WithBackend starts and stops the server around each test. The other
 * helpers preset or answer permissions, find the current screen, and pump the main looper until a
 * condition holds.
 */
package com.nornebex.videocollaboration.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Launches the app the way Android does, under Robolectric, adding only the host's part: the
 * device's two cameras, the stored host setting and the launch link.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Starts CXMainActivity from the launcher with host as the app's stored host setting. */
    public static ActivityController<CXMainActivity> start(String host, Uri link) {
        // Done first so that config, media state and the host list from an earlier test cannot
        // leak into this launch.
        resetSingletons();
        // Both cameras are registered, so code that looks for a front or back camera finds one.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host is stored before the activity reads it during
        // setup.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putString("host", host).commit();
        // The link becomes the intent's data; a null link gives a plain launcher start.
        Intent intent = new Intent(Intent.ACTION_MAIN, link).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, CXMainActivity.class.getName());
        // setup drives the activity through create, start and resume to a visible state.
        return Robolectric.buildActivity(CXMainActivity.class, intent).setup();
    }

    /** The backend stand-in with its sample data, started; white-label data from stubs/ too. */
    public static BackendServer backend() throws IOException {
        // The paths are relative, so tests must run with the project directory as the working
        // directory.
        System.setProperty("firebase.database.file", "stubs/firebase-data.json");
        System.setProperty("firebase.storage.dir", "stubs/firebase-storage");
        BackendServer server = new BackendServer(new java.io.File("stubs/backend-data.json"));
        server.start();
        return server;
    }

    /** Base of the tests that run the app against the backend stand-in, started for each test. */
    public abstract static class WithBackend {
        protected BackendServer server;

        @Before
        public void startServer() throws IOException {
            server = backend();
        }

        @After
        public void stopServer() {
            // Stopped after every test, so each test starts with its own server.
            server.stop();
        }
    }

    /** What the user has done on the permissions screen of an earlier run: all granted, EULA agreed. */
    public static void grantPermissionsAndEula() {
        // Granted on the shadow application, so permission checks pass without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION);
        Context context = RuntimeEnvironment.getApplication();
        // This is the same preference file that start uses, so the flag is seen at launch.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean("agreedToEULA", true).commit();
    }

    /**
     * Answers the activity's last permission request as the system's permission screen does: the
     * result goes through the activity (which ends the pending request, so the next one is asked)
     * to the fragment that asked. Returns the permissions that were requested.
     */
    public static String[] answerPermissionRequest(Activity activity, int result) {
        // A request must already have been made; with none, request is null and the next lines
        // throw.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted permissions are also recorded, so later permission checks agree with the
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Dispatched as an activity result under the request's code, carrying the names and
        // results in the extras above.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        return request.requestedPermissions;
    }

    /** The screen shown in the activity's fragment container. */
    public static Fragment screen(CXMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper, letting background requests finish, until done or 20 s have passed. */
    public static boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle runs main-thread tasks already posted; the short sleep then gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The facing constant doubles as the camera id, so the back camera is 0 and the front
        // camera is 1.
        ShadowCamera.addCameraInfo(facing, info);
    }

    // The app keeps its state in singletons that outlive one test's application.
    private static void resetSingletons() {
        try {
            for (Class<?> c : new Class<?>[] {CXAppConfig.class, CXCameraRollManager.class}) {
                // Requires a static field named sharedInstance in each class.
                java.lang.reflect.Field f = c.getDeclaredField("sharedInstance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Clears ApiService's host list, since its instance is not recreated here.
        ApiService.getInstance().setAvailableHosts(null);
    }
}
