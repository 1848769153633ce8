// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * Something queued on the EventLoop. The loop calls processor().processEvent(this) on the
 * application's thread. Types: -1..-6 mouse (see MouseEvent), -11/-12 key down/up.
 */
public class Event implements Cloneable {
  protected long timeStamp;
  protected int type;
  protected EventProcessor processor;

  public Event() {
    this(System.currentTimeMillis());
  }

  public Event(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public int type() { return type; }
  public void setType(int type) { this.type = type; }
  public long timeStamp() { return timeStamp; }
  public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
  public EventProcessor processor() { return processor; }
  public void setProcessor(EventProcessor processor) { this.processor = processor; }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
