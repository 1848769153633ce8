// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import netscape.util.Hashtable;

/**
 * Handler of a custom HTML element in TextView.importHTMLInRange. The importer makes one instance
 * per element (by class name, see HTMLParsingRules), hands it the tag's attributes, inserts
 * prefix() before and suffix() after the element's contents and applies the attributes these
 * hooks return.
 */
public class TextViewHTMLContainer {
  private Hashtable attributes = new Hashtable();

  public TextViewHTMLContainer() {
  }

  void setAttributes(Hashtable h) {
    attributes = h;
  }

  /** The attributes written in the element's start tag, keyed by name as written. */
  public Hashtable attributes() {
    return attributes;
  }

  /** Text inserted before the contents; lastChar is the character before it, or 0 at the start. */
  public String prefix(Hashtable attributes, char lastChar) {
    return null;
  }

  public String suffix(Hashtable attributes, char lastChar) {
    return null;
  }

  /** Attributes for the prefix text, given the paragraph and character attributes in force. */
  public Hashtable attributesForPrefix(Hashtable paragraphAttributes, Hashtable charAttributes,
                                       TextView textView) {
    return null;
  }

  public Hashtable attributesForContents(Hashtable paragraphAttributes, Hashtable charAttributes,
                                         TextView textView) {
    return null;
  }
}
