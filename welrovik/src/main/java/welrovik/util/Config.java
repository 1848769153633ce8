package welrovik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Enumeration;
import java.util.Vector;

/** 
 * Application Configuration Data.
 * <p/>
 *
 * An instance of this class constitutes a readable/writable
 * collection of name/value pairs that can be read from
 * (and optionally saved to) a file or URL.  Name syntax is hierarchical like
 * Java package names (segments separated by dots, ex:
 * <pre>
 * welrovik.util.Logger.priority=5
 * welrovik.util.Logger.logfile.dir="/usr/local/log"
 * welrovik.util.Logger.logfile="default.log"
 * welrovik.util.Logger.maxentries=2048
 * </pre>
 * Entries can be read and set from a program, and written back out.
 * <p/>
 *
 * There is a default
 * instance of Config (per address space), available through a static
 * method: <pre>
 * Config.getConfig()
 * </pre>
 * <p/>
 *
 * Unless set explicitly, the default instance writes to the file given
 * by {@link #DEFAULT_CONFIG_FILE}.
 */
public class Config {

    /** Constant String giving the file name for the default configuration
     * file.
     * This is the string <b>config.data</b>.
     */
    public static final String DEFAULT_CONFIG_FILE = "config.data";
    /**
     * The constructors always overwrite this with their argument; a null path becomes
     * DEFAULT_CONFIG_FILE only when reset() ends in setConfigOutput().
     */
    private String _cfgFileOrURL = DEFAULT_CONFIG_FILE;
    /**
     * Non-null only when the current path parses as a URL; writeData() and isReadable() use it to
     * choose between a URL connection and a plain file.
     */
    private URL _cfgURL;

    /** Constant char that defines the hierarchy separator in a
     * configuration path name
     */
    public static char SEPARATOR = '.';

    // configuration methods
    private static Config _instance;

    /**
     * Sets the current Config to the contents of a named file/url.
     *
     * @return the current (local) Config instance
     *
     * @see #getConfig
     */
    public static Config setConfig( String fileOrURL ) {
        // The new Config is built and read before it replaces the shared instance; references
        // taken earlier still point at the old one.
        _instance = new Config( fileOrURL );
        return _instance;
    }

    /**
     * Set the default instance of <code>Config</code> to the <code>Config</code>
     * object passed in.
     */
    public static Config setConfig( Config config ) {
        _instance = config;
        return _instance;
    }

    /**
     * Returns the current, default instance of class <code>Config</code>.
     * Unless the Config instance has set up explicitly by <code>Config.setConfig()</code>,
     * an instance holding only the defaults is created, with its output
     * set to {@link #DEFAULT_CONFIG_FILE}.
     */
    public static Config getConfig() {
        // Created on first use with no config path, so only setDefaults() entries are loaded and
        // output goes to DEFAULT_CONFIG_FILE.
        if ( _instance == null )
            _instance = new Config( null );

        return _instance;
    }
    
    /**
     * When null, reset() calls this object's own setDefaults() instead.
     */
    ConfigDefaultsI _factoryDefaults;
    /**
     * Read before the config path; null or empty skips it.
     */
    String _siteDefaults;
    
    /**
     * The constructor sets the defaults (calls setDefaults()) and then reads
     * the site defaults and the config file or URL, if they are readable,
     * overwriting any relevant default settings.
     * <p/>
     *
     * If the config path is <b>null</b>, nothing is read and the output
     * is set to {@link #DEFAULT_CONFIG_FILE}.
     *
     * @see #setDefaults, #DEFAULT_CONFIG_FILE
     */
    public Config() {
    
        this( null, null, null );
    }

    public Config( String cfgFileOrURL ) {
        this( null, null, cfgFileOrURL );
    }

    public Config( ConfigDefaultsI factoryDefaults, String siteDefaults, String cfgFileOrURL ) {
        _factoryDefaults = factoryDefaults;
        _siteDefaults = siteDefaults;
        _cfgFileOrURL = cfgFileOrURL;

        reset();
    }

