/*
 * Runs playlist loading, expanding and saving as queued jobs on a single background worker, and
 * reports each outcome to in-app receivers through local broadcasts. A load reads a file through a
 * loader, accepts it only if its timestamp is recent enough, and stores the result in a static
 * current playlist. An expand builds a new playlist from that current playlist and four
 * string-array resources, and can then save it. A save writes the current playlist to a file. Each
 * step records a status in memory and in shared preferences, so other components can ask what the
 * service is doing through the static readers.
 */
package com.cyteNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602318_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are all built on this prefix, while the extras use their own
     * separate namespace.
     */
    private static final String ACTION_PREFIX                     = "com.cyteNia.Audio602318.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST              = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST            = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST              = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_OPERATION           = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast carries the Intent.CATEGORY_DEFAULT category, and error broadcasts carry the
     * status name as the reason.
     */
    private static final String BROADCAST_ERROR                   = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS                      = "com.cyteNia.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME                    = "com.cyteNia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS           = "com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                 = "com.cyteNia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID                = "com.cyteNia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "com.cyteNia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * The three volatile fields are written on the main thread by onStartCommand and read on the
     * worker thread, so volatile makes those writes visible there.
     */
    private volatile PlaylistStatus             status      = PlaylistStatus.UNKNOWN;

    /**
     * Once set, this flag stays true for the life of this instance, so any later load or expand in
     * the same instance is reported as cancelled.
     */
    private volatile boolean                    cancelled;
    /**
     * During a save this field holds the writer created in savePlaylist, not a reader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, so the broadcast helpers need onCreate to have run first.
     */
    private LocalBroadcastManager broadcaster;

    // the playlist currently loaded or expanded
    private static Playlist currentPlaylist;

    public Audio602318_PlaylistManager() {
        super("Audio602318_PlaylistManager");
    }


    /**
     * Being static, the current playlist outlives any single service instance; the worker thread
     * replaces it after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field is the writer, so it is left alone and the write is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running job. The intent is still passed on
        // to super, and later reaches the empty cancel branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename    = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long   maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean successful = false;

                final Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    playlist = null;
                } else {
                    // The staleness check is skipped when the limit is zero or negative;
                    // createLoadIntent sends 0 for this reason.
                    playlist = loadPlaylist(filename, maxAgeSecs);
                    // A cancel can arrive while loadPlaylist runs, so cancellation is checked even
                    // when a playlist came back, and it takes priority over both the null and the
                    // success outcomes.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Can get here when the playlist is stale, or loading it failed
                        final Intent broadcastIntent = new Intent();
                        // Here status already holds the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and receivers read it from the status extra.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        successful = true;
                    }
                }

                if (successful) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is stored before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new one. The status stays
                        // FRESH.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = Audio602318_PlaylistManager.getCurrentPlaylist();

                // Expanding works only on a playlist that was loaded or expanded earlier; without
                // one it fails at once with no playlist id in the error.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = currentPlaylist.id;
                    // All four resource ids default to 0, which is not a valid resource, so
                    // callers must supply every one of them for getStringArray to succeed.
                    final int     filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int     titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int     descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int     trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Playlist expandedPlaylist;

                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. With the
                    // flag set, savePlaylist still runs, rejects the null name and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that a cancel from onStartCommand or
                            // onDestroy can reach the expander while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the description, cover art, owner and
                                // source of the one it was expanded from.
                                expander.description = currentPlaylist.description;
                                expander.coverArt = currentPlaylist.coverArt;
                                expander.owner = currentPlaylist.owner;
                                expander.source = currentPlaylist.source;

                                expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Outcomes are checked in this order: an early cancel, then a cancel seen by
                    // the expander, then a null result, and only then success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else /* successful */ {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, and only after that is the static current
                        // playlist replaced and the broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = Audio602318_PlaylistManager.getCurrentPlaylist();
                final String   filename        = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or an empty filename is handled inside savePlaylist
                // as a save error.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
            }

        }
    }

    /**
     * Returns the playlist only when the file was read without cancel or failure and passed the
     * age check; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeSecs) {
        Playlist playlist =  null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read does not make the file look
                // older than it is.
                final long now = System.currentTimeMillis();

                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a limit of 86400000 and a timestamp written 1000 ms before
                    // now, the age is 1000, the playlist is accepted and the status becomes FRESH.
                    // A timestamp later than now gives a negative age, which is treated as STALE
                    // unless the limit is zero.
                    final long ageSecs = now - loader.timestamp;
                    if (maxAgeSecs <= 0 || ageSecs >= 0 && ageSecs <= maxAgeSecs) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path, including an invalid argument or an IOException while writing, ends in a
     * single ERROR_SAVING broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        boolean successful = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                successful = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is also persisted, so the static readers can see it through any
     * ContextWrapper without holding a reference to the service.
     */
    private void    setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.cyteNia.Audio602318.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
     * written by setStatus, even if the service has already finished.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyteNia.Audio602318.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These checks read the persisted status, so they reflect only the most recent step, such as
     * LOADING or EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Builds an explicit intent for this service; the caller starts it with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio602318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);                // 0 disables the staleness check
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is sent so receivers can tell apart errors that share this one action,
        // such as ERROR_LOADING, CANCELLED_EXPANDING and ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and playlist id are added only when they are not null, so receivers must
        // allow for either extra to be missing.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Every broadcast action begins with this prefix followed by "broadcast.", which lets
     * receivers match the service's broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
