package welrovik.util;

import java.io.File;

/**
 * Helpers for the '/'-separated path names of the filers.
 */
public final class FilerUtils {
	private FilerUtils() { }

	/** The directory part of a path: "a/b/c.log" gives "a/b". */
	public static String getPath(String path) {
		int i = path.lastIndexOf('/');
		if (i < 0) return ".";
		if (i == 0) return "/";
		return path.substring(0, i);
	}

	/** The path without the given prefix. */
	public static String strip(String path, String prefix) {
		return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
	}

	/** The path with the local file separator. */
	public static String toLocalPath(String path) {
		return path.replace('/', File.separatorChar);
	}
}
