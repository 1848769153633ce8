/*
 * Computes an HMAC over bytes buffered in memory: write, updateMAC and MessageDigest.update all
 * append to msgOutputStream, and getMAC hashes the whole buffer at once. The secret is padded to
 * 64 bytes and XORed with the inner and outer pad bytes, and two digest engines of the chosen
 * algorithm are primed with those blocks. Clones of the primed engines are kept so that after each
 * MAC the engines return to the primed state without rehashing the key. initHMAC with a non-null
 * secret must run before getMAC, because the constructors without a secret leave the engines
 * unset.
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
 * 
 */
public class HMAC extends MessageDigest
{
    // Default string encoding
    private static final String stringEnc = "8859_1";

    /**
     * Block size of the padded secret; a secret of up to this many bytes is padded in place, a
     * longer one is hashed first.
     */
    private static final int PADSIZE       = 64;
    private static final byte OPADBYTE     = (byte)0x5C;
    private static final byte IPADBYTE     = (byte)0x36;
    
    private static byte _opad[] = new byte[PADSIZE];
    private static byte _ipad[] = new byte[PADSIZE];
    
    /**
     * Secret XORed with the inner and outer pad bytes, always PADSIZE long; each primes one of the
     * two engines.
     */
    private byte _isecret[];
    private byte _osecret[];
    private byte _secret[];
    /**
     * Count of meaningful bytes at the start of _secret; initPaddedSecrets XORs only this many and
     * fills the rest with bare pad bytes.
     */
    private int  _secretLength;
    
    public ByteArrayOutputStream msgOutputStream;
    
    private String _MDalgName;
    private MessageDigest _imd;
    /**
     * Clones of the engines in their primed state, which resetEngines swaps in after each MAC.
     */
    private MessageDigest _imdClone;
    private MessageDigest _omd;
    private MessageDigest _omdClone;

    public HMAC()
    throws NoSuchAlgorithmException
    {
        this("MD5");
    }
    
    public HMAC(String MDalgName)
    throws NoSuchAlgorithmException
    {
        super("HMAC");
        _MDalgName = new String(MDalgName);
        _isecret = new byte[PADSIZE];
        _osecret = new byte[PADSIZE];
        msgOutputStream = new ByteArrayOutputStream();
    }

    public HMAC(String MDalgName, String secretText)
    throws NoSuchAlgorithmException
    {
        this(MDalgName, HMAC.getBytes(secretText));
    }

    public HMAC(String MDalgName, byte[] secretBytes)
    throws NoSuchAlgorithmException
    {
        super("HMAC");
        _MDalgName = new String(MDalgName);
        _isecret = new byte[PADSIZE];
        _osecret = new byte[PADSIZE];        
        msgOutputStream = new ByteArrayOutputStream();
        this.initHMAC(secretBytes);
    }
    
    public void initHMAC(String secretText)
    throws NoSuchAlgorithmException
    {
        this.initHMAC(HMAC.getBytes(secretText));
    }

    public void initHMAC(byte[] secretBytes)
    throws NoSuchAlgorithmException
    {
        // Fresh engines are created on each call, so a changed algorithm name takes effect here.
        _imd = MessageDigest.getInstance(_MDalgName);
        _omd = MessageDigest.getInstance(_MDalgName);
        
        // With a null secret the engines exist but stay unprimed and no clones are made.
        if(secretBytes == null)
            return;
        
        setSecret(secretBytes);
        
        try 
        {
            // Cloned only after setSecret, so the copies hold the primed state; on first use
            // setSecret skipped its own refresh because these were still null.
            _imdClone = (MessageDigest) _imd.clone();
            _omdClone = (MessageDigest) _omd.clone();
        }
        catch(CloneNotSupportedException clonex) { }
    }

    public void updateMAC(int input)
    {
        msgOutputStream.write(input);
    }
    
    public void updateMAC(byte[] input)
    {
        msgOutputStream.write(input, 0, input.length);
    }

    public void updateMAC(byte[] input, int offset, int length)
    {
        msgOutputStream.write(input, offset, length);
    }
    
    public OutputStream getHMACOutputStream()
    {
        if(msgOutputStream == null)
            msgOutputStream = new ByteArrayOutputStream();
        
        return msgOutputStream;
    }
    
    public void write(int input)
    {
        msgOutputStream.write(input);
    }
    
    public void write(String input)
    {
        byte[] _bytes = HMAC.getBytes(input);
        msgOutputStream.write(_bytes, 0, _bytes.length);
    }
    
    public void write(byte[] input)
    {
        msgOutputStream.write(input, 0, input.length);
    }

    public void write(byte[] input, int offset, int length)
    {
        msgOutputStream.write(input, offset, length);
    }
    
    public byte[] getSecret()
    {
        return _secret;
    }
    
    public byte[] getMessage()
    {
        return msgOutputStream.toByteArray();
    }
    
    /**
     * Inner hash is H(inner block, message) and the result is H(outer block, inner hash); with MD5
     * both are 16 bytes. The reset afterwards means each call covers only bytes written since the
     * previous MAC.
     */
    public byte[] getMAC()
    {
        byte[] msg = msgOutputStream.toByteArray();
        _imd.update(msg);
        _omd.update(_imd.digest());
        
        byte[] digest = _omd.digest();
        
        resetHMAC();
        
        return digest;
    }

    public void resetHMAC()
    {
        msgOutputStream.reset();
        resetEngines();
    }
        
