/*
 * Static helpers that turn shorts, chars, ints and longs into big-endian byte arrays and back,
 * search byte arrays for single bytes or byte sequences, compare and join arrays, and convert
 * between bytes and hex text. Each conversion that takes a buffer writes into the caller's array
 * at the given offset and returns that same array, while the one-argument forms allocate a fresh
 * array of the type's size. Short conversions go through the char routines, relying on the cast
 * keeping the same 16 bits. The main method prints round-trip and search results only when
 * Debug.on is set.
 */
package welrovik.util;

public class ByteUtils {
    
    private static final int LONG_SIZE = 8;
    private static final int INT_SIZE = 4;
    private static final int CHAR_SIZE = 2;
    private static final int SHORT_SIZE = 2;

    /**
     * Each pass of the conversion loops moves exactly this many bits, one byte's worth.
     */
    private static final byte BYTE_BITS = 8;
    
    
    public static final byte[] shortToBytes(short s) {
        // Casting to char keeps the same 16 bits, so -1 becomes 0xFFFF and is written as FF FF;
        // bytesToShort casts back and recovers -1.
        return charToBytes((char) s);
    }
    
    
    public static final byte[] shortToBytes(short s, byte[] buf, int offset) {
        return charToBytes((char) s, buf, offset);
    }

    
    public static final byte[] charToBytes(char in) {
        return charToBytes(in, new byte[CHAR_SIZE], 0);
    }
    

    public static final byte[] charToBytes(char in, byte[] buf, int offset) {
        
        // Decrementing offset lets the loop run from offset+1 down to the original offset, filling
        // the low byte last-first so the result is big-endian: 0x1234 at offset 0 gives
        // buf[0]=0x12, buf[1]=0x34.
        offset--;
        int i = offset + CHAR_SIZE;
        while(i > offset) {
            // The byte cast keeps only the low 8 bits, after which the value is shifted down to
            // expose the next byte.
            buf[i] = (byte) in;
            in = (char) (in >> BYTE_BITS);
            i--;
        }
        
        return buf;
    }

    
    public static final byte[] intToBytes(int in) {
        return intToBytes(in, new byte[INT_SIZE], 0);
    }
    
    
    public static final byte[] intToBytes(int in, byte[] buf, int offset) {
    
        offset--;
    	int i = offset + INT_SIZE;
    	// Writes buf[offset] through buf[offset+3], most significant byte first; the arithmetic
    	// shift sign-extends negatives, but only the low 8 bits are stored each step, so -1 yields
    	// FF FF FF FF.
    	while(i > offset) {
    		buf[i] = (byte) in;
    		in = in >> BYTE_BITS;
    		i--;
    	}
    	
    	return buf;
    }
    
        
    public static final byte[] longToBytes(long in) {
        return longToBytes(in, new byte[LONG_SIZE], 0);
    }
    

    public static final byte[] longToBytes(long in, byte[] buf, int offset) {
    
        offset--;
    	int i = offset + LONG_SIZE;
    	// Same scheme as intToBytes over eight bytes, so the caller's buffer needs at least
    	// offset+8 elements.
    	while(i > offset) {
    		buf[i] = (byte) in;
    		in = in >> BYTE_BITS;
    		i--;
    	}
    	
    	return buf;
    }    
    
    
    public static final short bytesToShort(byte[] buf, int offset) {
        return (short) bytesToChar(buf, offset);
    }
    
    
    public static final short bytesToShort(byte[] in) {
        return (short) bytesToChar(in, 0);
    }
        
    
    public static final char bytesToChar(byte[] in) {
        return bytesToChar(in, 0);
    }
    

