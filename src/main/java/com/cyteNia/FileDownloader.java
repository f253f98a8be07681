/*
 * Runs the downloads requested by start intents on one background thread, in arrival order. The
 * waiting and cancelled sets are keyed by source address, so a CANCEL intent can reach a download
 * that is queued or running. Each download writes to a ".part" file beside its target and renames
 * it only when complete, so a target path never holds a partial file from this code. Every outcome
 * is a local broadcast that carries the request's extras, so receivers can tell which request it
 * answers.
 */
package com.cyteNia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast, each with the extras
 * it was started with. A CANCEL intent stops a download while it runs, or before it starts.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.cyteNia.extra.";
	private static final String BROADCAST = "com.cyteNia.FileDownloader.broadcast.";

	/**
	 * A single thread means one download at a time, and later requests queue behind it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Set<String> waiting = ConcurrentHashMap.newKeySet();
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.cyteNia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A queued or running download is flagged and stops at its next check; an address with
			// nothing pending gets its CANCELLED reply at once.
			if (waiting.contains(uri)) {
				cancelled.add(uri);
			} else {
				send("CANCELLED", intent);
			}
		} else {
			waiting.add(uri);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, uri);
					waiting.remove(uri);
					// Given its start id, the service stops only if no newer request has arrived
					// since this one.
					stopSelf(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown takes no new work but lets the running and already queued downloads finish.
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void download(Intent request, String uri) {
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(target.getPath() + ".part");
		// This flag was set while the request still waited in the queue.
		if (cancelled.remove(uri)) {
			send("CANCELLED", request);
			return;
		}
		// An existing target without OVERWRITE counts as downloaded, with no network use.
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			send("DOWNLOADED", request);
			return;
		}
		send("DOWNLOADING", request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
			// the lookup.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Refused content type " + type);
			}
			// The value is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// The cancel flag is checked before every read, so a cancel takes effect within
				// one 16 KB buffer.
				for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// Progress goes out at most once per 64 KB: with full 16384-byte reads, at
					// 65536, 131072 and so on.
					if (done - reported >= 65536) {
						reported = done;
						send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// Checked again because the loop may have ended on a cancel rather than at the end of
			// the stream; removing the flag also clears it for a later request of the same
			// address.
			if (cancelled.remove(uri)) {
				part.delete();
				send("CANCELLED", request);
			} else if (part.renameTo(target)) {
				send("DOWNLOADED", request);
			} else {
				throw new IOException("Unable to write " + target);
			}
		} catch (IOException e) {
			// Drops whatever part was written, so a retry starts from an empty file.
			part.delete();
			send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Broadcasts a result with every extra of the request, AUDIO_CACHE_FILENAME among them. */
	private void send(String result, Intent request) {
		// Receivers' intent filters must list the default category added below to match.
		Intent broadcast = new Intent(BROADCAST + result).putExtras(request.getExtras());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
