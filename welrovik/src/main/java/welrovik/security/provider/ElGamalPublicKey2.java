package welrovik.security.provider;

import welrovik.security.interfaces.DiffieHellmanKeyBase;
import welrovik.security.interfaces.DiffieHellmanPeerKey;
import welrovik.security.interfaces.DiffieHellmanSecretKey;
import welrovik.security.interfaces.ElGamalByteEncryptor;
import welrovik.security.interfaces.ElGamalPublicKeyBase;

import java.math.BigInteger;
import java.security.KeyException;

/**
 * The public key for this provider.  ElGamal public key has
 * only one value, "y" which is returned by
 * <code>getEncoded()</code>.<p>
 *
 * This key can be used to encrypt byte arrays.
 */

public class ElGamalPublicKey2 extends ElGamalKeyBase 
	implements ElGamalPublicKeyBase,
		   DiffieHellmanPeerKey, 
		   ElGamalByteEncryptor {
    /**
     * The public value 'y'.
     */
    private BigInteger publicValue;

    /**
     * Instantiate this new public key.
     */
    public ElGamalPublicKey2(byte[] y) {
		this(new BigInteger(y));
    }
    public ElGamalPublicKey2(BigInteger y) {
		publicValue = y;
		
		params = ElGamalParams2.DEFAULT_PARAMS;
    }

    public ElGamalPublicKey2(BigInteger y, ElGamalParams2 params) {
		publicValue = y;
		this.params = params;
    }

    public BigInteger getDHSharedSecret(DiffieHellmanKeyBase key)
        	throws KeyException
    {
    	if (!(key instanceof DiffieHellmanSecretKey))
    	    throw new KeyException("Must provide a DiffieHellmanPrivateKey.");
    	return key.getDHSharedSecret(this);
    }
    
    public BigInteger getY()
    {
        return publicValue;
    }

    /**
     * Encrypt the byte array using ElGamal and this public key.
     */
    public byte[] encrypt(byte[] clear) {
		BigInteger D = new BigInteger(1, clear);
		BigInteger p = params.getP();
		BigInteger g = params.getG();
		BigInteger pm1 = p.subtract(AbstractElGamalSignature.ONE);
		BigInteger k = null;
	
		do {
		    k = new BigInteger(512, random);
		} while (k.gcd(pm1).compareTo(AbstractElGamalSignature.ONE) != 0);
	
		BigInteger a = g.modPow(k, p);
		BigInteger b = ((publicValue.modPow(k, p)).multiply(D)).mod(p);
	
		return encodeAB(a, b);    
    }
    
    public String getAlgorithm() {
		return "ElGamal";
    }
    
    public String getFormat() { 
    	return ElGamalProvider.FORMAT;
    }

    public byte[] getEncoded() { 
		return publicValue.toByteArray();
    }

    public String toString() {
		return "y = " + publicValue.toString();
    }
    
}
