/*
 * Keeps one audio cache map as the current one and serves reads and changes on it, either through
 * onStartCommand actions or through direct calls on an instance reached by binding. Loading,
 * saving and downloading are handed to separate services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader, AudioCacheUpdater), and four inner receivers turn their local broadcasts back
 * into state changes and AudioCache broadcasts for the UI. Shared state is the current map and its
 * file name, a static registry of maps by file name, a set of pending download URIs and a count of
 * active downloads that holds the service in the foreground. Item status changes stamp
 * lastActivityTime, and a save runs through the saver when the count reaches zero or the service
 * is destroyed.
 */
package com.dramelix.KallysMashup2;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
    /**
     * Name of the cache file that currentCache belongs to. Each download is tagged with it, and
     * FileDownloaderReceiver compares the tag against this field to tell whether a result belongs
     * to the current map.
     */
    String currentFileName = "";
    /**
     * The map that every item method reads and writes. It is null after onDestroy, so each public
     * item method checks it before use.
     */
    AudioCacheMap currentCache;
    /**
     * Name handed to the saver whose result has not come back yet. While it is set, startSaver
     * skips another save of the same name, and AudioCacheSaverReceiver acts only on broadcasts
     * that carry this name. Each of SAVED, CANCELLED and ERROR clears it to "".
     */
    private String savingFileName;
    /**
     * Name handed to the loader whose result has not come back yet. loadCache skips a repeat load
     * of the same name while it is set, and the loader receiver matches CANCELLED, FILE_NOT_FOUND
     * and ERROR against it.
     */
    private String loadingFileName;
    /**
     * When not empty, names a cache file to load once the running save reports back. The saver
     * receiver loads it and then resets it to "".
     */
    private String queuedFileName = "";
    /**
     * Start time of the last save that ended in SAVED. hasChanged compares lastActivityTime
     * against it.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts. It is copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped on every item status change, on a finished merge and on a finished load. A value
     * later than lastSaveTime means there are unsaved changes.
     */
    private long lastActivityTime;
    /**
     * URIs queued or being downloaded. The set is created on first add and set back to null when
     * its last entry is removed, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheApi.CacheStatusListener externalListener;
    /**
     * Downloads that still hold the foreground notification. Each download handed to
     * FileDownloader raises it by one, and a finished, cancelled or failed result lowers it. At
     * zero the cache is saved if it changed and the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Static, so every instance shares it and getCacheMap can read it without a service reference.
     * It is a ConcurrentHashMap created on the first putCacheMap, so it is null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each of the four receivers is registered on the local broadcast manager in onCreate, then
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the content text and progress set for one update carry over to the
     * next build unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each map that becomes current. It turns the map's delete outcome into a DELETED
     * broadcast with URI and path, or into an ERROR broadcast whose message names the path that
     * could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorFor(
                fromUri,
                getString(R.string.unable_to_delete_file, toPath)
            );
        }
    };

    /**
     * lastActivityTime is stamped before anything else, so any status change on a map carrying
     * this listener makes hasChanged true. The listener then broadcasts STATUS_CHANGE with the
     * status enum name and the item key, and forwards the change to externalListener.
     */
    private CacheApi.CacheStatusListener statusListener = (fileName, status) -> {
        lastActivityTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
        if (externalListener != null) {
            externalListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * A map exists from construction so the item methods have something to act on, but its
     * statusListener is attached only in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(deleteListener);
    }

    /**
     * With a non-null map, it adds or replaces the entry under fileName. With a null map, it
     * removes that entry. A null or empty name does nothing. The registry is created here on first
     * use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            //  Nothing to look up by
        } else {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    //  Create/replace
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    //  Delete
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the notfound_<name> flag that markNotFound writes in the private AudioCacheService
     * preferences. It returns false when the flag is absent or the name is empty. The name must
     * not be null, because its length is read first.
     */
    static boolean wasNotFound(Context pContext, String pFileName) {
        boolean notFound = false;
        if (pFileName.length() > 0) {
            SharedPreferences settings = pContext.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (settings != null) {
                String key = "notfound_" + pFileName;
                notFound = settings.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a save only when something changed after the last completed save. Called when the
     * active download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is already running. The saver
     * intent carries only the file name, so the map is registered in cacheMaps under that name
     * before the saver starts.
     */
    private void startSaver(String fileName, AudioCacheMap cacheData) {
        if (fileName == null || fileName.length() <= 0) {
            //  Nothing to look up by
        } else if (cacheData == null) {
            //  Nothing to save
        } else if (fileName.equals(savingFileName)) {
            //  Save in progress
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheData);
            intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
            savingFileName = fileName;
            // savingFileName and saveStartTime are set before the saver starts, so a result
            // broadcast from the saver always finds them in place.
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is used here; on Android O and later the started service must
            // then call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Hands out a ServiceBinder built from this instance, so bound clients call its methods
     * directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, and for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName == null || fileName.length() <= 0) {
            //  No key to search on
        } else if (cacheMaps == null) {
            //  No list to look in
        } else {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Writes true under notfound_<name> in the same preferences that wasNotFound reads. apply
     * writes the change to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context pContext, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            //  Nothing to index
        } else {
            SharedPreferences settings = pContext.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The cache counts as changed when activity was stamped after the start of the last completed
     * save. For example, a save started at 1200 with activity at 1000 means unchanged; a status
     * change at 1300 then makes it changed.
     */
    private boolean hasChanged() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so the repeated notify calls from progress updates replace the notification
     * without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet keeps one entry per URI, so adding a URI that is already pending has no further
     * effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when neither a file
     * nor a message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under whatever name it is given. onStartCommand can pass a name other
     * than currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Does nothing when there is no current map. The same holds for setItemStatus and setItemFlag.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    /**
     * The status change goes through the map, whose statusListener stamps activity and broadcasts
     * STATUS_CHANGE.
     */
    public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Tells the UI that the file for fromUri is at toPath. The downloader receiver and the updater
     * receiver both use it.
     */
    final void broadcastDownloaded(
        String fromUri,
        String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a new empty map becomes current, is registered, and
     * loadCache asks the loader to fill it. Otherwise the registered map receives this service's
     * listeners and becomes current. currentFileName takes the new name in both cases.
     */
    final void switchCache(String pFileName, boolean deleteSource) {
        AudioCacheMap cacheMap = getCacheMap(pFileName);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusListener;
            putCacheMap(pFileName, currentCache);
            loadCache(pFileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // With deleteSource set and a different map in use, the registered map is merged from
            // the current one before it replaces it, so entries made while the load ran are not
            // dropped.
            if (deleteSource && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFileName = pFileName;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk (unless
     * forceStale is set), or newly handed to FileDownloader. Returns false for no current map, a
     * null or empty URI, or no network. For example, with forceStale false and a tracked item
     * whose file was removed, the file check fails and a new download starts when the network is
     * up.
     */
    public final boolean download(
        final String fromUri,
        final boolean forceStale,
        boolean autoplay,
        PendingIntent pendingIntent
    ) {
        boolean isQueued = false;
        // A URI that is already pending returns true without touching the cache or starting a
        // second download.
        if (isPendingDownload(fromUri)) {
            //  Do nothing
            isQueued = true;
        } else {
            if (currentCache == null) {
                //  No cache to download into
            } else if (fromUri == null) {
                //  Nothing to download
            } else if (fromUri.length() <= 0) {
                //  Nothing to download
            } else {
                // forceStale skips this check, so the item is downloaded again even when its file
                // exists.
                if (
                    !forceStale
                    && currentCache.containsItem(fromUri)
                ) {
                    //  Already available
                    String filePath = currentCache.getFilePath(fromUri);
                    File file = new File(filePath);
                    // Only when the file is still on disk is the item marked READY and
                    // ALREADY_IN_CACHE sent with the stored path.
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                        intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        isQueued = true;
                    }
                }
                // isQueued is already true when the cached copy was reported, which skips the
                // download branch below.
                if (isQueued) {
                    //  Nothing more to do
                } else if (!NetworkChecker.isNetworkAvailable()) {
                    //  Won't queue for download
                } else {
                    // QUEUED is set first, and through statusListener this also stamps activity.
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                    //  Create directory if necessary
                    String dir = currentCache.getDirectory();
                    File fileDir = new File(dir);
                    // mkdirs returns false when the directory already exists; the result is not
                    // used.
                    fileDir.mkdirs();

                    //  Create filename
                    String realPath = currentCache.createFilePath(fromUri);
                    // The path made by createFilePath is stored on the item, then read back from
                    // the map for TO_PATH.
                    currentCache.setFilePath(fromUri, realPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.audioapp.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                    // The cache file name at the moment the download starts. It comes back on
                    // every downloader broadcast and is compared with currentFileName, which may
                    // have changed by then.
                    intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                    ArrayList<String> array = new ArrayList<>();
                    array.add("text/html");
                    intent.putStringArrayListExtra(
                        "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                        array
                    );
                    // The downloader is started with startService. This service itself enters the
                    // foreground a few lines below.
                    startService(intent);
                    // The content text is reset to "" because the shared builder may still hold
                    // the file name from an earlier progress update.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                    // Only a download handed to the downloader raises the count and enters the
                    // foreground. Receivers lower the count and leave the foreground when it
                    // reaches zero.
                    activeDownloads++;
                    // The same notification id is used by the progress notify calls in
                    // FileDownloaderReceiver, so those updates replace this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    // Once added, isPendingDownload returns true for this URI, so repeat requests
                    // return early until a receiver removes it.
                    addPendingDownload(fromUri);
                    isQueued = true;
                }
            }
        }
        return isQueued;
    }

    /**
     * Skips a null or empty name and a name whose load is already running. loadingFileName is set
     * before any result can arrive, since the loader receiver matches results against it.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            //  Nothing to look up by
        } else if (fileName.equals(loadingFileName)) {
            //  Load in progress
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // A queued load of the same file is now under way, so the queue entry is cleared.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Used both for map-driven deletes through deleteListener and for deleteItem's own delete
     * task.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean useLocal) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, useLocal);
        }
    }

    /**
     * Unlike broadcastError, it carries the message and puts the item's URI in the FILE extra.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending (the set is null) or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean isPending = false;
        if (pendingDownloads != null) {
            if (fromUri != null) {
                isPending = pendingDownloads.contains(fromUri);
            }
        }
        return isPending;
    }

    /**
     * Shorthand for download without forcing, without autoplay and without a callback.
     */
    public final boolean queueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a delete task was started or the local copy is already gone. Returns false
     * for no current map, a null or empty URI, no network, or an untracked URI. A missing file
     * clears the flag and sets READY at once. An existing file is deleted by FileDeleteTask, whose
     * callback does the same or broadcasts an error.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean willDelete = false;
        if (currentCache == null) {
            //  No cache to delete from
        } else if (fromUri == null) {
            //  Nothing to delete
        } else if (fromUri.length() <= 0) {
            //  Nothing to delete
        } else if (!NetworkChecker.isNetworkAvailable()) {
            //  Won't delete
        } else {
            if (currentCache.containsItem(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);
                // An item with no stored path returns true, but its flag and status are left as
                // they are.
                if (filePath == null || filePath.length() <= 0) {
                    //  No filename
                    willDelete = true;
                } else {
                    File file = new File(filePath);
                    // When the file exists, the flag and status change only after the delete task
                    // reports success.
                    if (file.exists()) {
                        // The map is held here, since the service may be destroyed or switched to
                        // another cache before the delete ends.
                        final AudioCacheMap cache = currentCache;
                        // On success the item is set back to flag false and READY, the same as for
                        // an already missing file, and DELETED is sent. On failure an ERROR names
                        // the path.
                        FileDeleteTask.FileDeleteListener deleteListener =
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        cache.setFlag(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorFor(
                                            fromUri,
                                            getString(R.string.unable_to_delete_file, filePath)
                                        );
                                    }
                                }
                            };
                        FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
                        // The file path is the single argument passed to the task.
                        deleteTask.execute(filePath);
                        willDelete = true;
                    } else {
                        // The file is already gone, so the state is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setFlag(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        willDelete = true;
                    }
                }
            } else {
                //  Not in cache
            }
        }
        return willDelete;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Asks the map's isTracked, while hasFile below asks containsItem. The two are separate
     * queries on the map and should not be swapped.
     */
    public final boolean isCached(String url) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isTracked(url);
        }
        return result;
    }

    public final boolean hasFile(String url) {
        boolean hasFile = false;
        if (currentCache != null) {
            hasFile = currentCache.containsItem(url);
        }
        return hasFile;
    }

    /**
     * Returns "" when there is no current map; otherwise it returns whatever the map stores for
     * the URI.
     */
    public final String getFilePath(String url) {
        String filePath = "";
        if (currentCache != null) {
            filePath = currentCache.getFilePath(url);
        }
        return filePath;
    }

    /**
     * Sent after a normal load completes and after a merge-and-delete load has been folded in.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers for their CANCELLED results.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcastManager first, since the broadcast helpers and the receiver registration
     * below all use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O. The id "audio_cache" must match the one
        // the notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // A null map, or one that is AudioCacheMap.EMPTY, is replaced before statusListener is
        // set. This keeps the listener off that shared static instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        currentCache.statusListener = statusListener;
        
        // Each receiver is registered only if it is not already set. They listen on the local
        // manager, so only broadcasts sent within this process reach them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so no earlier save name blocks a new save.
                // loadingFileName is cleared the same way below.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so worker results that arrive afterwards are not handled.
     * Clearing savingFileName here lets saveIfChanged start a save even for a name whose earlier
     * save never reported back.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must come before currentCache is nulled, because startSaver registers and saves
        // that map.
        saveIfChanged();
        if (currentCache != null) {
            // The map stays in cacheMaps after this, so its listeners are detached to stop it
            // calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. DOWNLOAD maps OVERWRITE to
     * forceStale. DELETE calls deleteItem with the FROM_URI extra.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            //  Nothing yet
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // SAVE_CACHE falls back to currentFileName when FILENAME is missing or empty. If both
            // are empty, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set and no activity since the last completed save, nothing is
            // written. Without it, saveCache runs, subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasChanged()) {
                //  Not necessary to save
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            //  Nothing yet
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // OVERWRITE from the request becomes forceStale, so a cached file is downloaded again.
            boolean forceDownload = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            download(key, forceDownload, autoplay, pendingIntent);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to redeliver nothing.
        return START_NOT_STICKY;
    }
    
    /**
     * Handles five downloader actions in order. A result counts for the current map when it is
     * tagged with currentFileName or the map tracks its URI. DOWNLOADING, PROGRESS, CANCELLED and
     * ERROR are otherwise ignored, while DOWNLOADED for another file is passed to
     * AudioCacheUpdater. Finished, cancelled and failed results lower activeDownloads when
     * counted.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current, and "b" is current now. The tag
            // "a" does not match, so the URI must be tracked by the map for "b" for the result to
            // count.
            boolean inCurrentCache = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //  No URI given
                } else if (!inCurrentCache && !currentCache.isTracked(fromUri)) {
                    //  Not in current cache
                } else {
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    // A DOWNLOADING result marks the item and adds the URI to the pending set
                    // again. The set keeps one entry, so a URI already added by download is
                    // unaffected.
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                    //  Track as a pending download
                    addPendingDownload(fromUri);

                    //  Forward "DOWNLOADING" on to UI
                    Intent dlIntent = new Intent();
                    // Re-sent under the AudioCache action with the same URI and path for the UI.
                    dlIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dlIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    dlIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(dlIntent);
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //  No URI given
                } else {
                    // The same test as the other actions, computed once because both branches
                    // below use it.
                    boolean trackingFile = (inCurrentCache || currentCache.isTracked(fromUri));
                    if (trackingFile) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent fires only after the status is DOWNLOADED. A
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    //  Oh well
                                }
                            }
                        }
                        // The count is lowered when the result is tagged for the current file or
                        // the URI is still pending. For example, a pending download from a
                        // previous cache file whose URI the map tracks still lowers it.
                        boolean updateActiveCount = inCurrentCache;
                        if (!updateActiveCount && isPendingDownload(fromUri)) {
                            updateActiveCount = true;
                        }
                        //  Remove pending download
                        if (
                            pendingDownloads != null
                            && pendingDownloads.remove(fromUri)
                            && pendingDownloads.isEmpty()
                        ) {
                            // Here the URI leaves the pending set whether or not the count is
                            // lowered, unlike the CANCELLED and ERROR branches.
                            pendingDownloads = null;
                        }
                        // DOWNLOADED is re-sent before the count check, so the UI hears of the
                        // file before a possible save and foreground stop.
                        broadcastDownloaded(fromUri, toPath);
                        if (updateActiveCount) {
                            // At zero the cache is saved if it changed, and stopForeground(true)
                            // also removes the download notification.
                            activeDownloads--;
                            // A count already at zero would go below it. It is pinned back to 0 so
                            // later downloads count from a correct base.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged for another cache file that the current map does not track
                    // is recorded in that file by AudioCacheUpdater. Its SAVED broadcast then
                    // finishes the bookkeeping in AudioCacheUpdaterReceiver.
                    if (trackingFile) {
                        //  The current cache is already updated
                    } else {
                        // Reached only when the current map neither matches the tag nor tracks the
                        // URI.
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        if (
                            cacheFileName == null
                            || cacheFileName.length() <= 0
                            || fromUri == null
                            || fromUri.length() <= 0
                            || toPath == null
                            || toPath.length() <= 0
                        ) {
                            //  Nothing to save
                        } else {
                            //  Record the download in the cache file it belongs to
                            Intent i = new Intent(
                                "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT among
                            // them. The explicit extras below then add to or overwrite these keys.
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            // KEY and PATH are the names that AudioCacheUpdaterReceiver reads from
                            // the updater's broadcasts.
                            i.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            i.putExtra("com.example.audioapp.extra.PATH", toPath);
                            // Started with the outer service as context, as a foreground service,
                            // like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //  No URI given
                } else if (!inCurrentCache && !currentCache.isTracked(fromUri)) {
                    //  Not in current cache
                } else {
                    // setProgress takes ints, so both byte counts are narrowed. With a total of 0
                    // (extra missing) and progress 0, setProgress(0, 0, false) shows no progress
                    // bar.
                    long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                    // Only the last path segment is shown. For example, "/dir/song.mp3" becomes
                    // "song.mp3". A backslash is searched only when there is no slash, and a path
                    // with neither stays whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int posSlash = filename.lastIndexOf('/');
                        if (posSlash < 0) {
                            posSlash = filename.lastIndexOf('\\');
                        }
                        if (posSlash >= 0) {
                            filename = filename.substring(posSlash + 1);
                        }
                    }

                    // The shared builder keeps this text and progress, so download resets the text
                    // to "" when it starts the next download.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                    // Same id as the startForeground notification, so the foreground notification
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //  No URI given
                } else if (!inCurrentCache && !currentCache.isTracked(fromUri)) {
                    //  Not in current cache
                } else {
                    // The status is set even when the count is not lowered. Pending removal and
                    // the decrement happen only for counted results.
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    // The rule for lowering the count is the same as for DOWNLOADED: tagged for
                    // the current file, or still pending.
                    boolean updateActiveCount = inCurrentCache;
                    if (!updateActiveCount && isPendingDownload(fromUri)) {
                        updateActiveCount = true;
                    }
                    if (updateActiveCount) {
                        //  Remove pending download
                        if (
                            pendingDownloads != null
                            && pendingDownloads.remove(fromUri)
                            && pendingDownloads.isEmpty()
                        ) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //  No URI given
                } else if (!inCurrentCache && !currentCache.isTracked(fromUri)) {
                    //  Not in current cache
                } else {
                    // The ERROR status is set before the UI broadcast, so STATUS_CHANGE goes out
                    // first.
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    // Without a message, the generic error with an empty FILE is sent. With one,
                    // the ERROR carries the message and the URI, as broadcastErrorFor does.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent dlIntent = new Intent();
                        dlIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dlIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                        dlIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(dlIntent);
                    }

                    boolean updateActiveCount = inCurrentCache;
                    if (!updateActiveCount && isPendingDownload(fromUri)) {
                        updateActiveCount = true;
                    }
                    if (updateActiveCount) {
                        //  Remove pending download
                        if (
                            pendingDownloads != null
                            && pendingDownloads.remove(fromUri)
                            && pendingDownloads.isEmpty()
                        ) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes chosen by MERGE_AND_DELETE. A plain load for the current file switches
     * to the loaded map. A merge load folds another file's map into the current one, then deletes
     * that file and marks it not found. CANCELLED, FILE_NOT_FOUND and ERROR act only on the file
     * being loaded, except in merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    //  No filename given
                } else {
                    // Merge mode: the named file is another cache, and its entries are combined
                    // with the current map while currentFileName stays unchanged. A load of the
                    // current file itself is skipped.
                    boolean deleteSource = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                    if (deleteSource) {
                        if (fileName.length() <= 0) {
                            //  Nothing to look up by
                        } else if (fileName.equals(currentFileName)) {
                            //  Already loaded
                        } else {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap == null) {
                                //  Not here
                            } else {
                                // The loaded map receives this service's listeners, is merged from
                                // the current map, and then replaces it as current.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.mergeFrom(currentCache);
                                }
                                currentCache = cacheMap;
                                // Registered under the current file name, so the merged map takes
                                // the place of the old current map in cacheMaps.
                                putCacheMap(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted only if it exists there,
                                // and the delete result is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.FileDeleteListener deleteListener =
                                        new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public void onDeleteResult(boolean result) {
                                                //  Result not needed
                                            }
                                        };
                                    FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
                                    deleteTask.execute(path);
                                }

                                // The merged file is marked not found, which wasNotFound reports
                                // later, and its own registry entry is then removed.
                                markNotFound(AudioCacheService.this, fileName);

                                //  Remove map from memory
                                putCacheMap(fileName, null);

                                // Stamping activity makes hasChanged true, so the next
                                // saveIfChanged writes the merged map. loadingFileName is left as
                                // it was in this branch.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current is ignored, and
                        // loadingFileName is not cleared.
                        if (!fileName.equals(currentFileName)) {
                            //  Not the current cache
                        } else {
                            // deleteSource true here means entries added to the placeholder map
                            // while the load ran are merged into the loaded map.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after the switch, so a new load of the same name is not
                            // blocked once this one is done.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Acts only when the broadcast names the load in progress, then clears it so the
                // name can be loaded again.
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    //  Not loading that
                } else {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                } 
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing source is only marked not found. No error reaches the
                // UI, and loadingFileName is kept.
                if (deleteSource) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName == null || !fileName.equals(loadingFileName)) {
                    //  Not loading that
                } else {
                    broadcastError();
                    loadingFileName = "";
                } 
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge load are dropped silently. For a plain load, the generic
                // error is sent and the load slot is freed.
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (deleteSource) {
                    //  Errors while merging are ignored
                } else if (fileName == null || !fileName.equals(loadingFileName)) {
                    //  Not loading that
                } else {
                    broadcastError();
                    loadingFileName = "";
                } 
            }
        }
    }

    /**
     * For the file being saved, each outcome clears savingFileName and starts a queued load if
     * there is one. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Broadcasts for any other name are ignored, since only one save name is tracked
                // at a time.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    //  Not saving that
                } else {
                    // The stamp is the moment the save started. Activity stamped during the save
                    // may have missed it, so it still counts as changed.
                    lastSaveTime = saveStartTime;
                    // Re-sent as the AudioCache SAVED broadcast with the same file name.
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saverIntent);
                    savingFileName = "";
                    // The queued load is started only after the save has reported back. loadCache
                    // also clears the queue when the names match.
                    if (
                        queuedFileName != null
                        && queuedFileName.length() > 0
                    ) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so hasChanged stays true and a
                // later saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    //  Not saving that
                } else {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (
                        queuedFileName != null
                        && queuedFileName.length() > 0
                    ) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                } 
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime as it was. The UI gets only the generic
                // error, without the file name.
                String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    //  Not saving that
                } else {
                    broadcastError();
                    savingFileName = "";
                    if (
                        queuedFileName != null
                        && queuedFileName.length() > 0
                    ) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
               } 
            }
        }
    }

    /**
     * Finishes downloads that were written into a cache file other than the current one. SAVED may
     * fire autoplay, then lowers the count if the key is still pending and always re-sends
     * DOWNLOADED. CANCELLED and ERROR only clear a pending key and lower the count, with no UI
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    //  No key given
                } else {
                    // PATH is the downloaded file's path, even though the local variable is named
                    // fileName. It goes into DOWNLOADED as the TO_PATH.
                    String fileName = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                //  Oh well
                            }
                        }
                    }
                    // Only a key that is still pending lowers the count. The downloader receiver
                    // keeps the key pending when a result does not count there, so it is removed
                    // here.
                    if (isPendingDownload(key)) {
                        //  Remove pending download
                        if (
                            pendingDownloads != null
                            && pendingDownloads.remove(key)
                            && pendingDownloads.isEmpty()
                        ) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, fileName);
                        // The same zero handling as in the downloader receiver: pin the count at
                        // 0, save if changed, leave the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //  Forward DOWNLOADED on to the UI
                        broadcastDownloaded(key, fileName);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Without a pending key, a cancelled update changes nothing and sends nothing.
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (
                    key != null
                    && key.length() > 0
                    && isPendingDownload(key)
                ) {
                    //  Remove pending download
                    if (
                        pendingDownloads != null
                        && pendingDownloads.remove(key)
                        && pendingDownloads.isEmpty()
                    ) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } 
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as CANCELLED. The failure is not forwarded to the UI.
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (
                    key != null
                    && key.length() > 0
                    && isPendingDownload(key)
                ) {
                    //  Remove pending download
                    if (
                        pendingDownloads != null
                        && pendingDownloads.remove(key)
                        && pendingDownloads.isEmpty()
                    ) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } 
            }
        }
    }
}
