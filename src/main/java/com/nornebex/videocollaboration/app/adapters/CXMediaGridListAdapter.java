/*
 * Binds a flat list of CXItem entries to a RecyclerView as two kinds of rows: date header rows and
 * media grid cells. getItemViewType maps each entry to a header or grid type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Photo cells are loaded through
 * Glide from the container's data path, while video cells get a MediaStore micro thumbnail and a
 * duration label. Both kinds then get selection and upload-status overlays. Taps on grid cells go
 * back to the owning CXUploadMediaFragment through onClickItem, and setItems swaps the list and
 * redraws every row.
 */
package com.nornebex.videocollaboration.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.activities_fragments.CXUploadMediaFragment;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.model.CXGridItem;
import com.nornebex.videocollaboration.app.model.CXHeaderItem;
import com.nornebex.videocollaboration.app.model.CXItem;

import java.util.ArrayList;

public class CXMediaGridListAdapter extends RecyclerView.Adapter<CXMediaGridListAdapter.CXViewHolder>{
    private static final String TAG= CXMediaGridListAdapter.class.getName();

    /**
     * The adapter keeps a reference to the list it is given, not a copy, so changes made elsewhere
     * appear only after the adapter is notified.
     */
    private ArrayList<CXItem> itemList;
    private Context context;
    private LayoutInflater inflater;
    private CXUploadMediaFragment uploadMediaFragment;

