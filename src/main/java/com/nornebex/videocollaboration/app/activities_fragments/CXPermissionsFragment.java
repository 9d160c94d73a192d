/*
 * Presents a portrait screen where the user grants camera, microphone and location permissions and
 * accepts an end-user licence agreement before going on. onViewCreated binds the views, applies an
 * optional banner and background from the shared CXAppConfig, builds a tappable agreement link and
 * wires the listeners. Each permission button asks for one permission under its own request code,
 * onRequestPermissionsResult writes the outcome into CXAppConfig, and setButtonStatus redraws
 * every button from that shared state. Continue is enabled only when camera, audio and agreement
 * are all true (location is not needed), and it hands control to the host activity, which must be
 * a CXMainActivity.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.util.CXStringUtils;

import java.util.Locale;

public class CXPermissionsFragment extends Fragment {

    /**
     * Each request code is distinct so onRequestPermissionsResult can tell which button started
     * the request; each request carries a single permission, so grantResults[0] is always that
     * permission's outcome.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 2;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 3;

    private RelativeLayout permissionsFragmentLayout;
    private Button cameraPermissionButton;
    private Button microphonePermissionButton;
    private Button locationPermissionButton;
    private Button continueButton;
    private CheckBox agreeToEULACheckbox;
    private TextView agreeToEULATextView;

    private ImageView bannerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the view itself; the child views
        // are looked up later in onViewCreated.
        return inflater.inflate(R.layout.cx_permissions_fragment, container, false);
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been
     * restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        permissionsFragmentLayout = view.findViewById(R.id.permissions_fragment_container);
        cameraPermissionButton = view.findViewById(R.id.camera_permission_button);
        microphonePermissionButton = view.findViewById(R.id.microphone_permission_button);
        locationPermissionButton = view.findViewById(R.id.location_permission_button);
        continueButton = view.findViewById(R.id.continue_button);
        agreeToEULACheckbox = view.findViewById(R.id.eula_agreement_checkbox);
        agreeToEULATextView = view.findViewById(R.id.eula_agreement_text);
        // The banner id comes from a different R class than the other views in this method.
        bannerView = view.findViewById(com.xactware.onexperience.R.id.banner_image);
        // When the config supplies no drawable, the image set in the layout stays as it is; the
        // background check below works the same way.
        if(CXAppConfig.getSharedInstance().getBannerImageDrawable() != null) {
            bannerView.setImageDrawable(CXAppConfig.getSharedInstance().getBannerImageDrawable());
        }

        if(CXAppConfig.getSharedInstance().getBackgroundPortraitDrawable() != null) {
            permissionsFragmentLayout.setBackground(CXAppConfig.getSharedInstance().getBackgroundPortraitDrawable());
        }

        String eulaAnchorText = getString(R.string.i_agree_to_eula);
        String eulaURLText = getString(R.string.read_eula);
        // The device language code is appended directly to whatever the config returns, with no
        // separator added, so with French as the device language "fr" is tacked onto the end of
        // that string.
        String eulaURLToLoad = CXAppConfig.getSharedInstance().getEulaURL() + Locale.getDefault().getLanguage();

        // Builds the anchor text, a space, and then an HTML anchor whose href is the localized
        // agreement address and whose visible text is the read-agreement string.
        String connectedStr = eulaAnchorText + " <a href='" + eulaURLToLoad + "' >" + eulaURLText
                + "</a>";

        agreeToEULATextView.setText(Html.fromHtml(connectedStr));
        // Without LinkMovementMethod the anchor is drawn as a link, but tapping it does nothing.
        agreeToEULATextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Agreement is cleared every time the view is built, so the stored flag starts false until
        // the checkbox listener sets it again.
        CXAppConfig.getSharedInstance().setAgreedToEULA(false);

        cameraPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requesting through the fragment, not the activity, routes the answer back to
                // this fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            }
        });

        microphonePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
            }
        });

        locationPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            }
        });

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // CXMainActivity; the button can only be tapped once setButtonStatus has enabled it.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CXMainActivity)getActivity()).userGrantedRequiredPermissions();
            }
        });

        agreeToEULACheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Mirrors the checkbox into shared config and then redraws at once, so Continue
                // turns on or off as soon as the box changes.
                if(isChecked) {
                    CXAppConfig.getSharedInstance().setAgreedToEULA(true);
                } else {
                    CXAppConfig.getSharedInstance().setAgreedToEULA(false);
                }
                setButtonStatus();
            }
        });

        // The first redraw shows permissions the config already records as granted, and disables
        // Continue because agreement was just reset.
        setButtonStatus();


    }

    /**
     * Called when a fragment is first attached to its context. onCreate will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before the view exists, so the activity is already locked to portrait when the
        // layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Redraws all four buttons from CXAppConfig alone; it keeps no state of its own. A granted
     * permission gets a disabled button reading allowed, drawn in the secondary colour or else the
     * green drawable. A missing one gets an enabled button reading allow access, drawn in the
     * primary colour or else the blue drawable. Color.parseColor throws IllegalArgumentException
     * if a configured colour string is not in a form it accepts, such as "#RRGGBB".
     */
    private void setButtonStatus() {

        if(CXAppConfig.getSharedInstance().getAuthorizedForCamera()) {

            cameraPermissionButton.setEnabled(false);
            cameraPermissionButton.setText(R.string.permission_allowed);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getSecondaryButtonColor())) {
                cameraPermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getSecondaryButtonColor()));
            } else {
                cameraPermissionButton.setBackgroundResource(R.drawable.button_green);
            }
        } else {
            cameraPermissionButton.setEnabled(true);
            cameraPermissionButton.setText(R.string.permission_allow_access);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getPrimaryButtonColor())) {
                cameraPermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getPrimaryButtonColor()));
            } else {
                cameraPermissionButton.setBackgroundResource(R.drawable.button_blue);
            }
        }

        if(CXAppConfig.getSharedInstance().getAuthorizedToRecordAudio()) {

            microphonePermissionButton.setEnabled(false);
            microphonePermissionButton.setText(R.string.permission_allowed);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getSecondaryButtonColor())) {
                microphonePermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getSecondaryButtonColor()));
            } else {
                microphonePermissionButton.setBackgroundResource(R.drawable.button_green);
            }
        } else {
            microphonePermissionButton.setEnabled(true);
            microphonePermissionButton.setText(R.string.permission_allow_access);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getPrimaryButtonColor())) {
                microphonePermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getPrimaryButtonColor()));
            } else {
                microphonePermissionButton.setBackgroundResource(R.drawable.button_blue);
            }
        }

        if(CXAppConfig.getSharedInstance().getAuthorizedForLocation()) {

            locationPermissionButton.setEnabled(false);
            locationPermissionButton.setText(R.string.permission_allowed);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getSecondaryButtonColor())) {
                locationPermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getSecondaryButtonColor()));
            } else {
                locationPermissionButton.setBackgroundResource(R.drawable.button_green);
            }
        } else {
            locationPermissionButton.setEnabled(true);
            locationPermissionButton.setText(R.string.permission_allow_access);
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getPrimaryButtonColor())) {
                locationPermissionButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getPrimaryButtonColor()));
            } else {
                locationPermissionButton.setBackgroundResource(R.drawable.button_blue);
            }
        }

        // Location is left out of this test. For example, with camera and audio granted but the
        // box unchecked, Continue stays at half opacity and disabled.
        if(CXAppConfig.getSharedInstance().getAuthorizedForCamera() &&
                CXAppConfig.getSharedInstance().getAuthorizedToRecordAudio() &&
                CXAppConfig.getSharedInstance().isAgreedToEULA()) {

            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getSecondaryButtonColor())) {
                continueButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getSecondaryButtonColor()));
            } else {
                continueButton.setBackgroundResource(R.drawable.button_green);
            }
            continueButton.setAlpha(1.0f);
            continueButton.setEnabled(true);

        } else {
            if(!CXStringUtils.isNullOrBlank(CXAppConfig.getSharedInstance().getPrimaryButtonColor())) {
                continueButton.setBackgroundColor(Color.parseColor(CXAppConfig.getSharedInstance().getPrimaryButtonColor()));
            } else {
                continueButton.setBackgroundResource(R.drawable.button_blue);
            }
            // Half opacity is how the disabled state is shown, since the background colour alone
            // matches the other unpressed buttons.
            continueButton.setAlpha(0.5f);
            continueButton.setEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // Android hands back an empty grantResults when the request is interrupted, so the
                // length check treats that case as a denial instead of reading past the end.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CXAppConfig.getSharedInstance().setAuthorizedForCamera(true);
                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    CXAppConfig.getSharedInstance().setAuthorizedForCamera(false);

                }

                break;

            case PERMISSION_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CXAppConfig.getSharedInstance().setAuthorizedToRecordAudio(true);
                } else {
                    CXAppConfig.getSharedInstance().setAuthorizedToRecordAudio(false);
                }
                break;

            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CXAppConfig.getSharedInstance().setAuthorizedForLocation(true);
                } else {
                    CXAppConfig.getSharedInstance().setAuthorizedForLocation(false);
                }
                break;
        }

        // Runs after every result, even for a request code not matched above, so the buttons
        // always match the stored flags.
        setButtonStatus();
    }



}
