package welrovik.util;

import com.objectspace.jgl.HashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Utility class to function as a mechanism to get access to underlying persistent
 * storage resources.  This class is used by other systems to access storage for
 * their persistent data.
 */

public class BaseFiler implements FilerInterface {
	
	public static final String LOG_SVC = "filer";
	
	private static final String CFG_BASE = LOG_SVC;
	public static final String CFG_BASE_DIR = "basedir";
	public static final String CFG_VERBOSE = "verbose";
	
    /**
     * This flag is static, so a true value read by any instance turns on logging for every
     * BaseFiler. The shown code never sets it back to false.
     */
    private static boolean _verbose = false;
	
	/**
	 * Cache of Pfile objects keyed by the path exactly as callers passed it, so "a/b" and "/a/b"
	 * are separate entries.
	 */
	private HashMap _working;
	/**
	 * Maps a path prefix to a RedirectPfile wrapping the filer that serves every path starting
	 * with that prefix.
	 */
	private HashMap _redirects;
	
	// cannot be final, initialize() reassigns it
	private String _baseDirectory;
	
	
	protected BaseFiler() {
	    _working    = new HashMap();
    	_redirects  = new HashMap();
	    // This is set before initialize() so that a missing basedir entry falls back to the
	    // current directory, and the warning can print it.
	    _baseDirectory = ".";

	    initialize();
	}
	
	
	/**
	 * Gets a file container for the given pathname.
	 */
	public Pfile get(String path) throws FileNotFoundException, FilerException {
		
	    Pfile pf = null;
	    
	    // try to get the file from memory
	    pf = (Pfile)_working.get(path);
			
		// if it's not, try to get from disk
		if (pf == null) {
			// if the path is redirected, pass it off to the proper filer taking
		    //   care to remove the root path so everything works properly
			String rl = redirectedPath(path);
		    if (rl != null) {
		        // The redirect target sees the path without the prefix. It caches the result
		        // itself, so this filer's working map gets no entry.
		        pf = ((RedirectPfile)_redirects.get(rl)).getFiler().get(
		                FilerUtils.strip(path, rl));
		    } 
		    // otherwise, look for the file directly 
		    else {
		    	// try getting it from memory
		        pf = (Pfile)_working.get(path);
		        // otherwise, get from disk
		        if (pf == null) {
		        	// make a local file container
		            pf = new Pfile( _makeLocalFile(path) );
		            // check for the file, throw exception if not found
		            if (!pf.exists()) {
		                // The message carries the full local path, not the name the caller used.
		                throw new FileNotFoundException( _makeLocalPath(path) );
		            }
		            // Only files that exist on disk are cached here. A cached entry is later
		            // returned without checking the disk again.
		            _working.put(path, pf);
		        }
		    }
		}
		
		if ( pf != null  &&  _verbose ) {
		    Logger.getLogger().log(LOG_SVC, "Got " + path);
		}		    
	    return pf;
	}
	
	
	private void _mkdirs(String path) {
		String ldp = _makeLocalPath(FilerUtils.getPath(path));
		File ldir = new File(ldp);
		// don't worry about creating a directory if it already exists or
		// if there is a file with the right name, i.e., the directory
		// exists already
		ldir.mkdirs(); 
	}
	
	
	/**
	 * Gets a file container for the file at the given pathname, creating its 
	 * directory structure automatically if asked.
	 */
	public Pfile create(String path, boolean autodir) throws FilerException {
		
	    Pfile pf = null;
		
		String rl = redirectedPath(path);
		if (rl != null) {
		    // if the path is redirected, pass it off to the proper filer taking
		    //   care to remove the root path so everything works properly
		    pf = ((RedirectPfile)_redirects.get(rl)).getFiler().create(
		            FilerUtils.strip(path, rl), autodir);
		} else {
		    // otherwise, create the file directly
		    pf = new Pfile( _makeLocalFile(path) );
		    // The path is registered before anything is written. From now on get() and exists()
		    // report it, even if no file ever appears on disk. Any earlier entry for the same path
		    // is replaced.
		    _working.put(path, pf);
		    // Without autodir, missing parent directories are not created here.
		    if (autodir) {
		        _mkdirs(path);
		    }
		}
		
	    if ( pf != null  &&  _verbose ) {
	    	Logger.getLogger().log(LOG_SVC, "Created " + path);
	    }
		return pf;
	}
	
	
	/**
	 * Moves the file and its presence from disk from one path name to another.
	 */
	public Pfile move(String path, String dest, boolean autodir) throws FileNotFoundException, FilerException {
		
		Pfile pf = null;
		
        // The copy runs first, and the source is deleted only if the copy returned a file. A
        // failed copy throws and leaves the source in place.
        pf = copy(path, dest, autodir);
        if (pf != null) {
            remove(path);
        }
	    
	    if ( pf != null  &&  _verbose ) {
    	    Logger.getLogger().log(LOG_SVC, "Moved " + path + " to " + dest);
		}
        return pf;
	}
	
	
	/**
	 * Copies the file to a new location.
	 */
	public Pfile copy(String path, String dest, boolean autodir) throws FileNotFoundException, FilerException {
	    return copy ( get(path), dest, autodir );
	}

	
	public Pfile copy(Pfile source, String dest, boolean autodir) throws FileNotFoundException, FilerException {
	    
	    Pfile pf = null;
	    
	    pf = create(dest, autodir);
	    
	    // When either side is null the copy is skipped, but the created destination is still
	    // returned.
	    if (source != null  &&  pf != null) {
		    // The original file exists, was retrieved, and the new file created, so go
		    //  ahead and copy it
			
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			
			try {
				bis = new BufferedInputStream(source.getInputStream());
				bos = new BufferedOutputStream(pf.getOutputStream());
				
				// The copy goes byte by byte. The buffered streams keep each byte from reaching
				// the underlying streams one call at a time.
				int b = bis.read();
				while (b != -1) {
					bos.write(b);
					b = bis.read();
				}
				bos.flush();
				bos.close();
			// abort the operation and report the failure
			} catch (IOException ioe) {
			    Logger.getLogger().log(LOG_SVC, "### BaseFiler: file copy failed to " + dest);
			    throw new FilerException("Pfile copy failed: to " + dest);

			} finally {
				// Each step is guarded separately, so a null stream left by a failed open, or a
				// failing flush, does not stop the remaining closes. Flushing before closing
				// pushes out any buffered bytes.
				try { bos.flush(); } catch (Exception e) {}
				try { bis.close(); } catch (Exception e) {}
				try { bos.close(); } catch (Exception e) {}
			}
		}
		
		if ( pf != null  &&  _verbose ) {
		    Logger.getLogger().log(LOG_SVC, 
		            "Copied " + source.getFile() + " to " + dest);
		}
		
		return pf;
	}

	
	/**
	 * Checks to see if the file exists--if it does so in memory or if one can be obtained from disk,
	 * then exists returns true, if not, exists returns false.
	 */
	public boolean exists(String path) {
		boolean exists = false;
		Pfile pf;
		try {
		    // to find out if it exists, all that matters is being able 
		    //   to get a Pfile since that will indicate that the filer 
		    //   was able to get it from disk or memory
			pf = get(path);
			// Calling get() has a side effect: a file found on disk is now cached in the working
			// map.
			if (pf != null) {
			    // if there actually was an error getting it, pf should be null
				exists = true;
			}
		} catch (FileNotFoundException fnfe) {
		    // get() threw an exception so we know it's not there
		} catch (FilerException fe) {
		    // get() threw an exception so we know it's not there
		}

		return exists;
	}
	
	
	/**
	 * Removes the file specified by the given pathname from the filer's control.
	 */
	public void remove(String path) throws FilerException, FileNotFoundException {
		String rl = redirectedPath(path);

		if (rl != null) {
		    // if the path is redirected, pass it off to the proper filer, taking
		    //   care to remove the root path so everything works properly
		    ((RedirectPfile)_redirects.get(rl)).getFiler().remove(
		            FilerUtils.strip(path, rl));
		} else {
		    // otherwise, remove it from memory and delete the file
            Pfile pf = (Pfile)_working.remove(path);
            if (pf != null) {
                // The delete result is ignored, and the entry is dropped from the cache either
                // way. Paths never fetched or created through this filer are not deleted from
                // disk.
                pf.getFile().delete();
		        if (_verbose)  
		            Logger.getLogger().log(LOG_SVC, "Deleted " + path);
            }
		}
	}

	
	/**
	 * Attaches the given filer to this filer as a redirect at the given path name.  
	 * The attached filer handles all requests pertaining to files beginning with the 
	 * given redirect id.
	 */	
	public FilerInterface attach(String redirect_id, FilerInterface filer) {
        // A redirect already attached under the same id is replaced. The attached filer is
        // returned so the caller can keep using it.
        _redirects.put(redirect_id, new RedirectPfile(filer));

        return filer;
    }
	
	
	public FilerInterface detach(String rl) {
    	RedirectPfile rpf = ((RedirectPfile)_redirects.remove(rl));
        return rpf == null ? null : rpf.getFiler();
    }
	
	
	private String redirectedPath(String path) {
		int mlen = 0;
		
		Enumeration redirs = _redirects.keys();
		String rl = "";
		while (redirs.hasMoreElements()) {
			String cr = (String)redirs.nextElement();
			// This is a plain string prefix test, so a redirect "ab" also captures "abc/x". The
			// longest matching prefix wins: with "a/" and "a/b/" attached, "a/b/c" goes to "a/b/".
			if(path.startsWith(cr)  &&  cr.length() > mlen) {
				rl = cr;
				mlen = cr.length();
			}
		}
		// When nothing matched, rl is still empty and null is returned.
		if ( rl.length() > 0 ) 
		    return rl;
		else
		    return null;
	}
	
	
	private void initialize() {
		Config cfg = Config.getConfig();
		
		try {
			_baseDirectory = cfg.get( CFG_BASE + Config.SEPARATOR + CFG_BASE_DIR);
		} catch (ConfigBadPathException e) {
			System.err.println("BaseFiler: basedir not found in config data, using default " +
			        _baseDirectory);
		}
		try {
			String verbose = cfg.get( CFG_BASE + Config.SEPARATOR + CFG_VERBOSE);
			// Only the exact lowercase strings "true" and "yes" enable verbose output.
			if ("true".equals(verbose) || "yes".equals(verbose)) {
			    _verbose = true;
			}
		} catch (ConfigBadPathException e) {
			System.err.println("BaseFiler: verbose flag not found in config data, using default " +
			        _verbose);
		}
		
		if (Debug.on) {
			Debug.println("BaseFiler using base directory of " + _baseDirectory);
			Debug.println("BaseFiler verbose flag " + _verbose);
		}
	}
	
	
	private String _makeLocalPath(String dp) {
	    return FilerUtils.toLocalPath(_makeFullPath(dp));
	}
	
	//	 function to make sure the path is complete-- at a minimum absolutely relative to 
	//  the base directory, not relative to the current directory
	private String _makeFullPath(String dp) {
		String fp = dp;
		
		// does the path begin with the base directory?  
		//     also, paths must be absolutely relative to the base directory, not the cwd
		if (!fp.startsWith(_baseDirectory))  {
		    char dpfc = fp.charAt(0);
		    // get last character of base directory 
		    char bloc = _baseDirectory.charAt(_baseDirectory.length()-1);
		    // add a separator only if neither the path nor the base directory supplies one
			if (dpfc != '/' && dpfc != File.separatorChar && bloc != '/' && bloc != File.separatorChar) {
			    // For example, base "data" with "x/y" gives "data/x/y", while base "data/" with
			    // "x/y" needs no extra separator and also gives "data/x/y".
			    fp = '/' + fp;
			}
			fp = _baseDirectory + fp;
		}
		
		return fp;
	}
	
	
	private File _makeLocalFile(String path) {
	    
		return new File(_makeLocalPath(path));
	}
}
