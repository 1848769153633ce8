/*
 * Declares storage operations addressed by path strings that hand back Pfile objects, plus attach
 * and detach, which take a redirect_id and return a FilerInterface.
 */
package welrovik.util;

import java.io.FileNotFoundException;

/**
 * Access to persistent storage by '/'-separated path names (see BaseFiler).
 */
public interface FilerInterface {
	/**
	 * get, move, both copy forms and remove declare FileNotFoundException; create declares only
	 * FilerException, and exists declares no checked exception.
	 */
	public Pfile get(String path) throws FileNotFoundException, FilerException;
	public Pfile create(String path, boolean autodir) throws FilerException;
	public Pfile move(String path, String dest, boolean autodir) throws FileNotFoundException, FilerException;
	public Pfile copy(String path, String dest, boolean autodir) throws FileNotFoundException, FilerException;
	public Pfile copy(Pfile source, String dest, boolean autodir) throws FileNotFoundException, FilerException;
	public boolean exists(String path);
	public void remove(String path) throws FilerException, FileNotFoundException;
	public FilerInterface attach(String redirect_id, FilerInterface filer);
	public FilerInterface detach(String redirect_id);
}
