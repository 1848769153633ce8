package welrovik.security.provider;

import welrovik.security.interfaces.DiffieHellmanKeyBase;
import welrovik.security.interfaces.DiffieHellmanPeerKey;
import welrovik.security.interfaces.DiffieHellmanSecretKey;
import welrovik.security.interfaces.ElGamalByteDecryptor;
import welrovik.security.interfaces.ElGamalPrivateKeyBase;

import java.math.BigInteger;
import java.security.KeyException;

/**
 * The private key for this provider.  ElGamal private key has
 * only one value, "x" which is returned by
 * <code>getEncoded()</code>
 *
 * This key can be used to decrypt byte arrays.
 */

public class ElGamalPrivateKey2 extends ElGamalKeyBase 
	implements ElGamalPrivateKeyBase,
		   DiffieHellmanSecretKey, 
		   ElGamalByteDecryptor {
    
    /**
     * The private exponent 'x'.
     */
    private BigInteger privateExponent;
    
    /**
     * Instantiate this new private key.
     */
    public ElGamalPrivateKey2(byte[] x) {
		this(new BigInteger(x));
    }
    
    ElGamalPrivateKey2(BigInteger x){
    	privateExponent = x;
    	params = ElGamalParams2.DEFAULT_PARAMS;
    }
    
    ElGamalPrivateKey2(BigInteger x, ElGamalParams2 params){    	
    	privateExponent = x;
    	this.params = params;
    }
    
    public BigInteger getDHSharedSecret(DiffieHellmanKeyBase key)
    	throws KeyException{
    	if (!(key instanceof DiffieHellmanPeerKey))
    	    throw new KeyException("Must provide a DiffieHellmanPublicKey");
    	
    	BigInteger otherY = ((DiffieHellmanPeerKey) key).getY();
    	BigInteger p = params.getP();
    
    	return otherY.modPow(privateExponent,p);   	
    }
    
    BigInteger getPrivateExponent(){
    	return privateExponent;
    }
    
    /**
     * Decrypt the byte array using ElGamal and this private key.
     */
    public byte[] decrypt( byte[] cipher ) {
 		BigInteger[] ab = decodeAB( cipher );
 
 		BigInteger a = ab[ 0 ];
 		BigInteger b = ab[ 1 ];
 
 		BigInteger p = params.getP();
 
 		BigInteger D = b.mod( p ).multiply( a.modPow( privateExponent, p ).modInverse( p )).mod( p );

		byte[] clear = D.toByteArray();
		return clear.length > 1 && clear[0] == 0 ? java.util.Arrays.copyOfRange(clear, 1, clear.length) : clear;
    }

    public String getAlgorithm() {
		return "ElGamal";
    }
    
    public String getFormat() { 
    	return ElGamalProvider.FORMAT;
    }

    public byte[] getEncoded() { 
		return privateExponent.toByteArray();
    }

    public String toString() {
		return "x = " + privateExponent.toString();
    }
    
}
