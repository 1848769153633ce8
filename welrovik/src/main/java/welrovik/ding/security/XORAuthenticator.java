package welrovik.ding.security;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.ByteUtils;

/**
 * Useless class that rings challenges/responses with an XOR algorithm.
 * <P>
 * For testing purposes only.
 */
public class XORAuthenticator extends Authenticator {

	// Just an example
	private byte xorKey = (byte) 0x9a;
	private byte[] secret = "this is no secret".getBytes();

	public void init( Object initData) {
		if ( initData instanceof byte[] )
			secret = (byte[]) initData;
	}

	/**
	 * The challenge is an array of bytes.  The response is formed by
	 * XORing the challenge bytes with the xorKey.
	 *
	 * @param challenge packet as sent as a challenge.
	 * @param response response packet to be compared to this
	 * Authenticator's knowledge of this XORAuthenticator's peer.
	 * @return true iff the response packet contains
	 * the correct response to the challenge packet.
	 */
	public boolean verifyResponse (
		byte[] challenge,
		byte[] response) {

		if ( response == null
			|| challenge == null
			|| challenge.length != response.length
			|| challenge.length == 0 ) return false;

		byte[] answer = new byte[challenge.length];
		int i;
		for (i=0; i<challenge.length; i++) {
			answer[i] = (byte) (challenge[i] ^ xorKey);
		}

		return ByteUtils.areEqual( response, answer );
	}

	public byte[] respondToChallenge (byte[] challenge) {
		byte[] result = new byte[challenge.length];

		int i;
		for (i=0; i<challenge.length; i++) {
			result[i] = (byte) (challenge[i] ^ xorKey);
		}
		return result;
	}

	/**
	 * We don't actually have an encryption algorithm here, much
	 * less authentication.
	 */
	public void addMAC( WhoDPMessage message) {
	}

	public boolean verifyMAC( WhoDPMessage message) {
		return true;
	}

	public String getType() {
		return "XOR";
	}

	/**
	 * At some point we will have different versions of
	 * subclasses.  This method allows us to differentiate
	 * them and do backwards (or at least soon-to-be backwards)
	 * compatibility.
	 */
	public float getVersion() {
		return 1.0f;
	}

}
