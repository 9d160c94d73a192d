/*
 * RecyclerView that lays its items out in a grid and, on every measure, sets the number of columns
 * to as many android:columnWidth widths as fit into the measured width. Without that attribute the
 * grid keeps the single column set in init.
 */
package com.nornebex.videocollaboration.app.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * CXAutofitRecyclerView
 * A recyclerview that fits as many columns as the container fits
 */
public class CXAutofitRecyclerView extends RecyclerView {

    private GridLayoutManager manager;
    /**
     * Holds -1 while unset; onMeasure then leaves the span count alone.
     */
    private int columnWidth = -1;


    public CXAutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public CXAutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CXAutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.columnWidth
            });
            // Index 0 refers to the only attribute requested; -1 is the fallback when columnWidth
            // is not set in XML.
            columnWidth = a.getDimensionPixelSize(0, -1);
            // The TypedArray must be recycled once its value has been read.
            a.recycle();
        }

        manager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // For example, a width of 1080 px with 300 px columns gives 3 spans; a width of 200 px
            // gives 0, which max raises to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
