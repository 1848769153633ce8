/*
 * Keeps history records (Phrame objects) in an in-memory Array backed by a ".his" file, and writes
 * each appended record at once to a ".tmp" file so that records not yet flushed survive a restart.
 * Flushing rewrites the whole ".his" file from the cache, leaving out records flagged with
 * REMOVED_KEY, and then deletes the ".tmp" file. A static registry holds one global store plus one
 * store per primary peer URL. setBaseForFullPath must run before any store is built, because every
 * path is prefixed with the static base; init(fileBase) does that, creates the global store and
 * then moves records that name a peer into that peer's store.
 */
package welrovik.ding.client;

import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.ArrayIterator;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.HashMapIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class HistoryStore {
    public static final String HIS_SUFFIX = ".his";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String HISTORY_FILENAME = "History";

    /**
     * Key for the flag attribute indicating whether a given history
     * entry has been logically deleted.
     */
    public static final String REMOVED_KEY = "r";
    /**
     * The global store, created once by init and returned for a null or empty peer URL.
     */
    protected static HistoryStore historyFile = null;
    /**
     * Per-peer stores keyed by full path without suffix, filled lazily by getHistoryFile and
     * closed one by one in shutdown.
     */
    private static HashMap peerHistoryFiles = new HashMap();
    /**
     * Full path without suffix; HIS_SUFFIX or TMP_SUFFIX is appended for each on-disk file.
     */
    private String _fileName;
    /**
     * Null until _ensureTempStreamOpen opens it, and set back to null by flush and _loadCache.
     */
    private OutputStream _stream; // of the .tmp file
    /**
     * Records from ".his" followed by records from ".tmp"; null after flush(true) or after a
     * failed file open in _loadCache.
     */
    private Array _cache;
    /**
     * Set when the cache differs from the ".his" file; flush writes only while it is true.
     */
    private boolean _dirty = false;
    /**
     * Ends with File.separator; must be set before any constructor or getHistoryFile call builds a
     * path.
     */
    private static String _fullPathBase;

    public HistoryStore(String fileName) {
	if (Debug.on)
	    Debug.debugln("Creating HistoryStore " + fileName);
	_fileName = _fullPath(fileName);

	try {
	    // Load errors are only logged; the store is still built, possibly with a null cache, so
	    // later appends reach only the ".tmp" file.
	    _loadCache();
	} catch (IOException e) {
	    if (Debug.on)
		Debug.printException(e, true);
	}
	File tmp = new File(_fileName + TMP_SUFFIX);
	if (tmp.exists()) {
	    // A leftover temporary file holds unflushed records; write
	    // them to the history file now.
	    flush(false);
	}
    }

    public static void init(String fileBase) {
	// The base is set first because init builds the global store's path from it.
	setBaseForFullPath(fileBase);
	init();
    }

    public static void init() {
	// A second call does nothing, even if the first used a different base.
	if (historyFile == null) {
	    historyFile = new HistoryStore(HISTORY_FILENAME);
	    historyFile.migrateRecords();
	}
    }

    public static void shutdown() {
	// Flush everything and close all the history files.
	if (historyFile != null)
	    historyFile.close();
	for (HashMapIterator it = peerHistoryFiles.begin(); !it.atEnd(); it.advance()) {
	    HistoryStore hf = (HistoryStore) it.value();
	    hf.close();
	}
    }

    // if peerURL == NULL or "" then returns global history
    public static HistoryStore getHistoryFile() {
	return getHistoryFile("");
    }
    public static HistoryStore getHistoryFile(String primaryPeerURL) {
	if (primaryPeerURL == null || primaryPeerURL.equals(""))
	    return historyFile;
	String fileNameBase = PlatformUtils.fileNameForWhoDPURL(primaryPeerURL, HIS_SUFFIX);
	// Strips the suffix because the constructor appends its own, e.g. a name ending "x.his"
	// becomes the base ending "x".
	fileNameBase = fileNameBase.substring(0, fileNameBase.lastIndexOf(HIS_SUFFIX));
	String fullName = _fullPath(fileNameBase);
	// Keyed by full path, so repeated calls for the same peer URL return the same instance.
	HistoryStore hf = (HistoryStore) peerHistoryFiles.get(fullName);
	if (hf == null) {
	    hf = new HistoryStore(fileNameBase);
	    peerHistoryFiles.put(fullName, hf);
	}
	return hf;
    }
    public static HistoryStore getHistoryFile(PeerVizCard peer) {
	return getHistoryFile(peer.getWhodpURL().toString());
    }

    /**
     * Write cached data to disk.
     *
     * @param closeFlag if true, also discard cache; if false it
     * remains in memory.
     */
    public synchronized void flush(boolean closeFlag) {
	if (Debug.on)
	    Debug.debugln("HistoryStore.flush()");
	// The ".tmp" stream is closed so that a later append reopens it through _ensureTempStreamOpen.
	if (_stream != null) {
	    // Close temporary stream, will reopen it if we add more
	    // history items later.
	    try { 
		_stream.close(); 
	    } catch (IOException e) { }
	    _stream = null;
	}
	// Writes only when a loaded cache has changed; otherwise ".his" and ".tmp" are left as they
	// are.
	if (_cache != null && _dirty) {
	    if (Debug.on)
		Debug.debugln("HistoryStore.flush() actually writing history file " + _fileName + HIS_SUFFIX);
	    try {
		String fName = _fileName + HIS_SUFFIX;
		File f = new File(fName);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		int nRecs = _cache.size();
		for (ArrayIterator it = _cache.begin(); !it.atEnd(); it.advance()) {
		    Phrame p = (Phrame) it.get();
		    // Logical removal becomes permanent here, because flagged records are not written
		    // back.
		    if (!_isHistoryPhrameDeleted(p)) {
			// Each record is preceded by a newline, the same layout append uses for ".tmp", so
			// _loadCache reads both files with one Phrame constructor.
			os.write('\n');
			p.writeToStreamPretty(os);
		    }
		}
		os.close();
		// delete the old tmp file
		File tmp = new File(_fileName + TMP_SUFFIX);
		// ".tmp" is deleted only after ".his" is closed, since its records are now in ".his"; if
		// an exception occurs first, both the file and _dirty stay as they were.
		tmp.delete();
		if (closeFlag) {
		    _cache.clear();
		    _cache = null;
		} else
		    _dirty = false;
	    } catch (FileNotFoundException e) {
		if (Debug.on)
		    Debug.printException(e, true);
	    } catch (IOException e) {
		if (Debug.on)
		    Debug.printException(e, true);
	    }
	}
    }

    public synchronized void close() {
	if (Debug.on)
	    Debug.debugln("Closing history file " + _fileName + HIS_SUFFIX);
	// After flush(true) the cache is null; it is reloaded only when ".tmp" exists, that is, when
	// records were appended after the last flush.
	if (_cache == null) {
	    // reload the cache from disk if needbe
	    File tmp = new File(_fileName + TMP_SUFFIX);
	    if (tmp.exists()) {
		try {
		    _loadCache();
		} catch (IOException e) {
		    if (Debug.on)
			Debug.printException(e, true);
		}
	    }
	}
	flush(true);
    }

    public synchronized boolean append(Phrame item, boolean writeTempFlag) {
	boolean success = true;
	// If the cache is not loaded, the record is kept only in ".tmp".
	if (_cache != null && item != null) {
	    _cache.add(item);
	    _dirty = true;
	}
	// Callers pass false when a flush follows, as migration and merge do; the record is then only
	// in memory until that flush.
	if (writeTempFlag) {
	    _ensureTempStreamOpen();
	    if (_stream != null) {
		try {
		    _stream.write('\n');
		    item.writeToStreamPretty(_stream);
		    // Each record is flushed right away so it is on disk before the call returns.
		    _stream.flush();
		} catch (IOException e) {
		    success = false;
		}
	    }
	}
	return success;
    }
    public synchronized boolean append(Phrame item) { 
	return append(item, true); 
    }

    public synchronized boolean remove(Phrame item) {
	boolean success = true;
	// Only records already in the cache can be flagged; a flagged record stays in the cache, and
	// in any enumeration already handed out, until flush drops it.
	if (_cache != null && _cache.contains(item)) {
	    // Locks the record, matching the lock in _isHistoryPhrameDeleted.
	    synchronized (item) {
		item.set(REMOVED_KEY, new Integer(1)); // mark as removed for now
	    }
	    _dirty = true;
	} else
	    success = false;
	return success;
    }	

    // Note this doesn't actually happen until either this or the
    // global file is flushed.
    public synchronized boolean remove(Dinglet item) {
	item.toPhrame();
	boolean success = false;
	if (_cache != null) {
	    // Matching converts the item with toPhrame and uses Phrame.equals against each cached
	    // record.
	    Phrame p = findPhrame(item);
	    if (p != null)
		success = remove(p);
	}
	return success;
    }

    /**
     * Requires a loaded cache; returns the first equal record in cache order, or null.
     */
    protected Phrame findPhrame(Dinglet item) {
	Phrame result = null;
	Phrame needle = item.toPhrame();
	for (ArrayIterator it = _cache.begin(); !it.atEnd(); it.advance()) {
	    Phrame p = (Phrame) it.get();
	    if (needle.equals(p)) {
		result = p;
		break;
	    }
	}
	return result;
    }

    public boolean contains(Dinglet item) {
	boolean result = false;
	if (findPhrame(item) != null)
	    result = true;
	return result;
    }

    // Transfer all the entries from src to dst
    public void peerHistoryMerge(PeerVizCard dst, PeerVizCard src) {
	HistoryStore dstFile = getHistoryFile(dst);
	HistoryStore srcFile = getHistoryFile(src);
	String url = dst.getWhodpURL().toString();
	// Clones are appended, so flagging the source record does not flag the copy; both stores are
	// marked dirty, so the next flush of each writes the move.
	for (ArrayIterator it = srcFile._cache.begin(); !it.atEnd(); it.advance()) {
	    Phrame p = (Phrame) it.get();
	    dstFile.append((Phrame) p.clone(), false);
	    srcFile.remove(p);
	}
	dstFile._dirty = true;
	srcFile._dirty = true;
    }

    /**
     * Returns the live records whose "primaryPeer" equals the peer's URL, or all live records for
     * a null peer.
     */
    public Enumeration peerHistory(PeerVizCard peer) {
	Array result = new Array();
	try {
	    _addMatchingPhrames(peer, result);
	} catch (IOException e) {
	    result = null;
	}
	return (result == null) ? null : result.begin();
    }

    /**
     * Flags every matched record as removed and returns them; the removal reaches disk on the next
     * flush.
     */
    public Enumeration peerHistoryRemove(PeerVizCard peer) {
	Array result = new Array();
	try {
	    _addMatchingPhrames(peer, result);
	} catch (IOException e) {
	    result = null;
	}
	// mark the items "removed"
	for (ArrayIterator it = result.begin(); !it.atEnd(); it.advance()) {
	    Phrame p = (Phrame) it.get();
	    remove(p);
	}

	return (result == null) ? null : result.begin();
    }	

    /** 
     * Make sure _stream is a valid output stream for appending to the
     * temporary file.
     *
     * @return true if we could allocate a stream for temporary writes.
     */
    private synchronized boolean _ensureTempStreamOpen() {
	boolean result = true;
	if (_stream == null) {
	    if (Debug.on)
		Debug.debugln("HistoryStore opening temp file " + _fileName + TMP_SUFFIX);
	    try {
		File tmp = new File(_fileName + TMP_SUFFIX);
		// Opened without append mode, so any existing ".tmp" content is replaced.
		_stream = new BufferedOutputStream(new FileOutputStream(tmp));
	    } catch (IOException e) {
		result = false;
	    }
	}
	return result;
    }

    /**
     * Does nothing when the cache is already loaded; it reads ".his" and then ".tmp", and records
     * from ".tmp" set _dirty because they are not yet in ".his".
     */
    private synchronized void _loadCache() throws IOException {
	InputStream istream = null;
	if (_cache == null) {
	    if (Debug.on)
		Debug.debugln("HistoryStore loading cache for " + _fileName + HIS_SUFFIX);
	    _cache = new Array();
	    _dirty = false;
	    File historyFile = new File(_fileName + HIS_SUFFIX);
	    if (historyFile.exists()) {
		try {
		    istream = new BufferedInputStream(new FileInputStream(historyFile));
		} catch (IOException e) {
		    // The cache is reset to null so that a later call tries the load again.
		    _cache = null;
		    throw e;
		}
	    } 
	    if (istream != null) {
		// read the persistent history
		try {
		    // The loop ends only when the Phrame constructor throws, which is treated as end of
		    // file.
		    while (true) {
			Phrame p = new Phrame(istream);
			_cache.add(p);
		    }
		} catch (IOException e) { /* EOF */ 
		    if (Debug.on)
			Debug.debugln("History file " + _fileName + HIS_SUFFIX + " EOF, read " + _cache.size() + " records");
		    istream.close();
		}
	    }
	    // The open ".tmp" stream is closed before reading ".tmp", so that its buffered records are
	    // on disk.
	    if (_stream != null) {
		// flush temporary writes
		_stream.close();
		_stream = null;
	    }
	    // now read the unflushed history
	    istream = null;
	    File tmpFile = new File(_fileName + TMP_SUFFIX);
	    if (tmpFile.exists()) {
		try { 
		    istream = new BufferedInputStream(new FileInputStream(tmpFile));
		} catch (IOException e) {
		    _cache = null;
		    throw e;
		}
	    }
	    if (istream != null) {
		try {
		    while (true) {
			Phrame p = new Phrame(istream);
			_cache.add(p);
			_dirty = true;
		    }
		} catch (IOException e) { /* EOF */ 
		    if (Debug.on)
			Debug.debugln("History temp file " + _fileName + TMP_SUFFIX + " EOF, read " + _cache.size() + " records");
		    istream.close();
		}
	    }
	}
    }

    private synchronized void _addMatchingPhrames(PeerVizCard peer, Array list) throws IOException {
	String targetURL;
	// A null peer or URL leaves the target null, which matches every live record.
	if (peer == null || peer.getWhodpURL() == null)
	    targetURL = null;
	else
	    targetURL = peer.getWhodpURL().toString();
	try {
	    _loadCache();
	} catch (IOException e) {
	    if (Debug.on)
		Debug.printException(e, true);
	}
	if (Debug.on)
	    Debug.debugln("HistoryStore matching records for " + (targetURL == null ? "(all)" : targetURL));
	for (ArrayIterator it = _cache.begin(); !it.atEnd(); it.advance()) {
	    Phrame p = (Phrame) it.get();
	    if (_isHistoryPhrameDeleted(p))
		continue;
	    String itemURL = (String) p.get("primaryPeer");
	    // A record with no "primaryPeer" value matches only the null target.
	    if ((targetURL == null) || (targetURL.equals(itemURL)))
		list.add(p);
	}
    }

    public boolean _isHistoryPhrameDeleted(Phrame p) {
	boolean result = false;
	Integer r;
	synchronized (p) {
	    r = (Integer) p.get(REMOVED_KEY);
	}
	// Only a nonzero Integer counts as removed; a missing key means the record is live.
	if (r != null && r.intValue() != 0)
	    result = true;
	return result;
    }

    /**
     * Moves records that name a primary peer from the global history
     * into that peer's history file, marking them removed in the
     * global file.
     */
    protected synchronized void migrateRecords() {
	if (Debug.on)
	    Debug.debugln("HistoryStore: migrating records from global history");
	int total = _cache.size();
	int tranged = 0;
	for (ArrayIterator it = _cache.begin(); !it.atEnd(); it.advance()) {
	    Phrame p = (Phrame) it.get();
	    if (_isHistoryPhrameDeleted(p))
		continue;
	    String primaryPeer = (String) p.get("primaryPeer");
	    // Records with no or empty "primaryPeer" stay in the global file.
	    if (primaryPeer != null && !primaryPeer.equals("")) {
		HistoryStore hf = getHistoryFile(primaryPeer);
		// The clone goes only into the peer's cache; the peer flushes below write it to disk.
		hf.append((Phrame) p.clone(), false);
		// mark it for deletion from the global file
		remove(p);
	    }
	    // Counts every live record examined, moved or not, so the peer flushes run whenever any
	    // live record exists.
	    tranged++;
	}

	if (tranged > 0) {
	    // the cached peer files probably have pending entries to flush
	    for (HashMapIterator it = peerHistoryFiles.begin(); !it.atEnd(); it.advance()) {
		HistoryStore hf = (HistoryStore) it.value();
		hf.flush(false);
	    }
	}
	// Rewrites the global file without the moved records.
	this.flush(false);
    }

    public static void setBaseForFullPath(String fileBase) {
	// For example, base "/home/u" on a Unix system gives "/home/u/filerstore/" as the path prefix,
	// and the directory is created if missing.
	fileBase = fileBase + File.separator + "filerstore";
	File dir = new File(fileBase);
	if (!dir.exists())
	    dir.mkdirs();
	_fullPathBase =  fileBase + File.separator;
    }
    private static String _fullPath(String fileName) {
	return _fullPathBase + fileName;
    }
}
