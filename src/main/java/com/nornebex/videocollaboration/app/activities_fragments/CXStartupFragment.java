/*
 * First screen shown: it only inflates the startup layout, so it holds no state and makes no calls
 * while the app loads.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornebex.videocollaboration.app.R;

/**
 * First screen, shown while the app loads its settings: the default banner and nothing that waits
 * on the network.
 */
public class CXStartupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cx_startup_fragment, container, false);
    }
}
