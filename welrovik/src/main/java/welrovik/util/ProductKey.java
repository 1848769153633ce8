package welrovik.util;

import java.util.Random;

/**
 * encapsulates Ding/Switchboard product keys
 * format is: nnnnvvvv-cccc-t-yyyyy
 * where:
 *   nnnn is four hex characters identifying the target of this key.
 *   vvvv is four hex characters: a hash of nnnn and the name the key
 *        was issued for.
 *   cccc is four hex characters validating the key.
 *        this is a hash of yyyyy, t, nnnn and vvvv.
 *   t is the product type character.
 *        product types defined are:
 *          'a' = Ding!
 *          'b' = Switchboard
 *   yyyyy is the seat value (number of seats or concurrent users), as
 *         five digits. (pad with leading zeros if necessary)
 * Product key is valid if the validation hash produces correct value.
 */
public class ProductKey {

  /*
   * reads this key from config
   */
    public final static String PRODUCTKEY_CONFIG_PATH = "productKey";

  /* 
   * known possible products 
   */
    public final static int PRODUCT_UNKNOWN = 0;
    public final static int PRODUCT_DING = 1;
    public final static int PRODUCT_SWITCHBOARD = 2;

    private String _key;

  /*
   * true if the key is the correct format
   */
    private boolean _valid = false;

  /*
   * is only valid for switchboard keys.
   */
    private int _seats;

  /*
   * product this key is for
   */
    private int _product = PRODUCT_UNKNOWN;

  /* private constants */
  // representing a product (according to above)
    private final static char PRODUCT_CODE_UNKNOWN = 'z'; // unknown
    private final static char PRODUCT_CODE_DING = 'a';
    private final static char PRODUCT_CODE_SWITCHBOARD = 'b';
  // the alpha prime for validation hash function 
    private final static int ALPHA = 13;
   // the prime value for final validation hash function
    private final static int PRIME = 65599;

    /*
     * creates a new product key, given an id string (four hex chars), the
     * name the key is issued for, a product (as above), and the number seats.
     * 
     * @see PRODUCT_xxx
     */
    public ProductKey(String encVal, // four hex chars, first part of the key
                    String seed, // name, eg, a company name
                    int product, int seats) {
    _valid = true;

    if (seats > 99999)
     seats = 0;
    _seats = seats;

    if (product == PRODUCT_DING || product == PRODUCT_SWITCHBOARD)
     _product = product;
    else
     _product = PRODUCT_UNKNOWN;

    // compute and record this key
    String encValHash = _fourHexChars(_hash(encVal + seed));

    char productChar =
     (product == PRODUCT_DING ? PRODUCT_CODE_DING
      : product == PRODUCT_SWITCHBOARD ? PRODUCT_CODE_SWITCHBOARD
                                       : PRODUCT_CODE_UNKNOWN);

    String seatChars = _fiveDecimalChars(seats);
    String fullHash =
     _fourHexChars(
      _hash(  seatChars
             +productChar
	     +encVal
             +encValHash));

    _key = encVal + encValHash + "-" + fullHash + "-" + productChar + "-" + seatChars;
   }

  /*
   * creates a new product key, given a random seed (a long), a name, a
   * product (as above), and the number seats. the id part of the key is
   * derived from the seed.
   * 
   * @see PRODUCT_xxx
   */
  public ProductKey(long seed, String name,// eg, name or company
                    int product, int seats) {
    this(
     _fourHexChars(new Random(seed).nextInt() % PRIME),
     name,
     product,
     seats);
  }

  /*
   * creates a new product key, given a name (a string), a product
   * (as above), and the seat count, using the standard seed
   * 
   * @see PRODUCT_xxx
   */
  public ProductKey(String encVal,//eg, name or company
                    int product, int seats) {
    this(
    	(long) PRIME,//default prime
    	encVal,
    	product,
    	seats);
  }

  /*
   * creates a new product from a key
   */
  public ProductKey(String key) {
    _parseKey(key);
  }

  /*
   * creates a new product from configuration key
   */
  public ProductKey() {

    String propVal = null;
    try {
      propVal = Config.getConfig().get(PRODUCTKEY_CONFIG_PATH);
    } catch (ConfigBadPathException e) {
    }

    _parseKey(propVal);
  }

  
  /* gets the key string */
  public String getKey() {
    return _key;
  }

  /*
   * is this key valid? obviously, this is independent of what product the key
   * is valid for, unless validFor( ) is also satisfied.
   */
  public boolean isValid() {
    return _valid;
  }

  /*
   * is this key valid for supplied string?
   * the string must be the name the key was created for
   */
  public boolean isValidFor(String encVal) {
    boolean isValid = _valid;

    if (isValid) {
      // ensure that the encVal for this key is correct
      int valHash = _hash(_idHash() + encVal);

      try {
        if (valHash != Integer.parseInt(_keyHash(), 16)) {
          isValid = false;
        }
      } catch (NumberFormatException e) {
        isValid = false;
      }
    }
    return isValid;
  }

  /*
   * gets the product that this key is valid for, if the key is valid @see
   * PRODUCT_xxx
   */
  public int getProduct() {
    return _product;
  }

  /*
   * gets the seat count for this key, valid only if product==PRODUCT_SWITCHBOARD
   */
  public int getSeats() {
    return _seats;
  }

