package welrovik.ding.chat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A test's view of the chat sessions of the user whose classes it runs in.
 */
public class ChatSessions {
  public static boolean exists(String sessionID) {
    return ChatEngine.sessionForID(sessionID) != null;
  }

  public static int peerCount(String sessionID) {
    ChatEngine engine = ChatEngine.sessionForID(sessionID);
    return engine == null ? -1 : engine.getPeers().size();
  }

  /** A line completed in the session window's input. */
  public static void type(String sessionID, String text) {
    BaseChatter chatter = ChatEngine.sessionForID(sessionID)._chatter;
    chatter.inputLineCompleted(chatter.getInput(), text);
  }

  /** The session's history, one entry per line or event. */
  public static String[] transcript(String sessionID) {
    List<String> lines = new ArrayList<String>();
    for (Enumeration e = ChatEngine.sessionForID(sessionID)._history.elements(); e.hasMoreElements(); ) {
      ChatEvent event = (ChatEvent) e.nextElement();
      if (event.getEventType() != ChatEvent.TEXT) {
        lines.add(event.toString());
        continue;
      }
      for (Enumeration l = event.getLines().elements(); l.hasMoreElements(); )
        lines.add(l.nextElement().toString());
    }
    return lines.toArray(new String[0]);
  }

  /** The user closes the session window. */
  public static void closeWindow(String sessionID) {
    ChatEngine.sessionForID(sessionID)._window.hide();
  }
}
