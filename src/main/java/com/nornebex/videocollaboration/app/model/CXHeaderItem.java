/*
 * List item that holds an already-formatted date string and returns HEADER_ITEM_TYPE.
 */
package com.nornebex.videocollaboration.app.model;

public class CXHeaderItem extends CXItem {

    public String formattedDateString;

    public CXHeaderItem(String formattedDateString) {
        this.formattedDateString = formattedDateString;
    }

    @Override
    public int getItemType() {
        return HEADER_ITEM_TYPE;
    }
}
