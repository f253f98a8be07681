package com.cyteNia;

import android.content.Context;

/**
 * The listener's stored podcast settings.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player mode, STREAM when none is stored. */
	static PlayerMode getPlayerMode(Context context) {
		String mode = context.getSharedPreferences("com.cyteNia.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_MODE", PlayerMode.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored text names no PlayerMode constant.
		return PlayerMode.valueOf(mode);
	}
}
