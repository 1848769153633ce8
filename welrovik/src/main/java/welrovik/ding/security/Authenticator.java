package welrovik.ding.security;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.security.provider.Welrovik;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;

import java.beans.Beans;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

/**
 * Superclass of classes that create some sort of secret with their
 * friends and do challenge/response authentication with their
 * friends.
 */
public abstract class Authenticator {

	/**
	 * Generic root of configuration paths for setup classes.
	 */
	public static final String CFG_ROOT =
		new StringBuffer( "security" ).
			append( Config.SEPARATOR ).
			append( "authentication" ).
			toString();

	/**
	 * Configuration path for keypair-generation algorithm.
	 */
	public static final String KEY_GEN_KEY =
		new StringBuffer( String.valueOf( CFG_ROOT ) ).
			append( Config.SEPARATOR ).
			append( "keyGenAlgorithm" ).
			toString();

	/**
	 * Configuration path for keypair length.
	 */
	public static final String KEY_STRENGTH_KEY =
		new StringBuffer( String.valueOf( CFG_ROOT ) ).
			append( Config.SEPARATOR ).
			append( "keyStrength" ).
			toString();

	/**
	 * Configuration path for digest-generation algorithm.
	 */
	public static final String HASH_KEY =
		new StringBuffer( String.valueOf( CFG_ROOT ) ).
			append( Config.SEPARATOR ).
			append( "hashAlgorithm" ).
			toString();

	/**
	 * Configuration path for the name of the class that performs
	 * actual authentication.
	 */
	public static final String AUTH_CLASS_KEY =
		new StringBuffer( String.valueOf( CFG_ROOT ) ).
			append( Config.SEPARATOR ).
			append( "authenticatorClazz" ).
			toString();

	/**
	 * Configuration path for signing algorithm.
	 */
	public static final String SIG_KEY =
		new StringBuffer( String.valueOf( CFG_ROOT ) ).
			append( Config.SEPARATOR ).
			append( "sigAlgorithm" ).
			toString();

	private static final String CFG_WRITE_FAILURE =
		"Failed to write item to config file.";

	/**
	 * The default length of created keys.
	 * This value is used if the config file does not specify
	 * a key length.
	 */
	public static final int DEFAULT_KEY_STRENGTH = 1024;

	private static KeyPairGenerator _keyMaker;
	private static String _hashAlgorithm = "MD5";

	private static String _authClazz;

	protected PublicKey theirKey;
	protected PrivateKey ourKey;

	// Initialize to default Authenticator class
	static {
		_authClazz = XORAuthenticator.class.getName();
	}

	/**
	 * Initialize static elements of this class and subclasses, based
	 * upon the user's configuration.  <EM>Must</EM> be called before an
	 * Authenticator object can be constructed by {@link #makeAuthenticator}.
	 */
	public static void init() {
		Security.addProvider( new Welrovik() );

		Config config = Config.getConfig();

		// Get info for key generation.  Use defaults if error.
		String str = null;
		int keyStrength = DEFAULT_KEY_STRENGTH;
		try {
			str = config.get( KEY_GEN_KEY );
			_keyMaker = KeyPairGenerator.getInstance( str );
			try {
				str = config.get( KEY_STRENGTH_KEY );
				keyStrength = Integer.parseInt( str );
			} catch ( ConfigBadPathException cbpExc ) {
				if ( Debug.on ) {
					Debug.println(
						new StringBuffer( "Using default key length (" ).
							append( DEFAULT_KEY_STRENGTH ).
							append( ")" ).
							toString() );
				}
			} catch ( NumberFormatException nfExc ) {
				if ( Debug.on ) {
					Debug.println(
						new StringBuffer( "Using default key length (" ).
							append( DEFAULT_KEY_STRENGTH ).
							append( ")" ).
							toString() );
				}
			}
		} catch ( ConfigBadPathException cbpExc ) {
			System.err.println(
				new StringBuffer( "### Couldn't get config item at " ).
					append( KEY_GEN_KEY ).
					toString() );
			try {
				config.put( KEY_GEN_KEY, "Diffie-Hellman" );
				config.writeData();
			} catch ( ConfigBadPathException cbpExc2 ) {
				if ( Debug.on ) Debug.println( CFG_WRITE_FAILURE );
// FIXME:  Should throw exception upward.
			}
		} catch ( NoSuchAlgorithmException nsaExc ) {
			System.err.println(
				new StringBuffer( "### No such algorithm: " ).
					append( str ).
					toString() );
// FIXME:  Should throw exception upward.
		}

		if ( _keyMaker == null ) {
			try {
				_keyMaker = KeyPairGenerator.getInstance( "Diffie-Hellman" );
			} catch ( NoSuchAlgorithmException nsaExc ) {
				if ( Debug.on ) {
					Debug.printException( nsaExc );
				}
			}
		}

		// Use obtained (or default) info to init key generator
		if ( _keyMaker != null ) {
			_keyMaker.initialize( keyStrength, new SecureRandom() );
		}

		// Get other info from config file.  Create reasonable
		// defaults if error.
		try {
			_hashAlgorithm = config.get( HASH_KEY );
		} catch ( ConfigBadPathException cbpExc ) {
			System.err.println(
				new StringBuffer( "### Couldn't get config item at " ).
					append( HASH_KEY ).
					toString() );
			try {
				config.put( HASH_KEY, "MD5" );
				config.writeData();
			} catch ( ConfigBadPathException cbpExc2 ) {
				if ( Debug.on ) Debug.println( CFG_WRITE_FAILURE );
// FIXME:  Should throw exception upward.
			}
		}

		try {
			_authClazz = config.get( AUTH_CLASS_KEY );
		} catch ( ConfigBadPathException cbpExc ) {
			System.err.println(
				new StringBuffer( "### Couldn't get config item at " ).
					append( AUTH_CLASS_KEY ).
					toString() );
			try {
				config.put(
					AUTH_CLASS_KEY,
					"welrovik.ding.security.XORAuthenticator" );
				config.writeData();
			} catch ( ConfigBadPathException cbpExc2 ) {
				if ( Debug.on ) Debug.println( CFG_WRITE_FAILURE );
// FIXME:  Should throw exception upward.
			}
		}

	} // init

