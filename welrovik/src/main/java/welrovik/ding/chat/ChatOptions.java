package welrovik.ding.chat;

/**
The settings of one chat session.
*/
public class
ChatOptions
{

/**
The style of chat window the session opens; see <code>BaseChatter</code>.
*/
public String
	style = BaseChatter.CHAT_STYLE;

}
