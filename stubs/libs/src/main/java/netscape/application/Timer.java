// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends target.performCommand(command, data) every delay milliseconds (once, if setRepeats(false))
 * until stop(). The command runs on the application's event loop thread; the very String given is
 * passed on. A firing that is still queued is not queued again.
 */
public class Timer {
  private static ScheduledThreadPoolExecutor _clock;

  private Target _target;
  private String _command;
  private Object _data;
  private int _delay, _initialDelay;
  private boolean _repeats = true, _running, _queued;
  private long _timeStamp;
  private ScheduledFuture<?> _future;

  private final EventProcessor _fire = new EventProcessor() {
    public void processEvent(Event event) { fire(event); }
  };

  public Timer(Target target, String command, int delay) {
    _target = target;
    _command = command;
    _delay = delay;
    _initialDelay = delay;
  }

  private static synchronized ScheduledThreadPoolExecutor clock() {
    if (_clock == null) {
      _clock = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "Timer");
          t.setDaemon(true);
          return t;
        }
      });
    }
    return _clock;
  }

  public synchronized void start() {
    if (_running) return;
    _running = true;
    schedule(_initialDelay);
  }

  public synchronized void stop() {
    _running = false;
    if (_future != null) _future.cancel(false);
    _future = null;
  }

  private void schedule(int delay) {
    if (_future != null) _future.cancel(false);
    _future = clock().schedule(new Runnable() {
      public void run() { tick(); }
    }, Math.max(delay, 0), TimeUnit.MILLISECONDS);
  }

  private void tick() {
    Event e;
    synchronized (this) {
      if (!_running) return;
      if (_repeats) schedule(_delay);
      if (_queued) return;
      _queued = true;
      e = new Event();
      e.setProcessor(_fire);
    }
    Application app = Application.application();
    if (app != null) app.eventLoop().addEvent(e);
    else fire(e);
  }

  private void fire(Event e) {
    Target target;
    synchronized (this) {
      _queued = false;
      if (!_running) return;
      _timeStamp = e.timeStamp();
      if (!_repeats) _running = false;
      target = _target;
    }
    if (target != null) target.performCommand(_command, _data);
  }

  public synchronized boolean isRunning() { return _running; }

  public synchronized void setDelay(int delay) {
    _delay = delay;
    if (_running) schedule(delay);
  }

  public int delay() { return _delay; }
  public void setInitialDelay(int delay) { _initialDelay = delay; }
  public int initialDelay() { return _initialDelay; }
  public void setRepeats(boolean flag) { _repeats = flag; }
  public boolean repeats() { return _repeats; }
  /** When the last firing was queued. */
  public synchronized long timeStamp() { return _timeStamp; }
  public Target target() { return _target; }
  public void setTarget(Target target) { _target = target; }
  public String command() { return _command; }
  public void setCommand(String command) { _command = command; }
  public Object data() { return _data; }
  public void setData(Object data) { _data = data; }
}
