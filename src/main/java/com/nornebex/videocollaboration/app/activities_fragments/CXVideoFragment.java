/*
 * Runs the landscape video-collaboration screen. It connects an OpenTok session from the stored
 * API key, session id and token, publishes the camera through a custom capturer, and subscribes to
 * remote streams, showing the desk-adjuster stream as a picture-in-picture view. The hosting
 * activity is registered as the session, signal, archive, publisher, subscriber and accelerometer
 * listener, and the public methods here with those callback signatures handle the events. Most
 * session state lives in CXAppConfig's shared instance: session, publisher, subscribers, archive
 * id and PIP status. endSession and startSession are therefore called as a pair to tear that state
 * down and rebuild it, and errors, the end of a phone call and remote refresh signals all restart
 * the session this way. The on-screen buttons and remote signals share the same photo, recording
 * and flash listeners, and a drawer menu adds upload, camera swap and a remote-control toggle.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.VideoCollaborationPhotoSimple;
import com.nornebex.videocollaboration.app.beans.VideoResolution;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.common.CXFlurryEvent;
import com.nornebex.videocollaboration.app.common.CXHelperMethods;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.services.ApiService.ApiCallback;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;
import com.nornebex.videocollaboration.app.services.FontAwesomeService;
import com.nornebex.videocollaboration.app.util.CXCustomVideoCapturer;
import com.nornebex.videocollaboration.app.util.CXStringUtils;
import com.nornebex.videocollaboration.app.util.CustomAudioDevice;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CXVideoFragment extends Fragment {

	private static final String TAG = CXVideoFragment.class.getName();
	private FontAwesomeService fontAwesomeService;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
    private List<CXOptionsMenuItem> menuItemsArray;
	private RelativeLayout publisherView, adjusterPipLayout, rotateOverlayLayout, navDrawerLayout;
	private LinearLayout videoControllerPane;
	private FrameLayout frameLayout;
	private TextView textViewFaArrow1, textViewFaArrow2, textViewFaArrow3, textViewFaArrow4, buttonDismissHelp, connectionNotificationText;
	private ImageButton menuButton, exitButton, takePhotoButton, recordVideoButton, toggleFlashlightButton;
	private RelativeLayout videoButtonsHelpOverlayLayout, connectionNotificationsOverlay, videoButtonsLayout;
	private ImageView rotateImage, connectionNotificationIcon;
	private SensorManager sensorManager;
	private ApiService apiService = ApiService.getInstance();
    /**
     * Read once in onViewCreated and reused by every later startSession, so a restart reconnects
     * with the same credentials.
     */
    private String session_id, token, apiKey;
	public SurfaceView mainVideo;
    public SurfaceView pipVideo;
	/**
	 * Orientation code from onSensorChanged. 0 is the expected landscape, 1 to 3 are the other
	 * three positions, and each maps to its own rotate hint in showOrientationOverlayIfNeeded.
	 */
	private int currentOrientation = 0; // Landscape
	/**
	 * Starts at -1 so the first showOrientationOverlayIfNeeded always sees a change and sets the
	 * rotate overlay at least once.
	 */
	private int lastOrientation = -1;
    /**
     * Fragment-local flag that onResume checks before calling startSession. It is separate from
     * the shared sessionStarted flag, which is what startSession itself tests.
     */
    private Boolean sessionStarted = false;
    /**
     * Set from the desk-adjuster stream's hasVideo when it is subscribed. It is one of the three
     * conditions in shouldShowPIP.
     */
    private boolean pipStreamHasVideo = true;
    /**
     * Plays the shutter and recording sounds, and is released in onDestroy.
     */
    private final MediaActionSound mediaActionSound = new MediaActionSound();
    /**
     * True while the button-help overlay is up. While it is true, the rotate overlay is not
     * updated and the PIP stays hidden.
     */
    private boolean helpVisible;
    private Context context;
	/**
	 * Last call state seen. doPublish uses it to set the shared phone-in-use flag for the new
	 * publisher.
	 */
	private int callState = 0;
	private MyPhoneStateListener phoneStateListener;
	/**
	 * Static, and reset to true in onViewCreated before listening, so the listener's first
	 * callback after registration is skipped. That callback reports the current state rather than
	 * a change.
	 */
	private static boolean initialStateCall = true;
    public CXMainActivity mainActivity;
    private Location location;
    /**
     * Static gate read by startSession, showPIPView and updateUploadQueueStatus. Because it is
     * cleared in onPause, no session starts and no PIP or upload banner appears while the screen
     * is in the background.
     */
    private static boolean appInForeground = true;
    private GoogleApiClient googleApiClient;
    private MyLocationCallbacks locationCallbacks;
    private String videoCollaborationId;
    /**
     * Set when an error starts the reconnect timer and cleared by onConnected. The delayed
     * runnable only restarts the session while it is still true.
     */
    private boolean attemptingToReconnect = false;
    private Handler reconnectHandler = new Handler();
    /**
     * Posted ten seconds after a session, subscriber or publisher error. It ends the old session
     * and starts a new one, unless a connection succeeded in between and cleared the flag.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {

            if (attemptingToReconnect) {
                endSession();
                startSession();
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so theme changes are applied only while
     * the screen is visible.
     */
    private BroadcastReceiver whiteLabelAssetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAssets();
        }
    };

    /**
     * Registered in onViewCreated and unregistered in onDestroy, so queue changes update the
     * banner as long as the view exists.
     */
    private BroadcastReceiver uploadQueueChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUploadQueueStatus();
        }
    };

    /**
     * Reapplies the white-label landscape background to the drawer and the help overlay on the UI
     * thread. With no drawable configured, the existing backgrounds are left in place.
     */
    private void updateAssets() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable() != null) {
                    navDrawerLayout.setBackground(CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable());
                    videoButtonsHelpOverlayLayout.setBackground(CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable());
                }
            }
        });
    }

    /**
     * Shows or hides the banner that counts queued uploads. onAttach calls this before getViews
     * has run, and the overlay null check makes that call do nothing. With 3 queued items the
     * banner reads the uploads_in_progress text followed by " 3". With 0 items the banner is
     * hidden, and that also hides any connection-lost or audio-only message sharing the same
     * overlay.
     */
    public void updateUploadQueueStatus() {

        if (appInForeground && connectionNotificationsOverlay != null) {
            int numberOfItemsInQueue = CXCameraRollManager.getSharedInstance().getNumberOfItemsInQueue();
            if (appInForeground) {
                if (numberOfItemsInQueue == 0) {
                    connectionNotificationsOverlay.setVisibility(View.GONE);
                } else {
                    String message = CXMainActivity.sharedInstance.getString(R.string.uploads_in_progress) + " " + numberOfItemsInQueue;
                    connectionNotificationText.setText(message);
                    connectionNotificationIcon.setImageResource(R.drawable.cloud_uploading);
                    connectionNotificationsOverlay.setVisibility(View.VISIBLE);
                    connectionNotificationsOverlay.bringToFront();
                }
                Log.d(TAG, "Number of files in upload queue: " + numberOfItemsInQueue);
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cx_video_fragment, container, false);
	}

    /**
     * Locks the activity to landscape before the view is inflated, matching the orientation code 0
     * that onSensorChanged treats as correct.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        updateUploadQueueStatus();
    }

	/**
	 * Order matters here. getViews must run before anything touches a view, and
	 * configureInitialViewVisibilityValues sets helpVisible before the GOT IT button's visibility
	 * is derived from it below.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

        mainActivity = CXMainActivity.sharedInstance;
        getViews(view);
		customizeControls();
		setupOnclickHandlers();
		configureInitialViewVisibilityValues();
		setupIcons();
        appInForeground = true;

		sensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);

        // Credentials and the collaboration id come from the shared config. The id also becomes
        // the analytics user id.
        session_id = CXAppConfig.getSharedInstance().getSessionID();
        token = CXAppConfig.getSharedInstance().getToken();
		apiKey = CXAppConfig.getSharedInstance().getApiKey();
        videoCollaborationId = CXAppConfig.getSharedInstance().getVideoCollaborationID();

        FlurryAgent.onPageView();
        FlurryAgent.setUserId(videoCollaborationId);

		initializeDrawer(view);

		// PhoneStateListener
		TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than idle, ringing or off-hook, marks the phone as in use for the
		// session about to start.
		callState = telephonyManager.getCallState();
		if(callState != TelephonyManager.CALL_STATE_IDLE){
			CXAppConfig.getSharedInstance().setPhoneInUse(true);
		} else {
			CXAppConfig.getSharedInstance().setPhoneInUse(false);
		}
		// Re-armed on each view creation because the flag is static and a previous instance may
		// already have cleared it.
		initialStateCall = true;
		phoneStateListener = new MyPhoneStateListener();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // GOT IT shows only while help is still to be dismissed.
        buttonDismissHelp.setVisibility(helpVisible ? View.VISIBLE : View.GONE);
        buttonDismissHelp.bringToFront();
		// Enables the controls, schedules the help overlay to hide, then ends any session left in
		// the shared config and starts a new one.
		completeConfigurationAndStartSession();

        // The matching unregister is in onDestroy, not onPause, so the upload banner keeps
        // tracking the queue across pauses.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadQueueChangeReceiver,
                new IntentFilter(CXCameraRollManager.BROADCAST_UPLOAD_QUEUE_CHANGE));
        updateUploadQueueStatus();

        // Restores the flash and record icons from a capturer and recording state that may survive
        // from an earlier session.
        setButtonStateGraphic();
	}

	/**
	 * Stops the accelerometer, hides the PIP and drops the assets receiver. The session itself
	 * stays connected, and appInForeground false keeps startSession from opening another one while
	 * paused.
	 */
	@Override
	public void onPause(){

		super.onPause();

        appInForeground = false;
		// The activity is the sensor listener that onResume registered, so the same object is
		// removed here.
		sensorManager.unregisterListener((CXMainActivity)getActivity());

        // Hiding the PIP also turns off the desk-adjuster video subscription until showPIPView
        // runs again.
        if (shouldShowPIP()) {
            hidePIPView();
        }

        if (whiteLabelAssetsChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(whiteLabelAssetsChangedReceiver);
        }

        // onResume builds a new location client, so this one stops here, connected or not.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
	}

	/**
	 * Re-registers the accelerometer, rebuilds the location client if authorized, restarts the
	 * session if it was ended, and then takes over the back key and the theme receiver.
	 */
	@Override
	public void onResume() {

		super.onResume();

        appInForeground = true;
		// Normal sensor delay is enough for the coarse orientation bands used in onSensorChanged.
		sensorManager.registerListener((CXMainActivity)getActivity(), sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Configure Google Play Services Location
        if (CXAppConfig.getSharedInstance().getAuthorizedForLocation()) {

            // A new API client is built on each resume when location is authorized. onPause and
            // endSession disconnect it.
            locationCallbacks = new MyLocationCallbacks();
            buildGoogleApiClient();
        }

        // sessionStarted is false after any endSession. startSession then applies its own checks,
        // foreground and the shared started flag, before connecting.
        if (!sessionStarted) {
            startSession();
        }

        // Without a view there is nothing to focus or attach a key listener to, so the rest of
        // resume is skipped.
        if (getView() == null) {
            return;
        }

        // The root view must be focusable in touch mode and hold focus, otherwise its key listener
        // never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacting only to ACTION_UP makes one back press act once. An open drawer closes
                // first, and only a second back opens the exit dialog.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawers();
                    } else {
                        goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Icons are refreshed on every resume because flash or recording may have changed through
        // remote signals while paused.
        setButtonStateGraphic();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(whiteLabelAssetsChangedReceiver,
                new IntentFilter(CXAppConfig.BROADCAST_WHITE_LABEL_ASSETS_UPDATED));

        // Applies any background that changed while the receiver was unregistered.
        updateAssets();
	}

    /**
     * Shared by the back key and the exit button. An active recording is stopped before the exit
     * prompt appears. Choosing yes turns off the flash, ends the session, clears the conference
     * code and returns to the code screen. Choosing no leaves the session running.
     */
    private void goBack() {

        if (CXAppConfig.getSharedInstance().isRecording()) {
            // The record listener ignores its view argument, so null is passed. While recording,
            // it posts the stop request.
            recordVideoOnClickListener.onClick(null);
        }

        // Dismissing help also marks it hidden on the activity, so a later screen instance does
        // not show it again.
        hideHelp();
        new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getText(R.string.exit_session))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Flash is turned off through the same listener as the button, so the
                        // stored flag and the app-status signal stay in step with the torch.
                        if (mainActivity.capturer != null && mainActivity.capturer.isFlashOn()) {
                            toggleFlashlightOnClickListener.onClick(null);
                        }
                        endSession();
                        // Clearing the code means the code screen opens empty rather than
                        // rejoining the same conference.
                        CXAppConfig.getSharedInstance().setConferenceCode("");
                        ((CXMainActivity) getActivity()).launchConferenceCodeFragment();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Tears down what onViewCreated set up: the call-state listener and the upload receiver. It
     * then releases the sound player, so no sound may be played after this.
     */
    public void onDestroy() {

        // The call-state listener and the upload receiver set up in onViewCreated end with this
        // screen, so a call ending later does not restart a session from a screen that is gone.
        ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadQueueChangeReceiver);
        // MediaActionSound holds native resources until released.
        mediaActionSound.release();
        super.onDestroy();
    }

    /**
     * Both the help overlay and its GOT IT button dismiss help, so a tap anywhere on the overlay
     * closes it.
     */
    private void setupOnclickHandlers() {

		menuButton.setOnClickListener(menuOnClickListener);
		exitButton.setOnClickListener(exitOnClickListener);
		takePhotoButton.setOnClickListener(takePhotoOnClickListener);
		recordVideoButton.setOnClickListener(recordVideoOnClickListener);
		toggleFlashlightButton.setOnClickListener(toggleFlashlightOnClickListener);
		videoButtonsHelpOverlayLayout.setOnClickListener(buttonDismissHelpOnClickListener);
		buttonDismissHelp.setOnClickListener(buttonDismissHelpOnClickListener);
	}

    /**
     * Moves the desk-adjuster subscriber's video surface into the PIP layout. The surface is first
     * removed from any earlier parent, because Android refuses to add a view that already has one.
     * It is set to draw on top of the window so it is not hidden behind the publisher's surface,
     * and it fills the layout with video scaled to fill.
     */
    public void configurePipVideo() {

        if (CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber() != null) {
            pipVideo = (SurfaceView) CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber().getView();
            if (pipVideo != null && pipVideo.getParent() != null) {
                ((ViewGroup) pipVideo.getParent()).removeView(pipVideo);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            pipVideo.setZOrderMediaOverlay(true);
            pipVideo.setZOrderOnTop(true);
            CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            adjusterPipLayout.addView(pipVideo, params);
        }
    }


    /**
     * On screens wider than six inches, sizes the PIP to one third of the screen height at a 4:3
     * ratio, anchored with zero margins. For example, with heightPixels 1600 the height is 533 and
     * the width is 533 × 4/3 = 710.67, truncated to 710. Narrower screens keep the layout's own
     * size.
     */
    private void applyPIPMetrics() {

        // On wide screens, size the PIP to a third of the screen height with a 4:3 aspect ratio
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float xdpi = displayMetrics.xdpi;
        // For example, 2560 px / 300 dpi ≈ 8.5 in passes the check, while 1920 px / 320 dpi = 6.0 in
        // does not.
        float widthInches = displayMetrics.widthPixels / xdpi;

        if (widthInches > 6.0f) {

            // Double.intValue truncates toward zero, so fractional pixels are dropped rather than
            // rounded.
            int newPipHeight = Double.valueOf(displayMetrics.heightPixels / 3.0).intValue();
            int newPipWidth = Double.valueOf(newPipHeight * (4.0 / 3.0)).intValue();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adjusterPipLayout.getLayoutParams();
            params.height = newPipHeight;
            params.width = newPipWidth;
            params.setMargins(0, 0, 0, 0);
            params.alignWithParent = true;

            adjusterPipLayout.setLayoutParams(params);
            adjusterPipLayout.invalidate();
        }
    }

	/**
	 * Enables the controls and, after thirty seconds, hides the help overlay view if it is still
	 * up. It then ends any session left in the shared config before starting a new one, because
	 * startSession does nothing while the shared started flag is still set.
	 */
	private void completeConfigurationAndStartSession(){

		setVideoControlsClickable(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                videoButtonsHelpOverlayLayout.setVisibility(View.GONE);
            }
        }, 30000);
		endSession();
		startSession();
	}

	/**
	 * Hides the rotate, help and notification overlays. It then shows help, and sets helpVisible,
	 * only if help has not been dismissed on the activity before, so help appears once per
	 * activity rather than once per screen.
	 */
	private void configureInitialViewVisibilityValues(){

		rotateOverlayLayout.setVisibility(View.GONE);
		videoButtonsHelpOverlayLayout.setVisibility(View.GONE);
		connectionNotificationsOverlay.setVisibility(View.GONE);

        if (!mainActivity.hideOverlayHelp) {
            videoButtonsHelpOverlayLayout.setVisibility(View.VISIBLE);
            helpVisible = true;
        }
		videoButtonsLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Toggles every control together, including the help overlay's own click handling.
	 */
	private void setVideoControlsClickable(boolean clickable) {
		menuButton.setEnabled(clickable);
		exitButton.setEnabled(clickable);
		takePhotoButton.setEnabled(clickable);
		recordVideoButton.setEnabled(clickable);
		toggleFlashlightButton.setEnabled(clickable);
		videoButtonsHelpOverlayLayout.setEnabled(clickable);
	}

	private View.OnClickListener buttonDismissHelpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			hideHelp();
		}
	};

	private OnClickListener menuOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			drawerLayout.openDrawer(Gravity.LEFT);
		}
	};

	private OnClickListener exitOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

            goBack();
		}
	};

	/**
	 * Toggles the torch on the current capturer, stores the result as the shared flash flag,
	 * updates the icon and signals the new status. Programmatic calls pass a null view, so the
	 * activity is used as the context in that case.
	 */
	private OnClickListener toggleFlashlightOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

            hideHelp();
            // Until the session connects there is no capturer, and so no camera to light.
            if (mainActivity.capturer == null) {
                return;
            }
            Context context = view == null ? getActivity() : view.getContext();

            // The capturer returns the new state, and that value, not a flip of the old icon,
            // decides which icon is shown.
            boolean flashOn = mainActivity.capturer.toggleFlash(context);
            CXAppConfig.getSharedInstance().setFlashActivated(flashOn);

            if(flashOn) {
                toggleFlashlightButton.setBackgroundResource(R.drawable.flashlight_on);
            } else {
                toggleFlashlightButton.setBackgroundResource(R.drawable.flashlight_off);
            }
            CXAppConfig.getSharedInstance().signalAppStatus();
		}
	};

    /**
     * Fires the capturer's still capture and plays the shutter sound. The button is disabled for
     * 500 ms so repeated taps do not start overlapping captures. The JPEG arrives later in
     * jpegPictureCallback, and the button is re-enabled there too once the upload answers.
     */
    private OnClickListener takePhotoOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            hideHelp();
            // Until the session connects there is no capturer to take a picture with.
            if (mainActivity.capturer == null) {
                return;
            }
            takePhotoButton.setEnabled(false);
            mainActivity.capturer.takePicture();
            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePhotoButton.setEnabled(true);
                }
            }, 500);
        }
    };

    /**
     * Starts or stops recording through the API, depending on the shared recording state. It does
     * nothing without a session. The icon switches before the request returns and the button stays
     * disabled until the matching callback corrects the icon and re-enables it. With no location
     * fix, the latitude and longitude entries are null and the no-location endpoint is used
     * instead.
     */
    private OnClickListener recordVideoOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            hideHelp();
            if (CXAppConfig.getSharedInstance().getSession() != null) {

                Map<String, String> postParms = new HashMap<String, String>();

                recordVideoButton.setEnabled(false);

                if (CXAppConfig.getSharedInstance().isRecording()) {

                    recordVideoButton.setBackgroundResource(R.drawable.video_off);

                    // Stopping needs the archive id stored by startRecordingCallback or
                    // onArchiveStarted.
                    postParms.put("archiveId", CXAppConfig.getSharedInstance().getArchiveID());
                    apiService.post(getActivity(), ApiCall.STOP_RECORDING_POST, null, postParms, String.class, stopRecordingCallback);

                    mediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                } else {

                    recordVideoButton.setBackgroundResource(R.drawable.video_on);

                    postParms.put("sessionId", CXAppConfig.getSharedInstance().getSession().getSessionId());
                    postParms.put("latitude", location != null ?  Double.toString(location.getLatitude()) : null);
                    postParms.put("longitude", location != null ? Double.toString(location.getLongitude()) : null);

                    // The endpoint is chosen by whether a location fix exists, so the coordinates
                    // are never sent as null to the location endpoint.
                    apiService.post(getActivity(), location != null ? ApiCall.START_RECORDING_POST : ApiCall.START_RECORDING_NO_LOCATION_POST ,
                            null, postParms, String.class, startRecordingCallback);

                    mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
                }
            }
        }
    };

    /**
     * Registered with each new capturer in doPublish. It uploads the captured JPEG bytes with the
     * session id and, when a fix exists, the coordinates, choosing the location or no-location
     * endpoint the same way recording does. The session id is read from the shared session at the
     * moment the picture arrives.
     */
    private Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            Map<String, String> postParms = new HashMap<String, String>();
            postParms.put("sessionId", CXAppConfig.getSharedInstance().getSession().getSessionId());
            postParms.put("latitude",  location != null ?  Double.toString(location.getLatitude()) : null);
            postParms.put("longitude",  location != null ? Double.toString(location.getLongitude()) : null);
            apiService.postPhoto(getActivity(),  location != null ? ApiCall.COLLABORATION_PHOTO_POST : ApiCall.COLLABORATION_PHOTO_NO_LOCATION_POST, data, postParms, VideoCollaborationPhotoSimple.class, photoCallback);
        }
    };

    /**
     * On a successful upload, sends a picture-taken signal with empty data to the session so the
     * other side can react. A null or failed result shows a network toast. The photo button is
     * re-enabled either way.
     */
    private ApiCallback<XcrResponse<VideoCollaborationPhotoSimple>> photoCallback = new ApiCallback<XcrResponse<VideoCollaborationPhotoSimple>>() {

        @Override
        public void call(XcrResponse<VideoCollaborationPhotoSimple> result) {

            if (result != null && result.getSuccess()) {
                CXAppConfig.getSharedInstance().getSession().sendSignal(CXAppConfig.SIGNAL_PICTURE_TAKEN, "");
            } else {
                Toast.makeText(context, getString(R.string.network_issue), Toast.LENGTH_LONG).show();
            }
            takePhotoButton.setEnabled(true);
        }
    };

    /**
     * On success, stores the returned data as the archive id and keeps the recording icon on. On a
     * null or failed result, clears the archive id and resets the icon to off. Either way the
     * button is re-enabled and the new status is signalled.
     */
    private ApiCallback<XcrResponse<String>> startRecordingCallback = new ApiCallback<XcrResponse<String>>()
    {
        @Override
        public void call(XcrResponse<String> result) {

            if (result != null && result.getSuccess()) {
                CXAppConfig.getSharedInstance().setArchiveID(result.getData());
                recordVideoButton.setEnabled(true);
                recordVideoButton.setBackgroundResource(R.drawable.video_on);
            } else {
                Toast.makeText(context, R.string.queue_error, Toast.LENGTH_LONG).show();
                CXAppConfig.getSharedInstance().setArchiveID(null);
                recordVideoButton.setEnabled(true);
                recordVideoButton.setBackgroundResource(R.drawable.video_off);
            }
            CXAppConfig.getSharedInstance().signalAppStatus();
        }
    };

    /**
     * On success the archive id is cleared. On failure the id is kept, the button is re-enabled and
     * its icon shows the recording still running.
     */
    private ApiCallback<XcrResponse<String>> stopRecordingCallback = new ApiCallback<XcrResponse<String>>() {

        @Override
        public void call(XcrResponse<String> stopResult) {

            if (stopResult != null && stopResult.getSuccess()) {
                CXAppConfig.getSharedInstance().setArchiveID(null);
                recordVideoButton.setEnabled(true);
                recordVideoButton.setBackgroundResource(R.drawable.video_off);
            } else {
                Toast.makeText(context, R.string.queue_error, Toast.LENGTH_LONG).show();
                recordVideoButton.setEnabled(true);
                recordVideoButton.setBackgroundResource(R.drawable.video_on);
            }
            CXAppConfig.getSharedInstance().signalAppStatus();
        }
    };

	/**
	 * Supplies the drawer rows from the menu list it is given. Each row's click handler picks the
	 * action by comparing the item's GUID with the constants at the end of the class, and then
	 * always closes the drawer.
	 */
	private class CXDrawerListViewAdapter extends BaseAdapter{

		public class Holder{
			ImageView img;
			TextView tv;
		}
		private List<CXOptionsMenuItem> menuItems;
		private Context context;
		
		public CXDrawerListViewAdapter(CXVideoFragment mainFragment, List<CXOptionsMenuItem> menuItemsSetup) {

			context = mainFragment.getActivity();
			menuItems = menuItemsSetup;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItemsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row from drawer_item_layout for the item at this position and fills in its
		 * label and icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CXOptionsMenuItem menuItem = menuItems.get(position);
			Holder holder = new Holder();
			View rowView;
			rowView = getActivity().getLayoutInflater().inflate(R.layout.drawer_item_layout, null);

			holder.tv = rowView.findViewById(R.id.item_text);
			holder.img = rowView.findViewById(R.id.item_icon);
			holder.tv.setText(menuItem.menuString);
			holder.img.setImageResource(menuItem.menuImageID);
			rowView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (menuItem.menuItemGUID.equals(MENU_ITEM_UPLOAD_GUID)) {

						// Upload needs storage permission first. That method either asks for it or
						// launches the upload screen at once.
						getRequiredPermissionsAndLaunchUploadMediaFragment();

                    } else if (menuItem.menuItemGUID.equals(MENU_ITEM_SWAP_CAMERA_GUID)) {

						swapCamera();
					} else if (menuItem.menuItemGUID.equals(MENU_ITEM_REMOTE_CONTROL_GUID)) {

						// Flips the user's remote-control preference and relabels the row to offer
						// the opposite action. For example, when remote control was disabled,
						// tapping enables it and the row then reads "disable remote control".
						// notifyDataSetChanged redraws the row with the new text and icon.
						if (CXAppConfig.getSharedInstance().userDisabledRemoteControl()) {
							menuItem.menuString = getString(R.string.disable_remote_control);
                            menuItem.menuImageID = R.drawable.disable_remote_control;
                            CXAppConfig.getSharedInstance().setUserDisabledRemoteControl(false);
                        } else {
                            menuItem.menuString = getString(R.string.enable_remote_control);
                            menuItem.menuImageID = R.drawable.enable_remote_control;
                            CXAppConfig.getSharedInstance().setUserDisabledRemoteControl(true);
                        }
                        // The new preference is announced through the app-status signal.
                        CXAppConfig.getSharedInstance().signalAppStatus();
                        notifyDataSetChanged();
					}

                    drawerLayout.closeDrawer(Gravity.LEFT);
				}
			});
			return rowView;
		}
	}

	/**
	 * Drawer entry. The label and icon are mutable because the remote-control row rewrites them in
	 * place when toggled.
	 */
	private class CXOptionsMenuItem{
		
		public CXOptionsMenuItem(String itemGUID, String menuStringLoaded, int menuImageIDLoaded) {

			menuItemGUID = itemGUID;
			menuString = menuStringLoaded;
			menuImageID = menuImageIDLoaded;
		}
		public String menuItemGUID;
		public String menuString;
		public int menuImageID;
	}

	/**
	 * Builds the drawer, its toggle and its menu. The PIP surface draws on top of the window, so
	 * the toggle hides it while the drawer is open and restores it on close when shouldShowPIP
	 * still allows.
	 */
	private void initializeDrawer(View view){

		drawerLayout = view.findViewById(R.id.drawer_layout);
		// FOCUS_BLOCK_DESCENDANTS keeps the drawer's children from taking focus.
		drawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		drawerList = view.findViewById(R.id.left_drawer);

		drawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				drawerLayout,
				null,
				R.string.open_drawer,
				R.string.close_drawer
				){
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
                if (shouldShowPIP()) {
                    showPIPView();
                }
			}
			@Override
			public void onDrawerOpened(View view){
				super.onDrawerOpened(view);
                if (shouldShowPIP()) {
                    hidePIPView();
                }
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		menuItemsArray = new ArrayList<CXOptionsMenuItem>();
        menuItemsArray.add(new CXOptionsMenuItem(MENU_ITEM_UPLOAD_GUID, getString(R.string.upload_existing_media), R.drawable.upload));
        menuItemsArray.add(new CXOptionsMenuItem(MENU_ITEM_SWAP_CAMERA_GUID, getString(R.string.swap_camera), R.drawable.swap_camera));

        // The remote-control entry appears only when the shared config allows remote control, and
        // its first label reflects the user's stored preference.
        if (CXAppConfig.getSharedInstance().isAllowRemoteControl()) {
            if (CXAppConfig.getSharedInstance().userDisabledRemoteControl()) {
                menuItemsArray.add(new CXOptionsMenuItem(MENU_ITEM_REMOTE_CONTROL_GUID, getString(R.string.enable_remote_control), R.drawable.enable_remote_control));
            } else {
                menuItemsArray.add(new CXOptionsMenuItem(MENU_ITEM_REMOTE_CONTROL_GUID, getString(R.string.disable_remote_control), R.drawable.disable_remote_control));
            }
        }
		
		CXDrawerListViewAdapter menuAdapter = new CXDrawerListViewAdapter(this, menuItemsArray);
		drawerList.setAdapter(menuAdapter);
		
	}

	/**
	 * Looks up every view the fragment uses, and must run before any method that touches them. It
	 * also applies the white-label landscape background when one is configured.
	 */
	private void getViews(View view){
		
		frameLayout = view.findViewById(R.id.content_frame);
		publisherView = view.findViewById(R.id.publisherView);
		navDrawerLayout = view.findViewById(R.id.nav_drawer_layout);
		videoControllerPane = view.findViewById(R.id.videoControllerPane);
        menuButton = view.findViewById(R.id.menu_button);
        exitButton = view.findViewById(R.id.exit_button);
        takePhotoButton = view.findViewById(R.id.take_photo_button);
        recordVideoButton = view.findViewById(R.id.record_video_button);
        toggleFlashlightButton = view.findViewById(R.id.flashlight_button);		
		textViewFaArrow1 = view.findViewById(R.id.text_view_fa_arrow_1);
		textViewFaArrow2 = view.findViewById(R.id.text_view_fa_arrow_2);
		textViewFaArrow3 = view.findViewById(R.id.text_view_fa_arrow_3);
		textViewFaArrow4 = view.findViewById(R.id.text_view_fa_arrow_4);
		buttonDismissHelp = view.findViewById(R.id.button_dismiss_help);
		connectionNotificationText = view.findViewById(R.id.connection_notification_text);
		connectionNotificationIcon = view.findViewById(R.id.connection_notification_icon);
		videoButtonsHelpOverlayLayout = view.findViewById(R.id.video_buttons_help_overlay_layout);
		connectionNotificationsOverlay = view.findViewById(R.id.connection_notifications_overlay);
		videoButtonsLayout = view.findViewById(R.id.video_buttons_layout);
		adjusterPipLayout = view.findViewById(R.id.adjuster_pip_layout);
		rotateOverlayLayout = view.findViewById(R.id.rotate_overlay_layout);
		rotateImage = view.findViewById(R.id.rotate_image);

        if (CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable() != null) {
            navDrawerLayout.setBackground(CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable());
            videoButtonsHelpOverlayLayout.setBackground(CXAppConfig.getSharedInstance().getBackgroundLandscapeDrawable());
        }

	}

	/**
	 * Tints the GOT IT button with the configured secondary color when one is set.
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	private void customizeControls(){
		
		if (!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getSecondaryButtonColor())) {
			buttonDismissHelp.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getSecondaryButtonColor()));
		}
	}

	/**
	 * Loads the icon font into the four help arrows.
	 */
	private void setupIcons() {

		fontAwesomeService = FontAwesomeService.getInstance();
		fontAwesomeService.setFont(getActivity().getAssets(), textViewFaArrow1, textViewFaArrow2, textViewFaArrow3, textViewFaArrow4);

		AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

	}
	
	/**
	 * Maps accelerometer readings to orientation codes, using ±5 m/s² bands on the x and y axes,
	 * where gravity is about 9.8. For a device whose natural orientation is portrait, held in
	 * landscape right, x is about 9.8 and y about 0, which gives 0. A reading between bands, such
	 * as x 6 and y 6, matches no case and leaves the previous code in place. Devices whose natural
	 * orientation is landscape use a shifted mapping, so their upright reading of y > 5 gives 0.
	 */
	public void onSensorChanged(SensorEvent event){
		
		float X_Axis = event.values[0];
		float Y_Axis = event.values[1];

		// 0 means the device is held in the expected landscape orientation
		if (CXAppConfig.getSharedInstance().getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT) {

			if (X_Axis < 5 && X_Axis > -5 && Y_Axis > 5) {
				// Portrait normal
				currentOrientation = 1;
			} else if (X_Axis < -5 && Y_Axis < 5 && Y_Axis > -5) {
				// Landscape left
				currentOrientation = 2;
			} else if (X_Axis < 5 && X_Axis > -5 && Y_Axis < -5) {
				// Portrait upside down
				currentOrientation = 3;
			} else if (X_Axis > 5 && Y_Axis < 5 && Y_Axis > -5) {
				// Landscape right
				currentOrientation = 0;
			}

		} else {

			if (X_Axis < 5 && X_Axis > -5 && Y_Axis > 5) {
				currentOrientation = 0;
			} else if (X_Axis < -5 && Y_Axis < 5 && Y_Axis > -5) {
				currentOrientation = 1;
			} else if (X_Axis < 5 && X_Axis > -5 && Y_Axis < -5) {
				currentOrientation = 2;
			} else if (X_Axis > 5 && Y_Axis < 5 && Y_Axis > -5) {
				currentOrientation = 3;
			}
		}

		// Reevaluated on every reading, but the overlay only changes when the code differs from
		// the last one shown.
		showOrientationOverlayIfNeeded();
	}

    /**
     * The PIP is shown only after help has been dismissed, when the desk-adjuster stream had video
     * at subscribe time and the shared PIP status is ON. FORCE_OFF or any other status hides it.
     */
    private boolean shouldShowPIP() {
        return mainActivity.hideOverlayHelp && pipStreamHasVideo && CXAppConfig.getSharedInstance().getPipStatus() == PipStatus.ON;
    }

    /**
     * Only acts in the foreground. It resizes the PIP, resumes the desk-adjuster video, shows the
     * layout, and reattaches the subscriber's surface through configurePipVideo before raising it
     * to the front.
     */
    private void showPIPView() {

        if (appInForeground) {
            applyPIPMetrics();
            if (CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber() != null) {
                CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber().setSubscribeToVideo(true);
            }

            if (adjusterPipLayout != null) {
                adjusterPipLayout.setVisibility(View.VISIBLE);
                adjusterPipLayout.invalidate();
                adjusterPipLayout.bringToFront();
            }
            configurePipVideo();
            if (pipVideo != null) {
                pipVideo.setVisibility(View.VISIBLE);
                pipVideo.invalidate();
                pipVideo.bringToFront();
            }
        }
    }

    /**
     * Stops receiving the desk-adjuster video and hides both the layout and the surface, leaving
     * the audio subscription as it is. It then brings the controller pane back to the front.
     */
    private void hidePIPView() {

        if (CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber() != null) {
            CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber().setSubscribeToVideo(false);
        }
        if (adjusterPipLayout != null) {
            adjusterPipLayout.setVisibility(View.GONE);
            adjusterPipLayout.invalidate();
        }
        if (pipVideo != null) {
            pipVideo.setVisibility(View.GONE);
            pipVideo.invalidate();
        }

        videoControllerPane.bringToFront();
    }

    /**
     * Always records on the activity that help is dismissed. The overlay, the GOT IT button and
     * the PIP decision are handled only the first time, while helpVisible is still true, so later
     * calls from button handlers cost nothing.
     */
    private void hideHelp() {

        mainActivity.hideOverlayHelp = true;
        if (helpVisible) {
		    videoButtonsHelpOverlayLayout.setVisibility(View.GONE);
            buttonDismissHelp.setVisibility(View.GONE);
            helpVisible = false;
            // Orientation changes were ignored while help was up, so the rotate hint is brought up
            // to date now.
            showOrientationOverlayIfNeeded();

            if (shouldShowPIP()) {
                showPIPView();
                Log.d("hideHelp", "Attaching on closing of helps");
            } else {
                hidePIPView();
            }
        }
    }

	/**
	 * Skipped while help is visible, so a rotation during help is applied later. Code 0 hides the
	 * rotate overlay. Codes 1, 2 and 3 show it with the left, 180-degree or right rotation image.
	 */
	private void showOrientationOverlayIfNeeded(){

		if (!helpVisible && lastOrientation != currentOrientation) {
			lastOrientation = currentOrientation;

            if (currentOrientation == 0 && rotateOverlayLayout != null) {
                rotateOverlayLayout.setVisibility(View.GONE);
                rotateImage.setVisibility(View.GONE);
            } else {
                rotateOverlayLayout.setVisibility(View.VISIBLE);
                if(currentOrientation == 1){
                    rotateImage.setImageResource(R.drawable.rotate_left);
                } else if (currentOrientation == 2) {
                    rotateImage.setImageResource(R.drawable.rotate_180);
                } else if (currentOrientation == 3) {
                    rotateImage.setImageResource(R.drawable.rotate_right);
                }
                rotateImage.setVisibility(View.VISIBLE);
            }
		}
	}

    /**
     * Tears down the session, logs the error code and message to analytics, shows the
     * connection-lost banner and schedules reconnectRunnable ten seconds later. Several errors
     * before reconnecting post several runnables, and onConnected removes every pending post of
     * that runnable together.
     */
    private void showErrorMessageAndStartReconnectTimer (OpentokError e) {

        endSession();

        Map<String, String> error = new HashMap<String, String>();
        // Stored as text because the analytics event parameters are string pairs.
        error.put("ErrorCode", "" + e.getErrorCode().getErrorCode());
        error.put("ErrorMessage", e.getMessage());
        FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_CONNECTION_LOST, error);

        connectionNotificationIcon.setImageResource(R.drawable.network_connection_warning);
        connectionNotificationText.setText(R.string.connection_lost_attempting_to_reconnect);
        connectionNotificationsOverlay.setVisibility(View.VISIBLE);
        connectionNotificationsOverlay.bringToFront();

        attemptingToReconnect = true;
        reconnectHandler.postDelayed(reconnectRunnable, 10*1000); // 10 Seconds
    }

    /**
     * Does nothing until a capturer exists. The front-camera flag is flipped first. If the flag
     * now says front and the torch is on, the torch is turned off through the flash listener so
     * the stored state and icon follow. The capturer then switches camera, and the change is
     * logged and signalled.
     */
    private void swapCamera() {

        if (mainActivity.capturer != null) {

            CXAppConfig.getSharedInstance().setFrontFacingCameraBeingUsed(!CXAppConfig.getSharedInstance().getFrontFacingCameraBeingUsed());

            if (CXAppConfig.getSharedInstance().getFrontFacingCameraBeingUsed() && mainActivity.capturer.isFlashOn()) {
                toggleFlashlightOnClickListener.onClick(null);
            }
            mainActivity.capturer.swapCamera();

            FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_SWAP_CAMERA);
            CXAppConfig.getSharedInstance().signalAppStatus();
        }
    }

    /**
     * Starts only in the foreground and when the shared started flag is clear, and sets both
     * started flags right away so repeated calls do not open a second session. The custom audio
     * device is created once, reused across restarts and routed to the speaker. The connection
     * result arrives asynchronously: onConnected publishes, and onError starts the reconnect
     * timer.
     */
    public void startSession() {

        if (appInForeground && !CXAppConfig.getSharedInstance().getSessionStarted()) {

            sessionStarted = true;
            CXAppConfig.getSharedInstance().setSessionStarted(true);
            CXAppConfig.getSharedInstance().initializeSubscribersDictionary();

            if (CXAppConfig.getSharedInstance().audioDevice == null) {
                CXAppConfig.getSharedInstance().audioDevice = new CustomAudioDevice(getActivity().getApplicationContext());
            }

            CXAppConfig.getSharedInstance().audioDevice.setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
            CXAppConfig.getSharedInstance().audioDevice.setRendererMute(false);
            // The audio device is installed before the Session is built, so the new session uses
            // it.
            AudioDeviceManager.setAudioDevice(CXAppConfig.getSharedInstance().audioDevice);
            CXAppConfig.getSharedInstance().setSession(new Session(getActivity(), apiKey, session_id));

            if (CXAppConfig.getSharedInstance().getSession() == null) {
                Log.d(TAG, "Session object creation failed");
                endSession();
                return;
            } else {
                // The activity receives session, signal and archive events and hands them to this
                // fragment's matching methods.
                CXAppConfig.getSharedInstance().getSession().setSessionListener((CXMainActivity) getActivity());
                CXAppConfig.getSharedInstance().getSession().setSignalListener((CXMainActivity) getActivity());
                CXAppConfig.getSharedInstance().getSession().setArchiveListener((CXMainActivity) getActivity());
                CXAppConfig.getSharedInstance().getSession().connect(token);
            }
        }
    }

	/**
	 * Can be called with no session; each step checks what exists. Listeners are cleared before
	 * unsubscribing, unpublishing and disconnecting, so the teardown sends no session, signal or
	 * archive events here. It also disconnects the location client, destroys the publisher,
	 * detaches the publisher and PIP surfaces, and clears both shared session flags so
	 * startSession can run again.
	 */
	public void endSession() {

		sessionStarted = false;

		if (CXAppConfig.getSharedInstance().getSession() != null) {
			CXAppConfig.getSharedInstance().getSession().setSessionListener(null);
            CXAppConfig.getSharedInstance().getSession().setSignalListener(null);
            CXAppConfig.getSharedInstance().getSession().setArchiveListener(null);
			CXAppConfig.getSharedInstance().unsubscribeToAllSubscribers();
			CXAppConfig.getSharedInstance().getSession().unpublish(CXAppConfig.getSharedInstance().getPublisher());
			CXAppConfig.getSharedInstance().getSession().disconnect();
			CXAppConfig.getSharedInstance().setSession(null);
		}

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        // The publisher surface is removed before the publisher is destroyed, so the layout holds
        // no view of a destroyed publisher.
        publisherView.removeAllViews();

		if (CXAppConfig.getSharedInstance().getPublisher() != null) {
            CXAppConfig.getSharedInstance().getPublisher().destroy();
            CXAppConfig.getSharedInstance().setPublisher(null);
        }

        if (adjusterPipLayout != null && pipVideo != null) {
            adjusterPipLayout.removeView(pipVideo);
        }

        mainVideo = null;

        CXAppConfig.getSharedInstance().setSessionStarted(false);
        CXAppConfig.getSharedInstance().setSessionConnected(false);

	}

    /**
     * Builds a Play Services client with the location API when location is authorized and connects
     * it. MyLocationCallbacks.onConnected then reads the last fix and asks for updates.
     */
    protected synchronized void buildGoogleApiClient() {

        if (CXAppConfig.getSharedInstance().getAuthorizedForLocation()) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(locationCallbacks)
                    .addOnConnectionFailedListener(locationCallbacks)
                    .addApi(LocationServices.API)
                    .build();

            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Moves the publisher's camera surface into the publisher layout, removing it from any earlier
     * parent, and fills the layout with scaled video. The surface is set as a media overlay, which
     * places it above ordinary video surfaces. arrangeLayers then puts the control layers back on
     * top.
     */
    private void attachPublisherView(Publisher publisher) {

        mainVideo = (SurfaceView)publisher.getView();
        if (mainVideo != null && mainVideo.getParent() != null) {
            ((ViewGroup) mainVideo.getParent()).removeView(mainVideo);
        }
        mainVideo.setZOrderMediaOverlay(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        publisherView.addView(mainVideo, params);
        publisherView.setDrawingCacheEnabled(true);
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        arrangeLayers();
    }

    /**
     * bringToFront raises a view above its siblings, so views raised later end up higher. The
     * order here leaves the buttons topmost, above the help overlay when shown, the rotate
     * overlay, the PIP and the controller pane.
     */
    private void arrangeLayers() {

        videoControllerPane.bringToFront();
        adjusterPipLayout.bringToFront();
        rotateOverlayLayout.bringToFront();

        if (helpVisible && !mainActivity.hideOverlayHelp) {
            videoButtonsHelpOverlayLayout.bringToFront();
            buttonDismissHelp.bringToFront();
        }
        videoButtonsLayout.bringToFront();
    }

    /**
     * Routes a stream by type, and subscribes only if no subscriber exists for it yet. This lets
     * repeated stream or subscriber-connected events run safely without duplicate subscriptions.
     */
    private void subscribeToNewStream(Stream stream) {

        if (CXHelperMethods.streamIsDeskAdjuster(stream)) {

            if (CXAppConfig.getSharedInstance().getDeskAdjusterSubscriber() == null) {
                subscribeToDeskAdjusterStream(stream);
            }
        } else {

            if (CXAppConfig.getSharedInstance().getSubscriber(stream) == null) {
                subscribeToViewerStream(stream);
            }
        }
    }

    /**
     * Subscribes to the desk-adjuster stream unless it comes from this device's own connection,
     * comparing connection ids and skipping the stream if either id is missing or blank. Audio is
     * always on. Video follows shouldShowPIP, and the view stays hidden while help is up. The
     * subscriber is stored in the shared config before subscribing, so configurePipVideo can find
     * its view.
     */
    private void subscribeToDeskAdjusterStream(Stream stream) {

        if (stream != null && CXAppConfig.getSharedInstance().getSession() != null) {
            Connection connection = CXAppConfig.getSharedInstance().getSession().getConnection();

            if (connection != null) {

                final String ownConnectionString = connection.getConnectionId();

                if (!CXStringUtils.isNullOrBlank(ownConnectionString)) {
                    Connection streamConnection = stream.getConnection();

                    if (streamConnection != null) {

                        final String streamConnectionString = streamConnection.getConnectionId();

                        if (!CXStringUtils.isNullOrBlank(streamConnectionString)) {

                            if (!ownConnectionString.equals(streamConnectionString)) {

                                // Captured once here. A later change in whether the stream has
                                // video does not update it.
                                pipStreamHasVideo = stream.hasVideo();

                                Subscriber pipSubscriber = new Subscriber(getActivity(), stream);
                                pipSubscriber.setSubscribeToAudio(true);
                                pipSubscriber.setSubscriberListener((CXMainActivity) getActivity());
                                CXAppConfig.getSharedInstance().setDeskAdjusterSubscriber(pipSubscriber);

                                if (shouldShowPIP()) {
                                    pipSubscriber.setSubscribeToVideo(true);

                                    if (!helpVisible) {
                                        showPIPView();
                                    } else {
                                        hidePIPView();
                                    }
                                } else {
                                    pipSubscriber.setSubscribeToVideo(false);
                                    hidePIPView();
                                }

                                CXAppConfig.getSharedInstance().getSession().subscribe(pipSubscriber);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subscribes to another viewer's stream with the same own-connection and blank-id checks as
     * the desk-adjuster path. The subscriber gets no view and is added to the shared subscriber
     * collection after subscribe, which is what subscribeToNewStream checks for duplicates.
     */
    private void subscribeToViewerStream(Stream stream) {

        if (stream != null && CXAppConfig.getSharedInstance().getSession() != null) {
            Connection connection = CXAppConfig.getSharedInstance().getSession().getConnection();

            if (connection != null) {

                final String ownConnectionString = connection.getConnectionId();

                if (!CXStringUtils.isNullOrBlank(ownConnectionString)) {
                    Connection streamConnection = stream.getConnection();

                    if (streamConnection != null) {

                        final String streamConnectionString = streamConnection.getConnectionId();

                        if (!CXStringUtils.isNullOrBlank(streamConnectionString)) {

                            if (!ownConnectionString.equals(streamConnectionString)) {

                                Subscriber viewerSubscriber = new Subscriber(getActivity(), stream);
                                viewerSubscriber.setSubscribeToAudio(true);
                                viewerSubscriber.setSubscriberListener((CXMainActivity) getActivity());
                                CXAppConfig.getSharedInstance().getSession().subscribe(viewerSubscriber);
                                CXAppConfig.getSharedInstance().addSubscriber(viewerSubscriber);
                            }
                        }
                    }
                }
            }
        }
    }

    private void doPublish(){

        // A new capturer is created on every publish, so each session restart starts from a fresh
        // camera. The capturer itself opens the front camera when the stored flag says it was in
        // use.
        mainActivity.capturer = new CXCustomVideoCapturer(this);
        // Ties the capturer's photo output to jpegPictureCallback, so takePicture results are
        // uploaded.
        mainActivity.capturer.registerServiceCallback(jpegPictureCallback);

        // A fresh capturer reporting the torch on is turned off, so every new session starts with
        // the flash off.
        if (mainActivity.capturer.isFlashOn()) {
            mainActivity.capturer.toggleFlash(getActivity());
        }

        // Uses the last call state the listener recorded, so a publish started right after a call
        // ends sees the phone as free.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            CXAppConfig.getSharedInstance().setPhoneInUse(false);
        } else {
            CXAppConfig.getSharedInstance().setPhoneInUse(true);
        }

        setButtonStateGraphic();

        // The publisher uses the custom capturer instead of the default camera, under the fixed
        // display name "App User".
        Publisher publisher = new Publisher.Builder(context)
                .name("App User")
                .capturer(mainActivity.capturer)
                .build();

        if(publisher != null) {

            CXAppConfig.getSharedInstance().setPublisher(publisher);
            CXAppConfig.getSharedInstance().getPublisher().setPublisherListener((CXMainActivity) getActivity());
            attachPublisherView(publisher);
            // The publish call comes after the view is attached, and the session is then marked
            // connected in the shared config.
            CXAppConfig.getSharedInstance().getSession().publish(CXAppConfig.getSharedInstance().getPublisher());
            CXAppConfig.getSharedInstance().setSessionConnected(true);
            connectionNotificationsOverlay.setVisibility(View.GONE);
            // The banner is shared with the upload count, which stays shown while uploads run
            updateUploadQueueStatus();
        }
        // Announces the new status even if no publisher was built.
        CXAppConfig.getSharedInstance().signalAppStatus();
    }

    private void setButtonStateGraphic() {

        // Set the state of the flash and record buttons if mainActivity.capturer is accessible when restarting

        if (mainActivity.capturer != null) {
            if (mainActivity.capturer.isFlashOn()) {
                toggleFlashlightButton.setBackgroundResource(R.drawable.flashlight_on);
            } else {
                toggleFlashlightButton.setBackgroundResource(R.drawable.flashlight_off);
            }
        }

        // The recording icon follows the shared recording state, which the archive callbacks and
        // the recording API callbacks keep current.
        if (CXAppConfig.getSharedInstance().isRecording()) {
            recordVideoButton.setBackgroundResource(R.drawable.video_on);
        } else {
            recordVideoButton.setBackgroundResource(R.drawable.video_off);
        }
    }

    /**
     * Called once the session connects. It publishes the camera and then cancels any pending
     * reconnect, so a scheduled restart does not tear down the working session.
     */
    public void onConnected(Session session) {

        doPublish();

        if (attemptingToReconnect) {
            attemptingToReconnect = false;
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
    }

    public void onStreamReceived(Session session, Stream stream) {

        subscribeToNewStream(stream);
    }

    /**
     * Dropping the desk-adjuster stream clears its shared subscriber, which lets the next
     * desk-adjuster stream subscribe again. Other streams are removed from the shared collection.
     */
    public void onStreamDropped(Session session, Stream stream) {

        if (CXHelperMethods.streamIsDeskAdjuster(stream)) {
            CXAppConfig.getSharedInstance().setDeskAdjusterSubscriber(null);
        } else {
            CXAppConfig.getSharedInstance().removeSubscriber(stream);
        }
    }

    public void onError(Session session, OpentokError opentokError) {

        showErrorMessageAndStartReconnectTimer(opentokError);
    }

    /**
     * Acts only on signals whose sending connection's data identifies a desk adjuster, and ignores
     * all others. Remote flash, picture and archive commands use performClick, so they follow the
     * same listener path as a tap, including dismissing help. Both archive signals click the same
     * button, and its listener chooses start or stop from the current recording state.
     */
    public void onSignalReceived(Session session, String type, String data, Connection connection) {

        if (CXHelperMethods.stringIsDeskAdjuster(connection.getData())) {

            if (type.equals(CXAppConfig.SIGNAL_SESSION_ENDED)) {
                Toast.makeText(context, "Your session has been terminated.", Toast.LENGTH_LONG).show();

                if (mainActivity.capturer.isFlashOn()) {
                    toggleFlashlightOnClickListener.onClick(null);
                }

                // The PIP status is reset to ON so the next session starts with the PIP allowed
                // again, even after a FORCE_OFF.
                CXAppConfig.getSharedInstance().setPipStatus(PipStatus.ON);
                CXAppConfig.getSharedInstance().setConferenceCode("");
                endSession();
                ((CXMainActivity)getActivity()).launchConferenceCodeFragment();

            } else if (type.equals(CXAppConfig.SIGNAL_REMOTE_TOGGLE_FLASH)) {
                // performClick runs the flash listener with the button as the view, which supplies
                // the context.
                toggleFlashlightButton.performClick();

            } else if (type.equals(CXAppConfig.SIGNAL_REMOTE_TAKE_PICTURE)) {
                takePhotoButton.performClick();

            } else if (type.equals(CXAppConfig.SIGNAL_REMOTE_START_ARCHIVE)) {
                recordVideoButton.performClick();

            } else if (type.equals(CXAppConfig.SIGNAL_REMOTE_STOP_ARCHIVE)) {
                recordVideoButton.performClick();

            } else if (type.equals(CXAppConfig.SIGNAL_WEB_VIDEO_ENABLED)) {

                FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_VIDEO_ENABLED);

                connectionNotificationsOverlay.setVisibility(View.GONE);

            } else if (type.equals(CXAppConfig.SIGNAL_WEB_VIDEO_DISABLED)) {

                FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_VIDEO_DISABLED);

                // The shared banner switches to the audio-only message and icon.
                connectionNotificationText.setText(R.string.transmitting_audio_only);
                connectionNotificationIcon.setImageResource(R.drawable.microphone);

                connectionNotificationsOverlay.setVisibility(View.VISIBLE);
                connectionNotificationsOverlay.bringToFront();

            } else if (type.equals(CXAppConfig.SIGNAL_WEB_VIDEO_DISABLED_WARNING)) {

                FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_VIDEO_DISABLE_WARNING);

                // Only acts if the PIP is currently showing. FORCE_OFF then keeps shouldShowPIP
                // false, so later drawer closes or help dismissals do not bring it back.
                if (shouldShowPIP()) {
                    hidePIPView();
                    CXAppConfig.getSharedInstance().setPipStatus(PipStatus.FORCE_OFF);
                    Toast.makeText(context, R.string.pip_disabled, Toast.LENGTH_LONG).show();
                    FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_REMOVING_PIP_DUE_TO_NETWORK_PERFORMANCE);
                    CXAppConfig.getSharedInstance().signalAppStatus();
                }

            } else if (type.equals(CXAppConfig.SIGNAL_REFRESH_SESSION)) {

                FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_REFRESH_SESSION);

                Toast.makeText(context, R.string.refreshing_stream, Toast.LENGTH_LONG).show();
                // A refresh rebuilds the session from scratch with the same credentials.
                endSession();
                startSession();

            } else if (type.equals(CXAppConfig.SIGNAL_SET_VIDEO_RESOLUTION)) {

                if (data != null) {

                    // VideoResolution.valueOf throws IllegalArgumentException if the data is not
                    // one of the enum's names. The new resolution is stored before the session
                    // restarts.
                    CXAppConfig.getSharedInstance().setVideoResolution(VideoResolution.valueOf(data));
                    Toast.makeText(context, R.string.video_resolution_is_being_modified, Toast.LENGTH_LONG).show();

                    endSession();
                    startSession();
                }
            }
        }
    }

    /**
     * Server-side archive events keep the stored archive id and the record icon in step, even when
     * recording was started or stopped elsewhere.
     */
    public void onArchiveStarted(Session session, String id, String name) {

        CXAppConfig.getSharedInstance().setArchiveID(id);
        setButtonStateGraphic();
    }

    public void onArchiveStopped(Session session, String id) {

        CXAppConfig.getSharedInstance().setArchiveID(null);
        setButtonStateGraphic();
    }

    /**
     * Runs the stream again through subscribeToNewStream, and the existing-subscriber checks there
     * stop it from subscribing twice.
     */
    public void onConnected(SubscriberKit subscriber) {

        subscribeToNewStream(subscriber.getStream());
    }

    public void onDisconnected(SubscriberKit subscriber) {

        // Clears the video listener of a subscriber that has disconnected.
        subscriber.setVideoListener(null);
    }

    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
    }

    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
    }

    /**
     * Subscriber and publisher errors take the same path as session errors: a full teardown and a
     * timed reconnect.
     */
    public void onError(SubscriberKit subscriber, OpentokError opentokError) {

        showErrorMessageAndStartReconnectTimer(opentokError);
    }

    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

        showErrorMessageAndStartReconnectTimer(opentokError);
    }

    /**
     * Launches the upload screen at once if storage read access is already granted. Otherwise it
     * asks for it. Because requestPermissions is called on the fragment, the answer comes to this
     * fragment's onRequestPermissionsResult.
     */
    public void getRequiredPermissionsAndLaunchUploadMediaFragment(){

        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),  android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_EXTERNAL_STORAGE);
        } else { // Permission already granted
            ((CXMainActivity) getActivity()).launchUploadMediaFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_EXTERNAL_STORAGE:

                // grantResults can be empty when the request is interrupted, which counts as a
                // denial here. When the permission is granted, the upload screen opens after two
                // seconds through the activity's shared instance.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Permission granted
                            CXMainActivity.sharedInstance.launchUploadMediaFragment();
                        }
                    }, 2000);
                } else { // Permission denied
                    // A denial only shows an explanation, and the user can retry from the menu.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getText(R.string.permission_required))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // NOOP
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                break;
        }
    }

    /**
     * Location callbacks for the Play Services client. They keep the location field current, and
     * that field decides between the location and no-location endpoints for photos and recording.
     */
    private class MyLocationCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

        @Override
        public void onConnected(Bundle bundle) {

            // Both the app's authorization flag and the fine-location runtime permission must hold
            // before any location is read.
            if (CXAppConfig.getSharedInstance().getAuthorizedForLocation() &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // The last known location can be null until the first update arrives. Until then,
                // uploads use the no-location endpoints.
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                LocationRequest locationRequest = new LocationRequest();
                // Updates are requested about every 30 seconds, but accepted as often as every 10
                // seconds at high accuracy.
                locationRequest.setInterval(30000);
                locationRequest.setFastestInterval(10000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                if (googleApiClient != null && googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }
    }

	/**
	 * After the skipped first callback, records each call state and the phone-in-use flag.
	 * Returning to idle after a call ends and restarts the session. Ringing, off-hook and any
	 * other state only mark the phone as in use.
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
			if(initialStateCall){
				initialStateCall = false;
			} else{
				callState = state;
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					CXAppConfig.getSharedInstance().setPhoneInUse(false);
	                Log.d(TAG, "CALL_STATE_IDLE");
	                // The restart still depends on startSession's foreground check, so a call that
	                // ends while the screen is paused does not reconnect until onResume.
	                endSession();
	                startSession();
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	            	CXAppConfig.getSharedInstance().setPhoneInUse(true);
	                Log.d(TAG, "CALL_STATE_OFFHOOK");
	                break;
	            case TelephonyManager.CALL_STATE_RINGING:
	            	CXAppConfig.getSharedInstance().setPhoneInUse(true);
	            	Log.d(TAG, "CALL_STATE_RINGING");
	            	break;
	            default:
	            	CXAppConfig.getSharedInstance().setPhoneInUse(true);
	            	Log.d(TAG, "default");
	            	break;
	            }
				initialStateCall = false;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

    /**
     * Menu identifiers matched by the drawer adapter's click handler. Only the GUID is compared,
     * so labels can change without breaking dispatch.
     */
    public static final String MENU_ITEM_UPLOAD_GUID = "upload";
    public static final String MENU_ITEM_SWAP_CAMERA_GUID = "swapCamera";
    public static final String MENU_ITEM_REMOTE_CONTROL_GUID = "remoteControl";
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 55;
}