	/**
	 * Return a KeyPair made for use with Authenticators.
	 * Generate and return a 
	 * keypair, an instance of {@link java.security.KeyPair}.
	 * This keypair is suitable for use with the classes created
	 * by {@link #makeAuthenticator}.
	 */
	public static KeyPair makeKeyPair() {
		if ( _keyMaker != null ) {
			if ( Debug.on ) {
				Debug.println(
					new StringBuffer( "Generating new key pair of type " ).
						append( _keyMaker.getAlgorithm() ).
						append( "..." ).
						toString() );
			}
			KeyPair kp = _keyMaker.generateKeyPair();
			if ( Debug.on ) {
				Debug.println( "...done" );
			}
			return kp;
		} else {
			return null;
		}
	}

	/**
	 * Make and return an object whose class is a subclass of
	 * Authenticator.  The actual subclass depends
	 * upon the configuration read by {@link #init}.
	 */
	public static Authenticator makeAuthenticator() {
		Authenticator a = null;
		try {
			a = (Authenticator)
				Beans.instantiate( null, _authClazz );
		} catch( IOException ioExc ) {
			if ( Debug.on ) Debug.printException( ioExc, true );
		} catch( ClassNotFoundException cnfExc ) {
			System.err.println(
				new StringBuffer(
					"### No such class for use as Authenticator: " ).
				append( _authClazz ).
				toString() );
// FIXME:  Should throw exception upward.
		}
		return a;
	}

	/**
	 * Initialize the Authenticator with subclass-specific data.
	 * The creator of an Authenticator should call this method
	 * before calling anything else.
	 *
	 * @see #makeAuthenticator
	 */
	public abstract void init( Object initData );

	/**
	 * Get the default class name used for Authenticator creation.
	 */
	public static String getAuthClass() {
		return _authClazz;
	}

	/**
	 * Get the name of the hash algorithm used by Authenticator subclasses.
	 */
	public static String getHashAlgorithm() {
		return _hashAlgorithm;
	}

	protected Authenticator() {
	}

	/**
	 * Construct an Authenticator from the peer's public key and our
	 * private key.
	 */
	protected Authenticator(
		PublicKey theirKey,
		PrivateKey ourKey) {

		this.ourKey = ourKey;
		this.theirKey = theirKey;
	}

	/**
	 * Does the "response" packet constitute a valid response to the
	 * "challenge"?
	 *
	 * @param challenge the challenge data that was sent to the peer.
	 * @param response the data sent back by the peer in response
	 * to the challenge.
	 */
	public abstract boolean verifyResponse(
		byte[] challenge,
		byte[] response);

	/**
	 * For the packet passed in, return another packet of the type 
	 * that makes sense for this Authenticator in response to the
	 * one passed in.
	 */
	public abstract byte[] respondToChallenge( byte[] challenge);

	/**
	 * Add to a packet the MAC that will allow its recipient to verify
	 * the authenticity of the packet's contents.
	 * @param message the message to add the MAC to.
	 */
	public abstract void addMAC( WhoDPMessage message);

	/**
	 * Verify the authenticity of the passed-in message by comparing
	 * its MAC to the MAC this Authenticator would have generated for
	 * that message.
	 */
	public abstract boolean verifyMAC( WhoDPMessage message);

	/**
	 * Returns a string of the key type/algorithm of this
	 * Authenticator subclass.
	 */
	public abstract String getType();

	/**
	 * At some point we will have different versions of
	 * subclasses.  This method allows us to differentiate
	 * them and do backwards (or at least cleaner backwards)
	 * compatibility.
	 */
	public abstract float getVersion();

}
