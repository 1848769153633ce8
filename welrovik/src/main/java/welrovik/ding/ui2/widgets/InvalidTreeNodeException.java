package welrovik.ding.ui2.widgets;

/**
 * A node to remove is not a child of this node.
 */
public class InvalidTreeNodeException extends Exception
{
	public InvalidTreeNodeException()
	{
	}
}
