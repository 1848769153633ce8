/*
 * Tree node showing a buddy's current "doing" text, with a fixed image and with font and color
 * read from preferences on each call. The text is offered as a tooltip only when present. The node
 * hides when the doing style preference is "vdhide" or when there is no doing text.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;
import welrovik.ding.whodp.entities.VizCard;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Image;

/**
Doing message who node in the buddy tree

*/

public class DoingNode extends VizCardNode {
    
    final static public Object NODE_TYPE = "DOING_NODE";

    public DoingNode(TreeView tree, VizCard card) {
        this(tree);
        setCard(card);
    }

    public DoingNode(TreeView tree) {
        super(tree);
    }

    public String getTip() {
        return (hasDoing()) ? doing() : null ;
    }
    
    public String getText() {
        return doing();
    }
    
    public Image getImage() {
        return Bitmap.bitmapNamed("style/doing.gif");
    }

    public Image getAltImage() {
        return getImage();
    }

    public Font getFont() {
        return Font.fontNamed(DingPrefs.doingFont());
    }

    public Color getColor() {
        return new Color(DingPrefs.doingColor());
    }

    public boolean isVisible() {
        // The preference check comes first, so "vdhide" hides nodes even when they have text.
        if (DingPrefs.doingStyle().equals("vdhide")) return false;
        return hasDoing();
    }
    
    public Object nodeType() {
        return NODE_TYPE;
    }
    
    public void notice(WatchableI obj, String aspect, Object info)
    {
        // Presence info changes only matter when they concern "doing".
        if (aspect == "prezInfoChange" && !info.equals("doing")) {
            return;
        }
        // Other aspects, and presence changes whose info is "doing", reach the superclass.
        super.notice(obj, aspect, info);
    }
}
