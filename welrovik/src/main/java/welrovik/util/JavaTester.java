/*
 * Writes the Java runtime's version and vendor to a report file named by the single command-line
 * argument, then exits. main calls four steps in a fixed order that share static fields:
 * _parseArgs sets the path, _openReportFile builds the streams from it, and the last two steps
 * write through and close them. A wrong argument count or a failure to open the file prints a
 * message and exits with status 1.
 */
package welrovik.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class JavaTester {
    
    static final String INITIALIZE = "Initialize";
    static final String OPEN_REPORT_FILE = "OpenReportFile";
    static final String REPORT_JAVA_VERSION = "ReportJavaVersion";
    static final String CLOSE_REPORT_FILE = "CloseReportFile";
    static final String EXIT = "Exit";
    
    private static String            _reportFilePath;
    private static FileOutputStream  _reportFileOutput;
    private static PrintWriter       _reportPrint;

    public static void main( String[] args ) {
        
        //
        //  Parse command line arguments
        //
        _parseArgs( args );

        // This order is required: _reportJavaVersion and _closeReportFile use _reportPrint, which
        // only _openReportFile assigns.
        _openReportFile();
        _reportJavaVersion();
        _closeReportFile();

        System.exit( 0 );
    }
    
    static void _parseArgs( String[] args ) {
        //
        //  Expect exactly one argument: the report file path
        //
        if ( args.length != 1 ) {

            System.out.println( "Invalid Number of Arguments" );
            System.out.println();

            _displayUsage();

            // Exit with a non-zero status so calling scripts can detect the failure.
            System.exit( 1 );
        } else {

            _reportFilePath = args[0];
        }
    }

    static void _openReportFile() {
        try {
            //
            //  Create new Report file
            //
            File reportFile = new File( _reportFilePath );

            //
            //  Erase the old version of the file
            //
            if ( reportFile.exists() ) reportFile.delete();

            _reportFileOutput = new FileOutputStream( reportFile );
            // PrintWriter buffers its output, so the report text may not reach the file until
            // _closeReportFile closes this writer.
            _reportPrint = new PrintWriter( _reportFileOutput );
        } catch ( Exception ex ) {

            System.out.println( "Couldn't open report file!!!" );
            System.out.println( new StringBuffer( "Exception: " ).append( ex ).toString() );

            System.exit( 1 );
        }
    }

    static void _reportJavaVersion() {
        //
        //  Report the Java version
        //
        _reportPrint.print( new StringBuffer( "Java Runtime Version: " ).append( System.getProperty( "java.version" ) ).append( "\r\n" ).toString() );
        // Each line ends in an explicit "\r\n" rather than the platform separator. The leading
        // space makes this label 21 characters, the same as "Java Runtime Version:", so the two
        // colons line up.
        _reportPrint.print( new StringBuffer( " Java Runtime Vendor: " ).append( System.getProperty( "java.vendor" ) ).append( "\r\n" ).toString() );
    }

    static void _closeReportFile() {
        try {
            //
            //  Close the report file
            //
            _reportPrint.close();
            _reportFileOutput.close();
        } catch ( Exception ex ) {

            System.out.println( "Couldn't close report file!!!" );
            System.out.println( new StringBuffer( "Exception: " ).append( ex ).toString() );

            // A failure to close still ends with status 0, unlike the status 1 used for argument
            // and open failures.
            System.exit( 0 );
        }
    }

    static void _displayUsage() {

        System.out.println( "JavaTester" );
        System.out.println( "Usage: jre -cp JavaTester <report file path>" );
    }
    
}
