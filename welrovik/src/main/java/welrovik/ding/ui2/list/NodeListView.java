/*
 * Lists the direct children of one TreeNode as NodeItem rows and keeps them in step with that
 * node. showNode detaches from the previous node, clears the rows, registers this view as a
 * watcher of the new node and adds one row per child in sibling order. After that, "insert" and
 * "remove" notifications add or drop a single row and refresh every row's bounds. Any other aspect
 * goes to notice(watched), which does nothing here. Rows are matched to nodes by identity, and
 * selection can be set by node or by the node's model.
 */
package welrovik.ding.ui2.list;

import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;

public class NodeListView extends ActiListView implements WatcherI {

  public NodeListView(int x,int y, int width, int height) {
    super(x,y,width,height);
  }

  // ---------------------NodeListView------------------------------------------------------
    
  TreeNode shownNode;
    
  public TreeNode getShownNode() {
    return shownNode;
  }

  /**
   * Multi-line rows are used only when the shown node asks for them through useMultipleLines.
   */
  public boolean showDoings () {
    if(shownNode == null) {
	return false;
    } else {
	return shownNode.useMultipleLines();
    }
  }

  public void showNode(TreeNode node) {
    // Showing the node that is already shown does nothing, which avoids watching it twice.
    if(node == shownNode) return;

    // The old node is ignored before the rows are cleared, so no notification arrives while the
    // list is half emptied.
    if(shownNode != null) {
	ignore(shownNode);
	removeAllItems(); // clear view
    }

    if(node == null) { shownNode = null; return; }

    shownNode = node;
    watch(node);

    for(TreeNode kid = node.getChild();kid != null;kid = kid.getSibling()) {
	addNode(kid);
    }

    sizeToMinSize();
  }

  // Inserts the node right after the item whose next sibling it is.
  public void addNode(TreeNode node) {
    // Rows are scanned from the end for the node whose next sibling is the new node, and the new
    // row goes right after it. If B's sibling is C, then C lands directly below B's row.
    for(int idx=count()-1;idx>=0;idx--) {
	if( ((NodeItem)itemAt(idx)).getNode().getSibling() == node) {
	    insertItemAt(
		new NodeItem(node),
		idx+1
		);
	    return;
	}
    }

    // we are the first children
    insertItemAt(new NodeItem(node),0);
  }

  public TreeNode getSelectedNode () {
    ViewRootItem selectedItem = (ViewRootItem)(selectedItem());

    if(selectedItem == null) {
	return null;
    }

    return ((NodeView)selectedItem.getWrappedView()).getNode();
  }

  /**
   * After the insert, every row's bounds are refreshed, because rows below the insertion point
   * have moved down.
   */
  private void _insert(TreeNode node) {
    addNode(node);
    _updateAllItemBounds();
    setRowHeight(0);
    sizeToMinSize();      
  }

  private void _delete(TreeNode node) {
    // Only the last matching row is removed, so one node appears in at most one row after a
    // delete.
    for(int idx=count()-1;idx>=0;idx--) {
	if( ((NodeItem)itemAt(idx)).getNode() == node) {
	    removeItemAt(idx);
	    break;
	}
    }

    _updateAllItemBounds();
    sizeToMinSize();
  }

  public void selectNode(TreeNode node) {
    for(int idx=count()-1;idx>=0;idx--) {
	if( ((NodeItem)itemAt(idx)).getNode() == node) {
	    selectItemAt(idx);
	    return;
	}
    }
  }

  public void selectNodeWithModel(Object model) {
    for(int idx=count()-1;idx>=0;idx--) {
	if( ((NodeItem)itemAt(idx)).getNode().getModel() == model) {
	    selectItemAt(idx);
	    return;
	}
    }
  }

  private void _updateAllItemBounds(){
    for(int idx=count()-1;idx>=0;idx--) {
      ((ViewRootItem)itemAt(idx)).noteBounds();
    }
  }
    
  // ---------------------WatcherI------------------------------------------------------

  public void notice(WatchableI watched, String aspect, Object arg) {
    // Only "insert" and "remove" change the rows. Every other aspect is passed on without its
    // argument.
    if(aspect.equals("insert")) {
	_insert((TreeNode)arg);
    } else if (aspect.equals("remove")) {
	_delete((TreeNode)arg);
    } else { 
	notice(watched,aspect);
    }
  }

  public void notice(WatchableI watched) {
    // subclasses should override this method
  }

  public void notice(WatchableI watched, String aspect) {
    notice(watched);
  }

  public void wiseNotice(WatchableI watched, String aspect, Object arg) {
    // The argument is dropped, so this reaches the same path as a notification without an
    // argument.
    notice(watched,aspect); 
  }

  public void watch(WatchableI watched) {
    watched.addWatcher(this);
  }

  public void ignore(WatchableI watched) {
    watched.removeWatcher(this);
  }
    
}
