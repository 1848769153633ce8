/*
 * Popup menu item that cycles through a fixed number of states, each with an icon, label and
 * command taken from parallel arrays at the same index. It starts by showing state 0, and by
 * default each click advances to the next state, wrapping back to 0. Its minimum width reserves
 * room for the widest label across all states, so switching never needs more space.
 */
package welrovik.ding.ui2;

import com.objectspace.jgl.Array;

import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.MouseEvent;
import netscape.application.Size;

public class DynamicPopupMenuItem
    extends welrovik.ding.ui2.PopupMenuItem
{
    private Array _icons;
    private Array _labels;
    private Array _commands;
    private int _numberOfStates;
    /**
     * Starts at 0, matching the entries passed to super.
     */
    private int _state;
    private boolean _autoSwitch = true;

    public DynamicPopupMenuItem(PopupMenu menu, int numberOfStates, 
                                Array imageArray,
                                Array stringArray,
                                Array commandArray)
    {
        super(menu, (DynamicBitmap)imageArray.at(0),
              (String)stringArray.at(0),
              (String)commandArray.at(0));
        _icons = imageArray;
        _labels = stringArray;
        _commands = commandArray;
        _numberOfStates = numberOfStates;
    }

    public DynamicPopupMenuItem(PopupMenu menu, int numberOfStates, 
                                Array imageArray, Array stringArray)
    {
        // Labels double as the commands.
        this(menu, numberOfStates, imageArray, stringArray, stringArray);
    }

    public Size minimumSize() 
    {
	int w = 10;
	int h = 4;

	if (getIcon() != null) {
	    w += ICON_SIZE.width;
	    h += ICON_SIZE.height;
	}

	if (getLabel() != null) {
	    Font font = getParent() != null ? getParent().getFont() : 
		Font.defaultFont();
	    FontMetrics metrics = font.fontMetrics();
	    int labelHeight = 4 + metrics.height();
	    if (labelHeight > h) {
		h = labelHeight;
	    }
            int maxw = 0;
            for (int i = 0; i < _numberOfStates; i++) {
                // Example: label widths of 40 and 62 pixels give maxw 67, so w becomes 10, plus
                // the icon width if there is an icon, plus 67.
                int labelw = 5 + metrics.stringWidth((String)_labels.at(i));
                if (labelw > maxw) maxw = labelw;
            }
	    w += maxw;
	}
	return new Size(w, h);
    }

    public int getState()
    {
        return _state;
    }

    public boolean getAutoSwitch()
    {
        return _autoSwitch;
    }

    public void setAutoSwitch(boolean switchP)
    {
        _autoSwitch = switchP;
    }

    public void setState(int i)
    {
        // Out-of-range values are ignored; every array needs at least _numberOfStates entries.
        if (i >= 0 && i < _numberOfStates) {
            _state = i;
            setIcon((DynamicBitmap)_icons.at(_state));
            setLabel((String)_labels.at(_state));
            setCommand((String)_commands.at(_state));
        }
    }

    protected void mouseClick(MouseEvent event)
    {
        super.mouseClick(event);
        
        if (getAutoSwitch()) {
            // Example: with 3 states, state 2 wraps to 0.
            setState((_state + 1) % _numberOfStates);
        }
    }

    public boolean isNamed(String name)
    {
        // Any state's command or label counts, not only the current one.
        for (int i = 0; i < _numberOfStates; i++) {
            if (((String)_commands.at(i)).equals(name)) {
                return true;
            } else if (((String)_labels.at(i)).equals(name)) {
                return true;
            }
        }
        return false;
    }


}
