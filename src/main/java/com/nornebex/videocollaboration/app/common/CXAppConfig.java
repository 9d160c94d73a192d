/*
 * Keeps app-wide state in a singleton created on the first getSharedInstance call: IDs and EULA
 * and remote-control choices saved in SharedPreferences, permission flags, the current OpenTok
 * session, publisher and subscribers keyed by stream ID, and white-label branding. Branding starts
 * from bundled resources. authenticateAndRetrieveSetting signs in to Firebase, reads every
 * company's setting once, and then loadCurrentCompanyAssets applies the target company's colors
 * and EULA URL and downloads up to three images, counting pending downloads in a shared field
 * before it reports back. updateAssetsIfNecessary switches the target company from the environment
 * character and an account ID, and sends a local broadcast once the new assets are loaded.
 * Construction reads CXMainActivity's shared instance and context, so both must exist before the
 * first getSharedInstance call.
 */
package com.nornebex.videocollaboration.app.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.widget.Toast;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.beans.VideoResolution;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.nornebex.videocollaboration.app.model.CXWhiteLabelSetting;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;
import com.nornebex.videocollaboration.app.util.CXStringUtils;
import com.nornebex.videocollaboration.app.util.CustomAudioDevice;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is shared through one instance. The constructor is private, and getSharedInstance
 * creates the object when it is first requested.
 */
public class CXAppConfig {
    private final static String TAG = CXAppConfig.class.getName();
    private static final String DEFAULT_EULA_URL = "https://www.app-vendor.example/app/#/eula/android/";

    //setup a singleton for this class
    private static CXAppConfig sharedInstance = null;

    //variables
    private Boolean pipSetting;
    private long queueID;
    private long compID;
    private boolean agreedToEULA;
    private String secondaryButtonColor;
    private String primaryButtonColor;
    private Drawable bannerImageDrawable;
    private Drawable backgroundLandscapeDrawable;
    private Drawable backgroundPortraitDrawable;
    private String logoPath;
    private String eulaURL;
    private String flurryAPIKey;
    private String apiKey;
    private String token;
    private String currentSessionID;
    //the current conferenceCode
    //when the user clicks on a "disconnect" button this value will be set to null
    private String conferenceCode;
    //the sessionID for the current call only
    //when the user clicks on a "disconnect" button this value will be set to null
    private String sessionID;
    //the videoCollaborationID for the current call only
    //when the user clicks on a "disconnect" button this value will be set to null
    private String videoCollaborationID;
    //the archiveID for the current call only, it will be null when no recording is being made
    //when the user clicks on a "disconnect" button this value will be set to null
    private String archiveID;
    //the video resolution of the screen being broadcast to the insurance user
    private VideoResolution videoResolution;

    //the user can disable the remote control, the default value is false (remote control enabled)
    //the choice is saved in the preferences
    private Boolean userDisabledRemoteControl;

    //whether the EULA still has to be accepted
    private Boolean requiresAcceptance = false;

    /**
     * Holds a plain value for callers; the only thing here that writes it is its setter.
     */
    private long fraudLanguageID = 0;
    private String fraudText;
    /**
     * This is the key used as a fallback when no setting exists for the target company. It begins
     * as "10", but loadDefaultAssets, which the constructor calls, replaces it with the
     * default_database_guid string resource.
     */
    private String defaultDatabaseGUID = "10";
    /**
     * Takes the initializer value of defaultDatabaseGUID ("10") once, at construction. Later
     * changes to defaultDatabaseGUID do not reach this field. It is the key
     * loadCurrentCompanyAssets looks up.
     */
    private String targetDatabaseGUID = defaultDatabaseGUID;
    /**
     * Used as the first character of the GUID built in updateAssetsIfNecessary.
     * setTargetEnvironment sets it, and it stays "1" until then.
     */
    private String targetEnvironmentCharacter = "1";
    //Instance Variables
    private FirebaseDatabase database;
    private DatabaseReference rootRef;
    private DatabaseReference companiesRef;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Maps a stream ID to the Subscriber watching that stream. A second subscriber for the same
     * stream ID replaces the first.
     */
    private Map<String,Subscriber> subscribers = new HashMap<>();

    private boolean sessionStarted = false;
    private boolean sessionConnected = false;
    private boolean phoneInUse = false;
    private boolean frontFacingCameraBeingUsed = false;
    private boolean flashActivated;
    /**
     * Boxed, but the constructor sets it to true, so unboxing in isAllowRemoteControl gets a
     * value.
     */
    private Boolean allowRemoteControl;
    private PipStatus pipStatus;
    /**
     * Taken from CXMainActivity.context when the singleton is built and kept afterwards. It is
     * used for permission checks, image resources, local broadcasts and API posts.
     */
    private Context context = CXMainActivity.context;
    private String userFirstName;
    private String userLastName;

