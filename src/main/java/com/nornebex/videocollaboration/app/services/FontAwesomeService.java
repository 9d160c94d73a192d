/*
 * Applies a single Font Awesome typeface, loaded from the app assets and cached in the singleton,
 * to any number of TextViews.
 */
package com.nornebex.videocollaboration.app.services;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontAwesomeService {

    private Typeface font;

    private static FontAwesomeService instance = new FontAwesomeService();

    public static FontAwesomeService getInstance() {
        return instance;
    }

    private FontAwesomeService() {}

    public void setFont(AssetManager am, TextView... textViews) {

        // Only the first call loads the font; later calls reuse it and ignore the AssetManager
        // they pass.
        if(font == null) {
            font = Typeface.createFromAsset(am, "fontawesome-webfont.ttf");
        }

        for(TextView textView : textViews) {
            textView.setTypeface(font);
        }
    }
}
