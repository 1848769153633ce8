package welrovik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handle on one persistent file of a filer.
 */
public class Pfile {
	private File _file;

	public Pfile(File file) {
		_file = file;
	}

	public File getFile() {
		return _file;
	}

	public boolean exists() {
		return _file.exists();
	}

	public long length() {
		return _file.length();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(_file);
	}

	/** Opens the file for writing from its start. */
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(_file);
	}
}
