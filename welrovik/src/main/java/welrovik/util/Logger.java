package welrovik.util;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * Application-wide logger.
 * <p/>
 * On creation, reads the log base directory from the config path
 * <code>logger.dir</code> and creates one {@link LoggerService LoggerService}
 * for each key under <code>logger.services</code>.  Services that can't be
 * created are reported on the error stream and skipped.
 */

public class Logger implements Identified {

    public static final String CONFIG_ROOT = "logger";
    public static final String CONFIG_SVCS = "services";
    public static final String CONFIG_DIR = "dir";

    private static Logger _instance;
    private Hashtable _services;
    private LoggerService _default;
    private String _dir;
    
    public static Logger getLogger() {
	// The constructor stores itself in _instance, so the new object need not be kept here.
	if ( _instance == null )
	    new Logger();

	return _instance;
    }

    public String getLogBaseDir() {
	return _dir;
    }
    
    public OID getOID() {
	return OID.LOGGER;
    }

    private Logger() {

	// Assigned first, so getLogger() returns this instance even when the config read below fails.
	_instance =this;
	_services = new Hashtable( 20 );
	
	LoggerService dflt = null;

	// read configuration tree for the set of names for the set of logs
	//  that will be created
	try {
	    Config config = Config.getConfig();
	    // Reads logger.dir; if it is missing, get() throws, no services are created and _dir stays
	    // null.
	    _dir = config.get( CONFIG_ROOT + Config.SEPARATOR + CONFIG_DIR );

	    // Ensures a trailing slash: "logs" becomes "logs/" before it is passed to each service.
	    if ( ! _dir.endsWith( "/" ) )
		_dir += "/";

	    // instantiate each log service
	    if ( Debug.on ) Debug.debugln( "Creating log services..." );

	    // Each key under logger.services names one service; list() throws if that path is not a
	    // Phrame.
	    Enumeration e = config.list( CONFIG_ROOT + Config.SEPARATOR + CONFIG_SVCS );
	    while ( e.hasMoreElements() ) {
		String name = (String)e.nextElement();

		if ( Debug.on ) Debug.debugln( new StringBuffer( "Creating log service " ).append( name ).toString() );
		// A failing service is reported and skipped; the rest are still created.
		try {
		    _services.put( name, new LoggerService( name, _dir ) );
		} catch ( MalformedConfigDataException ex ) {
		    System.err.println( new StringBuffer( "### Logger: Config data for service " ).append( name ).append( " is bogus.  Config data follows " ).append( ex.getMessage() ).toString() );
		} catch ( java.io.IOException ex ) {
		    System.err.println( new StringBuffer( "### Logger: Couldn't open log file for service " ).append( name ).toString() );
		} catch ( FilerException ex ) {
		    System.err.println( new StringBuffer( "### Logger: Couldn't get log file for service " ).append( name ).toString() );
		}
	    }
	    if ( Debug.on ) Debug.debugln( "" );
	    	    
	} catch ( ConfigBadPathException ex ) {
	    System.err.println( "### Logger: couldn't read my data from Config!" );
	}
    }

    /**
     * Log a message to the given service.
     *
     * @param service the name of the log to write to (a key under
     *  the logger services in the configuration tree)
     * @param msg the message to log
     */
    public void log( String service, String msg ) {

	// Messages for unknown services are dropped, and printed only when Debug.on.
	LoggerService svc = ( LoggerService )_services.get( service );

	if ( svc != null )
	    svc.log( msg );
	else if ( Debug.on )
	    Debug.debugln( new StringBuffer( "(Uninitialized log service " ).append( service ).append( ") msg: [" ).append( new Date().toString() ).append( "] " ).append( msg ).toString() );
    }

    /**
     * Logs an exception to the given service, if it exists, and always
     * reports it on the error stream.
     */
    public void logException( String service, Throwable ex ) {

	LoggerService svc = ( LoggerService )_services.get( service );

	if ( svc != null )
	    svc.logException( ex );

	// Printed to the error stream whether or not the service exists.
	System.err.println( new StringBuffer( "@" ).append( service ).append( svc == null ? " (Uninitialized)" : "" ).append( " [" ).append( new Date().toString() ).append( "] " ).append( " Exception: " ).append( ex.getClass().getName() ).append( "\nmessage: " ).append( ex.getMessage() ).toString() );
    }
    
}
