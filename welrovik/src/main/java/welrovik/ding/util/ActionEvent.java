package welrovik.ding.util;

import welrovik.util.Debug;

import netscape.application.Event;
import netscape.application.EventProcessor;

/**
 * Carries a QueuedAction into the IFC event loop, so that it runs on the
 * UI thread.  The event is its own processor.
 */
public class ActionEvent extends Event implements EventProcessor {
	QueuedAction _action;

	public ActionEvent(QueuedAction action) {
		_action = action;
		super.setProcessor(this);
	}

	public void processEvent(Event e) {
		if (_action.cancelled()) return;
		try {
			_action.doIt();
		} catch (RuntimeException ex) {
			if (Debug.on) Debug.printException(ex, true);
		}
	}
}
