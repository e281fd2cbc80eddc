/*
 * Holds the app's resources and application context in static fields once onCreate runs, so code
 * without its own Context can reach them, and starts ad management. MultiDex is installed in
 * attachBaseContext, before onCreate.
 */
package com.dramelix.KallysMashup2;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	/**
	 * Both statics stay null until onCreate assigns them.
	 */
	private static Resources resources;
	private static Context context;

	public static Resources getAppResources() {
		return resources;
	}

	static void applyAnalyticsSetting(boolean analyticsSetting) {
		if (analyticsSetting) {
			Analytics.enable();
		} else {
			Analytics.disable(context);
		}
	}

	public static Context getAppContext() { return context; }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = this.getResources();
		context = getApplicationContext();

		AdManager.initialize(this);
	}
}
