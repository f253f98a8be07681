package com.cyteNia;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app builder's blinker: runs its tick on the main thread every half second
 * between startBlinking() and stopBlinking().
 */
final class BlinkController {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	void startBlinking() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stopBlinking() {
		handler.removeCallbacks(loop);
	}
}
