/*
 * Adapts a foundation panel to a frameless window: the panel takes the window's size when built,
 * and later resize and graphics requests are passed to that window instead of being handled by the
 * panel.
 */
package welrovik.ding.ui2;

import java.awt.Graphics;

import netscape.application.FoundationPanel;
import netscape.application.RootView;

public class StubFoundationPanel
extends FoundationPanel
{
  FramelessExternalWindow _window;

  public StubFoundationPanel(FramelessExternalWindow window)
  { super(window.getBoundsRect().width, window.getBoundsRect().height);
    _window = window;

    resize(window.getBoundsRect().width,window.getBoundsRect().height);
  }

  public RootView getRootView()
  { return rootView();
  }

  public void setSize(int w, int h)
  { if(_window != null)
    { _window.setSize(w,h);
    }
  }

  public Graphics getGraphics()
  { return _window.getGraphics();
  }
}