    public static final char bytesToChar(byte[] in, int offset) {

        int max = offset + CHAR_SIZE;
        char out = 0;
        // The first byte is seeded here and then consumed again by the loop; its extra copy is
        // shifted 16 bits up and dropped by the char cast, leaving in[offset] as the high byte and
        // in[offset+1] as the low byte.
        out += (in[offset] & 0xFF);
        for (int i = offset; i < max; i++) {
            out = (char) ((out << BYTE_BITS) + (in[i] & 0xFF));
        }
        
        return out;
    }

    
    public static final int bytesToInt(byte[] in) {
        return bytesToInt(in, 0);
    }
    
    
    public static final int bytesToInt(byte[] in, int offset) {
        
        int max = offset + INT_SIZE;
        int out = 0;
        // As in bytesToChar, the seeded copy of in[offset] ends up shifted 32 bits and falls off
        // the int, so only the four bytes from offset are assembled, big-endian.
        out += (in[offset] & 0xFF);
        for (int i = offset; i < max; i++) {
            out = (out << BYTE_BITS) + (in[i] & 0xFF);
        }
        
        return out;
    }
    

    public static final long bytesToLong(byte[] in) {
        return bytesToLong(in, 0);
    }
    
    
    public static final long bytesToLong(byte[] in, int offset) {
        
        int max = offset + LONG_SIZE;
        long out = 0;
        // The seeded byte is shifted a full 64 bits over the eight loop passes and is lost,
        // leaving the eight bytes from offset as a big-endian long.
        out += (in[offset] & 0xFF);
        for (int i = offset; i < max; i++) {
            out = (out << BYTE_BITS) + (in[i] & 0xFF);
        }
        
        return out;
    }
    
    
    public static String ipStringFor(byte[] addr) {
        
        // Reads only the first four bytes and joins their unsigned decimal values with dots.
        return unsignedString(addr[0]) + "." + unsignedString(addr[1]) + "."
                + unsignedString(addr[2]) + "." + unsignedString(addr[3]);
    }
        
   
    public static String unsignedString(byte b) {
    
        Integer out = null;
        // Java bytes are signed, so negative values are lifted into 128..255 by adding 256, e.g.
        // -1 gives "255".
        if (b >= 0) {
            out = new Integer(b);
        } else {
            out = new Integer(256 + b);
        }
        
        return out.toString();
    }
    
    
    public static boolean startsWith(byte[] haystack, byte[] needle) {
        
        // A needle longer than the haystack can't be a prefix; an empty needle skips the loop and
        // returns true.
        if (needle.length > haystack.length) {
            return false;
        }

        for (int i = needle.length - 1; i >= 0; i--) {
         
            if (haystack[i] != needle[i]) {
                return false;
            }
        }
        
        return true;
    }
    
    
    public static boolean startsWith(byte[] haystack, String needle) {
        // The string is encoded with the platform default charset before comparison.
        return startsWith(haystack, needle.getBytes());
    }

    
    