    /**
     * Discards the whole tree, including values set with put() or add(), then rebuilds it in this
     * order: defaults, site defaults, config file, each merged over the ones before.
     */
    public void reset() {

        _root = new Phrame();

        if ( _factoryDefaults == null )
            setDefaults();
        else
            _factoryDefaults.setDefaults( this );

        // _readPhrameFromPath() replaces _cfgFileOrURL with the path it reads, so the config path
        // is saved here first.
        String cfgFileOrURL = _cfgFileOrURL;

        // An unreadable file or URL is skipped silently; only a read that fails after this check
        // prints an error.
        if ( _siteDefaults != null && !_siteDefaults.equals( "" ) && _isReadable( _siteDefaults ) ) {
            merge( _readPhrameFromPath( _siteDefaults ) );
            // reading the site defaults repoints the config path; restore it
            _cfgFileOrURL = cfgFileOrURL;
        }
        
        if ( _cfgFileOrURL != null && !_cfgFileOrURL.equals( "" ) && _isReadable( _cfgFileOrURL ) ) {
            merge( _readPhrameFromPath( _cfgFileOrURL ) );
        }
        
        // Also resets _cfgURL, which reading the site defaults may have left pointing at the
        // site-defaults URL; a null path becomes DEFAULT_CONFIG_FILE.
        setConfigOutput( _cfgFileOrURL );
    }

    /**
     * Tests the current output target, which for a URL means opening a connection.
     */
    public boolean isReadable() {

        if ( _cfgURL != null )
            return _isReadableURL( _cfgURL );
        else
            return _isReadableFile( _cfgFileOrURL );
    }
    
    /**
     * A name that exists as a readable file is treated as a file even if it also parses as a URL.
     */
    private boolean _isReadable( String fileOrURL ) {

        if ( _isReadableFile( fileOrURL ) )
            return true;

        try {
            return _isReadableURL( new URL( fileOrURL ) );
        } catch ( MalformedURLException e ) {
            return false;
        }
    }
    
    /**
     * Opens a real input stream just to test it; any Throwable, not only IOException, counts as
     * not readable.
     */
    private boolean _isReadableURL( URL url ) {
        InputStream input = null;
        
        try {
            URLConnection connection = url.openConnection();
            connection.setAllowUserInteraction( true );
            connection.setUseCaches( false );
            
            input = connection.getInputStream();
        
        } catch ( IOException ex ) {
            //
            //  Not readable
            //
        } catch ( Throwable ex ) {
            //
            //  Not readable
            //
        }
        
        // Set only when getInputStream() succeeded; a failed close still counts as readable.
        if ( input != null ) {
            try {
                input.close();
            } catch ( IOException ex ) {
                if ( Debug.on ) Debug.debugln( "Config._isReadableURL() warning: unable to close input stream" );
            }
            
            return true;
        }
        
        return false;
    }
    
    private boolean _isReadableFile( String fileOrURL ) {
        return new File( fileOrURL ).canRead();
    }
    
    /**
     * Side effect: sets _cfgFileOrURL to the path (a null path rereads the current one) and
     * _cfgURL to its URL or null.
     */
    private Phrame _readPhrameFromPath( String path ) {
        Phrame retval =  new Phrame();
        
        if ( path != null ) _cfgFileOrURL = path;
        
        try {
            // A plain path such as config.data has no protocol and throws MalformedURLException,
            // which routes it to the file reader.
            _cfgURL = new URL( _cfgFileOrURL );
            retval = _readPhrameFromURL( _cfgURL );
            
        } catch ( MalformedURLException ex ) {
            // not a URL, so read it as a file
            _cfgURL = null;
            retval = _readPhrameFromFile( _cfgFileOrURL );
        }
        
        return retval;
    }

