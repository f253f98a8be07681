/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each
 * step's status in SharedPreferences, and reports results as in-process local broadcasts.
 * onStartCommand runs on the main thread and acts on CANCEL at once by raising a flag and
 * cancelling the current loader and expander, while onHandleIntent handles queued LOAD, EXPAND and
 * SAVE requests one at a time. The static currentPlaylist links the actions: a successful load or
 * expansion replaces it, and EXPAND and SAVE read it. Static helpers let other components read the
 * stored status and build a load intent without binding to the service.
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

public class Audio602319_PlaylistManager extends IntentService {

    /**
     * The last status passed to setStatus, starting at UNKNOWN. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread, and its name is sent with
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL request on the main thread. Once set it stays true for this service
     * instance, so later LOAD and EXPAND requests that this instance handles report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The most recently created loader, used for both reading and writing. It is volatile so the
     * main-thread cancel paths see the instance the worker thread is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The most recently created expander. It is kept after expansion ends, so later cancellation
     * checks still see its state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The playlist shared with the rest of the package. broadcastLoaded and broadcastExpanded
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio602319_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to the superclass names the single worker thread that runs onHandleIntent.
     */
    public Audio602319_PlaylistManager() {
        super("Audio602319_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is not cancelled while the status is SAVING, so a save in
        // progress keeps its loader state. An active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent only receives queued intents after the
        // current job returns, which is too late to stop it. The intent still reaches super, so it
        // is queued, and onHandleIntent later ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also runs onDestroy, which repeats the loader and expander
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day. createLoadIntent always sends 0, and any
                // value of 0 or less turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                // A null or empty filename fails before any loader is created. The error broadcast
                // then carries no filename when it is null, and an empty one when it is empty.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a load cancelled part
                    // way through reports CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means the file was stale, missing, failed to read,
                        // or its loader stopped. The not-loaded broadcast carries the status name
                        // so receivers can tell these cases apart.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the playlist fixed for this request even if currentPlaylist
                // is replaced during expansion.
                Playlist playlist = currentPlaylist;

                String playlistId;

                if (playlist != null) {
                    Playlist expanded = null;

                    playlistId = playlist.id;
                    // All four resource ids default to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for 0, so callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test alone does not reject null. With the save flag true
                    // and no filename, save is true and savePlaylist later reports ERROR_SAVING.
                    boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancellation raised before this request starts skips the expansion
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand and onDestroy can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander inherits the source playlist's owner, cover art,
                                    // description and source so the expanded result keeps them.
                                    expander.owner = playlist.owner;
                                    expander.coverArt = playlist.coverArt;
                                    expander.description = playlist.description;
                                    expander.source = playlist.source;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }

                        // Cancellation is checked before the result, so a cancelled expansion
                        // reports CANCELLED_EXPANDING even when expand returned a playlist.
                        if ((expander != null) && (expander.isCancelled())) {
                            // the expander got cancelled
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expanded != null) {
                                // On success, AudioService is told first, then the broadcast
                                // replaces currentPlaylist. A requested save runs last and moves
                                // the status on to SAVED or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expanded);
                                if (expanded != null) {
                                    broadcastExpanded(expanded);
                                }
                                if (save) {
                                    savePlaylist(expanded, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the work begins stops onDestroy from cancelling the loader
                // that savePlaylist creates. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is young
     * enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader was only cancelled, the status stays LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so read time does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is the start time minus the loader's timestamp. For example, with a
                    // one-day maximum and a timestamp two hours old, the age is 7200000 and the
                    // playlist is FRESH. A timestamp in the future gives a negative age, which
                    // counts as STALE unless the check is turned off.
                    long fileLastModifMillisecs = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || ((fileLastModifMillisecs >= 0) && (fileLastModifMillisecs <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);           }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename, and otherwise writes through a new
     * loader wrapping the playlist. Any outcome other than SAVED ends with an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || (filename.equals("")))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }

        if (status != PlaylistStatus.SAVED)
            broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together, so readStatus in other components matches
     * what this service last set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because setStatus is
                // called from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This check and the two below read only the stored status. They reflect the last status
     * written and do not show whether the service is still running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // ------------------------------------------------------------------------------------
    // Loads and caches the playlist passed by the caller. Can be cancelled.
    // ------------------------------------------------------------------------------------
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // ------------------------------------------------------------------------------------
    // Cancels any ongoing activity of the playlist manager.
    // ------------------------------------------------------------------------------------
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // ------------------------------------------------------------------------------------
    // Saves the current playlist, if any.
    // ------------------------------------------------------------------------------------
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // ------------------------------------------------------------------------------------
    // Expands the last loaded playlist. Can be cancelled.
    // ------------------------------------------------------------------------------------
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // ------------------------------------------------------------------------------------
    // Filename of the playlist to load or save.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_FILENAME = "com.cyteNia.PlaylistManager.extra.FILENAME";

    // ------------------------------------------------------------------------------------
    // Maximum age of playlist, in millisecs. If older, none will be loaded.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // ------------------------------------------------------------------------------------
    // Playlist ID.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_PLAYLIST_ID = "com.cyteNia.PlaylistManager.extra.PLAYLIST_ID";

    // ------------------------------------------------------------------------------------
    // Resource id of the files string array.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_FILES_RES_ID = "com.cyteNia.PlaylistManager.extra.FILES_RES_ID";

    // ------------------------------------------------------------------------------------
    // Resource id of the titles string array.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_TITLES_RES_ID = "com.cyteNia.PlaylistManager.extra.TITLES_RES_ID";

    // ------------------------------------------------------------------------------------
    // Resource id of the descriptions string array.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // ------------------------------------------------------------------------------------
    // Resource id of the track types string array.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // ------------------------------------------------------------------------------------
    // Persist the playlist after expansion.
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // ------------------------------------------------------------------------------------
    // Status of the playlist manager (sent with the error and not-loaded broadcasts).
    // ------------------------------------------------------------------------------------
    private static final String EXTRA_STATUS = "com.cyteNia.PlaylistManager.extra.STATUS";

    // ------------------------------------------------------------------------------------
    // The broadcast sent when the file loader finished loading a playlist.
    // ------------------------------------------------------------------------------------
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // ------------------------------------------------------------------------------------
    // The broadcast sent when the file loader cannot load any playlist.
    // ------------------------------------------------------------------------------------
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // ------------------------------------------------------------------------------------
    // The broadcast sent when the file loader finished saving a playlist.
    // ------------------------------------------------------------------------------------
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // ------------------------------------------------------------------------------------
    // The broadcast sent when the playlist manager finished expanding a playlist.
    // ------------------------------------------------------------------------------------
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // ------------------------------------------------------------------------------------
    // The broadcast sent when loading, expanding or saving fails or is cancelled.
    // ------------------------------------------------------------------------------------
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The preferences file that holds the stored status, opened in private mode by both writer and
     * readers.
     */
    private static final String PREFS_FILENAME = "com.cyteNia.Audio602319.PlaylistManager";

    /**
     * The single key under which the status name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY_MILLISECS = 86400000L;

    //---------------------------------------------------------------------------------------------
    // Broadcasts sent by the playlist manager.
    //---------------------------------------------------------------------------------------------
    private void broadcastSaved(String filename) {
        // Sent only after a write completes without an IOException.
        Intent bIntent = new Intent();
        bIntent.setAction(Audio602319_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * loadedPlaylist must not be null, because its id is read below.
     */
    private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
        Intent bIntent = new Intent();
        bIntent.setAction(Audio602319_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist see
        // the new playlist.
        currentPlaylist = loadedPlaylist;

        bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_FILENAME, filename);
        bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent bIntent = new Intent();
        bIntent.setAction(Audio602319_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // As in broadcastLoaded, the shared playlist is replaced before receivers are notified.
        // expandedPlaylist must not be null.
        currentPlaylist = expandedPlaylist;

        bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(Audio602319_PlaylistManager.BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name reflects the most recent setStatus call, which tells receivers which
        // step failed or was cancelled.
        bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_STATUS, status.name());
        // Each extra is added only when its value is not null, so receivers must treat a missing
        // extra as unknown.
        if (filename != null)
            bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            bIntent.putExtra(Audio602319_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(bIntent);
    }

    public static String getActionPrefix() {
        // A static method returning a literal, which makes it safe to call from the static field
        // initializers above.
        return "com.cyteNia.Audio602319.PlaylistManager.";
    }

    //---------------------------------------------------------------------------------------------
    // Methods to craft frequently used intents.
    //---------------------------------------------------------------------------------------------
    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        // The explicit component makes the intent reach this service directly, with the LOAD
        // action.
        final Intent loadIntent = new Intent(Audio602319_PlaylistManager.ACTION_LOAD, null, ctx,
                Audio602319_PlaylistManager.class);

        loadIntent.putExtra(Audio602319_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 turns the staleness check off, so a playlist loaded through this
        // intent is accepted at any age.
        loadIntent.putExtra(Audio602319_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }
}
