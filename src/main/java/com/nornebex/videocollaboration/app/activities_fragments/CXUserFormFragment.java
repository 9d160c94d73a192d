/*
 * Collects a caller's first and last name, preferred contact (email or mobile), contact detail and
 * optional policy number, checks the required fields and posts them as a queue entry, switching to
 * the wait-queue screen when the server returns the created entry. When the view is created it
 * reads the logo path and company id from the shared app config, binds the views, builds the
 * contact-method picker and starts two asynchronous fetches whose callbacks fill the country and
 * state pickers behind a placeholder row. Tapping Next hides the button, validates, and then
 * either restores the button or posts. The post callback writes the returned queue and company ids
 * back into the shared config. While resumed, a local broadcast receiver refreshes the banner
 * image when white-label assets change, and Back clears the stored code and returns to the code
 * screen.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.CXCountry;
import com.nornebex.videocollaboration.app.beans.CXState;
import com.nornebex.videocollaboration.app.beans.VideoCollaborationQueueSimple;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.services.ApiService;
import com.nornebex.videocollaboration.app.services.FontAwesomeService;

import java.util.HashMap;

public class CXUserFormFragment extends Fragment {
    /**
     * Tag for the debug log lines written when a country or state position is picked.
     */
    private static final String TAG = CXUserFormFragment.class.getName();

    /**
     * Shared service used for the queue post and for both list fetches; every call reports back
     * through an ApiCallback.
     */
    private final ApiService apiService = ApiService.getInstance();
    private final FontAwesomeService fontAwesomeService = FontAwesomeService.getInstance();

    private String logoPath;
    /**
     * Company id from the shared config; a stored 0 is turned into null in onViewCreated, so the
     * posted entry carries null instead of 0.
     */
    private Long compID;

    private LinearLayout setQueueLayout;
    private LinearLayout linearLayoutEmailAddress;
    private LinearLayout linearLayoutMobileNumber;
    private TextView textViewDropDown;
    private EditText editTextEmailAddress;
    private EditText editTextMobileNumber;
    private ProgressBar nextProgress;
    private Button buttonNext;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextPolicyNumber; 
    private Spinner spinnerContactMethod;
    private Spinner spinnerCountry;
    private Spinner spinnerState;
    private TextView countryTextView;
    private TextView stateTextView;

    /**
     * Set only by the fetch callbacks. Each name array is one longer than its bean array: index 0
     * holds the placeholder, so names[i + 1] belongs to beans[i].
     */
    public CXCountry[] countries;
    public String[] countryNames;
    public CXState[] states;
    public String[] stateNames;
    /**
     * Hold the last names picked in the country and state pickers; picking the placeholder at
     * position 0 leaves them unchanged.
     */
    private String country;
    private String state;
    private ImageView bannerView;

    /**
     * Registered in onResume and unregistered in onPause, so banner refreshes arrive only while
     * the fragment is resumed.
     */
    private BroadcastReceiver whiteLabelAssetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAssets();
        }
    };

    /**
     * Runs the banner update on the UI thread, so the receiver and onResume can both call it. It
     * does nothing when the config has no banner drawable yet or when bannerView has not been
     * bound.
     */
    private void updateAssets() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(CXAppConfig.getSharedInstance().getBannerImageDrawable() != null && bannerView != null)
                    bannerView.setImageDrawable(CXAppConfig.getSharedInstance().getBannerImageDrawable());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resize mode shrinks the window above the soft keyboard, so the lower fields and the Next
        // button can still be reached while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.cx_user_form_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logoPath = CXAppConfig.getSharedInstance().getLogoPath();
        compID = CXAppConfig.getSharedInstance().getCompID();
        // Zero counts as no company set.
        if(compID == 0)
            compID = null;

        setQueueLayout = view.findViewById(R.id.set_queue_layout);

        linearLayoutEmailAddress = view.findViewById(R.id.linear_layout_email_address);
        linearLayoutMobileNumber = view.findViewById(R.id.linear_layout_mobile_number);
        textViewDropDown = view.findViewById(R.id.text_view_drop_down);

        editTextEmailAddress = view.findViewById(R.id.edit_text_email_address);
        editTextMobileNumber = view.findViewById(R.id.edit_text_mobile_number);
        editTextFirstName = view.findViewById(R.id.edit_text_first_name);
        editTextLastName = view.findViewById(R.id.edit_text_last_name);
        editTextPolicyNumber = view.findViewById(R.id.edit_text_policy_number);

        nextProgress = view.findViewById(R.id.next_progress);

        buttonNext = view.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(buttonNextOnClickListener);

        fontAwesomeService.setFont(getActivity().getAssets(), textViewDropDown);

        // The banner is filled here once, and again by updateAssets whenever the assets broadcast
        // arrives.
        bannerView = view.findViewById(com.xactware.onexperience.R.id.banner_image);
        if(CXAppConfig.getSharedInstance().getBannerImageDrawable() != null) {
            bannerView.setImageDrawable(CXAppConfig.getSharedInstance().getBannerImageDrawable());
        }

        spinnerContactMethod = view.findViewById(R.id.spinner_contact_method);

        countryTextView = view.findViewById(R.id.country_textView);
        stateTextView = view.findViewById(R.id.state_textView);

        spinnerCountry = view.findViewById(R.id.spinner_country);
        spinnerState = view.findViewById(R.id.spinner_state);

        // The contact picker is set up first so that its initial selection of email gives the
        // email and mobile rows their starting visibility.
        setupContactMethodSpinner();
        // The state row starts hidden and is shown only by the country listener when United States
        // of America is picked.
        stateTextView.setVisibility(View.GONE);
        spinnerState.setVisibility(View.GONE);
        // Both lists are fetched asynchronously. The callbacks store the returned arrays in
        // countries and states, fill the names behind a placeholder and set up the pickers.
        getCountryList();
        getStateList();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Portrait is requested as soon as the fragment attaches, before its view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to take focus, so the Back handling and the receiver
        // registration are both skipped.
        if(getView() == null){
            return;
        }
        // The root view must be focusable and hold focus to receive key events, so the listener
        // below sees the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is acted on only on key up and is then consumed, so goBack runs once per
                // press; every other key passes through unhandled.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    goBack();
                    return true;
                }
                return false;
            }
        });

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(whiteLabelAssetsChangedReceiver,
                new IntentFilter(CXAppConfig.BROADCAST_WHITE_LABEL_ASSETS_UPDATED));

        // Runs on every resume, so a banner that changed while the fragment was paused is still
        // picked up.
        updateAssets();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(whiteLabelAssetsChangedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(whiteLabelAssetsChangedReceiver);
    }

    private void goBack() {
        // The code screen submits a stored code as soon as it opens, so the queue code is cleared
        // first, as the video screen does, or Back would lead straight back to this form.
        CXAppConfig.getSharedInstance().setConferenceCode("");
        ((CXMainActivity)getActivity()).launchConferenceCodeFragment();
    }

    /**
     * Position 0 is email and position 1 is mobile. The visibility listener, the validation and
     * the preferred-contact value all depend on this order.
     */
    private void setupContactMethodSpinner() {
        CharSequence[] options = {getResources().getString(R.string.email), getResources().getString(R.string.mobile)};

        ArrayAdapter<CharSequence> contactMethodAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.custom_simple_spinner_item, options);

        contactMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerContactMethod.setAdapter(contactMethodAdapter);
        spinnerContactMethod.setOnItemSelectedListener(spinnerContactMethodSelectedListener);
        // Selecting 0 makes the listener show the email row and hide the mobile row.
        spinnerContactMethod.setSelection(0);
    }

    private void setupCountrySpinner() {
        // Index 0 is passed as the hidden item, so the placeholder shows in the closed picker but
        // cannot be picked from the drop-down list.
        CustomCountryStateAdapter countryAdapter = new CustomCountryStateAdapter(getContext(), R.layout.custom_simple_spinner_item, countryNames, 0);

        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCountry.setAdapter(countryAdapter);
        spinnerCountry.setOnItemSelectedListener(spinnerCountrySelectedListener);
    }
    private void setupStateSpinner() {
        CustomCountryStateAdapter stateAdapter = new CustomCountryStateAdapter(getContext(), R.layout.custom_simple_spinner_item, stateNames, 0);

        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerState.setAdapter(stateAdapter);
        spinnerState.setOnItemSelectedListener(spinnerStateSelectedListener);
    }
    private AdapterView.OnItemSelectedListener spinnerContactMethodSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Mobile shows only the mobile row and any other position shows only the email row.
            // Text already typed in the hidden field is kept.
            if(position == 1) {
                linearLayoutEmailAddress.setVisibility(View.GONE);
                editTextEmailAddress.setVisibility(View.GONE);
                linearLayoutMobileNumber.setVisibility(View.VISIBLE);
                editTextMobileNumber.setVisibility(View.VISIBLE);
            }
            else {
                linearLayoutEmailAddress.setVisibility(View.VISIBLE);
                editTextEmailAddress.setVisibility(View.VISIBLE);
                linearLayoutMobileNumber.setVisibility(View.GONE);
                editTextMobileNumber.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemSelectedListener spinnerCountrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "Country Position: " + position);
            // Position 0 is the placeholder, which leaves both the stored country and the state
            // row as they were.
            if(position > 0) {
                country = countryNames[position];
                // The name is compared ignoring case. Any other country hides the state row, but
                // the stored state keeps its earlier value.
                if(country.equalsIgnoreCase("United States of America")){
                    stateTextView.setVisibility(View.VISIBLE);
                    spinnerState.setVisibility(View.VISIBLE);
                } else {
                    stateTextView.setVisibility(View.GONE);
                    spinnerState.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private AdapterView.OnItemSelectedListener spinnerStateSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "State Position: " + position);
            // The placeholder is skipped here too, so state only ever holds a real name.
            if(position > 0) {
                state = stateNames[position];
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Checks each required field after trimming, so a field holding only spaces counts as blank.
     * The labels of all blank fields are collected into one dialog, in the order contact field,
     * last name, first name. Only the contact field that matches the picked method is required,
     * and the policy number is optional.
     */
    private boolean validateSetForm() {

        boolean isValid = true;
        String blankString = "";
        if(spinnerContactMethod.getSelectedItemPosition() == 1 && editTextMobileNumber.getText().toString().trim().equals("")){
            isValid = false;
            blankString += getResources().getString(R.string.mobile_number) + "\n";
        }

        if(spinnerContactMethod.getSelectedItemPosition() == 0 && editTextEmailAddress.getText().toString().trim().equals("")){
            isValid = false;
            blankString += getResources().getString(R.string.email_address) + "\n";
        }

        if(editTextLastName.getText().toString().trim().equals("")){
            isValid = false;
            blankString += getResources().getString(R.string.last_name) + "\n";
        }

        if(editTextFirstName.getText().toString().trim().equals("")){
            isValid = false;
            blankString += getResources().getString(R.string.first_name) + "\n";
        }

        if(!isValid){
            // For example, with email picked and filled but both names blank, the inserted text is
            // the last_name label, a newline, the first_name label and another newline.
            String message = String.format(getActivity().getString(R.string.blank_is_required), blankString);
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        } })
                    .show();
        }

        return isValid;
    }

    private View.OnClickListener buttonNextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // When nothing has focus, a null token is passed instead of the focused view's window
            // token.
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The button is disabled and hidden before validation, so a second tap cannot start
            // another post. It is restored below when validation fails, and in the callback when
            // no response or no data comes back.
            buttonNext.setEnabled(false);
            buttonNext.setVisibility(View.GONE);
            nextProgress.setVisibility(View.VISIBLE);

            if(validateSetForm()) {
                // Email and phone are both sent whatever the method; preferred contact is "text"
                // for position 1 and "email" otherwise.
                VideoCollaborationQueueSimple queueToPost = new VideoCollaborationQueueSimple();
                queueToPost.setCompId(compID);
                queueToPost.setFirstName(editTextFirstName.getText().toString());
                queueToPost.setLastName(editTextLastName.getText().toString());
                queueToPost.setPreferredContact((spinnerContactMethod.getSelectedItemPosition() == 1 ? "text" : "email"));
                queueToPost.setEmail(editTextEmailAddress.getText().toString());
                queueToPost.setPhone(editTextMobileNumber.getText().toString());
                queueToPost.setPolicyNumber(editTextPolicyNumber.getText().toString());

                // The server's reply arrives in apiQueueSetCallback; no extra parameters are sent.
                apiService.post(getActivity(), ApiCall.SET_QUEUE_POST, queueToPost, new HashMap<>(), VideoCollaborationQueueSimple.class, apiQueueSetCallback);
            } else {
                buttonNext.setEnabled(true);
                buttonNext.setVisibility(View.VISIBLE);
                nextProgress.setVisibility(View.GONE);
            }
        }
    };

    private ApiService.ApiCallback<XcrResponse<VideoCollaborationQueueSimple>> apiQueueSetCallback = new ApiService.ApiCallback<XcrResponse<VideoCollaborationQueueSimple>>() {
        @Override
        public void call(XcrResponse<VideoCollaborationQueueSimple> xcrResponse) {
            // The user went back while the entry was being posted.
            if(!isAdded()) {
                return;
            }
            // A null response and a response without data are treated alike.
            VideoCollaborationQueueSimple qSimple = xcrResponse != null ? xcrResponse.getData() : null;
            if(qSimple != null) {
                // The server-assigned queue id and the returned company id are stored in the
                // shared config before the screen changes.
                CXAppConfig.getSharedInstance().setQueueID(qSimple.getVideoCollaborationQueueId());
                CXAppConfig.getSharedInstance().setCompID(qSimple.getCompId());

                ((CXMainActivity)getActivity()).launchWaitQueueFragment();
            } else {
                // No response, or one without data, leaves the user on the form, with the button
                // usable again.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getResources().getText(R.string.queue_error))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { } })
                        .show();

                buttonNext.setEnabled(true);
                buttonNext.setVisibility(View.VISIBLE);
                nextProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows every entry in the closed picker but swaps the row at hidingItemIndex in the drop-down
     * list for a zero-height, gone TextView, so that entry cannot be picked from the list.
     */
    public class CustomCountryStateAdapter extends ArrayAdapter<String> {

        private int hidingItemIndex;

        public CustomCountryStateAdapter(Context context, int textViewResourceId, String[] objects, int hidingItemIndex) {
            super(context, textViewResourceId, objects);
            this.hidingItemIndex = hidingItemIndex;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = null;

            if (position == hidingItemIndex) {
                // Hiding selected item for real
                TextView tv = new TextView(getContext());
                v = tv;
                tv.setVisibility(View.GONE);
                tv.setHeight(0);
            } else {
                // A null convertView is passed, so a recycled zero-height placeholder view is
                // never reused for a real row.
                v = super.getDropDownView(position, null, parent);
            }

            return v;
        }
    }

    private void getCountryList(){
        // The callback runs when the fetch finishes. isAdded guards getString and the picker setup
        // in case the fragment has already been removed.
        apiService.get(getContext(), ApiCall.GET_COUNTRY_LIST, new HashMap<>(), CXCountry[].class, new ApiService.ApiCallback<XcrResponse<CXCountry[]>>() {
            @Override
            public void call(XcrResponse<CXCountry[]> xcrResponse) {
                // Without a list the picker stays empty.
                countries = xcrResponse != null ? xcrResponse.getData() : null;
                // Index 0 is the placeholder row, which the adapter hides from the drop-down list.
                if(countries != null && isAdded()) {
                    // For example, with 3 countries the array holds 4 names: the placeholder at 0,
                    // then countries[0] to countries[2] at positions 1 to 3.
                    countryNames = new String[countries.length + 1];
                    countryNames[0] = getString(R.string.country);
                    for(int i = 0; i < countries.length; i++)
                        countryNames[i + 1] = countries[i].getName();
                    setupCountrySpinner();
                }
            }
        });
    }
    private void getStateList(){
        apiService.get(getContext(), ApiCall.GET_STATE_LIST, new HashMap<>(), CXState[].class, new ApiService.ApiCallback<XcrResponse<CXState[]>>() {
            @Override
            public void call(XcrResponse<CXState[]> xcrResponse) {
                // Follows the country list's layout, with the placeholder at index 0. The state
                // picker is built here even while its row is hidden.
                states = xcrResponse != null ? xcrResponse.getData() : null;
                if(states != null && isAdded()) {
                    stateNames = new String[states.length + 1];
                    stateNames[0] = getString(R.string.state);
                    for(int i = 0; i < states.length; i++)
                        stateNames[i + 1] = states[i].getName();
                    setupStateSpinner();
                }
            }
        });
    }
}
