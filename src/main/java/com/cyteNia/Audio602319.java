/*
 * Shows a playlist of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. A non-expandable playlist is built at once
 * from resource arrays. An expandable one is loaded, expanded and saved as a JSON file by the
 * Audio602319_PlaylistManager service, which answers through local broadcasts. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so service references
 * can be stale or null between those calls. Player state reaches the controls through broadcasts
 * plus a one-second polling loop, and PlaylistCacheTask reconciles cache records in the
 * background.
 */
package com.cyteNia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener of the transport buttons and passed to AudioListAdapter as both
 * its row-click and context-menu listener, so button presses, row taps and long-presses all come
 * back to methods of this class.
 */
public class Audio602319 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1, meaning unresolved; onCreate fills it from AppColors.getAppNameRes, and the
     * share code passes it to AppColors.getAppName for the fallback message when no track text is
     * available.
     */
    int colorIndex = -1;
    private Playlist currentPlaylist;
    private MenuItem refreshItem;
    /**
     * pendingRequestCode and pendingAction carry a ringtone request across the rationale dialog,
     * the system write-settings screen and the permission callback: the code is 1 for ringtone, 2
     * for notification sound or 3 for alarm, and the action is the track index. Both go back to -1
     * once the request is carried out, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Both start as a mostly opaque white until applyTheme runs; selectedColor tints active
     * controls and text, normalColor tints the shuffle and repeat indicators while their mode is
     * off.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;
    private AudioService audioService = null;
    private AudioCacheService audioCache = null;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Flipped by the blinker runnable on each tick; its value decides whether the next tick shows
     * or hides the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner. It also survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only when
     * the playlist is expandable, and otherwise it comes from the saved state.
     */
    private boolean needRefresh;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, in
     * refreshList or in onServiceConnected, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once a playlist and the service are both present; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * True while the track info dialog is up; saved and restored with the instance state, and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showTrackInfo;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and later compared with the no-track placeholder.
     */
    private String statusText;
    private TextView trackTitle;
    private Audio602319.PlaylistCacheTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold the contents of the info dialog:
     * fillTrackInfo sets them, refreshTrackInfo copies them into the views, and
     * onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml to decide whether a live stream's info page should be fetched again;
     * being volatile, a write on one thread is visible to reads on any other.
     */
    volatile String lastHtml;
    /**
     * Track whose info is being fetched for the progress dialog; a non-null value in the saved
     * state tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask metadataTask;
    private Toast toast = null;
    private Audio602319.AudioServiceReceiver audioReceiver;
    private Audio602319.SetRingtoneReceiver ringtoneReceiver;
    private Audio602319.PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the return value of bindService, so it is true as soon as binding starts, not only
     * after onServiceConnected; onStop unbinds on that basis.
     */
    private boolean cacheBound;

    private AudioCacheApi cacheApi;

    /**
     * Runs when AudioService connects: it stores the service, syncs the controls, reconciles the
     * two playlists and then performs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result is still
            // checked for null in the steps below.
            Audio602319.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio602319.this.serviceBound = true;
            // Controls are refreshed first so the seek bar and title reflect the service before
            // the playlist is reconciled.
            Audio602319.this.refreshControls();
            // A service left paused on this playlist restarts the blinking time label that marks
            // the paused state.
            if(Audio602319.this.audioService != null && Audio602319.this.isPlayingCurrent() && Audio602319.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio602319.this.blinker != null) {
                Audio602319.this.blinker.startBlinking();
            }

            // When the service already holds a non-empty playlist that isSameAs the one shown, the
            // activity adopts the service's object, so both share one current index and one order;
            // a different playlist held by the service is left alone.
            if(Audio602319.this.currentPlaylist != null && Audio602319.this.audioService != null) {
                Playlist serviceList = Audio602319.this.audioService.getPlaylist();
                if(serviceList != null && serviceList.getCount() != 0) {
                    if(Audio602319.this.currentPlaylist.isSameAs(serviceList)) {
                        Audio602319.this.currentPlaylist = serviceList;
                        Audio602319.this.audioService.startPosition = 0;
                        Audio602319.this.audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio602319.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist, with its start position reset to 0 and resume turned off.
                    Audio602319.this.audioService.setPlaylist(Audio602319.this.currentPlaylist);
                    Audio602319.this.audioService.startPosition = 0;
                    Audio602319.this.audioService.setResumeEnabled(false);
                }

                // Auto play waits until this point because playTrack needs the service. An
                // explicit index wins over the pending flag, and both are cleared so playback
                // starts only once.
                if(Audio602319.this.autoPlayTrack >= 0) {
                    Audio602319.this.playTrack(Audio602319.this.autoPlayTrack);
                    Audio602319.this.autoPlayTrack = -1;
                    Audio602319.this.autoPlayPending = false;
                } else if(Audio602319.this.autoPlayPending) {
                    Audio602319.this.playTrack(0);
                    Audio602319.this.autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, after the playlist may have been replaced, because
            // the mode getters can fall back to the playlist or the service.
            Audio602319.this.updateShuffleIndicator(Audio602319.this.getShuffleMode());
            Audio602319.this.updateRepeatIndicator(Audio602319.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio602319.this.serviceBound = false;
        }
    };

    /**
     * Connects the cache service, loads its records and starts a cache reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stored before updateCache runs, because PlaylistCacheTask skips all cache work while
            // audioCache is null.
            Audio602319.this.audioCache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio602319.this.cacheBound = true;
            // The shared cache file is selected before this screen's own cache file is merged in,
            // and only then does updateCache run against the loaded records.
            Audio602319.this.audioCache.selectCache("audio_cache.dat");
            Audio602319.this.audioCache.loadAndMerge("Audio602319_cache.dat");
            Audio602319.this.updateCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio602319.this.cacheBound = false;
            Audio602319.this.cacheApi = null;
        }
    };
    /**
     * Each tick of the controller runs this runnable, which alternately shows and hides the
     * current-time label; stopBlink stops the ticks and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audio602319.this.timeCurrent != null) {
                if(Audio602319.this.blinkOn) {
                    Audio602319.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Audio602319.this.timeCurrent.setVisibility(View.INVISIBLE);
                }

                Audio602319.this.blinkOn = !Audio602319.this.blinkOn;
            }

        }
    });
    /**
     * Polls the service once a second to move the seek bar and current-time label while a track
     * plays.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Audio602319.this.audioService != null) {
                if(Audio602319.this.seekBar != null) {
                    int position = Audio602319.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00.
                    if(position != -1) {
                        Audio602319.this.seekBar.setProgress(position);
                        Audio602319.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio602319.this.seekBar.setProgress(position);
                        Audio602319.this.setCurrentTime("0:00");
                    }

                    // The runnable reposts itself only while the service is playing, so the loop
                    // ends by itself on pause or stop and refreshControls starts it again. A null
                    // seekBar, as after onStop, also ends it.
                    if(Audio602319.this.audioService.isPlaying()) {
                        Audio602319.this.seekBar.postDelayed(Audio602319.this.progressRunnable, 1000L);
                    }

                }
            }
        }
    };

    private static AndromoActivity.NavigationRules navigationRules;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation rules with the style key material.
        return Audio602319.navigationRules.isParentReachable(this, "material");
    }

    static {
        // One static NavigationRules instance serves every Audio602319 activity.
        Audio602319.navigationRules = new AndromoActivity.NavigationRules();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio602319_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, reads the auto-play request and starts
     * getting the playlist by one of three paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio602319_activity_title);
        boolean trackInfoWasShowing = false;
        boolean gettingTrackInfo = false;
        // The controls are inflated from a ViewStub; setInflatedId(-1), which is View.NO_ID, lets
        // the inflated root keep the id given in its own layout.
        ViewStub trackInfoFrame = (ViewStub)this.findViewById(R.id.music_controls);
        if(trackInfoFrame != null) {
            trackInfoFrame.setLayoutResource(R.layout.music_controls);
            trackInfoFrame.setInflatedId(-1);
            View button = trackInfoFrame.inflate();
            if(button == null) {
                trackInfoFrame.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; updatePlayButtons looks them up again when a field
        // is still null.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // The remaining transport buttons are not cached; each one found is routed to onClick.
        ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.next);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // spares a full layout pass on each adapter update.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.colorIndex == -1) {
            this.colorIndex = AppColors.getAppNameRes(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem marks
        // a track-info fetch that was in progress, which makes the playlist load below use a
        // maximum age of 0 instead of one day.
        if(savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showTrackInfo = trackInfoWasShowing;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the restored status text into the title view keeps the last shown title
            // across recreation.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack names a track to start once both the playlist and the service are
            // ready; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // and a fixed one is built here; when the manager is busy, its result will arrive later
        // through PlaylistManagerReceiver.
        if(!Audio602319_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio602319_track_types, R.array.Audio602319_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age 86400000 ms is 24 × 60 × 60 × 1000, one day; it becomes 0 when
                // the track info dialog is showing or a fetch was pending.
                this.loadPlaylist(!this.showTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays with the stored shuffle and repeat modes and shown at once; no manager
                // service is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio602319/playlist_3";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio602319_track_files, R.array.Audio602319_track_titles, R.array.Audio602319_track_descriptions, R.array.Audio602319_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClass = this.getClass().getName();
                this.currentPlaylist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept so the refresh item and spinner state stay as they were.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio602319_track_types, R.array.Audio602319_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if(Audio602319_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyTheme take the selected color from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the swatch's font color.
        this.applyTheme(-1);
    }

    /**
     * Picks the two control colors and tints every control found in the layout. A themeColor of -1
     * reads the toolbar theme's text color and any other value is used as is; opaque white
     * 0xFFFFFFFF is also -1 as an int, so white takes the theme path.
     */
    private void applyTheme(int themeColor) {
        int attributeId;
        if(themeColor == -1) {
            attributeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (attributeId != 0){
                this.selectedColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, attributeId));
            }
        } else {
            this.selectedColor = themeColor;
        }
        // normalColor starts equal to selectedColor and is replaced by the theme's secondary color
        // for that base when a toolbar theme exists, so without such a theme both colors are the
        // same.
        this.normalColor = selectedColor;
        attributeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if(attributeId != 0) {
            normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.applyTheme(this, attributeId), selectedColor);
        }
        ImageView player;

        player = (ImageView)this.findViewById(R.id.play);
        if(player != null) {
            player.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        player = (ImageView)this.findViewById(R.id.pause);
        if(player != null) {
            player.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(selectedColor);
        }
        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(selectedColor);
        }
        ImageView player1 = (ImageView)this.findViewById(R.id.prev);
        if(player1 != null) {
            player1.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        player1 = (ImageView)this.findViewById(R.id.next);
        if(player1 != null) {
            player1.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the off tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to selectedColor when a mode is on.
        player1 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(player1 != null) {
            player1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        player1 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(player1 != null) {
            player1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(selectedColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar palette; a background of -1 leaves the control bar as it was, while the
     * font color always goes to applyTheme, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fontColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(fontColor);
    }

    private static String getEventName() {
        // Lower-cases Audio and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode is read from PodcastPreferences on every start.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        Intent bind;
        // Binds the audio service once per start; the START action with PLAYER_TYPE 0 and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            bind = new Intent("com.cyteNia.audio.action.START", null, this, AudioService.class);
            bind.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
            this.bindService(bind, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // bindService returns true when binding has begun, so cacheBound does not wait for
            // onServiceConnected.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager, so it hears only broadcasts sent
        // inside this app process, and each null check keeps a repeated onStart from registering
        // twice. The action names must match what AudioService, SetRingtoneService and the
        // playlist manager send.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyteNia.broadcast.STATE_CHANGED");
            filter.addAction("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyteNia.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyteNia.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyteNia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio602319.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyteNia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyteNia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio602319.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyteNia.Audio602319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio602319.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Controls are synced here because audioService may still hold the previous start's
        // service, which onStop does not clear.
        this.refreshControls();
    }

    /**
     * Coming back from the stopped state, an expandable playlist follows the manager's stored
     * status: EXPANDED starts a new expansion, SAVED reloads the JSON file with a one-day maximum
     * age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio602319_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED){
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll position and playlist state each time the screen leaves the
     * foreground; configChanging is reset here and set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving or expanding.
        if(this.playlistExpandable && !Audio602319_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // A running cache pass is cancelled; its loop checks isCancelled per item and its result
        // is then not applied to the list.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still waiting for its connection is unbound too. Clearing bindRequested lets the
        // next onStart bind again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these view references makes setTrackTitle and refreshControls look them up
        // again, and a null seekBar stops the progress loop.
        this.trackTitle = null;
        this.seekBar = null;
        // The refresh spinner is removed, which also clears the deferred-spinner flag.
        this.hideRefreshAction();
    }

    /**
     * The metadata task is cancelled before the activity goes away, so its listener is not left
     * working for a destroyed screen; pendingItem and audioService are cleared as well.
     */
    @Override
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Sets configChanging to mark that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll position is read from its
     * ScrollView only while the dialog is showing; otherwise no scroll key is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        if(this.pendingItem != null) {
            saved.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        saved.putString("LastBad7Html", this.lastHtml);
        saved.putBoolean("ShowingTrackInfo", this.showTrackInfo);
        if(this.showTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                saved.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        saved.putString("TrackInfoTitle", this.trackInfoTitle);
        saved.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saved.putString("TrackInfoArtist", this.trackInfoArtist);
        saved.putString("TrackInfoYear", this.trackInfoYear);
        saved.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saved.putString("TrackInfoDescription", this.trackInfoDescription);
        saved.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        saved.putBoolean("NeedRefreshAction", this.needRefresh);
        saved.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saved.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The template playlist with id, load mode, modes and owner class goes through a
     * static setter before the intent is sent; the result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent taskIntent = new Intent("com.cyteNia.Audio602319.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio602319_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio602319/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio602319_PlaylistManager.setCurrentPlaylist(builder.build());
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602319_track_files);
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602319_track_titles);
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602319_track_descriptions);
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602319_track_types);
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio602319_playlist.json");
        taskIntent.putExtra("com.cyteNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(taskIntent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        this.showRefreshAction();
    }

    /**
     * Pushes currentPlaylist into the list, restores the scroll position, starts a cache pass and,
     * once a service is connected, performs a pending auto play.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
        // The adapter is created on the first call, with this activity as all three of its
        // listeners; later calls only swap its playlist.
        if(recyclerAdapter == null) {
            recyclerAdapter = new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio602319);
            this.recyclerView.setAdapter(recyclerAdapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerAdapter;
            listAdapter.setPlaylist(this.currentPlaylist);
        }

        this.restoreListIndex();
        this.updateCache();
        // Without a service the auto-play request stays set, and onServiceConnected handles it
        // instead.
        if(this.currentPlaylist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean sameAsService = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so auto play happens when the service is stopped, or
                // when it is paused on a different playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    // For instance a service paused on this same playlist keeps its position, and
                    // one that is already playing is never interrupted.
                    this.playTrack(this.autoPlayTrack);
                }

                // The index is cleared whether or not playback started, so a later reload does not
                // jump to that track again.
                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean sameAsService = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }

            // Reached only when a service exists, so the pending flag survives until one connects.
            this.autoPlayPending = false;
        }
    }

    /**
     * Brings the cache records in line with the files and the player, in the background.
     */
    private void updateCache() {
        // A previous pass is cancelled so only one reconciliation runs at a time; a new task
        // object is made each time because an AsyncTask can execute only once.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }

        this.cacheTask = new Audio602319.PlaylistCacheTask();
        // The task reads the playlist, cache and service through this reference.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Starts a track of currentPlaylist in the service. The current index is set first so the
     * adapter and the service see the same selection.
     */
    private void playTrack(int trackIndex) {
        if(this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(listAdapter != null) {
            // The item is looked up through the adapter; without an adapter, an item or a service
            // nothing is sent.
            item = (AudioItem)listAdapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            // The service gets this playlist and a start position of 0 with resume turned off,
            // before the play intent carries the index.
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyteNia.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running apart from the binding, so playback continues
            // after onStop unbinds.
            this.startService(intent);
            // Clearing trackTitle makes refreshControls replace the title with the service's
            // now-playing text.
            this.trackTitle = null;
            // When not yet connected, the same intent is used to bind, and onServiceConnected then
            // refreshes the controls.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshControls();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named private file, separate from the activity-only
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.cyteNia.AudioActivity";
        return this.getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Applies the given repeat mode to the service and the current playlist, updates the
     * indicator and stores the mode in the preferences. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the given shuffle mode to the current playlist and the service playlist, updates the
     * indicator and stores the mode in the preferences. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The shown playlist takes the mode and, for SHUFFLE, is reshuffled each time the mode is
        // set.
        if(this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        // The service's playlist is shuffled separately only when there is no shown playlist or
        // hasSameOrder reports a different order, so a list already in the same order is not
        // reshuffled a second time.
        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.currentPlaylist == null || !serviceList.hasSameOrder(this.currentPlaylist)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode, falling back to the playlist, the service or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // storedRepeatMode returns OFF by default whenever preferences exist, so the playlist and
        // service fallbacks apply only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = this.storedRepeatMode();
        if(repeatMode == null) {
            if(this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value, defaulting to SEQUENTIAL, then the playlist,
     * the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.storedShuffleMode();
        if(shuffleMode == null) {
            if(this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
        // constant; setRepeatMode writes only name() values.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode storedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListIndex() {
        // getPreferences(0) is this activity's own private file; the saved first visible row, or
        // 0, is scrolled to.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            String key = "listIndex";
            int listIndex = prefs.getInt(key, 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveState() {
        if(this.layoutManager != null) {
            // The first fully visible row is saved; -1, returned when none is fully visible,
            // becomes 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, listIndex);
                    // With a playlist, its playback state name and current index are stored
                    // alongside.
                    if(this.currentPlaylist != null) {
                        key = "playerState";
                        String state = this.currentPlaylist.state.name();
                        editor.putString(key, state);
                        key = "currentTrack";
                        int currentIndex = this.currentPlaylist.getCurrentIndex();
                        editor.putInt(key, currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.allowShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping Share in the toolbar.
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; its reference lets
        // showRefreshAction swap in the spinner, and a spinner requested before the menu existed
        // is shown now.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater with a false flag and decides the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu entry matching the current shuffle mode each time the menu opens; any
        // mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        int itemId;
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleChoice = shuffleSubMenu.findItem(itemId);
                if(shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu reapeatSubMenu = repeatItem.getSubMenu();
            if(reapeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                itemId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check the off entry.
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatChoice = reapeatSubMenu.findItem(itemId);
                if(repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new playlist arrives.
                this.saveState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices take effect only while a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_all:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareMessage = "";
                // Share text comes from the service when it holds a track: its now-playing text,
                // unless empty or the no-track placeholder, followed by the track URI when the
                // item allows sharing it. Without a service track, the playlist's current item is
                // described instead.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.shouldShareUri()) {
                        if(shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if(this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareMessage = this.describeItem(this.currentPlaylist.getCurrentItem());
                }

                // Empty text falls back to listening to the app name.
                if(shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, AppColors.getAppName(this, this.colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle choices, so the base class also receives
                // them after the mode changes.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when a service exists, a playlist is shown and the service holds the same playlist
     * by isSameAs; most control updates and button actions depend on it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu cm, int index) {
        if(this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);
            if(item != null) {
                cm.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the item can be read.
                cm.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm entries need only
            // their allow flags.
            if(this.allowRingtone && this.hasTelephony()) {
                cm.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.allowNotification) {
                cm.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.allowAlarm) {
                cm.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.allowShare) {
                cm.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback entries, groups 11 to 19, are added for every valid index.
            cm.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
            cm.add(12, index, 0, R.string.audio_context_menu_cache);
            cm.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            cm.add(14, index, 0, R.string.audio_context_menu_play);
            cm.add(15, index, 0, R.string.audio_context_menu_queue);
            cm.add(16, index, 0, R.string.audio_context_menu_pause);
            cm.add(17, index, 0, R.string.audio_context_menu_stop);
            cm.add(18, index, 0, R.string.audio_context_menu_reset);
            cm.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1 goes to the
        // base class.
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry added in onCreateItemContextMenu. It is handled apart
            // from the switch, by showing progress dialog 3, which starts the metadata fetch.
            if(groupId != 6) {
                Intent intent = null;
                Intent serviceIntent = null;
                PendingIntent autoPlay = null;
                AudioItem audioItem = null;
                boolean playingThisTrack = false;
                switch(groupId) {
                    // Groups 1 to 3 first need permission to change system settings: with it,
                    // runWithWritePermission checks storage next; without it, requestWriteSettings
                    // sends the user to the system screen and the flow resumes in
                    // onActivityResult.
                    case 1:
                        if(this.allowRingtone) {
                            if(this.canWriteSettings()) {
                                this.runWithWritePermission(1, index);
                            } else {
                                this.requestWriteSettings(1, index);
                            }
                        }
                        break;
                    case 2:
                        if(this.allowNotification) {
                            if(this.canWriteSettings()) {
                                this.runWithWritePermission(2, index);
                            } else {
                                this.requestWriteSettings(2, index);
                            }
                        }
                        break;
                    case 3:
                        if(this.allowAlarm) {
                            if(this.canWriteSettings()) {
                                this.runWithWritePermission(3, index);
                            } else {
                                this.requestWriteSettings(3, index);
                            }
                        }
                        break;
                    case 4:
                        // Sharing a row describes that row's item; a missing playlist or item
                        // shows an error toast and no share sheet.
                        if(this.allowShare) {
                            String shareMessage = null;
                            if(this.currentPlaylist != null) {
                                AudioItem shareItem = this.currentPlaylist.getItem(index);
                                if(shareItem != null) {
                                    shareMessage = this.describeItem(shareItem);
                                    if(shareMessage.length() == 0) {
                                        shareMessage = this.getString(R.string.listening_to, AppColors.getAppName(this, this.colorIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    // Cache and play applies only to remote tracks that are not live streams. A
                    // PLAY intent for AudioService carrying index, playlist id, manager prefix,
                    // title and a pending playlist-load intent is wrapped in a PendingIntent and
                    // handed to the cache as its autoplay intent.
                    case 11:
                        if(this.currentPlaylist != null) {
                            audioItem = this.currentPlaylist.getItem(index);
                            if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // since PendingIntents with equal intents and the same request
                                // code are matched and reused by the system.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.currentPlaylist;
                                String trackTitle = audioItem.title;
                                intent = new Intent("com.cyteNia.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.cyteNia.extra.TRACK_INDEX", index);
                                intent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                                if(playlist != null) {
                                    intent.putExtra("com.cyteNia.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("com.cyteNia.extra.PLAYLIST_MANAGER_PREFIX", Audio602319_PlaylistManager.getActionPrefix());
                                if(trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.cyteNia.extra.TITLE", trackTitle);
                                }

                                serviceIntent = Audio602319_PlaylistManager.createLoadIntent(this, "Audio602319_playlist.json");
                                intent.putExtra("com.cyteNia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
                                autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                                if(autoPlay != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent carries the same URI and
                                    // autoplay intent to the cache service.
                                    if(this.audioCache != null) {
                                        this.audioCache.startDownload(audioItem.uri, false, true, autoPlay);
                                    } else {
                                        serviceIntent = new Intent("com.cyteNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.cyteNia.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.cyteNia.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.cyteNia.extra.AUTOPLAY_INTENT", autoPlay);
                                        this.startService(serviceIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Cache only: the same remote, non-live check, with no playback afterwards.
                    case 12:
                        if(this.currentPlaylist != null) {
                            audioItem = this.currentPlaylist.getItem(index);
                            if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if(this.audioCache != null) {
                                    this.audioCache.downloadFile(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.cyteNia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.cyteNia.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.cyteNia.extra.AUTOPLAY", false);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service; without it the
                        // entry does nothing.
                        if(this.currentPlaylist != null && this.audioCache != null) {
                            audioItem = this.currentPlaylist.getItem(index);
                            if(audioItem != null) {
                                this.audioCache.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Play and queue both start the chosen track at once.
                    case 14:
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 15:
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track; for any other row they do nothing.
                        if(this.audioService != null && this.currentPlaylist != null) {
                            playingThisTrack = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                            if(playingThisTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumeEnabled(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        if(this.audioService != null && this.currentPlaylist != null) {
                            playingThisTrack = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                            if(playingThisTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumeEnabled(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                        }
                        break;
                    case 18:
                        // Reset rewinds the service to 0 when this row is playing and, with the
                        // cache bound, sets the row's cached file size to 0; the list is redrawn
                        // when either happened.
                        if(this.audioService != null && this.currentPlaylist != null) {
                            playingThisTrack = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index);
                            boolean doNotifyDataSetChanged = false;
                            if(playingThisTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumeEnabled(false);
                                this.audioService.seekTo(0);
                                if(this.audioCache != null) {
                                    this.audioCache.setFileSize(this.currentPlaylist.getItemSource(index), 0);
                                }
                                doNotifyDataSetChanged = true;
                            } else if(this.audioCache != null) {
                                this.audioCache.setFileSize(this.currentPlaylist.getItemSource(index), 0);
                                doNotifyDataSetChanged = true;
                            }

                            if(doNotifyDataSetChanged) {
                                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                                if(recyclerAdapter != null) {
                                    recyclerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete goes to the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if(this.currentPlaylist != null) {
                            audioItem = this.currentPlaylist.getItem(index);
                            if(audioItem != null) {
                                if(this.audioCache != null) {
                                    this.audioCache.deleteCached(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.cyteNia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.cyteNia.extra.FROM_URI", audioItem.uri);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if(this.currentPlaylist != null) {
                // Nothing happens when there is no playlist or the item cannot be read, yet true
                // is still returned.
                AudioItem trackItem = this.currentPlaylist.getItem(index);
                if(trackItem != null) {
                    this.pendingItem = trackItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Second permission step for the ringtone actions: storage write access. The request is
     * remembered first so the dialog, onRequestPermissionsResult or onActivityResult can finish
     * it.
     */
    private void runWithWritePermission(final int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = index;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains it first;
            // its positive button asks for the permission with the remembered code 1, 2 or 3.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; a negative
                        // answer or any other button forgets the request.
                        switch(which) {
                            case -2:
                                Audio602319.this.pendingRequestCode = -1;
                                Audio602319.this.pendingAction = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio602319.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio602319.this.pendingRequestCode);
                                break;
                            default:
                                Audio602319.this.pendingRequestCode = -1;
                                Audio602319.this.pendingAction = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio602319.this.pendingRequestCode = -1;
                        Audio602319.this.pendingAction = -1;
                    }
                };
                this.showConfirm(message, listener, cancelListener);
            } else {
                // Without a rationale the permission is requested directly with the same code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held, the matching RingtoneManager type is applied at once
            // and the pending request is cleared.
            switch(requestCode) {
                case 1:
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingAction = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Codes 1 to 3 match those passed to requestPermissions; a granted first result applies
        // the remembered track index as ringtone, notification or alarm sound. Other codes go to
        // the base class.
        switch(requestCode) {
            case 1:
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        // The pending request is cleared whatever the outcome, so a denial does not leave a stale
        // index behind.
        this.pendingRequestCode = -1;
        this.pendingAction = -1;
    }

    /**
     * First permission step: asks whether to open the system write-settings screen for this
     * package. The request stays pending until onActivityResult receives code 50 or the dialog is
     * declined.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingAction = index;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio602319.this.pendingRequestCode = -1;
                        Audio602319.this.pendingAction = -1;
                        break;
                    case -1:
                        // The screen is opened for the package com.cyteNia through a package: URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "com.cyteNia";
                        Uri uri = Uri.parse("package:" + packageName);
                        intent.setData(uri);
                        Audio602319.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio602319.this.pendingRequestCode = -1;
                        Audio602319.this.pendingAction = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio602319.this.pendingRequestCode = -1;
                Audio602319.this.pendingAction = -1;
            }
        };
        this.showConfirm(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 writing settings needs no runtime grant, so true is returned.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Finishes a track-info fetch: it clears the fetch state and posts to the handler made on the
     * main thread, which swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio602319.this.removeDialog(3);
                    Audio602319.this.fillTrackInfo(item, metadata);
                    // Scroll is reset so the new info opens at the top.
                    Audio602319.this.trackInfoScrollY = 0;
                    Audio602319.this.showTrackInfo = true;
                    Audio602319.this.showDialog(2);
                    Audio602319.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * True when the URI is non-null and differs from the stored page source; a null lastHtml makes
     * any non-null URI new.
     */
    private boolean isNewHtml(String htmlSource) {
        boolean isNew = htmlSource != null && !htmlSource.equals(this.lastHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog = null;
        switch(id) {
            // Dialog 2 shows track info; its inflated view is kept in trackInfoView so
            // refreshTrackInfo and onSaveInstanceState can reach it, and closing it either way
            // clears showTrackInfo so it is not restored.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio602319.this.showTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio602319.this.showTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it while a fetch runs
            // cancels the fetch and removes the dialog, so the next showDialog(3) builds a new
            // one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = this.getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio602319.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 is filled from the stored fields, and
     * dialog 3 starts a metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            this.refreshTrackInfo();
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams fetch an info page only when its URI differs from lastHtml;
                // otherwise empty metadata is shown at once.
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        HtmlMetadataTask liveTask = new HtmlMetadataTask(new Audio602319_TrackDownloadListener(this, item));
                        metadataTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                MetadataTask.Listener listener = new Audio602319_TrackInfoLoadListener(this, item);
                // Assets are read through a file descriptor, with the playlist's asset folder as
                // prefix: folder music and file a.mp3 open music/a.mp3.
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = this.currentPlaylist.assetFolder;
                        if(folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if(handler != null) {
                            handler.post(new Audio602319_ShowTrackDetailsTask(this, item));
                        }

                        return;
                    }
                } else {
                    // Any other item is fetched remotely from its URI.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            } else if(handler != null) {
                handler.post(new Audio602319_TrackInfoErrorTask(this));
            }
        }

    }

    /**
     * Puts the track info into the info dialog's views.
     */
    void refreshTrackInfo() {
        // Runs only while the dialog is meant to be visible and its view exists. Each optional
        // section shows its heading, divider line and text when the value is non-empty and hides
        // all three otherwise; the title alone falls back to a placeholder.
        if(this.showTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            String nonEmptyText;
            if(titleText != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    nonEmptyText = this.trackInfoTitle;
                } else {
                    nonEmptyText = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(nonEmptyText);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new description text has been laid
                    // out, restoring the saved offset.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio602319.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the pending track-info request.
     */
    void clearTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * Opens the next info dialog at its top.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. If the grant is now present and a
        // request is pending, the storage step continues; if not, the request is dropped.
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1 && this.pendingAction != -1) {
                        this.runWithWritePermission(this.pendingRequestCode, this.pendingAction);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingAction = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports telephony unless the TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager tm = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE));
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }

        return has;
    }

    /**
     * Hands the chosen track to SetRingtoneService after checking, in order, mounted external
     * storage, a playlist, a valid index, a non-live track and, for a ringtone, telephony. Each
     * failure ends with a toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if(!hasExternalStorage) {
            // typeName is called for these messages, so ringtoneType must be one of the three
            // RingtoneManager types handled there.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = null;
            if(this.currentPlaylist != null) {
                if(this.currentPlaylist.isValidIndex(position)) {
                    selectedItem = this.currentPlaylist.getItem(position);
                }

                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // On a device without telephony only the ringtone is refused;
                        // notification and alarm sounds still go through.
                        if(!this.hasTelephony()) {
                            switch(ringtoneType) {
                                case RingtoneManager.TYPE_RINGTONE:
                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                    return;
                            }
                        }

                        // The item, the playlist's asset folder and the type go to the service
                        // together in one intent.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        if(this.currentPlaylist != null) {
                            intent.putExtra("com.cyteNia.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.assetFolder);
                        }

                        intent.putExtra("com.cyteNia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Maps the RingtoneManager type to its display name: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2
     * and TYPE_ALARM 4.
     */
    private String typeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                // Type 3 falls through to the default and throws, so callers must pass only the
                // ringtone, notification or alarm type; typeName(3) throws
                // IllegalArgumentException with the message "Invalid type: 3".
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, that is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line for an item. With a title, any present artist, album and year follow
     * in parentheses and the URI is appended when the item allows; without a title the URI alone
     * is used. Example: title Song, artist Band, year 1999 and no album give Song (Band, 1999),
     * then wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        // A null item still yields the listening_to text around an empty string.
        if(item != null) {
            listeningTo = item.title;
            if(listeningTo == null || listeningTo.length() <= 0) {
                listeningTo = "";
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    listeningTo = listeningTo + " (";
                    if(hasArtist) {
                        listeningTo = listeningTo + artist;
                        if(hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }

                        if(hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if(hasAlbum) {
                        listeningTo = listeningTo + album;
                        if(hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if(hasYear) {
                        listeningTo = listeningTo + year;
                    }

                    listeningTo = listeningTo + ")";
                }

                if(item.shouldShareUri()) {
                    if(listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }

                    listeningTo = listeningTo + item.uri;
                }
            }
        }

        listeningTo = this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the playlist to the service and starts its current index; with no
                // current track the -1 from getCurrentIndex is sent as is. Without a service
                // nothing happens.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = 0;
                    if(this.currentPlaylist != null) {
                        currentIndex = this.currentPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.cyteNia.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            } else if(id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the shown playlist's position moves and the list redraws.
                if(this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if(id == R.id.next) {
                if(this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a
                // toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
                // mode.
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                return;
            }
        }

    }

    /**
     * Swaps the refresh item for a spinner, or records the request when the menu has not been
     * built yet.
     */
    private void showRefreshAction() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Restores the plain refresh item and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. With a service on this
     * playlist the bar is enabled and filled; otherwise everything resets to the no-track state.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // passed to setProgress.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists or the placeholder is showing, so an error message set by the
                    // receiver is not overwritten.
                    if(this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The polling loop starts here, one second out, whenever the service is
                    // playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    // With no track loaded the bar stays enabled at position 0.
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; user drags seek only while this playlist
                // is playing, but the time label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean setByUser) {
                        if(setByUser && Audio602319.this.audioService != null) {
                            if(Audio602319.this.isPlayingCurrent()) {
                                Audio602319.this.audioService.seekTo(position);
                            }

                            Audio602319.this.setCurrentTime(TimeFormatter.format(position));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                // No service, or one on another playlist: bar disabled, times zeroed, placeholder
                // title, blinking stopped and rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                String title = this.getString(R.string.no_track);
                this.setTrackTitle(title);
                this.stopBlink();
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if(recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old the file may be in
     * milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyteNia.Audio602319.PlaylistManager.action.LOAD", (Uri)null, this, Audio602319_PlaylistManager.class);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio602319_playlist.json");
        intent.putExtra("com.cyteNia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cyteNia.Audio602319.PlaylistManager.action.SAVE", (Uri)null, this, Audio602319_PlaylistManager.class);
        intent.putExtra("com.cyteNia.PlaylistManager.extra.FILENAME", "Audio602319_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts.
        Audio602319_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Shows pause while playing and play otherwise, with exactly one of the two visible. The
     * playing look needs both a true argument and the service on this playlist, so a service
     * playing another playlist shows play.
     */
    private void updatePlayButtons(boolean play) {
        boolean showPlaying = play;
        if(!play || !this.isPlayingCurrent()) {
            showPlaying = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current icon and only applies selectedColor; SEQUENTIAL and any other mode
     * reset the shuffle icon with normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat
            // icon, both in selectedColor; in ALL_TRACKS the second setColorFilter call replaces
            // the first, so the primary color does not show.
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Reuses one Toast and replaces its text rather than creating one per message; empty or null
     * messages are dropped.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and cached; without it the text is dropped.
     */
    private void setTotalTime(String duration) {
        if(this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotal != null) {
            this.timeTotal.setText(duration);
        }

    }

    private void setCurrentTime(String position) {
        if(this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrent != null) {
            this.timeCurrent.setText(position);
        }

    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * see the newest text.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if(this.trackTitle == null) {
            this.trackTitle = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitle != null) {
            this.trackTitle.setText(statusText);
        }

    }

    private void stopBlink() {
        // Acts only when both the blinker and the label exist; the label is then made visible,
        // since the last tick may have hidden it.
        if(this.blinker != null && this.timeCurrent != null) {
            this.blinker.stopBlinking();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only when the cache service is bound and the path it maps the cache file name to exists
     * on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCache != null && path != null && path.length() > 0 && new File(this.audioCache.getCachePath(path)).exists();
    }

    // Fills the track info fields shown by the track info dialog.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata is compared by identity with the shared empty instance. With a song title the
        // dialog title becomes the track title, two line breaks and the song, for example Station,
        // a blank line, then Evening Song.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // The stream block holds five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked so refreshTrackInfo hides their sections; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Hands the given playlist to the service, keeping the service's current track where it matches.
    private void syncWithService(Playlist playlist) {
        // Nothing happens without a service or a playlist.
        if(this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.prepare();
                // When the service's playlist does not match the shown one, it must at least be
                // the same playlist by isSameAs, or the hand-over is skipped entirely.
                if(!serviceList.matches(this.currentPlaylist)) {
                    if(!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at its current item;
                    // otherwise that item is searched in the new playlist, first as an item and
                    // then by URI, with -1 meaning not found.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if(serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if(serviceItem != null) {
                            serviceIndex = playlist.indexOf(serviceItem);
                            if(serviceIndex == -1) {
                                serviceIndex = playlist.indexOfSource(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index outside the new playlist leaves its current index as it was.
                    if(playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playlist takes the service's playback state, then replaces the service's
                // playlist with a start position of 0.
                playlist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts arriving while it plays another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio602319.this.isPlayingCurrent()) {
                if("com.cyteNia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cyteNia.extra.STATE");
                    intent.getIntExtra("com.cyteNia.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is null or names no PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Preparing shows the new title, the pause button and a zeroed position.
                        case Preparing:
                            if(Audio602319.this.audioService != null) {
                                Audio602319.this.setTrackTitle(Audio602319.this.audioService.getNowPlayingText());
                            }

                            Audio602319.this.updatePlayButtons(true);
                            Audio602319.this.stopBlink();
                            if(Audio602319.this.seekBar != null) {
                                Audio602319.this.seekBar.setProgress(0);
                            }

                            Audio602319.this.setCurrentTime("0:00");
                            break;
                        // Stopped zeroes the controls and blanks the title unless the placeholder
                        // is showing; the seek bar is looked up again since onStop may have
                        // cleared it.
                        case Stopped:
                            if(Audio602319.this.seekBar == null) {
                                Audio602319.this.seekBar = (SeekBar)Audio602319.this.findViewById(R.id.seekbar);
                            }

                            if(Audio602319.this.seekBar != null) {
                                Audio602319.this.seekBar.setProgress(0);
                            }

                            Audio602319.this.setCurrentTime("0:00");
                            Audio602319.this.updatePlayButtons(false);
                            Audio602319.this.stopBlink();
                            if(Audio602319.this.statusText != null && !Audio602319.this.statusText.equals(Audio602319.this.getString(R.string.no_track))) {
                                Audio602319.this.setTrackTitle("");
                            }
                            break;
                        // Playing rebuilds the controls through refreshControls, which restarts
                        // polling.
                        case Playing:
                            Audio602319.this.refreshControls();
                            Audio602319.this.updatePlayButtons(true);
                            Audio602319.this.stopBlink();
                            break;
                        // Paused starts the blinking time label.
                        case Paused:
                            Audio602319.this.updatePlayButtons(false);
                            if(Audio602319.this.blinker != null) {
                                Audio602319.this.blinker.startBlinking();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so their states follow the service.
                    RecyclerView.Adapter recyclerAdapter = Audio602319.this.recyclerView.getAdapter();
                    if(recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }

                } else if("com.cyteNia.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio602319.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.cyteNia.extra.SEEK_POSITION", 0);
                        Audio602319.this.seekBar.setProgress(position);
                        Audio602319.this.setCurrentTime(TimeFormatter.format(position));
                    }

                } else if("com.cyteNia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cyteNia.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder; new text arriving while stopped, with a
                    // real title shown, blanks the title instead.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio602319.this.getString(R.string.no_track);
                    } else if(Audio602319.this.audioService != null && Audio602319.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio602319.this.statusText != null && !Audio602319.this.statusText.equals(Audio602319.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio602319.this.setTrackTitle(nowPlayingText);

                } else if(!"com.cyteNia.broadcast.TRACK_CHANGED".equals(action) && "com.cyteNia.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is not handled; ERROR puts its message in the title, where
                    // refreshControls leaves it in place.
                    String errorMessage = intent.getStringExtra("com.cyteNia.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio602319.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the shown one, a
     * NOT_LOADED answer triggers an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist current;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = true;
                // Decided before currentPlaylist is replaced, so the check compares the service
                // with the old playlist: no service, or a service holding a different playlist,
                // means no direct hand-over.
                if(Audio602319.this.audioService == null || Audio602319.this.audioService.getPlaylist() != null && !Audio602319.this.audioService.getPlaylist().isSameAs(Audio602319.this.currentPlaylist)) {
                    updateService = false;
                }

                repeatMode = Audio602319.this.getRepeatMode();
                shuffleMode = Audio602319.this.getShuffleMode();
                // The new playlist arrives through the manager's static slot, not the intent, and
                // takes the stored repeat and shuffle modes.
                current = Audio602319_PlaylistManager.getCurrentPlaylist();
                if(current != null) {
                    Audio602319.this.currentPlaylist = current;
                    Audio602319.this.currentPlaylist.repeatMode = repeatMode;
                    Audio602319.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio602319.this.syncWithService(Audio602319.this.currentPlaylist);
                    Audio602319.this.refreshList();
                    Audio602319.this.updateShuffleIndicator(Audio602319.this.getShuffleMode());
                    Audio602319.this.updateRepeatIndicator(Audio602319.this.getRepeatMode());
                    // A loaded playlist is saved again through savePlaylist after it has been
                    // shown.
                    Audio602319.this.savePlaylist();
                    if(updateService) {
                        Audio602319.this.audioService.setPlaylist(Audio602319.this.currentPlaylist);
                        Audio602319.this.audioService.startPosition = 0;
                    }

                    Audio602319.this.refreshControls();
                    if(Audio602319.this.audioService != null && Audio602319.this.isPlayingCurrent() && Audio602319.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio602319.this.blinker != null) {
                            Audio602319.this.blinker.startBlinking();
                        }
                    }
                }

            } else if("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED rebuilds the playlist from the resource arrays.
                Audio602319.this.expandPlaylist();
            } else {
                // Same steps as PLAYLIST_LOADED except the save, since the expansion was started
                // with SAVE_AFTER_EXPANDING; the spinner is hidden whether or not a playlist came
                // back.
                if("com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    updateService = true;
                    if(Audio602319.this.audioService == null || Audio602319.this.audioService.getPlaylist() != null && !Audio602319.this.audioService.getPlaylist().isSameAs(Audio602319.this.currentPlaylist)) {
                        updateService = false;
                    }

                    repeatMode = Audio602319.this.getRepeatMode();
                    shuffleMode = Audio602319.this.getShuffleMode();
                    current = Audio602319_PlaylistManager.getCurrentPlaylist();
                    if(current != null) {
                        Audio602319.this.currentPlaylist = current;
                        Audio602319.this.currentPlaylist.repeatMode = repeatMode;
                        Audio602319.this.currentPlaylist.shuffleMode = shuffleMode;
                        Audio602319.this.syncWithService(Audio602319.this.currentPlaylist);
                        Audio602319.this.refreshList();
                        Audio602319.this.updateShuffleIndicator(Audio602319.this.getShuffleMode());
                        Audio602319.this.updateRepeatIndicator(Audio602319.this.getRepeatMode());
                        if(updateService) {
                            Audio602319.this.audioService.setPlaylist(Audio602319.this.currentPlaylist);
                            Audio602319.this.audioService.startPosition = 0;
                        }
                    }

                    Audio602319.this.hideRefreshAction();
                } else if(!"com.cyteNia.Audio602319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cyteNia.Audio602319.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusNum = intent.getStringExtra("com.cyteNia.PlaylistManager.extra.STATUS");
                    if(statusNum != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusNum);
                        switch(status) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio602319.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.cyteNia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyteNia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings the cache record of each playlist item in line with the files on
     * disk and, when the service is connected, with what it is playing. updateCache sets the
     * activity reference before starting it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio602319 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.activity.currentPlaylist != null && this.activity.audioCache != null) {
                // When CacheSettings.isCacheAvailable() is false no file is checked, so fileExists
                // stays false: cached records are marked not downloaded and DOWNLOADED records
                // fall back to NONE.
                boolean mustExist = CacheSettings.isCacheAvailable();
                boolean stayQueued = CacheSettings.isResumeQueuedEnabled();
                if(this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside the service's playlist playingItem is AudioItem.empty(), and the
                    // false isPlayingCurrentPlaylist alone keeps the play-state updates below from
                    // running.
                    AudioItem playingItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.getCount();

                    // The loop checks isCancelled before each item, so a newer pass or onStop
                    // stops it between items.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            boolean isSameAsPlayingItem = item.isSameAs(playingItem);
                            if(this.activity.audioCache.isTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCache.getItem(path);
                                // A record flagged cached whose file is missing is unmarked; a
                                // record in DOWNLOADED state is promoted when its file exists and
                                // reset to NONE when not.
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(mustExist) {
                                        fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCache.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(mustExist) {
                                        fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if(fileExists) {
                                        this.activity.audioCache.setDownloaded(path, true);
                                    } else {
                                        this.activity.audioCache.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With resume of queued downloads enabled, a QUEUED remote
                                // non-live item is downloaded again; otherwise a PLAYING or
                                // STREAMING record for anything but the service's current item
                                // becomes STOPPED.
                                if(stayQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCache.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isSameAsPlayingItem)) {
                                    this.activity.audioCache.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is then marked STREAMING or PLAYING while
                            // it plays, or PAUSED; a stopped service leaves that record alone.
                            if(isPlayingCurrentPlaylist && isSameAsPlayingItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCache.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCache.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCache.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left unchanged.
                    int count = this.activity.currentPlaylist.getCount();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            if(this.activity.audioCache.isTracked(path)) {
                                CacheItem cacheItem = this.activity.audioCache.getItem(path);
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(mustExist) {
                                        fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCache.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(mustExist) {
                                        fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if(fileExists) {
                                        this.activity.audioCache.setDownloaded(path, true);
                                    } else {
                                        this.activity.audioCache.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.currentPlaylist != null) {
                AudioCacheService cacheService = this.activity.audioCache;
            }

            // changed reports whether any record was altered, telling onPostExecute whether to
            // redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the main thread; the list redraws only when the pass changed a record and a
            // RecyclerView still exists.
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = this.activity.recyclerView.getAdapter();
                if(recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }

        }
    }
}
