package welrovik.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility for parsing and formatting internet date formats.
 * <p/>
 *
 * Defines constants for the following formats:
 * <ul>
 * <li> {@link #RFC822 RFC822} == {@link #RFC1123 RFC1123} 
 * <li> {@link #RFC850 RFC850} == {@link #RFC1036 RFC1036}
 * <li> {@link #ASCTIME ASCTIME}
 * </ul>
 *
 * <p/>
 *
 * By default {@link #RFC1123 RFC1123} is used.
 */
public class InternetDate {

    // format names (accepted by parse methods)
    public static final String RFC1123 = "1123";
    /**
     * The aliases hold the same string, so both names select one formatter.
     */
    public static final String RFC822 = RFC1123;
    public static final String RFC850 = "850";
    public static final String RFC1036 = RFC850;
    public static final String ASCTIME = "asctime";

    // For parsing, here are the formats themselves
    private static final String RFC1123_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /**
     * Two-digit year; SimpleDateFormat resolves "yy" against a century window around the current
     * date.
     */
    private static final String RFC850_DATE_FORMAT = "EEEE, dd-MMM-yy HH:mm:ss 'GMT'";
    /**
     * A single-letter day accepts both 6 and 06; this format has no GMT literal, which
     * parseBestGuess relies on.
     */
    private static final String ASCTIME_DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy";

    // Hashtable mapping names to formatters
    private static Hashtable formatters = new Hashtable( 7 );
    static {
	// set the time zone to GMT
	Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ), Locale.US );

	// set up formatters and add them into the hash
	DateFormat rfc1123 = new SimpleDateFormat( RFC1123_DATE_FORMAT, Locale.US );
	// All three formatters share this GMT calendar, so formatted times are in GMT, matching the
	// 'GMT' literal in the patterns.
	rfc1123.setCalendar( cal );
	formatters.put( RFC1123, rfc1123 );

	DateFormat rfc850 = new SimpleDateFormat( RFC850_DATE_FORMAT, Locale.US );
	rfc850.setCalendar( cal );
	formatters.put( RFC850, rfc850 );

	DateFormat ascTime = new SimpleDateFormat( ASCTIME_DATE_FORMAT, Locale.US );
	ascTime.setCalendar( cal );
	formatters.put( ASCTIME, ascTime );
    }
	

    /**
     * Formats the current date according to {@link #RFC1123 RFC1123}.
     *
     * @return the date string
     */
    public static String format() {
	return format( RFC1123 );
    }

    /**
     * Formats the current date according to the given format.
     *
     * @param formatName one of {@link #RFC1123 RFC1123},
     * {@link #RFC850 RFC850}, or {@link #ASCTIME ASCTIME}.
     *
     * @return the date string, or null if the format name is bad
     */
    public static String format( String formatName ) {
	return format( new Date(), formatName );
    }

    /**
     * Formats a date according to the default format, {@link #RFC1123 RFC1123}.
     *
     * @param date the date to format
     */
    public static String format( Date date ) {
	return format( date, RFC1123 );
    }

    /**
     * Formats a date according to the given format.
     *
     * @param date the date to format
     * @param formatName one of {@link #RFC1123 RFC1123},
     * {@link #RFC850 RFC850}, or {@link #ASCTIME ASCTIME}.
     *
     * @return the date string, or null if the format name is bad
     */
    public static String format( Date date, String formatName ) {
	// An unknown name gives null; a null name makes Hashtable.get throw NullPointerException.
	SimpleDateFormat sdf = ( SimpleDateFormat )formatters.get( formatName );
	
	if ( sdf == null )
	    return null;

	synchronized ( formatters ) {
	    return sdf.format( date );
	}
    }

    
    /**
     * Parses a date string assumming the default/preferred format of
     * {@link #RFC1123 RFC1123}.
     *
     * @param dateString the date string to parse
     *
     * @return the parsed date, or null if the parsing fails
     * @see #parseBestGuess
     */
    public static Date parse( String dateString ) {
	return parse( dateString, RFC1123 );
    }
    
    /**
     * Parses a date string according to a date format.
     *
     * @param dateString the date string to parse
     * @param formatName one of {@link #RFC1123 RFC1123},
     * {@link #RFC850 RFC850}, or {@link #ASCTIME ASCTIME}.
     *
     * @return the parsed date, or null if the parsing fails
     */
    public static Date parse( String dateString, String formatName ) {
	SimpleDateFormat sdf = ( SimpleDateFormat )formatters.get( formatName );
	
	if ( sdf == null )
	    return null;

	Date retval = null;

	try {
	    // A ParseException leaves retval null.
	    synchronized ( formatters ) {
		retval = sdf.parse( dateString );
	    }
	} catch ( ParseException ex ) {
	}
	
	return retval;
    }

    /**
     * Guesses the format of a date string that might be in any
     * one of the supported formats and parses it.
     *
     * A "-" selects {@link #RFC850 RFC850}; otherwise a missing "GMT"
     * selects {@link #ASCTIME ASCTIME}; otherwise {@link #RFC1123 RFC1123}
     * is used.
     * 
     * @param dateString the date string to parse
     *
     * @return the parsed data or null if parsing failed
     */
    public static Date parseBestGuess( String dateString ) {
	// dateString must not be null. "Sunday, 06-Nov-94 08:49:37 GMT" has a dash; "Sun Nov 6
	// 08:49:37 1994" has neither dash nor GMT; the RFC1123 form has GMT and no dash.
	String formatName = RFC1123;

	// try to discriminate formats based on key characters
	if ( dateString.indexOf( "-" ) != -1 )
	    formatName = RFC850;
	else if ( dateString.indexOf( "GMT" ) == -1 )
	    formatName = ASCTIME;

	return parse( dateString, formatName );
    }


    // A little test method
    public static void main( String[] args ) {
        
        // Does nothing unless Debug.on.
        if ( Debug.on ) {
            String now = format();

            System.out.println( new StringBuffer( "Default: " ).append( format() ).toString() );
            System.out.println( new StringBuffer( "1123: " ).append( format( RFC1123 ) ).toString() );
            System.out.println( new StringBuffer( "822: " ).append( format( RFC822 ) ).toString() );
            System.out.println( new StringBuffer( "850: " ).append( format( RFC850 ) ).toString() );
            System.out.println( new StringBuffer( "1036: " ).append( format( RFC1036 ) ).toString() );
            System.out.println( new StringBuffer( "asctime: " ).append( format( ASCTIME ) ).toString() );

            String rfc1123Date = "Sun, 06 Nov 1994 08:49:37 GMT";
            String rfc850Date = "Sunday, 06-Nov-94 08:49:37 GMT";
            String asctimeDate = "Sun Nov 6 08:49:37 1994";
            
            Date d;
            d = parse( rfc1123Date );
            System.out.println( d.toString() );
            
            d = parse( rfc1123Date, RFC1123 );
            System.out.println( d.toString() );
            
            d = parse( rfc850Date, RFC850 );
            System.out.println( d.toString() );
            
            d = parse( asctimeDate, ASCTIME );
            System.out.println( d.toString() );
            
            // An RFC1123 string parsed as RFC850, printing "bad format" if it is rejected.
            d = parse( now, RFC850 );
            System.out.println( d != null ? d.toString() : "bad format" );
            
            // now contains GMT and no dash, so the guess picks RFC1123.
            d = parseBestGuess( now );
            System.out.println( d != null ? d.toString() : "bad format" );
        }
    }

}
