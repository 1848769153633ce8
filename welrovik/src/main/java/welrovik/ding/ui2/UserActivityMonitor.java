package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

/**
* Watches whether the user is idle and informs watchers of the resulting
* online status through the "state" attribute.  Its values are:
*
*   <ul>
*     <li>"available" -- User is active.
*     <li>"busy" -- User has been idle for at least the busy timeout.
*     <li>"offline" -- User has been idle for at least the offline timeout.
*   </ul>
*/
public class
UserActivityMonitor
extends Watchable
implements Runnable, WatcherI
{ public static final String AVAILABLE = "available";
  public static final String BUSY = "busy";
  public static final String OFFLINE = "offline";

  public static final String STATE = "state";

  /**
   * -1 is below any non-negative timeout, so a user who is not idle always maps to the available
   * branch.
   */
  public static final int NOT_IDLE = -1;
  public static final int DEFAULT_BUSY_TIMEOUT = 20;
  public static final int DEFAULT_OFFLINE_TIMEOUT = 7200;  // 2 hours

  private static final int MESSAGE_BYTES = 10;
  /**
   * _revertState is the state the user chose. _systemState is what idle sensing last computed.
   * Watchers hear a combination of the two.
   */
  private String _revertState = AVAILABLE;
  private String _systemState = AVAILABLE;
  private int _busyTimeout = DEFAULT_BUSY_TIMEOUT;
  private int _offlineTimeout = DEFAULT_OFFLINE_TIMEOUT;
  private MainWindow _app;
  private Thread _thread;
  private boolean _enabled = false;

  private final static int CONNECTION_TIMEOUT = 50000;


  /**
   * Create a new monitor.
   * @param app The application whose state is being monitored.
   * @param busyTimeout Number of idle seconds until user is judged "busy".
   * @param offlineTimeout Number of idle seconds until user is judged offline.
   */
  public
  UserActivityMonitor(MainWindow app, int busyTimeout, int offlineTimeout)
  { _app = app;
    _busyTimeout = busyTimeout;
    _offlineTimeout = offlineTimeout;
    // Sensing is enabled only when the preference is on and the platform supports it.
    setEnabled(DingPrefs.idleSensing() && PlatformUtils.isIdleSensingSupported());
    watch(DingPrefs.getDingPrefs());
    _thread = new Thread(this, getClass().getName() + " Thread");
    // A daemon thread, so the polling loop never keeps the JVM alive.
    _thread.setDaemon(true);
    // The most recently constructed monitor becomes the default instance.
    _defaultInstance = this;
  }

  private static UserActivityMonitor _defaultInstance = null;

  /**
   * Create a new monitor with the timeout values from the currently bound preferences object.
   * @param app Application whose state is being monitored.
   */
  public
  UserActivityMonitor(MainWindow app)
  { this(app, DingPrefs.busyTimeout(), DingPrefs.offlineTimeout());
  }

  /**
   * Start the thread.  If monitoring is not enabled, don't bother.
   */
  public void
  start()
  { if(!isEnabled())
      return;
    // Checking isAlive first avoids IllegalThreadStateException from starting the same thread
    // twice.
    if(!_thread.isAlive())
    { if(Debug.on)
        Debug.debugln("Starting idle sensor.");
      _thread.start();
    }
  }

  /**
   * @return true if monitoring is both enabled AND running.
   */
  public boolean
  isRunning()
  { if(!isEnabled())
      return false;
    if(_thread.isAlive())
      return true;
    return false;
  }

  public static UserActivityMonitor
  defaultUserActivityMonitor()
  { return _defaultInstance;
  }

  /**
   * Determine whether idle sensing is switched on.
   */
  public synchronized boolean
  isEnabled()
  { return _enabled;
  }

  /**
   * Control whether idle sensing is on or off.
   */
  public synchronized void
  setEnabled(boolean state)
  { _enabled = state;
  }

  /**
   * @return Timeout until "busy" state assumed.
   */
  public synchronized int
  getBusyTimeout()
  { return _busyTimeout;
  }

  /**
   * Set new timeout for assuming "busy" state.
   */
  public synchronized void
  setBusyTimeout(int busyTimeout)
  { _busyTimeout = busyTimeout;
  }

  /**
   * @return Timeout until "offline" state assumed.
   */
  public synchronized int
  getOfflineTimeout()
  { return _offlineTimeout;
  }

  /**
   * Set new timeout for assuming "offline" state.
   */
  public synchronized void
  setOfflineTimeout(int offlineTimeout)
  { _offlineTimeout = offlineTimeout;
  }

  /**
   * Set the state that monitor will try to reflect back to the user
   * when user activity is detected.  For example, if user was set to Busy
   * by idle detection, and then physical client activity is detected,
   * the monitor will set user online if revertState is set to "available".
   */
  public synchronized void
  setRevertState(String state)
  { if((state.equals(AVAILABLE)) ||
       (state.equals(BUSY)) ||
       (state.equals(OFFLINE)))
      _revertState = state;
  }

  /**
   * Get the state that monitor will attempt to restore
   * the user to upon detecting client activity.
   */
  public synchronized String
  getRevertState()
  { return _revertState;
  }

  /**
   * Watchers are informed only when the computed state changes, and never with a state more
   * available than the revert state. For example, with revert BUSY, returning from idle reports
   * BUSY; with revert OFFLINE, nothing is ever reported.
   */
  private
  synchronized void
  _doTransition(int idleSeconds)
  { if(!isEnabled())
      return;
    // Offline is tested first, so idle time past both timeouts goes straight to offline. If the
    // offline timeout is smaller than the busy one, busy is never reached.
    if(idleSeconds >= _offlineTimeout)
    { if(!_systemState.equals(OFFLINE))
      { _systemState = OFFLINE;
        if(_revertState.equals(OFFLINE))
          return;
        inform(STATE, OFFLINE);
      }
    }
    else if (idleSeconds >= _busyTimeout)
    { if(_systemState.equals(AVAILABLE))
      { _systemState = BUSY;
        // Busy is entered only from available. It is announced only if the user chose available,
        // because a busy or offline choice already covers it.
        if(_revertState.equals(AVAILABLE))
          inform(STATE, BUSY);
      }
    }
    else
    { if(!_systemState.equals(AVAILABLE))
      { _systemState = AVAILABLE;
        if(_revertState.equals(AVAILABLE))
          inform(STATE, AVAILABLE);
        else if(_revertState.equals(BUSY))
          inform(STATE, BUSY);
      }
    }
  }

  public void
  run()
  { int idle = NOT_IDLE;
    // Idle time counts from the first poll that sees the user idle. With a 20 s busy timeout and 3
    // s polls, busy is reported on the poll at 21 s.
    long idleStart = -1;
    while(true)
    { if(PlatformUtils.isUserIdle())
      { if(idle == NOT_IDLE)
          idleStart = System.currentTimeMillis();
        idle = (int) ((System.currentTimeMillis() - idleStart) / 1000L);
      }
      else
      { idle = NOT_IDLE;
        idleStart = -1;
      }
      _doTransition(idle);
      // Polls every 3 seconds. An interrupt is only logged and does not end the loop.
      try
      { Thread.sleep(3 * 1000L);
      }
      catch(Exception e)
      { if(Debug.on)
          Debug.debugln("Exception: " + e);
      }
    }
  }

  /**
   * Stub; only logs a debug message.
   */
  public void
  notice(WatchableI notee)
  { if(Debug.on)
      Debug.debugln("Stub method UserActivityMonitor.notice called.");
  }

  /**
   * Stub; delegates to notice(WatchableI).
   */
  public void
  notice(WatchableI notee, String noticeName)
  { notice(notee);
  }

  /**
   * Keeps the enabled flag and timeouts in step with the preferences. Disabling does not stop the
   * thread: _doTransition simply returns early. Re-enabling starts the thread if it has not
   * started yet.
   */
  public void
  notice(WatchableI notee, String noticeName, Object info)
  { if(notee == DingPrefs.getDingPrefs())
    { boolean sensing = DingPrefs.idleSensing() && PlatformUtils.isIdleSensingSupported();
      if(isEnabled() != sensing)
      { setEnabled(sensing);
        start();
      }
      if(getBusyTimeout() != DingPrefs.busyTimeout())
        setBusyTimeout(DingPrefs.busyTimeout());
      if(getOfflineTimeout() != DingPrefs.offlineTimeout())
        setOfflineTimeout(DingPrefs.offlineTimeout());
    }
  }

  public void
  wiseNotice(WatchableI notee, String noticeName, Object info)
  { notice(notee, noticeName);
  }

  /**
   * Helper to register this object as a watcher
   * of the specified watchable object (that should
   * implement WatchableI).
   */
  public void
  watch(WatchableI someWatchable)
  { someWatchable.addWatcher(this);
  }

  /**
   * Helper to unregister this object as a watcher of
   * an object.
   */
  public void
  ignore(WatchableI someWatchable)
  { someWatchable.removeWatcher(this);
  }
}
