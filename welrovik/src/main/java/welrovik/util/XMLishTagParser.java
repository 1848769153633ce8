package welrovik.util;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Simple parser for text of a limited (XML-ish) type.
 * Tags contain zero or more attributes (aka slots), each of which is
 * an attribute name possibly followed by an equals sign (=) and a
 * value that can be either a single word token or a quoted string.
 * All tokens are separated by whitespace.
 *
 * <p>Example:</p>
 * <tt><pre>
 *  &lt;USER ID=sampleuser LOGINTYPE=online PACKAGE=SAMPLE_1&gt;
 * </pre></tt>
 */

public class XMLishTagParser
  {
  private static final String XML_DELIMITERS = " \r\n<>=\"";
  private static final String TAG_START      = "<";
  private static final String TAG_END        = ">";
  private static final String SLOT_DELIMITER = " ";
  private static final String SLOT_VALUE_DELIMITER = "=";
  private static final String QUOTE          = "\"";
  private static final char QUOTE_CHAR       = '\"';
  private static final String QUOTE_ENTITY   = "&#34;";

  private StringTokenizer _tokenizer = null;

  /***************************************************************
  / Create a new XMLishTagParser from the given string.
  */

  public XMLishTagParser(String s)
    {
    _tokenizer = newXMLStringTokenizer(s);
    }

  /***************************************************************
  / Standard utility method to create the StringTokenizer with
  / the proper delimiters.  Override this to tokenize differently.
  */

  public StringTokenizer newXMLStringTokenizer(String s)
    {
    // Delimiters come back as one-character tokens, which the parser needs to see '<', '>', '='
    // and quotes. Tabs are not delimiters.
    return new StringTokenizer(s, XML_DELIMITERS, true);
    }

  /***************************************************************
  / Private utility method used to extract data values.
  / If the tag end is reached instead, null is returned.
  / Quoted strings are returned without their quotes, and encoded
  / quote entities are turned back into quote characters.
  */

  private String _getNextDataToken() throws NoSuchElementException
    {
    String t;
    // get next token until we reach data (non-whitespace or quote or tag_end)
    do {
      // Skips spaces, line breaks, '<' and '='; stops at a word, a quote or '>'. Running out of
      // input throws NoSuchElementException.
      t = _tokenizer.nextToken();
    } while (XML_DELIMITERS.indexOf(t) >= 0 &&
             !QUOTE.equals(t) && !TAG_END.equals(t));

    // if tag end, return null
    if (TAG_END.equals(t)) {
      t = null;

      // if QUOTE is next token, process a quoted string
    } else  if (QUOTE.equals(t)) {
      StringBuffer buffer = new StringBuffer();
      String token = null;
      // Everything up to the closing quote is kept, including spaces, '=' and '>'; e.g. "a b"
      // gives a b. A missing closing quote throws NoSuchElementException.
      while (!QUOTE.equals(token = _tokenizer.nextToken())) {
        buffer.append(token);
      }
      t = new String(buffer);
    }
    // now check token for encoded quote values
    // (need to use the StringBuffer to efficiently edit the token text)
    int encodedQuoteEnd   = 0;
    int startSearch       = 0;
    if (t != null &&
        (encodedQuoteEnd = t.indexOf(QUOTE_ENTITY)) >= 0) {
      StringBuffer buffer = new StringBuffer();
      // loop through the token, replacing encoded values for quotes
      // with the actual QUOTE_CHAR value (string)
      while (encodedQuoteEnd >= 0 && encodedQuoteEnd < t.length()) {
        buffer.append(t.substring(startSearch, encodedQuoteEnd));
        buffer.append(QUOTE);
        startSearch = encodedQuoteEnd + QUOTE_ENTITY.length();
        encodedQuoteEnd = t.indexOf(QUOTE_ENTITY, startSearch);
      }
      // pick up the remainder of the string
      if (encodedQuoteEnd < 0) {
        buffer.append(t.substring(startSearch));
      }
      t = new String(buffer);
    }

    return t;
    }

  /***************************************************************
  / Parse the next XML-ish tag found in the original String.
  <P>
  A slot with no value returns the same value as the slot attribute.
  <p>
  If no tags are found, null is returned;
  */

  public Dictionary parseNextTag() {


  Dictionary slots = null;
  String attr = null;
  String value = null;
  String token = null;

  try {
    // find the next tag (--- don't use token)
    while (!TAG_START.equals(_tokenizer.nextToken())) {
        // no-op;
    }

    // The tag name is the first slot and maps to itself, so <USER ID=x> gives USER=USER and ID=x.
    attr = _getNextDataToken();
    if (attr != null) {
      // An empty tag <> yields null, as for no tag.
      slots = new Hashtable();
    }
    // loop through the tag
    while (attr != null) {
      // if next token is =, get value;
      // otherwise, make value eq. to attr
      token = _tokenizer.nextToken();
      // '=' must follow the name directly; after a space the name becomes a valueless slot and the
      // value becomes a slot of its own.
      if (SLOT_VALUE_DELIMITER.equals(token)) {
        value = _getNextDataToken();
        if (value != null) {
          slots.put(attr, value);
        }
        value = null;
      } else {
        slots.put(attr, attr);
      }
      if (TAG_END.equals(token)) {
        attr = null;
      } else {
        attr = _getNextDataToken();
      }
    }
  }
  catch (java.util.NoSuchElementException e) {
     // Input ending before '>' discards the slots gathered so far.
     slots = null;
  }

  return slots;

 }

  /***************************************************************
  / Utility method to encode quotes as the &#34; entity so the
  / string can be used as a quoted attribute value.
  */

  public static String encodeQuotedHTML(String s)
    {
    StringBuffer buffer = new StringBuffer();
    int startSearch = 0;
    int i = 0;
    try {
      while (startSearch < s.length() &&
             (i = s.indexOf(QUOTE, startSearch)) >= 0) {
        buffer.append(s.substring(startSearch, i));
        buffer.append(QUOTE_ENTITY);
        startSearch = i +1;
      }
      // If the last character was a quote, i still points at it and the remainder is empty anyway.
      if (i < 0) {
          buffer.append(s.substring(startSearch));
      }
     // can get some pretty strange strings
     } catch (StringIndexOutOfBoundsException e) {}

    return buffer.toString();
    }

  /**
   * Start the tag definition.
   */

  public static String startXMLishTag(String name)
    {
    return new String(TAG_START)+name;
    }

  /**
   * Add the given attribute to the tag (no value).
   */

  public static String addAttributeToXMLishTag(String tag, String name)
    {
    return tag + SLOT_DELIMITER + name;
    }

  /**
   * Add the given attribute to the tag and set its value.
   */

  public static String addAttributeToXMLishTag(String tag,
                                               String name,
                                               String value)
    {
    // Only the value is quoted and encoded, so names must be single words without delimiters; e.g.
    // ("<USER","ID","a\"b") gives <USER ID="a&#34;b".
    return tag + SLOT_DELIMITER + name + SLOT_VALUE_DELIMITER +
           QUOTE + encodeQuotedHTML(value) + QUOTE;
    }

  /**
   * Finish the current tag definition.
   */

  public static String finishXMLishTag(String tag)
    {
    return tag+TAG_END;
    }
  }
