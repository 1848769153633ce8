/*
 * Immutable holder of an ElGamal group: prime modulus, generator and modulus length in bits, read
 * through the ElGamalGroupParams accessors by keys and signature code. The constructor is
 * package-private, so code outside the package obtains instances from DEFAULT_PARAMS or through
 * the key pair generator's initialize2.
 */
package welrovik.security.provider;

import welrovik.security.interfaces.ElGamalGroupParams;

import java.math.BigInteger;

/**
 * ElGamal group parameters. Contains accessor methods 
 * for prime, generator and size.
 */
 
   public class ElGamalParams2 implements ElGamalGroupParams {
    private BigInteger prime;
    private BigInteger generator;
    private int bitLength = DEFAULT_SIZE;
    
    public final static BigInteger DEFAULT_GENERATOR = AbstractElGamalSignature.TWO;
    public final static BigInteger DEFAULT_PRIME = new BigInteger(
                                        "F488FD584E49DBCD20B49DE49107366B" +
                                        "336C380D451D0F7C88B31C7C5B2D8EF6" +
                                        "F3C923C043F0A55B188D8EBB558CB85D" +
                                        "38D334FD7C175743A31D186CDE33212C" +
                                        "B52AFF3CE1B1294018118D7C84A70A72" +
                                        "D686C40319C807297ACA950CD9969FAB" +
                                        "D00A509B0246D3083D66A45D419F9C7C" +
                                        "BD894B221926BAABA25EC355E92F78C7", 16);
    public final static int DEFAULT_SIZE = 1024;
    /**
     * Declared after DEFAULT_PRIME, so static initialization has the prime in place when this
     * shared instance is built.
     */
    public final static ElGamalParams2 DEFAULT_PARAMS = 
                                    new ElGamalParams2(DEFAULT_PRIME, DEFAULT_GENERATOR, DEFAULT_SIZE);
 
    /**
     * Values are stored as given; bitLength must match p, since encodeAB sizes each half of a
     * signature or ciphertext as bitLength/8 + 1 bytes.
     */
    ElGamalParams2(BigInteger p, BigInteger g, int bitLength) {
        this.prime = p;
        this.generator = g;
        this.bitLength = bitLength;
    }
    
    public BigInteger getP() {
        return prime;
    }
    
    public BigInteger getG() {
        return generator;
    }

    public int getModLength() {
        return bitLength;
    }
}
