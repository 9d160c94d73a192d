/*
 * List item that wraps one media container and returns GRID_ITEM_TYPE, so it can be told apart
 * from header items.
 */
package com.nornebex.videocollaboration.app.model;

import com.nornebex.videocollaboration.app.beans.CXMediaContainer;

public class CXGridItem extends CXItem {

    public CXMediaContainer mediaContainer;

    public CXGridItem(CXMediaContainer mediaContainer) {
        this.mediaContainer = mediaContainer;
    }

    @Override
    public int getItemType() {
        return GRID_ITEM_TYPE;
    }


}