    /**
     * Buffered bytes are dropped and both engines rebuilt from the stored secret; an unknown name
     * is only reported through Debug and stays stored in _MDalgName.
     */
    public void setMDAlgorithm(String MDalgName)
    {
        _MDalgName = MDalgName;
        msgOutputStream.reset();
        try
        {
            initHMAC(_secret);
        }
        catch(NoSuchAlgorithmException nsax)
        {
            Debug.printException(nsax);
        }
    }
    
    public String getMDAlgorithm()
    {
        return _MDalgName;
    }
    
    public void setSecret(String secretText)
    throws NoSuchAlgorithmException
    {
        this.setSecret(HMAC.getBytes(secretText));
    }

    public void setSecret(byte[] secretBytes)
    throws NoSuchAlgorithmException
    {
        byte[] _secretBytes = null;
        
        _secretLength = secretBytes.length;
        
        _secretBytes = new byte[_secretLength];
        System.arraycopy(secretBytes, 0, _secretBytes, 0, _secretLength);
        
        // Example: a 100-byte secret under MD5 becomes its 16-byte digest, so _secretLength is 16
        // and bytes 16 to 63 of each block become bare pad bytes.
        if(_secretBytes.length > PADSIZE)
        {
            // Secrets longer than the pad size are replaced by their digest
            MessageDigest tempMD = MessageDigest.getInstance(_MDalgName);
            tempMD.update(_secretBytes);   
            _secretBytes = tempMD.digest();
            _secretLength = _secretBytes.length;
        }
        
        _secret = _secretBytes;
        // The secret is placed at the start of both blocks before initPaddedSecrets XORs those
        // positions in place; bytes left over from an earlier, longer secret are overwritten with
        // pad bytes.
        System.arraycopy(_secret, 0, _isecret, 0, _secretLength);
        System.arraycopy(_secret, 0, _osecret, 0, _secretLength);
        
        initPaddedSecrets();
        
        // Each engine is reset and fed its 64-byte block, leaving it ready for message bytes.
        _imd.reset();
        _imd.update(_isecret);
        _omd.reset();
        _omd.update(_osecret);
        
        // Clones are refreshed only if initHMAC already created them; on first setup initHMAC
        // clones after this returns.
        if(_imdClone != null && _omdClone != null)
        {
            try
            {
                _imdClone = (MessageDigest) _imd.clone();
                _omdClone = (MessageDigest) _omd.clone();
            }
            catch(CloneNotSupportedException clonex) { }
        }
    }
    
    /**
     * Encodes as ISO-8859-1, one byte per character; if that charset is unavailable, the finally
     * block falls back to the platform default.
     */
    private static byte[] getBytes(String text)
    {
        byte[] byteStr = null;
        
        try
        {
            byteStr = text.getBytes(HMAC.stringEnc);
        }
        catch(UnsupportedEncodingException uncx)
        {
            byteStr = null;
            Debug.printException(uncx);
        }
        finally
        {
            if(byteStr == null)
            {
                Debug.println("Continue using platform default encoding...");
                byteStr = text.getBytes();
            }
        }
        return byteStr;
    }
    
    //Resets message digest and sets secret bytes.
    private void resetEngines()
    {
        try 
        {
            // The primed clone becomes the working engine and a new clone of it is kept, so the
            // stored copy never absorbs message bytes; if cloning fails, the engines are reset and
            // refed the padded blocks instead.
            MessageDigest tempD = (MessageDigest) _imdClone.clone();
            _imd = _imdClone;
            _imdClone = tempD;
            
            tempD = (MessageDigest) _omdClone.clone();
            _omd = _omdClone;
            _omdClone = tempD;
            
            tempD = null;
        }
        catch(CloneNotSupportedException clonex)
        {
            _imd.reset();
            _imd.update(_isecret);
            _omd.reset();
            _omd.update(_osecret);
        }        
    }
    
    //Pads the secrets up to PADSIZE and combines them with the ipad and opad bytes.
    private void initPaddedSecrets()
    {
        // Walks from index 63 down: positions at or past _secretLength get the bare pad byte,
        // earlier ones are XORed in place. Example: with a 3-byte secret, inner indexes 0 to 2
        // become secret XOR 0x36 and indexes 3 to 63 become 0x36.
        for(int count = PADSIZE; count > 0; count--)
        {
            if(count > _secretLength)
            {
                _isecret[count-1] = IPADBYTE;
                _osecret[count-1] = OPADBYTE;
            }
            else
            {
                _isecret[count-1] ^= IPADBYTE;
                _osecret[count-1] ^= OPADBYTE;
            }
        }
    }
    
    static
    {
        // Fills every entry of both static pad arrays once at class load.
        for(int count = PADSIZE; count > 0; count--)
        {
            _opad[count-1] = OPADBYTE;
            _ipad[count-1] = IPADBYTE;
        }
    }

    /**
     * Equivalent to <code>update(byte)</code>
     */
    protected void engineUpdate(byte input)
    {
        // MessageDigest.update routes here, so data given through the standard API lands in the
        // same buffer as write and updateMAC.
        msgOutputStream.write(input);
    }
    
    /**
     * Equivalent to <code>update(byte[], int, int)</code>
     */
    protected void engineUpdate(byte[] input, int offset, int length)
    {
        msgOutputStream.write(input, offset, length);
    }

    /**
     * Equivalent to <code>getMAC</code>.
     */
    protected byte[] engineDigest()
    {
        // MessageDigest.digest therefore returns the HMAC and resets state just as getMAC does.
        return getMAC();
    }
    
    /**
     * Equivalent to <code>resetHMAC</code>.
     */
    protected void engineReset()
    {
        resetHMAC();
    }
}
