/*
 * Drives the app under Robolectric from its start, through the conference-code screen, to the user
 * form and the wait-queue screen, against a local BackendServer whose recorded queue entries the
 * tests inspect. Each test reaches the form through toForm, or the wait screen through
 * toWaitQueue, then acts through clicks, typed text and Back key events, and waits with
 * AppRun.runUntil. The main looper's clock is advanced to fire the 15 s queue polls. restartServer
 * must run before the app starts, because the app is pointed at the base URL of whichever server
 * exists then. Outcomes are read from the server's entries, dialogs, shown views and the
 * CXAppConfig shared instance.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nornebex.videocollaboration.app.activities_fragments.CXConferenceCodeFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXUserFormFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXWaitQueueFragment;
import com.nornebex.videocollaboration.app.beans.VideoResolution;
import com.nornebex.videocollaboration.app.common.CXAppConfig;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The user form (call queue sign-up) and the wait-queue screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends AppRun.WithBackend {

    /**
     * Set by toForm or by a test's own AppRun.start; every view lookup and helper reads from it,
     * so it must be set before any of them runs.
     */
    private CXMainActivity activity;

    @Test
    public void formPostsQueueEntryAndOpensWaitQueue() {
        toForm("1500500");
        ((Spinner) activity.findViewById(R.id.spinner_contact_method)).setSelection(1);
        // An already-true condition makes runUntil only let pending main-thread work run, so the
        // selection's visibility change lands before the isShown checks.
        AppRun.runUntil(() -> true);
        assertTrue(activity.findViewById(R.id.edit_text_mobile_number).isShown());
        assertFalse(activity.findViewById(R.id.edit_text_email_address).isShown());
        type(R.id.edit_text_mobile_number, "555-0100");
        fillNames();
        activity.findViewById(R.id.button_next).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXWaitQueueFragment));

        // The first recorded entry is the one just posted; company 10 is what the sample data
        // pairs with this code, and the untouched policy field is sent as an empty string.
        BackendServer.QueueEntry entry = server.getQueueEntries().get(0);
        assertEquals(10, entry.compId);
        assertEquals("text", entry.fields.get("preferredContact"));
        assertEquals("555-0100", entry.fields.get("phone"));
        assertEquals("", entry.fields.get("policyNumber"));
        // The id the server assigned is kept in CXAppConfig along with the company, which is what
        // the wait screen works from.
        assertEquals(entry.queueId, CXAppConfig.getSharedInstance().getQueueID());
        assertEquals(10, CXAppConfig.getSharedInstance().getCompID());
    }

    @Test
    public void nextWithMissingFieldsListsEachLabel() {
        toForm("1500500");
        // With every field empty and email as the default method, one dialog lists each missing
        // label in the form's checking order: email, last name, first name.
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(required(R.string.email_address, R.string.last_name, R.string.first_name), lastDialog());
        // A failed check leaves Next enabled and visible so the user can retry.
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());
        assertTrue(activity.findViewById(R.id.button_next).isShown());

        ((Spinner) activity.findViewById(R.id.spinner_contact_method)).setSelection(1);
        AppRun.runUntil(() -> true);
        type(R.id.edit_text_first_name, "Ann");
        activity.findViewById(R.id.button_next).performClick();
        // After switching to mobile and filling the first name, only the mobile number and the
        // last name remain in the list.
        assertEquals(required(R.string.mobile_number, R.string.last_name), lastDialog());
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());
        // Neither failed check reached the server.
        assertTrue(server.getQueueEntries().isEmpty());
    }

    @Test
    public void companyZeroIsSentAsNullAndRejectionShowsQueueError() throws Exception {
        // Company 0 and a queue code for it: the stand-in takes compId 0 but rejects null.
        restartServer(data -> {
            ((ArrayNode) data.get("companies")).addObject().put("compId", 0).put("logoPath", "upload/0");
            ((ArrayNode) data.get("codes")).addObject().put("code", "1500000").put("compId", 0).put("queue", true);
        });

        // This code leads to company 0, which the server accepts as a number but refuses when it
        // arrives as null.
        toForm("1500000");
        type(R.id.edit_text_email_address, "ann@example.com");
        fillNames();
        activity.findViewById(R.id.button_next).performClick();
        String queueError = activity.getString(R.string.queue_error);
        // The refused post surfaces as the queue_error dialog, not as a validation dialog.
        assertTrue(AppRun.runUntil(() -> queueError.equals(lastDialog())));
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());
        assertTrue(server.getQueueEntries().isEmpty());

        // The dialog is dismissed before the second attempt so that a new one can appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No reply at all: the same dialog, and Next comes back
        server.stop();
        // Kept so the wait below can tell a fresh dialog from this one, since both carry the same
        // message.
        android.app.AlertDialog rejection = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.button_next).performClick();
        // With the server stopped, the post gets no reply at all, yet it ends in the same
        // queue_error dialog.
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != rejection));
        assertEquals(queueError, lastDialog());
        assertTrue(activity.findViewById(R.id.button_next).isShown());
        // Back from the form returns to the code screen and clears the stored conference code.
        back();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertEquals("", CXAppConfig.getSharedInstance().getConferenceCode());
    }

    @Test
    public void formWithoutCountryAndStateListsPostsAndBackDuringThePostStaysBack() throws Exception {
        // ObjectNode.remove with a collection drops both fields, so the server serves no country
        // or state lists.
        restartServer(data -> data.remove(List.of("countries", "states")));
        toForm("1500500");
        Spinner countries = activity.findViewById(R.id.spinner_country);
        AppRun.runUntil(() -> true);
        // Without a list the country spinner holds nothing, not even its placeholder, and the form
        // must still post.
        assertEquals(0, countries.getCount());

        type(R.id.edit_text_email_address, "ann@example.com");
        fillNames();
        activity.findViewById(R.id.button_next).performClick();
        // Back is pressed while the post is still in flight.
        back();
        // The entry still reaches the server, but its late reply must not move the app off the
        // code screen.
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment
                && server.getQueueEntries().size() == 1));
        // No poll was started, so the wait-queue screen never took over.
        assertFalse(pollScheduled());
        assertTrue(AppRun.screen(activity) instanceof CXConferenceCodeFragment);
    }

    @Test
    public void usaShowsStatePickerOtherCountriesHideIt() {
        toForm("1500500");
        Spinner countries = activity.findViewById(R.id.spinner_country);
        Spinner states = activity.findViewById(R.id.spinner_state);
        // Each spinner holds a placeholder at position 0 plus four entries from the sample data,
        // so both counts are 5.
        assertTrue(AppRun.runUntil(() -> countries.getCount() == 5 && states.getCount() == 5));
        assertEquals(activity.getString(R.string.country), countries.getItemAtPosition(0));
        assertEquals("Utah", states.getItemAtPosition(4));
        // The state picker starts hidden because the placeholder country is selected.
        assertFalse(states.isShown());

        // Position 4 is the country that needs a state, so the picker and its label appear.
        countries.setSelection(4);
        AppRun.runUntil(() -> true);
        assertTrue(states.isShown());
        assertTrue(activity.findViewById(R.id.state_textView).isShown());
        // Any other country, here position 1, hides both again.
        countries.setSelection(1);
        AppRun.runUntil(() -> true);
        assertFalse(states.isShown());
        assertFalse(activity.findViewById(R.id.state_textView).isShown());
    }

    @Test
    public void readyEntryRingsAndJoinCallOpensVideoWithItsSession() {
        Context context = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers the default notification sound with the shadow player as 500 ms long with no
        // preparation delay, so the app's player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MediaPlayer[] player = new MediaPlayer[1];
        // The one-element array lets the lambda hand back the player the app creates, because a
        // lambda may capture only effectively final locals.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);

        long queueId = toWaitQueue();
        // Marks the entry as taken and gets its session; the second argument acts as the seconds
        // the call stays joinable, as the 2 s and 0 s cases below show.
        String sessionId = server.takeQueueEntry(queueId, 120);
        // The next poll reports the entry ready, which starts the sound and the vibration.
        pollOnce(() -> activity.findViewById(R.id.linear_layout_were_ready).isShown());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(8, shadowOf(vibrator).getPattern().length);

        activity.findViewById(R.id.button_join_call).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
        // Joining copies the entry's session into CXAppConfig, sets medium resolution and resets
        // the queue id to 0.
        assertEquals(sessionId, CXAppConfig.getSharedInstance().getSessionID());
        assertEquals(VideoResolution.MEDIUM, CXAppConfig.getSharedInstance().getVideoResolution());
        assertEquals(0, CXAppConfig.getSharedInstance().getQueueID());
        // The video screen starts camera capture once it is shown.
        assertTrue(AppRun.runUntil(() -> activity.capturer != null && activity.capturer.isCaptureStarted()));
    }

    @Test
    public void placeInQueueShowsNumberAndBackReturnsToForm() {
        toWaitQueue();
        // Back from the wait screen returns to the form and cancels polling.
        back();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXUserFormFragment));
        assertFalse(pollScheduled());
        // Posting again creates a second entry behind the first, which is still queued.
        activity.findViewById(R.id.button_next).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXWaitQueueFragment
                && "1".equals(numberLeft())));
        assertTrue(activity.findViewById(R.id.text_view_number_text).isShown());
        // The second entry's id is 2, and it replaces the stored id.
        assertEquals(2, CXAppConfig.getSharedInstance().getQueueID());
    }

    @Test
    public void joinAfterTimerShowsExpiredAndItsButtonReturnsToCodeScreen() {
        long queueId = toWaitQueue();
        // Gives a 2 s window to join.
        server.takeQueueEntry(queueId, 2);
        long taken = System.currentTimeMillis();
        pollOnce(() -> activity.findViewById(R.id.linear_layout_were_ready).isShown());
        // Waits in real time until 2.1 s have passed, so the click below lands after the window
        // has closed.
        AppRun.runUntil(() -> System.currentTimeMillis() > taken + 2100);
        activity.findViewById(R.id.button_join_call).performClick();
        // A late join shows the expired panel instead of opening video, and polling stops.
        assertTrue(AppRun.runUntil(() -> activity.findViewById(R.id.linear_layout_expired).isShown()));
        assertFalse(activity.findViewById(R.id.linear_layout_were_ready).isShown());
        assertFalse(pollScheduled());

        // The expired button returns to the code screen and clears the queue id and the conference
        // code.
        activity.findViewById(R.id.button_expired).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertEquals(0, CXAppConfig.getSharedInstance().getQueueID());
        assertEquals("", CXAppConfig.getSharedInstance().getConferenceCode());
    }

    @Test
    public void inactiveEntryShowsExpiredAndStopsPolling() {
        long queueId = toWaitQueue();
        // A window of 0 makes the entry inactive almost at once.
        server.takeQueueEntry(queueId, 0);
        long taken = System.currentTimeMillis();
        // A few milliseconds pass so that the next poll already sees the entry as expired.
        AppRun.runUntil(() -> System.currentTimeMillis() > taken + 5);
        pollOnce(() -> activity.findViewById(R.id.linear_layout_expired).isShown());
        // The expired panel replaces the leave-queue controls.
        assertFalse(activity.findViewById(R.id.linear_layout_leave_queue).isShown());
        // Nothing at all is left scheduled on the main looper, which is stricter than
        // pollScheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void leaveQueueRemovesEntryAndClearsStoredIds() {
        toWaitQueue();
        activity.findViewById(R.id.button_leave_call_queue).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        // Leaving keeps the entry on the server but marks it removed, and it clears all three
        // stored values.
        assertEquals("removed", server.getQueueEntries().get(0).status);
        assertEquals(0, CXAppConfig.getSharedInstance().getQueueID());
        assertEquals(0, CXAppConfig.getSharedInstance().getCompID());
        assertEquals("", CXAppConfig.getSharedInstance().getConferenceCode());
    }

    @Test
    public void storedIdsOfMinusOneGoToCodeScreen() {
        // Started without a code, the app's fresh config holds a queue id of -1.
        AppRun.grantPermissionsAndEula();
        activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        assertEquals(-1, CXAppConfig.getSharedInstance().getQueueID());
        List<Fragment> opened = new ArrayList<>();
        // Registered only now, so only fragments whose views are created from here on are counted;
        // false leaves child fragments out.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                opened.add(f);
            }
        }, false);
        activity.launchWaitQueueFragment();
        // The wait-queue screen opens, sees the -1 ids and at once hands over to the code screen
        // without polling.
        assertTrue(AppRun.runUntil(() -> opened.size() == 2));
        assertTrue(opened.get(0) instanceof CXWaitQueueFragment);
        assertTrue(opened.get(1) instanceof CXConferenceCodeFragment);
        assertFalse(pollScheduled());
    }

    /** Serves the sample data as changed by edit. */
    private void restartServer(java.util.function.Consumer<ObjectNode> edit) throws Exception {
        // Reads the sample data from stubs/backend-data.json, applies edit and writes the result
        // to a temporary file removed when the JVM exits.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/backend-data.json"));
        edit.accept(data);
        File file = File.createTempFile("backend-data", ".json");
        file.deleteOnExit();
        mapper.writeValue(file, data);
        // The old server stops first, then a new one serves the edited file; tests call this
        // before starting the app because the new base URL may differ.
        server.stop();
        server = new BackendServer(file);
        server.start();
    }

    /** Whether, once replies under way are in and short timers (vibration) are done, a poll is still scheduled. */
    private static boolean pollScheduled() {
        // First lets 500 ms of real time pass so that replies already under way arrive.
        long end = System.currentTimeMillis() + 500;
        AppRun.runUntil(() -> System.currentTimeMillis() > end);
        // Then runs 3 s of looper time, enough for short timers such as vibration but below the 15
        // s poll interval, so a pending poll stays scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // True when any task is still scheduled.
        return !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private void toForm(String code) {
        AppRun.grantPermissionsAndEula();
        // A phone's screen is in touch mode, where only the form's root can hold focus for Back.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXConferenceCodeFragment));
        // Enters the code and presses Join, which leads to the user form for a queue code.
        type(R.id.edit_text_entered_code, code);
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXUserFormFragment));
    }

    /** A complete email form posted; returns the queue id once the screen shows "you're next". */
    private long toWaitQueue() {
        toForm("1500500");
        type(R.id.edit_text_email_address, "ann@example.com");
        fillNames();
        activity.findViewById(R.id.button_next).performClick();
        String next = activity.getString(R.string.youre_next);
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXWaitQueueFragment
                && next.equals(numberLeft())));
        // When the entry is next in line, the number label is hidden and only the "you're next"
        // text shows.
        assertFalse(activity.findViewById(R.id.text_view_number_text).isShown());
        // Email is the default contact method when the spinner is untouched.
        assertEquals("email", server.getQueueEntries().get(0).fields.get("preferredContact"));
        return server.getQueueEntries().get(0).queueId;
    }

    /** Advances the clock to the next 15 s poll and waits for its reply to show. */
    private void pollOnce(java.util.function.BooleanSupplier shown) {
        // Runs every delayed main-looper task due within 15 s, which includes the queue poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(AppRun.runUntil(shown));
    }

    private String numberLeft() {
        TextView number = activity.findViewById(R.id.text_view_number_left);
        // Null while the wait screen's view is absent, so wait conditions can call this before the
        // screen appears.
        return number == null ? null : number.getText().toString();
    }

    private void fillNames() {
        type(R.id.edit_text_first_name, "Ann");
        type(R.id.edit_text_last_name, "Lee");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void back() {
        // A full press, down then up, as a real Back key sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String required(int... labels) {
        StringBuilder list = new StringBuilder();
        for (int label : labels) {
            // Each label is followed by a newline, in the given order, to match the dialog's list
            // exactly.
            list.append(activity.getString(label)).append('\n');
        }
        // The joined list fills the blank_is_required format.
        return activity.getString(R.string.blank_is_required, list.toString());
    }

    private static String lastDialog() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until any dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
