/*
 * Keeps one in-memory map of downloaded audio items, the current cache named by currentKey, and
 * runs downloads, deletions, loads and saves by starting other services and reacting to their
 * local broadcasts. Requests come in as start intents or through the bound AudioCacheApi methods.
 * Downloads go to FileDownloader, and its broadcasts update item state in the current map and are
 * passed on as AudioCache broadcasts. Loads and saves go to AudioCacheLoader and AudioCacheSaver,
 * with loadingFileName and savingFileName holding the one name in flight for each, and a static
 * registry holding maps by file name. A counter of running downloads keeps the service in the
 * foreground, and when it drops to zero the cache is saved if it changed after the last confirmed
 * save.
 */
package com.daldanor.hm;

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

import com.daldanor.hm.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service and AudioCacheApi in one object. onCreate must run before any handler, because that is
 * where localBroadcastManager, the notification channel and all four receivers are set up.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Size argument passed to every AudioCacheMap this service creates. getDefaultCacheSize also
     * exposes it.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it is shared by every instance of the service. It stays null until the first
     * registerCache call with a non-empty name creates it, so every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File name of the current cache. While it is empty, switchToCache merges the unnamed map into
     * the map it switches to, and saves under this key do nothing.
     */
    private String currentKey = "";
    /**
     * Name of the save in flight, or empty when none is running. saveCache will not start a second
     * save for the same name, and saver replies that name anything else are ignored.
     */
    private String savingFileName;
    /**
     * Name to load once the running save ends. Each saver end handler loads it and then clears it,
     * and loadCache also clears it when it starts that same name.
     */
    private String pendingKey = "";
    /**
     * Name of the load in flight, or empty. Loader replies for other names are ignored, except
     * merge-and-delete replies.
     */
    private String loadingFileName;
    private AudioCacheMap currentCache;
    /**
     * URIs of downloads this service started or saw begin. Every removal resets the set to null
     * once it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it, each end event lowers it, and it is clamped at zero, where the foreground ends.
     */
    private int foregroundCount;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the most recent save was started. It becomes lastSaveTime only when that save's SAVED
     * reply arrives.
     */
    private long saveStartTime;
    /**
     * Optional second receiver of every status change, called after the local broadcast has been
     * sent. Null means there is none.
     */
    private StatusListener externalStatusListener;

    /**
     * Attached to every map this service creates or adopts. It turns a map's own file deletions
     * into a DELETED broadcast on success or an ERROR broadcast on failure.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean result)
        {
            if(result)
            {
                broadcastDeleted(fromUri, path);
            }
            else
            {
                // The path is formatted into the string resource, so the receiver gets a readable
                // message for the failed file.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every item state change in an attached map stamps lastChangeTime, which hasUnsavedChanges
     * compares against the last save. The change is then broadcast as STATUS_CHANGE, carrying the
     * state's enum name.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, State newState)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.daldanor.hm.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers must turn it back with
            // State.valueOf.
            intent.putExtra("com.daldanor.hm.extra.STATUS", newState.name());
            intent.putExtra("com.daldanor.hm.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(intent);

            if(externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(fromUri, newState);
            }
        }
    };

    /**
     * Gives the service a map before onCreate runs. That map has only the delete listener;
     * onCreate attaches the status listener, and it builds a fresh map only if this one is null or
     * the shared emptyCache.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service, so clients call the
        // AudioCacheApi methods directly on it.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the id
        // used in getNotificationBuilder, or the download notification has no channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(currentCache == null || currentCache == AudioCacheMap.emptyCache)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
        }

        // Attached here, after localBroadcastManager is set, because the listener's callback sends
        // broadcasts through it.
        currentCache.statusListener = cacheStatusListener;

        IntentFilter intentFilter;

        // Each receiver is created and registered only while its field is null, so onCreate never
        // registers one twice. onDestroy unregisters them and sets the fields back to null.
        if(downloaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.daldanor.hm.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.daldanor.hm.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.daldanor.hm.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.daldanor.hm.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.daldanor.hm.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null)
        {
            intentFilter = new IntentFilter("com.daldanor.hm.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // An empty name matches no saver reply and blocks no new save.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.daldanor.hm.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.daldanor.hm.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if(updaterReceiver == null)
        {
            intentFilter = new IntentFilter("com.daldanor.hm.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.daldanor.hm.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no file
        // name is given, DOWNLOAD and DELETE act on the current map, and any other action does
        // nothing.
        String action = intent.getAction();

        // START and SET_ITEM need no further work here
        if(action.equals("com.daldanor.hm.AudioCache.action.START") == false)
        {
            if(action.equals("com.daldanor.hm.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                // If neither an extra nor currentKey gives a name, fileName stays null or empty,
                // and saveCache then returns without starting a save.
                if((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0)
                {
                    fileName = currentKey;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.daldanor.hm.extra.ONLY_IF_CHANGED", false);

                // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the
                // last confirmed save. Without it, the save always starts.
                if(onlyIfChanged == false || hasUnsavedChanges())
                {
                    this.saveCacheFor(fileName);
                }
            }
            else if(action.equals("com.daldanor.hm.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                if((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0)
                {
                    fileName = currentKey;
                }

                // loadCache ignores an empty name and a name that is already loading.
                this.loadCache(fileName);
            }
            else if(action.equals("com.daldanor.hm.AudioCache.action.SET_ITEM") == false)
            {
                if(action.equals("com.daldanor.hm.AudioCache.action.DOWNLOAD"))
                {
                    String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.daldanor.hm.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.daldanor.hm.extra.AUTOPLAY", false);
                    // Optional. It is passed on to FileDownloader only when present.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldanor.hm.extra.AUTOPLAY_INTENT");

                    this.downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
                }
                else if(action.equals("com.daldanor.hm.AudioCache.action.DELETE"))
                {
                    String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                    this.deleteCachedItem(fromUri);
                }
            }
        }

        // The system will not recreate the service after killing it unless new start intents are
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The receivers are removed before the final save below. This instance therefore never
        // hears that save's reply.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves currentCache under currentKey, so it must run before currentCache is set to null
        // below.
        this.saveIfChanged();

        if(currentCache != null)
        {
            // The map can outlive the service in the static registry, so its listeners are
            // detached to stop callbacks into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present has no effect.
     */
    private void addPending(String fromUri)
    {
        if(this.pendingDownloads == null)
        {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Every call raises the counter, even when the service is already in the foreground.
     * startForeground with the same id then just replaces the notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Ignores a null or empty name. A null map removes the entry, because ConcurrentHashMap does
     * not accept null values. For example, registerCache("a", null) after registerCache("a", m)
     * leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if(cacheRegistry != null)
            {
                if(cache != null)
                {
                    cacheRegistry.put(filename, cache);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(filename);
        }

        return null;
    }

    /**
     * False for a null URI and whenever the set is null, which is how an empty set is stored.
     */
    final boolean isPending(String fromUri)
    {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Both values are wall-clock millis. A change at 1000 followed by a save started at 1500 and
     * confirmed counts as saved; a further change at 1600 counts as unsaved again. Only a SAVED
     * reply for the name in savingFileName moves lastSaveTime, to the time that save started.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentKey. If currentKey is empty, saveCache does nothing, lastSaveTime does
     * not move, and the cache stays marked as unsaved.
     */
    private void saveIfChanged()
    {
        if(this.hasUnsavedChanges())
        {
            this.saveCache(currentKey, currentCache);
        }
    }

    /**
     * Sent when downloadItem finds the item cached with its file on disk, and so starts no
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldanor.hm.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldanor.hm.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
        intent.putExtra("com.daldanor.hm.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a loader, saver or
     * downloader reply has no message to pass on.
     */
    void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures and for download errors that carry a message. FILE holds the URI
     * the error concerns.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.daldanor.hm.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled loads and for cancelled saves, so FILENAME alone tells which file it
     * was.
     */
    void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.daldanor.hm.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in the private preferences, under a key such as "notfound_a.cache" for "a.cache",
     * that the file cannot be merged. mergeAndDelete then never starts a loader for that name
     * again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands the load to AudioCacheLoader. loadingFileName is set before the service starts,
     * because replies are accepted only when they name it. A second call for a name already
     * loading starts nothing.
     */
    final void loadCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && fileName.equals(loadingFileName) == false)
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            // The pending name is now loading, so the saver handlers must not start it again.
            if(fileName.equals(pendingKey))
            {
                pendingKey = "";
            }
        }
    }

    /**
     * Requires a non-empty name, a map, and no save already running for that name. The intent
     * carries only the file name, so the map is first placed in the registry under that name.
     */
    private void saveCache(String fileName, AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0 && cache != null && fileName.equals(savingFileName) == false)
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            intent.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

            savingFileName = fileName;
            // Stamped when the save starts, not when it finishes. A change made during the save is
            // therefore newer than the eventual lastSaveTime.
            saveStartTime = System.currentTimeMillis();

            // From API 26, a service started from the background must be started this way.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    private void saveCacheFor(String fileName)
    {
        saveCache(fileName, currentCache);
    }

    /**
     * If no map is registered for the name, a new empty map is created, registered and made
     * current, and a load of the file is started. Otherwise the registered map is adopted with
     * this service's listeners. With reload set, the current map's items are merged into it, as
     * long as it is a different object.
     */
    private void switchCache(String filename, boolean reload)
    {
        AudioCacheMap newCache = getCache(filename);

        if(newCache == null)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCache(filename, currentCache);

            loadCache(filename);
        }
        else
        {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = cacheStatusListener;

            if(reload && currentCache != null && newCache != currentCache)
            {
                newCache.mergeFrom(currentCache);
            }

            currentCache = newCache;
        }

        // Set in both branches. A load started above therefore replies with a name equal to
        // currentKey, and that reply takes the branch that adopts the loaded map.
        currentKey = filename;
    }

    /**
     * Does nothing for an empty name or for the name already current. A named old cache is
     * registered and saved under its old name before switching, with no merge. An unnamed old
     * cache is merged into the target instead.
     */
    public void switchToCache(String filename)
    {
        if(filename.length() > 0)
        {
            if(currentCache != null)
            {
                if(filename.equals(currentKey) == false)
                {
                    String oldKey = currentKey;

                    if(oldKey != null && oldKey.length() > 0)
                    {
                        registerCache(oldKey, currentCache);
                        // Runs while currentCache is still the old map, because saveCacheFor saves
                        // currentCache. Switching first would save the new map under the old name.
                        saveCacheFor(oldKey);

                        switchCache(filename, false);
                    }
                    else
                    {
                        switchCache(filename, true);
                    }
                }
            }
            else
            {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Starts a loader with MERGE_AND_DELETE for a file other than the current one, unless the
     * preferences mark it as not found. AudioCacheLoaderReceiver finishes the merge when the reply
     * arrives.
     */
    public void mergeAndDelete(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notFound = false;

            if(filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if(prefs != null)
                {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if(notFound == false && filename.equals(currentKey) == false)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.daldanor.hm.extra.FILENAME", filename);
                intent.putExtra("com.daldanor.hm.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Reads the key from the map itself rather than from the currentKey field. It returns "" only
     * when there is no map.
     */
    public String getCurrentKey()
    {
        if(currentCache != null)
        {
            return currentCache.getKey();
        }

        return "";
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, the URI is empty, or
     * NetworkChecker reports no connection.
     */
    @Override
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(this.isPending(fromUri))
        {
            return true;
        }

        if(currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // A cached item whose file has gone missing falls through and is downloaded again.
            if(overwrite == false && currentCache.isCached(fromUri))
            {
                String path = currentCache.getItemPath(fromUri);
                File file = new File(path);

                if(file.exists())
                {
                    currentCache.setState(fromUri, State.READY);

                    this.broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            if(NetworkChecker.isConnected())
            {
                // The notification is shown and the count raised only for a download that starts,
                // so its end event lowers the count again.
                Notification notification = this.getNotificationBuilder().setContentText("").build();

                this.showForegroundNotification(notification);

                currentCache.setState(fromUri, State.QUEUED);

                // The map's key is used as the directory path, and it is created before the
                // downloader writes into it.
                File dirPath = new File(currentCache.getKey());

                dirPath.mkdirs();

                // The temp path is stored in the map before the download starts, so getTempPath
                // already answers for a queued item.
                String tempPath = currentCache.createTempPath(fromUri);

                currentCache.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
                // TO_PATH is the item's final path. The caller's overwrite only decides above
                // whether an existing file is reused; the downloader is always told false.
                intent.putExtra("com.daldanor.hm.extra.TO_PATH", currentCache.getItemPath(fromUri));
                intent.putExtra("com.daldanor.hm.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.daldanor.hm.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it belongs to. Replies are checked against
                // currentKey, so a download that finishes after a switch can be routed to
                // AudioCacheUpdater.
                intent.putExtra("com.daldanor.hm.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.daldanor.hm.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null)
                {
                    intent.putExtra("com.daldanor.hm.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.daldanor.hm.extra.OVERWRITE", false);

                // Sent to the downloader as a list of unacceptable response types for this
                // download.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.daldanor.hm.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Built once and reused by every download. Each use sets its own content text, which is why
     * the start notification clears the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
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
     * Starts a download with no overwrite and no autoplay.
     */
    public boolean downloadItem(String fromUri)
    {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It just asks FileDownloader to cancel;
     * the item's state changes when the CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        if(currentCache != null)
        {
            if(fromUri != null && fromUri.length() > 0)
            {
                State state = currentCache.getState(fromUri);

                if(state == State.QUEUED || state == State.DOWNLOADING)
                {
                    Intent intent = new Intent("com.daldanor.hm.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
                    intent.putExtra("com.daldanor.hm.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.daldanor.hm.extra.AUDIO_CACHE_FILENAME", currentKey);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Requires a map, a non-empty URI, and NetworkChecker reporting a connection. Returns true
     * whenever the item is cached, even if the path is empty or the later deletion fails;
     * otherwise returns false.
     */
    @Override
    public boolean deleteCachedItem(String fromUri)
    {
        if(currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isConnected())
        {
            if(currentCache.isCached(fromUri))
            {
                final String path = currentCache.getItemPath(fromUri);

                if(path != null && path.length() > 0)
                {
                    // The deletion runs asynchronously, and the flag and state change only when
                    // it reports success.
                    File file = new File(path);

                    if(file.exists())
                    {
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onDeleteResult(boolean result)
                            {
                                if(result)
                                {
                                    currentCache.setFlag(fromUri, false);
                                    currentCache.setState(fromUri, State.READY);

                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        new FileDeleteTask(deleteCallback).execute(path);
                    }
                    else
                    {
                        // With no file on disk, the flag and state are reset at once and no
                        // DELETED broadcast is sent.
                        currentCache.setFlag(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.State.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * This and the getters and setters below delegate to the current map. Without a map, the
     * getters return an empty item, false or "", and the setters do nothing.
     */
    @Override
    public CacheItem getCacheItem(String fromUri)
    {
        if(currentCache != null)
        {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        if(currentCache != null)
        {
            return currentCache.contains(fromUri);
        }

        return false;
    }

    @Override
    public boolean isCached(String fromUri)
    {
        if(currentCache != null)
        {
            return currentCache.isCached(fromUri);
        }

        return false;
    }

    @Override
    public String getItemPath(String fromUri)
    {
        if(currentCache != null)
        {
            return currentCache.getItemPath(fromUri);
        }

        return "";
    }

    @Override
    public String getTempPath(String fromUri)
    {
        if(currentCache != null)
        {
            return currentCache.getTempPath(fromUri);
        }

        return "";
    }

    @Override
    public void setItemProgress(String fromUri, int progress)
    {
        if(currentCache != null)
        {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgressState(String fromUri, int progress, State state)
    {
        if(currentCache != null)
        {
            currentCache.setProgress(fromUri, progress, state);
        }
    }

    @Override
    public void setItemState(String fromUri, State state)
    {
        if(currentCache != null)
        {
            currentCache.setState(fromUri, state);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean isCached)
    {
        if(currentCache != null)
        {
            currentCache.setFlag(fromUri, isCached);
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A normal reply counts only if it names
     * loadingFileName or currentKey. A merge-and-delete reply is recognised by its extra instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.daldanor.hm.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                if(fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.daldanor.hm.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDelete)
                    {
                        // A merge never targets the current file. The map loaded for the merged
                        // file comes from the registry; if none is found, the reply is dropped.
                        AudioCacheMap cacheToRemove = fileName.equals(currentKey) ? null : getCache(fileName);

                        if(cacheToRemove != null)
                        {
                            cacheToRemove.deleteListener = cacheDeleteListener;
                            cacheToRemove.statusListener = cacheStatusListener;

                            if(cacheToRemove != currentCache && currentCache != null)
                            {
                                // The current map's items go into the loaded map, which then
                                // replaces currentCache and is registered under currentKey. The
                                // merged file's own name drops out below.
                                cacheToRemove.mergeFrom(currentCache);
                            }

                            currentCache = cacheToRemove;

                            registerCache(currentKey, currentCache);

                            // The merged cache file sits in the app's private files directory. It
                            // is deleted in the background, and the outcome is ignored.
                            File cacheFile = getFileStreamPath(fileName);

                            String filePath = cacheFile.getAbsolutePath();

                            if(cacheFile.exists())
                            {
                                FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleteResult(boolean result)
                                    {
                                        // the result is not needed here
                                    }
                                };

                                new FileDeleteTask(deleteCallback).execute(filePath);
                            }

                            // Marking the file as not found and removing it from the registry
                            // stops a later mergeAndDelete from merging the same file again.
                            markNotFound(AudioCacheService.this, fileName);

                            if(cacheRegistry != null)
                            {
                                cacheRegistry.remove(fileName);
                            }

                            // The merged map has not been written yet, so stamping the change
                            // makes the next saveIfChanged save it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentKey))
                    {
                        // With reload, the registered map for this name is adopted, and the items
                        // gathered while loading are merged into it when it is a different object.
                        AudioCacheService.this.switchCache(fileName, true);

                        if(fileName.equals(pendingKey))
                        {
                            pendingKey = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                    else if(fileName.equals(loadingFileName))
                    {
                        // A load for another name has ended too; its map is in the registry.
                        loadingFileName = "";
                    }
                }
            }
            else if("com.daldanor.hm.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                // A cancel for any name other than the one loading is ignored.
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if("com.daldanor.hm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.daldanor.hm.extra.MERGE_AND_DELETE", false);

                // A missing merge file is only recorded, so later mergeAndDelete calls skip it. No
                // error is broadcast.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if("com.daldanor.hm.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.daldanor.hm.extra.MERGE_AND_DELETE", false);

                // Errors in a merge load are dropped without any broadcast.
                if(mergeAndDelete == false)
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only replies naming savingFileName count. Each of the
     * three outcomes clears savingFileName and then starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.daldanor.hm.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    // The save counts from its start, so a change made while it ran stays unsaved.
                    lastSaveTime = saveStartTime;

                    Intent internalIntent = new Intent();

                    // The saver's confirmation is passed on under the AudioCache action, so
                    // listeners need only this service's actions.
                    internalIntent.setAction("com.daldanor.hm.AudioCache.broadcast.SAVED");
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    internalIntent.putExtra("com.daldanor.hm.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(internalIntent);

                    savingFileName = "";

                    if(pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);

                        pendingKey = "";
                    }
                }
            }
            else if("com.daldanor.hm.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    // lastSaveTime stays unchanged, so the changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if(pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);

                        pendingKey = "";
                    }
                }
            }
            else if("com.daldanor.hm.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldanor.hm.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    if(pendingKey != null && pendingKey.length() > 0)
                    {
                        loadCache(pendingKey);

                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which writes finished downloads into a cache file
     * other than the current one. Each reply ends a pending download's hold on the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.daldanor.hm.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.daldanor.hm.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.daldanor.hm.extra.AUTOPLAY", false);

                    if(autoplay == true)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.daldanor.hm.extra.AUTOPLAY_INTENT");

                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException ce)
                            {
                                // the autoplay target no longer accepts the intent
                            }
                        }
                    }

                    // Only a pending download lowers the counter. Any other one is just reported
                    // as downloaded.
                    if(isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: with two downloads running the counter is 2. The first end
                        // leaves 1 and the notification stays. The second leaves 0, so the cache
                        // is saved if it changed and stopForeground(true) also removes the
                        // notification.
                        foregroundCount--;

                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if("com.daldanor.hm.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.KEY");

                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);

                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;

                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if("com.daldanor.hm.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.KEY");

                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);

                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;

                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event applies to the current map when the download was
     * tagged with currentKey, or when the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.daldanor.hm.extra.AUDIO_CACHE_FILENAME");

            // False when the download carries no cache file name.
            boolean fileIsCurrent = fileName != null && fileName.equals(currentKey);

            if("com.daldanor.hm.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentCache.contains(fromUri)))
                {
                    String path = intent.getStringExtra("com.daldanor.hm.extra.TO_PATH");

                    currentCache.setState(fromUri, State.DOWNLOADING);

                    // The URI may already be in the set from downloadItem; adding it again changes
                    // nothing.
                    addPending(fromUri);

                    Intent localIntent = new Intent();

                    localIntent.setAction("com.daldanor.hm.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.daldanor.hm.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }

            if("com.daldanor.hm.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fileIsCurrent || currentCache.contains(fromUri))
                    {
                        String path = intent.getStringExtra("com.daldanor.hm.extra.TO_PATH");

                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.daldanor.hm.extra.AUTOPLAY", false);

                        if(autoplay == true)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.daldanor.hm.extra.AUTOPLAY_INTENT");

                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException ce)
                                {
                                    // the autoplay target no longer accepts the intent
                                }
                            }
                        }

                        // Worked out before the URI leaves the set below, because isPending would
                        // then be false.
                        boolean decrementForeground = fileIsCurrent || isPending(fromUri);

                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if(decrementForeground)
                        {
                            foregroundCount--;

                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This can also run after the block above, when the current map held the URI
                    // but the download was tagged with another file. Both caches then record it.
                    if(fileIsCurrent == false)
                    {
                        // the download belongs to another cache file, so that file gets updated separately
                        String path = intent.getStringExtra("com.daldanor.hm.extra.TO_PATH");

                        if(fileName != null && fileName.isEmpty() == false && fromUri != null && fromUri.isEmpty() == false && path != null && path.isEmpty() == false)
                        {
                            Intent targetIntent = new Intent("com.daldanor.hm.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null)
                            {
                                // Copies every downloader extra, such as autoplay and its intent,
                                // and then sets the three the updater reads. Its replies return
                                // the URI as KEY and the path as PATH.
                                targetIntent.putExtras(intent.getExtras());
                            }

                            targetIntent.putExtra("com.daldanor.hm.extra.AUDIO_CACHE_FILENAME", fileName);
                            targetIntent.putExtra("com.daldanor.hm.extra.KEY", fromUri);
                            targetIntent.putExtra("com.daldanor.hm.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, targetIntent);
                        }
                    }
                }
            }
            else if("com.daldanor.hm.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentCache.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.daldanor.hm.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.daldanor.hm.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.daldanor.hm.extra.TO_PATH");
                    String text = "";

                    if(path != null)
                    {
                        // Shows the last segment of the path. "/music/song.mp3" gives "song.mp3".
                        // A backslash counts only when there is no '/': "a\b.mp3" gives "b.mp3",
                        // while "a\b/c.mp3" gives "c.mp3".
                        int indexA = path.lastIndexOf('/');
                        int indexB = path.lastIndexOf('\\');

                        if(indexA < 0)
                        {
                            indexA = indexB;
                        }

                        if(indexA < 0)
                        {
                            text = path;
                        }
                        else
                        {
                            text = path.substring(indexA + 1);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();

                    // Both byte counts are cast to int for the progress bar. A missing TOTAL_BYTES
                    // gives a maximum of 0.
                    Notification notification = builder.setContentText(text)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.daldanor.hm.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentCache.contains(fromUri)))
                {
                    currentCache.setState(fromUri, State.CANCELLED);

                    // Only a download tagged with the current file, or one that is pending,
                    // releases the foreground counter.
                    if(fileIsCurrent || isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;

                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.daldanor.hm.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldanor.hm.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentCache.contains(fromUri)))
                {
                    currentCache.setState(fromUri, State.ERROR);

                    String errorMessage = intent.getStringExtra("com.daldanor.hm.extra.ERROR_MESSAGE");

                    // A message from the downloader is passed on with the URI. Without one, the
                    // generic error is sent.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if(fileIsCurrent || isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;

                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
