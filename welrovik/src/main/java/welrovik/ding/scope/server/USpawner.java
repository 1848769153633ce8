package welrovik.ding.scope.server;

import welrovik.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Server side of the UDP leg of the firewall test.  WhoDPService hands over
 * datagrams starting with "911"; each is answered UDPBACK times from the
 * same socket to the address and port it came from.
 */
public class USpawner {

	static final int REPLIES = 3;

	public void handlePacket( DatagramPacket packet, DatagramSocket socket ) {
		// the read loop reuses the packet: take what is needed now
		final InetAddress to = packet.getAddress();
		final int port = packet.getPort();
		final DatagramSocket s = socket;
		new Thread( "ding.scope.server.USpawner" ) {
			public void run() {
				try {
					for ( int i = 0; i < REPLIES; i++ ) {
						byte[] b = ( "911 UDPBACK " + i ).getBytes();
						s.send( new DatagramPacket( b, b.length, to, port ) );
					}
				} catch ( IOException e ) {
					if ( Debug.on ) Debug.printException( e );
				}
			}
		}.start();
	}

} // USpawner
