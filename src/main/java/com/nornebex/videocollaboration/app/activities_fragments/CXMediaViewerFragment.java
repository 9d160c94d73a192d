/*
 * Shows one item of the upload grid full size and leaves on Back. The main activity sets itemList
 * and initialPosition before it commits the fragment. onViewCreated reads them once, casts the
 * chosen item to a grid item and shows its media, either as a photo through Glide or as a video
 * from its file path. onResume makes the root view take the Back key, and onPause stops the video
 * so it ends whenever the screen goes away.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.model.CXGridItem;
import com.nornebex.videocollaboration.app.model.CXItem;

import java.util.List;

/**
 * Shows the tapped media item full size: a photo as an image, a video played from its file. Back
 * returns to the upload screen.
 */
public class CXMediaViewerFragment extends Fragment {

    // Set by CXMainActivity before each commit; the list is the upload grid's, headers included.
    public List<CXItem> itemList;
    public int initialPosition;

    /**
     * Kept as a field so onPause can stop playback; it is looked up and stopped even when a photo
     * is shown.
     */
    private VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cx_media_viewer_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImageView imageView = view.findViewById(R.id.media_viewer_image);
        videoView = view.findViewById(R.id.media_viewer_video);

        // Only grid items can be tapped, so the item at initialPosition holds a media container.
        CXMediaContainer mediaContainer = ((CXGridItem) itemList.get(initialPosition)).mediaContainer;

        if (mediaContainer.isPhoto()) {
            imageView.setVisibility(View.VISIBLE);
            // Glide.with(this) ties the load to this fragment's lifecycle, and fitCenter scales
            // the whole photo to fit inside the view.
            Glide.with(this).load(mediaContainer.getData()).fitCenter().into(imageView);
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(mediaContainer.getData());
            videoView.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same Back handling as the other screens: the focused root view receives the key.
        getView().setFocusableInTouchMode(true);
        // Without focus the root view gets no key events, so the listener below would never see
        // Back.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key's release is handled, so one press calls goBack once; the press
                // itself returns false.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    goBack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video does not keep playing behind the next screen.
        videoView.stopPlayback();
    }

    private void goBack() {
        CXMainActivity.sharedInstance.launchUploadMediaFragment();
    }
}
