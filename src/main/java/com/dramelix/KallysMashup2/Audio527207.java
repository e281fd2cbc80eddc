package com.dramelix.KallysMashup2;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.ArrayList;

/**
 * The activity is the click listener for the transport and mode buttons wired in onCreate, and the
 * PlaylistAdapter gets it as both its track-click and context-menu listener, so row taps and long
 * presses come back to onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio527207 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable returns its
     * answer for the "material" name.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getNameId; the share actions pass it to
     * AppInfo.getName for their fallback text.
     */
    int appNameId = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; playback actions check
     * it for null first, because the binding completes asynchronously some time after onStart asks
     * for it.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then lowers both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pattern for the cache service: cacheServiceBinding marks a bind in flight and
     * cacheServiceBound a live connection, and onStop undoes either one.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * The activity's playlist. When onServiceConnected finds the service already holding the same
     * playlist, this field is pointed at the service's own instance, so index and shuffle changes
     * made here are seen by the service as well.
     */
    private Playlist playlist;
    private CacheApi pendingDownload;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh action, kept only while refreshNeeded; null means the menu is not built yet or
     * has no refresh item, and startRefreshAnimation then records progressPending instead of
     * expanding it.
     */
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * True when the playlist can be expanded from its source; onCreateOptionsMenu uses it to keep
     * or remove the refresh item, and it is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found, and it survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    /**
     * When true, the next chance to play (updateTrackList or the audio service connection) starts
     * track 0; onCreate resets it to false and each use clears it.
     */
    private boolean reloadPending;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in both means nothing is pending. The permission and settings callbacks carry
     * only a request code, so the track index has to be parked here.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint only; applyColorTheme replaces both colours from the toolbar theme or the
     * toolbar swatch before the indicators are painted with them.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected; showShareMenuItem decides whether the options-menu share item is
     * pinned to the toolbar or removed.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while the info dialog is meant to be open, and both dialog buttons
     * clear it. The trackInfo strings below hold the dialog text and are saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    BackgroundTask infoTask;
    /**
     * Restored from and saved to instance state. isNewBadHtml compares a stream URL with it, and a
     * match makes onPrepareDialog skip the network metadata fetch. Volatile, so a write from
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Alternates on each blinker tick; true means the next tick makes the current-time text
     * visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from metadata
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Cached views looked up lazily by their setters. onStop drops seekBar and titleView, and
     * playTrack drops titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Comparisons with the
     * no_track string decide whether a new title may overwrite it, and it is saved as StatusText.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receivers exist only between onStart and onStop; a null field means not registered, which is
     * how onStart avoids registering the same receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate from R.id.recycler and used without null checks in several places, so the
     * audio_main layout has to contain it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected and updateTrackList first has both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The service instance comes from the reference held by its ServiceBinder; the code
            // below still allows audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-over below, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();

            // A Paused broadcast only starts the blink while a receiver is registered; checking
            // the service state here restores the blink for a track of this playlist that is
            // already paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startStatusBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued: it gets this playlist at position 0 with
                // continue-playback off, so nothing starts playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // Same playlist: adopt the service's instance so the current index and player
                    // state it holds drive this screen, and point the adapter at it. A different
                    // playlist is left alone and keeps playing in the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over reloadPending; whichever fires does so once, and both
                // are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // The indicators read the stored preferences, not the service, so they are refreshed
            // after the playlist is settled.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // Same binder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file, saving the one currently open
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        // With no file name on record the service switches to the shared cache
                        // with true as the second argument; otherwise the open cache is first
                        // saved under its own name and its map entry cleared, then switched with
                        // false.
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            AudioCacheService.putCacheMap(cacheService.currentFileName, null);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }

            // A per-screen cache file, unless recorded as not found or already current, is merged
            // into the shared one by AudioCacheLoader with MERGE_AND_DELETE set.
            if ("Audio527207_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cacheService, "Audio527207_cache.dat")
                    && !"Audio527207_cache.dat".equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", "Audio527207_cache.dat");
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync task starts only after the cache switch above, so it reconciles track
            // states against the shared cache. It runs on a background thread and reads playlist,
            // audioService and cacheService straight from this activity.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio527207.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // pendingDownload is dropped together with the connection.
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Sets visibility from the flag and then flips it, so consecutive ticks alternate
                // between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second (1000 ms) while it plays. It reposts itself only when
     * isPlaying() is true, so a pause or stop ends the loop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": the lowercased "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio527207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Answered by the shared theme checker for the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio527207.themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored rather than played.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info, 11 to 19 cache and transport) and its item id is the track position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getTrack(position);
            // A missing track still gets the generic header and the sound and share entries, but
            // no info entry and no cache entries.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered where hasPhoneService reports a phone radio or cannot
            // tell.
            if (showRingtoneAction && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // A cacheable track offers 11-19 by its cache state: download (and play) or stream it,
            // cancel its download, play or delete its downloaded copy, and pause, stop or restart
            // it while it is the service's current track. Only a download the service has under way
            // can be cancelled; a QUEUED or DOWNLOADING status saved by an earlier run may be stale.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                // Without the cache service CacheItem.empty() supplies the cached flag; the
                // pending-download check needs the live service.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(selectedItem.uri) : CacheItem.empty();
                if (cacheService != null && cacheService.isPendingDownload(selectedItem.uri)) {
                    menu.add(13, position, 0, R.string.cache_menu_cancel);
                } else if (cacheItem.cached) {
                    menu.add(14, position, 0, R.string.cache_menu_play);
                    menu.add(19, position, 0, R.string.cache_menu_delete);
                } else {
                    menu.add(11, position, 0, R.string.cache_menu_download_and_play);
                    menu.add(12, position, 0, R.string.cache_menu_download);
                    menu.add(15, position, 0, R.string.cache_menu_stream);
                }
                // Pause appears only while the service is actually playing; stop and restart are
                // offered in any other state too.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.cache_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.cache_menu_stop);
                    menu.add(18, position, 0, R.string.cache_menu_restart);
                }
            }
        }
    }

    /**
     * Asks Audio527207_PlaylistManager to load the saved playlist file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
     * NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.action.LOAD",
                null, this, Audio527207_PlaylistManager.class);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.FILENAME", "Audio527207_playlist.json");
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap in the current playlist. It then scrolls to the listIndex saved by
     * savePlaybackPosition, 0 if none was saved.
     */
    private void updateTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay and reload start only when the service is stopped, or paused on a different
        // playlist, so a session of this playlist that is already playing or paused is not
        // restarted. Without both a playlist and a service the flags are kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so reloadPending is left as it is.
                return;
            }

            reloadPending = false;
        }
    }

    /**
     * A named preferences file that any component opening the same name shares, unlike
     * getPreferences, which is private to this activity and holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dramelix.KallysMashup2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. valueOf either returns a constant or throws IllegalArgumentException
     * for an unknown name, so the fallback chain (playlist, then service, then OFF) only runs when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String preference = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(preference);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, repaints the icon and persists the name
     * with commit(), which writes before returning. A null or empty message shows no toast, which
     * is how the options-menu items change it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getRepeatMode, with SEQUENTIAL as both the stored default and the last fallback.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String preference = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(preference);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The activity's playlist is reshuffled first; the service's playlist then copies that order
     * when the item counts match or it has no items, so both follow one order. Example: order [2,
     * 0, 1] onto a 3-item service list is copied; onto a 5-item list the service shuffles on its
     * own.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Switching back to SEQUENTIAL only changes the mode field; no shuffle order is reset
        // here.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean directCopy = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            directCopy = true;
                        }
                    }
                }
                if (!directCopy) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no such view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view check, so the value saved in onSaveInstanceState
     * matches what was asked for even without a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The request and track are parked before asking, because onRequestPermissionsResult receives
     * only the request code, which is the sound type 1 to 3. A rationale dialog comes first when
     * Android asks for one; OK requests the permission with the parked code, Cancel or dismissal
     * clears it. Already granted goes straight to saving.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio527207.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            saveRingtoneOrSound(requestCode, trackIndex);
        }
    }

    /**
     * The track position chosen in the context menu is handed on to setAsRingtoneOrSound. The
     * request code picks the sound type: 1 the ringtone, 2 the notification sound and 3 the alarm,
     * the types getRingtoneTypeName accepts.
     */
    private void saveRingtoneOrSound(int requestCode, int trackIndex) {
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after every attempt, so a later permission result cannot replay this one.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package once the user agrees; the result
     * returns to onActivityResult with request code 50, which continues with the
     * storage-permission step. Declining or dismissing clears the parked request.
     */
    private void requestWriteSettingsThenSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dramelix.KallysMashup2"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument;
     * onCancelListener covers back-press and outside-touch dismissal, which neither button
     * reports.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 are the sound types from saveWithStoragePermission: a grant saves the parked
     * track, a denial does nothing visible. Every code, including those passed to super, clears
     * the parked request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtoneOrSound(requestCode, pendingTrackIndex);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtoneOrSound(requestCode, pendingTrackIndex);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtoneOrSound(requestCode, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only request 50 is handled here. The result code is not consulted; canWriteSettings is asked
     * again, and when access is now granted and a request is parked, the flow goes on to the
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so only newer versions need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having phone service; only a device that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid track, not a
     * live stream, and phone service present (for a ringtone only). Each failure shows a toast and
     * returns. The actual file write happens in SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Read-only storage is rejected here because the sound file has to be written.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex))
        {
            selectedItem = playlist.getTrack(trackIndex);
        }

        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }
        else if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }
        else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        // The service gets the whole parcelled track, the playlist folder (asset tracks are stored
        // relative to it, as onPrepareDialog shows) and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dramelix.KallysMashup2.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.dramelix.KallysMashup2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dramelix.KallysMashup2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Any type other than a ringtone, notification sound or alarm throws IllegalArgumentException.
     * Callers must map request codes through saveRingtoneOrSound before calling this.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Re-finds the seek bar on each call. When the service is missing or plays another playlist it
     * blanks the controls to 0:00 and the no_track title, stops the blink and redraws the rows.
     * Otherwise it syncs the bar and labels to the prepared track and hooks up the seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopStatusBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            seekBar.setEnabled(true);

            // Before preparation the bar stays enabled at 0, since no duration is known to size
            // it.
            if (audioService.isPrepared()) {
                int totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);

                // The title is only replaced when nothing or the no_track placeholder is showing,
                // so an error message or status set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String posStr;

                if (position != -1) {
                    seekBar.setProgress(position);
                    posStr = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    posStr = "0:00";
                }

                setCurrentTimeText(posStr);
                // Duration is read again for the label; -1 (unknown) shows 0:00.
                int totalTime2 = audioService.getDuration();

                if (totalTime2 != -1) {
                    posStr = TimeFormat.format(totalTime2);
                } else {
                    posStr = "0:00";
                }

                setTotalTimeText(posStr);
                // Starts the once-a-second poll only for active playback.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every refresh. Only user drags seek, and only while this playlist is the
            // service's; setProgress calls from code arrive with fromTouch false and are ignored.
            // The label follows any user drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                    if (!fromTouch || audioService == null) {
                        return;
                    }

                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(position);
                    }

                    String posStr = TimeFormat.format(position);

                    setCurrentTimeText(posStr);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state follows the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The gate for most UI updates: true only with both a service and a playlist, and
     * isSamePlaylist matching the two.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the track current, then, when the adapter's playlist has that track and the service
     * exists, hands the playlist over and sends a play intent with TRACK_INDEX. With no service
     * nothing is sent, so the bind branch runs only when audioService is still set but
     * serviceBound was cleared, as after onStop or a disconnect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            selectedItem = adapter.playlist.getTrack(trackIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dramelix.KallysMashup2.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Pause shows only while the service plays this playlist; when both buttons exist, exactly one
     * of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints whatever icon is already set; the other modes reset the drawable and
     * use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Single-track repeat switches to the repeat-one icon; ALL_TRACKS returns to the
                // plain icon, and activeIconColor is the last filter set, so that tint is the one
                // shown.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators read their modes from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty messages are skipped; the Toast is made once with empty text and then reused.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The running flag keeps a second call from posting the task twice; the first tick comes after
     * blinker.interval.
     */
    private void startStatusBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Acts only when the time view exists, and leaves the text visible whatever phase the blink
     * was in.
     */
    private void stopStatusBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.task);
                blinker.running = false;

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the bar again if onStop dropped it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with the cache service bound and a non-empty path that exists on disk. Called from
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Hands the playlist to the service, keeping the service's current track selected where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                // samePlaylist starts true for the identical object; otherwise ten fields are
                // compared with ObjectUtils.equal, and any difference, or no activity playlist at
                // all, makes it false.
                boolean samePlaylist = true;
                if (current != currentServicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(currentServicePlaylist.source, current.source)
                                || !ObjectUtils.equal(currentServicePlaylist.id, current.id)
                                || !ObjectUtils.equal(currentServicePlaylist.refreshMode, current.refreshMode)
                                || !ObjectUtils.equal(currentServicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(currentServicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(currentServicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(currentServicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(currentServicePlaylist.loadTime, current.loadTime)
                                || !ObjectUtils.equal(currentServicePlaylist.items, current.items)
                                || !ObjectUtils.equal(currentServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // When the two differ, the new playlist is accepted only if the service calls it
                // the same logical playlist; otherwise the method returns and the service keeps
                // its own.
                if (!samePlaylist) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's now-playing track sits in the new list. The
                    // service's own index is kept if its track still matches getCurrentItem;
                    // otherwise the new list is searched by equals, then by URI ignoring case.
                    // Example: the playing track moved from index 4 to 2 after a reload, so the
                    // search yields 2.
                    int newTrackIndex = currentServicePlaylist.getCurrentIndex();
                    found:
                    {
                        if (newTrackIndex == -1 || !AudioItem.isSameTrack(currentServicePlaylist.getTrack(newTrackIndex), audioService.getCurrentItem())) {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                foundItem:
                                {
                                    if (newPlaylist.items != null && currentTrack != null) {
                                        int size = newPlaylist.items.size();
                                        for (newTrackIndex = 0; newTrackIndex < size; newTrackIndex++) {
                                            if (currentTrack.equals(newPlaylist.items.get(newTrackIndex))) {
                                                // break foundItem skips the -1 reset, so a match by
                                                // equals also skips the URI search below.
                                                break foundItem;
                                            }
                                        }
                                    }
                                    newTrackIndex = -1;
                                }

                                if (newTrackIndex == -1) {
                                    String currentTrackUri = currentTrack.uri;
                                    if (newPlaylist.items != null && currentTrackUri != null) {
                                        int size = newPlaylist.items.size();
                                        for (newTrackIndex = 0; newTrackIndex < size; newTrackIndex++) {
                                            if (currentTrackUri.equalsIgnoreCase(newPlaylist.items.get(newTrackIndex).uri)) {
                                                // break found leaves the whole search block with the
                                                // matching index.
                                                break found;
                                            }
                                        }
                                        newTrackIndex = -1;
                                    } else {
                                        newTrackIndex = -1;
                                    }
                                }
                            } else {
                                newTrackIndex = -1;
                            }
                        }
                    }

                    // No match (-1) or an index out of range leaves the new playlist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Carries the service's player state over so the new playlist describes what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }

            // With no service playlist at all the new one is simply installed at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, so
     * 0 is stored instead.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    // The playlist's player state and current index are stored beside the list
                    // position; commit() writes before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's foreground colour; a theme attribute of 0 leaves
     * activeIconColor as it was. The inactive colour is derived from the active one through the
     * same theme. Transport icons and time and title texts take the active tint; both mode
     * indicators start inactive until updateModeIndicators repaints them.
     */
    private void applyColorTheme(int primaryIconColor) {
        if (primaryIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = primaryIconColor;
            }
        } else {
            activeIconColor = primaryIconColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeIconColor);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and appends the URI when
     * isUrlShareable. Example: title Intro, no album, artist Band, year 1999 gives "Intro (Band,
     * 1999)". Without a title the URI alone is used; the result is wrapped in the listening_to
     * string.
     */
    private String buildTrackTitle(AudioItem trackItem) {
        String trackTitle = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");

                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");

                    title = builder.toString();
                }

                if (trackItem.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }

                trackTitle = title;
            } else {
                String fileName = trackItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackTitle = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Without the menu item yet, progressPending makes onCreateOptionsMenu start the animation
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Gives the manager a skeleton playlist (path, refresh mode, current shuffle and repeat modes,
     * id set to this class name) through setLoadedPlaylist, then sends EXPAND with the four track
     * resource arrays and SAVE_AFTER_EXPANDING. A PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio527207_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio527207/playlist_968019_683406_527207";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio527207_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527207_track_files);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527207_track_titles);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527207_track_descriptions);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527207_track_types);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.FILENAME", "Audio527207_playlist.json");
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the playlist object goes to the manager through
     * its static setLoadedPlaylist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.action.SAVE",
                null, this, Audio527207_PlaylistManager.class);
        intent.putExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.FILENAME", "Audio527207_playlist.json");
        Audio527207_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands over this playlist and starts its current index (0 with no playlist), even if
        // the service was on another playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dramelix.KallysMashup2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dramelix.KallysMashup2.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is not the service's, previous and next only move the local
            // current index and redraw the rows; nothing is played.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes with a toast; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the controls and list, restores dialog and title state, then gets a playlist: an
     * expandable one is requested from the manager, a fixed one is built from resource arrays on
     * the spot. If the manager is already loading or expanding, its broadcast is left to the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio527207_activity_title);

        // The controls layout is inflated into the stub before the button lookups below.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id its layout gives it.
            musicStub.setInflatedId(View.NO_ID);
            View controls = musicStub.inflate();
            if (controls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip some layout passes.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean trackInfoPending = false;

        // A track-info dialog that was open, or a fetch that was under way, sets trackInfoPending,
        // which changes the playlist load age below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again at once, before any service connection.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is consumed once a playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // Work is started only while the manager is idle.
        if (!Audio527207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed instead while a
                // track-info dialog or fetch is being restored.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed playlist: one track per index across the four parallel resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio527207/playlist_968019_683406_527207";

                builder.state = Playlist.PlaylistExpander.ExpanderState.STARTED;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio527207_track_files);
                String[] titles = resources.getStringArray(R.array.Audio527207_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio527207_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio527207_track_types);

                builder.items = null;
                builder.state = Playlist.PlaylistExpander.ExpanderState.STARTED;

                // A cancelled build leaves the timestamp and state unset
                build:
                {
                    if (files != null && titles != null && descriptions != null && types != null) {
                        // All four arrays must have the same length; otherwise no items are built,
                        // yet the build still completes with a null item list.
                        if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                            builder.items = new ArrayList<>(files.length);
                            int n = files.length;

                            for (int i = 0; i < n; i++) {
                                if (builder.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                    break build;
                                }

                                String url = files[i];

                                String typeName = types[i];
                                // valueOf throws IllegalArgumentException if a type string is not
                                // a TrackType constant.
                                AudioItem.TrackType type = AudioItem.TrackType.valueOf(typeName);
                                AudioItem.Builder itemBuilder = new AudioItem.Builder();

                                itemBuilder.uri = url;
                                itemBuilder.title = titles[i];
                                itemBuilder.description = descriptions[i];
                                itemBuilder.type = type;

                                AudioItem trackItem = itemBuilder.build();
                                builder.items.add(trackItem);
                            }
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
                }

                // Modes come from the stored preferences, so the built playlist starts with the
                // user's last choices.
                builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                updateTrackList();
            }
        } else {
            // Fresh start while the manager is busy: expandability is recomputed here, whereas
            // restored state already carries it.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation now.
            if (Audio527207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours first; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while that info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context context = this;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(context).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a recreated activity no longer treats
                                // the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog pd = new ProgressDialog(context);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no task running the dialog is
                        // only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            Audio527207.this.removeDialog(3);
                        }
                    }
                });

                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Android calls this each time a managed dialog is shown, so for dialog 3 a new fetch starts
     * on every show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text appear only for a non-empty value; an empty
            // title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHdg = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHdg != null) {
                        artistHdg.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHdg != null) {
                        artistHdg.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHdg = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHdg != null) {
                        albumHdg.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHdg != null) {
                        albumHdg.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHdg = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHdg != null) {
                        yearHdg.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHdg != null) {
                        yearHdg.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHdg != null) {
                        shoutcastHdg.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHdg != null) {
                        shoutcastHdg.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHdg = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHdg != null) {
                        descriptionHdg.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the text is laid out;
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHdg != null) {
                        descriptionHdg.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                String urlString = trackItem.uri;
                // Live streams query the stream URL for metadata unless it matches lastBadHtml, in
                // which case empty stream info is shown straight away.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(urlString)) {
                        pendingTrackItem = trackItem;

                        UrlMetadataTask task = new UrlMetadataTask(new TrackInfoStreamCallback(this, trackItem));
                        infoTask = task;
                        task.execute(urlString);
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    // Applies the file tags on the UI handler: closes the progress dialog, falls
                    // back to the playlist title when the tag title is empty, and opens dialog 2
                    // at the top.
                    FileMetadataTask.FileMetadataLoaderCallback callback = new FileMetadataTask.FileMetadataLoaderCallback() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio527207.this.removeDialog(3);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set; folder a and file b.mp3 give a/b.mp3.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String fn = urlString;
                            String trackAssetFolder = playlist.folder;
                            if (trackAssetFolder != null && !"".equals(trackAssetFolder)) {
                                fn = trackAssetFolder + "/" + fn;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fn);
                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // playlist title and description only.
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        infoTask = task;
                        task.execute(urlString);
                    }
                }
            } else {
                // No track recorded: the progress dialog is simply removed, posted so it happens
                // after this preparation call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio527207.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URL never counts as new, so it never triggers a fetch.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /** Blanks the track-info fields before new ones are filled in. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** New track info is shown from the top of the dialog (onPrepareDialog scrolls there). */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** Forgets the finished info request, so a later cancel or save does not act on it. */
    void forgetInfoRequest() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Clears the fetch state at once, then on the UI handler closes the progress dialog and fills
     * the fields. Non-empty stream info adds the stream title below a blank line and a status
     * block of online or offline, current and unique listeners, peak, maximum and bitrate, one per
     * line. Empty or null info leaves the playlist title and description.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio527207.this.removeDialog(3);

                    String shoutcast;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String streamName = streamInfo.getStreamTitle();
                        if (streamName.length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + streamName;
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Any non-zero online value picks the online string.
                        int statusId = streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcast = "";
                        shoutcast += getString(statusId);
                        shoutcast += newLine;
                        shoutcast += getString(
                                R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(
                                R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(
                                R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(
                                R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu and the group id is the
     * action; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one path: write-settings access first
                // (requestWriteSettingsThenSave if missing), then storage permission, then the
                // save. The item counts as handled even when its flag is off.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsThenSave(1, position);
                    }
                }

                return true;

            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsThenSave(2, position);
                    }
                }

                return true;

            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsThenSave(3, position);
                    }
                }

                return true;

            // Shares plain text built by buildTrackTitle, with an app-name message if that comes
            // back empty.
            case 4: {
                Intent intent = null;

                if (showShareAction) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selectedItem = playlist.getTrack(position);
                        if (selectedItem != null) {
                            String dataToShare = buildTrackTitle(selectedItem);
                            if (dataToShare.length() == 0) {
                                dataToShare = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            }

            // Parks the track and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getTrack(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Download-and-play: the cache service gets a PendingIntent that plays this track
            // through AudioService. Separate RequestCodes.next() values keep it and the nested
            // playlist-load PendingIntent distinct, since Android matches PendingIntents by
            // request code and intent but ignores extras.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getTrack(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int requestCodeDownload = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String streamKey = selectedItem.title;

                        Intent intentPlay = new Intent("com.dramelix.KallysMashup2.audio.action.PLAY",
                                null, this, AudioService.class);

                        intentPlay.putExtra("com.dramelix.KallysMashup2.extra.TRACK_INDEX", position);
                        intentPlay.putExtra("com.dramelix.KallysMashup2.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intentPlay.putExtra("com.dramelix.KallysMashup2.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager prefix and a PendingIntent that reloads the playlist file
                        // travel with the play request.
                        intentPlay.putExtra("com.dramelix.KallysMashup2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio527207_PlaylistManager.getActionPrefix());
                        if (streamKey != null && !streamKey.isEmpty()) {
                            intentPlay.putExtra("com.dramelix.KallysMashup2.extra.TITLE", streamKey);
                        }

                        Intent intentPlaylistLoad = Audio527207_PlaylistManager.createLoadIntent(this, "Audio527207_playlist.json");
                        intentPlay.putExtra("com.dramelix.KallysMashup2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentPlaylistLoad, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCodeDownload,
                                intentPlay, 0);
                        // With no bound cache service the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY set and the play PendingIntent attached.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent intentDownload = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                                intentDownload.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                intentDownload.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intentDownload);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getTrack(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent intentDownload = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                            intentDownload.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                            startService(intentDownload);
                        }
                    }
                }

                return true;
            }

            // Sends CANCEL to FileDownloader only for a QUEUED or DOWNLOADING entry in the current
            // cache, with a timestamp and that cache file name.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getTrack(position);

                    if (selectedItem != null) {
                        String audioCacheFileUri = selectedItem.uri;
                        if (cacheService.currentCache != null && audioCacheFileUri != null && audioCacheFileUri.length() > 0) {
                            CacheItem.ItemStatus status = cacheService.currentCache.getStatus(audioCacheFileUri);
                            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                                Intent intentDownload = new Intent("com.example.audioapp.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(),
                                        FileDownloader.class);
                                intentDownload.putExtra("com.example.audioapp.extra.FROM_URI", audioCacheFileUri);
                                intentDownload.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                                intentDownload.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);

                                cacheService.startService(intentDownload);
                            }
                        }
                    }
                }

                return true;
            }

            // Playing the downloaded copy and streaming both go through playTrack; this handler
            // does not choose the source.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only on the service's current track of this playlist, resetting
            // the start position and continue flag first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent intentPause = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                }

                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent intentStop = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }

                return true;

            // Restart seeks the current track to 0 and clears its saved cache progress; for any
            // other row only the saved progress is cleared, which needs the cache service. The
            // rows redraw when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached copy through the bound service, or by a DELETE intent when
            // unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getTrack(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intentDelete = new Intent("com.example.audioapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intentDelete.putExtra("com.example.audioapp.extra.FROM_URI", selectedItem.uri);
                            startService(intentDelete);
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only when
     * refreshNeeded, and a pending animation starts now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again after the superclass's handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch; the service bindings are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true and others go to the superclass. The shuffle items leave handled
     * false, so after the mode is set the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Saves the list position first, then expands the playlist afresh.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items act only with a playlist loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Share text prefers the service's now-playing text when it is prepared (skipping the
            // no_track placeholder), plus the URI if shareable; then the playlist's current track;
            // then the app name.
            case R.id.share:
                String dataToShare = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        dataToShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrlShareable()) {
                        if (dataToShare.length() > 0) {
                            dataToShare = dataToShare + " ";
                        }
                        dataToShare = dataToShare + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentTrack();
                    dataToShare = buildTrackTitle(trackItem);
                }

                if (dataToShare.length() == 0) {
                    dataToShare = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                startActivity(intent);

                handled = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;

                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * List position and player state are saved on every pause, so updateTrackList can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Checks the sub-menu items that match the stored modes; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem;

                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to a stopped screen with an expandable playlist refreshes the ad; an EXPANDED
     * status expands again and SAVED reloads with the 24-hour limit, while other statuses leave
     * things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            ManagerStatus status = Audio527207_PlaylistManager.readStatus(this);

            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the reads in onCreate, including the LastBad7Html spelling.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers for this visible period, then
     * refreshes the controls from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with PLAYER_TYPE 0 binds with BIND_AUTO_CREATE, which creates the
        // service if needed.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dramelix.KallysMashup2.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dramelix.KallysMashup2.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent("com.example.audioapp.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dramelix.KallysMashup2.broadcast.STATE_CHANGED");
            filter.addAction("com.dramelix.KallysMashup2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dramelix.KallysMashup2.broadcast.POSITION_CHANGED");
            filter.addAction("com.dramelix.KallysMashup2.broadcast.TRACK_CHANGED");
            filter.addAction("com.dramelix.KallysMashup2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dramelix.KallysMashup2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dramelix.KallysMashup2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist-manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services (a binding still in progress too) and unregisters the
     * receivers. The cached seek bar and title views are dropped so onStart finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean playlistNeedsSaving = playlistExpandable && !Audio527207_PlaylistManager.isSavingOrExpanding(this);
        if (playlistNeedsSaving) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no background colour; the foreground is passed on, and -1 there makes
     * applyColorTheme use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and the player's
     * state, on a background thread, and returns whether anything changed so onPostExecute can
     * redraw the rows. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio527207 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist myPlaylist = activity.playlist;
            boolean refreshItems = false;
            if (myPlaylist != null && activity.cacheService != null) {
                boolean mounted;
                String extStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted because only existence checks are made.
                if (Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                    mounted = true;
                } else {
                    mounted = false;
                }
                // downloadAllowed decides whether QUEUED entries are queued again.
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // With this playlist in the service, tracks are matched to its current item by
                    // normalized URI, ignoring case; otherwise AudioItem.empty() is used.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    int i = 0;
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getTrack(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            boolean isCurrent;
                            if (currentItem != null && trackItem.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }

                            // Only tracks with a cache record are examined.
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    // A flagged copy whose file is missing, or whose storage is
                                    // gone, loses its cached flag.
                                    if (!mounted || !activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshItems = true;
                                    }
                                } else if (item.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // A finished download not yet flagged gains the flag if its
                                    // file exists, or falls back to NONE.
                                    if (mounted && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }

                                    refreshItems = true;
                                }

                                CacheItem.ItemStatus status = item.status;

                                // Queued entries are handed to the download queue again when
                                // downloading is allowed and the track can be cached.
                                if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    refreshItems = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playlistActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.ItemStatus.STREAMING
                                                    : CacheItem.ItemStatus.PLAYING);
                                    refreshItems = true;
                                } else if (activity
                                        .audioService
                                        .isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    refreshItems = true;
                                }
                            }
                        }

                        i++;
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int i = 0;
                    int count = activity.playlist.size();
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getTrack(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (!mounted || !activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshItems = true;
                                    }
                                } else {
                                    CacheItem.ItemStatus status = item.status;
                                    if (status == CacheItem.ItemStatus.DOWNLOADED) {
                                            if (mounted && activity.isCachedFileAvailable(item.fileName)) {
                                                activity.cacheService.setItemFlag(uri, true);
                                            } else {
                                                activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                            }

                                            refreshItems = true;
                                    }
                                }
                            }
                        }

                        i++;
                    }
                }
            }

            return refreshItems;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task changes nothing; otherwise the rows redraw when any record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshItems = (Boolean) result;
            if (!isCancelled()) {
                if (refreshItems) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts update the controls only while the service plays this playlist; all others
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dramelix.KallysMashup2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.dramelix.KallysMashup2.extra.STATE");
                intent.getIntExtra("com.dramelix.KallysMashup2.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is not an AudioService.State name.
                AudioService.State state = AudioService.State
                        .valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped blanks the title unless the placeholder is showing.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopStatusBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        break;

                    // Paused starts the blink on the time text.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startStatusBlink();

                        break;

                    default:
                        break;
                }

                // The rows redraw for every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // SEEK_POSITION defaults to 0 when absent.
                if ("com.dramelix.KallysMashup2.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dramelix.KallysMashup2.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else {
                    if ("com.dramelix.KallysMashup2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.dramelix.KallysMashup2.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder; with the player stopped, a real title
                        // is blanked instead.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null) {
                            if (audioService.getState() == AudioService.State.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }

                        setTrackTitle(text);
                    } else {
                        // TRACK_CHANGED needs nothing here; ERROR shows its message in the title
                        // line.
                        if (!"com.dramelix.KallysMashup2.broadcast.TRACK_CHANGED".equals(action)
                                && "com.dramelix.KallysMashup2.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.dramelix.KallysMashup2.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dramelix.KallysMashup2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dramelix.KallysMashup2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into playlist updates for this screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrent;

            Playlist newPlaylist;

            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;

            if ("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the old one.
                playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes override whatever the loaded file recorded.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio527207_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // The order matters: the service is reconciled first so its playing track
                    // keeps its place, then the list, indicators and saved file follow, and a
                    // service tied to the old playlist is switched to the new one.
                    syncServicePlaylist(playlist);

                    updateTrackList();

                    updateModeIndicators();

                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist resumes blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built from its source.
                expandPlaylist();
            } else if ("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without saving or refreshing the controls; the refresh
                // animation stops whether or not a playlist came back.
                playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio527207_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    updateModeIndicators();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else {
                if (!"com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.dramelix.KallysMashup2.Audio527207.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.dramelix.KallysMashup2.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            // Only a failed expansion needs a UI change: stopping the refresh
                            // animation.
                            ManagerStatus status = ManagerStatus.valueOf(statusString);

                            switch (status) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;

                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
}
