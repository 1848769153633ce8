package welrovik.security.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * The basis of the ElGamal signature implementations.  This deals with
 * all signature operations below message digestion.
 * 
 */
 
abstract public class AbstractElGamalSignature extends Signature {
    /**
     * Value 1.
     */
    public final static BigInteger ONE = BigInteger.valueOf( 1 );
	
    /**
     * Value 2.
     */
    public final static BigInteger TWO = BigInteger.valueOf( 2 );

    /**
     * The default generator of 2 for initializing the cyclic group
     * for public/private key values.
     */
    public final static BigInteger GENERATOR = ElGamalParams2.DEFAULT_GENERATOR;

    /**
     * The default modulo for initializing the cyclic group
     * for public/private key values.
     */
    public final static BigInteger PRIME = ElGamalParams2.DEFAULT_PRIME;
    
    public final static int DEFAULT_SIZE = 1024;
    private ElGamalPublicKey2 publicKey;
    private ElGamalPrivateKey2 privateKey;
    private BigInteger prime = PRIME;
    private BigInteger primeMinusOne = prime.subtract( ONE );
    private BigInteger generator = GENERATOR;
    private MessageDigest digest;
    private static SecureRandom random = new SecureRandom();
    private int keySize = DEFAULT_SIZE;


    /**
     * Create and save the message digest.
     */
    protected AbstractElGamalSignature( String name ) {
		super( name );
		try {
			digest = createDigest();
		} catch ( NoSuchAlgorithmException e ) {
			System.err.println( "### Can't find digestor for Signature algorithm.  Something is very messed up." );
		}
    }

    /**
     * Initialize the Signature object with the public key.<p>
     * 
     * Only keys of type ElGamalPublicKey created by a KeyPairGenerator
     * of this provider are accepted.  Other sources will return an
     * exception.
     * @exception InvalidKeyException if the key is of another type
     */
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        if (publicKey instanceof ElGamalPublicKey2)
        {
            this.publicKey = (ElGamalPublicKey2)publicKey;
            this.privateKey = null;
            setParameters(this.publicKey.getParams());
        } else
            throw new InvalidKeyException("Not an instance of ElGamalPublicKey");
        state = VERIFY;
    }

    /**
     * Initialize the Signature object with a private key.
     */
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        if (privateKey instanceof ElGamalPrivateKey2)
        {
            this.privateKey = (ElGamalPrivateKey2)privateKey;
            this.publicKey = null;
            setParameters(this.privateKey.getParams());
        } else
            throw new InvalidKeyException("Not an instance of ElGamalPrivateKey");
        state = SIGN;
    }

    /**
     * Set the prime, generator and key size from the given group parameters.
     */
    public void setParameters(welrovik.security.interfaces.ElGamalGroupParams params)
    {
        prime = params.getP();
        primeMinusOne = prime.subtract(ONE);
        generator = params.getG();
        keySize = params.getModLength();
    }
    
    /**
     * Equivalent to <code>update(byte)</code>
     */
    protected void engineUpdate( byte b ) throws SignatureException {
	digest.update( b );
    }
    
    /**
     * Equivalent to <code>update(byte[], int, int)</code>
     */
    protected void engineUpdate( byte[] b, int off, int len ) throws SignatureException {
	digest.update( b, off, len );
    }

    /**
     * Sign the digest of <code>update</code>ed bytes.
     */
    protected byte[] engineSign() throws SignatureException
    {
	

	BigInteger m = new BigInteger( digest.digest() );

	BigInteger x = privateKey.getPrivateExponent();
	BigInteger k = null;
	BigInteger a;
	BigInteger b;

	do {
	    k = new BigInteger( primeMinusOne.bitLength(), random );
	} while( k.compareTo( primeMinusOne ) >= 0 || k.gcd( primeMinusOne ).compareTo( ONE ) != 0 );

	a = generator.modPow( k, prime );
	b = ( k.modInverse( primeMinusOne ).multiply(( m.subtract( x.multiply( a ))).mod( primeMinusOne )).mod( primeMinusOne ));
	
	return privateKey.encodeAB( a, b );

	
    }

    /**
     * Verify <code>sigBytes</code> with the digest of
     * <code>update</code>ed bytes.
     */
    protected boolean engineVerify( byte[] sigBytes ) throws SignatureException 
    {
	

	BigInteger m = new BigInteger( digest.digest() );
	BigInteger[] ab = publicKey.decodeAB( sigBytes );
	BigInteger a = ab[ 0 ];
	BigInteger b = ab[ 1 ];

	if ( a.signum() <= 0 || a.compareTo( prime ) >= 0 ) {
	    return false;
	}
	if ( b.signum() < 0 || b.compareTo( primeMinusOne ) >= 0 ) {
	    return false;
	}

	BigInteger k = ( publicKey.getY().modPow( a, prime )).multiply( ( a.modPow( b, prime ))).mod( prime );

	if ( k.compareTo( generator.modPow( m, prime )) != 0 ) {
	    return false;
	} else {
	    return true;
	}
    }


    /**
     * Not supported.
     */
    protected void engineSetParameter( String param, Object value ) throws InvalidParameterException {
    }

    /**
     * Not supported.
     */
    protected Object engineGetParameter( String param ) throws InvalidParameterException {
	return null;
    }

    /*
     * Create a new digest.
     */
    protected abstract MessageDigest createDigest() throws NoSuchAlgorithmException;

}
