/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status string kept in private
 * SharedPreferences, which other components can poll with readStatus and the static is* helpers. A
 * load reads a stored file, checks its age, and on success publishes the playlist as the static
 * current playlist; an expand builds a full playlist from string-array resources around the
 * current stub playlist and can then save it; a save writes the current playlist to a named file.
 * Cancel intents are handled in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after each step. The status must be set before broadcastError, which copies
 * the current status into the error intent.
 */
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

public class Audioplayer_1585926497_b67af570c7_PlaylistManager extends IntentService
{
   /**
    * Static so other components can read it without binding to the service; the loaded and
    * expanded broadcasts and setCurrentPlaylist replace it, and expand and save read it as their
    * input.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
    * cancelled while the worker thread is using them.
    */
   private volatile Playlist.Persister storage;
   private volatile Playlist.Expander expander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the last value passed to setStatus; broadcastError and
    * broadcastPlaylistNotLoaded read it, and cancellation leaves the persister alone while it is
    * SAVING.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, because an expand can go on to a
    * save.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 makes loadPlaylist skip the age check, so the file is used however old it is.
    */
   static Intent createLoadIntent(Context context, String playlistFileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585926497_b67af570c7_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Reads the status that saveStatus stored, so it reflects the service's last job even when
    * called from another component; with no stored entry it returns UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains(STORED_STATUS)) status = PlaylistStatus.valueOf(preferences.getString(STORED_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   // Audioplayer_1585926497_b67af570c7.PlaylistManager.action.LOAD

   private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   /**
    * Actions share the package prefix, while the extras below use the separate fixed prefix from
    * getExtraKeyPrefix.
    */
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

   // PlaylistManager.extra.FILENAME

   static final String EXTRA_FILENAME = getExtraKeyPrefix() + "FILENAME";
   static final String EXTRA_PLAYLIST_ID = getExtraKeyPrefix() + "PLAYLIST_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = getExtraKeyPrefix() + "MAX_AGE_MILLISECS";
   static final String EXTRA_TRACK_TYPES_RES_ID = getExtraKeyPrefix() + "TRACK_TYPES_RES_ID";
   static final String EXTRA_FILES_RES_ID = getExtraKeyPrefix() + "FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = getExtraKeyPrefix() + "TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraKeyPrefix() + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraKeyPrefix() + "SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS = getExtraKeyPrefix() + "STATUS";

   static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used when a load intent carries no max-age
    * extra.
    */
   static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

   /**
    * Name of the private preferences file that holds the single STATUS entry.
    */
   private static final String STORAGE_KEY = getPackageKeyPrefix() + "PlaylistManager";
   private static final String STORED_STATUS = "STATUS";


   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         String action = intent.getAction();
         // Cancel is acted on here on the main thread because onHandleIntent runs intents one
         // after another, so a queued cancel would only arrive after the job it is meant to stop.
         // The cancel intent is still passed to super and is later ignored by onHandleIntent.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            // As in onDestroy, a loader that is saving is not cancelled.
            if (storage != null && status != PlaylistStatus.SAVING) storage.state = Playlist.Persister.State.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service leads to onDestroy, which again cancels anything still pending
            // or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   public Audioplayer_1585926497_b67af570c7_PlaylistManager()
   {
      super("Audioplayer_1585926497_b67af570c7_PlaylistManager");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty file name fails at once with ERROR_LOADING and an error broadcast
            // that carries no file name.
            if (playlistFileName == null || "".equals(playlistFileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFileName, null);
            } else {
               Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
               // Cancellation is checked after the load returns and takes precedence, so a
               // playlist read just before a cancel is reported as CANCELLED_LOADING rather than
               // as loaded.
               if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFileName, null);
               } else {
                  // A null playlist is reported with whatever status loadPlaylist left, such as
                  // STALE, NOT_FOUND or ERROR_LOADING, so listeners can tell a stale file from a
                  // missing one.
                  if (playlist != null) broadcastPlaylistLoaded(playlist, playlistFileName);
                  else broadcastPlaylistNotLoaded(status, playlistFileName);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a stub playlist already published as current; without one the job
            // fails with ERROR_EXPANDING and an error broadcast with no id.
            Playlist stubbedPlaylist = getCurrentPlaylist();
            if (stubbedPlaylist != null)
            {
               // Kept so the error broadcasts below can carry the stub's id.
               final String stubbedPlaylistId = stubbedPlaylist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving after the expand needs the flag and a non-empty file name; a null name
               // passes this check, but savePlaylist then rejects it with ERROR_SAVING.
               boolean saveAfterExpanding = ! "".equals(filename)
                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist loadedPlaylist = null;


               // A cancel that arrived before the expand started ends the job here, before any
               // resources are read.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, stubbedPlaylist.id);
                  return;
               }

               else if (stubbedPlaylist != null)
               {

                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander is stored in the field so that onStartCommand and onDestroy
                     // can cancel it while it runs.
                     expander = new Playlist.Expander(stubbedPlaylist.id, stubbedPlaylist.title);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The stub's metadata is copied onto the expander so the expanded playlist
                        // keeps it.
                        expander.subtitle = stubbedPlaylist.subtitle;
                        expander.artwork = stubbedPlaylist.artwork;
                        expander.description = stubbedPlaylist.description;
                        expander.author = stubbedPlaylist.author;

                        loadedPlaylist = expander
                                .expand(files, titles, descriptions,trackTypes)
                                .getPlaylist();
                     }
                  }
               }

               // As with loading, a cancel raised during expansion takes precedence over any
               // playlist it produced.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, stubbedPlaylistId);

               } else if (loadedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist, as broadcastPlaylistExpanded
                  // makes it currentPlaylist.
                  AudioService.onPlaylistExpanded(loadedPlaylist);
                  if (loadedPlaylist != null) broadcastPlaylistExpanded(loadedPlaylist);
                  // The save runs only after the expanded broadcast, so listeners see EXPANDED
                  // first and then SAVED or an error.
                  if (saveAfterExpanding) savePlaylist(loadedPlaylist, filename);

               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, stubbedPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever playlist is current; if there is none, or the file name is missing or
            // empty, savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

         }
         else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Stores a new persister in the field so a cancel can reach it, then reads the file. It builds
    * a playlist only when the read neither failed nor was cancelled and the file is young enough;
    * otherwise it returns null and leaves the outcome in the status.
    */
   private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
      Playlist playlist = null;
      // This local collects failure outcomes and shadows the field, which changes only through
      // setStatus.
      PlaylistStatus status = null;
      storage = new Playlist.Persister();
      if (storage != null) {
         try {
            long tBegin = System.currentTimeMillis();
            // load header only

            storage.readFromFile(this, playlistFileName);
            // A read that is cancelled without failing leaves the local status null;
            // onHandleIntent then sees the cancelled persister and reports CANCELLED_LOADING.
            boolean cancelledOrException = storage.isCancelled() || storage.hasFailed();
            if (! cancelledOrException) {
               // check file age
               long ageMillisecs = tBegin - storage.timestamp;
               // Age is measured from the time taken before the read. With the one-day default, a
               // file stamped two hours earlier is 7,200,000 ms old, which is within 86,400,000,
               // so it loads as FRESH. A 30-hour-old file, or one stamped in the future (negative
               // age), is STALE. A limit of 0 or less accepts a file of any age.
               if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                  // load playlist
                  playlist = storage.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);

               } else setStatus(PlaylistStatus.STALE);
            } else if (storage.hasFailed()) status = PlaylistStatus.ERROR_LOADING;
         } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
         }
         // Exception and failed-read outcomes are applied here, after the try, so they override
         // any status set inside it.
         if (status != null) setStatus(status);
      }
      return playlist;
   }

   /**
    * Writes through a new persister held in the field; because the status is SAVING,
    * onStartCommand and onDestroy leave it alone. Success returns early with SAVED and a saved
    * broadcast. A null playlist, a null or empty name, or an IOException falls through to
    * ERROR_SAVING and an error broadcast with the file name.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && ! "".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         storage = new Playlist.Persister(playlist);
         if (storage == null) return;
         try {
            storage.writeToFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * The field and the stored preference are updated together, so broadcasts sent from this
    * service and callers of readStatus see the same value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(STORED_STATUS, status);
   }

   private static String getPackageKeyPrefix()
   {
      return "com.daldanor.hm.Audioplayer_1585926497_b67af570c7.";
   }

   public static String getActionPrefix()
   {
      return getPackageKeyPrefix() + "PlaylistManager.";
   }

   private static String getExtraKeyPrefix()
   {
      return "com.daldanor.hm.PlaylistManager.extra.";
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The playlist is published as current before the broadcast is sent, so receivers can fetch it
    * with getCurrentPlaylist.
    */
   private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The status extra comes from the field, so callers must set the failure status first; the file
    * name and id are added only when they are non-null.
    */
   private void broadcastError(String filename, String id) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences preferences = getSharedPreferences(STORAGE_KEY, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call right after setStatus sees the new
            // value.
            editor.commit();
         }
      }
   }

   @Override
   public void onDestroy() {
      // Runs when the service stops, for example after stopSelf on cancel. A pending or running
      // persister is marked cancelled unless the status is SAVING, in which case a write is left
      // to finish.
      if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
         storage.state = Playlist.Persister.State.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }
}
