/*
 * Builds one company's display and behaviour settings from a Firebase DataSnapshot. The snapshot's
 * key becomes companyID, and each field is read from a slash path under the "general", "assets",
 * "colors" or "strings" child. The camera-access entry is kept both as the raw dictionary and as
 * the single string that CXStringUtils.getTranslatedString picks from it. A null snapshot leaves
 * every field null.
 */
package com.nornebex.videocollaboration.app.model;

import com.nornebex.videocollaboration.app.util.CXStringUtils;
import com.google.firebase.database.DataSnapshot;

import java.util.Map;

public class CXWhiteLabelSetting {
    public String companyID;
    public String companyName;
    public String appName;
    public Boolean appDisabled;
    public String minimumSupportedVersion;
    public String eulaURL;
    public Boolean runNetworkTest;
    public String startingResolution;
    public Boolean allowUserToDisableRemoteControl;

    public String banner_image_url;
    public String background_portrait_url;
    public String background_landscape_url;

    public String primaryButtonColor;
    public String secondaryButtonColor;

    public Map<String, String> cameraAccessRequiredDictionary;
    public String cameraAccessRequired;

    public CXWhiteLabelSetting(DataSnapshot whiteLabelSettingSnapshot ) {
        // Returning early leaves every field, companyID included, null.
        if ( whiteLabelSettingSnapshot == null )
            return;

        companyID = whiteLabelSettingSnapshot.getKey();
        // A slash path reaches a nested node in one child() call; getValue returns null when that
        // node does not exist, so any field here may be null.
        companyName = whiteLabelSettingSnapshot.child("general/companyName").getValue(String.class);
        appName = whiteLabelSettingSnapshot.child("general/appName").getValue(String.class);
        // The Boolean fields are boxed, so a missing flag is null rather than false and must be
        // checked before unboxing.
        appDisabled = whiteLabelSettingSnapshot.child("general/appDisabled").getValue(Boolean.class);
        minimumSupportedVersion = whiteLabelSettingSnapshot.child("general/minimumSupportedVersion").getValue(String.class);
        // The EULA link is read from an Android-specific key.
        eulaURL = whiteLabelSettingSnapshot.child("general/eulaURL_Android").getValue(String.class);
        runNetworkTest = whiteLabelSettingSnapshot.child("general/runNetworkTest").getValue(Boolean.class);
        startingResolution = whiteLabelSettingSnapshot.child("general/startingResolution").getValue(String.class);
        allowUserToDisableRemoteControl = whiteLabelSettingSnapshot.child("general/allowUserToDisableRemoteControl").getValue(Boolean.class);
        banner_image_url = whiteLabelSettingSnapshot.child("assets/banner_image_url").getValue(String.class);
        background_portrait_url = whiteLabelSettingSnapshot.child("assets/background_portrait_url").getValue(String.class);
        background_landscape_url = whiteLabelSettingSnapshot.child("assets/background_landscape_url").getValue(String.class);
        primaryButtonColor = whiteLabelSettingSnapshot.child("colors/primaryButtonColor").getValue(String.class);
        secondaryButtonColor = whiteLabelSettingSnapshot.child("colors/secondaryButtonColor").getValue(String.class);
        // Untyped getValue returns a Map for a node with keyed children, and the cast relies on
        // that; a missing node gives null.
        cameraAccessRequiredDictionary = (Map< String, String>) whiteLabelSettingSnapshot.child("strings/cameraAccessRequired").getValue();
        cameraAccessRequired = CXStringUtils.getTranslatedString(cameraAccessRequiredDictionary);
    }
}
