/*
 * Item decoration that puts the same pixel margin, read once from a dimension resource, on all
 * four sides of each item.
 */
package com.nornebex.videocollaboration.app.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornebex.videocollaboration.app.R;

public class CXMarginDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public CXMarginDecoration(Context context) {
        margin = context.getResources().getDimensionPixelSize(R.dimen.decoration_margin_size);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own margin, so the gap between two items is twice the
        // margin.
        outRect.set(margin, margin, margin, margin);
    }
}
