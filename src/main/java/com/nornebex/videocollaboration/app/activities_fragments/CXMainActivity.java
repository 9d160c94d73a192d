/*
 * Hosts every screen of the app as a fragment swapped into one container, and routes startup,
 * uploads and video-call callbacks. onCreate shows the startup fragment and a progress bar.
 * onStart reads the launch link into CXAppConfig and requests environment info. initCallBack
 * stores the returned hosts and calls initApp, which, after authentication, picks the permissions,
 * wait queue or conference code screen. Media uploads go to CXFileUploadService as JSON strings in
 * intents, and the queue count is kept in CXCameraRollManager. OpenTok session, subscriber,
 * publisher and sensor callbacks land here and are passed to videoFragment when one exists, so
 * they are dropped before the first video screen.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.adapters.CXMediaItemDetailsTransition;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.beans.VideoCollaborationMessage;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.model.CXItem;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;
import com.nornebex.videocollaboration.app.services.CXFileUploadService;
import com.nornebex.videocollaboration.app.util.CXCustomVideoCapturer;
import com.nornebex.videocollaboration.app.util.CXStringUtils;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the OpenTok, sensor and fraud-dialog listener interfaces so the activity itself can
 * be handed out as the listener; most of these callbacks only delegate to the current video
 * fragment.
 */
