/*
 * Runs the player screen and ties the services together. onCreate builds a status line above a
 * two-column grid, registers for the playlist manager's broadcasts, starts and binds
 * AudioCacheService, and asks for the saved playlist. A NOT_LOADED reply triggers expandPlaylist;
 * a loaded or expanded reply fills the grid. A tile click sends the track through TrackLoader with
 * the bound cache, and a long click reads tags on a background thread and shows them in dialog 2.
 * The create* methods, getLoadError and updateInfo are hooks that a subclass overrides to supply
 * its own callbacks and fields.
 */
package com.daldanor.hm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a status line above a grid of the current playlist's tracks. A click on a
 * tile loads the track through the audio cache and plays it; a long click shows its information.
 */
public class AudioplayerActivity extends Activity {
    /** The app-private file that the playlist is saved in. */
    static final String PLAYLIST_FILE = "playlist";
    /** The app-private file that the audio cache is saved in. */
    static final String CACHE_FILE = "audio_cache";

    /** The message of the last failed track load, kept by TrackLoadListener. */
    String loadError;

    /**
     * updateInfo writes this track information into dialog 2, and resetInfo sets every field to
     * empty and clears infoReady.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoLyrics;
    String infoDescription;
    boolean infoReady;

    private TextView statusView;
    /** The text of dialog 2. */
    private TextView infoView;
    /**
     * This title is kept so that a dialog 2 which onCreateDialog builds later starts with the last
     * title that was set.
     */
    private String infoDialogTitle = "";
    /**
     * The field is null until onCreateDialog builds dialog 2; after that, setInfo updates its
     * title directly.
     */
    private AlertDialog infoDialog;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * The field is volatile because showTrackInfo reads it on a worker thread while the service
     * connection writes it on the main thread. It is null before binding and after a disconnect.
     */
    private volatile AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
            // The app's own cache file, so downloads are remembered from one start to the next.
            service.switchToCache(CACHE_FILE);
            cache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // loadTrack and showTrackInfo read null as "not bound": loadTrack then does nothing,
            // and showTrackInfo shows no information.
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.BROADCAST_ERROR.equals(action)) {
                showStatus(intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
            } else {
                // Only LOADED and EXPANDED reach this branch, since the filter lists four actions.
                // The playlist comes from the manager's current playlist, not from the intent.
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setPadding(16, 16, 16, 16);
        final RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        // A height of 0 with weight 1 gives the grid all the height left under the status line.
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        infoView = new TextView(this);
        infoView.setPadding(48, 24, 48, 24);

        final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
        // An intent that carries a category matches only filters listing that category, so replies
        // sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        final Intent cacheIntent = new Intent("com.daldanor.hm.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // The service is started as well as bound, so it keeps running after the unbind in
        // onDestroy; a service that is only bound ends when its last client unbinds.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // The load is requested after the receiver is registered, so its reply cannot arrive
        // unheard.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist was saved yet: expands the sample tracks of the resources into a new one.
     */
    private void expandPlaylist() {
        // The stub, with its media location, is made the current playlist before the expand
        // request is sent.
        final Playlist stub = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        stub.mediaLocation = getString(R.string.media_location);
        AudioplayerPlaylistManager.setCurrentPlaylist(stub);
        final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
                AudioplayerPlaylistManager.class);
        // Only resource ids of the four arrays are passed. EXTRA_SAVE_AFTER_EXPANDING with
        // PLAYLIST_FILE asks for the result to be saved under the same file name that onCreate
        // loads.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // The list is rebuilt from the map's values in the map's iteration order, and the whole
        // grid is redrawn.
        adapter.items.clear();
        adapter.items.addAll(playlist.itemMap.values());
        adapter.notifyDataSetChanged();
        showStatus(playlist.title);
    }

    private void showStatus(String status) {
        statusView.setText(status);
    }

    /** The error that the status line shows after a failed load. */
    String getLoadError() {
        return loadError;
    }

    TrackLoader.Listener createTrackLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    private void loadTrack(AudioItem item) {
        // The volatile field is read once, so the null check and the use see the same service. A
        // click made before binding is ignored.
        final AudioCacheApi boundCache = cache;
        if (boundCache == null) {
            return;
        }
        showStatus(getString(R.string.status_downloading));
        final TrackLoader.Listener listener = createTrackLoadListener(item);
        // In this wrapper the order matters: listener.onLoadFailed runs first, so getLoadError
        // reads whatever error the listener stored, including in a subclass that keeps it
        // elsewhere.
        new TrackLoader(this, boundCache).load(item, new TrackLoader.Listener() {
            @Override
            public void onLoaded(TrackLoadResult result) {
                listener.onLoaded(result);
            }

            @Override
            public void onLoadFailed(String error, int failureType) {
                listener.onLoadFailed(error, failureType);
                showStatus(getLoadError());
            }
        });
    }

    /**
     * Has AudioService play the loaded file.
     */
    void performTrackLoad(AudioItem item, TrackLoadResult result) {
        // Clearing the error means getLoadError no longer returns the error of an earlier failed
        // load.
        loadError = null;
        final Intent intent = new Intent(this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PATH, result.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
        showStatus(item.title);
    }

    /**
     * Shows dialog 3 while the tags of the track's downloaded file are read off the main thread,
     * then the track information in dialog 2.
     */
    private void showTrackInfo(final AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog from onCreateDialog, shown until a
        // callback removes it.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final AudioCacheApi boundCache = cache;
                    // Tags are read only from a downloaded file. The cache is queried by the
                    // track's path, the URI that the cache keys its items by.
                    if (boundCache != null && boundCache.isCached(item.path)) {
                        final TrackInfo trackInfo = TrackInfo.read(boundCache.getItemPath(item.path));
                        final TrackInfoListener listener = createTrackInfoListener(item);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                listener.onTrackInfo(trackInfo);
                            }
                        };
                    } else {
                        result = createNoTrackInfoRunnable(item);
                    }
                } catch (Exception e) {
                    result = createTrackInfoErrorRunnable();
                }
                // Every outcome is posted to the UI thread, because dialogs and views may only be
                // touched there.
                runOnUiThread(result);
            }
        }).start();
    }

    void resetInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoLyrics = "";
        infoDescription = "";
        infoReady = false;
    }

    /** Writes the information into dialog 2. */
    void updateInfo() {
        setInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoLyrics, infoDescription);
    }

    /** Sets dialog 2's title, and its text: the lines that aren't empty. */
    final void setInfo(String title, String... lines) {
        infoDialogTitle = title;
        if (infoDialog != null) {
            // An existing dialog is retitled here; infoDialogTitle covers a dialog that has not
            // been created yet.
            infoDialog.setTitle(title);
        }
        final StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Null and empty lines are skipped and the rest are joined by newlines. For example,
            // setInfo("T", "A", "", null, "B") gives the title T and the text "A\nB".
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        infoView.setText(text);
    }

    void startInfoAnimation() {
        infoView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        if (id == 2) {
            // showDialog reuses this dialog until removeDialog(2) is called, so later information
            // reaches it through infoView and setInfo.
            infoDialog = new AlertDialog.Builder(this).setTitle(infoDialogTitle).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /** The grid's tiles: one per track, showing its title. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<AudioItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView tile = new TextView(parent.getContext());
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(24, 64, 24, 64);
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listeners are set on every bind, because a recycled tile would otherwise still
            // act on the item it showed before.
            final AudioItem item = items.get(position);
            final TextView tile = (TextView) holder.itemView;
            tile.setText(item.title);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadTrack(item);
                }
            });
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long click, so no ordinary click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
