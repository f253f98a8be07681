package com.cyteNia;

import android.content.Context;

/**
 * Stand-in for the app builder's branding helpers: the app's name.
 */
final class AppColors {

	private AppColors() {
	}

	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int nameRes) {
		return context.getString(nameRes);
	}
}
