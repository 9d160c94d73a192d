package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXPermissionsFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackendCallTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void permissionsThenSessionCodeReachesVideoScreen() {
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXPermissionsFragment));

        for (int[] button : new int[][] {{R.id.camera_permission_button}, {R.id.microphone_permission_button}}) {
            activity.findViewById(button[0]).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ((CheckBox) activity.findViewById(R.id.eula_agreement_checkbox)).setChecked(true);
        activity.findViewById(R.id.continue_button).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));

        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
    }
}
