/*
 * Keeps an in-memory AudioCacheMap of audio entries for the current cache file and drives worker
 * services (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater) and FileDeleter
 * tasks to load, save, download and delete. Requests arrive as intents through onStartCommand or
 * as direct calls on the bound service. Worker results come back as local broadcasts to four inner
 * receivers, which update the map and rebroadcast AudioCache events. pendingSaveFilename and
 * pendingLoadFilename block a repeat save or load of the same file while one is running.
 * pendingUrls and activeDownloadCount track downloads and keep the service in the foreground. A
 * static registry maps cache filenames to maps so a map can be found by its filename.
 */
package com.drarevan.myapp;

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

public class AudioCacheService extends Service implements StatusReporter {
    public AudioCacheService() {
    }

    /**
     * Assigned first in onCreate; every incoming and outgoing event in this class goes through
     * this in-process broadcaster, so it must be set before any receiver is registered or any
     * broadcast method runs.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Turns deletion results reported by an AudioCacheMap into DELETED or ERROR broadcasts. It is
     * attached to each map the service adopts (switchToFile, the loader's merge path), so
     * deletions in whichever map is current reach listeners.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri,
                                    String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener above is already set when
     * this map is built; declared later, the map would receive null. statusBroadcaster is declared
     * further down and is still null here, which is why onCreate attaches it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
    /**
     * An empty name means no cache file is selected. SAVE_CACHE and LOAD_CACHE intents without a
     * FILENAME extra fall back to this name only when it is non-empty.
     */
    String currentFilename =  "";
    /**
     * URLs with a download started or announced by the downloader. Every removal sets the field
     * back to null once the set is empty, so callers test membership through isPending, which
     * treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Compared with lastChangeTime by hasUnsavedChanges; set only when the saver reports SAVED for
     * the pending file.
     */
    private long lastSaveTime;
    /**
     * Updated by statusBroadcaster on every entry status change and after a load, which makes
     * hasUnsavedChanges true until the next successful save.
     */
    private long lastChangeTime;
    /**
     * Incremented once per download started by downloadFile and decremented when a counted
     * download finishes, is cancelled or fails. When it drops to zero or below it is clamped to 0,
     * unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none. startSaver ignores a request for this same
     * name, and saver replies for any other name are ignored.
     */
    private String pendingSaveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when none; loadFile skips a request for this same name
     * until the loader replies.
     */
    private String pendingLoadFilename;
    /**
     * A load to run after the pending save replies: each saver reply (SAVED, CANCELLED or ERROR)
     * for the pending file starts loading this name and then clears it.
     */
    private String queuedLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so entries outlive a single service instance. registerMap creates it lazily, and
     * getMap returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Receivers are registered only when their field is null, and onDestroy unregisters them and
     * sets the fields back to null, so each receiver is registered at most once per lifetime.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must belong to a channel; the "audio_cache" id must match the
        // one used in getNotificationBuilder. Low importance, hidden on the lock screen, no badge,
        // lights or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // Replaces a missing map or the static EMPTY map with a fresh one, so the status listener
        // set next is never attached to the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(deleteListener);
        }
        currentMap.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            // Progress events from FileDownloader, handled by FileDownloaderReceiver; DOWNLOADING,
            // PROGRESS, CANCELLED and ERROR are matched besides DOWNLOADED.
            IntentFilter filter = new IntentFilter("com.drarevan.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drarevan.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drarevan.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drarevan.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drarevan.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarevan.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.drarevan.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drarevan.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
            }
            // No save is in flight when the receiver is freshly registered, so the duplicate guard
            // in startSaver starts empty.
            pendingSaveFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarevan.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.drarevan.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drarevan.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drarevan.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
            }
            pendingLoadFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarevan.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.drarevan.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drarevan.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.drarevan.myapp.AudioCache.action.START")) {
        } else if (action.equals("com.drarevan.myapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; when both are empty, an
            // empty name reaches startSaver, which returns without doing anything.
            if ((filename == null || filename.length() == 0) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // With ONLY_IF_CHANGED false the save always runs; with true it runs only when
            // lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.drarevan.myapp.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.drarevan.myapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.drarevan.myapp.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.drarevan.myapp.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.drarevan.myapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.drarevan.myapp.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent when FileDownloaderReceiver
            // or AudioCacheUpdaterReceiver sees the finished download with AUTOPLAY set.
            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.drarevan.myapp.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.drarevan.myapp.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Writes only to currentFilename; called when the last active download ends and from
     * onDestroy. With currentFilename empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentMap);
        }
    }

    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Returns silently for an empty name, a null map or a name already being saved. Only one name
     * is tracked: starting a save of "b" while "a" is pending replaces the marker, so replies for
     * "a" are then ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() == 0) ||
                (map == null) || filename.equals(pendingSaveFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, so the map is registered under that name
        // before the saver starts and can be found with getMap.
        registerMap(filename, map);
        intent.putExtra("com.drarevan.myapp.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        // On API 26 and later this starts the saver as a foreground service, which the system
        // requires to call startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * Same duplicate guard as startSaver, but the loader is started as an ordinary service.
     * Clearing a matching queuedLoadFilename keeps a saver reply from starting the same load a
     * second time.
     */
    final void loadFile(String filename) {
        if ((filename == null) || (filename.length() == 0) ||
                filename.equals(pendingLoadFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.drarevan.myapp.extra.FILENAME", filename);
        pendingLoadFilename = filename;
        startService(intent);
        if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
    }

    /**
     * A null map removes the entry for that filename; a null or empty filename is ignored. A later
     * call for the same name replaces the earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() == 0)) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for a name that has
     * no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        if ((filename == null) || (filename.length() == 0) || (cacheMaps == null)) return null;
        return cacheMaps.get(filename);
    }

    /**
     * With no registered map, a fresh map becomes current, is registered under the name and a load
     * starts; the loader's LOADED reply later calls this method again and finds the registered
     * map. Otherwise the registered map is adopted and given this service's listeners. When merge
     * is true and it differs from the current map, the old current map is passed to its mergeFrom.
     * For example, switching from "a" to a registered "b" with merge true calls b.mergeFrom(map of
     * a) and makes b current.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = statusBroadcaster;
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener; map.statusListener = statusBroadcaster;
            if (merge && currentMap != null && map != currentMap) {
               map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set after loadFile has returned; the loader answers later through a broadcast, by which
        // time currentFilename already holds this name, so the LOADED check against
        // currentFilename succeeds.
        currentFilename = filename;
    }

    /**
     * Strictly later only: a change and a save at the same millisecond (both 1000) count as saved,
     * and both start at 0, so a new service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so announcing the same URL twice keeps a single entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * False when no URL is pending (the set is null) or the URL is null.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * Plain download for the current map: no overwrite, no autoplay; returns downloadFile's
     * result.
     */
    public final boolean requestDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Built once and reused, so settings from earlier calls carry over. A progress bar set by a
     * PROGRESS update stays on the builder when downloadFile later builds with empty content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Returns true when the URL is already pending, when a cached file already exists (no new
     * download), or when a download was started. Returns false for no map, an empty URL, or no
     * connectivity.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoPlay,
                                       PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            return true;
        }
        if ((currentMap == null) || (url == null) || (url.length() == 0)) return false;
        if (!overwrite && currentMap.isCached(url)) {
            String path = currentMap.getFilePath(url);
            // A cached entry whose file has disappeared falls through to a fresh download instead
            // of reporting ALREADY_IN_CACHE.
            if (new File(path).exists()) {
                currentMap.setState(url, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.drarevan.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.drarevan.myapp.extra.FROM_URI", url);
                intent.putExtra("com.drarevan.myapp.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        // The counter is raised and the service made foreground before the download starts. Every
        // end path lowers the counter and stops the foreground notification once it reaches 0.
        // PROGRESS updates reuse this notification id and replace this notice.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
        currentMap.setState(url, CacheItem.CacheState.QUEUED);
        // Creates the map's directory if needed; the result of mkdirs is not checked.
        File path2 = new File(currentMap.getDirectory());
        path2.mkdirs();
        // The generated name is stored in the entry first, so TO_PATH below is read back from the
        // map with the new name in place.
        String path = currentMap.generateFileName(url);
        currentMap.setFileName(url, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.drarevan.myapp.extra.FROM_URI", url);
        intent.putExtra("com.drarevan.myapp.extra.TO_PATH", currentMap.getFilePath(url));
        intent.putExtra("com.drarevan.myapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.drarevan.myapp.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file current when it started. On the reply,
        // FileDownloaderReceiver compares this with currentFilename to decide between updating
        // currentMap and handing the result to AudioCacheUpdater.
        intent.putExtra("com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.drarevan.myapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.drarevan.myapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always receives false here; the overwrite parameter only decides whether
        // the cache check above is skipped.
        intent.putExtra("com.drarevan.myapp.extra.OVERWRITE", false);
        ArrayList<String> unacc = new ArrayList<String>();
        unacc.add("text/html");
        intent.putStringArrayListExtra("com.drarevan.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacc);
        startService(intent);
        // Marked pending only after the service has been started; repeat calls for this URL then
        // return true at the first check.
        addPendingUrl(url);
        return true;
    }


    /**
     * The argument is used as the map key, the same key downloads use. Also returns false while
     * ConnectivityChecker reports no connection. Returns true for any cached key, even when the
     * path is empty; the actual result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        if ((currentMap == null) || (filename == null) || (filename.length() == 0))
            return false;
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        if (currentMap.isCached(filename)) {
            final String path = currentMap.getFilePath(filename);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    // Deletion runs in FileDeleter; on success the entry is unmarked and set to
                    // READY before DELETED is broadcast, on failure an ERROR carries the message.
                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                currentMap.setDownloaded(filename, false);
                                currentMap.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is only unmarked and reset, and no
                    // DELETED broadcast is sent.
                    currentMap.setDownloaded(filename, false);
                    currentMap.setState(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, through which clients call its
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Attached to each map this service adopts. Each status change marks the cache as changed,
     * broadcasts STATUS_CHANGE with the state name and key, then forwards to statusListener when
     * one is set. It is declared after currentMap, so onCreate attaches it rather than a field
     * initializer, where it would still be null.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.drarevan.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.drarevan.myapp.extra.STATUS", state.name());
            intent.putExtra("com.drarevan.myapp.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * DOWNLOADED with the source URI and the local path; sent for current-file downloads and for
     * updater results.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.FROM_URI", uri);
        intent.putExtra("com.drarevan.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED with the cache filename; sent after a normal load of the current file or after a
     * merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED with the cache filename, for a load or save that the worker cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED with the key and the removed path; used by deleteListener and deleteCachedFile.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.FROM_URI", uri);
        intent.putExtra("com.drarevan.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE extra and no message, used when the worker gave no details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR carrying both the message and the file or key it concerns.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.drarevan.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevan.myapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.drarevan.myapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * This accessor and those below fall back to CacheItem.empty(), false, "" or a no-op when
     * currentMap is null, which happens after onDestroy.
     */
    public final CacheItem getCacheItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (currentMap != null) {
            return currentMap.isTracked(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * Marking maps onto the entry's downloaded flag, the same flag the downloader sets on
     * completion.
     */
    public final void setMarked(String uri, boolean marked) {
        if (currentMap != null) {
            currentMap.setDownloaded(uri, marked);
        }
    }

    public final void setProgress(String url, int percentage) {
        if (currentMap != null) {
            currentMap.setProgress(url, percentage);
        }
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(uri, state);
        }
    }

    public final String getFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    public final void setPosition(String uri, int ms) {
        if (currentMap != null) {
            currentMap.setPosition(uri, ms);
        }
    }

    public final void unloadCache(String filename) {
        // a pending save still reads the file's map through getMap(filename)
        if ((filename != null) && !filename.equals(pendingSaveFilename)) {
            registerMap(filename, null);
        }
        // Unloading the current file leaves a fresh, empty map with the listeners attached, so
        // later calls never write into the unloaded map. Clearing currentFilename makes SAVE_CACHE
        // and LOAD_CACHE without a filename do nothing.
        if ((filename != null) && filename.equals(currentFilename)) {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = statusBroadcaster;
            currentFilename = "";
        }
    }

    /**
     * Receivers are unregistered first, so replies to the save started below no longer reach this
     * instance. Resetting pendingSaveFilename keeps the duplicate guard in startSaver from
     * blocking that save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are detached to stop
        // it calling back into this destroyed service; a null currentMap makes the public
        // accessors return defaults.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader events. A download tagged with the current cache file, or one whose
     * URI the current map tracks, updates currentMap; a finished download for another file is also
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was current; a
            // null tag never matches.
            boolean isCurrentFile = (filename != null) && filename.equals(currentFilename);
            if ("com.drarevan.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // A download announced by the downloader is added to pendingUrls here without
                    // changing activeDownloadCount; adding an already pending URL changes nothing.
                    if (isCurrentFile || currentMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.drarevan.myapp.extra.TO_PATH");
                        currentMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(uri);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.drarevan.myapp.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.drarevan.myapp.extra.FROM_URI", uri);
                        intent2.putExtra("com.drarevan.myapp.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            if ("com.drarevan.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || currentMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.drarevan.myapp.extra.TO_PATH");
                        currentMap.setDownloaded(uri, true);
                        currentMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is sent after the entry is marked downloaded;
                        // if its creator has cancelled it, the exception is ignored and playback
                        // is skipped.
                        if (intent.getBooleanExtra(
                                "com.drarevan.myapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.drarevan.myapp.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Decided before the URI is removed from pendingUrls, because isPending
                        // would return false afterwards and the counter would not be lowered.
                        boolean decrement = isCurrentFile || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (decrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.drarevan.myapp.extra.TO_PATH");
                        // All three values must be non-empty. The downloader's extras are copied
                        // first, and then the cache filename, KEY and PATH extras the updater
                        // reads are set explicitly.
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (uri != null) && (!uri.isEmpty()) &&
                                (path != null) && (!path.isEmpty())) {
                            Intent updateIntent = new Intent("com.drarevan.myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.drarevan.myapp.extra.KEY", uri);
                            updateIntent.putExtra("com.drarevan.myapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }

                }
            } else if ("com.drarevan.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || currentMap.isTracked(uri)) {
                        long received = intent.getLongExtra("com.drarevan.myapp.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.drarevan.myapp.extra.TOTAL_BYTES", 0L);

                        String path = intent.getStringExtra("com.drarevan.myapp.extra.TO_PATH");
                        // The notification shows the last path segment, split on '/' or else '\\':
                        // "/files/cache/abc.mp3" gives "abc.mp3", and a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if ( pos < 0 ) {
                                pos = path.lastIndexOf('\\');
                            }
                            if ( pos >= 0 ) {
                                fileName = path.substring( pos + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        // Byte counts are cast to int for setProgress. If TOTAL_BYTES is missing,
                        // total is 0, and setProgress(0, 0, false) shows no bar.
                        Notification notification = getNotificationBuilder().setContentText(
                                fileName).setProgress(
                                (int) total, (int) received, false
                        ).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.drarevan.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || currentMap.isTracked(uri)) {
                        currentMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        boolean decrement = isCurrentFile || isPending(uri);
                        if (decrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.drarevan.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile || currentMap.isTracked(uri)) {
                        currentMap.setState(uri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is rebroadcast in the FILE extra of
                        // ERROR; otherwise broadcastError sends an ERROR with an empty FILE.
                        String message = intent.getStringExtra("com.drarevan.myapp.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.drarevan.myapp.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.drarevan.myapp.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = isCurrentFile || isPending(uri);
                        if (decrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A normal LOADED completes a load of the current file; a
     * LOADED with MERGE_AND_DELETE folds another file's map into the current one and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarevan.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra(
                            "com.drarevan.myapp.extra.MERGE_AND_DELETE",
                            false);
                    // Merge mode acts only for a file other than the current one whose map is
                    // registered; otherwise nothing changes and no LOADED is broadcast.
                    if (merge) {
                        boolean doneDeleting = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusBroadcaster;
                                // The loaded map receives the current map through mergeFrom,
                                // becomes current and is registered under currentFilename, so the
                                // current file now points at the combined map.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentFilename, currentMap);

                                // The merged file is looked up in the app's private files
                                // directory and deleted there; only a failed delete is reported.
                                File delFile = getFileStreamPath(filename);
                                final String path = delFile.getAbsolutePath();
                                if (delFile.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            if (!result) {
                                                broadcastErrorFor(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Recorded in preferences as not found, and its registry entry is
                                // dropped, so getMap no longer returns a map for it.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                doneDeleting = true;
                            }
                        }
                        if (doneDeleting) {
                            // Marking a change makes the next saveIfChanged write the combined map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Without merge, only the current file's LOADED reply is handled; a reply
                        // for any other name is ignored.
                        if (filename.equals(currentFilename)) {
                            // The registered map becomes current; if it differs from currentMap,
                            // currentMap is passed to its mergeFrom.
                            switchToFile(filename,true);
                            if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
                            // A finished load counts as a change, so hasUnsavedChanges stays true
                            // until the next SAVED reply.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.drarevan.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                // Only a reply for the pending load clears the marker and is reported; a reply for
                // any other name is ignored.
                if ((filename != null) && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            } else if ("com.drarevan.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.drarevan.myapp.extra.MERGE_AND_DELETE",
                        false);
                // In merge mode a missing file is only recorded in preferences; no error is
                // broadcast and pendingLoadFilename is left as it is.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            } else if ("com.drarevan.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.drarevan.myapp.extra.MERGE_AND_DELETE",
                        false);
                // Errors during a merge load are ignored; only an error for the pending normal
                // load is broadcast.
                if (!merge && (filename != null) && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the pending save only. Each of the three outcomes clears
     * pendingSaveFilename and then starts any queued load, so a load waiting on a save always gets
     * its turn.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarevan.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    // Taking the reply time as the save time makes hasUnsavedChanges false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.drarevan.myapp.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.drarevan.myapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent2);
                    pendingSaveFilename = "";
                    if ((queuedLoadFilename != null) &&
                            queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.drarevan.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";

                    if ((queuedLoadFilename != null) &&
                            queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.drarevan.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.drarevan.myapp.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if ((queuedLoadFilename != null) &&
                            queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to another cache file. Pending
     * bookkeeping is undone only for URLs still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarevan.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.drarevan.myapp.extra.PATH");
                    if (intent.getBooleanExtra("com.drarevan.myapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.drarevan.myapp.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A URL already settled by FileDownloaderReceiver is no longer pending, so the
                    // counter is lowered once. For example, a download started under "a" finishes
                    // while "b" is current: if b tracks the URL, the downloader receiver lowers
                    // the count and this branch only broadcasts; if not, this branch lowers it.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.drarevan.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.drarevan.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.drarevan.myapp.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the flag under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; apply writes it to disk in the background, and the in-memory value is updated
     * right away. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + filename,
                            true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag set by markNotFound, false when absent. The filename must be non-null; an
     * empty name gives false without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(
                        "notfound_" + filename, false);
            }
        }
        return result;
    }

}
