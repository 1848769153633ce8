/*
 * Popup menu whose items show a checkmark when selected, in either single-select or
 * multiple-select style. In single-select, _selection is the index of the checked item; in
 * multiple-select, it is a bit mask with bit i standing for item i. setSelection rewrites the
 * state of every DynamicPopupMenuItem from _selection, and itemSelected feeds each click into it.
 */
package welrovik.ding.ui2;

import com.objectspace.jgl.Array;

import netscape.application.MouseEvent;

public class OptionMenu extends PopupMenu {
    
    public static final int SINGLE_SELECT = 0;
    public static final int MULTIPLE_SELECT = 1;
    private int _style = SINGLE_SELECT;
     
    public static final String OFF = "OFF";
    public static final String ON = "ON";
    public static final int NOT_SELECTED = 1;
    public static final int SELECTED = 0;
     
    private DynamicBitmap _checkmarkIcon = DynamicBitmap.bitmapNamed("style/checkmark.gif");
    private long _selection;

	

    public OptionMenu(String title) {
	this(title, null);
    }
    
    public OptionMenu(PopupMenu parent) {
	this("", parent);
    }

    public OptionMenu() {
	this("", null);
    }

    public OptionMenu(String title, PopupMenu parent) {
	super(title, parent);
	setSelection(0);
    }

    public int getStyle() {
	return _style;
    }
    
    /**
     * Values outside SINGLE_SELECT..MULTIPLE_SELECT are ignored. Set the style before adding
     * items, because add picks the item form from it.
     */
    public void setStyle(int style) {
	if (style >= SINGLE_SELECT && style <= MULTIPLE_SELECT) 
	    _style = style;
    }

    public void add(String label) {
	
	DynamicBitmap[] iconArray = {_checkmarkIcon, null};
	String[] onOffArray = {label, label};
	
	if (_style == SINGLE_SELECT)
	    new DynamicPopupMenuItem(this, 2,
				     new Array(iconArray), new Array(onOffArray));
	else {
	    String[] OnOffHArray = {(label + "=" + ON), (label + "=" + OFF)};
	
	    new DynamicPopupMenuItem(this, 2,
				     new Array(iconArray), new Array(onOffArray), new Array(OnOffHArray));
	}
	// The current selection is reapplied so the new item gets its state; in multiple-select,
	// XORing in 0 leaves the mask unchanged.
	setSelection(_style == SINGLE_SELECT ? _selection : 0);

    }
    
    protected synchronized void itemSelected(MouseEvent mEvent) {
	if (getHighlightedItem() != null){
	    int index = getHighlightedItemIndex();
	    getHighlightedItem().mouseClick(mEvent);
	    setSelection(_style == SINGLE_SELECT ? index : (long) (1 << index));
	    
	}
    }


    public void setSelection(long selection) {
	Array items = getItems();
	
	if (_style == SINGLE_SELECT) {
	    _selection = selection;
	    for (int i=0; i<items.size(); i++) {
		Object item = items.at(i);
		if (item instanceof DynamicPopupMenuItem) 
		    ((DynamicPopupMenuItem)item).setState(i == _selection 
							  ? SELECTED:NOT_SELECTED);
	    }
	} else {
	    // In multiple-select the argument is XORed in, toggling its bits. For example, with mask
	    // 0b101, setSelection(0b100) leaves 0b001 and unchecks item 2.
	    _selection = _selection ^ selection;
	    for (int i=0; i<items.size(); i++) {
		long index = 1 << i;
		Object item = items.at(i);
		if (item instanceof DynamicPopupMenuItem) 
		    ((DynamicPopupMenuItem)item).setState((_selection & index)!= 0 
							  ? SELECTED:NOT_SELECTED);
	    }
	}
    }

    public long getSelection() {
	return _selection;
    }
}
