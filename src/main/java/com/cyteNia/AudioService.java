/*
 * Playback is driven by start commands and MediaPlayer callbacks. play builds a fresh player for
 * an index and prepares it asynchronously. onPrepared seeks to startPosition and starts, and
 * onCompletion advances through the playlist. onError or a failed open stops and broadcasts ERROR.
 * Playlist managers on worker threads reach the running instance through a main-thread handler.
 * setState copies each state into the playlist and broadcasts it. The foreground notification is
 * held only while a track plays.
 */
package com.cyteNia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a section's playlist with MediaPlayer: bundled assets, remote files and live streams, or a
 * track's downloaded copy where AudioCacheService holds one. The sections bind to it and start it
 * with the actions that the get*Action() methods return; it tells them what it does through local
 * broadcasts, and shows an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.cyteNia.audio.action.";
	private static final String EXTRA_PREFIX = "com.cyteNia.extra.";
	private static final String BROADCAST_PREFIX = "com.cyteNia.broadcast.";
	private static final String CHANNEL = "audio_player";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this service; while it
	 * is null, handed-over playlists are dropped.
	 */
	private static AudioService instance;

	/** Where the next track starts, in milliseconds. */
	int startPosition;
	/**
	 * setResumeEnabled(false) affects just the next PLAY, because every PLAY sets this back to
	 * true.
	 */
	private boolean resumeEnabled = true;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * With pendingTrack, this records which playlist and index a PLAY waits for until adopt
	 * receives it; null means nothing is awaited.
	 */
	private String pendingPlaylistId;
	private int pendingTrack = -1;
	private LocalBroadcastManager broadcaster;
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cache stays null until binding completes, and until then every remote track streams
			// from its address.
			cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/** A manager loaded a playlist; called on its worker thread. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// adopt replaces the playlist and may start a track, so it runs on the main thread; the
		// instance check skips it if the service has gone meanwhile.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.adopt(loaded);
				}
			}
		});
	}

	/** A manager expanded a playlist; called on its worker thread. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/**
	 * Takes a reloaded copy of the playlist it plays, keeping the current track, or the playlist a
	 * PLAY request waited for, then plays the requested track.
	 */
	private void adopt(Playlist loaded) {
		if (loaded == null || loaded.getCount() == 0) {
			return;
		}
		// A pending PLAY takes priority: its playlist replaces the current one and the remembered
		// index starts, even over a track that is playing.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingTrack);
		} else if (loaded.isSameAs(playlist) && loaded != playlist) {
			// Only a reload of the same playlist, not the identical object, reaches here. The
			// current track is found again by its address, and -1 is used when there is no current
			// item.
			loaded.setCurrentIndex(currentItem != null ? loaded.indexOfSource(currentItem.uri) : -1);
			loaded.state = state;
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// A load is requested only when the id names a playlist other than the one held and a
			// load intent came with it; otherwise the index plays from the playlist already held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
				// The playlist is not here: its manager loads it and hands it over in onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load clears the wait, so a later adopt of that id starts
					// nothing.
					pendingPlaylistId = null;
				}
			} else if (resumeEnabled && isPaused() && playlist != null && playlist.isCurrentIndex(index)) {
				resume();
			} else {
				play(index);
			}
			resumeEnabled = true;
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.moveToPrevious();
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			// NEXT plays only when moveToNext reports a move; otherwise the current player is left
			// untouched.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	/** Whether the next PLAY of the paused current track resumes it rather than starting it over. */
	void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A prepared track, playing or paused. */
	boolean hasTrack() {
		// Preparing counts as no track, so position and duration read -1 until onPrepared.
		return isPlaying() || isPaused();
	}

	/** Playing from the network rather than from the assets or the download cache. */
	boolean isStreaming() {
		return hasTrack() && streaming;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	String getNowPlayingText() {
		if (currentItem == null || isStopped()) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
		}
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(int index) {
		// A missing playlist or an index with no item stops playback.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// The current index moves before the source is opened, so it points at this track even
		// when opening fails.
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.assetFolder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				// The start offset and length are passed because an asset descriptor can cover
				// only part of the packaged file.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else {
				// The downloaded copy is used only when the cache is bound, marks the address
				// cached, and the file still exists; otherwise the address streams.
				String downloaded = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
				streaming = downloaded == null || !new File(downloaded).exists();
				player.setDataSource(streaming ? item.uri : downloaded);
			}
		} catch (IOException e) {
			fail();
			return;
		}
		// Listeners hear Preparing, the track change and the new title before prepareAsync, whose
		// outcome arrives in onPrepared or onError.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		// startPosition serves a single prepared track and is reset whether or not it was used.
		startPosition = 0;
		resume();
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
		startForeground(R.id.audio_player_notification, buildNotification());
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(true);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// For an automatic advance the playlist chooses the next track; when it reports none,
		// playback stops.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** The ongoing notification, which opens the section that owns the playlist. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.owner != null) {
			// The tap reopens the owning section by class name with the current index and a
			// notification flag; SINGLE_TOP reuses it if it is already on top.
			Intent open = new Intent().setClassName(this, playlist.owner)
					.putExtra("AutoPlayTrack", playlist.getCurrentIndex())
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, updated with
			// the current index on every rebuild.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
