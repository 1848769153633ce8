/*
 * Forwards static file calls to one BaseFiler, built on first use and kept for the process.
 */
package welrovik.util;

import java.io.FileNotFoundException;

/**
 * Static front for the process-wide BaseFiler.
 */
public final class Filer {
	private static BaseFiler _filer;

	private Filer() { }

	/**
	 * Synchronized so threads racing on the first call share a single instance instead of building
	 * two.
	 */
	private static synchronized BaseFiler filer() {
		if (_filer == null) {
			_filer = new BaseFiler();
		}
		return _filer;
	}

	public static Pfile create(String path, boolean autodir) throws FilerException {
		return filer().create(path, autodir);
	}

	public static Pfile move(String path, String dest, boolean autodir)
		throws FileNotFoundException, FilerException {
		return filer().move(path, dest, autodir);
	}

	public static boolean exists(String path) {
		return filer().exists(path);
	}

	public static void remove(String path) throws FilerException, FileNotFoundException {
		filer().remove(path);
	}
}
