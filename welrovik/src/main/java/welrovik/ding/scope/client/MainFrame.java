package welrovik.ding.scope.client;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Firewall Test applet's top-level container Frame.  This is the class
 * from which the Firewall Test begins execution.
 */
public class MainFrame extends Frame implements WindowListener {

	private static ScopeClientMain _main;

	/*
	 * WindowListener methods
	 */
	public void windowClosing(WindowEvent we) {
		_main.destroy();
		System.exit(0);
	} // windowClosing

	/*
	 * WindowListener methods, unused
	 */
	public void windowOpened(WindowEvent we) {}
	public void windowIconified(WindowEvent we) {}
	public void windowDeiconified(WindowEvent we) {}
	public void windowActivated(WindowEvent we) {}
	public void windowDeactivated(WindowEvent we) {}
	public void windowClosed(WindowEvent we) {}

	/**
	 * main method:
	 * Create ScopeClientMain OCF, then add to Frame
	 */
	public static void main(String[] args) {
		String resultFile = null;

		_main = new ScopeClientMain();
		ScopeClientMain.runningAsApplet = false;

		//
		// setting things for our application.
		//
		ScopeClientMain.verbose = (args.length != 0);

		ScopeClientMain.SERVER = "firewall-check.example";

		ScopeClientMain.verbose = false;

		for ( int i=0; i<args.length; i++ ) {
			if ( args[i].regionMatches( true, 0, "--verbose", 0, 9 ) ) {
				// --verbose
				ScopeClientMain.verbose = true;
			} else if ( args[i].regionMatches( true, 0, "--server=", 0, 9 ) ) {
				// --server=
				ScopeClientMain.SERVER = args[i].substring( 9 );
			} else if ( args[i].regionMatches( true, 0, "--port=", 0, 7 ) ) {
				// --port=
				try {
					int portNbr = Integer.parseInt( args[i].substring( 7 ) );
					ScopeClientMain.FAR_TCP_PORT = portNbr;
					ScopeClientMain.FAR_UDP_PORT = portNbr;
				} catch ( NumberFormatException nfe ) {
					// not a number: the default ports stay
				}
			} else if ( args[i].regionMatches( true, 0, "--resultfile=", 0, 12 ) ) {
				// --resultfile=
				resultFile = args[i].substring( 13 );
			} else if ( args[i].regionMatches( true, 0, "--batchmode", 0, 11 ) ) {
				// --batchmode
				ScopeClientMain.batchmode = true;
			}
		}

		// Note the fact that we have a result file.
		if ( resultFile != null ) {
			File file = new File( resultFile );
			try {
				ScopeClientMain.resultStream =
					new PrintWriter( new FileOutputStream( file ) );
			} catch ( IOException exc ) {
				System.err.println(
					new StringBuffer( "Couldn't open resultFile '" ).
						append( resultFile ).
						append( "'" ).
						toString() );
			}
		}

		new MainFrame( "Firewall Test", _main, 457, 345 );
	} // main

	/**
	 * Construct Frame containing the given OCF.
	 */
	public MainFrame(
		String title,
		ScopeClientMain main,
		int w,
		int h)  {

		super( title );

		if ( !ScopeClientMain.batchmode ) {
			add( "Center", main );
			setSize( w, h );
			show();
			setBackground( Color.lightGray );
			addWindowListener( this );
		}

		main.init();
		main.start();

	} // MainFrame

}
