// Stand-in for the OpenTok SDK's Publisher (see Session.java and PublisherKit.java for why): made by
// its Builder with a name and a custom capturer.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        /** The name is shown to other parties only, so it is not kept. */
        public Builder name(String name) {
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            // Without capturer() this passes null, unlike OpenTok, which then uses the camera.
            return new Publisher(context, capturer);
        }
    }

    private Publisher(Context context, BaseVideoCapturer capturer) {
        super(context, capturer);
    }
}