  /*
   * internal method to parse a key
   */
  private void _parseKey(String key) {
    _key = key;

    // if key is well-formed, validation hash is correct
    _valid = _keyIsValid(key);

    if (_valid) {
      _product = _extractProduct(key);

      if (_product == PRODUCT_SWITCHBOARD) { // seats not used by Ding!
        _seats = _extractSeats(key);
      }
    }

    if (Debug.on)
      Debug.println(
        "Product key was a "
          + (_valid ? "" : "not ")
          + "valid key for "
          + (_product == PRODUCT_SWITCHBOARD
            ? "Switchboard with " + _seats + " seats"
            : (_product == PRODUCT_DING
              ? "Ding!"
              : "unknown product")));
  }

  /*
   * internal method is the character a valid alpha char?
   */
  private boolean _isAlphaChar(char c) {
    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
      return true;
    }
    return false;
  }

  /*
   * @return true if the character is a valid hex digit
   */
  private boolean _isHexDigit(char c) {
    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
      return true;
    }
    return false;
  }

  /*
   * @return true if the character is a valid decimal digit
   */
  private boolean _isDecimalDigit(char c) {
    if (c >= '0' && c <= '9') {
      return true;
    }
    return false;
  }

  /*
   * internal method does this key look valid? this method can be further
   * extended for more validation. for example, is the product type valid?
   */
  private boolean _keyIsValid(String key) {
    boolean valid = true;
    int computed, vhash;

    if (key == null || key.length() != 21 || key.charAt(8) != '-' || key.charAt(13) != '-' || key.charAt(15) != '-' || !_isAlphaChar(key.charAt(14))) {
      valid = false;
     }

    if (valid) {
      for (int i = 16; i < 21; i++) {
        if (!_isDecimalDigit(key.charAt(i))) {
          valid = false;

          break;
        }
      }
    }

    if (valid) {
      for (int i = 0; i < 13; i++) {
        if (i == 8) // skip '-' char
          continue;

        if (!_isHexDigit(key.charAt(i))) {
          valid = false;

          break;
        }
      }
    }

    if (valid) {
      computed =
        _hash(
        	_seatChars()
          		+_productCode()
         		 +_idHash()
          		+_keyHash());

      try {
        vhash = Integer.parseInt(_checkHash(), 16);

        if (computed != vhash)
          valid = false;
      } catch (NumberFormatException e) {
        valid = false;
      }
    }

    return valid;
  }

  /*
   * internal method
   */
  private int _extractProduct(String key) {
    int product = 0;

    char c = 0;
    try {
      c = key.charAt(14);
    } catch (StringIndexOutOfBoundsException e) {
      c = '?';
    }

    if (c == PRODUCT_CODE_DING) {
      product = PRODUCT_DING;
    } else
      if (c == PRODUCT_CODE_SWITCHBOARD) {
      product = PRODUCT_SWITCHBOARD;
    }

    return product;
  }

  /*
   * internal method
   */
  private int _extractSeats(String key) {
    int seats = 0;
    try {
      seats = Integer.parseInt(_seatChars(), 10);
    } catch (NumberFormatException e) {
    }

    return seats;
  }
  
  /* 
   * @return hash of the string, in the range 0..PRIME-1
   */
 private int _hash(String s) {
  int h = 0;
   for (int i = 0, len = s.length(); i < len; ++i) {
    try {
      h = ALPHA * h ^ s.charAt(i);
    } catch (StringIndexOutOfBoundsException e) {
    }
  }

  h = h % PRIME;

  if (h < 0)
   h += PRIME;
  return h;
}

  /* @return String of 4 hex digits for the supplied int value */
  private static String _fourHexChars(int i) {
    i &= 0xFFFF; // least-sig 16 bits only
    String s = Integer.toString(i, 16);

    while (s.length() < 4)
      s = "0" + s;

    return s;
  }

  /* @return String of 5 decimal digits for the supplied int value */
  private  String _fiveDecimalChars(int i) {
    String s = Integer.toString(i, 10);

    while (s.length() < 5)
      s = "0" + s;

    if (s.length() > 5) {
      try {
        s = s.substring(s.length() - 5, s.length());
      } catch (StringIndexOutOfBoundsException e) {
      }
    }

    return s;
  }

  /* internal method */
  private String _idHash() {
    String s = null;
    try {
      s = _key.substring(0, 4);
    } catch (StringIndexOutOfBoundsException e) {
      s = "";
    }

    return s;
  }

  /* internal method */
  private String _keyHash() {
    String s = null;
    try {
      s = _key.substring(4, 8);
    } catch (StringIndexOutOfBoundsException e) {
      s = "";
    }

    return s;
  }

  /* internal method */
  private String _checkHash() {
    String s = null;
    try {
      s = _key.substring(9, 13);
    } catch (StringIndexOutOfBoundsException e) {
      s = "";
    }

    return s;
  }

  /* internal method */
  private String _productCode() {
    String s = null;
    try {
      s = _key.substring(14, 15);
    } catch (StringIndexOutOfBoundsException e) {
      s = "";
    }

    return s;
  }

  /* internal method */
  private String _seatChars() {
    String s = null;
    try {
      s = _key.substring(16, 21);
    } catch (StringIndexOutOfBoundsException e) {
      s = "";
    }

    return s;
  }
}
