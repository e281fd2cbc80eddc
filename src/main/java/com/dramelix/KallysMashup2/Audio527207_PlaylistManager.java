/*
 * Loads a playlist from an app-private file, expands the loaded playlist from four string-array
 * resources, and saves it back to a file, each on the IntentService worker thread in the order the
 * intents arrive. Results go out as local broadcasts carrying a filename, a playlist id or a
 * status name. Progress is kept in the volatile status field and, through setStatus, in a private
 * SharedPreferences entry that the static helpers read from any context. The loaded playlist sits
 * in a static field, so expand and save act on whatever the last successful load or expand left
 * there. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander so the worker can see it.
 */
package com.dramelix.KallysMashup2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dramelix.KallysMashup2.Playlist.PlaylistExpander;
import com.dramelix.KallysMashup2.Playlist.PlaylistExpander.ExpanderState;
import com.dramelix.KallysMashup2.Playlist.PlaylistLoader;
import com.dramelix.KallysMashup2.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio527207_PlaylistManager extends IntentService {
    /**
     * Besides naming actions, this prefix also names the preferences file: readStatus and
     * setStatus cut it at its last '.', which drops only the trailing dot.
     */
    static final String ACTION_PREFIX = "com.dramelix.KallysMashup2.Audio527207.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These five outcomes go through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio527207" part
    private static final String EXTRA_PREFIX = "com.dramelix.KallysMashup2.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * createLoadIntent always puts 0 here, which turns off the age check in loadPlaylist; the
     * one-day default in onHandleIntent applies only when the extra is absent.
     */
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Each of these four extras holds the id of a string-array resource; an absent extra reads as
     * 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME, which names the file the expanded
     * playlist is saved to.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The stored value is an enum constant name, parsed back with valueOf in readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives; a
     * successful load or expand replaces it, as does setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so every later load or expand on this instance reports a
     * cancel.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason: onStartCommand and onDestroy read these on the main thread
     * while the worker replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status; setStatus writes the same value to preferences, and
     * broadcastError reads this copy.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    public Audio527207_PlaylistManager() {
        super("Audio527207_PlaylistManager");
    }

    /**
     * Creates an intent to trigger the action for loading and parsing a file
     * into a Playlist asynchronously.
     *
     * @param context The application context making the request.
     * @param filename The file to load and parse into a Playlist asynchronously.
     * @return The Intent that starts this action.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio527207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads and parses the given file into a Playlist. When maxAge is positive,
     * a playlist loaded longer ago than maxAge is treated as stale and not returned.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        // A new loader is made for each call, so a cancel from onStartCommand reaches only the
        // load that is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        try {
            // The time is read before load runs and compared with the loader's loadedTime below.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancel returns null without setting a status here, since onHandleIntent sets
            // CANCELLED_LOADING itself after this returns.
            if (playlistLoader.isCancelled() || playlistLoader.state == PlaylistLoader.LoaderState.FAILED) {
                // A file that could not be parsed ends the load with ERROR_LOADING; a cancel is
                // reported by onHandleIntent.
                if (!playlistLoader.isCancelled()) setStatus(ManagerStatus.ERROR_LOADING);
                return null;
            }

            long loadedMillisecsAgo = now - playlistLoader.loadedTime;
            // With maxAge 86,400,000 (one day), a playlist loaded 90,000,000 ms ago is stale, as
            // is one with a negative age; with maxAge 0 any age passes.
            if (maxAge > 0 && (loadedMillisecsAgo < 0 || loadedMillisecsAgo > maxAge)) {
                // too old, or loaded time lies in the future
                setStatus(ManagerStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistLoader, this);

            // FRESH is stored before AudioService is told about the new playlist.
            setStatus(ManagerStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(ManagerStatus.NOT_FOUND);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(ManagerStatus.ERROR_LOADING);
        }

        // Null on every failure path; the status set above tells the caller which one.
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can check progress without binding
     * to the service; with no stored entry it gives UNKNOWN.
     */
    static ManagerStatus readStatus(ContextWrapper context) {
        ManagerStatus currentStatus = ManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // ManagerStatus constant.
            return ManagerStatus.valueOf(prefs.getString(PREF_STATUS, ManagerStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends the save with ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(ManagerStatus.SAVING);
        // The loader wraps the playlist here only to write it out.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.state = LoaderState.SAVING;

            DataOutputStream dataOutputStream = null;
            try {
                // openFileOutput with MODE_PRIVATE writes into the app's private files directory
                // and replaces any existing file of that name.
                dataOutputStream = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistLoader.writeTo(dataOutputStream);
                playlistLoader.state = LoaderState.SAVED;

            } catch (IOException exception) {
                playlistLoader.state = LoaderState.FAILED;
                // Rethrown so the outer catch reports the error once the finally block has closed
                // the stream.
                throw exception;
            } finally {
                // close sits in its own finally so it runs even if flush throws; an IOException
                // from either still reaches the outer catch.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            // Reached only when writing, flushing and closing all succeeded.
            setStatus(ManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            // Returns so the error tail below runs only after a caught IOException.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus right after this, from any thread, sees the new
     * value.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the name of the current status, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers use the persisted status, which keeps its last written value across process
     * restarts until setStatus runs again.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every handler broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, unless the service status is
        // SAVING, so a save is left to run.
        if (status != ManagerStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == LoaderState.LOADING || playlistLoader.state == LoaderState.SAVING)) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if (playlistExpander != null &&
                (playlistExpander.state == ExpanderState.EXPANDING || playlistExpander.state == ExpanderState.PENDING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The PlaylistManager can:
     * <li>Load a file and create a Playlist object from it.
     * <li>Expand the loaded Playlist from string-array resources.
     * <li>Save the loaded Playlist to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1 * 1000 * 60 * 60 * 24 is 86,400,000 ms; it is used only when the intent has no
                // EXTRA_MAX_AGE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1 * 1000 * 60 * 60 * 24); // one day

                if (filename == null || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel is checked after the load returns and wins even over a playlist that
                // did load.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    Audio527207_PlaylistManager.loadedPlaylist = playlist;
                    successIntent.putExtra(EXTRA_FILENAME, filename);
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(successIntent);
                } else {
                    Intent failureIntent = new Intent();
                    failureIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    failureIntent.putExtra(EXTRA_STATUS, status.name());
                    failureIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(failureIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                Playlist loadedPlaylist = Audio527207_PlaylistManager.getLoadedPlaylist();
                String playlistId = null;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveWhenExpanded = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    Resources resources = null;

                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loadedPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and owner, and the
                            // fields copied below carry the rest of its details into the result.
                            playlistExpander = new PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.owner
                            );

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry over the loaded playlist's details
                                playlistExpander.source = loadedPlaylist.source;
                                playlistExpander.type = loadedPlaylist.type;
                                playlistExpander.group = loadedPlaylist.group;
                                playlistExpander.label = loadedPlaylist.label;
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion wins even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(ManagerStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion; the
                        // static field is replaced by the expanded one just after.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio527207_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(successIntent);

                        // The save runs only after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenExpanded) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its input checks pass, or ERROR_SAVING if
                // they fail.
                setStatus(ManagerStatus.SAVING);
                Playlist playlist = Audio527207_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel reaches a load or expand that is already running; stopSelf then lets
            // onDestroy run its own checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
