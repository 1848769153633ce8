package welrovik.security.provider;

import welrovik.security.interfaces.ElGamalGroupParams;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Common functions for ElGamal key base interface.
 */
public abstract class ElGamalKeyBase implements welrovik.security.interfaces.ElGamalKeyBase {
    protected SecureRandom random = new SecureRandom();

    protected ElGamalParams2 params;
    
    public ElGamalGroupParams getParams() {
        return params;
    }

    /**
     * Encode a and b into a byte array representation.
     */
    public byte[] encodeAB( BigInteger a, BigInteger b ) {

        int keyBytes = ( params.getModLength() >> 3 ) + 1;
	byte[] bytes = new byte[ keyBytes << 1 ];
	
	byte[] abytes = a.toByteArray();
	byte[] bbytes = b.toByteArray();
	
	// a is right-aligned in the first half of bytes
	int aoffset = keyBytes - abytes.length;
	System.arraycopy( abytes, 0, bytes,
			  aoffset, Math.min( keyBytes, abytes.length ));
	
	// b is right-aligned in the second half of bytes
	int boffset = keyBytes + ( keyBytes - bbytes.length );
	System.arraycopy( bbytes, 0, bytes,
			  boffset, Math.min( keyBytes, bbytes.length ));
	return bytes;
    }

    /**
     * Decode a byte array into a and b.
     */
    public BigInteger[] decodeAB( byte[] bytes ) {
	int len = ( bytes.length >> 1 );

	byte[] abytes = new byte[ len ];
	byte[] bbytes = new byte[ len ];

	BigInteger a, b;

	System.arraycopy( bytes, 0, abytes, 0, len );
	System.arraycopy( bytes, len, bbytes, 0, len );

	a = new BigInteger( abytes );
	b = new BigInteger( bbytes );
	
	return new BigInteger[] { a, b };
    }
}
