/*
 * Computes an HMAC by collecting message bytes in msgOutputStream and hashing them in one pass
 * when getMAC or MessageDigest.digest is called. setSecret turns the key into two 64-byte blocks,
 * the key XORed with inner and outer pad bytes, and primes one digest engine with each. Primed
 * clones of both engines let resetEngines restore the keyed state after every MAC. A non-null
 * secret must reach initHMAC before any MAC is taken; the constructors without a secret leave the
 * engines null.
 */
package welrovik.security.provider;

import welrovik.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A HMAC (Hashed Message Authentication Code) implementation which
 * is a combination message digest and authentication algorithm.
 */

public class HMACDigest extends MessageDigest {
    // Default string encoding
    private static final String ENCODING = "8859_1";

    /**
     * Length of each padded key block; keys longer than this are replaced by their digest.
     */
    private static final int PAD_SIZE        = 64;
    private static final byte OPAD_BYTE      = (byte)0x5C;
    private static final byte IPAD_BYTE      = (byte)0x36;
    
    private static byte[] opad = new byte[PAD_SIZE];
    private static byte[] ipad = new byte[PAD_SIZE];
    
    /**
     * Key XORed with inner and outer pad bytes, each PAD_SIZE long, fed first into the inner and
     * outer engine respectively.
     */
    private byte[] ipadSecret;
    private byte[] opadSecret;
    private byte[] secret;
    /**
     * Number of key bytes at the front of secret; initPaddedSecrets XORs up to here and writes
     * bare pad bytes after it.
     */
    private int secretLength;
    
    /**
     * Public buffer of message bytes since the last reset; callers may write to it directly or via
     * getHMACOutputStream.
     */
    public ByteArrayOutputStream msgOutputStream;
    
    private String mdAlgName;
    private MessageDigest imd;
    /**
     * Primed copies of the engines; resetEngines swaps them in after each MAC so the key need not
     * be hashed again.
     */
    private MessageDigest imdClone;
    private MessageDigest omd;
    private MessageDigest omdClone;

    public HMACDigest()
    throws NoSuchAlgorithmException {
        this("MD5");
    }
    
    public HMACDigest(String MDalgName)
    throws NoSuchAlgorithmException {
        super("HMAC");
        mdAlgName = new String(MDalgName);
        ipadSecret = new byte[PAD_SIZE];
        opadSecret = new byte[PAD_SIZE];
        msgOutputStream = new ByteArrayOutputStream();
    }

    public HMACDigest(String MDalgName, String secretText)
    throws NoSuchAlgorithmException {
        // The text secret becomes bytes through getBytes, ISO-8859-1 where available.
        this(MDalgName, HMACDigest.getBytes(secretText));
    }

    public HMACDigest(String MDalgName, byte[] secretBytes)
    throws NoSuchAlgorithmException {
        super("HMAC");
        mdAlgName = new String(MDalgName);
        ipadSecret = new byte[PAD_SIZE];
        opadSecret = new byte[PAD_SIZE];        
        msgOutputStream = new ByteArrayOutputStream();
        this.initHMAC(secretBytes);
    }
    
    public void initHMAC(String secretText)
    throws NoSuchAlgorithmException {
        this.initHMAC(HMACDigest.getBytes(secretText));
    }

    public void initHMAC(byte[] secretBytes)
    throws NoSuchAlgorithmException {
        // Both engines are recreated here, which is how setMDAlgorithm switches algorithm.
        imd = MessageDigest.getInstance(mdAlgName);
        omd = MessageDigest.getInstance(mdAlgName);
        
        // A null secret leaves unprimed engines and no clones.
        if(secretBytes == null)
            return;
        
        setSecret(secretBytes);
        
        try {
            // Clones are taken after setSecret has primed the engines, so they capture the keyed
            // state.
            imdClone = (MessageDigest) imd.clone();
            omdClone = (MessageDigest) omd.clone();
        }
        catch (CloneNotSupportedException clonex) { }
    }

    public void updateMAC(int input) {
        msgOutputStream.write(input);
    }
    
    public void updateMAC(byte[] input) {
        msgOutputStream.write(input, 0, input.length);
    }

    public void updateMAC(byte[] input, int offset, int length) {
        msgOutputStream.write(input, offset, length);
    }
    
    public OutputStream getHMACOutputStream() {
        if (msgOutputStream == null)
            msgOutputStream = new ByteArrayOutputStream();
        
        return msgOutputStream;
    }
    
    public void write(int input) {    
        msgOutputStream.write(input);
    }
    
    public void write(String input) {
        byte[] byteStr = HMACDigest.getBytes(input);
        msgOutputStream.write(byteStr, 0, byteStr.length);
    }
    
    public void write(byte[] input) {
        msgOutputStream.write(input, 0, input.length);
    }

    public void write(byte[] input, int offset, int length) {
        msgOutputStream.write(input, offset, length);
    }
    
    public byte[] getSecret() {
        return secret;
    }
    
    public byte[] getMessage() {
        return msgOutputStream.toByteArray();
    }
    
    /**
     * The inner engine hashes its block plus the message, the outer engine hashes its block plus
     * that inner digest, and the result is the HMAC; resetHMAC then clears the buffer so the next
     * MAC starts fresh.
     */
    public byte[] getMAC() {
        byte[] msg = msgOutputStream.toByteArray();
        imd.update(msg);
        omd.update(imd.digest());
        
        byte[] digest = omd.digest();
        
        resetHMAC();
        
        return digest;
    }

    public void resetHMAC() {
        msgOutputStream.reset();
        resetEngines();
    }
        
