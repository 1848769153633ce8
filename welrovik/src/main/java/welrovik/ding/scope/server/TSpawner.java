package welrovik.ding.scope.server;

import welrovik.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Server side of the TCP legs of the firewall test.  PeerCPServerConnection
 * hands over the socket of a "911" request; the client then sends
 * "SCOPE <port>".  We answer "SEEN <ip> <port>" (its address as we see it),
 * connect back to ip:port, send datagrams to ip:port from a fresh socket,
 * and end with "DONE".
 */
public class TSpawner {

	static final int TIMEOUT = 10000;

	public void handleSocket( final Socket socket, DatagramSocket udpSocket ) {
		new Thread( "ding.scope.server.TSpawner" ) {
			public void run() {
				serve( socket );
			}
		}.start();
	}

	void serve( Socket socket ) {
		try {
			socket.setSoTimeout( 6 * TIMEOUT );
			String line = new BufferedReader(
				new InputStreamReader( socket.getInputStream() ) ).readLine();
			if ( Debug.on ) Debug.println( "TSpawner got: " + line );
			if ( line == null || !line.startsWith( "SCOPE " ) ) return;
			int port = Integer.parseInt( line.substring( 6 ).trim() );
			InetAddress ip = socket.getInetAddress();
			OutputStream out = socket.getOutputStream();
			out.write( ( "SEEN " + ip.getHostAddress() + " " + socket.getPort() + "\r\n" ).getBytes() );
			out.flush();

			try {
				Socket back = new Socket();
				back.connect( new InetSocketAddress( ip, port ), TIMEOUT );
				back.getOutputStream().write( "911 TCPIN\r\n".getBytes() );
				back.close();
			} catch ( IOException e ) {
				if ( Debug.on ) Debug.println( "TSpawner connect back failed: " + e );
			}

			DatagramSocket fresh = new DatagramSocket();
			for ( int i = 0; i < USpawner.REPLIES; i++ ) {
				byte[] b = ( "911 UDPIN " + i ).getBytes();
				fresh.send( new DatagramPacket( b, b.length, ip, port ) );
			}
			fresh.close();
			out.write( "DONE\r\n".getBytes() );
		} catch ( Exception e ) {
			if ( Debug.on ) Debug.printException( e );
		} finally {
			try {
				socket.close();
			} catch ( IOException e ) {
			}
		}
	}

} // TSpawner
