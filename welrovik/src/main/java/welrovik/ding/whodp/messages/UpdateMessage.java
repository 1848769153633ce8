package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

/**
 * UPD: a change (RepliDeltaData) or a whole state (DictDumpData), from a publisher to its
 * subscriber or from an assuming client to the host of its identity.
 */
public class UpdateMessage extends InSessionMessage {

  public String methodTag() {
    return "UPD";
  }

  public void dispatchTo(WhoDPMessageHandler handler) {
    handler.updateMessage(this);
  }

}
