/*
 * Shows the device's photos and videos in a landscape grid grouped under date headers, and lets
 * the user select items to upload. initializeGrid loads media asynchronously through
 * CXCameraRollManager, marks items already uploaded, builds itemList from header and grid items,
 * and passes it to the adapter; a span lookup makes each header fill a whole row. The toolbar menu
 * switches between browsing, where a tap opens the media viewer, and selecting, where a tap
 * toggles an item after size checks. Upload hands the selection to CXMainActivity's queue and
 * returns to the video screen. A local broadcast receiver refreshes the grid after a successful
 * upload, and back and home both return to the video fragment.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.adapters.CXMediaGridListAdapter;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.model.CXGridItem;
import com.nornebex.videocollaboration.app.model.CXHeaderItem;
import com.nornebex.videocollaboration.app.model.CXItem;
import com.nornebex.videocollaboration.app.model.CXMarginDecoration;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;
import com.nornebex.videocollaboration.app.services.CXFileUploadService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CXUploadMediaFragment extends Fragment {
    private static final String TAG = "com.nornebex.videocollaboration.app.activities_fragments.CXUploadMediaFragment";
    private Menu menu;
    private CXMediaGridListAdapter adapter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Starts false. The select action sets it to true and the upload action sets it back to false;
     * it chooses both which menu is inflated and what a tap on an item does.
     */
    private boolean inSelectMode;

    /**
     * onClickItem indexes this field by adapter position, so it must be the same list the adapter
     * holds; after each rebuild, setItems in initializeGrid keeps the two aligned.
     */
    public ArrayList<CXItem> itemList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.cx_upload_media_fragment_autofit, container, false);
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved state has been
     * restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerViewList);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        recyclerView.addItemDecoration(new CXMarginDecoration(getActivity()));

        //The RecyclerView's size does not change with the adapter's content
        recyclerView.setHasFixedSize(true);

        //specify an adapter and pass in our dataset
        adapter = new CXMediaGridListAdapter(getActivity(), this, itemList);

        //This will make sure cell view type headers will have full span
        //This allows us to have 2 views layouts (header and grid)
        final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The layout must already give the RecyclerView a GridLayoutManager, or the cast above
        // fails. Headers take every column and media cells take one, so with four columns a header
        // fills a row and four cells share the next.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeaderType(position) ? manager.getSpanCount() : 1;
            }
        });

        recyclerView.setAdapter(adapter);

        // Called only after the adapter is attached, because the async callback passes its result
        // to that adapter.
        initializeGrid();

        // Listens for upload status while the fragment lives; onDestroy removes this same
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadMessageReceiver, new IntentFilter(CXFileUploadService.BROADCAST_UPLOAD_STATUS));
    }

    /**
     * Called when a fragment is first attached to its context. onCreate will be called after this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Locks landscape before the view is inflated, in the same way the permissions screen
        // locks portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }



    @Override
    public void onResume() {

        super.onResume();
        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_UP is handled, so one press navigates once; returning true consumes
                // the event so the activity's own back handling does not also run.
                if( (event.getAction() == KeyEvent.ACTION_UP) && ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
                    goBack();
                    return true;
                } else {
                    return false;
                }
            }

        } );


        // Forces onCreateOptionsMenu to run again, so the menu matches the current inSelectMode
        // after returning to this screen.
        CXMainActivity.sharedInstance.invalidateOptionsMenu();
    }

    private void goBack() {
        CXMainActivity.sharedInstance.launchVideoFragment();
    }

    @Override
    public void onDestroy() {

        // The activity can already be detached here, and LocalBroadcastManager needs a context.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadMessageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        this.menu = menu;

        // In select mode the toolbar offers the upload action; otherwise it offers the action that
        // enters select mode.
        if (inSelectMode) {
            inflater.inflate(R.menu.menu_upload_media, menu);

        } else {
            inflater.inflate(R.menu.menu_select_media, menu);

        }

        if (toolbar != null) {
            toolbar.setTitle(R.string.upload_media);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.upload_media:

                // Select mode is left before navigating, so the menu is the browse menu if this
                // fragment instance is shown again.
                inSelectMode = false;

                Toast.makeText(getActivity(), getString(R.string.put_item_in_upload_queue), Toast.LENGTH_LONG).show();
                ((CXMainActivity) getActivity()).addSelectedMediaItemsToUploadQueue();
                ((CXMainActivity) getActivity()).launchVideoFragment();
                return true;

            case R.id.select_media:

                inSelectMode = true;


                Toast.makeText(getActivity(), getString(R.string.select_media), Toast.LENGTH_LONG).show();
                // Rebuilding the menu swaps the select action for the upload action through
                // onCreateOptionsMenu.
                getActivity().invalidateOptionsMenu();
                return true;

            case android.R.id.home:
                goBack();
                return true;


        }
        // Ids not handled above go to the default handler, which returns false for them.
        return super.onOptionsItemSelected(item);
    }

    private void initializeGrid() {

        // Media is loaded only when the list is empty, so a fragment that already holds items does
        // not query the camera roll again.
        if (itemList == null || itemList.size() == 0) {


            // The spinner stays up until onAllMediaRetrieved dismisses it; nothing else in this
            // method closes it.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.loading_photos_and_videos)); // Setting Message
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progressDialog.setIndeterminate(true);
            progressDialog.show(); // Display Progress Dialog


            CXCameraRollManager.getSharedInstance().getCameraImages(new CXCameraRollManager.CXCameraRollManagerListener() {

                @Override
                public void onImageRetrieved() {

                }

                @Override
                public void onAllMediaRetrieved(ArrayList<CXMediaContainer> mediaContainerArray) {

                    // Calendar fields are never -1, so the first item always differs from these
                    // and gets a header.
                    int lastMonth = -1;
                    int lastDay = -1;
                    int lastYear = -1;

                    // A fresh list replaces any earlier contents instead of adding to them.
                    itemList = new ArrayList<>();

                    // A null result skips the loop, so the dialog is still dismissed and the
                    // adapter gets an empty list.
                    if(mediaContainerArray != null) {

                        // Cache our recently retrieved media items.
                        CXCameraRollManager.getSharedInstance().mediaContainerArray = mediaContainerArray;

                        for (CXMediaContainer mediaContainer : mediaContainerArray) {


                            // An item whose data the manager reports as already uploaded is marked
                            // uploaded, which later stops it from being selected in onClickItem.
                            if(CXCameraRollManager.getSharedInstance().hasFileBeenUploaded(mediaContainer.getData())) {
                                mediaContainer.setItemStatus(CXMediaContainer.ItemStatus.STATUS_UPLOADED);
                            }

                            Calendar calendar = Calendar.getInstance();
                            // The Date constructor reads getDate as milliseconds since the epoch.
                            calendar.setTime(new Date(mediaContainer.getDate()));
                            String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());// will return February
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int year = calendar.get(Calendar.YEAR);

                            String thisDate = monthName + " " + day + ", " + year;


                            // A header is added each time the calendar day differs from the
                            // previous item, so grouping depends on input order: items on days A,
                            // A, B, A produce headers A, B and A.
                            if (month != lastMonth || day != lastDay || year != lastYear) {
                                CXHeaderItem headerItem = new CXHeaderItem(thisDate);
                                itemList.add(headerItem);
                            }

                            CXGridItem gridItem = new CXGridItem(mediaContainer);
                            itemList.add(gridItem);

                            lastMonth = month;
                            lastDay = day;
                            lastYear = year;
                        }
                    }

                    // The spinner closes and the new list reaches the adapter together, so the
                    // grid never shows a half-built list.
                    progressDialog.dismiss();
                    adapter.setItems(itemList);
                }
            });
        }
    }

    /**
     * Called by the adapter, which was given this fragment at construction. In select mode the
     * position must hold a CXGridItem, or the cast fails. Files at or above kMaxSize only get an
     * alert and are never toggled. Files at or above kWarningSize toggle only when the user
     * confirms with OK. Smaller files toggle at once. In every case only STATUS_DEFAULT and
     * STATUS_UPLOAD_FAILED items change; the default case falls through into the failed case, and
     * items in any other status are left as they are.
     */
    public void onClickItem(final CXMediaGridListAdapter.CXGridItemViewHolder holder, final int position) {

        // Are we 'selecting' items?
        if(inSelectMode) {

            final CXMediaContainer mediaContainer = ((CXGridItem) itemList.get(position)).mediaContainer;
            if(mediaContainer.getSizeLong() >= CXMediaContainer.kMaxSize) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.file_size_too_large_title))
                        .setMessage(getString(R.string.file_size_too_large_description))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })

                        .show();
            } else if(mediaContainer.getSizeLong() >= CXMediaContainer.kWarningSize) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.file_warning_size_title))
                        .setMessage(getString(R.string.file_warning_size_description))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (mediaContainer.getItemStatus()) {

                                    case STATUS_DEFAULT:

                                    case STATUS_UPLOAD_FAILED:

                                        mediaContainer.setSelected(!mediaContainer.isSelected());
                                        break;
                                }

                                adapter.notifyDataSetChanged();


                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })

                        .show();
            } else {

                switch (mediaContainer.getItemStatus()) {

                    case STATUS_DEFAULT:

                    case STATUS_UPLOAD_FAILED:

                        mediaContainer.setSelected(!mediaContainer.isSelected());
                        break;
                }

                adapter.notifyDataSetChanged();
            }




        } else {

            // In browse mode the viewer gets the whole list and the tapped position, headers
            // included.
            CXMainActivity.sharedInstance.launchMediaViewerFragment(itemList, position);
        }

    }

    /**
     * Our Uploading Broadcast message handler.
     */
    private BroadcastReceiver uploadMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as false, so only a broadcast that reports success redraws
            // the grid.
            if (intent.getBooleanExtra(CXFileUploadService.EXTRA_UPLOAD_SUCCESS, false)) {

                adapter.notifyDataSetChanged();
            }

        }

    };
}
