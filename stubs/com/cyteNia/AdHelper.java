package com.cyteNia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded and the content ad layout
 * stays empty.
 */
final class AdHelper {

	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void refresh() {
	}
}