    public static int indexOf(byte[] haystack, byte[] needle) {
        return indexOf(haystack, needle, 0);
    }
    
    
    public static int indexOf(byte[] haystack, byte[] needle, int startat) {

        int hlen = haystack.length;
        int rpos = 0;
        int mpos = 0;
        int eq;
        
        rpos = startat;
        
        // last position at which a match can begin
        mpos = hlen - needle.length;
        
        while (true) {
            // Skips ahead to the next byte equal to the needle's first byte without passing mpos.
            while (rpos <= mpos  &&  haystack[rpos] != needle[0]) {
                rpos++;
            }
            
            // no leading match left within the possible positions
            if (rpos > mpos) {
                return -1;
            }
            
            // a leading match has been found at rpos, see if the rest of the search
            //   string matches as well
            int start = rpos;
            eq = 1;
            for (int i = 0; (i < needle.length)  &&  (eq == 1); i++) {
                if (haystack[i + start] != needle[i]) {
                    // On a mismatch the next search resumes one byte after this attempt's start.
                    // For "text" in "gtexst4text": the attempt at 1 fails at the fourth byte, the
                    // one at 5 fails at the second, and the one at 7 matches, returning 7.
                    rpos = start + 1;
                    eq = 0;
                }
            }
            if (eq == 1) {
                return start;
            }
            if (rpos > mpos) {
                return -1;
            }
        }
    }
    
    
    public static int indexOf(byte[] ba, byte b, int startat) {

        int i = startat;
        // Returns the first index at or after startat holding b, or -1 when none does or startat
        // is already past the end.
        while (i < ba.length  &&  ba[i] != b) {
            i++;
        }
        
        return i >= ba.length ? -1 : i;
    }
    
    
    public static int indexOf(byte[] ba, byte b) {
        return indexOf(ba, b, 0);
    }
    
    
    public static int lastIndexOf(byte[] haystack, byte b) {
        
        int pos = haystack.length - 1;
        
        // Scans from the end, so the highest matching index wins: 'e' in "thisisatest" gives 8.
        while (pos >= 0) {
            if (haystack[pos] == b) {
                return pos;
            }
            pos--;
        }

        return -1;
    }
    
    
    public static int lastIndexOf(byte[] haystack, byte[] needle) {

        int hlen = haystack.length;
        int nlen = needle.length;
        int rpos = 0;
        int ndlpos = 0;
        int hlstep = 0;
        
        rpos = hlen - 1;
        ndlpos = nlen - 1;
        // hlstep is the lowest index where a needle's last byte can sit and still leave room for
        // the rest of the needle before it.
        hlstep = nlen - 1;
        
        while (true) {
            // scan backwards for the last byte of the needle
            while (rpos >= hlstep  &&  needle[ndlpos] != haystack[rpos]) {
                rpos--;
            }
            
            if (rpos < hlstep) {
                return -1;
            }
            
            // Walks backwards comparing needle and haystack together; reaching needle index 0 with
            // all bytes equal returns the match start, e.g. "isa" in "thisisatest" gives 4.
            while (rpos >= 0  &&  needle[ndlpos] == haystack[rpos]) {
                if (ndlpos ==0) {
                    return rpos;
                }
                ndlpos--;
                rpos--;
            }
            
            // After a mismatch, the needle index restarts at its last byte and the scan resumes
            // one byte before the position where this attempt began.
            rpos += nlen - 2 - ndlpos;
            // The needle index goes back to its last byte so the next attempt compares the whole
            // needle again.
            ndlpos = nlen - 1;
        }
    }
    
    
    public static boolean areEqual(byte[] one, byte[] two) {
        
        int olen = one.length;
        int tlen = two.length;
        boolean eq = false;
        
        // Arrays of different length are never equal; two empty arrays compare equal.
        if (olen == tlen) {
            eq = true;
            for(int i = 0; i < olen  &&  eq; i++) {
                eq = (one[i] == two[i]);
            }
        }
        
        return eq;
    }
    
    
    public static final byte[] concatenate(byte[] one, byte[] two) {
        
        // The result holds all of one followed by all of two; neither input is changed.
        byte[] concat = new byte[one.length + two.length];
        for(int i = 0; i < one.length; i++) {
            concat[i] = one[i];
        }
        for(int i = 0; i < two.length; i++) {
            concat[i + one.length] = two[i];
        }
        return concat;
    }
    
    
    public static String bytesToHexString(byte[] data, boolean reverseBytes) {
        
        StringBuffer out = new StringBuffer(data.length * 2);

        if (reverseBytes) {
            for(int i = 0; i < data.length; i++) {
                
                // With reverseBytes set, the last byte is written first, so {0x01, 0x0a} becomes
                // "0a01" instead of "010a".
                String chars = Integer.toHexString(data[data.length-(i+1)] & 0xff);
                // toHexString drops leading zeros, so a single digit is padded to keep two
                // characters per byte.
                if (chars.length() == 1) {
                    out.append("0");
                }
                out.append(chars);
            }
        
        } else {
              
            for(int i = 0; i < data.length; i++) {
                String chars = Integer.toHexString(data[i] & 0xff);
                if (chars.length() == 1) {
                    out.append("0");
                }
                out.append(chars);
            }
        }
        
        return out.toString();
    }

    
    public static byte[] hexStringToBytes(String chars, boolean reverseBytes)
    		throws NumberFormatException {
        
        // Each byte takes two characters; an odd-length string leaves its final character unread.
        byte[] data = new byte[chars.length() / 2];
        int tmp;
        
        if (reverseBytes) {
            for(int i = 0; i < data.length; i++) {
                tmp = i*2;
                // Filling from the end mirrors bytesToHexString's reverse order, so "0a01" read in
                // reverse gives {0x01, 0x0a}; a pair that isn't hex throws NumberFormatException.
                data[data.length-(i+1)] = (byte)(Integer.valueOf(chars.substring(tmp, tmp+2), 16)).intValue();
            }
            
        } else {
            for(int i = 0; i < data.length; i++) {
                tmp = i*2;
                data[i] = (byte)(Integer.valueOf(chars.substring(tmp, tmp+2), 16)).intValue();
            }
        }
        
        return data;
    }
    
    
    public static void printBytes(byte[] data) {
        String out = null;
        
        for (int i = 0; i < data.length; i++) {
            out = Integer.toHexString(data[i] & 0xff);
            if (out.length() == 1) {
                out = '0' + out;
            }
            // Each byte is shown as two hex digits in brackets, e.g. 0x0a prints as [0a].
            System.out.print("[" + out + ']');
        }
        System.out.write('\n');
    }    
    
    
    public static void main(String[] args) {
        
        if (Debug.on) {
            long l = 923652969;
            int i = 0x7FFFFFFF;
            char c = 102;
            short s = 3773;
            byte[] value = null;

            // converting to byte array and back
            value = longToBytes(l);
            System.out.println(l + " = " + bytesToLong(value));
            value = longToBytes(-l);
            System.out.println(-l + " = " + bytesToLong(value));

            value = intToBytes(i);
            System.out.println(i + " = " + bytesToInt(value));

            value = intToBytes(-i);
            System.out.println(-i + " = " + bytesToInt(value));

            value = charToBytes(c);
            System.out.println(c + " = " + bytesToChar(value));

            value = shortToBytes(s);
            System.out.println(s + " = " + bytesToShort(value));

            value = shortToBytes((short) -s);
            System.out.println(-s + " = " + bytesToShort(value));   

            // converting int to bytes at a particular point in an array
            System.out.println("Writing int " + i + " into bytes 2-6 (0-based)");
            byte[] b = new byte[16];
            // Writes the four bytes of i into b[2] through b[5], leaving the other twelve bytes
            // zero, then reads them back from offset 2.
            intToBytes(i, b, 2);
            ByteUtils.printBytes(b);
            System.out.println(i + " = " + bytesToInt(b, 2));
            
            // test the indexOf method
            System.out.println("Index of \"text\" in \"aiuhgtextspiuhsa9yt4\" : " +
                indexOf("aiuhgtextspiuhsa9yt4".getBytes(),  "text".getBytes()));
            System.out.println("Index of \"text\" in \"gtexst4text\" : " +
            	indexOf("gtexst4text".getBytes(),  "text".getBytes()));
            System.out.println("Index of \"text\" in \"gtexst4tex\" : " +
            	indexOf("gtexst4tex".getBytes(),  "text".getBytes()));
            System.out.println("\"thisisatest\" starts with \"this\" : " +
            	startsWith("thisisatest".getBytes(),  "this".getBytes()));
            System.out.println("\"thisisatest\" starts with \"test\" : " +
            	startsWith("thisisatest".getBytes(),  "test".getBytes()));
            
            
            
            System.out.println("Last index of 'e' in \"thisisatest\" : " +
                    lastIndexOf("thisisatest".getBytes(), (byte) 'e'));
            
            System.out.println("Last index of \"isa\" in \"thisisatest\" : " +
            	    lastIndexOf("thisisatest".getBytes(), "isa".getBytes()));
            
            System.out.println("Last index of \"this\" in \"thisisatest\" : " +
            	    lastIndexOf("thisisatest".getBytes(), "this".getBytes()));
            
            System.out.println("Last index of \"test\" in \"thisisatest\" : " +
            	    lastIndexOf("thisisatest".getBytes(), "test".getBytes()));
            
            // "isas" never appears in "thisisatest", so this line exercises the -1 path of the
            // backward search.
            System.out.println("Last index of \"isas\" in \"thisisatest\" : " +
            	    lastIndexOf("thisisatest".getBytes(), "isas".getBytes()));

        }
    }
}
