/*
 * A text field that turns Page Up/Up arrow into Shift+Tab and Page Down/Down arrow into Tab, and
 * passes other keys through only when its own filter or the shared default filter lets them. It
 * shows a tip below itself when it gets the "showTip" command, and the tip is closed on mouse down
 * and mouse exit. Under the SELECT_ALL policy, the click count makes only the first click after
 * the field is selected or loses focus select the whole text.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.ScreenUtils;

import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.TextField;
import netscape.application.View;

public class DingTextField extends TextField
{
	public static final int SELECT_NONE = 0;
	public static final int SELECT_ALL = 1;
	
	/**
	 * Defaults to SELECT_NONE, so clicks only place the caret unless SELECT_ALL is set.
	 */
	private int _singleClickSelectionPolicy = SELECT_NONE;
	private int _clickCount;    
	private String _tip;
	
	/**
	 * See superclass constructor for parameter
	 * descriptions.
	 */
	public DingTextField(int x, int y, int w, int h) 
	{
		super(x, y, w, h); 
	}

	/**
	 * Default constructor.
	 */
	public DingTextField() 
	{ 
		super(); 
	}

  public void setSingleClickSelectionPolicy(int policy)
  {
  	_singleClickSelectionPolicy = policy;
  }
     
  public int getSingleClickSelectionPolicy()
  {
  	return(_singleClickSelectionPolicy);
  }
     	
	/**
	 * @see #getClickCount
	 */
	protected void setClickCount(int clickCount)
	{
		_clickCount = clickCount;
	}
	
	/**
	 * @see #setClickCount
	 */
	protected void incrementClickCount()
	{
		++_clickCount;
	}
	
	/**
	 * @see #setClickCount
	 */
	protected int getClickCount()
	{
		return(_clickCount);
	}
    	
	public void keyDown(KeyEvent event)
	{
		// Page Up (1002) and Up arrow (1004) act as Shift+Tab.
		if (event.key == 1002 || event.key == 1004)
		{
			event.key = 9;
			event.modifiers |= 1;
			super.keyDown(event);
			return;
		}
			
		// Page Down (1003) and Down arrow (1005) act as Tab.
		if (event.key == 1003 || event.key == 1005)
		{
			event.key = 9;
			super.keyDown(event);
			return;
		}
			
		// With no filter of its own, the key reaches the superclass only if the default filter,
		// cast to DingTextFilter, accepts it; otherwise the key is silently dropped.
		if (filter() != null)
		{
			super.keyDown(event);
			return;
		}
		else if (((DingTextFilter) UnicodeTextFilter.defaultFilter).acceptsEvent(this, event, null))
		{
			super.keyDown(event);
			return;
		}
	}
	  
	public String getTip()
	{
		return(_tip);
	}
	
	public void setTip(String tip)
	{
		_tip = tip;			
	}

  private void _showTip()
  {
      // Only show the tip when the field is in a visible window
      // and is not being edited.
      if (rootView() == null || rootView().externalWindow() == null || !(rootView().externalWindow().isVisible()))
        return;
        
      if (isBeingEdited())
         return;
        
      // Display new tip, unless one is already showing.
      if (_tip != null && TextTip.isTipShowing() == false)
      {
        Point loc = null;
        try
        {
          // Asks for the absolute point at the field's bottom-left corner (0, height()) so the tip
          // appears just below it; a NullPointerException here leaves loc null, which cancels the
          // tip instead.
          loc = ScreenUtils.convertToAbsolute(0, height(), this);
        }
        catch (NullPointerException e)
        {
          loc = null;
        }
        
        if (loc != null)
        {
          TextTip.display(loc.x, loc.y, _tip);
        }
        else
        {
          _cancelTip();
        }
      }
    }

    private void _cancelTip()
    {
        TextTip.close();
    }
    
    
    public void performCommand(String command, Object argument)
    {
    	if (command.equals("showTip"))
    	{
    		_showTip();
    	}
    	else
    	{
    		super.performCommand(command, argument);
    	}
    }
    			
   	public boolean mouseDown(MouseEvent event)
   	{
   		 boolean retval;

        _cancelTip();		// Always cancel tool tip
       	retval = super.mouseDown(event);
        // The count is zero only on the first click after willBecomeSelected or stopFocus reset
        // it, so the whole text is selected once, and later clicks fall through to normal caret
        // placement.
        if (   getSingleClickSelectionPolicy() == SELECT_ALL
            && getClickCount() == 0)
        {
           selectText();
           incrementClickCount();
        }
        return retval;
    }
		    
	
    public void willBecomeSelected()
    {	
    	super.willBecomeSelected();
    	setClickCount(0);
    }
 
    public void stopFocus()
    {
    	super.stopFocus();
    	setClickCount(0);
    	// Leaving focus also ends any edit in progress, so the next focus starts clean with a zero
    	// click count.
    	cancelEditing();
    }
	
    public void mouseMoved(MouseEvent event)
    {
    	TextTip.startTimerForTarget(this);
    	super.mouseMoved(event);
    }   
    
    public void mouseEntered(MouseEvent event)
    {
    	TextTip.startTimerForTarget(this);
        super.mouseEntered(event);
    }

    public void mouseExited(MouseEvent event)
    {
        _cancelTip();
        super.mouseExited(event);
    }        
    
    
    public void setStringValue(String string)
    {
    	if (isBeingEdited())
    	{
    		// While editing, the buffer is replaced in place rather than through the superclass,
    		// and only when the text really differs; null becomes an empty string.
    		if (string == null)
    			string = "";
    			
    		if (!(stringValue().equals(string)))
    		{
    			replaceRangeWithString(new Range(0, charCount()), string);
    		}
    	}
    	else
    	{
    		super.setStringValue(string);
    	}
	}
}