@SuppressWarnings("unused")
public class CXMainActivity extends AppCompatActivity implements Session.SessionListener, Session.SignalListener,
        Session.ArchiveListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener,
        PublisherKit.PublisherListener, SensorEventListener, FraudAcceptanceDialogFragment.FraudAcceptanceListener {

    /**
     * getName yields the fully qualified class name, used as the log tag for every message here.
     */
    private static final String TAG = CXMainActivity.class.getName();

    /**
     * Keys looked up in the Branch referring parameters; a missing key gives a blank value, which
     * the blank checks in onStart skip, leaving the stored config unchanged.
     */
    private static final String LINK_PARAM_DATABASE_GUID = "DatabaseGUID";
    private static final String LINK_PARAM_CONFERENCE_CODE = "ConferenceCode";
    // Shared activity instance and application context
    public static CXMainActivity sharedInstance;
    /**
     * Both statics are overwritten in every onCreate, so they point at the most recently created
     * activity and its application context.
     */
    public static Context context;
    // Video
    public CXVideoFragment videoFragment = null;
    // Capturing
    public CXCustomVideoCapturer capturer;
    // Indicates whether the user wants the Help layer hidden or not
    public boolean hideOverlayHelp;
    // Fragments
    private CXStartupFragment startupFragment = null;
    /**
     * Each of these fragments is created on first launch and reused on later launches, unlike
     * videoFragment, which launchVideoFragment recreates every time.
     */
    private CXPermissionsFragment permissionsFragment = null;
    private CXConferenceCodeFragment conferenceCodeFragment = null;
    private CXMediaViewerFragment mediaViewerFragment = null;
    private CXUserFormFragment userFormFragment = null;
    private CXUploadMediaFragment uploadMediaFragment = null;
    private CXWaitQueueFragment waitQueueFragment = null;

    // Views
    public View fragmentContainer;
    /**
     * Made visible in onCreate and hidden only by initApp once setup completes, so it stays up if
     * environment info fails.
     */
    private ProgressBar progressBar;
    /**
     * Set before the environment request is sent, so a later onStart does not retry that request
     * even when the first one failed.
     */
    private boolean initiatedBranchDeepLinks = false;
    /**
     * Registered on the local broadcast manager in onCreate and unregistered in onDestroy; each
     * asset-update broadcast re-applies the background.
     */
    private BroadcastReceiver whiteLabelAssetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAssets();
        }
    };

    /**
     * Called from onResume and from the asset receiver; posting through runOnUiThread lets callers
     * on any thread use it, and it runs at once when already on the UI thread.
     */
    private void updateAssets() {
        CXMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The background changes only when both the container and the drawable exist;
                // otherwise the current background is left as is.
                if (CXMainActivity.this.fragmentContainer != null && CXAppConfig.getSharedInstance().getBackgroundPortraitDrawable() != null) {
                    CXMainActivity.this.fragmentContainer.setBackground(CXAppConfig.getSharedInstance().getBackgroundPortraitDrawable());
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Branch resolves the launch link on every onStart, but the flag below makes the
        // environment-info request run at most once per activity instance. If Branch reports an
        // error, the app starts the same way without the link's parameters.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.i(TAG, error.getMessage());
                }
                if (!initiatedBranchDeepLinks) {
                    initiatedBranchDeepLinks = true;
                    if (error == null) {
                        Log.d(TAG, "Branch.io onInitFinished. Params: " + referringParams.toString());
                        // optString does not throw on a missing key, so a link without these
                        // parameters still reaches the environment request below.
                        String guid = referringParams.optString(LINK_PARAM_DATABASE_GUID);
                        String code = referringParams.optString(LINK_PARAM_CONFERENCE_CODE);
                        if (!CXStringUtils.isNullOrBlank(guid)) {
                            CXAppConfig.getSharedInstance().setTargetDatabaseGUID(guid);
                        }
                        if (!CXStringUtils.isNullOrBlank(code)) {
                            CXAppConfig.getSharedInstance().setConferenceCode(code);
                        }
                    }
                    // Sent with an empty parameter map; the reply goes to initCallBack, which is
                    // where setup continues, so nothing past this point runs without a response.
                    ApiService.getInstance().get(CXMainActivity.this, ApiCall.GET_ENVIRONMENT_INFO_GET, new HashMap<String, String>(), HashMap.class, initCallBack);
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onStart pass this intent's data to Branch; its
        // parameters are applied only if the flag has not yet been set in this instance.
        this.setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;
        context = getApplicationContext();
        // The transaction is committed asynchronously, so it runs after setContentView below has
        // created the container it targets.
        launchStartupFragment();
        // When a launcher intent (MAIN plus LAUNCHER) opens this activity on top of an existing
        // task, it finishes instead, so the task keeps its current screen; the return skips the
        // layout, analytics and receiver setup below.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // init Crashlytics
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.cx_main_activity);
        // Keeps the display awake while this window is visible, for the whole app flow, not just
        // during calls.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init Flurry
        if (!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getFlurryAPIKey())) {
            // Flurry starts only when a non-blank key is configured; one page view is logged per
            // created activity.
            new FlurryAgent.Builder().withLogEnabled(false).build(this, CXAppConfig.getSharedInstance().getFlurryAPIKey());
            FlurryAgent.onPageView();
        }

        fragmentContainer = findViewById(R.id.fragment_container);
        progressBar = findViewById(R.id.main_activity_progress);
        // Stays visible while Branch, the environment request and authentication run.
        progressBar.setVisibility(View.VISIBLE);

        // Listens only for the white-label asset update action, delivered within this app's
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(whiteLabelAssetsChangedReceiver,
                new IntentFilter(CXAppConfig.BROADCAST_WHITE_LABEL_ASSETS_UPDATED));
    }

    /**
     * The only shown caller passes null, so the early return for saved state does not apply there
     * and setup always proceeds to choosing a screen when the container exists.
     */
    private void initApp(final Bundle savedInstanceState) {
        // Authenticate and retrieve app settings
        CXAppConfig.getSharedInstance().authenticateAndRetrieveSetting(new CXAppConfig.CXFirebaseOnCompleteListener() {
            @Override
            public void onFirebaseSetupCompleted() {
                final CXAppConfig config = CXAppConfig.getSharedInstance();

                // Set a default background image
                if (config.getBackgroundPortraitDrawable() != null) {
                    fragmentContainer.setBackground(CXAppConfig.getSharedInstance().getBackgroundPortraitDrawable());
                }
                // Check for valid container
                if (fragmentContainer != null) {
                    // Only continue when there is no saved instance state
                    if (savedInstanceState != null) {
                        // Restored activities keep whatever fragment the fragment manager
                        // restored, and the progress bar is not hidden on this path.
                        return;
                    }
                    // set the default orientation
                    config.setDeviceDefaultOrientation(getDeviceDefaultOrientation());
                    // Remove Progress View
                    progressBar.setVisibility(View.GONE);
                    // Check for required runtime permissions
                    if (config.hasRequiredPermissionsAndAgreedToEULA()) {
                        // Skip the Conference Code Fragment if Queue and Comp IDs are set
                        if (config.getQueueID() > 0 && config.getCompID() > 0) {
                            // Reached only when both IDs are positive; a zero in either (e.g.
                            // queue 5, comp 0) leads to the conference code screen instead.
                            launchWaitQueueFragment();
                        } else {
                            launchConferenceCodeFragment();
                        }
                    } else {
                        // Shown whenever required permissions or the EULA agreement are missing,
                        // regardless of the queue and comp IDs.
                        launchPermissionsFragment();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Any pause, including another activity appearing on top, ends the video session;
        // videoFragment stays set, so later OpenTok callbacks are still forwarded to it.
        super.onPause();
        if (videoFragment != null) {
            // Ending here means a call does not continue while the activity is not in the
            // foreground.
            videoFragment.endSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the background each time the activity returns, alongside the broadcast path.
        updateAssets();
    }

    @Override
    public void onDestroy() {
        if (whiteLabelAssetsChangedReceiver != null) {
            // Unregistered before super.onDestroy, matching the registration made in onCreate.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(whiteLabelAssetsChangedReceiver);
        }
        super.onDestroy();
    }

    // Method used to get the default orientation of the device
    private int getDeviceDefaultOrientation() {

        // Compares the current rotation with the current orientation to recover the device's
        // natural orientation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Example: a tablet at ROTATION_0 reporting landscape, or held at ROTATION_90 reporting
        // portrait, is naturally landscape; a phone at ROTATION_0 reporting portrait falls to the
        // portrait branch.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    // Called once the user has granted the required permissions
    public void userGrantedRequiredPermissions() {
        // Applies the same queue and comp ID test as initApp: both positive goes to the wait
        // queue, otherwise to conference code entry.
        if (CXAppConfig.getSharedInstance().getQueueID() > 0 && CXAppConfig.getSharedInstance().getCompID() > 0) {
            launchWaitQueueFragment();
        } else {
            launchConferenceCodeFragment();
        }
    }

    // Method used to launch the startup fragment
    public void launchStartupFragment() {

        // Lazily created and then reused, so returning to the startup screen shows the same
        // fragment instance.
        if (startupFragment == null) {
            startupFragment = new CXStartupFragment();
        }

        // Transitions are set on the fragment before the transaction that shows it.
        useTransitionEffect(startupFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, startupFragment);
        // commitAllowingStateLoss lets this run from asynchronous callbacks even after state has
        // been saved, at the cost that the change can be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the permissions fragment
    public void launchPermissionsFragment() {

        // Lazily created and reused, like the other cached fragments.
        if (permissionsFragment == null) {
            permissionsFragment = new CXPermissionsFragment();
        }

        useTransitionEffect(permissionsFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, permissionsFragment);
        // Same state-loss-tolerant commit as the other launch methods.
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the conference code fragment
    public void launchConferenceCodeFragment() {

        if (conferenceCodeFragment == null) {
            // Reused on each return, including after a declined fraud agreement.
            conferenceCodeFragment = new CXConferenceCodeFragment();
        }

        useTransitionEffect(conferenceCodeFragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, conferenceCodeFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the video fragment
    public void launchVideoFragment() {

        // A fresh instance every time; the field now points at it, so onPause and all OpenTok and
        // sensor forwarders target the newest video fragment.
        videoFragment = new CXVideoFragment();

        useTransitionEffect(videoFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, videoFragment);
        // Replacing the container removes whatever screen was shown; nothing is added to the back
        // stack.
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the upload media fragment
    public void launchUploadMediaFragment() {

        // Lazily created and reused across visits to the upload screen.
        if (uploadMediaFragment == null) {
            uploadMediaFragment = new CXUploadMediaFragment();
        }

        useTransitionEffect(uploadMediaFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, uploadMediaFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the media viewer fragment
    public void launchMediaViewerFragment(final List<CXItem> itemList, final int position) {

        // The cached instance gets new contents on every call rather than a new fragment.
        if (mediaViewerFragment == null) {
            mediaViewerFragment = new CXMediaViewerFragment();
        }
        useTransitionEffect(mediaViewerFragment);
        // Fields are set directly before the commit, so the fragment sees them when its views are
        // built; the list is shared by reference, not copied.
        mediaViewerFragment.itemList = itemList;
        mediaViewerFragment.initialPosition = position;

        // Replace the layout with the media viewer fragment
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, mediaViewerFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the user form fragment
    public void launchUserFormFragment() {

        // Lazily created and reused, like the other cached fragments.
        if (userFormFragment == null) {
            userFormFragment = new CXUserFormFragment();
        }

        useTransitionEffect(userFormFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, userFormFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method used to launch the wait queue fragment
    public void launchWaitQueueFragment() {

        // Reused both from initApp and from userGrantedRequiredPermissions.
        if (waitQueueFragment == null) {
            waitQueueFragment = new CXWaitQueueFragment();
        }

        useTransitionEffect(waitQueueFragment);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, waitQueueFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Method that lets us transition between fragments
    public void useTransitionEffect(Fragment fragment) {
        // Transitions exist only on API 21 and above; older devices switch fragments with no
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same custom transition is used for shared elements on entry and on return, while
            // the rest of the view fades.
            fragment.setSharedElementEnterTransition(new CXMediaItemDetailsTransition());
            fragment.setEnterTransition(new Fade());
            fragment.setExitTransition(new Fade());
            fragment.setSharedElementReturnTransition(new CXMediaItemDetailsTransition());
        }
    }

    // Method used to add a media container item to the upload queue
    public void addMediaItemToUploadQueue(CXMediaContainer mediaItem) {

        // Mark the item as queued
        mediaItem.setItemStatus(CXMediaContainer.ItemStatus.STATUS_QUEUED);

        // Convert the media item to a string since we can only send strings to the upload service
        String mediaItemString = mediaItem.toDictionary().toString();

        // Send the media item as a string to the upload service
        Intent intent = new Intent(CXMainActivity.this, CXFileUploadService.class);
        // A single item is sent as one JSON object string together with the current session ID,
        // and the upload service selects handling by the action set below.
        intent.putExtra(CXFileUploadService.EXTRA_MEDIA_CONTAINER_STRING, mediaItemString);
        intent.putExtra(CXFileUploadService.EXTRA_MEDIA_CURRENT_SESSION_ID, CXAppConfig.getSharedInstance().getSessionID());
        intent.setAction(CXFileUploadService.ACTION_UPLOAD_FILE);
        // The queue count below rises by one as soon as the service is started, not when the
        // upload finishes.
        startService(intent);

        // Increase the number of items in the upload queue
        CXCameraRollManager.getSharedInstance().incrementNumberOfItemsInQueue(1);
    }

    // Method that adds any selected media item to the upload queue
    public void addSelectedMediaItemsToUploadQueue() {

        // Create array to store the items that we are going to be uploading
        // We do this to convert it to a string to send it to the fileupload service
        ArrayList<CXMediaContainer> itemArray = new ArrayList<>();

        // Go through each media item
        for (CXMediaContainer mediaItemContainer : CXCameraRollManager.getSharedInstance().mediaContainerArray) {

            // If the item is selected, mark it as queued
            if (mediaItemContainer.isSelected()) {

                // Mark item as queued
                mediaItemContainer.setItemStatus(CXMediaContainer.ItemStatus.STATUS_QUEUED);
                // Add to our item array
                itemArray.add(mediaItemContainer);
                // Mark as not selected
                mediaItemContainer.setSelected(false);
            }
        }

        // Convert to array to string otherwise we cant pass it as an extra
        if (itemArray.size() > 0) {

            // Reached only when at least one item was selected; with none, no intent is sent and
            // the queue count is unchanged.
            JSONArray array = new JSONArray();

            // convert to json array
            for (CXMediaContainer container : itemArray) {
                // Example: with 3 of 10 items selected, the array holds 3 objects, those 3 are
                // already marked queued and deselected, and the count rises by 3.
                array.put(container.toDictionary());
            }

            // convert to string
            String jsonString = array.toString();

            // Send the media item as a string to the upload service
            Intent intent = new Intent(CXMainActivity.this, CXFileUploadService.class);
            // The whole selection goes in one intent under the same extra key as a single item,
            // told apart by the list action.
            intent.putExtra(CXFileUploadService.EXTRA_MEDIA_CONTAINER_STRING, jsonString);
            intent.putExtra(CXFileUploadService.EXTRA_MEDIA_CURRENT_SESSION_ID, CXAppConfig.getSharedInstance().getSessionID());
            intent.setAction(CXFileUploadService.ACTION_UPLOAD_FILE_LIST);
            startService(intent);
            // Add the number of items we are queuing to the number of items in our upload queue
            CXCameraRollManager.getSharedInstance().incrementNumberOfItemsInQueue(itemArray.size());


        }
    }

    // Method used to let us know if the user has accepted the fraud agreement
    @Override
    public void didDismissFraudAcceptanceDialog(final FraudAcceptanceDialogFragment dialog, final Boolean accepted) {
        // The dialog is dismissed before the result is handled, for both answers.
        dialog.dismiss();
        // Determine how to handle the fraud acceptance dialogue
        if (accepted) {
            // Set fraud accepted to true
            VideoCollaborationMessage message = new VideoCollaborationMessage();
            // The acceptance message carries the user's stored name and fraud language ID from
            // CXAppConfig.
            message.setFraudAccepted(true);
            message.setFirstName(CXAppConfig.getSharedInstance().getUserFirstName());
            message.setLastName(CXAppConfig.getSharedInstance().getUserLastName());
            message.setFraudLangId(CXAppConfig.getSharedInstance().getFraudLanguageID());

            // Sent keyed by the current conference code; sendMessageCallback opens the video
            // screen when the reply arrives.
            CXAppConfig.getSharedInstance().sendMessage(CXAppConfig.getSharedInstance().getConferenceCode(), VideoCollaborationMessage.MESSAGE_TYPE_FRAUD_AGREEMENT_ACCEPTANCE, message, sendMessageCallback);

        } else {
            // Go back to the conference code screen
            this.launchConferenceCodeFragment();
        }
    }

    /**
     * A null response shows the network toast and an unsuccessful one the maintenance toast; in
     * both cases initApp is not called, so the startup fragment and progress bar stay.
     */
    private ApiService.ApiCallback<XcrResponse<HashMap>> initCallBack = new ApiService.ApiCallback<XcrResponse<HashMap>>() {
        @Override
        public void call(XcrResponse<HashMap> xcrResponse) {
            if (xcrResponse == null) {
                Toast.makeText(CXMainActivity.this, getString(R.string.network_required), Toast.LENGTH_LONG).show();
            } else if (!xcrResponse.getSuccess()) {
                Toast.makeText(CXMainActivity.this, getString(R.string.site_under_maintenance), Toast.LENGTH_LONG).show();
            } else {
                HashMap<String, String> map = new HashMap<>();
                // The casts require every key and value in the returned data to be a String.
                for (Object key : xcrResponse.getData().keySet()) {
                    map.put((String) key, (String) xcrResponse.getData().get(key));
                }
                // The hosts are stored on ApiService before setup continues through initApp.
                ApiService.getInstance().setAvailableHosts(map);
                initApp(null);
            }
        }
    };

    /**
     * Logs the result only; the video screen opens after any outcome, including a null response.
     */
    private ApiService.ApiCallback<XcrResponse<String>> sendMessageCallback = new ApiService.ApiCallback<XcrResponse<String>>() {
        @Override
        public void call(XcrResponse<String> xcrResponse) {

            if (xcrResponse == null) {
                Log.d(TAG, "Failure");
            } else if (xcrResponse.getSuccess()) {
                Log.d(TAG, "Success");
            } else {
                Log.d(TAG, "Failure");
            }

            launchVideoFragment();
        }
    };

    // Sensor
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events are ignored until a video fragment has been launched.
        if (videoFragment != null) {
            videoFragment.onSensorChanged(event);
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves menu item handling to the default processing.
        return false;
    }

    // OpenTok
    @Override
    public void onConnected(Session session) {
        // Session events reach the video fragment only if one has been launched; otherwise they
        // are dropped.
        if (videoFragment != null) {
            videoFragment.onConnected(session);
        }
    }

    /**
     * Session disconnects are not forwarded to the video fragment.
     */
    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        if (videoFragment != null) {
            videoFragment.onStreamReceived(session, stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Forwarded so the video fragment can react to a remote stream leaving the session.
        if (videoFragment != null) {
            videoFragment.onStreamDropped(session, stream);
        }
    }

    @Override
    public void onError(Session session, OpentokError e) {
        if (videoFragment != null) {
            videoFragment.onError(session, e);
        }
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        // Signals are passed through unchanged, with their type, data and sending connection.
        if (videoFragment != null) {
            videoFragment.onSignalReceived(session, type, data, connection);
        }
    }

    @Override
    public void onArchiveStarted(Session session, String archiveId, String archiveName) {
        // Archive start and stop are forwarded with the archive ID.
        if (videoFragment != null) {
            videoFragment.onArchiveStarted(session, archiveId, archiveName);
        }
    }

    @Override
    public void onArchiveStopped(Session session, String archiveId) {
        if (videoFragment != null) {
            videoFragment.onArchiveStopped(session, archiveId);
        }
    }

    /**
     * Publisher stream creation and destruction are not forwarded.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        // Subscriber connect, disconnect and error events go to the current video fragment.
        if (videoFragment != null) {
            videoFragment.onConnected(subscriberKit);
        }
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        if (videoFragment != null) {
            videoFragment.onDisconnected(subscriberKit);
        }
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError e) {
        if (videoFragment != null) {
            videoFragment.onError(subscriberKit, e);
        }
    }

    /**
     * Per-frame video data is not handled.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        // Video disable and enable events carry a reason string, passed through unchanged.
        if (videoFragment != null) {
            videoFragment.onVideoDisabled(subscriberKit, s);
        }
    }

    /**
     * Video-quality warnings and their lifting are ignored.
     */
    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        if (videoFragment != null) {
            videoFragment.onVideoEnabled(subscriberKit, s);
        }
    }

    @Override
    public void onError(final PublisherKit publisherKit, final OpentokError opentokError) {
        // Publisher errors are forwarded like session and subscriber errors.
        if (videoFragment != null) {
            videoFragment.onError(publisherKit, opentokError);
        }
    }

}
