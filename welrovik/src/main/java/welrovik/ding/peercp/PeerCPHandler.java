package welrovik.ding.peercp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A specification of PeerCP service-receiving behavior, used to process
 * incoming PeerCP requests.
 */

public interface PeerCPHandler
{
	/**
	 * Returns whether this handler claims the given message.
	 * 
	 * @param m
	 *            the incoming request
	 */
	public boolean wantsMessage(PeerCPRequest m);

	/**
	 * Handles a START request and returns the response to send.
	 */
	public PeerCPResponse handleStartRequest(PeerCPRequest m);

	/**
	 * Handles an OPTIONS request and returns the response to send.
	 */
	public PeerCPResponse handleOptionsRequest(PeerCPRequest m);

	/**
	 * Takes over the raw streams of the connection after a protocol
	 * transition.
	 */
	public void takeOverStreams(InputStream i, OutputStream o);
}
