/*
 * Runs an Android service that keeps a map from audio URIs to locally cached files, starts
 * downloads into it, and has helper services load and save that map. Requests arrive through
 * onStartCommand or through the AudioCacheManager methods of a bound instance. Work goes out by
 * intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their
 * results come back as local broadcasts to four nested receivers. Those receivers update the
 * current map, the set of pending download keys and the activeDownloads counter, then re-broadcast
 * results under this service's own BROADCAST_ actions. A static registry keyed by map filename
 * lets other components look up the same AudioCacheMap, and the service stays in the foreground
 * from a download's start until the counter returns to zero.
 */
package com.calrovio.freeringtonemetalgearsolid;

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

/**
 * Most AudioCacheManager queries and updates are passed straight to cacheMap, the map currently
 * selected by currentFileName; the rest of the class keeps that map loaded, saved and filled.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles AudioCacheLoader results. A LOADED result has two modes: a merge-and-delete load,
     * which folds a side map into the current one and removes its file, and a plain load of the
     * current file, which makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results are matched by filename, so a result for a file other than the one in
            // progress is ignored.
            if ("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null or empty filename cannot be matched to any map, so the broadcast is
                // dropped.
                if (filename != null && filename.length() > 0) {
                    // This is either a map merge result or final map action.
                    if (intent.getBooleanExtra("com.calrovio.freeringtonemetalgearsolid.extra.MERGE_AND_DELETE", false)) {
                        // The loaded map is merged into the current one and its file is deleted.
                        boolean deleting = false;

                        // The current cache map is never merged into itself:
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loader must have registered the map under this filename; if it
                            // did not, getMap returns null, deleting stays false and nothing is
                            // broadcast.
                            AudioCacheMap mapToDelete = AudioCacheService.getMap(filename);

                            if (mapToDelete != null) {
                                if (mapToDelete != null) {
                                    // The loaded map is given this service's callbacks so that its
                                    // deletions and item state changes reach the broadcasts below.
                                    mapToDelete.deleteCallback = mapDeleteCallback;
                                    mapToDelete.statusListener = itemStatusListener;

                                    // merge is called on the loaded map with the current map as
                                    // its argument, and is skipped when both are the same instance
                                    // or no current map exists.
                                    if (mapToDelete != cacheMap && cacheMap != null) {
                                        mapToDelete.merge(cacheMap);
                                    }

                                    cacheMap = mapToDelete;
                                    // Registering under currentFileName makes the loaded map the
                                    // one saved to the current file; its own filename entry is
                                    // removed further down.
                                    AudioCacheService.registerMap(currentFileName, cacheMap);
                                }

                                // Delete the file:
                                File mapFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String mapPath = mapFile.getAbsolutePath();

                                // Do not delete a file that doesn't exist.
                                if (mapFile.exists()) {
                                    // The delete runs in the background and its result is not
                                    // used; the map has already been taken over at this point.
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // We don't need to do anything else.
                                        }
                                    }).execute(new String[]{mapPath});
                                }

                                // Remember that this file is gone, so it is not loaded again.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the merged map from the registered maps.
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Without this removal a later getMap for the merged filename
                                    // would still return the map that is now current.
                                    cacheMaps.remove(filename);
                                }

                                deleting = true;
                            }
                        }

                        // Only a completed merge counts as a change.
                        if (deleting) {
                            // Raising lastChangeTime above lastSaveTime makes hasChanged true, so
                            // the next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            // The broadcast names the merged side file, not currentFileName, so
                            // listeners can tell the merge from a normal load.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // With mergeCurrent true, selectCache merges the map in use before the
                        // load into the loaded map and then switches to it.
                        selectCache(filename, true);

                        // A load that was deferred for this same file is now done and must not run
                        // again after the next save.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // A fresh load counts as a change, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last so that loadFile can start a new load of the same file
                        // afterwards.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel only matters for the load in progress; cancels for older loads are
                // dropped.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A null filename falls through both branches below, since markNotFound ignores
                // null and the else branch checks for it.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A file-not-found result can also come from a merge-and-delete operation.
                if (intent.getBooleanExtra("com.calrovio.freeringtonemetalgearsolid.extra.MERGE_AND_DELETE", false)) {
                    // Marking the file lets isNotFound report it later, so it is not requested
                    // again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    // broadcastError carries an empty EXTRA_FILE, so listeners cannot tell which
                    // file failed.
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Merge-and-delete errors leave loadingFileName unchanged, because that field only
                // tracks plain loads.
                if (intent.getBooleanExtra("com.calrovio.freeringtonemetalgearsolid.extra.MERGE_AND_DELETE", false)) {
                    // Errors of a merge-and-delete load are ignored.
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each end the save in progress
     * and then start a load that was deferred in pendingFileName, so a pending load never runs
     * while its map is still being written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the save recorded by startSaving is handled; results for any other filename
                // are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // Once lastSaveTime reaches or passes lastChangeTime, hasChanged is false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing savingFileName lets startSaving accept the same filename again.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadFile also clears pendingFileName when it matches; the explicit reset
                        // below covers a load that loadFile skipped.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save does not update lastSaveTime, so hasChanged stays true and a
                // later saveIfChanged retries.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A failed save, too, leaves lastSaveTime alone, so the map is still seen as
                // changed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which arrive after a download made for another cache map
     * has been written into that map. Each of SAVED, CANCELLED and ERROR releases the key from the
     * pending set and the download counter, but only if this service counted it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the key and path under the com.example extra names that
                // FileDownloaderReceiver used when it started the updater.
                String key = intent.getStringExtra("com.example.freeringtonemetalgearsolid.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.freeringtonemetalgearsolid.extra.PATH");

                    // Autoplay extras arrive here because FileDownloaderReceiver copied the
                    // downloader's extras into the updater intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent whose target was cancelled throws
                                // CanceledException, and the exception is swallowed so the rest of
                                // the result is still processed.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // isPending is true only for keys added through addPending, that is, downloads
                    // this service started or saw start.
                    if (isPending(key)) {
                        // Remove key from pending list.
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                // The set is dropped when empty; addPending and isPending both
                                // handle a null set.
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Decrement, clamp, save and leave the foreground: this same sequence
                        // follows every finished, skipped, cancelled or failed download in the
                        // class.
                        activeDownloads--;

                        // The clamp keeps the counter from going negative, so the next download()
                        // increment starts from zero. When no downloads remain, a changed map is
                        // saved before stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // This download was not pending, so the active downloads
                        // counter is not decremented.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel for a key that is not pending is ignored entirely; nothing is
                // broadcast.
                String key = intent.getStringExtra("com.example.freeringtonemetalgearsolid.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove key from pending list.
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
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
            else if ("com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors are not re-broadcast; only the pending set and counter are
                // released.
                String key = intent.getStringExtra("com.example.freeringtonemetalgearsolid.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove key from pending list.
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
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
     * Handles FileDownloader broadcasts. Each result is applied to cacheMap when the download was
     * started for the current map, or when the current map already has the key. A download for any
     * other map is also forwarded to AudioCacheUpdater so that it is written into its own map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stores currentFileName under this extra, so a match means the download
            // belongs to the map that is current now.
            String downloaderCache = intent.getStringExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUDIO_CACHE_FILENAME");
            // A null extra counts as belonging to another map.
            boolean isDownloaderCurrent = ((downloaderCache != null) && downloaderCache.equals(currentFileName));

            // The action checks below are separate ifs, but an intent has only one action, so at
            // most one of them runs.
            if ("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                // Downloads started for another cache map are only handled
                // if the current map knows the key.
                if (key != null && key.length() > 0 &&
                        (isDownloaderCurrent || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // addPending is a set add, so a repeated DOWNLOADING broadcast for the same
                    // key is harmless and does not touch the counter.
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 &&
                        (isDownloaderCurrent || cacheMap.hasEntry(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The entry's flag is set to true together with the DOWNLOADED state;
                    // deleteCachedFile later resets both.
                    cacheMap.setFlag(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                // Sending the autoplay PendingIntent asks its target to play the
                                // file that has just been downloaded.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Computed before the key is removed below, because after removal isPending
                    // would return false.
                    boolean decrementDownloads = (isDownloaderCurrent || isPending(key));

                    if (pendingFiles != null) {
                        pendingFiles.remove(key);

                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    // Listeners are told about the download whether or not the counter is
                    // decremented.
                    broadcastDownloaded(key, path);

                    if (decrementDownloads) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache map is written to that map by the updater.
                if (!isDownloaderCurrent) {
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean canBroadcast = true;

                    // The updater needs the target map's filename, the URI and the file path; if
                    // any of them is null or empty, nothing is forwarded.
                    if (downloaderCache == null || (
                            downloaderCache.isEmpty() ||
                                    uri == null || uri.isEmpty() ||
                                    filename == null || filename.isEmpty()
                    )) {
                        canBroadcast = false;
                    }

                    if (canBroadcast) {
                        Intent loaderIntent = new Intent(
                                "com.example.freeringtonemetalgearsolid.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );

                        // Pass the downloader's extras on as well:
                        if (intent != null) {
                            // The downloader's extras, including any autoplay ones, are copied
                            // first; the three extras put afterwards then override any entries
                            // with the same names.
                            loaderIntent.putExtras(intent.getExtras());
                        }

                        loaderIntent.putExtra("com.example.freeringtonemetalgearsolid.extra.AUDIO_CACHE_FILENAME", downloaderCache);
                        loaderIntent.putExtra("com.example.freeringtonemetalgearsolid.extra.KEY", uri);
                        loaderIntent.putExtra("com.example.freeringtonemetalgearsolid.extra.PATH", filename);

                        // The updater is started as a foreground service, so it can run even when
                        // the app is in the background.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                loaderIntent
                        );
                    }
                }
            }

            if ("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 &&
                        (isDownloaderCurrent || cacheMap.hasEntry(key))) {
                    // Both sizes default to 0 when the downloader leaves them out.
                    long byteCount = intent.getLongExtra("com.example.freeringtonemetalgearsolid.extra.PROGRESS_BYTES", 0L);
                    long maxBytes = intent.getLongExtra("com.example.freeringtonemetalgearsolid.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Show only the part of the path after the last slash,
                    // or after the last backslash if there is none.
                    if (path == null) {
                        path = "";
                    }
                    else {
                        // For example, "/a/b/song.mp3" becomes "song.mp3" and "C:\x\tone.ogg"
                        // becomes "tone.ogg"; a name with no separator is left unchanged.
                        int start = path.lastIndexOf('/');

                        if (start < 0) {
                            start = path.lastIndexOf('\\');
                        }

                        if (start >= 0) {
                            path = path.substring(start + 1);
                        }
                    }

                    // The shared builder is reused and posted under the same id that download()
                    // passes to startForeground, so progress replaces the foreground notification
                    // in place rather than adding another one.
                    Notification notification = getNotificationBuilder().
                            setContentText(path).
                            setProgress((int) maxBytes,
                                    (int) byteCount,
                                    false).
                            build();

                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            }

            if ("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 &&
                        (isDownloaderCurrent || cacheMap.hasEntry(key))) {
                    // The state is set for any key that passes the check above, but the counter
                    // below is only released for downloads this service counted.
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    // Downloads of another cache are only counted if they are pending here.
                    if (isDownloaderCurrent || isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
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
            // Download errors only; AudioCacheUpdater errors are handled elsewhere.
            if ("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 &&
                        (isDownloaderCurrent || cacheMap.hasEntry(key))) {
                    // The map state is set before the broadcast, so a listener that queries the
                    // item already sees ERROR.
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A downloader message is passed on together with the key; otherwise listeners
                    // get the generic error with an empty file.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Downloads of another cache are only counted if they are pending here.
                    if (isDownloaderCurrent || isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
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
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but do
     * nothing.
     */
    public static final String ACTION_START =
            "com.example.freeringtonemetalgearsolid.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
            "com.example.freeringtonemetalgearsolid.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.example.freeringtonemetalgearsolid.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.example.freeringtonemetalgearsolid.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.calrovio.freeringtonemetalgearsolid.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.calrovio.freeringtonemetalgearsolid.AudioCache.action.DELETE";
    /**
     * Local broadcasts this service sends through broadcastManager to report cache events.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.freeringtonemetalgearsolid.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra keys used in the intents this service sends and in the ones it reads.
     */
    public static final String EXTRA_STATUS =
            "com.example.freeringtonemetalgearsolid.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.freeringtonemetalgearsolid.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "com.calrovio.freeringtonemetalgearsolid.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.example.freeringtonemetalgearsolid.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.example.freeringtonemetalgearsolid.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.freeringtonemetalgearsolid.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY =
            "com.calrovio.freeringtonemetalgearsolid.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.calrovio.freeringtonemetalgearsolid.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE =
            "com.example.freeringtonemetalgearsolid.extra.OVERWRITE";
    public static final String EXTRA_FILE =
            "com.example.freeringtonemetalgearsolid.extra.FILE";
    public static final String EXTRA_FILENAME =
            "com.calrovio.freeringtonemetalgearsolid.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.freeringtonemetalgearsolid.extra.ONLY_IF_CHANGED";
    /**
     * SharedPreferences key prefix; the key for a file is this prefix followed by the filename.
     */
    private static final String PROPERTY_NOT_FOUND = "notfound_";
    /**
     * Name of the private SharedPreferences file that holds the not-found marks.
     */
    private static final String PROPERTIES_CACHE_SERVICE = "AudioCacheService";
    /**
     * Static, so the registry lives as long as the process, even after this service is destroyed;
     * registerMap creates it on first use as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Built once by getNotificationBuilder; progress updates change the same builder and post it
     * again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Incremented once per accepted download() call and decremented when a counted download
     * finishes, is skipped, cancelled or fails; reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last map change; compared with lastSaveTime by hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Filename of the load in progress, or "" when none; onCreate sets it to "", and it is used
     * both to skip duplicate loads and to match loader results.
     */
    private String loadingFileName;
    /**
     * Filename of the save in progress, or "" when none; results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * A load that waits for the current save to end; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * Keys of downloads in flight; null rather than empty when no key remains.
     */
    private Set<String> pendingFiles;
    /**
     * Filename of the map held in cacheMap; while it is "", startSaving ignores saves and
     * saveIfChanged does nothing.
     */
    String currentFileName = "";
    /**
     * When non-null, this listener is called after each STATUS_CHANGE broadcast with the same file
     * and state.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Turns the result of a file deletion made by a map into either a DELETED broadcast or a
     * per-file error with a readable message.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(
                String filename,
                String path,
                boolean wasDeleted
        ) {
            if (wasDeleted) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorFor(
                        filename,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };
    /**
     * The map that delegates, downloads and saves act on; selectCache and merge loads replace it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
    /**
     * Attached to every map that becomes current, so that any item state change marks the map for
     * saving and is broadcast.
     */
    private AudioCacheManager.StatusListener itemStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            // Mark the map as changed so that it gets saved.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();

            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name, so a receiver can turn it back with
            // CacheItem.CacheState.valueOf.
            statusIntent.putExtra(EXTRA_STATUS, state.name());
            statusIntent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };
    /**
     * Set in onCreate; every broadcast helper and receiver registration needs it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored, so the registry never
     * holds an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The filename must not be null, since its length is read straight away; an empty name always
     * gives false. The result is true only after markNotFound has stored the flag for that name.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        // Check whether the map file has been marked as not found:
        int filenameLength = filename.length();

        if (filenameLength > 0) {
            SharedPreferences storedData =
                    context.getSharedPreferences(
                            PROPERTIES_CACHE_SERVICE,
                            Context.MODE_PRIVATE
                    );

            if (storedData != null) {
                String notFoundKey = PROPERTY_NOT_FOUND + filename;

                result = storedData.getBoolean(notFoundKey, false);
            }
        }

        return result;
    }

    /**
     * apply() writes the flag in the background, but later reads through the same
     * SharedPreferences see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences storedData =
                    context.getSharedPreferences(
                            PROPERTIES_CACHE_SERVICE,
                            Context.MODE_PRIVATE
                    );

            if (storedData != null) {
                SharedPreferences.Editor editor = storedData.edit();

                if (editor != null) {
                    String notFoundKey = PROPERTY_NOT_FOUND + filename;

                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, a change at time 2000 after a save at time 1500 makes this true; a save that
     * completes at 2500 makes it false again.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The current map is saved under currentFileName, so nothing is written while currentFileName
     * is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * A second request for the file already being saved is dropped. A request for a different file
     * replaces savingFileName, and from then on only results for the new file are matched.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(
                    this,
                    AudioCacheSaver.class
            );

            // The saver looks the map up by its filename.
            registerMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;

            // startForegroundService lets the saver run even when the app is in the background.
            ContextCompat.startForegroundService(
                    this,
                    saveIntent
            );
        }
    }

    /**
     * Each delegate checks cacheMap for null because onDestroy sets it to null while bound clients
     * may still call in.
     */
    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final boolean hasEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(uri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    /**
     * Returns "" rather than null when no map is selected.
     */
    @Override
    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is selected.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * A plain request: the cached copy is kept if its file exists, and nothing is played
     * afterwards.
     */
    @Override
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * A true result means the request was accepted, not that the file is gone: the actual deletion
     * is reported later through a DELETED or error broadcast. An entry with an empty path also
     * returns true without any change.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        // Returns false for a null or empty URI, or when there is no current map. Any cached entry
        // returns true.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);

                if (path != null && path.length() > 0) {
                    File audioFile = new File(path);

                    if (audioFile.exists()) {
                        AsyncFileDeleter.DeleteResultListener
                                deleteResultListener =
                                new AsyncFileDeleter.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean wasDeleted) {
                                        // On success the entry is reset to not flagged and READY,
                                        // so a later download() fetches it again instead of
                                        // reporting it cached.
                                        if (wasDeleted) {
                                            cacheMap.setFlag(uri, false);
                                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        }
                                        else {
                                            broadcastErrorFor(
                                                    uri,
                                                    getString(R.string.unable_to_delete_file, path)
                                            );
                                        }
                                    }
                                };

                        AsyncFileDeleter
                                asyncDeleter =
                                new AsyncFileDeleter(deleteResultListener);

                        asyncDeleter.execute(
                                new String[]{
                                        path
                                }
                        );

                        return true;
                    }
                    else {
                        // The file is already gone; only the map entry is reset.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        return true;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * A key already pending returns true without touching the counter. Otherwise the counter goes
     * up and the service enters the foreground; the call then either reports a cached file, starts
     * FileDownloader, or undoes the increment and returns false when there is no map, no URI or no
     * network.
     */
    @Override
    public final boolean download(
            String uri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        if (isPending(uri)) {
            // Already being downloaded.
            return true;
        }

        Notification notification = getNotificationBuilder().
                setContentText("").
                build();

        ++activeDownloads;
        // Entering the foreground before any check means every path below that starts no download
        // must undo the increment.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // overwrite true skips this check, so a cached entry is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                // Only download again if the cached file is missing.
                String path = cacheMap.getPath(uri);
                File checkFile = new File(path);

                // If the entry is marked cached but its file is missing, the code falls through
                // and downloads it again.
                if (checkFile.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);

                    Intent alreadyInCacheIntent = new Intent();

                    alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, uri);
                    alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);

                    // Nothing is downloaded, so the download counter goes back down.
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                    return true;
                }
            }

            // Without a network the call falls through to the undo at the end and returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                File mapDirectory = new File(cacheMap.getDirectory());

                // The result is ignored because mkdirs also returns false when the directory
                // already exists.
                mapDirectory.mkdirs();

                // The path is allocated and stored before the downloader starts, so getPath
                // already returns the target while the download runs.
                String path = cacheMap.allocatePath(uri);

                cacheMap.setPath(uri, path);

                Intent downloadIntent = new Intent(
                        this,
                        FileDownloader.class
                );

                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares this against currentFileName to tell whether the
                // result belongs to the current map.
                downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                // An HTML response is never an audio file.
                unacceptableMimeTypes.add("text/html");
                // The downloader gets an accepted-types header together with a list of rejected
                // MIME types.
                downloadIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes
                );
                // A plain startService is enough here because this service has already entered the
                // foreground above.
                startService(downloadIntent);
                // Added after the downloader starts, so that a repeated download() for the same
                // URI returns at the pending check instead of counting it twice.
                addPending(uri);
                return true;
            }
        }

        // Nothing is downloaded, so the download counter goes back down.
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }

        return false;
    }

    /**
     * The builder is created on first use with the channel from onCreate; setOnlyAlertOnce and an
     * ongoing flag keep frequent progress updates silent and stop the user from dismissing the
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    AUDIO_CACHE_CHANNEL_ID
            ).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }

        pendingFiles.add(key);
    }

    /**
     * Null-safe on both the set and the key, so a null URI never counts as pending.
     */
    final boolean isPending(String key) {
        return (pendingFiles != null && key != null && pendingFiles.contains(key));
    }

    /**
     * If no map is registered under filename, an empty one is created, registered and filled by
     * starting a load; otherwise the registered map gets this service's callbacks and, with
     * mergeCurrent, the map in use is merged into it. Either way currentFileName becomes filename.
     * For example, selecting "b" while "a" is current switches both cacheMap and currentFileName
     * to "b".
     */
    final void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap existingMap = getMap(filename);

        if (existingMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);

            cacheMap.statusListener = itemStatusListener;
            registerMap(filename, cacheMap);
            // The new empty map is registered before the load starts, so a registered map exists
            // under this name once loading begins.
            loadFile(filename);
        }
        else {
            existingMap.deleteCallback = mapDeleteCallback;
            existingMap.statusListener = itemStatusListener;

            // Merging a map into itself is avoided by the identity check.
            if (mergeCurrent && cacheMap != null && existingMap != cacheMap) {
                existingMap.merge(cacheMap);
            }

            cacheMap = existingMap;
        }

        currentFileName = filename;
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT and the given names as
     * extras; they need broadcastManager, so they work only after onCreate.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    // Generic error that is not tied to a file.
    final void broadcastError() {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Used when a file or map entry could not be deleted; text is a readable message and fileName
     * identifies the entry.
     */
    final void broadcastErrorFor(String fileName, String text) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, text);
        errorIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastDownloaded(String fileName, String toPath) {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is sent under EXTRA_FROM_URI even though the parameter is named fileName;
        // callers pass the URI.
        downloadedIntent.putExtra(EXTRA_FROM_URI, fileName);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * A load already running for the same filename is not started twice. loadingFileName is set
     * before the loader starts so that its LOADED result matches, and a deferred load for this
     * file is cleared because it is now running.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(
                    this,
                    AudioCacheLoader.class
            );

            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(loadIntent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since every receiver registration below uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because download() calls NetworkChecker.isAvailable().
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0 and later require a notification channel before the foreground notification
        // can be shown; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            AudioCacheService.AUDIO_CACHE_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );

            notificationChannel.
                    setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.
                    setShowBadge(false);
            notificationChannel.
                    enableLights(false);
            notificationChannel.
                    enableVibration(false);

            notificationManager.createNotificationChannel(
                    notificationChannel
            );
        }

        // The field initialiser already gives a map, so this only replaces a null map or the
        // shared EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }

        cacheMap.statusListener = itemStatusListener;

        // Each receiver is registered at most once; the null checks stop a second registration,
        // and onDestroy sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.DOWNLOADED"
            );

            downloaderFilter.addAction("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        downloaderFilter
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter(
                    "com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.SAVED"
            );

            savedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        savedFilter
                );
                // Any save recorded before registration would never be matched, so the name starts
                // empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter(
                    "com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.LOADED"
            );

            loadedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        loadedFilter
                );
                // Likewise, loading starts from an idle state once the loader receiver listens.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter(
                    "com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.SAVED"
            );

            savedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        savedFilter
                );
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first so that no late broadcast changes state while the service
     * shuts down.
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

        // This save runs after the saver receiver is unregistered, so its completion is no longer
        // handled here.
        saveIfChanged();

        // The map may outlive this service in the static registry, so its callbacks into the
        // service are removed.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        // After this, the delegate methods return their default values.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without a null check; with START_NOT_STICKY the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do; the service only needs to be running.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without a filename the current file is used; if both are empty, saveFile gets an
            // empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            boolean checkIfSaveNeeded = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With EXTRA_ONLY_IF_CHANGED true the save is skipped while hasChanged is false;
            // without it the map is always saved.
            if (!checkIfSaveNeeded || hasChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // As for saving, a missing filename falls back to the current file, and an empty
            // result makes loadFile do nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(
                    EXTRA_OVERWRITE,
                    false
            );
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent player = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

            // The boolean result is dropped; failures show up only as broadcasts or through the
            // map state.
            download(uri, overwrite, autoplay, player);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            // The result is dropped here as well; the outcome arrives later as a DELETED or error
            // broadcast.
            deleteCachedFile(uri);
        }

        // The service is not restarted after being killed; clients send a new command to start it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Shared by the notification channel created in onCreate and the builder, so both must use
     * this same value.
     */
    public static final String AUDIO_CACHE_CHANNEL_ID =
            "audio_cache";

}
