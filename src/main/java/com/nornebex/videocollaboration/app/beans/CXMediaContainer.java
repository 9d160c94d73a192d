/*
 * Describes one photo or video in the upload grid and converts it to and from a JSONObject under
 * fixed keys. fromDictionary fills every field from JSON, with defaults for missing keys, and
 * toDictionary writes them all back. The ItemStatus enum travels as its lowercase name. compareTo
 * sorts containers newest date first, and the data path breaks ties.
 */
package com.nornebex.videocollaboration.app.beans;

import com.nornebex.videocollaboration.app.common.CXEnumStringConversion;
import com.nornebex.videocollaboration.app.util.CXStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CXMediaContainer implements Comparable<CXMediaContainer>{
    /**
     * These are the JSON key names. fromDictionary and toDictionary must use the same constant for
     * each field so that a written object reads back unchanged.
     */
    private static final String kThumbnailData = "ThumbnailData";
    private static final String kImageID = "kImageID";
    private static final String kVidID = "kVidID";
    private static final String kData = "Data";
    private static final String kSize = "Size";
    private static final String kDuration = "Duration";
    private static final String kDisplayName = "DisplayName";
    private static final String kDate = "Date";
    private static final String kPhoto = "Photo";
    private static final String kSelected = "Selected";
    private static final String kItemStatus = "ItemStatus";

    //upload limit for a single upload is 1GB
    //Warning : 250MB
    public static final long kMaxSize = 1000000000; //in bytes
    public static final long kWarningSize = 250000000;

    public enum ItemStatus{
        STATUS_DEFAULT,
        STATUS_QUEUED,
        STATUS_UPLOADING,
        STATUS_UPLOADED,
        STATUS_UPLOAD_FAILED;

        /**
         * Writes the constant's lowercase name, for example STATUS_UPLOADED becomes
         * status_uploaded; fromDictionary later passes that text to the conversion helper.
         */
        public String toJson(){
            return name().toLowerCase();
        }

        public static ItemStatus fromValue(String value){
            return CXEnumStringConversion.getEnumFromString(ItemStatus.class, value);
        }
    }

    private String thumbnailData;
    private String imageID;
    private long vidID;
    private String data;
    private long duration; //for video only
    private String displayName; //filename
    private long date;
    private boolean photo;
    private boolean selected;
    private String size;

    /**
     * New containers start in STATUS_DEFAULT, which the grid shows with no status icon.
     */
    private ItemStatus itemStatus = ItemStatus.STATUS_DEFAULT;

    /**
     * Leaves every field at its Java default except itemStatus, which starts as STATUS_DEFAULT.
     */
    public CXMediaContainer(){

    }

    public CXMediaContainer(JSONObject jsonObject){
        this.fromDictionary(jsonObject);
    }

    /**
     * Missing keys fall back to the org.json opt defaults: empty strings for text, zero for
     * numbers and false for flags.
     */
    public void fromDictionary(JSONObject jsonObject){
        this.thumbnailData = jsonObject.optString(kThumbnailData);
        this.imageID = jsonObject.optString(kImageID);
        this.vidID = jsonObject.optLong(kVidID);
        this.data = jsonObject.optString(kData);
        this.size = jsonObject.optString(kSize);
        this.duration = jsonObject.optLong(kDuration);
        this.displayName = jsonObject.optString(kDisplayName);
        this.date = jsonObject.optLong(kDate);
        this.photo = jsonObject.optBoolean(kPhoto);
        this.selected = jsonObject.optBoolean(kSelected);

        String statusStr = jsonObject.optString(kItemStatus);

        // A missing or blank status gives STATUS_DEFAULT and skips the enum conversion.
        if(CXStringUtils.isNullOrBlank(statusStr)){
            this.itemStatus = ItemStatus.STATUS_DEFAULT;
        }
        else{
            this.itemStatus = CXEnumStringConversion.getEnumFromString(ItemStatus.class, statusStr);
        }
    }

    /**
     * Returns null, not a partly filled object, if any put throws JSONException.
     */
    public JSONObject toDictionary(){
        JSONObject jsonObject = new JSONObject();

        try {


            jsonObject.put(kThumbnailData, this.thumbnailData);
            jsonObject.put(kImageID, this.imageID);
            jsonObject.put(kVidID, this.vidID);
            jsonObject.put(kData, this.data);
            jsonObject.put(kSize, this.size);
            jsonObject.put(kDuration, this.duration);
            jsonObject.put(kDisplayName, this.displayName);
            jsonObject.put(kDate, this.date);
            jsonObject.put(kPhoto, this.photo);
            jsonObject.put(kSelected, this.selected);
            jsonObject.put(kItemStatus, this.itemStatus.toJson());

        }catch (JSONException e){
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    public String getThumbnailData(){
        return this.thumbnailData;
    }

    public void setThumbnailData(String thumbnailData){
        this.thumbnailData = thumbnailData;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getVidID() {
        return vidID;
    }

    public void setVidID(long vidID) {
        this.vidID = vidID;
    }

    public String getSize() {
        return size;
    }

    /**
     * Parses the size text on each call; Long.parseLong throws NumberFormatException when it is
     * not a plain decimal number, for example when the JSON had no Size key.
     */
    public long getSizeLong(){
        return Long.parseLong(this.size);
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ItemStatus getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(ItemStatus itemStatus) {
        this.itemStatus = itemStatus;
    }

    /**
     * Dates compare in reverse, so a container dated 5 compared with one dated 3 returns -1 and
     * sorts first. Equal dates fall back to ascending order of the data path.
     */
    @Override
    public int compareTo(CXMediaContainer other) {
        //descending order
        if(this.date < other.date){
            return 1;
        }
        else if(this.date > other.date){
            return -1;
        }
        else{
            return this.data.compareTo(other.data);
        }
    }
}
