/*
 * Base type for list items; a subclass returns 0 for a header or 1 for a grid item.
 */
package com.nornebex.videocollaboration.app.model;

public abstract class CXItem {

    public static final int HEADER_ITEM_TYPE = 0;
    public static final int GRID_ITEM_TYPE = 1;
    private String mItemTitle;


    public abstract int getItemType();
}
