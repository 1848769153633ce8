// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * Paragraph layout of TextView text, stored under "ParagraphFormatKey": margins in pixels from
 * the view's edges, and the extra indent of a paragraph's first line.
 */
public class TextParagraphFormat implements Cloneable {
  int leftMargin = 3, rightMargin = 3, leftIndent = 0;

  public void setLeftMargin(int m) { leftMargin = m; }
  public int leftMargin() { return leftMargin; }
  public void setRightMargin(int m) { rightMargin = m; }
  public int rightMargin() { return rightMargin; }
  public void setLeftIndent(int i) { leftIndent = i; }
  public int leftIndent() { return leftIndent; }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
