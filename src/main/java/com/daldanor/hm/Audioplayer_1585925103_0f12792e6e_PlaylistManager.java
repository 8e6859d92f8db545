package com.daldanor.hm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves a playlist.
 * Subscribers are notified of the result via local broadcasts.
 * <ul>
 * <li>the action of every broadcast starts with getActionPrefix()</li>
 * <li>broadcasts about a file carry its name in the file name extra</li>
 * <li>the current status is kept in the shared preferences and can be
 * queried with isLoading(), isExpanding() and isSaving()</li>
 * </ul>
 */
public class Audioplayer_1585925103_0f12792e6e_PlaylistManager extends IntentService 
{
    // Extra for intents, shared with the broadcasts:
    private static final String EXTRA_FILENAME = "com.daldanor.hm.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    /**
     * onHandleIntent reads this extra with getLongExtra. An int value here would not match, and
     * the 86400000 ms default would apply instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.daldanor.hm.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /**
     * Creates an intent that loads a playlist from a file. 
     * @param context
     * @param path the playlist to load
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String path) 
    {
        // The max age is always CACHE_FOREVER (0L), so playlists loaded through this intent skip
        // the age check. The value is a long, which matches the getLongExtra read in
        // onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585925103_0f12792e6e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path); 
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1585925103_0f12792e6e_PlaylistManager.CACHE_FOREVER);
        
        return intent;
    }

    /**
     * Loads the playlist from a file unless the file is older than the given age.
     * @param path
     * @param maxAgeMillisecs maximum age of the file; 0 or less disables the check
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
        // open or read is running.
        this.loader = new Playlist.Persister();
        if (null != this.loader)
        {
            try
            {
                // Get current timestamp
                final long startTimeMillisecs = System.currentTimeMillis();
                this.loader.readFromFile(this, path);
                // If the loader was cancelled, the result stays null and the status stays LOADING.
                // If it failed without throwing, the status is ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    final long lastModifiedMillisecs = this.loader.timestamp;
                    final long ageMillisecs = startTimeMillisecs - lastModifiedMillisecs;
                    // A negative age means the file's timestamp is after the current clock, and
                    // that counts as stale as well. Example: with a max age of 86400000 ms (24 h),
                    // a file modified 25 h ago has an age of 90000000 ms, so it is STALE and null
                    // is returned.
                    if ((0 < maxAgeMillisecs) && ((0 > ageMillisecs) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        // Playlist file last modified date is too old (or system date is before last modification date)
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND); 
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * This reads the same preferences file and key that storeStatus writes, so other components
     * can query the state without binding to the service.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.daldanor.hm.Audioplayer_1585925103_0f12792e6e.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
        if ((null != prefs) && prefs.contains(KEY_PLAYLIST_STATUS))
        {
            // The stored string must be the name of a current PlaylistStatus constant. Any other
            // value makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())); 
        }
        
        return status;
    }

    /**
     * Get the prefix for intent actions received through broadcasts.
     * @return the prefix
     */
    public static String getActionPrefix()
    {
        return "com.daldanor.hm.Audioplayer_1585925103_0f12792e6e.PlaylistManager."; //$NON-NLS-1$
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String path) 
    {
        // A null or empty path never reaches the loader. A null path is sent as an error with no
        // file name extra.
        if ((null == playlist) || (null == path) || "".equals(path)) //$NON-NLS-1$
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
        else
        {
            // The loader is built around the playlist to write it, and it replaces any loader left
            // from an earlier request.
            setStatus(PlaylistStatus.SAVING);
            
            this.loader = new Playlist.Persister(playlist);
            if (null != this.loader)
            {
                try
                {
                    this.loader.writeToFile(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    /**
     * The status field must be set before broadcastError or the NOT_LOADED broadcast, because both
     * put this.status into the status extra.
     */
    private void setStatus(final PlaylistStatus status) 
    {
        this.status = status;
        storeStatus(KEY_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String path) 
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, path);
        this.broadcaster.sendBroadcast(savedIntent);    	
    }

    private void storeStatus(final String key, final PlaylistStatus status)
    {
        // Save the status to the preferences so that it can be queried by other components.
        final SharedPreferences prefs = getSharedPreferences("com.daldanor.hm.Audioplayer_1585925103_0f12792e6e.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
        if (null != prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor)
            {
                prefsEditor.putString(key, status.name());
                // commit writes before returning, so the status is in place before any broadcast
                // that follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) 
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers always call setStatus first.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        // A null file name or playlist id is left out, and receivers then get null from
        // getStringExtra.
        if (null != filename)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);    	
    }

    static Playlist getCurrentPlaylist()
    {
        return Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns whether a playlist is currently being expanded.
     * @return true if currently expanding
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.EXPANDING == status); 
    }
    /**
     * Returns whether a playlist is currently being loaded.
     * @return true if currently loading
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return ((PlaylistStatus.LOADING == status) 
                || (PlaylistStatus.EXPANDING == status));
    }
    /**
     * Returns whether a playlist is currently being saved.
     * @return true if currently saving
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) 
        		|| (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // The broadcaster is created here, before any intent is handled, so every broadcast method
        // can use it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // The loader is only stopped through its state field. A loader is not cancelled while the
        // status is SAVING.
        if (   (PlaylistStatus.SAVING != this.status) 
            && (null != this.loader)
            && (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.Persister.State.CANCELLED;
        }
        if (   (null != this.expander) 
            && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (null != intent) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // Record that loading has started
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                                 86400000L);
                // An empty or missing file name ends with an error broadcast and no load attempt.
                if ((null == filename) || "".equals(filename)) //$NON-NLS-1$
                {
                    setStatus(PlaylistStatus.ERROR_LOADING); 
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so even a successfully read
                    // playlist is reported as CANCELLED_LOADING.
                    if (this.cancelled || 
                        ((null != this.loader) && this.loader.isCancelled())
                        || ((null != this.expander) && this.expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else if (null != playlist) 
                    {
                        if (null != playlist)
                        {
                            // Notify subscribers that a playlist is available
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                        }
                    } 
                    else
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the reason set by loadPlaylist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);    	
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
                // Record that expanding has started
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist;
                if (null != playlist)
                {
                    final String playlistId = playlist.id;
                    // Each missing resource id extra defaults to 0, which getStringArray cannot
                    // resolve. Callers must send all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables saving. A null file name passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

                    final Playlist expandedPlaylist;
                    if (this.cancelled) 
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (null == playlist)
                    {
                        // No playlist was loaded successfully before, there is
                        // nothing to expand.
                        expandedPlaylist = null;
                    }
                    else
                    {
                        // Get the resources passed to this task
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // Keep the expander so that it can be cancelled
                            this.expander = new Playlist.Expander(playlist.id, playlist.title);
                            if (null != this.expander)
                            {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                
                                // Reuse the data of the loaded playlist
                                this.expander.preloadedResources = playlist.preloadedResources;
                                this.expander.itemMap = playlist.itemMap;
                                this.expander.assets = playlist.assets;
                                this.expander.metadata = playlist.metadata;
                                
                                expandedPlaylist = this.expander.expand(filenames, 
                                                                        titles, 
                                                                        descriptions, 
                                                                        trackTypeNames)
                                                                .getPlaylist();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else 
                        {
                            expandedPlaylist = null;
                        }
                    }
                    
                    // A cancelled expander takes priority over any result it produced.
                    if ((null != this.expander) && this.expander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                    else if (null != expandedPlaylist) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist)
                        {
                            // Notify other subscribers that the playlist was expanded
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);   
                        }
                        
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not remain the
                        // final status.
                        if (saveAfterExpanding)
                        {
                            // Save to file name
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); 
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist the error carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action))
            {
                // Record that saving has started
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty file name ends in ERROR_SAVING.
                savePlaylist(Audioplayer_1585925103_0f12792e6e_PlaylistManager.currentPlaylist, filename);
           } 
           else if (ACTION_CANCEL.equals(action)) 
            {
                // no action, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, 
                              int flags, 
                              int startId)
    {
	    // onStartCommand runs before the intent is queued for the worker thread. Cancelling here
	    // therefore takes effect while an earlier request is still running.
	    if ((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
	    {
	        this.cancelled = true;
	
	        // As in onDestroy, a loader is not cancelled while the status is SAVING.
	        if ((null != this.loader) && (PlaylistStatus.SAVING != this.status))
	        {
	            this.loader.state = Playlist.Persister.State.CANCELLED;
	        }
	        if (null != this.expander)
	        {
	            this.expander.cancel();
	        }
	        stopSelf();
	    }
	    // The cancel intent is still queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * This is shared by all instances of the service and outlives a stopped service while the
     * process is alive.
     */
    private static Playlist currentPlaylist = null;
    // A maximum age of 0 disables the age check of playlist files.
	private static final long CACHE_FOREVER = 0L;
    /**
     * This must stay above the ACTION_ constants. It is not a compile-time constant, so placed
     * below them it would still be null and they would begin with "null", e.g. "nullaction.LOAD".
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    
    // Load a playlist from a file
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    // Expand the current playlist
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    // Save current playlist to file named in an intent extra
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    // Cancel loading and/or expanding
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    // Notify subscribers that a playlist was loaded
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    // Notify subscribers that a playlist was not loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    // Notify subscribers that a playlist was expanded
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    // Notify subscribers that a playlist was saved
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    // Notify subscribers that loading, expanding or saving failed
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    // Extra for intents. 
    private static final String EXTRA_PREFIX = "com.daldanor.hm.PlaylistManager."; //$NON-NLS-1$
    /**
     * This is the key of the status in the preferences, not an intent extra.
     */
    private static final String KEY_PLAYLIST_STATUS = "STATUS"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
    // Extra for intents, shared with the broadcasts:
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
    // Extras for intents
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    
    
    /**
     * The volatile fields are written on the main thread in onStartCommand and read on the worker
     * thread.
     */
    private volatile boolean cancelled = false; // set when a cancel request arrives
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Persister loader = null; // loads or saves the playlist, cancelled through its state
    private volatile Playlist.Expander expander = null;
    
    private LocalBroadcastManager broadcaster;
    


    public Audioplayer_1585925103_0f12792e6e_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1585925103_0f12792e6e_PlaylistManager.class.getSimpleName());
    }
}
