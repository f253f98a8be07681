package com.cyteNia;

import android.os.AsyncTask;

/**
 * Looks a track up off the main thread and hands the result to its listener on the main thread;
 * a cancelled lookup hands on nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	interface Listener {
		void onMetadataLoaded(TrackMetadata metadata);
	}

	final Listener listener;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * AsyncTask calls onCancelled instead of this after a cancel, so the listener is not called.
	 */
	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
