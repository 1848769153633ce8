// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.util.ArrayList;
import netscape.util.Vector;

/**
 * The application: run() calls init() and then processes the EventLoop on the calling thread until
 * stopRunning(). Events from AWT, timers and other threads are queued and handled on that thread.
 */
public class Application implements Target, EventProcessor {
  private static Application _application;

  private final EventLoop _eventLoop = new EventLoop();
  private final Vector _externalWindows = new Vector();
  private final Vector _rootViews = new Vector();
  private RootView _mainRootView;
  private volatile boolean _running;
  private volatile Thread _eventThread;
  private final ArrayList<View> _modalViews = new ArrayList<View>();
  private final ArrayList<Integer> _modalSerials = new ArrayList<Integer>();

  private static final EventProcessor _nothing = new EventProcessor() {
    public void processEvent(Event event) { }
  };

  /** Runs a Target's command when taken from the queue, then releases a waiting caller. */
  private static class CommandEvent extends Event implements EventProcessor {
    final Target target;
    final String command;
    final Object data;
    boolean done;

    CommandEvent(Target target, String command, Object data) {
      this.target = target;
      this.command = command;
      this.data = data;
      setProcessor(this);
    }

    public void processEvent(Event event) {
      try {
        target.performCommand(command, data);
      } finally {
        synchronized (this) {
          done = true;
          notifyAll();
        }
      }
    }
  }

  public Application() {
    _application = this;
  }

  public static Application application() { return _application; }

  public EventLoop eventLoop() { return _eventLoop; }

  /** The windows currently shown. */
  public Vector externalWindows() { return _externalWindows; }

  /** The root views of the windows currently shown. */
  public Vector rootViews() { return _rootViews; }

  public RootView mainRootView() { return _mainRootView; }

  public void setMainRootView(RootView rootView) {
    _mainRootView = rootView;
    if (rootView != null) _rootViews.addElementIfAbsent(rootView);
  }

  /** Called by run() before the first event. */
  public void init() { }

  public void run() {
    _eventThread = Thread.currentThread();
    _running = true;
    init();
    while (_running) {
      Event event = _eventLoop.getNextEvent();
      try {
        _eventLoop.processEvent(event);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  public void stopRunning() {
    _running = false;
    wakeUp();
  }

  public boolean isRunning() { return _running; }

  /** True on the thread that runs the event loop (or on any thread before run()). */
  boolean isEventThread() {
    Thread t = _eventThread;
    return t == null || t == Thread.currentThread();
  }

  /** Makes a blocked getNextEvent() return. */
  void wakeUp() {
    Event e = new Event();
    e.setProcessor(_nothing);
    _eventLoop.addEvent(e);
  }

  /** Called before every event is dispatched; it may change the event's processor. */
  public void willProcessEvent(Event event) { }

  /** Called after every event; redraws the dirty views. */
  public void didProcessEvent(Event event) {
    drawAllDirtyViews();
  }

  /** Events redirected to the application are dropped. */
  public void processEvent(Event event) { }

  public void performCommand(String command, Object data) { }

  /** Queues target.performCommand(command, data) to run on the event loop thread. */
  public void performCommandLater(Target target, String command, Object data) {
    _eventLoop.addEvent(new CommandEvent(target, command, data));
  }

  /** Runs target.performCommand(command, data) on the event loop thread and waits for it. */
  public void performCommandAndWait(Target target, String command, Object data) {
    if (isEventThread()) {
      target.performCommand(command, data);
      return;
    }
    CommandEvent e = new CommandEvent(target, command, data);
    _eventLoop.addEvent(e);
    synchronized (e) {
      while (!e.done) {
        try {
          e.wait();
        } catch (InterruptedException ex) {
          return;
        }
      }
    }
  }

  /** Until the matching end, mouse and key events reach only view and windows shown after this call. */
  public synchronized void beginModalSessionForView(View view) {
    _modalViews.add(view);
    _modalSerials.add(Integer.valueOf(ExternalWindow.showCount()));
  }

  public synchronized void endModalSessionForView(View view) {
    int i = _modalViews.lastIndexOf(view);
    if (i < 0) return;
    _modalViews.remove(i);
    _modalSerials.remove(i);
  }

  synchronized View modalView() {
    return _modalViews.isEmpty() ? null : _modalViews.get(_modalViews.size() - 1);
  }

  synchronized int modalSerial() {
    return _modalSerials.isEmpty() ? 0 : _modalSerials.get(_modalSerials.size() - 1).intValue();
  }

  public void drawAllDirtyViews() {
    RootView.drawAllDirtyRoots();
  }
}
