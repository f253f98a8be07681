package com.cyteNia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultCallback {
		void onResult(boolean result);
	}

	private final DeleteResultCallback callback;

	DeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file was not there or could
		// not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
