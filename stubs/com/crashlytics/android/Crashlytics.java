// Stand-in for Crashlytics crash reporting (com.crashlytics.sdk.android), not served: a Fabric kit
// that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
