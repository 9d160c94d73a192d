/*
 * Starts the app through AppRun and checks which screen comes first, what the permissions screen
 * requires, and that the company look comes from the stub data named by the firebase.database.file
 * system property. The look covers colours, the banner, the background and a company-name toast.
 * Images are compared by sampling the centre pixel of their bitmap against the colour constants.
 * Some tests point the property at other files, and the After method resets it.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXPermissionsFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXWaitQueueFragment;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.main.CXApplication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Start and first screen, deep link, permissions and EULA screen, white-label look. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest extends AppRun.WithBackend {

    // Centre pixels of the images in stubs/firebase-storage and src/main/res/drawable-nodpi.
    private static final int BACKGROUND_10 = Color.rgb(178, 223, 219);
    private static final int BACKGROUND_110 = Color.rgb(209, 196, 233);
    private static final int BACKGROUND_DEFAULT = Color.rgb(236, 239, 241);
    /**
     * Banner centre colours for companies 10 and 110, matching the backgrounds above.
     */
    private static final int BANNER_10 = Color.rgb(0, 105, 92);
    private static final int BANNER_110 = Color.rgb(69, 39, 160);

    @After
    public void restoreFirebaseData() {
        // Runs after every test, so the next test reads the default stub file again.
        System.setProperty("firebase.database.file", "stubs/firebase-data.json");
    }

    @Test
    public void startShowsPermissionsScreenOnCompanyBackground() {
        // With nothing stored, the start shows the permissions screen on company 10's background,
        // hides the progress view and sets the application context.
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();

        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXPermissionsFragment));
        assertEquals(BACKGROUND_10, centre(activity.fragmentContainer.getBackground()));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.main_activity_progress).getVisibility());
        assertSame(activity.getApplicationContext(), CXApplication.getAppContext());
    }

    @Test
    public void storedPermissionsAndQueueIdsPickTheFirstScreen() {
        // Stored permissions and EULA lead to the code screen. Also storing queue and company IDs
        // leads to the wait queue screen.
        AppRun.grantPermissionsAndEula();
        CXMainActivity codeStart = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(codeStart) instanceof CXConferenceCodeFragment));

        storeQueueIds(7, 10);
        CXMainActivity queueStart = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(queueStart) instanceof CXWaitQueueFragment));
    }

    @Test
    public void unsuccessfulEnvironmentReplyShowsSiteUnderMaintenance() throws Exception {
        // Port 0 lets the system choose a free port. Every path gets a reply with success false,
        // which makes the app show the maintenance toast.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        maintenance.createContext("/", exchange -> {
            byte[] body = "{\"success\":false,\"message\":\"Maintenance\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        maintenance.start();
        try {
            CXMainActivity activity = AppRun.start("http://127.0.0.1:" + maintenance.getAddress().getPort() + "/", null).get();
            // No screen change follows, so the test waits for any toast before comparing its text.
            assertTrue(AppRun.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(activity.getString(R.string.site_under_maintenance), ShadowToast.getTextOfLatestToast());
        } finally {
            maintenance.stop(0);
        }
    }

    @Test
    public void deepLinkSetsTargetCompanyAndSubmitsItsCode() {
        AppRun.grantPermissionsAndEula();
        // A deep link carrying company 110 and a session code, started with permissions already
        // stored, goes straight to the video screen.
        CXMainActivity activity = AppRun.start(server.getBaseUrl(),
                Uri.parse("https://link.host.example/start?DatabaseGUID=110&ConferenceCode=1234567")).get();

        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
        // Company 110's look came with the start, so the code's company (1 + 10) needed no reload.
        assertEquals("#C62828", CXAppConfig.getSharedInstance().getSecondaryButtonColor());
        // No "connecting to company" toast appears, because no reload was needed.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.connecting_to_company) + " Harbor Mutual"));
    }

    @Test
    public void permissionButtonsEulaLinkAndContinueFollowTheRules() {
        storeQueueIds(7, 10);
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXPermissionsFragment));
        Button camera = activity.findViewById(R.id.camera_permission_button);
        Button microphone = activity.findViewById(R.id.microphone_permission_button);
        Button location = activity.findViewById(R.id.location_permission_button);
        Button next = activity.findViewById(R.id.continue_button);
        TextView eulaText = activity.findViewById(R.id.eula_agreement_text);

        // The EULA text carries a link whose last segment is the device's language code.
        URLSpan[] links = ((Spanned) eulaText.getText()).getSpans(0, eulaText.length(), URLSpan.class);
        assertEquals("https://www.sample-insurance.example/eula/android/" + Locale.getDefault().getLanguage(),
                links[0].getURL());
        // Continue starts disabled at half opacity.
        assertFalse(next.isEnabled());
        assertEquals(0.5f, next.getAlpha(), 0f);

        // answer returns the permission each button asked for: camera, microphone and fine
        // location.
        assertEquals(Manifest.permission.CAMERA, answer(activity, camera, PackageManager.PERMISSION_GRANTED));
        assertEquals(Manifest.permission.RECORD_AUDIO, answer(activity, microphone, PackageManager.PERMISSION_DENIED));
        // A granted button is disabled, labelled as allowed and filled with #EF6C00. A denied one
        // stays enabled and keeps its allow-access label.
        assertFalse(camera.isEnabled());
        assertEquals(activity.getString(R.string.permission_allowed), camera.getText().toString());
        assertEquals(Color.parseColor("#EF6C00"), ((ColorDrawable) camera.getBackground()).getColor());
        assertTrue(microphone.isEnabled());
        assertEquals(activity.getString(R.string.permission_allow_access), microphone.getText().toString());

        ((CheckBox) activity.findViewById(R.id.eula_agreement_checkbox)).setChecked(true);
        // The EULA tick alone is not enough while the microphone is denied. Granting the
        // microphone enables continue before location is granted, and opacity reaches 1 at the
        // end.
        assertFalse(next.isEnabled());
        answer(activity, microphone, PackageManager.PERMISSION_GRANTED);
        assertTrue(next.isEnabled());
        assertFalse(microphone.isEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(activity, location, PackageManager.PERMISSION_GRANTED));
        assertFalse(location.isEnabled());
        assertEquals(1f, next.getAlpha(), 0f);

        next.performClick();
        // The queue IDs stored at the start send continue to the wait queue screen.
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXWaitQueueFragment));
    }

    @Test
    public void unknownCompanyFallsBackToDefaultGuidAndEmptyDatabaseKeepsResourceLook() {
        // The unknown company 999 ends up with company 10's button colour and banner.
        CXMainActivity unknown = AppRun.start(server.getBaseUrl(),
                Uri.parse("https://link.host.example/start?DatabaseGUID=999")).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(unknown) instanceof CXPermissionsFragment));
        assertEquals("#EF6C00", CXAppConfig.getSharedInstance().getSecondaryButtonColor());
        assertEquals(BANNER_10, centre(((ImageView) unknown.findViewById(R.id.banner_image)).getDrawable()));

        // Pointing the property at a file that does not exist gives an empty database. The look
        // then stays on the resource colour and the default background.
        System.setProperty("firebase.database.file", "target/no-such-database.json");
        CXMainActivity empty = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(empty) instanceof CXPermissionsFragment));
        assertEquals(empty.getString(R.string.secondaryButtonColor), CXAppConfig.getSharedInstance().getSecondaryButtonColor());
        assertEquals(BACKGROUND_DEFAULT, centre(empty.fragmentContainer.getBackground()));
    }

    @Test
    public void codeOfAnotherCompanyReloadsTheLookOnOpenScreens() {
        AppRun.grantPermissionsAndEula();
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        // The same ImageView is kept, so the test can see it receive a new drawable after the
        // reload.
        ImageView codeBanner = activity.findViewById(R.id.banner_image);
        Drawable before = codeBanner.getDrawable();
        assertEquals(BANNER_10, centre(before));

        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));

        // Joining 1234567 from company 10 moves to company 110. The toast names the company, and
        // the banner, the background and the button colour all switch to 110's.
        assertEquals(activity.getString(R.string.connecting_to_company) + " Harbor Mutual", ShadowToast.getTextOfLatestToast());
        assertEquals("#C62828", CXAppConfig.getSharedInstance().getSecondaryButtonColor());
        assertNotSame(before, codeBanner.getDrawable());
        assertEquals(BANNER_110, centre(codeBanner.getDrawable()));
        assertEquals(BACKGROUND_110, centre(activity.fragmentContainer.getBackground()));
    }

    @Test
    public void companyWithoutBannerUrlReportsItsLookOnceAfterTheOtherImages() throws Exception {
        // Copies the stub data with company 110's banner URL emptied into a temporary file and
        // points the property at it before the start.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/firebase-data.json"));
        ((ObjectNode) data.path("companies").path("110").path("assets")).put("banner_image_url", "");
        File file = File.createTempFile("firebase-data", ".json");
        file.deleteOnExit();
        mapper.writeValue(file, data);
        System.setProperty("firebase.database.file", file.getPath());
        AppRun.grantPermissionsAndEula();
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));

        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> CXAppConfig.getSharedInstance().getSessionConnected()));
        // An always-true condition gives pending work one more run, so a second session opening
        // would show up in the log count below.
        AppRun.runUntil(() -> true);
        // One video screen, opened once company 110's backgrounds were in.
        assertEquals(1, ShadowLog.getLogsForTag("OpenTokSession").stream().filter(l -> l.msg.startsWith("new session")).count());
        assertEquals(BACKGROUND_110, centre(activity.fragmentContainer.getBackground()));
    }

    /**
     * Samples the middle pixel, for example (50, 30) in a 100 by 60 bitmap, and forces alpha to
     * 0xFF so it matches the opaque Color.rgb constants. A drawable that is not a BitmapDrawable
     * throws ClassCastException.
     */
    private static int centre(Drawable drawable) {
        android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xFF000000;
    }

    /**
     * Writes both IDs to the app's preference file with commit, so they are on disk before the
     * next start reads them. That start then opens the wait queue screen instead of the code
     * screen.
     */
    private static void storeQueueIds(long queueId, long compId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putLong("queueID", queueId).putLong("compID", compId).commit();
    }

    // Taps the permission button and answers the request it makes; returns the permission asked.
    private static String answer(CXMainActivity activity, Button button, int result) {
        button.performClick();
        return AppRun.answerPermissionRequest(activity, result)[0];
    }
}
