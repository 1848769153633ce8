package welrovik.ding.ui2.widgets;

import netscape.application.Application;
import netscape.application.Event;
import netscape.application.EventProcessor;
import netscape.application.Rect;
import netscape.application.View;

/**
 * This class insures that RootView dirtying and redrawing happens only
 * once per round of any given event-handling operation (for instance,
 * between mouseDown and mouseUp).  That is, redraws are grouped together
 * at the end of an event processing round, for better efficiency and
 * to avoid race conditions.
 *
 * @see netscape.application.RootView
 */

public class ViewRedrawer extends Event implements EventProcessor 
{

    /**
     * Event type set on every redrawer event.
     */
    public static final int EVENT_TYPE = Integer.MAX_VALUE;

    private View _view;
    private Rect _drawRect;
    private boolean _fired = false;

    public ViewRedrawer(View view) 
    {
        _view = view;
        // The event is its own processor, so the event loop hands it back to processEvent.
        super.setProcessor(this);
        super.setType(EVENT_TYPE);
    }

    public void redraw() 
    {
	this.redraw(null);
    }

    // Attempt to allow for whole-view and partial-view redraws

    public synchronized void redraw(Rect rect) 
    {
        if (rect != null) {
            if (_drawRect == null) {
                if (_fired == false) {
                    // Copied so later changes to the caller's rect do not move the pending area.
                    _drawRect = new Rect(rect);
                }
            } else {
                _drawRect.unionWith(rect);
            }
        } else {
            _drawRect = null;
        }

        if (_fired == true) return;

        _view.addDirtyRect(rect);
        Application.application().eventLoop().addEvent(this);
        _fired = true;
    }

    protected void redrawNow() 
    {
        _view.draw(_drawRect);
        _view.setDirty(false);
    }

    public synchronized void processEvent(Event e) 
    {
        if (_view.isDirty() && _view.canDraw()) {
            redrawNow();
        }
        // Reset even when nothing was drawn, so the next redraw call queues a new event.
        _fired = false;
        _drawRect = null;
    }

    public boolean equals(Object obj) 
    {
        // Equal when both redrawers share the same view.
        if ((obj != null) && (obj instanceof ViewRedrawer) &&
            ((ViewRedrawer)obj)._view == this._view) return true;
        return false;
    }

}
