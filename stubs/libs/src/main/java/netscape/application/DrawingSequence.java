// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * An animation: between start() and stop() it advances a frame every frameRate milliseconds (on
 * the event loop thread) and tells its owner. Playback mode 0 plays once, 1 loops.
 */
public class DrawingSequence extends Image {
  public static final int FORWARD = 0;
  public static final int FORWARD_LOOP = 1;

  private DrawingSequenceOwner _owner;
  private int _frameRate = 100, _playbackMode = FORWARD, _currentFrame;
  private boolean _resetOnStop;
  private Timer _timer;

  private final Target _ticker = new Target() {
    public void performCommand(String command, Object data) { nextFrame(); }
  };

  public DrawingSequence() { }

  public void setOwner(DrawingSequenceOwner owner) { _owner = owner; }
  public DrawingSequenceOwner owner() { return _owner; }

  /** Milliseconds per frame. */
  public void setFrameRate(int millis) {
    _frameRate = millis;
    if (_timer != null) _timer.setDelay(millis);
  }

  public int frameRate() { return _frameRate; }
  public void setPlaybackMode(int mode) { _playbackMode = mode; }
  public int playbackMode() { return _playbackMode; }
  public void setResetOnStop(boolean flag) { _resetOnStop = flag; }
  public boolean doesResetOnStop() { return _resetOnStop; }

  /** The number of frames; subclasses that have frames override it. */
  public int frameCount() { return 0; }
  public int currentFrameNumber() { return _currentFrame; }

  public void setCurrentFrameNumber(int frame) {
    _currentFrame = frame;
  }

  public synchronized void start() {
    if (_timer == null) _timer = new Timer(_ticker, "nextFrame", _frameRate);
    _timer.start();
  }

  public synchronized void stop() {
    if (_timer != null) _timer.stop();
    if (_resetOnStop) reset();
  }

  public synchronized boolean isAnimating() { return _timer != null && _timer.isRunning(); }

  /** Goes back to the first frame. */
  public void reset() {
    _currentFrame = 0;
  }

  private void nextFrame() {
    int count = frameCount();
    boolean done = false;
    if (_currentFrame + 1 < count) {
      _currentFrame++;
    } else if (_playbackMode == FORWARD) {
      done = true;
    } else {
      _currentFrame = 0;
    }
    if (done) {
      if (_timer != null) _timer.stop();
      if (_owner != null) _owner.drawingSequenceCompleted(this);
    } else if (_owner != null) {
      _owner.drawingSequenceFrameChanged(this);
    }
  }

  public int width() { return 0; }
  public int height() { return 0; }
  public void drawAt(Graphics g, int x, int y) { }
}
