package com.daldanor.hm;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Where the track is: the playlist's media location followed by the file name.
	 */
	final String path;
	/**
	 * The file name of the track.
	 */
	final String name;
	final String title;
	final String description;
	/**
	 * The track's type, from the track types array.
	 */
	final String type;

	AudioItem(String path, String name, String title, String description, String type) {
		this.path = path;
		this.name = name;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
