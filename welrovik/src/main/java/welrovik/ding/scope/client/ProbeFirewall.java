package welrovik.ding.scope.client;

import welrovik.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * The firewall test: can peers reach this machine over TCP and UDP?  It talks to a
 * Ding Scope server (a PeerCPServer run with runDingScope and a WhoDPService, with
 * the TSpawner and USpawner installed).
 *
 * Legs, in order:
 *   TCPOUT  connect to the server;
 *   UDPBACK send "911" to the server's UDP port, the server answers to our source;
 *   then "911 /scope PeerCP/0.91" and "SCOPE <our port>" go over the TCP socket, and
 *   the server answers "SEEN <ip> <port>" (NAT:Y when that is not our own end),
 *   TCPIN   the server connects back to our port,
 *   UDPIN   the server sends datagrams to our port from another socket,
 *   and ends with "DONE".
 * The result holds "LEG:P" or "LEG:F" per leg; a capital F appears only for a failed leg.
 */
public final class ProbeFirewall {

	static final int TIMEOUT = 10000;
	static final int UDP_TIMEOUT = 3000;
	static final int UDP_COUNT = 3;

	private ScopeClientMain _main;
	private boolean _verbose;
	private ServerSocket _listen;
	private DatagramSocket _udp;
	private Socket _sock;

	ProbeFirewall( ScopeClientMain main, boolean verbose ) {
		_main = main;
		_verbose = verbose;
	}

	/**
	 * Runs the test from localPort (TCP and UDP) against scopeHost:scopePort.
	 * The Ding services must not hold localPort yet.
	 */
	public static String runTest( String scopeHost, int scopePort, int localPort, boolean verbose ) {
		ProbeFirewall probe = new ProbeFirewall( null, verbose );
		try {
			return probe.run( scopeHost, scopePort, scopePort, localPort );
		} finally {
			probe.close();
		}
	}

	/**
	 * localPort 0 takes any free port.
	 */
	String run( String host, int tcpPort, int udpPort, int localPort ) {
		try {
			_listen = new ServerSocket( localPort );
			_udp = new DatagramSocket( _listen.getLocalPort() );
			_listen.setSoTimeout( TIMEOUT );
			_udp.setSoTimeout( UDP_TIMEOUT );
		} catch ( IOException e ) {
			log( "bind of port " + localPort + " failed: " + e );
			return "BIND:F";
		}
		int port = _listen.getLocalPort();

		InetAddress server;
		status( "Connecting to " + host + ":" + tcpPort );
		try {
			server = InetAddress.getByName( host );
			_sock = new Socket();
			_sock.connect( new InetSocketAddress( server, tcpPort ), TIMEOUT );
			_sock.setSoTimeout( TIMEOUT );
		} catch ( IOException e ) {
			log( "TCP connect failed: " + e );
			return "TCPOUT:F";
		}
		StringBuffer result = new StringBuffer( "TCPOUT:P" );

		status( "Sending UDP to " + host + ":" + udpPort );
		try {
			byte[] probe = "911".getBytes();
			_udp.send( new DatagramPacket( probe, probe.length, server, udpPort ) );
		} catch ( IOException e ) {
			log( "UDP send failed: " + e );
		}
		result.append( leg( " UDPBACK:", readUdp() > 0 ) );

		String nat = null;
		boolean tcpIn = false;
		try {
			_sock.getOutputStream().write(
				( "911 /scope PeerCP/0.91\r\nTarget-WhoDP-URL: whodp://" + host + ":" + udpPort
					+ "/\r\n\r\nSCOPE " + port + "\r\n" ).getBytes() );
			BufferedReader in =
				new BufferedReader( new InputStreamReader( _sock.getInputStream() ) );
			String seen = in.readLine();
			log( "server: " + seen );
			StringTokenizer tok = new StringTokenizer( seen == null ? "" : seen );
			if ( tok.countTokens() == 3 && tok.nextToken().equals( "SEEN" ) ) {
				boolean same = tok.nextToken().equals( _sock.getLocalAddress().getHostAddress() )
					&& Integer.parseInt( tok.nextToken() ) == _sock.getLocalPort();
				nat = same ? " NAT:N" : " NAT:Y";
			}

			status( "Waiting for TCP from the server" );
			try {
				Socket back = _listen.accept();
				back.setSoTimeout( TIMEOUT );
				String line = new BufferedReader(
					new InputStreamReader( back.getInputStream() ) ).readLine();
				log( "incoming TCP: " + line );
				tcpIn = line != null;
				back.close();
			} catch ( IOException e ) {
				log( "no incoming TCP: " + e );
			}
			result.append( leg( " TCPIN:", tcpIn ) );

			status( "Waiting for UDP from the server" );
			result.append( leg( " UDPIN:", readUdp() > 0 ) );
			log( "server: " + in.readLine() );
		} catch ( IOException e ) {
			log( "scope exchange failed: " + e );
			if ( result.indexOf( "TCPIN" ) < 0 ) result.append( " TCPIN:F UDPIN:F" );
		}
		if ( nat != null ) result.append( nat );
		status( "Done" );
		return result.toString();
	}

	private static String leg( String name, boolean passed ) {
		return name + ( passed ? "P" : "F" );
	}

	/**
	 * Counts up to UDP_COUNT datagrams, stopping at the first read timeout.
	 */
	private int readUdp() {
		if ( _main != null ) {
			_main.udpPacketsRead = 0;
			UdpReader reader = new UdpReader( UDP_COUNT, _udp, _main );
			try {
				reader.join();
			} catch ( InterruptedException e ) {
			}
			return _main.udpPacketsRead;
		}
		int n = 0;
		byte[] buf = new byte[100];
		try {
			for ( ; n < UDP_COUNT; n++ ) {
				_udp.receive( new DatagramPacket( buf, buf.length ) );
			}
		} catch ( IOException e ) {
			log( "UDP read stopped after " + n + ": " + e );
		}
		return n;
	}

	private void status( String text ) {
		if ( _main != null ) {
			_main.newText[0] = text;
			_main.repaint();
		}
		log( text );
	}

	private void log( String text ) {
		if ( _main != null ) {
			_main.log( text );
		} else if ( _verbose ) {
			System.out.println( "Ding Scope: " + text );
		}
		if ( Debug.on ) Debug.println( "Ding Scope: " + text );
	}

	void close() {
		try {
			if ( _sock != null ) _sock.close();
			if ( _listen != null ) _listen.close();
		} catch ( IOException e ) {
		}
		if ( _udp != null ) _udp.close();
	}

} // ProbeFirewall
