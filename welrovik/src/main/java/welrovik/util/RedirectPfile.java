package welrovik.util;

/**
 * Entry of BaseFiler's redirect table: the filer that serves a path prefix.
 */
public class RedirectPfile {
	private FilerInterface _filer;

	public RedirectPfile(FilerInterface filer) {
		_filer = filer;
	}

	public FilerInterface getFiler() {
		return _filer;
	}
}
