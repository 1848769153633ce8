package welrovik.ding.chat;

/**
The owner of a <code>ChatHistory</code>, which prints its events.
*/
public interface
ChatHistoryOwner
{

public void
print(
	ChatEvent	event );

public void
historyChanged(
	ChatHistory	history );

}
