package com.cyteNia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The index of the download cache: each track by its address, with its state, its downloaded flag,
 * its size and its file in the cache folder. The least recently used track is dropped, and its
 * file deleted, past the maximum number of entries. The cache service, its loader, saver and
 * updater threads share maps, so every access is synchronized; the callbacks run outside the lock.
 */
class AudioCacheMap {

	/**
	 * Told of each file removed when its entry is dropped past the maximum. success is what
	 * File.delete returned.
	 */
	interface FileDeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With a maximum of 0, any entry made here is dropped at once, because the new entry is also
	 * the eldest. The returned item is then in no map.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Called after every setState, outside the lock, with the new state.
	 */
	StatusCallback statusCallback;
	FileDeleteCallback deleteCallback;

	private final int maxEntries;
	/**
	 * Access order: get and put move an entry to the end, so the iterator's first entry is the
	 * least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int maxEntries, FileDeleteCallback deleteCallback) {
		this.maxEntries = maxEntries;
		this.deleteCallback = deleteCallback;
	}

	/** The entry of a key, made when there is none yet; the eldest entries past the maximum go. */
	private CacheItem track(String key) {
		// The key must be non-null.
		CacheItem item;
		Map.Entry<String, CacheItem> dropped = null;
		synchronized (this) {
			item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				int dot = key.lastIndexOf('.');
				item.fileName = UUID.nameUUIDFromBytes(key.getBytes()) + (dot > key.lastIndexOf('/') ? key.substring(dot) : "");
				items.put(key, item);
				// Only one eldest entry is dropped per new key.
				if (items.size() > maxEntries) {
					Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
					dropped = eldest.next();
					eldest.remove();
				}
			}
		}
		// Deletion and the callback run outside the lock, and only for a finished download. A temp
		// path is not deleted.
		if (dropped != null && dropped.getValue().cached) {
			File file = new File(getPath(), dropped.getValue().fileName);
			boolean deleted = file.delete();
			if (deleteCallback != null) {
				deleteCallback.onDelete(dropped.getKey(), file.getPath(), deleted);
			}
		}
		return item;
	}

	/**
	 * Locks this map, then the other. Same keys take the other's items, which count as recently
	 * used. Nothing is dropped, even past the maximum. Two maps must not be merged into each other
	 * at once from two threads, since their locks would be taken in opposite orders.
	 */
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/**
	 * The get counts as a use in the access order.
	 */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * containsKey leaves the access order unchanged.
	 */
	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/**
	 * An unknown key gives CacheItem.empty() and makes no entry.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * This creates the entry if needed, which may drop the eldest one.
	 */
	void setState(String key, CacheItem.CacheState state) {
		CacheItem item = track(key);
		synchronized (this) {
			item.state = state;
		}
		if (statusCallback != null) {
			statusCallback.onStatusChanged(key, state);
		}
	}

	void setDownloaded(String key, boolean downloaded) {
		CacheItem item = track(key);
		synchronized (this) {
			item.cached = downloaded;
		}
	}

	void setFileSize(String key, int size) {
		CacheItem item = track(key);
		synchronized (this) {
			item.size = size;
		}
	}

	/**
	 * These are two separate locked steps, so another thread may see the new size before the new
	 * state.
	 */
	void setItem(String key, int size, CacheItem.CacheState state) {
		setFileSize(key, size);
		setState(key, state);
	}

	/** The cache folder. */
	String getPath() {
		return CacheSettings.getCacheDir().getPath();
	}

	/**
	 * An unknown key gets an entry here, so its file name is fixed from now on.
	 */
	String getFilePath(String key) {
		return new File(getPath(), track(key).fileName).getPath();
	}

	/**
	 * ".part" is appended to the full path, e.g. "<cache>/<uuid>.mp3.part".
	 */
	String makeTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	void setTempPath(String key, String path) {
		CacheItem item = track(key);
		synchronized (this) {
			item.tempPath = path;
		}
	}

	synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/** Writes the index to a file in app storage. */
	void save(Context context, String filename) throws IOException {
		// The JSON is built under the lock and written after it. tempPath is not saved, so it is
		// null after a load.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			JSONArray list = new JSONArray();
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					list.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name()).put("cached", item.cached)
							.put("size", item.size).put("fileName", item.fileName));
				}
			}
			out.write(list.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads an index from a file in app storage; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// An empty file is not a JSON array and ends as an IOException. The map gets the default
		// size and no delete callback, and its entries skip the maximum check.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONArray list = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				CacheItem item = new CacheItem();
				// An unknown state name throws IllegalArgumentException, which is not turned into
				// an IOException.
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.cached = o.getBoolean("cached");
				item.size = o.getInt("size");
				item.fileName = o.getString("fileName");
				map.items.put(o.getString("key"), item);
			}
		} catch (JSONException e) {
			throw new IOException("Not a cache index: " + filename, e);
		}
		return map;
	}
}
