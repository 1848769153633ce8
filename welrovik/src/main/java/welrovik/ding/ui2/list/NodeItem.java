/*
 * List item that wraps a NodeView built for a tree node, giving access to that node.
 */
package welrovik.ding.ui2.list;

import welrovik.ding.ui2.widgets.TreeNode;

public class NodeItem extends ViewRootItem {

    public NodeItem(TreeNode node) {
	super(new NodeView(node));
    }

    public TreeNode getNode() {
	return ((NodeView)_wrappedView).getNode();
    }
}
