/*
 * Application class built on MultiDexApplication that keeps the application context in a static
 * field during onCreate and starts the Branch auto instance there. Code that runs before onCreate
 * finishes cannot rely on that context.
 */
package com.nornebex.videocollaboration.app.main;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import io.branch.referral.Branch;

public class CXApplication extends MultiDexApplication {
	private static Context context;
	private final String TAG = this.getClass().getSimpleName();


	@Override
	public void onCreate() {
		super.onCreate();
		// Storing the application context rather than an activity means the static field outlives
		// no single screen.
		context = getApplicationContext();
		Branch.getAutoInstance(this);

	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}


	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return context;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "WARNING: onLowMemory of MINApplication");
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
