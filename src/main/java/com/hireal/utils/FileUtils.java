/*
 * Small File helpers: recursive delete, the last path segment, and rename.
 */
package com.hireal.utils;

import java.io.File;

public class FileUtils {
	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteFile(File file) {
		// listFiles returns null for a plain file or an unreadable folder, which skips the loop.
		File[] children = file.listFiles();
		if (children != null) {
			// Children are deleted first because File.delete fails on a folder that is not empty.
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}
}
