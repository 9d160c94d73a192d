/*
 * Shared-element transition set that runs ChangeBounds, ChangeTransform and ChangeImageTransform
 * at once, so size, position, scale and the image matrix change over the same span.
 */
package com.nornebex.videocollaboration.app.adapters;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Shared-element transition between screens: bounds, transform and image matrix change
 * together, so a tapped grid image grows into its full-size view.
 */
public class CXMediaItemDetailsTransition extends TransitionSet {

    public CXMediaItemDetailsTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());
        addTransition(new ChangeImageTransform());
    }
}
