package welrovik.ding.security;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.security.interfaces.DiffieHellmanPrivateKey;
import welrovik.security.interfaces.DiffieHellmanPublicKey;
import welrovik.util.ByteUtils;
import welrovik.util.Debug;
import welrovik.util.NotYetImplementedException;

import com.objectspace.jgl.Queue;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Class that negotiates a shared secret for two peers,
 * then authenticates them through challenge/response.
 * <P>
 * XXX- Should prevent regular-authentication attempts once secret
 * has been established.
 */
public class DHAuthenticator extends Authenticator {

	private byte[] _longSecret;

	// Maximum number of MessageDigest objects to keep in the pool
	public static final int MAX_DIGESTOR_POOL = 10;

	// Set to the default for all Authenticators
	public static final String DIGEST_ALGORITHM =
		Authenticator.getHashAlgorithm();
	public static final String TYPE_STR = "DiffieHellman";
	public static final float VERSION = (float) 0.5;
	private static Queue _digestorQ;

	/*
	 * Initialize pool.
	 * This class needs a MessageDigest object.  MessageDigest
	 * objects need to be used atomically.
	 */
	static {
		_digestorQ = new Queue();
	}

	DHAuthenticator() {
	}

	/**
	 * Initialize this DHAuthenticator by computing the shared secret.
	 * @param initData a KeyPair.  It is assumed that the
	 * public key is the other peer's and the private key
	 * is this peer's.
	 */
	public void init(Object initData) {
		if ( Debug.on )
			Debug.assertElseThrow(
				initData instanceof KeyPair,
				"Bad arguments to DHAuthenticator initializer." );
		if ( initData instanceof KeyPair ) {
			PrivateKey ourKey =
				((KeyPair) initData).getPrivate();
			PublicKey theirKey =
				((KeyPair) initData).getPublic();

			try {
				_longSecret =
					((DiffieHellmanPrivateKey) ourKey).
					getDHSharedSecret( (DiffieHellmanPublicKey) theirKey ).
					toByteArray();
			} catch ( KeyException kExc ) {
				if ( Debug.on )
					Debug.println( "Failed to generate shared secret." );
				if ( Debug.on ) Debug.printException( kExc, true );
				throw new RuntimeException( "Failed to generate shared secret.", kExc );
			}
		}
	}

	/**
	 * The expected response to a challenge is the digest of the
	 * challenge, the current secret, and the challenge again.
	 *
	 * @param challenge packet as sent as a challenge.
	 * @param response response packet to be compared to this Authenticator's
	 * knowledge of this DHAuthenticator's peer.
	 * @return true iff the response packet contains
	 * the correct response to the challenge packet.
	 */
	public boolean verifyResponse (
		byte[] challenge,
		byte[] response) {

		MessageDigest digestor = _getDigestor();
		digestor.update( challenge );
		digestor.update( getCurrentSecret() );
		digestor.update( challenge );
		byte[] digestResponse = digestor.digest();
		_returnDigestor( digestor );
		return ByteUtils.areEqual( digestResponse, response );
	}

	/**
	 * The response is the digest of the challenge, the current
	 * secret, and the challenge again.
	 */
	public byte[] respondToChallenge (byte[] challenge) {
		java.util.Date d = null;

		MessageDigest digestor = _getDigestor();
		digestor.update( challenge );
		digestor.update( getCurrentSecret() );
		digestor.update( challenge );
		byte[] response = digestor.digest();
		_returnDigestor( digestor );
		return response;
	}

	/**
	 * Return the key that this class is using to authenticate
	 * transmissions between machines.
	 */
	private byte[] getCurrentSecret() {
		return getLongTermSecret();
	}

	/**
	 * Default longTermKey is the shared secret.
	 */
	private byte[] getLongTermSecret() {
		return _longSecret;
	}

	/**
	 * Calculate and add a MAC for the message passed in, using the
	 * current longSecret.
	 */
	public void addMAC( WhoDPMessage message) {
		throw new NotYetImplementedException();
	}

	/**
	 * Return true iff the MAC from the given message matches what
	 * is generated from the message contents and our key.
	 */
	public boolean verifyMAC( WhoDPMessage message) {
		throw new NotYetImplementedException();
	}

	/**
	 * Return a MAC that we think will be correct for the passed-in
	 * message.
	 */
	private byte[] _getMACForMessage(WhoDPMessage message) {
		throw new NotYetImplementedException();
	}

	/**
	 * Returns a string of the key type/algorithm
	 */
	public String getType() {
		return TYPE_STR;
	}

	/**
	 * At some point we will have different versions of
	 * subclasses.  This method allows us to differentiate
	 * them and do backwards (or at least cleaner backwards)
	 * compatibility.
	 */
	public float getVersion() {
		return VERSION;
	}

	/**
	 * Update the passed-in MessageDigest with the value of the key
	 * that this class is currently using to authenticate
	 * transmissions between machines.  If the digest is null, this
	 * method won't do anything.
	 * @param digestor the MessageDigest to update
	 */
	public void addCurrentSecretToHash( MessageDigest digestor) {
		if ( digestor != null ) digestor.update( getCurrentSecret() );
	}

	/**
	 * Get an instance of MessageDigest off of the pool attached
	 * to this class.  If none is available, obtain one from
	 * {@link java.security.MessageDigest#getInstance}.
	 */
	private static synchronized MessageDigest _getDigestor() {
		if ( _digestorQ.size() == 0 ) {
			try {
				return MessageDigest.getInstance( DIGEST_ALGORITHM );
			} catch (NoSuchAlgorithmException nsaExc) {
				if ( Debug.on )
					Debug.println(
						new StringBuffer( "### WTF? can't get " ).
							append( "MessageDigest instance for " ).
							append( DIGEST_ALGORITHM ).
							toString() );
			}
			throw new RuntimeException(
				"Cannot get MessageDigest instance for " + DIGEST_ALGORITHM );
		} else {
			return (MessageDigest) _digestorQ.pop();
		}
	}

	/**
	 * Put an instance of MessageDigest back on the pool attached
	 * to this class.  If there are already too many MessageDigest
	 * objects on the pool, ignore this call.
	 */
	private static void _returnDigestor( MessageDigest d) {
		if ( _digestorQ.size() <= MAX_DIGESTOR_POOL ) {
			d.reset();
			_digestorQ.add( d );
		}
	}

}
