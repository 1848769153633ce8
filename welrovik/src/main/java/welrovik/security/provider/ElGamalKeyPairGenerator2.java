/*
 * Generates ElGamal key pairs: the secret x is drawn at random below the prime, the public value
 * is y = g^x mod p, and both keys share one parameter object. One of the two initialize methods
 * must run first, since it supplies the random source and the group.
 */
package welrovik.security.provider;

import welrovik.security.interfaces.ElGamalKeyPairSetup;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public class ElGamalKeyPairGenerator2 extends KeyPairGenerator implements ElGamalKeyPairSetup {
	private SecureRandom random;
	private int keySize = ElGamalParams2.DEFAULT_SIZE;
	private BigInteger prime;
	private BigInteger generator;
	private ElGamalParams2 params = ElGamalParams2.DEFAULT_PARAMS;
	
	public ElGamalKeyPairGenerator2() {
		super("ElGamal");					
	}
	
	/**
     * Initializes the key pair generator.
     */
    public void initialize(int keySize, SecureRandom random)
    {
        // Only the random source and the default prime and generator are stored here; keySize and
        // params keep their current values.
        this.random = random;
        this.prime = AbstractElGamalSignature.PRIME;
        this.generator = AbstractElGamalSignature.GENERATOR;
    }

    public void initialize2(BigInteger p, BigInteger g, int bitLength, SecureRandom random)
    {
    	this.random = random;
    	this.keySize = bitLength;
    	this.prime = p;
    	this.generator = g;
    	this.params = new ElGamalParams2(p, g, bitLength);
    }
    /**
     * Generate a fresh key pair.
     */
    public KeyPair generateKeyPair() {
		if( random == null ) {
			throw new IllegalStateException( "### ElGamalKeyPairGenerator not initialized!" );
		}
		
		BigInteger x = null;
		BigInteger y;

		// Draw x until it is smaller than the prime.
		do {
			// x gets up to keySize random bits and is redrawn while it is not below the prime, so
			// it ends in [0, p).
			x = new BigInteger( keySize, random );
		} while( x.compareTo( prime ) >= 0 );

		y = generator.modPow( x,prime );
		
		ElGamalPrivateKey2 privKey = new ElGamalPrivateKey2( x, params );
        ElGamalPublicKey2 pubKey = new ElGamalPublicKey2( y, params );
        return new KeyPair(pubKey, privKey);
    }

}