    public CXMediaGridListAdapter(Context context,
                                  CXUploadMediaFragment uploadMediaFragment,
                                  ArrayList<CXItem> itemList){
        super();
        this.context = context;
        this.uploadMediaFragment = uploadMediaFragment;
        this.itemList = itemList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * True when the entry at position is a header; ArrayList.get throws IndexOutOfBoundsException
     * for a position outside the list.
     */
    public boolean isHeaderType(int position){
        return (this.itemList.get(position).getItemType() == CXItem.HEADER_ITEM_TYPE);
    }

    @Override
    public CXViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        // Any viewType other than the two handled below leaves this null; getItemViewType only
        // ever returns those two.
        CXViewHolder viewHolder = null;

        // 0 = header, 1 = grid item
        switch(viewType){
            case CXItem.HEADER_ITEM_TYPE:{
                View headerTypeLayout = inflater.inflate(R.layout.header_type_layout, viewGroup, false);
                viewHolder = new CXHeaderViewHolder(headerTypeLayout);
                break;
            }

            case CXItem.GRID_ITEM_TYPE:{
                View gridTypeLayout = inflater.inflate(R.layout.grid_type_layout, viewGroup, false);
               viewHolder = new CXGridItemViewHolder(gridTypeLayout);
                break;
            }

            default:{
                viewHolder = null;
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CXViewHolder holder, final int position){
        CXItem item = this.itemList.get(position);
        switch(item.getItemType()){
            case CXItem.HEADER_ITEM_TYPE:{
                // Both casts rely on getItemViewType having given this holder the layout that
                // matches the item's type.
                CXHeaderViewHolder headerVH = (CXHeaderViewHolder)holder;
                CXHeaderItem headerItem = (CXHeaderItem)item;
                headerVH.headerTitleTextView.setText(headerItem.formattedDateString);

                break;
            }

            case CXItem.GRID_ITEM_TYPE:{

                final CXGridItemViewHolder gridItemViewHolder = (CXGridItemViewHolder)holder;
                CXMediaContainer mediaContainer= ((CXGridItem)item).mediaContainer;

                if(mediaContainer.isPhoto()) {
                    // thumbnail(0.1f) first shows a copy at a tenth of full size while the full
                    // image loads, and centerCrop fills the cell.
                    Glide.with(this.context)
                            .load(mediaContainer.getData())
                            .thumbnail(0.1f)
                            .centerCrop()
                            .crossFade()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // The spinner is hidden only once an image is ready; returning
                                    // false here and in onException lets Glide carry on with its
                                    // normal handling and place the result into the view.
                                    gridItemViewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(gridItemViewHolder.imageView);

                    // A recycled holder may have shown a video, so photos clear the duration label
                    // and hide its background.
                    gridItemViewHolder.videoLengthTextView.setText("");
                    gridItemViewHolder.videoLengthBackgroundImageView.setVisibility(View.GONE);
                }
                else{
                    // A vidID of 0, the default when the JSON has none, skips the MediaStore
                    // lookup. The thumbnail query runs synchronously during binding. A recycled
                    // holder's photo, and any load still pending for it, is cleared first.
                    Glide.clear(gridItemViewHolder.imageView);
                    long videoID = mediaContainer.getVidID();

                    if(videoID != 0) {
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(),
                                videoID, MediaStore.Video.Thumbnails.MICRO_KIND, null);

                        if(bitmap != null) {
                            gridItemViewHolder.imageView.setImageBitmap(bitmap);
                        }
                    }

                    // Splits milliseconds into clock parts; for example 3,725,000 ms is 3725 s,
                    // giving seconds 5, minutes 62 % 60 = 2 and hours 1, shown as 1:02:05.
                    long durationInMS = mediaContainer.getDuration();
                    final int seconds = (int) (durationInMS / 1000) % 60;
                    final int minutes = (int) (durationInMS / (1000 * 60) % 60);
                    final int hours = (int) (durationInMS / (1000 * 60 * 60) % 24);

                    // Hours are not zero-padded, while minutes and seconds are padded to two
                    // digits.
                    String durationString = String.format("%01d:%02d:%02d", hours, minutes, seconds);
                    gridItemViewHolder.videoLengthTextView.setText(durationString);
                    gridItemViewHolder.videoLengthBackgroundImageView.setVisibility(View.VISIBLE);
                    // No asynchronous load backs a video cell, so the spinner is hidden straight
                    // away.
                    gridItemViewHolder.progressBar.setVisibility(View.GONE);
                }

                // The check mark is set on every bind, either visible or gone, because holders are
                // reused between selected and unselected items.
                if(mediaContainer.isSelected()){
                    gridItemViewHolder.selectedImageView.setVisibility(View.VISIBLE);
                    Glide.with(this.context).load(R.drawable.item_selected).fitCenter().into(gridItemViewHolder.selectedImageView);
                }
                else{
                    gridItemViewHolder.selectedImageView.setVisibility(View.GONE);
                }

                // For the same reuse reason, each status sets the icon's visibility and image
                // explicitly; queued and uploading share one icon.
                switch (mediaContainer.getItemStatus()) {
                    case STATUS_DEFAULT: {
                        gridItemViewHolder.statusImageView.setVisibility(View.GONE);
                        break;
                    }

                    case STATUS_UPLOADED: {
                        gridItemViewHolder.statusImageView.setVisibility(View.VISIBLE);
                        Glide.with(this.context).load(R.drawable.cloud_uploaded).fitCenter().into(gridItemViewHolder.statusImageView);
                        break;
                    }

                    case STATUS_QUEUED:
                    case STATUS_UPLOADING: {
                        gridItemViewHolder.statusImageView.setVisibility(View.VISIBLE);
                        Glide.with(this.context).load(R.drawable.cloud_uploading).fitCenter().into(gridItemViewHolder.statusImageView);
                        break;
                    }

                    case STATUS_UPLOAD_FAILED: {
                        gridItemViewHolder.statusImageView.setVisibility(View.VISIBLE);
                        Glide.with(this.context).load(R.drawable.cloud_upload_failed).fitCenter().into(gridItemViewHolder.statusImageView);
                        break;
                    }

                    // All five ItemStatus values have cases above, so this branch changes nothing.
                    default: {
                        break;
                    }
                }


                break;
            }

            default:{
                break;
            }
        }

        // Gives the image a per-position transition name, for example position 7 gives 7_image, so
        // a shared-element transition can find this cell's view.
        if(item.getItemType() == CXItem.GRID_ITEM_TYPE) {
            CXGridItemViewHolder gridItemViewHolder = (CXGridItemViewHolder) holder;
            String imageViewName = String.valueOf(position) + "_image";

            ViewCompat.setTransitionName(gridItemViewHolder.imageView, imageViewName);
        }

        // A new listener is set on every bind; it uses the position captured at bind time and
        // checks the entry's type again before casting the holder for the fragment callback.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemList.get(position).getItemType() == CXItem.GRID_ITEM_TYPE) {
                    //callback to fragment
                    uploadMediaFragment.onClickItem((CXGridItemViewHolder) holder, position);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position){
        // Any item type other than header falls back to the grid type, so only two view types
        // exist.
        int viewType = CXItem.GRID_ITEM_TYPE;
        CXItem item = this.itemList.get(position);

        switch(item.getItemType()){
            case CXItem.HEADER_ITEM_TYPE:{
                viewType = CXItem.HEADER_ITEM_TYPE;
                break;
            }

            default:{
                break;
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount(){
        return itemList.size();
    }

    /**
     * Replaces the list reference and rebinds every row, with no per-item change animations.
     */
    public void setItems(ArrayList<CXItem> items){
        this.itemList = items;
        this.notifyDataSetChanged();
    }

    /**
     * Common base so the adapter's single holder type covers both row kinds; code that needs the
     * views casts to the concrete subclass.
     */
    public class CXViewHolder extends RecyclerView.ViewHolder{
        public CXViewHolder(View itemView){
            super(itemView);
        }
    }

    public class CXHeaderViewHolder extends CXViewHolder{

        /**
         * Private, but still set from onBindViewHolder, which Java allows because this is an inner
         * class of the adapter.
         */
        private TextView headerTitleTextView;

        public CXHeaderViewHolder(View headerView){
            super(headerView);
            this.headerTitleTextView = headerView.findViewById(R.id.headerMediaDateTitle);
        }
    }

    /**
     * The fields are public, so code outside the adapter that receives this holder, such as the
     * onClickItem callback, can reach the views directly.
     */
    public class CXGridItemViewHolder extends CXViewHolder {
        public ImageView imageView;
        public ImageView statusImageView;
        public ImageView selectedImageView;
        public TextView videoLengthTextView;
        public ProgressBar progressBar;
        public ImageView videoLengthBackgroundImageView;

        public CXGridItemViewHolder(View gridView){
            super(gridView);
            this.imageView = gridView.findViewById(R.id.mediaImageView);
            this.statusImageView = gridView.findViewById(R.id.uploadStatusImageView);
            this.selectedImageView = gridView.findViewById(R.id.selectedImageView);
            this.videoLengthTextView = gridView.findViewById(R.id.videoLengthTextView);
            this.videoLengthBackgroundImageView = gridView.findViewById(R.id.videoLengthBackground);
            this.progressBar = gridView.findViewById(R.id.gridItemProgressBar);
        }
    }
}
