/*
 * Keeps an AudioCacheMap of downloaded audio entries for the cache file named by currentFilename.
 * It turns start intents and bound calls into downloads, saves and loads, and relays their results
 * to the rest of the app as local broadcasts. FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater run as separate services and report back by broadcast to the four inner
 * receivers registered in onCreate. The static cacheMaps registry lets those services find a map
 * by file name. savingFilename and loadingFilename stop the same file being saved or loaded twice
 * at once. pendingDownloads and foregroundCount pair each foreground start with the end of a
 * download, and lastModifiedTime against lastSavedTime decides whether a flush is due.
 */
package com.cyteNia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyteNia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi getters and setters below pass through to currentCache. Once onDestroy has
 * cleared it, they fall back to "", false or CacheItem.empty() and writes are dropped.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {
	/**
	 * Static registry from cache file name to map, shared by every instance and read by other
	 * services through getMap. It stays null until the first registerMap with a non-empty name,
	 * which creates a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * The {@link LocalBroadcastManager}.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Raised once per startForeground call in startDownloadNotification and lowered by each
	 * end-of-download broadcast the receivers count. Example: two downloads start, so the count is
	 * 2. The first DOWNLOADED brings it to 1 and the notification stays up. The second brings it
	 * to 0, which flushes and calls stopForeground. Values below zero are clamped back to 0.
	 */
	private int foregroundCount;
	/**
	 * Built lazily and reused, so progress updates change the same builder and re-post under the
	 * same notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The {@link android.app.NotificationManager}.
	 */
	private NotificationManager notificationManager;

	/**
	 * Each receiver field is null while unregistered. onCreate registers only null ones and
	 * onDestroy unregisters them and sets them back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * File name the current map is saved and loaded under. SAVE_CACHE and LOAD_CACHE fall back to
	 * it when their extra is empty. While it is empty, selectCache merges the current map into the
	 * new one instead of saving it first.
	 */
	private String currentFilename = "";
	/**
	 * Both times are in milliseconds. The cache has unsaved changes only while lastModifiedTime is
	 * strictly greater than lastSavedTime.
	 */
	private long lastSavedTime;
	private long lastModifiedTime;

	/**
	 * Name of the save now in flight. startSaver refuses a second save of that name until a saver
	 * result clears it. A save for a different name replaces it, so only the latest save's result
	 * is honored.
	 */
	private String savingFilename;
	/** When the save in flight started; a change after it is not in that save. */
	private long savingTime;
	/**
	 * Name of the load now in flight, with the same duplicate guard in startLoader. The loader
	 * receiver clears it.
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save finishes. Each saver result (SAVED, CANCELLED or ERROR)
	 * starts its loader and empties it.
	 */
	private String pendingFilename = "";

	/**
	 * Optional second listener. cacheListener forwards every status change to it when it is set.
	 */
	private StatusCallback statusListener;
	/**
	 * URIs whose download this service started or saw start. Each removal sets the set back to
	 * null once it is empty, so every reader first checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Given to every map this service creates or adopts. It turns the map's file-delete results
	 * into a DELETED broadcast, or into an ERROR broadcast carrying the localized message with the
	 * path.
	 */
	private AudioCacheMap.FileDeleteCallback mapCallback =
			new AudioCacheMap.FileDeleteCallback() {
				@Override
				public final void onDelete(String key, String path,
				                           boolean success) {
					if (success) {
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key,
								getString(R.string.unable_to_delete_file,
										path));
					}
				}
			};
	/**
	 * The field initializer runs before cacheListener below is assigned, so the status callback
	 * can only be attached later, in onCreate or switchCache.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService
			.defaultCacheSize(), mapCallback);
	/**
	 * Set as statusCallback on the current map. Each state change stamps lastModifiedTime first,
	 * so any status change, even one made while loading, counts as unsaved. It then broadcasts
	 * STATUS_CHANGE with the key and the state's enum name.
	 */
	private StatusCallback cacheListener =
			new StatusCallback() {
				@Override
				public final void onStatusChanged(String key,
				                                  CacheState state) {
					lastModifiedTime = System.currentTimeMillis();
					final Intent intent =
							new Intent();
					intent.setAction("com.cyteNia.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyteNia.extra.STATUS",
							state.name());
					intent.putExtra("com.cyteNia.extra.FILE", key);
					// use LocalBroadcastManager to restrict the scope of this
					// intent to the current application.
					localBroadcastManager.sendBroadcast(intent);

					if (statusListener != null) {
						statusListener.onStatusChanged(key, state);
					}
				}
			};

	/**
	 * Sets up the notification channel and the four receivers. Each receiver is created only when
	 * its field is null, so a receiver is never registered twice on one instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				NOTIFICATION_SERVICE);
		// Channels exist from API 26. The id "audio_cache" must match the one
		// getNotificationBuilder uses, or the download notification has no channel to post to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Make sure we have created a download notification channel
			final NotificationChannel downloadNotificationChannel =
					new NotificationChannel(
							"audio_cache",
							getString(
									R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			downloadNotificationChannel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			downloadNotificationChannel.setShowBadge(false);
			downloadNotificationChannel.enableLights(false);
			downloadNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(
					downloadNotificationChannel);
		}

		// A missing map, or one equal to EMPTY_MAP, is replaced so the service always writes into
		// a map of its own.
		if (currentCache == null ||
				currentCache == AudioCacheMap.EMPTY_MAP) {
			currentCache = new AudioCacheMap(AudioCacheService
					.defaultCacheSize(), mapCallback);
		}
		// Done here because cacheListener was still null when the field initializer built
		// currentCache.
		currentCache.statusCallback = cacheListener;
		// The downloader filter covers all five FileDownloader results handled by
		// FileDownloaderReceiver.
		if (downloaderReceiver == null) {
			final IntentFilter downloadListenerFilter =
					new IntentFilter(
							"com.cyteNia.FileDownloader.broadcast.DOWNLOADED");
			downloadListenerFilter.addAction(
					"com.cyteNia.FileDownloader.broadcast.DOWNLOADING");
			downloadListenerFilter.addAction(
					"com.cyteNia.FileDownloader.broadcast.PROGRESS");
			downloadListenerFilter.addAction(
					"com.cyteNia.FileDownloader.broadcast.CANCELLED");
			downloadListenerFilter.addAction(
					"com.cyteNia.FileDownloader.broadcast.ERROR");
			downloadListenerFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				// use LocalBroadcastManager to restrict the scope of this
				// intent to the current application.
				localBroadcastManager.registerReceiver(
						downloaderReceiver, downloadListenerFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverListenerFilter =
					new IntentFilter(
							"com.cyteNia.AudioCacheSaver.broadcast.SAVED");
			saverListenerFilter.addAction(
					"com.cyteNia.AudioCacheSaver.broadcast.CANCELLED");
			saverListenerFilter.addAction(
					"com.cyteNia.AudioCacheSaver.broadcast.ERROR");
			saverListenerFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				// use LocalBroadcastManager to restrict the scope of this
				// intent to the current application.
				this.localBroadcastManager.registerReceiver(saverReceiver,
						saverListenerFilter);
				// Any save marker from before registration is dropped, since its result could not
				// have been received.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderListenerFilter =
					new IntentFilter(
							"com.cyteNia.AudioCacheLoader.broadcast.LOADED");
			loaderListenerFilter.addAction(
					"com.cyteNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderListenerFilter.addAction(
					"com.cyteNia.AudioCacheLoader.broadcast.CANCELLED");
			loaderListenerFilter.addAction(
					"com.cyteNia.AudioCacheLoader.broadcast.ERROR");
			loaderListenerFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				// use LocalBroadcastManager to restrict the scope of this
				// intent to the current application.
				localBroadcastManager.registerReceiver(loaderReceiver,
						loaderListenerFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterListenerFilter =
					new IntentFilter(
							"com.cyteNia.AudioCacheUpdater.broadcast.SAVED");
			updaterListenerFilter.addAction(
					"com.cyteNia.AudioCacheUpdater.broadcast.CANCELLED");
			updaterListenerFilter.addAction(
					"com.cyteNia.AudioCacheUpdater.broadcast.ERROR");
			updaterListenerFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,
						updaterListenerFilter);
			}
		}
	}

	/**
	 * Dispatches on the intent action, which must be non-null. START_NOT_STICKY means the system
	 * does not recreate the service after a kill with a null intent, which would break getAction
	 * here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// START and SET_ITEM only make sure the service is running, so that onCreate has
		// registered the receivers.
		if (action.equals("com.cyteNia.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.cyteNia.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(
					"com.cyteNia.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFilename. If both are empty,
			// startSaver ignores the call.
			if ((filename == null ||
					filename.length() == 0) &&
					currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// ONLY_IF_CHANGED makes the save conditional. Example: with the flag set, modified at
			// 5000 and saved at 4000 it saves. With saved at 6000 it skips.
			final boolean save = !intent.getBooleanExtra(
					"com.cyteNia.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges();
			if (save) {
				saveCache(filename);
			}
		} else if (action.equals("com.cyteNia.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(
					"com.cyteNia.extra.FILENAME");
			if ((filename == null ||
					filename.length() == 0) &&
					currentFilename != null &&
					currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// An empty name is ignored, and so is the name of a load already running.
			startLoader(filename);
		} else if (action.equals("com.cyteNia.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals(
				"com.cyteNia.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra(
					"com.cyteNia.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.cyteNia.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"com.cyteNia.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
					intent.getParcelableExtra(
							"com.cyteNia.extra.AUTOPLAY_INTENT");
			// The boolean from startDownload is dropped here. Callers learn the outcome from the
			// broadcasts.
			startDownload(fromUri, overwrite, autoplay,
					autoplayIntent);
		} else if (action.equals(
				"com.cyteNia.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra(
					"com.cyteNia.extra.FROM_URI");
			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Every call counts one foreground start in foregroundCount. Repeated starts with the same id
	 * replace the shown notification rather than adding one.
	 */
	private void startDownloadNotification(
			final Notification downloadNotification) {
		this.foregroundCount++;
		startForeground(R.id.audio_download_notification,
				downloadNotification);
	}

	/**
	 * Saves the current map under currentFilename only while hasUnsavedChanges is true. It runs
	 * when the last counted download ends and in onDestroy, and does nothing if currentFilename is
	 * empty.
	 */
	private void flushIfChanged() {
		if (hasUnsavedChanges()) {
			final long saveTime = System.currentTimeMillis();
			this.startSaver(this.currentFilename, this.currentCache);
		}
	}

	private void saveCache(final String filename) {
		this.startSaver(filename, this.currentCache);
	}

	/**
	 * The map is registered under filename before the saver starts, so AudioCacheSaver can fetch
	 * it with getMap. A null map, an empty name or a repeat of the save in flight is ignored.
	 */
	private void startSaver(
			final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				return;
			}
			final Intent saverIntent = new Intent(this,
					AudioCacheSaver.class);
			AudioCacheService.registerMap(filename, map);
			saverIntent.putExtra("com.cyteNia.extra.FILENAME", filename);
			savingFilename = filename;
			savingTime = System.currentTimeMillis();
			// Started as a foreground service, which on API 26 and later lets the saver run while
			// the app is in the background. Android then expects the saver to call startForeground
			// soon after it starts.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Only starts the loader. The loaded data is applied in AudioCacheLoaderReceiver, and only if
	 * this name is still currentFilename by then. Once the load is started, a matching
	 * pendingFilename is cleared so the saver receiver does not start it again.
	 */
	final void startLoader(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFilename)) {
				return;
			}
			final Intent loaderIntent = new Intent(this,
					AudioCacheLoader.class);
			loaderIntent.putExtra("com.cyteNia.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * A null map removes the entry, and an empty or null name is ignored. The registry is created
	 * lazily on the first real registration.
	 */
	public static void registerMap(final String filename,
	                               final AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, nothing was ever registered, or no map is stored under
	 * it.
	 */
	public static AudioCacheMap getMap(final String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 &&
				cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		return cache;
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE. Its entries then fold into
	 * the current map, and the file is deleted and marked not found. Files already marked not
	 * found and the current file are skipped. filename must be non-null.
	 */
	public final void loadAndMerge(final String filename) {
		if (filename.length() > 0) {
			if (!isMarkedNotFound(this, filename) &&
					!filename.equals(currentFilename)) {
				Intent loaderIntent = new Intent(this,
						AudioCacheLoader.class);
				loaderIntent.putExtra("com.cyteNia.extra.FILENAME",
						filename);
				loaderIntent.putExtra(
						"com.cyteNia.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * Registering before saving means a later getMap(currentFilename) returns this same map
	 * object, so switching back reuses it.
	 */
	private void saveCurrent() {
		AudioCacheService.registerMap(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * If no map is registered for the filename, a fresh map is made current, registered and
	 * loaded from disk. If one is registered, it is rewired to this service's callbacks. When
	 * startLoader is true, the old current map is merged into either first, so unsaved entries
	 * carry over. currentFilename is always updated.
	 */
	private void switchCache(String filename, boolean startLoader) {
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			// Kept so the old map's entries can be merged into the new one when startLoader asks
			// for it.
			final AudioCacheMap previous = currentCache;
			this.currentCache = new AudioCacheMap(AudioCacheService
					.defaultCacheSize(), mapCallback);
			if (startLoader && previous != null) {
				currentCache.mergeFrom(previous);
			}
			currentCache.statusCallback = cacheListener;
			AudioCacheService.registerMap(filename, currentCache);
			// The new map is already registered and current, so the loaded data lands on it
			// through the loader receiver. If loadingFilename already equals filename, this start
			// is skipped.
			startLoader(filename);
		} else {
			// change the callback settings
			map.deleteCallback = mapCallback;
			map.statusCallback = cacheListener;
			// merge data from the current cache, if any
			if (startLoader && currentCache != null &&
					map != currentCache) {
				map.mergeFrom(currentCache);
			}
			currentCache = map;
		}
		currentFilename = filename;
	}

	/**
	 * Three cases. With the same name, nothing happens. With a named current cache, it is saved
	 * and the switch does not merge, so its entries stay with the old name. With an unnamed
	 * current cache, its entries merge into the new one. Example: "a" is current and "b" is
	 * selected, so "a" is saved and "b" starts clean or reuses its registered map. filename must
	 * be non-null.
	 */
	public final void selectCache(final String filename) {
		if (filename.length() > 0) {
			// may need to switch
			if (currentCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				// put the current cache away if it exists
				if (currentFilename != null &&
						currentFilename.length() > 0) {
					saveCurrent();
				} else {
					// load and merge
					switchCache(filename, true);
					return;
				}
			}
			// switch
			switchCache(filename, false);
		}
	}

	/**
	 * A modification stamped in the same millisecond as the save time counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * ArraySet keeps a small set cheaply. Adding a URI that is already present changes nothing.
	 */
	private void addPending(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null &&
				pendingDownloads.contains(key);
	}

	/**
	 * Same as startDownload without overwrite, autoplay or a PendingIntent.
	 */
	public final boolean downloadFile(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Channel "audio_cache" is the one onCreate creates on API 26 and later. The single builder is
	 * shared, so each caller sets the content text it needs before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			// Build the download progress bar notification
			this.notificationBuilder =
					new NotificationCompat.Builder(
							this.getApplicationContext(),
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the download is queued, already pending or already on disk. Returns false
	 * when caching is not allowed or the URI or map is missing. The foreground notification is
	 * started only with the downloader, so each start is matched by the downloader's result.
	 */
	public final boolean startDownload(final String fromUri,
	                                   final boolean overwrite,
	                                   final boolean autoplay,
	                                   final PendingIntent autoplayIntent) {
		// is it already queued?
		if (isPending(fromUri)) {
			// An already pending URI is not restarted, so one download never raises
			// foregroundCount twice.
			return true;
		}

		// A download starts when overwrite is set, the URI is not cached, or it is cached but its
		// file has gone. Example: isCached is true but the file is missing, so it downloads again.
		// Otherwise the cached file is reported.
		if (this.currentCache != null &&
				fromUri != null && fromUri.length() > 0) {
			// is it already in the cache?
			if (overwrite || !this.currentCache.isCached(fromUri) ||
					!new File(this.currentCache.getFilePath(
							fromUri)).exists()) {
				if (CacheSettings.isAllowed()) {
					// let them know it is queued up
					this.currentCache.setState(fromUri,
							CacheState.QUEUED);
					// The folder must exist before the downloader writes to it. mkdirs returns
					// false when it already exists, so its result is ignored.
					final File cacheDir = new File(this.currentCache.getPath());
					cacheDir.mkdirs();
					final String tempFile = this.currentCache
							.makeTempPath(fromUri);
					// The temp path is recorded in the map, so getTempPath can report it while the
					// download runs.
					this.currentCache.setTempPath(fromUri, tempFile);
					final Intent downloaderIntent =
							new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra(
							"com.cyteNia.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra(
							"com.cyteNia.extra.TO_PATH",
							this.currentCache.getFilePath(fromUri));
					downloaderIntent.putExtra("com.cyteNia.extra.ACCEPT_HEADER",
							"audio/*");
					downloaderIntent.putExtra("com.cyteNia.extra.AUTOPLAY", autoplay);
					// The downloader echoes this name back. If the current cache has changed by
					// the time the result arrives, FileDownloaderReceiver hands the result to
					// AudioCacheUpdater instead.
					downloaderIntent.putExtra(
							"com.cyteNia.extra.AUDIO_CACHE_FILENAME",
							this.currentFilename);
					downloaderIntent.putExtra(
							"com.cyteNia.extra.TIMESTAMP",
							System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloaderIntent.putExtra(
								"com.cyteNia.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloaderIntent.putExtra("com.cyteNia.extra.OVERWRITE",
							false);
					// Listing text/html lets the downloader refuse an HTML reply rather than store
					// it as audio.
					final ArrayList<String> unacceptableTypes =
							new ArrayList<>();
					unacceptableTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra(
							"com.cyteNia.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableTypes);
					startService(downloaderIntent);
					final Notification downloadNotification =
							getNotificationBuilder()
									.setContentText("")
									.build();
					// The foreground start is counted only here, next to starting the downloader,
					// so each count is matched by that download's result broadcast.
					startDownloadNotification(downloadNotification);
					this.addPending(fromUri);
					return true;
				} else {
					return false;
				}
			} else {
				// it's already there, let them know too
				this.currentCache.setState(fromUri, CacheState.READY);
				final String path = this.currentCache.getFilePath(fromUri);
				this.broadcastAlreadyCached(fromUri, path);
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items. The downloader's CANCELLED broadcast later updates
	 * the state, pendingDownloads and foregroundCount.
	 */
	public final void cancelDownload(final String fromUri) {
		if (this.currentCache != null &&
				fromUri != null && fromUri.length() > 0) {
			final CacheState state = this.currentCache.getState(fromUri);
			if (state == CacheState.QUEUED ||
					state == CacheState.DOWNLOADING) {
				final Intent downloaderIntent = new Intent(
						"com.cyteNia.FileDownloader.action.CANCEL", null,
						getApplicationContext(),
						FileDownloader.class);
				downloaderIntent.putExtra(
						"com.cyteNia.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra(
						"com.cyteNia.extra.TIMESTAMP",
						System.currentTimeMillis());
				downloaderIntent.putExtra(
						"com.cyteNia.extra.AUDIO_CACHE_FILENAME",
						this.currentFilename);
				startService(downloaderIntent);
			}
		}
	}

	/**
	 * Returns true once the item is cached and caching is allowed, before the async delete
	 * finishes. Success or failure arrives as a DELETED or ERROR broadcast. It returns false when
	 * caching is not allowed, even for a delete.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (this.currentCache != null &&
				fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isAllowed()) {
				if (this.currentCache.isCached(fromUri)) {
					final String path =
							this.currentCache.getFilePath(fromUri);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						if (file.exists()) {
							// On success the entry stays tracked, but is marked not downloaded and
							// READY.
							new DeleteTask(
									new DeleteTask
											.DeleteResultCallback() {
										@Override
										public void onResult(
												boolean result) {
											if (result) {
												currentCache.setDownloaded(
														fromUri, false);
												currentCache.setState(
														fromUri, CacheState.READY);
												broadcastDeleted(fromUri,
														path);
											} else {
												broadcastErrorMessage(
														fromUri,
														getString(
																R.string.unable_to_delete_file,
																path));
											}
										}
									}).execute(path);
						} else {
							// The file is already missing, so the entry is reset at once and no
							// broadcast is sent.
							this.currentCache.setDownloaded(
									fromUri, false);
							this.currentCache.setState(
									fromUri, CacheState.READY);
						}
					}
					// Also reached when the path is empty, in which case nothing is changed.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the current map's getPath, the folder that startDownload creates, and not
	 * currentFilename.
	 */
	public final String getCurrentFilename() {
		if (this.currentCache != null) {
			return this.currentCache.getPath();
		}
		return "";
	}

	/**
	 * The full path of a file name in the cache folder.
	 */
	public final String getCachePath(final String fileName) {
		if (this.currentCache != null) {
			return new File(this.currentCache.getPath(), fileName).getPath();
		}
		return "";
	}

	/**
	 * Without a map, an empty item is returned rather than null.
	 */
	public final CacheItem getItem(final String key) {
		if (this.currentCache != null) {
			return this.currentCache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(final String key) {
		if (this.currentCache != null) {
			return this.currentCache.isTracked(key);
		}
		return false;
	}

	public final boolean isCached(final String key) {
		if (this.currentCache != null) {
			return this.currentCache.isCached(key);
		}
		return false;
	}

	public final void setDownloaded(final String key,
	                                final boolean downloaded) {
		if (this.currentCache != null) {
			this.currentCache.setDownloaded(key, downloaded);
		}
	}

	public final void setFileSize(final String key, final int fileSize) {
		if (this.currentCache != null) {
			this.currentCache.setFileSize(key, fileSize);
		}
	}

	/**
	 * State changes made here go through cacheListener, so they broadcast STATUS_CHANGE and mark
	 * the cache as changed.
	 */
	public final void setStatus(final String key, final CacheState state) {
		if (this.currentCache != null) {
			this.currentCache.setState(key, state);
		}
	}

	public final void setItem(final String key, final int size,
	                          final CacheState state) {
		if (this.currentCache != null) {
			this.currentCache.setItem(key, size, state);
		}
	}

	public final String getFilePath(final String key) {
		if (this.currentCache != null) {
			return this.currentCache.getFilePath(key);
		}
		return "";
	}

	public final String getTempPath(final String key) {
		if (this.currentCache != null) {
			return this.currentCache.getTempPath(key);
		}
		return "";
	}

	/**
	 * Unregisters the receivers and saves any unsaved changes.
	 */
	@Override
	public void onDestroy() {
		// unregister receiver
		if (this.downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Cleared before flushIfChanged below, so a stale in-flight save of the same name
			// cannot make startSaver skip the final save.
			savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// check for any unsaved data
		this.flushIfChanged();
		// Callbacks are detached because the map may stay in the static registry after the service
		// is gone.
		if (this.currentCache != null) {
			this.currentCache.statusCallback = null;
			this.currentCache.deleteCallback = null;
		}
		this.currentCache = null;
		super.onDestroy();
	}

	/**
	 * This method is called when the user removes the service's task
	 * @param rootIntent The original root {@link Intent} used to launch the
	 *                   task that is being removed.
	 */
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * This is called when the overall system is running low on memory, and would
	 * like actively running processes to tighten their belts.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Return the communication channel to the service.
	 *
	 * @param intent the Intent that was used to bind to this service,
	 *               as given to {@link android.content.Context#bindService
	 *               Context.bindService}.  Note that any extras that were
	 *               included with the Intent at that point will <em>not</em>
	 *               be seen here.
	 *
	 * @return Return an IBinder through which clients can call on to the
	 * service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder that hands clients this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Return true if the client controller can unbind from the service.
	 *
	 * @param intent The intent that was used to bind to this service,
	 *               as given to {@link android.content.Context#bindService
	 *               Context.bindService}.  Note that any extras that were
	 *               included with the Intent at that point will <em>not</em>
	 *               be seen here.
	 *
	 * @return Return true if the service can be unbound - returns true by default
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes Android call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Used both for the current cache's downloads and for handoffs finished by AudioCacheUpdater.
	 */
	final void broadcastDownloaded(final String key,
	                               final String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.FROM_URI", key);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.TO_PATH", filePath);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	private void broadcastAlreadyCached(final String key,
	                                    final String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.FROM_URI", key);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.TO_PATH", filePath);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.FILENAME", filename);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.FILENAME", filename);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	final void broadcastDeleted(final String key, final String path) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.FROM_URI", key);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.TO_PATH", path);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	/**
	 * Generic ERROR without a message. broadcastErrorMessage adds ERROR_MESSAGE and the key.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyteNia.extra.FILE",
				"");
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}

	final void broadcastErrorMessage(final String key, String message) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.cyteNia.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.cyteNia.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.cyteNia.extra.FILE",
				key);
		// use LocalBroadcastManager to restrict the scope of this
		// intent to the current application.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores a per-file flag in the private "AudioCacheService" preferences under "notfound_" plus
	 * the name. apply writes it asynchronously, and an empty name is ignored.
	 */
	private static void markNotFound(
			final Context context, final String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		final SharedPreferences settings =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" +
						filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Consulted by loadAndMerge so a file already merged away or found missing is not requested
	 * again.
	 */
	private static boolean isMarkedNotFound(
			final Context context, final String filename) {
		if (filename == null || filename.length() == 0) {
			return false;
		}
		final SharedPreferences settings =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings != null) {
			return settings.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * The same size is used for every map this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Handles broadcasts from {@link AudioCacheUpdater}.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
		                      final Intent intent) {
			final String action = intent.getAction();
			if ("com.cyteNia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(
						"com.cyteNia.extra.KEY");
				if (key != null && key.length() > 0) {
					final String filePath = intent.getStringExtra(
							"com.cyteNia.extra.PATH");
					// Autoplay fires only if the original request asked for it. A cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra(
							"com.cyteNia.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent =
								intent.getParcelableExtra(
										"com.cyteNia.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Pending here means this service started the download and counted a
					// foreground start, so that count is released.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filePath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							flushIfChanged();
							stopForeground(true);
						}
					} else {
						// A download not counted here is still announced, with no counter change.
						broadcastDownloaded(key, filePath);
						return;
					}
				}
			} else
			if ("com.cyteNia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(
						"com.cyteNia.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							flushIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.cyteNia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(
						"com.cyteNia.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							flushIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from {@link FileDownloader}.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(
					"com.cyteNia.extra.AUDIO_CACHE_FILENAME");
			// A result counts for this service when it names the current cache file. Otherwise it
			// is handled only if the current map still tracks the URI.
			final boolean isCurrentFile =
					(filename != null &&
							filename.equals(currentFilename));
			// download has started
			if ("com.cyteNia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"com.cyteNia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra(
								"com.cyteNia.extra.TO_PATH");
						currentCache.setState(fromUri,
								CacheState.DOWNLOADING);
						// A download seen starting is added to pendingDownloads, with no change to
						// foregroundCount.
						addPending(fromUri);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.cyteNia.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.cyteNia.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra(
								"com.cyteNia.extra.TO_PATH", toPath);
						// use LocalBroadcastManager to restrict the scope of this
						// intent to the current application.
						localBroadcastManager.sendBroadcast(
								broadcastIntent);
					}
				}
			} else
			// download has ended
			if ("com.cyteNia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"com.cyteNia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra(
								"com.cyteNia.extra.TO_PATH");
						currentCache.setDownloaded(fromUri, true);
						currentCache.setState(fromUri,
								CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(
								"com.cyteNia.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra(
											"com.cyteNia.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the removal below, since removing the URI would make
						// isPending false.
						final boolean validForeground =
								isCurrentFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (validForeground) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								flushIfChanged();
								stopForeground(true);
							}
						}
					}

					// A result for another cache file is also handed to AudioCacheUpdater with all
					// original extras plus KEY and PATH. If the current map tracks the URI, both
					// the block above and this handoff run.
					if (!isCurrentFile) {
						// check if we have everything required to update another cache
						final String path = intent.getStringExtra(
								"com.cyteNia.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								path != null && !path.isEmpty()) {
							// hand the download over to the cache that requested it
							final Intent updaterIntent = new Intent(
									"com.cyteNia.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(
									"com.cyteNia.extra.AUDIO_CACHE_FILENAME",
									filename);
							updaterIntent.putExtra(
									"com.cyteNia.extra.KEY",
									fromUri);
							updaterIntent.putExtra(
									"com.cyteNia.extra.PATH", path);
							ContextCompat.startForegroundService(
									AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			} else
			// download is in progress
			if ("com.cyteNia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"com.cyteNia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCache.isTracked(fromUri)) {
						// Both counts default to 0 when missing and are narrowed to int for
						// setProgress.
						final long progressBytes = intent.getLongExtra(
								"com.cyteNia.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra(
								"com.cyteNia.extra.TOTAL_BYTES", 0);
						String filenamePart = "";
						final String toPath = intent.getStringExtra(
								"com.cyteNia.extra.TO_PATH");
						// Keeps only the last path part. Example: "/sdcard/cache/song.mp3" gives
						// "song.mp3". A backslash is tried only when there is no slash, and a path
						// with neither is shown whole.
						if (toPath != null) {
							filenamePart = toPath;
							int sep = filenamePart.lastIndexOf('/');
							if (sep < 0) {
								sep = filenamePart.lastIndexOf('\\');
							}
							if (sep >= 0) {
								filenamePart = filenamePart.substring(sep + 1);
							}
						}
						final Notification downloadProgress =
								getNotificationBuilder()
										.setContentText(filenamePart)
										.setProgress((int) totalBytes, (int) progressBytes,
												false)
										.build();
						// Posting with the foreground notification's id updates the same
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification,
								downloadProgress);
					}
				}
				return;
			} else
			// download was cancelled
			if ("com.cyteNia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"com.cyteNia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile ||
							currentCache.isTracked(fromUri)) {
						currentCache.setState(fromUri,
								CacheState.CANCELLED);
					}
					// Only results counted by this service lower foregroundCount. Others just
					// update state.
					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							flushIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			} else
			// an error occurred
			if ("com.cyteNia.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"com.cyteNia.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile ||
							currentCache.isTracked(fromUri)) {
						currentCache.setState(fromUri, CacheState.ERROR);
						final String errorMessage = intent.getStringExtra(
								"com.cyteNia.extra.ERROR_MESSAGE");
						// A non-empty downloader message goes out in a fresh ERROR broadcast.
						// Otherwise the generic broadcastError is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.cyteNia.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.cyteNia.extra.FILE",
									errorMessage);
							// use LocalBroadcastManager to restrict the scope of this
							// intent to the current application.
							localBroadcastManager.sendBroadcast(
									broadcastIntent);
						} else {
							broadcastError();
						}
					}
					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							flushIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from {@link AudioCacheSaver}.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
		                      final Intent intent) {
			final String action = intent.getAction();
			// an AudioCacheMap was saved
			if ("com.cyteNia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				// Results of a save that has since been replaced are ignored. Example: a save
				// starts at 1000, a change comes at 1500 and SAVED arrives at 2000. lastSavedTime
				// becomes 1000, which is less than 1500, so the cache is still unsaved.
				if (filename != null &&
						filename.equals(savingFilename)) {
					// Changes made while the save ran still count as unsaved.
					lastSavedTime = savingTime;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.cyteNia.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.cyteNia.extra.FILENAME", filename);
					// use LocalBroadcastManager to restrict the scope of this
					// intent to the current application.
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingFilename != null &&
							pendingFilename.length() > 0) {
						// Runs after savingFilename is cleared, so the load that waited for this
						// save starts now.
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else
			// an AudioCacheMap save was cancelled
			if ("com.cyteNia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed saves leave lastSavedTime alone, so the changes remain
				// unsaved for the next flush.
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				if (filename != null &&
						filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null &&
							pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else
			// an error occurred while saving an AudioCacheMap
			if ("com.cyteNia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				if (filename != null &&
						filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null &&
							pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from {@link AudioCacheLoader}.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
		                      final Intent intent) {
			final String action = intent.getAction();
			// an AudioCacheMap was successfully loaded
			if ("com.cyteNia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// A merge applies only when a map for filename is registered. That map becomes
					// current after taking in the old current entries, and it is registered under
					// currentFilename. The source file is then deleted, marked not found and
					// dropped from the registry. Example: current "main" holds A and "old" holds
					// B, so "main" ends up with B and A.
					if (intent.getBooleanExtra(
							"com.cyteNia.extra.MERGE_AND_DELETE",
							false)) {
						boolean merged = false;
						if (filename.length() > 0 &&
								!filename.equals(currentFilename)) {
							final AudioCacheMap map =
									AudioCacheService.getMap(filename);
							if (map != null) {
								if (map != null) {
									map.deleteCallback = mapCallback;
									map.statusCallback = cacheListener;
									if (map != currentCache &&
											currentCache != null) {
										map.mergeFrom(currentCache);
									}
									currentCache = map;
									AudioCacheService.registerMap(
											currentFilename, currentCache);
								}
								// delete it
								final File path = getFileStreamPath(filename);
								final String basePath = path.getAbsolutePath();
								if (path.exists()) {
									new DeleteTask(
											new DeleteTask
													.DeleteResultCallback() {
												@Override
												public void onResult(
														boolean deleted) {
													// the result is not needed
												}
											}).execute(basePath);
								}
								// mark it as deleted
								AudioCacheService.markNotFound(
										AudioCacheService.this, filename);
								merged = true;
								if (filename.length() > 0 &&
										cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if (merged) {
							// Stamped so the merged entries are saved on the next flush.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					} else
					if (filename.equals(currentFilename)) {
						// load and merge
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else
			// an AudioCacheMap load was cancelled
			if ("com.cyteNia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if (filename == null ||
						!filename.equals(loadingFilename)) {
					return;
				}
				broadcastCancelled(filename);
				loadingFilename = "";
			} else
			// no saved version of the AudioCacheMap existed to be loaded
			if ("com.cyteNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				// For a merge, a missing file is just marked not found so loadAndMerge skips it
				// from now on. A plain load of the file in flight reports a generic error.
				if (intent.getBooleanExtra(
						"com.cyteNia.extra.MERGE_AND_DELETE",
						false)) {
					// mark it as deleted
					AudioCacheService.markNotFound(
							AudioCacheService.this, filename);
					return;
				} else
				if (filename != null &&
						filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else
			// an error occurred while loading an AudioCacheMap
			if ("com.cyteNia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(
						"com.cyteNia.extra.FILENAME");
				// Errors during merge loads are dropped. Only the load in flight reports an error
				// and clears its marker.
				if (!intent.getBooleanExtra(
						"com.cyteNia.extra.MERGE_AND_DELETE",
						false)) {
					if (filename != null &&
							filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
