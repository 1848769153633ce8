package welrovik.ding.ui2.widgets;

import netscape.application.Target;
import netscape.application.Timer;
import netscape.application.View;

/**
 * Redraws a view each time its timer goes off. The timer is created stopped, so nothing is redrawn
 * until start() is called.
 */
public class TimedRedrawer extends ViewRedrawer implements Target {
 	
  // Command for the periodic timer event.
  //
  private static final String CMD = "fire";

  // The object that manages the periodic timer.
  //
  private Timer _timer;

 	
  // Constructor.  Creates a redrawer that redraws the given view at a period
  // specified by VAL.
  //
  public TimedRedrawer(View view, int val) {
    super(view);
    // val is the timer delay in milliseconds; setInterval changes it later.
    _timer = new Timer(this, CMD, val);
  }
  
  
  // Starts the timer managed by this object.
  //
  public void start() {
    _timer.start();
  }


  // Stops the timer managed by this object.  When the timer is stopped, no
  // more redraws will occur as a result of the timer.
  //
  public void stop() {
    _timer.stop();
  }


  // Returns true if the timer managed by this object is currently running, and
  // false otherwise.
  //
  public boolean isRunning() {
    return _timer.isRunning();
  }

 	
  // Sets the time interval of the timer managed by this object.
  //
  public void setInterval(int val) {
    _timer.setDelay(val);
  }


  // Returns the time interval of the timer managed by this object.
  //
  public int getInterval() {
    return _timer.delay();
  }


  // Returns the time stamp of the timer managed by this object.
  //
  public long getTimeStamp() {
    return _timer.timeStamp();
  }
   

  // Performs the specified command CMD with the arbitrary argument ARG.  This
  // method is automatically invoked by the timer managed by this object when
  // it goes off.
  //
  public void performCommand(String cmd, Object arg) {
    // Compares by reference, so only the CMD string instance given to the timer matches.
    if (cmd == CMD) redrawNow();
  }
}
