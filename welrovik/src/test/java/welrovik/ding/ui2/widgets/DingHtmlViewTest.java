/*
 * Checks that a reply set into the HTML view opens with a bold header, is indented, and turns a
 * whodp URL in its text into a link. A mouse press on that link sends the add command to the
 * view's target.
 */
package welrovik.ding.ui2.widgets;

import static org.junit.Assert.*;

import java.util.Date;

import netscape.application.Font;
import netscape.application.MouseEvent;
import netscape.application.Target;
import netscape.application.TextParagraphFormat;
import org.junit.Test;

public class DingHtmlViewTest {
  /** A reply is headed in bold and indented; a whodp link in it goes to the target on a click. */
  @Test
  public void replyAndWhodpLink() {
    DingHtmlView view = new DingHtmlView(0, 0, 300, 200);
    final Object[] sent = new Object[2];
    view.setTarget(new Target() {
      public void performCommand(String command, Object data) {
        sent[0] = command;
        sent[1] = data;
      }
    });
    // The reply's text goes through textToHtml first, which is where the whodp URL becomes a link.
    view.setReply(new Date(), "Bob", DingHtmlView.textToHtml("add whodp://host/bob now"));

    // Index 0 is the start of the reply's header.
    assertTrue(((Font) view.attributesAtIndex(0).get("FontKey")).isBold());
    // Scans for the first character that carries a link attribute; link stays -1 if there is none.
    int link = -1;
    for (int i = 0; i < view.length() && link < 0; i++)
      if (view.attributesAtIndex(i).get("LinkKey") != null) link = i;
    assertEquals("whodp://host/bob", view.attributesAtIndex(link).get("LinkKey"));
    // A left margin of 10 is the indent the test expects for the reply's paragraphs.
    assertEquals(10, ((TextParagraphFormat) view.attributesAtIndex(link).get("ParagraphFormatKey")).leftMargin());

    // Probes the view on a 2-pixel grid for a point that maps to the link's first character and
    // presses there. Both loops stop as soon as the target has received a command, so only one
    // press is sent.
    for (int y = 0; y < 200 && sent[0] == null; y += 2)
      for (int x = 0; x < 300 && sent[0] == null; x += 2)
        if (view.indexForPoint(x, y) == link) view.mouseDown(new MouseEvent(0, -1, x, y, 0));
    // The command comes with the link's URL as its data.
    assertEquals(DingHtmlView.ADD_WHODP_CMD, sent[0]);
    assertEquals("whodp://host/bob", sent[1]);
  }
}
