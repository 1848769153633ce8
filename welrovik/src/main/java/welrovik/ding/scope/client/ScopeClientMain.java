package welrovik.ding.scope.client;

import java.applet.Applet;
import java.awt.Graphics;
import java.io.PrintWriter;

/**
 * The Firewall Test applet.  It runs the legs of ProbeFirewall against
 * SERVER:FAR_TCP_PORT/FAR_UDP_PORT from any free local port, shows its
 * progress in newText[] (UdpReader writes line 1) and the result in the
 * last line.  In batchmode it writes the result and exits.
 */
public class ScopeClientMain extends Applet implements Runnable {

	public static boolean runningAsApplet = true;
	public static boolean verbose;
	public static boolean batchmode;
	public static String SERVER = "firewall-check.example";
	public static int FAR_TCP_PORT = 2222;
	public static int FAR_UDP_PORT = 2222;
	public static PrintWriter resultStream;

	public String[] newText = { "", "", "" };
	public int udpPacketsRead;

	private ProbeFirewall _probe;

	public void init() {
		if ( runningAsApplet ) SERVER = getCodeBase().getHost();
		newText[0] = "Firewall Test against " + SERVER + ":" + FAR_TCP_PORT;
	}

	public void start() {
		new Thread( this, "ding.scope.client.ScopeClientMain" ).start();
	}

	public void run() {
		_probe = new ProbeFirewall( this, verbose );
		String result = _probe.run( SERVER, FAR_TCP_PORT, FAR_UDP_PORT, 0 );
		_probe.close();
		newText[2] = "Result: " + result;
		repaint();
		if ( resultStream != null ) {
			resultStream.println( result );
			resultStream.flush();
		} else if ( batchmode ) {
			System.out.println( result );
		}
		if ( batchmode ) System.exit( 0 );
	}

	public void destroy() {
		if ( _probe != null ) _probe.close();
	}

	public void log( String text ) {
		if ( !verbose ) return;
		System.out.println( text );
		if ( resultStream != null ) resultStream.println( text );
	}

	public void paint( Graphics g ) {
		for ( int i = 0; i < newText.length; i++ ) {
			g.drawString( newText[i], 20, 30 + 25 * i );
		}
	}

} // ScopeClientMain
