package com.daldanor.hm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, its title, its tracks in order, and the values that an expansion copies from
 * a source playlist.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	final String id;
	final String title;
	/**
	 * The tracks by path, in playlist order.
	 */
	LinkedHashMap<String, AudioItem> itemMap = new LinkedHashMap<>();

	String subtitle;
	String artwork;
	String description;
	String author;
	String distId;
	int distIdVersion;
	/**
	 * The base location of the tracks; an expansion puts it before each file name.
	 */
	String mediaLocation;
	int mediaLocationVersion;
	List<String> preloadedResources;
	Map<String, String> assets;
	Map<String, String> metadata;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from an app-private file, or writes one to it, together with the time it
	 * was written. The state may be set to CANCELLED from another thread, which ends a read early.
	 */
	static final class Persister {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/**
		 * The time the file was written, in millisecs.
		 */
		public long timestamp;
		private Playlist playlist;

		Persister() {
		}

		Persister(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the time and the playlist. A missing file throws FileNotFoundException; a file
		 * that holds no playlist leaves the state FAILED.
		 */
		void readFromFile(Context context, String filename) throws IOException {
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;
			try (ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				if (state == State.CANCELLED)
					return;
				Object object;
				try {
					object = in.readObject();
				} catch (ClassNotFoundException | EOFException e) {
					object = null;
				}
				if (state == State.CANCELLED)
					return;
				if (object instanceof Playlist) {
					playlist = (Playlist) object;
					state = State.DONE;
				} else {
					state = State.FAILED;
				}
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		void writeToFile(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeObject(playlist);
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a new playlist from the compact form of four string arrays: one track for each index.
	 */
	static final class Expander {
		private final String id;
		private final String title;
		private volatile Persister.State state = Persister.State.PENDING;

		public String subtitle;
		public String artwork;
		public String description;
		public String author;
		public String distId;
		public int distIdVersion;
		public String mediaLocation;
		public int mediaLocationVersion;
		public List<String> preloadedResources;
		public LinkedHashMap<String, AudioItem> itemMap = new LinkedHashMap<>();
		public Map<String, String> assets;
		public Map<String, String> metadata;

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == Persister.State.CANCELLED)
				return this;
			state = Persister.State.RUNNING;
			final String location = mediaLocation == null ? "" : mediaLocation;
			for (int i = 0; i < files.length; i++) {
				if (state == Persister.State.CANCELLED)
					return this;
				final String path = location + files[i];
				itemMap.put(path, new AudioItem(path, files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			state = Persister.State.DONE;
			return this;
		}

		/**
		 * Returns the expanded playlist, or null when the expansion was cancelled.
		 */
		Playlist getPlaylist() {
			if (isCancelled())
				return null;
			final Playlist playlist = new Playlist(id, title);
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.author = author;
			playlist.distId = distId;
			playlist.distIdVersion = distIdVersion;
			playlist.mediaLocation = mediaLocation;
			playlist.mediaLocationVersion = mediaLocationVersion;
			playlist.preloadedResources = preloadedResources;
			playlist.assets = assets;
			playlist.metadata = metadata;
			playlist.itemMap = new LinkedHashMap<>(itemMap);
			return playlist;
		}

		void cancel() {
			state = Persister.State.CANCELLED;
		}

		boolean isCancelled() {
			return state == Persister.State.CANCELLED;
		}

		boolean isPending() {
			return state == Persister.State.PENDING;
		}

		boolean isRunning() {
			return state == Persister.State.RUNNING;
		}
	}
}