    //we use the deviceDefaultOrientation value to detect when the orientation has been changed by the user or
    //by turning the device, -1 means the orientation is unknown
    private int deviceDefaultOrientation;
    /**
     * These six keys name the fields of the JSON payload that signalAppStatus sends.
     */
    public static final String PIP_STATUS = "PipStatus";
    public static final String IS_FLASH_ACTIVATED = "IsFlashActivated";
    public static final String IS_RECORDING = "IsRecording";
    public static final String USER_DISABLED_REMOTE_CONTROL = "UserDisabledRemoteControl";
    public static final String PHONE_IN_USE = "PhoneInUse";
    public static final String FRONT_FACING_CAMERA_BEING_USED = "FrontFacingCameraBeingUsed";

    /**
     * Signal type names. Of these, only SIGNAL_APP_STATUS is sent from this class.
     */
    public static final String SIGNAL_WEB_VIDEO_DISABLED_WARNING = "WebVideoDisableWarning";
    public static final String SIGNAL_REMOTE_TAKE_PICTURE = "RemoteTakePicture";
    public static final String SIGNAL_REMOTE_TOGGLE_FLASH = "RemoteToggleFlash";
    public static final String SIGNAL_REFRESH_SESSION = "RefreshSession";
    public static final String SIGNAL_VIDEO_UPLOADED = "VideoUploaded";
    public static final String SIGNAL_WEB_VIDEO_ENABLED = "WebVideoEnabled";
    public static final String SIGNAL_WEB_VIDEO_DISABLED = "WebVideoDisabled";
    public static final String SIGNAL_REMOTE_START_ARCHIVE = "RemoteStartArchive";
    public static final String SIGNAL_REMOTE_STOP_ARCHIVE = "RemoteStopArchive";
    public static final String SIGNAL_SET_VIDEO_RESOLUTION = "SetVideoResolution";
    public static final String SIGNAL_PICTURE_TAKEN = "PictureTaken";
    public static final String SIGNAL_PICTURE_UPLOADED = "PictureUploaded";
    public static final String SIGNAL_SESSION_ENDED= "SessionEnded";
    public static final String SIGNAL_APP_STATUS = "AppStatus";

    /**
     * Preference keys. saveValuesInPreferences writes each one and
     * retrieveStoredValuesFromPreferences reads it back.
     */
    private static final String PREFERENCES_VALUES_QUEUE_ID = "queueID";
    private static final String PREFERENCES_VALUES_COMP_ID = "compID";
    private static final String PREFERENCES_VALUES_AGREED_TO_EULA = "agreedToEULA";
    private static final String PREFERENCES_VALUES_USER_DISABLED_REMOTE_CONTROL = "userDisabledRemoteControl";

    /**
     * Intent action for the local broadcast that updateAssetsIfNecessary sends once the new
     * company's assets are in place.
     */
    public static final String BROADCAST_WHITE_LABEL_ASSETS_UPDATED = "com.nornebex.broadcast.BROADCAST_WHITE_LABEL_ASSETS_UPDATED";

    //Permissions
    private boolean authorizedForCamera;
    /**
     * Like authorizedForCamera, this is set to true when hasRequiredPermissionsAndAgreedToEULA
     * finds the permission granted.
     */
    private boolean authorizedToRecordAudio;
    /**
     * Set in the same check, but it is not part of that method's return value.
     */
    private boolean authorizedForLocation;

    //Subscribers
    private Subscriber deskAdjusterSubscriber;

    //Publisher
    private Publisher publisher;

    /**
     * The active session. signalAppStatus does nothing while it is null, and
     * unsubscribeToAllSubscribers calls it for each subscriber.
     */
    private Session session;

    //OpenTok
    public CustomAudioDevice audioDevice;

    //our white labeling info
    private Map<String, CXWhiteLabelSetting> whiteLabelSettingDictionary;

    /**
     * Counts downloads that have been started but have not yet succeeded or failed. It is shared
     * by downloadImage and loadCurrentCompanyAssets, which reports completion when the count
     * returns to 0.
     */
    private int numImages;  //the number of images left to download

