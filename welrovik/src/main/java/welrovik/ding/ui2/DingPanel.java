/*
 * Wraps a FoundationPanel with a switch that freezes the panel when turned off: resizes and
 * reshapes are ignored, painting is skipped, and every AWT 1.0 style mouse, key and focus callback
 * reports the event as handled without passing it to the superclass. With the switch on, each
 * override simply delegates. The panel lays out with FlowLayout and applies its stored background
 * colour once its peer is created.
 */
package welrovik.ding.ui2;

import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;

import netscape.application.AWTCompatibility;
import netscape.application.Color;
import netscape.application.FoundationPanel;

public class DingPanel extends FoundationPanel {
    /**
     * Stored as an IFC colour and converted to an AWT colour only in _showBackgroundColor.
     */
    private Color _backgroundColor = Color.lightGray;
    private boolean _shouldProcessEvents = true;

    public DingPanel() {
        this.setLayout(new FlowLayout());
    }
    
    /**
     * Once super.addNotify has created the peer, the panel takes focus and pushes the stored
     * colour, which only takes effect while the panel is displayable.
     */
    public void addNotify() {
        super.addNotify();
        this.requestFocus();
        _showBackgroundColor();
    }

    /**
     * Only records the colour; it reaches the AWT background on the next _showBackgroundColor
     * call, such as the one in addNotify.
     */
    public void setBackgroundColor(Color color) {
        _backgroundColor = color;
    }

    public void _showBackgroundColor() {
        java.awt.Color color = AWTCompatibility.awtColorForColor(_backgroundColor);
        if (this.isDisplayable()) {
            this.setBackground(color);
        }
    }

    protected void setShouldProcessEvents(boolean shouldProcessEvents) {
        _shouldProcessEvents = shouldProcessEvents;
    }

    protected boolean getShouldProcessEvents() {
        return _shouldProcessEvents;
    }

    public void resize(int width, int height) {
        if (_shouldProcessEvents) {
            super.resize(width, height);
        }
    }

    public void reshape(int x, int y, int width, int height) {
        if (_shouldProcessEvents) {
            super.reshape(x, y, width, height);
        }
    }

    /**
     * Calls paint directly instead of the AWT default update, which first clears the area with the
     * background colour.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (_shouldProcessEvents) {
            super.paint(g);
        }
    }

    public boolean mouseDown(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseDown(event, x, y);
        }
        // Returning true while disabled marks the event as handled, so under the AWT 1.0 event
        // model it is not passed on to the parent container; the other handlers below follow the
        // same rule.
        return true;
    }

    public boolean mouseDrag(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseDrag(event, x, y);
        }
        return true;
    }

    public boolean mouseUp(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseUp(event, x, y);
        }
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseEnter(event, x, y);
        }
        return true;
    }

    public boolean mouseMove(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseMove(event, x, y);
        }
        return true;
    }

    public boolean mouseExit(Event event, int x, int y) {
        if (_shouldProcessEvents) {
            return super.mouseExit(event, x, y);
        }
        return true;
    }

    public boolean keyDown(Event event, int key) {
        if (_shouldProcessEvents) {
            return super.keyDown(event, key);
        }
        return true;
    }

    public boolean keyUp(Event event, int key) {
        if (_shouldProcessEvents) {
            return super.keyUp(event, key);
        }
        return true;
    }

    public synchronized boolean lostFocus(Event event, Object what) {
        if (_shouldProcessEvents) {
            return super.lostFocus(event, what);
        }
        return true;
    }

    public boolean gotFocus(Event event, Object what) {
        if (_shouldProcessEvents) {
            return super.gotFocus(event, what);
        }
        return true;
    }
}
