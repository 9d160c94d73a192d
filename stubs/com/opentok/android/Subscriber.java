// Stand-in for the OpenTok SDK's Subscriber (see Session.java and SubscriberKit.java for why).
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
