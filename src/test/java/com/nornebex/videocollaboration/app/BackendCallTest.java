/*
 * Drives the app from a first start against the test backend through the permissions screen, the
 * EULA and a session code to the video screen. It shows that these steps, taken in this order, are
 * enough to open a call. Each wait uses AppRun.runUntil on the fragment currently shown.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXPermissionsFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendCallTest extends AppRun.WithBackend {


    @Test
    public void permissionsThenSessionCodeReachesVideoScreen() {
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        // With nothing stored yet, the app opens on the permissions screen, so that screen is the
        // starting point.
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXPermissionsFragment));

        // Each button is wrapped in a one-element array. Each click raises a permission request,
        // and that request is answered as granted before the next button is tapped: camera first,
        // then microphone.
        for (int[] button : new int[][] {{R.id.camera_permission_button}, {R.id.microphone_permission_button}}) {
            activity.findViewById(button[0]).performClick();
            AppRun.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        }
        ((CheckBox) activity.findViewById(R.id.eula_agreement_checkbox)).setChecked(true);
        // Continue is checked after both grants and the EULA tick. FirstScreensTest shows it stays
        // disabled while any of the three is missing.
        assertTrue(activity.findViewById(R.id.continue_button).isEnabled());
        activity.findViewById(R.id.continue_button).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));

        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
    }
}