    //in the private constructor we will retrieve the last saved values for the application
    private CXAppConfig ()
    {
        // Runs first so that agreedToEULA holds its saved value before the permission and EULA
        // check below reads it.
        retrieveStoredValuesFromPreferences();

        //check the permissions and the EULA state
        hasRequiredPermissionsAndAgreedToEULA();

        //by default the remote control is allowed while in a session
        allowRemoteControl = true;
        // A new instance starts with the picture-in-picture status ON. That status is what
        // signalAppStatus reports.
        pipStatus = PipStatus.ON;

        //the orientation is unknown until it is detected
        deviceDefaultOrientation = -1;

        // Called only for its side effect; the returned instance is not kept.
        CXCameraRollManager.getSharedInstance();

        // Fills the colors, EULA URL and images from bundled resources, so getters return usable
        // branding before any Firebase data arrives or if it never does.
        loadDefaultAssets();
    }

    //return an instance of this class
    public static CXAppConfig getSharedInstance() {
        // Not synchronized. The instance is created by whichever caller first finds the field
        // null.
        if (sharedInstance == null) {
            sharedInstance = new CXAppConfig();
        }
        return sharedInstance;
    }

    /**
     * Callers receive this after setup or an asset load finishes, whether it worked or not.
     * Failure paths call it too, so the app can go on with whatever branding is loaded.
     */
    public interface CXFirebaseOnCompleteListener {
        void onFirebaseSetupCompleted();
    }
    /**
     * Receives the downloaded image, or null when the URL is blank or the download fails.
     */
    public interface CXFirebaseImageDownloadCompleteListener {
        void onImageDownloadCompleted(Drawable drawable);
    }

