package com.teldefen;

import java.io.Serializable;
import java.util.Vector;

/**
 * Where playback stood in a folder (or tag, "#<id>"): the song, its position, whether the order was
 * shuffled (order 1) and the hash codes of the playlist paths in the order they were played.
 */
public class PlaybackHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String folder_path;
	public String song_path;
	public long position;
	public int order;
	public int[] index;

	public PlaybackHistory(String folderPath, String songPath, int position, int order, Vector playlist) {
		this.folder_path = folderPath;
		this.song_path = songPath;
		this.position = position;
		this.order = order;
		this.index = new int[playlist.size()];
		for (int i = 0; i < index.length; i++) index[i] = playlist.get(i).hashCode();
	}
}
