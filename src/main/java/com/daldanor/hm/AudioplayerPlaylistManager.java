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
 * This service loads, expands and saves playlists in the background. Each step records its
 * status in the shared preferences and reports its result through a local broadcast. Clients
 * can then obtain the playlist from {@link #getCurrentPlaylist()}.
 * <p>
 * Expansion takes a compact representation of a playlist in the form of four string arrays stored
 * in the resources and expands the representation into a new playlist.
 */
public class AudioplayerPlaylistManager extends IntentService{

	/**
	 * Action for loading the playlist
	 */
	public static final String ACTION_LOAD = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.action.LOAD";
	/**
	 * Action for expanding the playlist
	 */
	public static final String ACTION_EXPAND = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.action.EXPAND";
	/**
	 * Action for saving the playlist
	 */
	public static final String ACTION_SAVE = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.action.SAVE";
	/**
	 * Action for cancelling the running load or expansion. It is acted on in onStartCommand(),
	 * which runs on the main thread, so it takes effect at once instead of waiting behind queued
	 * requests.
	 */
	public static final String ACTION_CANCEL = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.action.CANCEL";

	/**
	 * Action reporting that the playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Action reporting that the playlist has been loaded -- contains the ID of the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action reporting that the playlist has not been loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action reporting that the playlist has been expanded -- contains the ID of the playlist
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action reporting that an error has occurred
	 */
	public static final String BROADCAST_ERROR = "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra carrying the playlist ID in the LOADED, EXPANDED and expansion error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.daldanor.hm.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for specifying the resource ID of the string array containing the track types that
	 * are used to build the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.daldanor.hm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra for saving the playlist following an expansion
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daldanor.hm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra for specifying the resource ID of the string array containing the various files that are
	 * used to build the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.daldanor.hm.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra for specifying the resource ID of the string array contain the various titles that are
	 * used to build the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.daldanor.hm.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra for specifying the resource ID of the string array containing the various descriptions
	 * used to build the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.daldanor.hm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Identifies the file from which a playlist will be loaded or to which it will be saved
	 */
	public static final String EXTRA_FILENAME = "com.daldanor.hm.PlaylistManager.extra.FILENAME";
	/**
	 * Indicates how old, in millisecs, the playlist can be when loading. If it is older, the load
	 * will fail.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.daldanor.hm.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra carrying the name() of the PlaylistStatus in the ERROR and NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.daldanor.hm.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate(), so it exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() write them on the main
	 * thread while onHandleIntent() reads them on the worker thread.
	 */
	private volatile Playlist.Persister playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and can be read by clients after the
	 * service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD request for the given file that accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a stored playlist of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads a playlist from file.
	 * 
	 * @param filename
	 *            the name of the file that contains the playlist.
	 * @param maxAgeMillis
	 *            the maximum age, in millisecs, of the stored playlist, or 0 for no limit.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.Persister();
		if (playlistLoader != null) {
			PlaylistStatus status;
			try {
	            // The time is taken before reading, so the time spent reading does not count
	            // toward the age.
	            long timestamp = System.currentTimeMillis();
	            playlistLoader.readFromFile(this, filename);

				// A cancelled read returns null without changing the status, which the caller set
				// to LOADING; a failed read sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
                    
				    // For example, a read started at 1,000,000 ms of a playlist stored at 400,000
				    // ms gives an age of 600,000 ms, well under the 86,400,000 ms default limit.
				    long ageOfStoredPlaylist = timestamp - playlistLoader.timestamp;
					// If a maximum age is given, reject a stored playlist that is older
					// than that or that has a timestamp in the future.
					if (maxAgeMillis > 0 && (ageOfStoredPlaylist < 0 || 
							ageOfStoredPlaylist > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before the caller publishes the playlist through
					// setCurrentPlaylist().
					AudioService.onPlaylistLoaded(playlist);
				}

				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		// Reached only after an exception, so the result here is null.
		return playlist;
	}

	/**
	 * Saves a playlist to file and reports the result.
	 * @param playlist
	 * @param diskFilename
	 */
	private void savePlaylist(Playlist playlist, String diskFilename) {
		// If there is no playlist or if there is no name for saving it, report an error.
		if (playlist == null || diskFilename == null || "".equals(diskFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(diskFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Persister(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.writeToFile(this, diskFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(diskFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(diskFilename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String diskFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, diskFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus() before
	 * this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is also stored in the preferences so that the static getStatus() can read it from
	 * any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
				"com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			// Get and use an editor
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor!=null) {
				// The value is stored by enum name and parsed with valueOf() in getStatus().
				// Renaming a constant makes an older stored value throw IllegalArgumentException.
				settingsEditor.putString(key, status.name());
				// commit() saves prefs synchronously
				settingsEditor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(
				"com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving(), since an expansion may save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This is the prefix of the ACTION_ and BROADCAST_ strings only. The EXTRA_ strings do not
	 * start with it.
	 */
	public static String getActionPrefix() {
		return "com.daldanor.hm.Audioplayer_1585922310_5eb535aff3.PlaylistManager.";
	}

	/**
	 * Creates an IntentService. 
	 */
	public AudioplayerPlaylistManager() {
		// The name is used for the worker thread of the IntentService.
		super("Audioplayer_1585922310_5eb535aff3_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled during SAVING because playlistLoader then holds the
		// persister that is writing the file.
		if (status != PlaylistStatus.SAVING && (playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending()))) {
			// Mark the unfinished load as cancelled.
			playlistLoader.state = Playlist.Persister.State.CANCELLED;
		}

		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. createLoadIntent() passes 0 for no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_IN_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// If the load or an expansion was cancelled, report the cancellation 
					// instead of the result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why the load failed: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist().
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expansion needs a current playlist, for example one set by an earlier LOAD.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = sourcePlaylist.id;
					// A missing resource extra yields 0, for which getStringArray() throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String diskFilenameOfExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist() then reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(diskFilenameOfExpandedPlaylist) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {

							playlistExpander = new Playlist.Expander(sourcePlaylist.id, 
									sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the source playlist's settings to the expander.
								playlistExpander.distId = sourcePlaylist.distId;
								playlistExpander.distIdVersion = sourcePlaylist.distIdVersion;
								playlistExpander.mediaLocation = sourcePlaylist.mediaLocation;
								playlistExpander.mediaLocationVersion = sourcePlaylist.mediaLocationVersion;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancellation takes precedence over any expanded result.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so that receivers can
							// read it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save result is reported in its own SAVED or ERROR broadcast, after
						// the EXPANDED one.
						if (saveExpandedPlaylist)
							savePlaylist(playlist, diskFilenameOfExpandedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
				;
			}
		}
	}

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	public static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 86400000L;

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag stays set for the rest of this service instance.
				cancelled = true;
				// As in onDestroy(), a persister that is saving is not cancelled.
				if (playlistLoader != null && status != PlaylistStatus.SAVING)
					playlistLoader.state = Playlist.Persister.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy(), which cancels whatever is still
				// pending.
				stopSelf();
			}
		}
		// A CANCEL intent is still queued here, and it does nothing when it reaches
		// onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

}
