/*
 * Each test pre-grants the permissions and the EULA, so the start lands on the conference code
 * screen. It then enters a code and checks where it leads and what ends up in CXAppConfig's shared
 * instance, the stored preferences and the backend's recorded messages. The code's value chooses
 * the case: 1234567 is a session, 1500500 a queue and 1765432 a session that needs fraud
 * acceptance. The other codes end in a dialog. The helpers join, fraudDialog and click bundle the
 * typing, the waiting and the dialog answers.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXUserFormFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.activities_fragments.FraudAcceptanceDialogFragment;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.nornebex.videocollaboration.app.beans.VideoResolution;
import com.nornebex.videocollaboration.app.services.ApiService;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Conference code screen and the fraud acceptance dialog, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest extends AppRun.WithBackend {

    /**
     * Tag under which the fraud acceptance dialog fragment is added. fraudDialog uses it to wait
     * for the dialog and return it.
     */
    private static final String FRAUD_TAG = "fraud_acceptance_dialog_fragment";

    @Test
    public void sessionCodeStoresSessionAndOpensVideoScreen() {
        CXMainActivity activity = codeScreen();
        // The code's first digit picks the host from the environment's map, whatever host is stored.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // An unreachable host is stored first. After the join, the stored host equals the
        // backend's URL, which shows it was overwritten rather than used.
        prefs.edit().putString("host", "http://127.0.0.1:1/").commit();
        join(activity, "1234567");
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));

        // Every value below comes from the backend's reply to 1234567. Examples are company 10, a
        // session and token ending in the code, PiP on, medium resolution and the user's names. No
        // archive exists yet and no acceptance is required.
        CXAppConfig c = CXAppConfig.getSharedInstance();
        assertEquals(server.getBaseUrl(), prefs.getString("host", null));
        assertEquals(10, c.getCompID());
        assertEquals("session-1234567", c.getSessionID());
        assertEquals("token-1234567", c.getToken());
        assertEquals("46000010", c.getApiKey());
        assertTrue(c.getPipSetting());
        assertEquals(PipStatus.ON, c.getPipStatus());
        assertEquals("5001", c.getVideoCollaborationID());
        assertTrue(c.isAllowRemoteControl());
        assertNull(c.getArchiveID());
        assertEquals(VideoResolution.MEDIUM, c.getVideoResolution());
        assertEquals("Jane", c.getUserFirstName());
        assertEquals("Smith", c.getUserLastName());
        assertFalse(c.getRequiresAcceptance());
    }

    @Test
    public void queueCodeStoresCompanyAndOpensUserForm() {
        CXMainActivity activity = codeScreen();
        join(activity, "1500500");
        // A queue code opens the user form instead of the video screen and stores company 10 along
        // with its logo path.
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXUserFormFragment));
        assertEquals("upload/10/gallerySmall", CXAppConfig.getSharedInstance().getLogoPath());
        assertEquals(10, CXAppConfig.getSharedInstance().getCompID());
    }

    @Test
    public void failedJoinsShowTheirDialogAndOkBringsJoinBack() {
        CXMainActivity activity = codeScreen();
        // As on a first run, no host stored yet: a code of no known environment keeps the host in use.
        activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().remove("host").commit();
        // Codes and expected messages pair up by index. The first four all get code_invalid: a
        // blank, a letter first, an environment digit of 9, and 1000000. 1999999 gets
        // code_expired. 1234567 gets service_unavailable only because the server is stopped before
        // its join.
        String[] codes = {" ", "A000000", "9000000", "1000000", "1999999", "1234567"};
        int[] messages = {R.string.code_invalid, R.string.code_invalid, R.string.code_invalid, R.string.code_invalid,
                R.string.code_expired, R.string.service_unavailable};
        for (int i = 0; i < codes.length; i++) {
            if (i == 5) {
                server.stop(); // no reply
            }
            // Keeps the previous dialog so the wait below ends only when a new dialog appears.
            // Otherwise the previous iteration's dialog would end it at once.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            join(activity, codes[i]);
            // The join button hides while the request runs. Pressing OK shows it again and hides
            // the progress view.
            assertEquals(View.GONE, activity.findViewById(R.id.button_join).getVisibility());
            assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The code is passed as the assertion message, so a failure names the case.
            assertEquals(codes[i], activity.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.button_join).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.code_progress).getVisibility());
        }
    }

    @Test
    public void offlineStartFetchesEnvironmentWhenNetworkReturns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The start with a disconnected Wi-Fi network shows the network_required toast, and the
        // version label is filled in regardless.
        shadowOf(cm).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED));
        CXMainActivity activity = codeScreen();
        assertEquals(activity.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Version " + versionName, ((TextView) activity.findViewById(R.id.text_view_app_version)).getText().toString());

        // Clears the available hosts. A true result from setHost(1, activity) then shows the hosts
        // came back after the connectivity broadcast for the connected network.
        ApiService.getInstance().setAvailableHosts(null);
        NetworkInfo connected = network(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        assertTrue(AppRun.runUntil(() -> ApiService.getInstance().setHost(1, activity)));
    }

    @Test
    public void linksOpenInViewIntents() {
        CXMainActivity activity = codeScreen();
        // Views and URLs pair up by index. Each tap is expected to start an ACTION_VIEW intent for
        // its URL, and the URL is also the message on a failed check.
        int[] views = {R.id.text_view_terms_of_service, R.id.text_view_nornebex_link, R.id.text_view_xactware_link,
                R.id.text_view_impressum_link};
        String[] links = {"https://www.vendor.example/login/#/vctos/en-us", "http://www.vendor.example",
                "http://www.host.example/xactware", "https://www.host.example/impressum"};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(links[i], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
        }
    }

    @Test
    public void fraudCodeShowsDialogAndAgreeSendsTypedNames() {
        CXMainActivity activity = codeScreen();
        FraudAcceptanceDialogFragment fraud = fraudDialog(activity, "1765432");
        CXAppConfig c = CXAppConfig.getSharedInstance();
        assertTrue(c.getRequiresAcceptance());
        assertEquals(1, c.getFraudLanguageID());
        assertTrue(c.getFraudText().contains("fraudulent claim"));
        // The fraud dialog fills the window in both directions. Its WebView loads the fraud text
        // from the config as text/html.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fraud.getDialog().getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fraud.getDialog().getWindow().getAttributes().height);
        View v = fraud.getView();
        WebView web = v.findViewById(R.id.webview_fraud_language);
        assertEquals(c.getFraudText(), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);

        EditText first = v.findViewById(R.id.first_name_edit_text);
        EditText last = v.findViewById(R.id.last_name_edit_text);
        View agree = v.findViewById(R.id.agree_button);
        // The name fields come prefilled with John and Doe. Agree stays enabled only while both
        // fields hold non-blank text, so a single space in the last name disables it, and so does
        // an empty first name.
        assertEquals("John", first.getText().toString());
        assertEquals("Doe", last.getText().toString());
        assertTrue(agree.isEnabled());
        last.setText(" ");
        assertFalse(agree.isEnabled());
        first.setText("");
        last.setText("Doe-Smith");
        assertFalse(agree.isEnabled());
        first.setText("Johnny");
        assertTrue(agree.isEnabled());

        // Agree sends exactly one FRAUD_AGREEMENT_ACCEPTANCE message for the code, with the edited
        // names, fraudAccepted true and language ID 1. It then opens the video screen.
        agree.performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
        assertEquals(1, server.getMessages().size());
        BackendServer.Message m = server.getMessages().get(0);
        assertEquals("1765432", m.conferenceCode);
        assertEquals("FRAUD_AGREEMENT_ACCEPTANCE", m.messageType);
        Map<String, Object> body = m.body;
        assertEquals("Johnny", body.get("firstName"));
        assertEquals("Doe-Smith", body.get("lastName"));
        assertEquals(true, body.get("fraudAccepted"));
        assertEquals(1, ((Number) body.get("fraudLangId")).intValue());

        // After leaving the call, a code that needs no acceptance opens the video screen directly.
        activity.findViewById(R.id.exit_button).performClick();
        // click idles the looper after the tap, so the exit confirmation's handler has run before
        // the wait for the code screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        join(activity, "1234567");
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
        assertFalse(c.getRequiresAcceptance());
        // The message count stays at 1, so joining a code that needs no acceptance sends no
        // agreement message.
        assertEquals(1, server.getMessages().size());
    }

    @Test
    public void fraudCancelAsksFirstAndAgreeOpensVideoEvenWhenSendFails() {
        CXMainActivity activity = codeScreen();
        FraudAcceptanceDialogFragment fraud = fraudDialog(activity, "1765432");
        // Cancel first asks for confirmation. The negative answer keeps the fraud dialog showing.
        fraud.getView().findViewById(R.id.cancel_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.must_agree_to_fraud_language), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fraud.isAdded() && fraud.getDialog().isShowing());

        fraud.getView().findViewById(R.id.cancel_button).performClick();
        // The positive answer removes the dialog and returns to the code screen with the join
        // button shown.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.runUntil(() -> !fraud.isAdded() && AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertTrue(activity.findViewById(R.id.button_join).isShown());

        FraudAcceptanceDialogFragment again = fraudDialog(activity, "1765432");
        // The server is stopped only after the dialog is up. Agree still opens the video screen
        // although the acceptance message gets no reply.
        server.stop(); // the acceptance message gets no reply
        again.getView().findViewById(R.id.agree_button).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
    }

    /**
     * Stores the permissions and the EULA before starting, so the app opens on the code screen,
     * and waits until it is shown.
     */
    private CXMainActivity codeScreen() {
        AppRun.grantPermissionsAndEula();
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        return activity;
    }

    private static void join(CXMainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText(code);
        activity.findViewById(R.id.button_join).performClick();
    }

    /**
     * Waits for the fragment and its view together, because callers look up buttons in getView()
     * right away.
     */
    private static FraudAcceptanceDialogFragment fraudDialog(CXMainActivity activity, String code) {
        join(activity, code);
        assertTrue(AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(FRAUD_TAG) != null
                && activity.getSupportFragmentManager().findFragmentByTag(FRAUD_TAG).getView() != null));
        return (FraudAcceptanceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FRAUD_TAG);
    }

    /**
     * Idles the main looper after the tap, so work posted by the dialog button has run before the
     * caller's next check.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a Wi-Fi NetworkInfo with subtype 0, marked available, in the given state.
     */
    private static NetworkInfo network(NetworkInfo.State state, NetworkInfo.DetailedState detailed) {
        return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }
}
