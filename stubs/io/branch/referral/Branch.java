// Stand-in for the Branch deep-link SDK (io.branch.sdk.android): the served SDK only talks to its
// own HTTPS servers, so initSession could only fail here. This one reads the link itself: its
// query parameters, as strings, are the referring params. Like the SDK, it fails while the device
// has no network.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    // Null until getAutoInstance has run, as in the real SDK.
    public static Branch getInstance() {
        return instance;
    }

    // Reports on the main looper; no link gives empty params.
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        Map<String, String> params = new HashMap<>();
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final BranchError error = network == null || !network.isConnected() ? new BranchError("Trouble reaching the Branch servers") : null;
        if (data != null && error == null) {
            for (String name : data.getQueryParameterNames()) {
                params.put(name, data.getQueryParameter(name));
            }
        }
        // Holds only the link's query parameters, without Branch's own keys such as
        // +clicked_branch_link and +is_first_session.
        final JSONObject referringParams = new JSONObject(params);
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(referringParams, error));
        return true;
    }
}