    /**
     * Reads config data from a URL.
     * 
     * @param url the URL to read from
     *
     * @return the data read, or an empty Phrame on error
     */
    private Phrame _readPhrameFromURL( URL url ) {

        // Every failure yields an empty Phrame, so the caller's merge adds nothing.
        InputStream input = null;
        Phrame retval = new Phrame();
        
        if ( Debug.on ) Debug.println( new StringBuffer( "Reading Config from URL " ).append( url ).toString() );
        
        try {
            URLConnection connection = url.openConnection();
            
            connection.setAllowUserInteraction( true );
            connection.setUseCaches( false );
            
            input = connection.getInputStream();
            
            retval = new Phrame( input );
        
        } catch ( java.net.UnknownServiceException ex ) {
            
            // UnknownServiceException is an IOException, so it must be caught before the general
            // IOException clause.
            System.err.println( new StringBuffer( "### Config: URL " ).append( url ).append( " does not support input" ).toString() );
            
        } catch ( IOException ex ) {
            
            System.err.println( new StringBuffer( "### Config: Error reading from URL " ).append( url ).toString() );
            if ( Debug.on ) ex.printStackTrace( System.err );
            
        } finally {
            
            if ( input != null ) {
                
                try {
                    input.close();
                } catch ( IOException ioex ) {
                    //
                    //  If there's an error closing the stream, do nothing
                    //
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Returns the output path; after construction this is never null.
     */
    public String getName() {
        return _cfgFileOrURL;
    }

    // reads config data from a file
    private Phrame _readPhrameFromFile( String configPath ) {

        // As with the URL reader, failures print a message and return an empty Phrame;
        // FileNotFoundException is caught ahead of IOException.
        FileInputStream input = null;
        Phrame retval = new Phrame();
        
        if ( Debug.on ) Debug.println( new StringBuffer( "Reading Config file " ).append( configPath ).toString() );
        
        try {
            input = new FileInputStream( configPath );
            
           retval = new Phrame( input );
        
        } catch ( FileNotFoundException ex ) {
            
            System.err.println( new StringBuffer( "### Config: file " ).append( configPath ).append( " does not exist." ).toString() );
            
        } catch ( IOException ex ) {
            
            System.err.println( new StringBuffer( "### Config: couldn't read " ).append( configPath ).toString() );
            if ( Debug.on ) ex.printStackTrace( System.err );
            
        } finally {
            
            if ( input != null ) {
             
                try {
                    input.close();
                } catch ( IOException ioex ) {
                 //
                 //  If there's an error closing the stream, do nothing
                 //
                }
            }
        }
        
        return retval;
    }
    
    /**
     * <code>setDefaults</code> is a virtual method designed to be over-ridden
     * by subclasses (or instances) that want to add default values into
     * the configuration data.  It is called by reset() when no factory
     * defaults were given.
     */
    public void setDefaults() {

    }

    /**
     * Replaced by each reset(); a Phrame obtained earlier from getRoot() keeps the discarded tree.
     */
    private Phrame _root;

    public Phrame getRoot() {
        return _root;
    }

    /**  Merges the given map into this config mapping.
     * @param phrame Phrame
     */
    public void merge( Phrame phrame ) {
        _root.merge( phrame );
    }

    /** Path based access to strings in the data structure.
     * Throws {@link ConfigBadPathException ConfigBadPathException} if the path
     * doesn't lead to a String object.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return the string mapped to the given path, or null if the path is null
     *
     */
    public String get( String path )
        throws ConfigBadPathException {

        // A null path returns null instead of throwing, so get(null, defaultValue) returns null,
        // not the default.
        if ( path == null )
            return null;

        Vector v = _split( path );

        Object obj = _locate( v, false );
        // instanceof is false for null, so a missing entry also throws, as does a path ending at a
        // Phrame.
        if ( ! ( obj instanceof String ) )
            throw new ConfigBadPathException( path );

        return ( String )obj;
    }

    /**
     * Returns defaultValue when the path is missing or leads to something other than a String.
     */
    public String get( String path, String defaultValue ) {

        try {
            return get( path );
        } catch ( ConfigBadPathException ex ) {
        }

        return defaultValue;
    }

    /**
     * Returns an Object stored at the given path.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return the Object mapped to by the given path
     */
    public Object getObject( String path )
        throws ConfigBadPathException {

        // No type check: a Phrame subtree at the path is returned as is.
        Vector v = _split( path );

        return _locate( v, false );
    }

    public Object getObject( String path, Object defaultValue ) {

        try {
            return getObject( path );
        } catch ( ConfigBadPathException ex ) {
        }

        return defaultValue;
    }

    /**
     * Returns false both when the set was blocked and when the parent is not a Phrame.
     */
    public boolean putQuiet( String path, Object value ) {

        try {
            return put( path, value );
        } catch ( ConfigBadPathException ex ) {
            // ignore this exception
        }

        return false;
    }

    /** Puts an object value at a keyed location under a given path.
     * Missing intermediate {@link Phrame Phrame} objects are created.
     * Throws a {@link ConfigBadPathException ConfigBadPathException} if the
     * parent of the keyed location is not a {@link Phrame Phrame}.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return true if the object was entered and false if it was blocked
     */
    public boolean put( String path, Object value )
        throws ConfigBadPathException {

        if ( path == null )
            return false;

        Vector v = _split( path );
        Object obj;

        // get the leaf name
        int size = v.size() - 1;
        // For a.b.c the leaf is c and the parent path is a.b. An empty path splits into no
        // segments, so both steps below fail quietly, leaving leaf null and an empty parent path.
        String leaf = null;
        try {
            leaf = ( String )v.elementAt( size );
        } catch ( ArrayIndexOutOfBoundsException ex ) {};

        // then put the location to be found without the leaf name
        try {
            v.removeElementAt( size );
        } catch ( ArrayIndexOutOfBoundsException ex ) {};

        // Because make is true, a put on a new path builds the missing branch.
        obj = _locate( v, true ); // create if necessary
        if ( obj == null || ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        // A negative index from set() means the entry was blocked.
        int index = ((Phrame)obj).set( leaf, value );

        return ( index >= 0 );
    }

    /** Adds an object value to an unkeyed location under a given path.
     * Missing intermediate {@link Phrame Phrame} objects are created.
     * Throws a {@link ConfigBadPathException ConfigBadPathException} if the
     * path does not lead to a {@link Phrame Phrame}.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return true if the object was entered and false if it was blocked
     */
    public boolean add( String path, Object value )
        throws ConfigBadPathException {

        if ( path == null )
            return false;

        Vector v = _split( path );

        Object obj = _locate( v, true );
        if ( obj == null || ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        // The unkeyed set() stores the value without a name.
        int index = ((Phrame)obj).set( value );

        return ( index >= 0 );
    }
    
    /** Removes the entry at the given path.
     * Missing intermediate {@link Phrame Phrame} objects are created.
     * Throws a {@link ConfigBadPathException ConfigBadPathException} if the
     * parent of the entry is not a {@link Phrame Phrame}.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return true, or false if the path is null
     */
    public boolean remove( String path )
        throws ConfigBadPathException {

        if ( path == null ) 
            return false;

        Vector v = _split( path );
        Object obj;
        
        //
        // get the leaf name
        //
        int size = v.size() - 1;
        // Same leaf split as put(), including the empty-path case.
        String leaf = null;
        try {
            leaf = ( String ) v.elementAt( size );
        } catch ( ArrayIndexOutOfBoundsException ex ) {};

        //
        // then get the location we want to remove the leaf from
        //
        try {
            v.removeElementAt( size );
        } catch ( ArrayIndexOutOfBoundsException ex ) {};

        // create if necessary
        obj = _locate( v, true );
        // The lookup above used make=true, so removing under a missing branch creates that branch
        // first.
        if ( obj == null || !( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        ((Phrame) obj).remove( leaf );

        // True whether or not the leaf existed.
        return true;
    }

    /**
     * Enumerates the keys under a given path.
     *
     * @param path a hierarchically structured name, with segments separated
     * by {@link #SEPARATOR SEPARATOR}.
     *
     * @return an Enumeration of Strings
     */
    public Enumeration list( String path )
        throws ConfigBadPathException {

        Vector v = _split( path );

        Object obj = _locate( v, false );
        if ( ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        return (( Phrame )obj).keys();
    }

    /**
     * Enumerates the key value pairs under a given path.
     *
     * @return an Enumeration of key/value pairs
     */
    public Enumeration items( String path )
        throws ConfigBadPathException {

        Vector v = _split( path );

        Object obj = _locate( v, false );
        if ( ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        return (( Phrame )obj).pairs();
    }

    /**
     * Enumerates the values directly under a given path.
     *
     * @return an Enumeration of values
     */
    public Enumeration elements( String path )
        throws ConfigBadPathException {

        Vector v = _split( path );

        Object obj = _locate( v, false );
        if ( ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        return ( ( Phrame )obj ).elements();
    }

    /**
     * Returns the number of elements under a given path.
     *
     * @return the number of direct elements under the path
     */
    public int length( String path )
        throws ConfigBadPathException {

        Vector v = _split( path );

        Object obj = _locate( v, false );
        if ( ! ( obj instanceof Phrame ) )
            throw new ConfigBadPathException( path );

        return (( Phrame )obj).length();
    }

    /**
     * Sets the file or URL used by writeData(). */
    public void setConfigOutput( String fileOrURL ) {
        
        // Null selects DEFAULT_CONFIG_FILE, so the output target is never null.
        if ( fileOrURL == null ) _cfgFileOrURL = DEFAULT_CONFIG_FILE;
        else  _cfgFileOrURL = fileOrURL;
        
        try {
            _cfgURL = new URL( _cfgFileOrURL );
        } catch ( MalformedURLException ex ) {
            
            _cfgURL = null;
        }           
    }

    /** Writes the config data to the file or URL set by
     * {@link #setConfigOutput setConfigOutput}.
     *
     * @return <b>true</b> if the operation succeeded, <b>false</b>
     * otherwise.
     */
    public boolean writeData() {
        // Writes through a plain FileOutputStream when _cfgURL is null, otherwise through the URL
        // connection.
        boolean retval = true;
        
        OutputStream output = null;
        
        try {
            // FileOutputStream replaces an existing file's contents.
            if ( _cfgURL == null ) 
                output = new FileOutputStream( _cfgFileOrURL );
            else {
                URLConnection connection = _cfgURL.openConnection();
            
                connection.setAllowUserInteraction( true );
                connection.setUseCaches( false );
                connection.setDoOutput( true );

                output = connection.getOutputStream();
            }
        
        } catch ( UnknownServiceException ex ) {
            
            // file URLs don't support output, so write to the file directly
            if ( "file".equals( _cfgURL.getProtocol() ) ) {
                try {
                    // getFile() gives the URL's path part, used directly as the file name.
                    output = new FileOutputStream( _cfgURL.getFile() );
            
                    if ( Debug.on ) Debug.println( new StringBuffer( "Config: writing directly to file " ).append( _cfgURL.getFile() ).toString() ); 
                
                } catch ( java.io.IOException ioEx ) {
                    
                    output = null;
                }
            }
            // Also reached for non-file protocols, where no output was opened.
            if ( output == null ) {
                retval = false;
           
                System.err.println( new StringBuffer( "### Config: URL " ).append( _cfgURL ).append( " does not support output" ).toString() );
            }
        
        } catch ( IOException ex ) {
            
            // Includes FileNotFoundException, for example when the file's directory does not exist
            // or cannot be written.
            retval = false;
            
            System.err.println( new StringBuffer( "### Config: could not open " ).append( _cfgFileOrURL ).toString() );
        }
        
        if ( output != null ) {
            
            try {
                
                _root.writeToStreamPretty( output );
                    
            } catch ( IOException ioEx ) {
                
                retval = false;
                
                System.err.println( new StringBuffer( "### Config: error writing to " ).append( _cfgFileOrURL ).toString() );
                
            } finally {
                
                try {
                    // A failed close does not change the result.
                    output.close();
                } catch ( IOException ioEx ) {
                    //
                    //  If there's an error closing the stream, do nothing
                    //
                }
            }
        }
        
        return retval;
    }

    public String toString() {
        return _root.toString();
    }

    // 
    // Path parsing methods
    //

    private Object _locate( Vector path, boolean make ) {

        return _root.locate( path, make );
    }

    /**
     * Splits on SEPARATOR: "a.b.c" gives [a, b, c], "a..b" gives [a, "", b], ".a" gives ["", a],
     * "a.b." gives [a, b], "" gives an empty Vector and null gives null. SEPARATOR is not final,
     * so reassigning it changes every later split.
     */
    private Vector _split( String path ) {

        Vector v = null;
        
        if ( path != null ) {

            int start;
            int end = 0;
            int length = path.length();
            
            v = new Vector();

            // When no separator remains, end stays -1 and start becomes -1, ending the loop after
            // the last segment.
            for ( start = 0; start >= 0 && start < length; start = end ) {
                end = path.indexOf( SEPARATOR, start );
                
                if ( end >= 0 ) {
                    v.addElement( path.substring( start, end ) );
                    // Skips the separator itself.
                    end++;
                } else {
                    v.addElement( path.substring( start, length ) );
                }
            }
        }

        return v;
    }
    
}
