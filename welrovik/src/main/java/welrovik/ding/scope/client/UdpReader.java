/*
 * Background thread that receives a set number of UDP datagrams on a given socket, reporting each
 * one through the shared main object's log, its newText[1] status line and its udpPacketsRead
 * counter. The latest payload is kept in result, and done becomes true only after every read
 * succeeds.
 */
package welrovik.ding.scope.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * This thread does nothing but loop receiving UDP packets.
 */
public class UdpReader extends Thread {

	protected DatagramSocket socket;
	protected int times;

	public String result;
	public boolean done;

	protected ScopeClientMain _main;

	/**
	 * Construct the class with the given socket.
	 */
	public UdpReader( int times, DatagramSocket socket, ScopeClientMain main ) {
		setName( "ding.scope.client.UdpReader" );

		this.times = times;
		this.socket = socket;
		result = "";
		done = false;
		_main = main;
		// Fields are set before start so that run sees them, and the thread begins as soon as it
		// is built.
		start();
	}

	public void run() {
		_main.log( "udpReader starting up... " );
		_main.log(
			new StringBuffer( "udpReader socket.getLocalPort = " ).
				append( socket.getLocalPort() ).
				toString() );

		try {
			byte[] receiveData = new byte[100];
			DatagramPacket packet =
				new DatagramPacket( receiveData, receiveData.length );
			for ( int i = 0; i < times; i++ ) {
				_main.log(
					new StringBuffer( "udpReader packet-read attempt " ).
						append( i ).
						append( " ... " ).
						toString() );
				// Blocks until a datagram arrives. Any exception ends the loop and leaves done
				// false.
				socket.receive( packet );
				_main.log( "udpReader read a packet... " );
				_main.newText[1] =
					new StringBuffer( "UDP packets read: " ).
						append( i + 1 ).
						toString();

				// The buffer is reused, so the payload is copied out before the next receive.
				result = new String( packet.getData(), packet.getOffset(), packet.getLength() );
				_main.log(
					new StringBuffer( "udpReader read " ).
						append( result ).
						toString() );
				_main.udpPacketsRead++;
			}
			done = true;
		} catch ( Exception e ) {
			// FIXME: How much rope to allot to checked exceptions?
			//
			_main.log(
				new StringBuffer( "udpReader caught exception: " ).
					append( e ).
					toString() );
		}
	} // run

} // UdpReader
