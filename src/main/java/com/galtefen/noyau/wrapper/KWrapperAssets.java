/*
 * Keeps file paths by int key in a HashMap; adding a key again replaces its earlier path.
 */
package com.galtefen.noyau.wrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The asset files of a wrapper config, by key.
 */
public class KWrapperAssets {

	private final Map<Integer, String> files = new HashMap<>();

	public void addFile(int key, String path) {
		files.put(key, path);
	}

	/**
	 * @return the path registered under key, or null
	 */
	public String getFile(int key) {
		return files.get(key);
	}
}
