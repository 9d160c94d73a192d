/*
 * Runs the screen where a user types a conference code and turns that code into a session. When
 * the view is created it binds the views, shows the app version, colours the Join button from
 * CXAppConfig and, if a code was already saved, submits it at once. conferenceCodeEntered saves
 * the code, picks a host from its first digit and posts it. A successful reply fills CXAppConfig
 * and then, after an asset update, opens the user form for a queue, the video screen, or the fraud
 * acceptance dialog. CXAppConfig is the shared state that every step reads and writes.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.FraudLangSimple;
import com.nornebex.videocollaboration.app.beans.SessionInfoBean;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.enums.PipStatus;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.util.CXStringUtils;

import java.util.HashMap;
import java.util.Locale;

public class CXConferenceCodeFragment extends Fragment {

    private TextView textViewConferenceCode;
    private EditText conferenceCodeEditText;
    private Button buttonJoin;
    private TextView textViewPoweredBy;
    private ProgressBar codeProgress;
    private ImageView bannerView;

    private TextView appVersionTextView;

    /**
     * Set in onViewCreated; the connectivity receiver and initCallBack use it, so both depend on
     * the view having been created first.
     */
    private ApiService apiService = null;
    private CXAppConfig cxAppConfig = CXAppConfig.getSharedInstance();

    /**
     * Created and registered only when there is no network at view creation; it is left null
     * otherwise.
     */
    private BroadcastReceiver connectivityReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cx_conference_code_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetched before the receiver below is built, because that receiver calls this field when
        // the network comes up.
        apiService  = ApiService.getInstance();

        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline, as does a network that is neither connected nor
        // connecting.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // In this file the environment-info request is sent only from this receiver. When the
        // device is online at view creation, no such request is made here.
        if (!isConnected) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The broadcast carries the network state in its extras. A missing bundle or
                    // missing NetworkInfo is ignored, so the receiver waits for the next
                    // broadcast.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        NetworkInfo netInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (netInfo != null) {
                            final NetworkInfo.State networkState = netInfo.getState();
                            if (networkState == NetworkInfo.State.CONNECTED) {
                                // The request is sent with an empty parameter map, and
                                // initCallBack handles the reply by storing the host list it
                                // returns.
                                apiService.get(CXConferenceCodeFragment.this.getActivity(), ApiCall.GET_ENVIRONMENT_INFO_GET, new HashMap(), HashMap.class, initCallBack);

                                // Unregistering after the first CONNECTED state means that one
                                // registration sends at most one environment request.
                                getContext().unregisterReceiver(connectivityReceiver);
                            }
                        }
                    }
                }
            };
            getContext().registerReceiver(connectivityReceiver, filter);
            // The toast is shown only on the offline path, at the same moment the receiver starts
            // waiting.
            Toast.makeText(getContext(), getString(R.string.network_required), Toast.LENGTH_LONG).show();
        }

        textViewConferenceCode = view.findViewById(R.id.text_view_conference_code);
        conferenceCodeEditText = view.findViewById(R.id.edit_text_entered_code);
        buttonJoin = view.findViewById(R.id.button_join);
        textViewPoweredBy = view.findViewById(R.id.text_view_powered_by);
        codeProgress = view.findViewById(R.id.code_progress);
        appVersionTextView = view.findViewById(R.id.text_view_app_version);
        bannerView = view.findViewById(com.xactware.onexperience.R.id.banner_image);

        // The banner is set only when a drawable is already loaded; later loads arrive through
        // updateAssets.
        if(this.cxAppConfig.getBannerImageDrawable() != null) {
            bannerView.setImageDrawable(this.cxAppConfig.getBannerImageDrawable());
        }

        buttonJoin.setEnabled(true);
        conferenceCodeEditText.addTextChangedListener(conferenceCodeChangedListener);
        buttonJoin.setOnClickListener(buttonJoinClickListener);
        view.findViewById(R.id.text_view_terms_of_service).setOnClickListener(textViewTermsOfServiceClickListener);
        view.findViewById(R.id.text_view_nornebex_link).setOnClickListener(textViewNornebexLinkClickListener);
        view.findViewById(R.id.text_view_xactware_link).setOnClickListener(textViewXactwareLinkClickListener);
        view.findViewById(R.id.text_view_impressum_link).setOnClickListener(textViewImpressumLinkClickListener);



        // Only versionName is shown, as the localized "version" label followed by a space and the
        // name. If the package lookup fails, the stack trace is printed and the label keeps its
        // layout text.
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;

            if(version != null) {
                appVersionTextView.setText(getString(R.string.version) + ' ' + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        customizeControls();

        // A code saved in CXAppConfig is submitted without a tap. Unlike the click path, this path
        // does not first swap the Join button for the spinner.
        String loadedConferenceCode = this.cxAppConfig.getConferenceCode();

        if(!CXStringUtils.isNullOrBlank(loadedConferenceCode)) {
            conferenceCodeEntered(loadedConferenceCode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Locks the host activity to portrait as soon as the fragment attaches, before any view
        // exists.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Registered in onResume and unregistered in onPause, so banner updates arrive only while the
     * fragment is resumed.
     */
    private BroadcastReceiver whiteLabelAssetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAssets();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(whiteLabelAssetsChangedReceiver, new IntentFilter(CXAppConfig.BROADCAST_WHITE_LABEL_ASSETS_UPDATED));

        // Called once directly to pick up any banner that loaded while the fragment was paused,
        // since no broadcast reached it then.
        updateAssets();
        // conferenceCodeEntered saves the code in CXAppConfig, so the last submitted code
        // reappears in the field on every resume.
        conferenceCodeEditText.setText(this.cxAppConfig.getConferenceCode());
    }

    @Override
    public void onPause() {
        super.onPause();

        if(this.whiteLabelAssetsChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.whiteLabelAssetsChangedReceiver);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, for example
     * one without a leading '#', so the config value must be in a form it accepts.
     */
    private void customizeControls() {
        if(!CXStringUtils.isNullOrBlank(this.cxAppConfig.getSecondaryButtonColor())) {
            buttonJoin.setBackgroundColor(Color.parseColor(this.cxAppConfig.getSecondaryButtonColor()));
        }
    }

    /**
     * Handles the environment-info reply. A null reply shows the network toast, success false
     * shows the maintenance toast, and success true passes the host list on to ApiService.
     */
    private ApiService.ApiCallback<XcrResponse<HashMap>> initCallBack = new ApiService.ApiCallback<XcrResponse<HashMap>>() {
        @Override
        public void call(XcrResponse<HashMap> response) {
            if(response == null) {
                Toast.makeText(getContext(), getString(R.string.network_required), Toast.LENGTH_LONG).show();
            } else if(!response.getSuccess()) {
                Toast.makeText(getContext(), getString(R.string.site_under_maintenance), Toast.LENGTH_LONG).show();
            } else {
                // Copies the raw map into a String-to-String map by casting each key and value; an
                // entry that is not a String would throw ClassCastException here.
                HashMap<String, String> hosts = new HashMap<>();
                for (Object keyObj : response.getData().keySet()) {
                    hosts.put((String) keyObj, (String) response.getData().get(keyObj));
                }

                apiService.setAvailableHosts(hosts);
            }
        }
    };

    private TextWatcher conferenceCodeChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener buttonJoinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is swapped for the spinner before any check. On every failure path, the
            // dialog's OK button brings the button back; the fraud dialog brings it back on opening.
            makeJoinButtonVisible(false);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // When nothing has focus, a null token is passed and the call hides no keyboard.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            String conferenceCodeEntered = conferenceCodeEditText.getText().toString();

            // This blank check is what keeps the charAt(0) precondition of conferenceCodeEntered
            // on the click path.
            if(CXStringUtils.isNullOrBlank(conferenceCodeEntered)) {
                String msg = getActivity().getString(R.string.code_invalid);
                AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                builder.setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                makeJoinButtonVisible(true);
                            }
                        })
                        .show();
            } else {
                conferenceCodeEntered(conferenceCodeEntered);
            }
        }
    };

    /**
     * Keeps exactly one of the spinner and the Join button on screen; each branch sets the other
     * view to GONE, not INVISIBLE, so the hidden one takes no layout space.
     */
    private void makeJoinButtonVisible(Boolean isJoinButtonVisible) {
        if(isJoinButtonVisible) {
            codeProgress.setVisibility(View.GONE);
            buttonJoin.setVisibility(View.VISIBLE);
        } else {
            codeProgress.setVisibility(View.VISIBLE);
            buttonJoin.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the code, picks the host from it, then posts it. The caller must pass a non-blank code,
     * or charAt throws. A code whose first character is not a digit keeps the current host.
     */
    public void conferenceCodeEntered(final String conferenceCode) {
        this.cxAppConfig.setConferenceCode(conferenceCode);

        // This local shadows the field of the same name inside this method and its callback.
        final ApiService apiService = ApiService.getInstance();

        // The first digit of the code selects the target host
        int targetInstance = Character.digit(conferenceCode.charAt(0), 10);
        // Character.digit gives 0–9 for a decimal digit and -1 for anything else. For example,
        // "4XYZ" passes 4 and "X4YZ" passes -1.
        apiService.setHost(targetInstance, CXMainActivity.sharedInstance);

        HashMap<String, String> params = new HashMap<String, String>();
        // Turns the default locale's "en_US" form into "en-US". A locale with only a language,
        // such as "fr", passes through unchanged.
        String lang = Locale.getDefault().toString().replace("_","-");
        params.put("code", conferenceCode);
        params.put("langCode", lang);

        // The third argument is passed as null; the reply is parsed into SessionInfoBean and comes
        // back through the callback below.
        apiService.post(getContext(), ApiCall.CONFERENCE_CODE_POST, null, params, SessionInfoBean.class, new ApiService.ApiCallback<XcrResponse<SessionInfoBean>>() {
            @Override
            public void call(XcrResponse<SessionInfoBean> response) {
                // Only the spinner is hidden here. The Join button stays gone until an error
                // dialog is dismissed, the fraud dialog opens or another screen opens.
                codeProgress.setVisibility(View.GONE);

                // A null reply gets the service-unavailable dialog rather than the code-invalid
                // one.
                if (response == null) {
                    AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                    builder.setMessage(getActivity().getResources().getText(R.string.service_unavailable))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    makeJoinButtonVisible(true);
                                }
                            })
                            .show();
                } else {
                    if (response.getSuccess()) {
                        SessionInfoBean sessionInfoBean = response.getData();

                        // A null isQueue counts as false, so the reply takes the session branch.
                        if(sessionInfoBean.getIsQueue() != null && sessionInfoBean.getIsQueue()) {
                            // The queue branch stores only the logo path, company id and target
                            // environment; none of the session fields below are set for a queue
                            // code.
                            cxAppConfig.setLogoPath(sessionInfoBean.getLogoPath());
                            cxAppConfig.setCompID(sessionInfoBean.getCompId());

                            cxAppConfig.setTargetEnvironment(conferenceCode);

                            cxAppConfig.updateAssetsIfNecessary(cxAppConfig.getCompID(), new CXAppConfig.CXFirebaseOnCompleteListener() {
                                @Override
                                public void onFirebaseSetupCompleted() {
                                    ((CXMainActivity)getActivity()).launchUserFormFragment();
                                }
                            });
                        } else {
                            // The PiP status is reset from the adjuster setting only when the
                            // session id differs from the stored one. Rejoining the same session
                            // keeps the status the user already had.
                            if(!sessionInfoBean.getSessionId().equals(cxAppConfig.getSessionID())) {
                                cxAppConfig.setPipStatus(sessionInfoBean.getAdjusterPip() ? PipStatus.ON : PipStatus.OFF);
                            }

                            cxAppConfig.setCompID(sessionInfoBean.getCompId());
                            cxAppConfig.setSessionID(sessionInfoBean.getSessionId());
                            cxAppConfig.setToken(sessionInfoBean.getToken());
                            // getApiKey must be non-null here, because toString is called on it
                            // directly.
                            cxAppConfig.setApiKey(sessionInfoBean.getApiKey().toString());
                            cxAppConfig.setPipSetting(sessionInfoBean.getAdjusterPip());
                            cxAppConfig.setVideoCollaborationID(sessionInfoBean.getVideoCollaborationId());
                            cxAppConfig.setAllowRemoteControl(sessionInfoBean.getAllowRemoteControl());
                            cxAppConfig.setArchiveID(sessionInfoBean.getArchiveId());
                            cxAppConfig.setVideoResolution(sessionInfoBean.getInitialVideoResolution());
                            cxAppConfig.setUserFirstName(sessionInfoBean.getFirstNamePh());
                            cxAppConfig.setUserLastName(sessionInfoBean.getLastNamePh());

                            FraudLangSimple fraudLangSimple = sessionInfoBean.getFraudLanguageSimple();

                            Boolean isAcceptanceRequired = sessionInfoBean.getRequireAcceptanceInMobileApp();

                            // Every code sets the flag. The fraud language id and text are stored
                            // only when acceptance is required and text is present.
                            cxAppConfig.setRequiresAcceptance(this.isValidFraudLanguage(fraudLangSimple, isAcceptanceRequired));
                            if(cxAppConfig.getRequiresAcceptance()) {
                                cxAppConfig.setFraudLanguageID(fraudLangSimple.getFraudLanguageId());
                                cxAppConfig.setFraudText(fraudLangSimple.getFraudText());
                            }

                            // Both branches store the full code as the target environment.
                            cxAppConfig.setTargetEnvironment(conferenceCode);

                            // The next screen is chosen only once the asset update for the stored
                            // company id reports completion.
                            cxAppConfig.updateAssetsIfNecessary(cxAppConfig.getCompID(), new CXAppConfig.CXFirebaseOnCompleteListener() {
                                @Override
                                public void onFirebaseSetupCompleted() {
                                    // Reads the flag stored above for this code. The Join button
                                    // comes back under the dialog, for a return after Cancel.
                                    if(cxAppConfig.getRequiresAcceptance()) {
                                        makeJoinButtonVisible(true);
                                        loadFraudAcceptanceDialog();
                                    } else {
                                        ((CXMainActivity)getActivity()).launchVideoFragment();
                                    }
                                }
                            });
                        }
                    } else {
                        // The check is a case-sensitive substring test. A message such as "Code
                        // expired" gives code_expired, while "Expired" or any other text gives
                        // code_invalid.
                        int errorMsg = response.getMessage().contains("expired") ? R.string.code_expired : R.string.code_invalid;
                        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getResources().getString(errorMsg))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        makeJoinButtonVisible(true);
                                    }
                                })
                                .show();
                    }
                }
            }

            // Worked cases: null required flag gives false; TRUE with null fraud language gives
            // false; TRUE with blank text gives false; TRUE with non-blank text gives true. FALSE
            // always gives false.
            private boolean isValidFraudLanguage(FraudLangSimple fraudLangSimple, Boolean isAcceptanceRequired){
                // The explicit null check keeps `isAcceptanceRequired == true` from unboxing a
                // null Boolean.
                return isAcceptanceRequired == null ? false : isAcceptanceRequired == true && fraudLangSimple != null && !CXStringUtils.isNullOrBlank(fraudLangSimple.getFraudText());
            }
        });
    }

    /**
     * Uses the activity's fragment manager, so the dialog belongs to the activity and not to this
     * fragment. The tag names it within that manager.
     */
    private void loadFraudAcceptanceDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FraudAcceptanceDialogFragment fraudAcceptanceDialog = new FraudAcceptanceDialogFragment();
        fraudAcceptanceDialog.show(fragmentManager, "fraud_acceptance_dialog_fragment");
    }

    private View.OnClickListener textViewTermsOfServiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The terms page opens in whatever app handles ACTION_VIEW for the fixed URL.
            // startActivity throws ActivityNotFoundException if no such app exists.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.vendor.example/login/#/vctos/en-us"));
            startActivity(i);
        }
    };

    private View.OnClickListener textViewNornebexLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.vendor.example"));
            startActivity(i);
        }
    };

    private View.OnClickListener textViewXactwareLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String link = "http://" + getResources().getString(R.string.xactware_link);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            startActivity(i);
        }
    };

    private View.OnClickListener textViewImpressumLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String link = getResources().getString(R.string.impressum_link);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            startActivity(i);
        }
    };

    /**
     * The banner is set on the UI thread whoever calls this. The null check on bannerView covers a
     * call made before onViewCreated has bound it.
     */
    private void updateAssets() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cxAppConfig.getBannerImageDrawable() != null && bannerView != null) {
                    bannerView.setImageDrawable(cxAppConfig.getBannerImageDrawable());
                }
            }
        });
    }
}