    /**
     * The buffer is cleared, and the engines are rebuilt only when a secret exists; an unknown
     * algorithm is printed through Debug, not thrown.
     */
    public void setMDAlgorithm(String MDalgName) {
        mdAlgName = MDalgName;
        msgOutputStream.reset();
        if (secret != null) {
            try {
                initHMAC(secret);
            }
            catch (NoSuchAlgorithmException nsax) {
                Debug.printException(nsax);
            }
        }
    }
    
    public String getMDAlgorithm() {
        return mdAlgName;
    }
    
    public void setSecret(String secretText)
    throws NoSuchAlgorithmException
    {
        this.setSecret(HMACDigest.getBytes(secretText));
    }

    public void setSecret(byte[] secretBytes) 
            throws NoSuchAlgorithmException {
        byte[] tempSec = null;
        
        // The caller's bytes are copied, so changing that array later does not alter the key.
        secretLength = secretBytes.length;
        
        tempSec = new byte[secretLength];
        System.arraycopy(secretBytes, 0, tempSec, 0, secretLength);
        
        // Example: a 100-byte key under MD5 becomes 16 bytes, so secretLength is 16 and positions
        // 16 to 63 of each block hold plain pad bytes.
        if(tempSec.length > PAD_SIZE) {
            // Secrets longer than the pad size are replaced by their digest
            MessageDigest tempMD = MessageDigest.getInstance(mdAlgName);
            tempMD.update(tempSec);   
            tempSec = tempMD.digest();
            secretLength = tempSec.length;
        }
        
        secret = tempSec;
        // The key goes to the front of both blocks first, because initPaddedSecrets XORs those
        // positions in place and overwrites the rest.
        System.arraycopy(secret, 0, ipadSecret, 0, secretLength);
        System.arraycopy(secret, 0, opadSecret, 0, secretLength);
        
        initPaddedSecrets();
        
        // Resetting before feeding the block keeps earlier data out of the primed engines.
        imd.reset();
        imd.update(ipadSecret);
        omd.reset();
        omd.update(opadSecret);
        
        // Clones are updated here only on rekeying; the first set is made by initHMAC once this
        // returns.
        if(imdClone != null && omdClone != null) {
            try {
                imdClone = (MessageDigest) imd.clone();
                omdClone = (MessageDigest) omd.clone();
            }
            catch (CloneNotSupportedException clonex) { }
        }
    }
    
    /**
     * ISO-8859-1 maps each character up to U+00FF to one byte; if the charset is missing, the
     * finally block uses the platform default instead.
     */
    private static byte[] getBytes(String text) {
        byte[] byteStr = null;
        
        try {
            byteStr = text.getBytes(HMACDigest.ENCODING);
        }
        catch (UnsupportedEncodingException uncx) {
            byteStr = null;
            Debug.printException(uncx);
        }
        finally {
            if (byteStr == null) {
                Debug.println("Continue using platform default encoding...");
                byteStr = text.getBytes();
            }
        }
        return byteStr;
    }
    
    //Resets message digest and sets secret bytes.
    private void resetEngines() {
        try {
            // Swapping in the primed clone and cloning it again keeps an untouched primed copy for
            // the next reset; if cloning fails, each engine is reset and refed its padded block.
            MessageDigest tempD = (MessageDigest) imdClone.clone();
            imd = imdClone;
            imdClone = tempD;
            
            tempD = (MessageDigest) omdClone.clone();
            omd = omdClone;
            omdClone = tempD;
            
            tempD = null;
        }
        catch (CloneNotSupportedException clonex) {
            imd.reset();
            imd.update(ipadSecret);
            omd.reset();
            omd.update(opadSecret);
        }        
    }
    
    //Pads the secrets up to PAD_SIZE and XORs them with the ipad and opad bytes.
    private void initPaddedSecrets() {
        // Counts down from 64: indexes past the key get IPAD_BYTE or OPAD_BYTE outright, earlier
        // ones are XORed. Example: a 3-byte key gives outer indexes 0 to 2 as key XOR 0x5C and
        // indexes 3 to 63 as 0x5C.
        for (int count = PAD_SIZE; count > 0; count--) {
            if (count > secretLength) {
                ipadSecret[count-1] = IPAD_BYTE;
                opadSecret[count-1] = OPAD_BYTE;
            }
            else {
                ipadSecret[count-1] ^= IPAD_BYTE;
                opadSecret[count-1] ^= OPAD_BYTE;
            }
        }
    }
    
    static {
        // Runs once at class load, setting every entry of the shared pad arrays.
        for (int count = PAD_SIZE; count > 0; count--) {
            opad[count-1] = OPAD_BYTE;
            ipad[count-1] = IPAD_BYTE;
        }
    }

    /**
     * Equivalent to <code>update(byte)</code>
     */
    protected void engineUpdate(byte input) {
        // Standard MessageDigest.update calls end up in the message buffer here.
        msgOutputStream.write(input);
    }
    
    /**
     * Equivalent to <code>update(byte[], int, int)</code>
     */
    protected void engineUpdate(byte[] input, int offset, int length) {
        msgOutputStream.write(input, offset, length);
    }

    /**
     * Equivalent to <code>getMAC</code>.
     */
    protected byte[] engineDigest() {
        // So MessageDigest.digest yields the HMAC and leaves the object ready for a new message.
        return getMAC();
    }
    
    /**
     * Equivalent to <code>resetHMAC</code>.
     */
    protected void engineReset() {
        resetHMAC();
    }
}