    /**
     * Builds one JSON object with the picture-in-picture status, recording state, flash,
     * remote-control choice, phone use and camera facing, and sends it as an AppStatus signal on
     * the session. With no session nothing is sent. A JSONException only prints a stack trace, and
     * no signal is sent.
     */
    public void signalAppStatus() {
            if (session != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(CXAppConfig.PIP_STATUS, pipStatus.name());
                    // Recording is derived rather than stored: isRecording is true when archiveID
                    // is non-blank.
                    json.put(CXAppConfig.IS_RECORDING, this.isRecording());
                    json.put(CXAppConfig.IS_FLASH_ACTIVATED, flashActivated);
                    json.put(CXAppConfig.USER_DISABLED_REMOTE_CONTROL, CXAppConfig.getSharedInstance().userDisabledRemoteControl());
                    json.put(CXAppConfig.PHONE_IN_USE, CXAppConfig.getSharedInstance().getPhoneInUse());
                    json.put(CXAppConfig.FRONT_FACING_CAMERA_BEING_USED, CXAppConfig.getSharedInstance().getFrontFacingCameraBeingUsed());

                    session.sendSignal(CXAppConfig.SIGNAL_APP_STATUS, json.toString());


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }

    //this is to authenticate ourselves to firebase, and retrieve the whitelabel settings from there.
    public void authenticateAndRetrieveSetting(final CXFirebaseOnCompleteListener listener) {
        // mAuth is kept so the sign-in below and later calls use the same FirebaseAuth.
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null && CXStringUtils.isNullOrBlank(currentUser.getUid())) {
           listener.onFirebaseSetupCompleted();
        } else {
            // The account comes from the settings (firebase_user, firebase_password), not the code.
            mAuth.signInWithEmailAndPassword(CXMainActivity.sharedInstance.getString(R.string.firebase_user),
                    CXMainActivity.sharedInstance.getString(R.string.firebase_password))
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // The result of sign-in decides the next step: success goes on to read
                            // the company settings, and failure finishes setup at once with the
                            // defaults.
                            Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "signInWithEmail:failed", task.getException());
                                // The caller still gets completion here.
                                // whiteLabelSettingDictionary is left as it was, so the assets
                                // already loaded stay in use.
                                listener.onFirebaseSetupCompleted();
                            } else {
                                retrieveWhiteLabelSettings(listener);
                            }
                        }
                    });
        }
    }

    /**
     * Retrieves the white label settings of all companies from the database.
     */
    private void retrieveWhiteLabelSettings(final CXFirebaseOnCompleteListener listener) {

        // Gets the database and root reference when settings are read, after sign-in has
        // succeeded.
        database = FirebaseDatabase.getInstance();
        rootRef = database.getReference();

        companiesRef = rootRef.child("companies");
        // A single-value listener fires once with the whole "companies" node and then detaches.
        // Changes made later are not picked up by this read.
        companiesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Each read builds a new map and replaces the previous one entirely.
                whiteLabelSettingDictionary = new HashMap<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    CXWhiteLabelSetting whiteLabelSetting = new CXWhiteLabelSetting(dataSnapshot);
                    // Keyed by the setting's companyID. If two children have the same companyID,
                    // the one read last is kept.
                    whiteLabelSettingDictionary.put(whiteLabelSetting.companyID, whiteLabelSetting);
                }

                // Listeners are attached before the target company's assets are loaded. The
                // caller's listener is notified only after loadCurrentCompanyAssets finishes.
                hookFirebaseChanges();
                loadCurrentCompanyAssets(new CXFirebaseOnCompleteListener() {
                    @Override
                    public void onFirebaseSetupCompleted() {
                        listener.onFirebaseSetupCompleted();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the map is left unchanged (null on the first run), so the
                // default assets stay, and the caller is still told setup finished.
                Log.d(TAG, "Database Error: " + databaseError.getDetails());
                listener.onFirebaseSetupCompleted();
            }
        });
    }

    /**
     * Attaches an auth-state listener and a child listener on companiesRef, and both only log.
     * Every call adds another pair; nothing here removes them.
     */
    private void hookFirebaseChanges() {
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        // Firebase calls an AuthStateListener once when it is registered and again on each sign-in
        // or sign-out.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);

        // companiesRef is null until retrieveWhiteLabelSettings has run. In that case only the
        // auth listener is attached.
        if (companiesRef != null) {
            companiesRef.addChildEventListener(new ChildEventListener() {
                // Firebase calls onChildAdded once for each existing company when the listener is
                // attached, then for each new one. The snapshot is logged and not added to
                // whiteLabelSettingDictionary.
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    if (previousChildKey != null) {
                        Log.d(TAG, previousChildKey);
                    }

                    if (dataSnapshot != null) {
                        Log.d(TAG, dataSnapshot.toString());
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (databaseError != null) {
                        Log.d(TAG, databaseError.getDetails());
                    }
                }
            });
        }
    }

    /**
     * Loads the colors, the EULA URL and the images of the target company, or the default assets
     * when no setting is found.
     */
    private void loadCurrentCompanyAssets(final CXFirebaseOnCompleteListener listener) {
        //get the whitelabel settings for our company
        final CXWhiteLabelSetting currentCXWhiteLabelSetting = getWhiteLabelSettingForCompany(targetDatabaseGUID);

        //if our white label setting is null then setup the default values
        if (currentCXWhiteLabelSetting == null) {
            // Restores the bundled colors, EULA URL and images, then reports completion at once
            // because nothing is downloaded.
            loadDefaultAssets();
            listener.onFirebaseSetupCompleted();
        } else {
            primaryButtonColor = currentCXWhiteLabelSetting.primaryButtonColor;
            secondaryButtonColor = currentCXWhiteLabelSetting.secondaryButtonColor;
            // Colors and the EULA URL are applied at once. Only the three images arrive
            // asynchronously.
            eulaURL = currentCXWhiteLabelSetting.eulaURL;

            // Completion is reported by whichever image callback sees numImages at 0, meaning no
            // download is still pending. A blank URL reports through the callback right away
            // without touching the counter, so one extra count is held until all three have
            // started, and completion is reported below when nothing is left pending.
            numImages = numImages + 1;
            downloadImage(currentCXWhiteLabelSetting.banner_image_url,
                new CXFirebaseImageDownloadCompleteListener() {
                    @Override
                    public void onImageDownloadCompleted(Drawable drawable) {
                        bannerImageDrawable = drawable;
                        // Each image callback stores its drawable, which may be null, before
                        // checking the counter. A blank or failed image therefore replaces the
                        // default image with null.
                        if (numImages == 0) {
                            listener.onFirebaseSetupCompleted();
                        }
                    }
                });

            downloadImage(currentCXWhiteLabelSetting.background_landscape_url,
                new CXFirebaseImageDownloadCompleteListener() {
                    @Override
                    public void onImageDownloadCompleted(Drawable drawable) {
                        backgroundLandscapeDrawable = drawable;
                        if (numImages == 0) {
                            listener.onFirebaseSetupCompleted();
                        }
                    }
                });

            downloadImage(currentCXWhiteLabelSetting.background_portrait_url,
                new CXFirebaseImageDownloadCompleteListener() {
                    @Override
                    public void onImageDownloadCompleted(Drawable drawable) {
                        backgroundPortraitDrawable = drawable;
                        if (numImages == 0) {
                            listener.onFirebaseSetupCompleted();
                        }
                    }
                });
            // Releases the extra count taken above. If every URL was blank, it goes from 1 to 0
            // here and completion is reported on this line.
            numImages = numImages - 1;
            if (numImages == 0) {
                listener.onFirebaseSetupCompleted();
            }
        }
    }

    /**
     * Sets the default database GUID, the analytics key, both button colors, the built-in EULA URL
     * and the three images from app resources. It runs in the constructor and whenever no company
     * setting is found, and it overwrites any downloaded branding.
     */
    public void loadDefaultAssets() {
        // This resource value replaces the field initializer and becomes the fallback key in
        // getWhiteLabelSettingForCompany. targetDatabaseGUID is not changed here.
        defaultDatabaseGUID = CXMainActivity.sharedInstance.getString(R.string.default_database_guid);

        flurryAPIKey = CXMainActivity.sharedInstance.getString(R.string.flurry_api_key);
        primaryButtonColor = CXMainActivity.sharedInstance.getString(R.string.primaryButtonColor);
        secondaryButtonColor = CXMainActivity.sharedInstance.getString(R.string.secondaryButtonColor);
        eulaURL = DEFAULT_EULA_URL;

        // Passing a null theme loads the drawables without theme attributes.
        bannerImageDrawable = ResourcesCompat.getDrawable(
                CXMainActivity.sharedInstance.getResources(),
                R.drawable.banner_image,
                null);
        backgroundLandscapeDrawable = ResourcesCompat.getDrawable(
                CXMainActivity.sharedInstance.getResources(),
                R.drawable.background_landscape, null);
        backgroundPortraitDrawable = ResourcesCompat.getDrawable(
                CXMainActivity.sharedInstance.getResources(),
                R.drawable.background_portrait,
                null);

    }

    /**
     * Downloads a Firebase Storage image into memory, decodes it to a bitmap and passes a
     * BitmapDrawable to the listener. A null or blank URL calls the listener with null at once and
     * leaves numImages unchanged. Otherwise numImages goes up by one before the request starts and
     * down by one just before the listener runs, on success or failure.
     */
    public void downloadImage(String imageURL,final CXFirebaseImageDownloadCompleteListener listener) {
        if (CXStringUtils.isNullOrBlank(imageURL)) {
            listener.onImageDownloadCompleted(null);
            return;
        }

        //create a reference to the Firebase storage from this URL
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // imageURL must be a Firebase Storage URL; getReferenceFromUrl throws on one it cannot
        // parse, and that happens before the counter is changed.
        StorageReference storageRef = storage.getReferenceFromUrl(imageURL);

        Log.d(TAG, "Firebase asset added to queue = " + imageURL);

        // Incremented before the asynchronous request, so a caller checking the counter sees this
        // download as pending until its callback runs.
        numImages = numImages + 1;

        // 1024 * 1024 * 10 = 10,485,760 bytes. getBytes fails for a larger file, and that failure
        // goes through the failure listener below.
        final long TEN_MEGABYTES = 1024 * 1024 * 10;
        storageRef.getBytes(TEN_MEGABYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Resources res = context.getResources();
                BitmapDrawable drawable = new BitmapDrawable(res, bitmap);

                // Decremented before the listener runs, so a listener that sees 0 knows this was
                // the last pending download.
                numImages = numImages - 1;
                listener.onImageDownloadCompleted(drawable);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                //the download failed, report a missing image
                numImages = numImages - 1;
                listener.onImageDownloadCompleted(null);
            }
        });
    }


    /**
     * Sets the lookup key directly. The next updateAssetsIfNecessary compares its newly built GUID
     * against this value.
     */
    public void setTargetDatabaseGUID(String guid) {
        this.targetDatabaseGUID = guid;
    }

    /**
     * Takes the environment character from the first character of the GUID. For example "3999"
     * gives "3", and targetDatabaseGUID is left as it is. A GUID shorter than two characters, such
     * as "7", resets the environment to "1" and the target to "10". The argument must be non-null.
     */
    public void setTargetEnvironment(String databaseGuid) {
        //the first character of the database guid is the environment character
        if (databaseGuid.length() < 2) {
            targetEnvironmentCharacter = "1"; //default values in case the database guid is too short
            targetDatabaseGUID = "10";
        } else {
            char ch = databaseGuid.charAt(0);
            targetEnvironmentCharacter = Character.toString(ch);
            Log.d(TAG, "Target Environment = " + targetEnvironmentCharacter);
        }
    }

    /**
     * Loads the assets of the given account if its database guid differs from the current target,
     * then broadcasts that the white label assets were updated.
     *
     * @param accountID the account ID that, prefixed with the environment character, forms the database guid
     */
    public void updateAssetsIfNecessary (final long accountID, final CXFirebaseOnCompleteListener listener) {
        // Built as environment character plus account ID. For example, environment "2" and account
        // 17 give "217", which is compared with the current target.
        final String newTargetDatabaseGUID = targetEnvironmentCharacter + Long.toString(accountID);
        if (!newTargetDatabaseGUID.equals(targetDatabaseGUID)) {
            // The toast runs on the UI thread because this method may be called from another
            // thread. It appears only if settings are loaded and contain this exact GUID; the
            // default fallback is not used for the message.
            CXMainActivity.sharedInstance.runOnUiThread(new Runnable() {
                public void run() {
                    if (whiteLabelSettingDictionary != null) {
                        CXWhiteLabelSetting setting = whiteLabelSettingDictionary.get(newTargetDatabaseGUID);
                        if (setting != null) {
                            String companyName = setting.companyName;
                            String msg = CXMainActivity.sharedInstance.getString(R.string.connecting_to_company) + " " + companyName;
                            Toast.makeText(CXMainActivity.sharedInstance, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Set before loading because loadCurrentCompanyAssets looks up targetDatabaseGUID. If
            // no setting exists, the target still changes and the assets come from the default
            // company or from resources.
            targetDatabaseGUID = newTargetDatabaseGUID;
            loadCurrentCompanyAssets(new CXFirebaseOnCompleteListener() {
                @Override
                public void onFirebaseSetupCompleted() {
                    // The broadcast goes out only after every image has finished, so receivers
                    // read the updated drawables and colors.
                    Intent intent = new Intent(BROADCAST_WHITE_LABEL_ASSETS_UPDATED);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                    listener.onFirebaseSetupCompleted();
                }
            });
        } else {
            // The GUID is unchanged, so nothing is reloaded and no broadcast is sent, but the
            // caller still gets completion.
            listener.onFirebaseSetupCompleted();
        }
    }

    /**
     * Returns null until settings have been read. Otherwise it returns the exact match or falls
     * back to the default GUID. For example, a missing "217" returns the setting stored under
     * defaultDatabaseGUID, or null if that key is absent too.
     */
    private CXWhiteLabelSetting getWhiteLabelSettingForCompany(String companyID) {
        if (whiteLabelSettingDictionary == null) {
            return null;
        }
        CXWhiteLabelSetting setting = whiteLabelSettingDictionary.get(companyID);
        if (setting == null) {
            setting = whiteLabelSettingDictionary.get(defaultDatabaseGUID);
        }

        return setting;
    }

    /**
     * we want to make sure that are local variables have the last saved values for the app
     * it is important to do this so that if the app has crashed or was removed from the stack
     * that it can continue at the place it left off
     */
    private void retrieveStoredValuesFromPreferences() {
        // The same private preference file, named by the preference_file_key resource, is used for
        // both reading and saving.
        SharedPreferences sharedPref = CXMainActivity.sharedInstance.getSharedPreferences(
                CXMainActivity.sharedInstance.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        // -1 marks an ID that has never been saved.
        queueID = sharedPref.getLong(PREFERENCES_VALUES_QUEUE_ID, -1);
        compID = sharedPref.getLong(PREFERENCES_VALUES_COMP_ID, -1);

        //we need the EULA check to be false by default (so the user will always be presented with the EULA when they
        //install the app)
        agreedToEULA = sharedPref.getBoolean(PREFERENCES_VALUES_AGREED_TO_EULA, false);

        //the user will not need to disable this setting so initially it is set to FALSE
        userDisabledRemoteControl = sharedPref.getBoolean(PREFERENCES_VALUES_USER_DISABLED_REMOTE_CONTROL, false);
    }

    /**
     * saved the set of values we want to store in preferences
     */
    public void saveValuesInPreferences() {
        // Writes all four stored values together. Each persisting setter calls this, so changing
        // one value also rewrites the other three with their current values.
        SharedPreferences sharedPref = CXMainActivity.sharedInstance.getSharedPreferences(
                CXMainActivity.sharedInstance.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREFERENCES_VALUES_COMP_ID, compID);
        editor.putLong(PREFERENCES_VALUES_QUEUE_ID, queueID);
        editor.putBoolean(PREFERENCES_VALUES_AGREED_TO_EULA, agreedToEULA);
        editor.putBoolean(PREFERENCES_VALUES_USER_DISABLED_REMOTE_CONTROL, userDisabledRemoteControl);
        // commit writes synchronously on the calling thread. Its boolean result is ignored.
        editor.commit();
    }

    /**
     * has this user agreed to the EULA, has the user authorized this application to use the camera and record sound
     * on this phone
     * @return true if the camera and audio permissions are granted and the EULA was agreed to
     */
    public boolean hasRequiredPermissionsAndAgreedToEULA() {
        // Each granted permission sets its flag to true; a permission that is not granted leaves
        // the flag unchanged here. Location is recorded but does not affect the result.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){ this.authorizedForCamera = true; }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){ this.authorizedToRecordAudio = true; }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){ this.authorizedForLocation = true; }

        // True only when camera and audio permissions are recorded as granted and the EULA has
        // been agreed to. For example, camera and audio granted without agreement gives false.
        return (this.authorizedForCamera && this.authorizedToRecordAudio && this.agreedToEULA);
    }

    /**
     * The subscriber's stream must be non-null. A blank stream ID means the subscriber is not
     * stored.
     */
    public void addSubscriber(Subscriber subscriber) {
        String streamID = subscriber.getStream().getStreamId();
        if (!CXStringUtils.isNullOrBlank(streamID)) {
            if (subscribers == null) {
                subscribers = new HashMap<>();
            }
            subscribers.put(streamID, subscriber);
        }
    }

    /**
     * Removes the subscriber by stream ID. A blank ID or an unknown stream leaves the map
     * unchanged.
     */
    public void removeSubscriber(Stream stream) {
        String streamID = stream.getStreamId();
        if (!CXStringUtils.isNullOrBlank(streamID)) {
            subscribers.remove(streamID);
        }
    }

    /**
     * Returns null when the stream ID is blank or no subscriber was added for it.
     */
    public Subscriber getSubscriber(Stream stream) {
        String streamID = stream.getStreamId();
        if (!CXStringUtils.isNullOrBlank(streamID)) {
            return subscribers.get(streamID);
        }
        return null;
    }

    public void initializeSubscribersDictionary() {
        subscribers = new HashMap<>();
    }

    /**
     * Unsubscribes every mapped subscriber and the desk adjuster subscriber from the session, then
     * empties the map. The session must be set whenever either holds a subscriber.
     */
    public void unsubscribeToAllSubscribers() {
        for (Subscriber subscriber : this.subscribers.values()) {
            session.unsubscribe(subscriber);
        }
        if (deskAdjusterSubscriber != null) {
            session.unsubscribe(deskAdjusterSubscriber);
            deskAdjusterSubscriber = null;
        }

        subscribers.clear();
    }

    /**
     * Posts the message as the body of the MESSAGING API call, with the conference code and
     * message type as query parameters and a String response type. The result arrives only through
     * the callback.
     */
    public void sendMessage(String conferenceCode,
                            String messageType,
                            Serializable message,
                            ApiService.ApiCallback<XcrResponse<String>> callback) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("conferenceCode", conferenceCode);
        queryParams.put("messageType", messageType);

        ApiService.getInstance().post(
                context,
                ApiCall.MESSAGING,
                message,
                queryParams,
                String.class,
                callback);
    }


    public String getConferenceCode() {
        return conferenceCode;
    }

    public void setConferenceCode(String conferenceCode) {
        this.conferenceCode = conferenceCode;
    }

    public void setPipStatus(PipStatus pipStatus) {
        this.pipStatus = pipStatus;
    }

    public PipStatus getPipStatus() {
        return pipStatus;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    public long getCompID() {
        return compID;
    }

    /**
     * Persists at once, so the value survives a restart and is read back by the constructor.
     */
    public void setCompID(long compID) {
        this.compID = compID;
        saveValuesInPreferences();
    }

    public long getQueueID() {
        return queueID;
    }

    public void setQueueID(long queueID) {
        this.queueID = queueID;
        saveValuesInPreferences();
    }

    public String getEulaURL() {
        return eulaURL;
    }

    public void setEulaURL(String eulaURL) {
        this.eulaURL = eulaURL;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getArchiveID() {
        return archiveID;
    }

    public void setArchiveID(String archiveID) {
        this.archiveID = archiveID;
    }

    /**
     * Derived from archiveID: true for any non-blank archive ID, false for null or blank.
     */
    public boolean isRecording() {
        return !CXStringUtils.isNullOrBlank(this.archiveID);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVideoCollaborationID() {
        return videoCollaborationID;
    }

    public void setVideoCollaborationID(String videoCollaborationID) {
        this.videoCollaborationID = videoCollaborationID;
    }

    /**
     * Boxed and never initialized here, so this returns null until setPipSetting is called. It is
     * separate from pipStatus, which signalAppStatus reports.
     */
    public Boolean getPipSetting() {
        return pipSetting;
    }

    public void setPipSetting(Boolean pipSetting) {
        this.pipSetting = pipSetting;
    }

    public boolean isAgreedToEULA() {
        return agreedToEULA;
    }

    /**
     * Persists at once. Later calls to hasRequiredPermissionsAndAgreedToEULA use the new value.
     */
    public void setAgreedToEULA(boolean agreedToEULA) {
        this.agreedToEULA = agreedToEULA;
        saveValuesInPreferences();
    }

    public boolean isAllowRemoteControl() {
        return allowRemoteControl;
    }

    public void setAllowRemoteControl(boolean allowRemoteControl) {
        this.allowRemoteControl = allowRemoteControl;
    }

    public boolean userDisabledRemoteControl() {
        return userDisabledRemoteControl;
    }

    public void setUserDisabledRemoteControl(boolean userDisabledRemoteControl) {
        // Persisted, and signalAppStatus reports it to the other side.
        this.userDisabledRemoteControl = userDisabledRemoteControl;
        saveValuesInPreferences();
    }

    public String getFlurryAPIKey() {
        return flurryAPIKey;
    }

    public void setFlurryAPIKey(String flurryAPIKey) {
        this.flurryAPIKey = flurryAPIKey;
    }

    public String getPrimaryButtonColor() {
        return primaryButtonColor;
    }

    public void setPrimaryButtonColor(String primaryButtonColor) {
        this.primaryButtonColor = primaryButtonColor;
    }

    public String getSecondaryButtonColor() {
        return secondaryButtonColor;
    }

    public void setSecondaryButtonColor(String secondaryButtonColor) {
        this.secondaryButtonColor = secondaryButtonColor;
    }

    public Drawable getBannerImageDrawable() {
        return bannerImageDrawable;
    }

    public void setBannerImageDrawable(Drawable bannerImageDrawable) {
        this.bannerImageDrawable = bannerImageDrawable;
    }

    public Drawable getBackgroundPortraitDrawable() {
        return backgroundPortraitDrawable;
    }

    public void setBackgroundPortraitDrawable(Drawable backgroundPortraitDrawable) {
        this.backgroundPortraitDrawable = backgroundPortraitDrawable;
    }

    public Drawable getBackgroundLandscapeDrawable() {
        return backgroundLandscapeDrawable;
    }

    public void setBackgroundLandscapeDrawable(Drawable backgroundLandscapeDrawable) {
        this.backgroundLandscapeDrawable = backgroundLandscapeDrawable;
    }

    public void setDeviceDefaultOrientation(int orientation) {
        this.deviceDefaultOrientation = orientation;
    }

    /**
     * Holds -1 from the constructor until an orientation is set.
     */
    public int getDeviceDefaultOrientation() {
        return this.deviceDefaultOrientation;
    }

    public boolean getSessionConnected() {
        return sessionConnected;
    }

    public void setSessionConnected(boolean sessionConnected) {
        this.sessionConnected = sessionConnected;
    }

    public boolean getSessionStarted() {
        return sessionStarted;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public Subscriber getDeskAdjusterSubscriber() {
        return deskAdjusterSubscriber;
    }

    public void setDeskAdjusterSubscriber(Subscriber deskAdjusterSubscriber) {
        this.deskAdjusterSubscriber = deskAdjusterSubscriber;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public boolean getAuthorizedForCamera() {
        return authorizedForCamera;
    }

    public void setAuthorizedForCamera(boolean authorizedForCamera) {
        this.authorizedForCamera = authorizedForCamera;
    }

    public boolean getAuthorizedToRecordAudio() {
        return authorizedToRecordAudio;
    }

    public void setAuthorizedToRecordAudio(boolean authorizedToRecordAudio) {
        this.authorizedToRecordAudio = authorizedToRecordAudio;
    }

    public boolean getAuthorizedForLocation() {
        return authorizedForLocation;
    }

    public void setAuthorizedForLocation(boolean authorizedForLocation) {
        this.authorizedForLocation = authorizedForLocation;
    }

    public boolean getPhoneInUse() {
        return phoneInUse;
    }

    public void setPhoneInUse(boolean phoneInUse) {
        this.phoneInUse = phoneInUse;
    }

    public boolean getFrontFacingCameraBeingUsed() {
        return frontFacingCameraBeingUsed;
    }

    public void setFrontFacingCameraBeingUsed(boolean frontFacingCameraBeingUsed) {
        this.frontFacingCameraBeingUsed = frontFacingCameraBeingUsed;
    }

    public boolean getFlashActivated() {
        return flashActivated;
    }

    public void setFlashActivated(boolean flashActivated) {
        this.flashActivated = flashActivated;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    /**
     * Starts as false and is changed only through its setter.
     */
    public Boolean getRequiresAcceptance() {
        return requiresAcceptance;
    }

    public void setRequiresAcceptance(Boolean requiresAcceptance) {
        this.requiresAcceptance = requiresAcceptance;
    }

    public long getFraudLanguageID() {
        return fraudLanguageID;
    }

    public void setFraudLanguageID(long fraudLanguageID) {
        this.fraudLanguageID = fraudLanguageID;
    }

    public String getFraudText() {
        return fraudText;
    }

    public void setFraudText(String fraudText) {
        this.fraudText = fraudText;
    }
}
