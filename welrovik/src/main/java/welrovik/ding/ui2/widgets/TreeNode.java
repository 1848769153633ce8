/*
 * Keeps a tree in first-child/next-sibling form for a tree view, using the child, sibling and
 * parent links. Children whose isVisible() is false are moved to a separate hidden list, which
 * reuses each node's sibling field. Adding or removing a node relinks it, adjusts the parent's
 * child count, renumbers every row from the root in depth-first order and informs watchers with
 * INSERT or REMOVE. Each node watches its model and the preferences object, and any notice from
 * them rechecks visibility and passes a change on. release() ends that watching.
 */
package welrovik.ding.ui2.widgets;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.PopupMenuProviderI;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.ScreenUtils;

import mlsoft.mvt.MlGridView;

import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.DragSource;
import netscape.application.Font;
import netscape.application.Image;
import netscape.application.Point;
import netscape.application.Target;
import netscape.application.View;
import netscape.util.Vector;

public abstract class TreeNode extends Watchable
  implements Target, WatcherI,
	     DragSource, DragDestination, PopupMenuProviderI {

  public static final String INSERT = "insert";
  public static final String REMOVE = "remove";
  public static final String CHANGE = "change";
  public static final String EXPAND = "expand";
  public static final String COLLAPSE = "collapse";

  public static final String DO_ALT_COMMAND   = "doAlt";

  protected TreeView treeView;

  /**
   * child heads the list of visible children and hidden heads the list of hidden ones; both lists
   * are chained through sibling, so a node is on at most one list at a time.
   */
  protected TreeNode sibling;
  protected TreeNode child;
  protected TreeNode hidden;
  protected TreeNode parent;

  protected int depth;            // depth in tree (starting from 0)

  protected boolean isExpanded = true;
  /**
   * Counts only the children on the visible list: addChild and addSibling increment it,
   * _removeDecendent decrements it, and hiding a child goes through remove, so the hidden list is
   * never counted.
   */
  protected int numberOfChildren;

  // rowNum will be changed by "renumber"
  //
  protected int rowNum;

  // _isHidden is true while this node sits in its parent's hidden list
  // because isVisible() returned false.  checkVisibility moves the node
  // between the hidden list and the visible children.
  //
  private boolean _isHidden = false;

  private WatchableI model;

  protected PopupMenu menu;

  public TreeNode(TreeView _treeView) {
    this(_treeView, null);
  }

  public TreeNode(TreeView _treeView, WatchableI _model) {
    treeView = _treeView;
    setModel(_model);

    // Watch for changes to preferences
    
    watch(DingPrefs.getDingPrefs());
  }

  protected void setDepth(int _depth) {
    depth = _depth;
  }

  public int getDepth() {
    return depth;  // root node has level 0
  }

  public int getRowNum() {
    return rowNum;
  }

  public void  setRowNum(int new_rowNum) {
    rowNum = new_rowNum;
  }

  public final int getNumberOfChildren() {
    return numberOfChildren;
  }

  public TreeNode getParent() {
    return parent;
  }

  public TreeNode getChild() {
    return child;
  }

  public TreeNode getSibling() {
    return sibling;
  }

  /**
   * When every node returns MAX_VALUE, addSibling's >= test walks to the end and addChild's < test
   * never puts the new node first, so children keep their insertion order.
   */
  public int getSiblingPosition() {
    // If you want to sort an item, override this method
    //
    return Integer.MAX_VALUE;
  }

  // Removes an object from the list if it exists in the list of hidden
  // objects.
  //
  public TreeNode deleteFromHidden(TreeNode node) throws InvalidTreeNodeException {
    // Returns null without throwing when node is in neither position of the hidden list; the
    // detached node gets its parent and hidden flag cleared.
    if (node == hidden) {
      hidden = node.sibling;
      node.sibling = null;
      node.parent = null;
      node._isHidden = false;
      return node;
    } else {
      TreeNode current = hidden;
      // Stops on the predecessor of node, so it can be unlinked from the singly linked list.
      while (current != null && current.sibling != node) {
	current = current.sibling;
      }
      if (current != null) {
	current.sibling = node.sibling;
	node.sibling = null;
	node.parent = null;
	node._isHidden = false;
	return node;
      } else {
	return null;
      }
    }
  }

  public boolean isExpanded() {
    // A node with no visible children is treated as expanded, and the field is overwritten to
    // match.
    if (!isExpandable()) {
      isExpanded = true;
    }
    return isExpanded;
  }

  public WatchableI getModel() {
    return model;
  }

  public void setModel(WatchableI value) {
    // Reassigning the same model sends nothing; any other value, null included, swaps the watch
    // and informs CHANGE.
    if (model == value) {
      return;
    }
    if (model != null) {
      ignore(model);
    }
    model = value;
    if (model != null) {
      watch(model);
    }
    inform(CHANGE);
  }

  public void release() {
    // Clearing the model also stops watching it; without release the preferences object keeps a
    // reference to this node.
    setModel(null);

    // Ignore preference changes
    
    ignore(welrovik.ding.client.DingPrefs.getDingPrefs());
  }

  public abstract Image getImage();

  public abstract Image getAltImage();

  // Returns the image of this node's annotation for display in the tree view.
  //
  public Image getAnnotationImage() {
    return null;
  }

  // Returns the menu associated with this node's annotation image.
  //
  public PopupMenu getAnnotationMenu() {
    return null;
  }

  public abstract String getText();

  public abstract Font getFont();

  public abstract Color getColor();

  // Returns an object that identifies the node type.
  //
  public abstract Object nodeType();

  // Performs the "alternate(popup) action" for this node, if such an action
  // exists.  Subclasses should implement this method as necessary.
  //
  public void doAlt() {
  }

  public void setText(String s) {
  }

  public String getTip() {
    return null;
  }

  protected PopupMenu getNodeMenu() {
    return null;
  }

  protected boolean nodeNeedsAttention() {
    return false;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean useMultipleLines() {
    // Asks each ancestor in turn; the root answers false unless a subclass overrides it.
    if (parent == null) {
      return false;
    } else {
      return parent.useMultipleLines();
    }
  }

  public boolean isEditable() {
    return false;
  }

  public boolean isExpandable() {
    // The root is never expandable, so isExpanded() always reports the root as expanded.
    if (parent == null) {
      return false;
    }
    TreeNode list = child;
    while (list != null) {
      if (list.isVisible()) {
	return true;
      }
      list = list.sibling;
    }
    return false;
  }

  public boolean needsAttention() {
    int count = 0;
    // A collapsed node reports attention when any visible child, checked recursively through
    // needsAttention, reports it, so the flag rises to the nearest collapsed ancestor.
    return nodeNeedsAttention() || (!isExpanded() && _childNeedsAttention());
  }

  public void open(int x, int y) {
  }

  public boolean hasDropDownMenu() {
    return false;
  }

  public final PopupMenu getMenu() {
    // The menu is rebuilt on each call and targeted at this node, so its commands reach
    // performCommand.
    menu = getNodeMenu();
    if (menu != null) {
      menu.setTarget(this);
    }
    return menu;
  }

  public void performCommand(String cmd, Object arg) {
    // Uses == on strings, so the command matches only when it is the same string object as the
    // constant.
    if (cmd == DO_ALT_COMMAND) {
      doAlt();
    }
  }

  protected Point getCenterPoint() {
    return new Point(ScreenUtils.getScreenSize().width/2, ScreenUtils.getScreenSize().height/2);
  }
  
  public boolean canDrag() {
    return false;
  }
  
  public boolean canDrop(TreeNode node) {
    return false;
  }

  public boolean dragDropped(DragSession session) {
    return false;
  }
  
  public boolean dragEntered(DragSession session) {
    return canDrop((TreeNode)session.data());
  }

  public void dragExited(DragSession session) {
  }
  
  public boolean dragMoved(DragSession session) {
    // Casts the session data to TreeNode, so a drag carrying any other object fails here. An
    // acceptable drop highlights this node's row, which means treeView must be a grid view.
    if (canDrop((TreeNode)session.data())) {
      ((MlGridView) treeView).selectRow(getRowNum(), false);
      return true;
    }
    return false;
  }
  
  public void dragWasAccepted(DragSession session) {
  }

  public boolean dragWasRejected(DragSession session) {
    return true;
  }
  
  public View sourceView(DragSession session) {
    return treeView;
  }

  // Returns the number of nodes in the subtree rooted at this node,
  // including this node itself.
  //
  public int countDecendents() {
    // Example: a node with two leaf children gives 1 + 1 + 1 = 3.
    int count = 1;
    TreeNode childNode = getChild();
    while (childNode != null) {
      count += childNode.countDecendents();
      childNode = childNode.getSibling();
    }
    return count;
  }

  // Counts the number of nodes in this subtree and the subtrees of the
  // following siblings
  //
  public int countNodes() {
    int count = countDecendents();
    TreeNode sib = sibling;
    while (sib != null) {
      count += sib.countDecendents();
      sib = sib.getSibling();
    }

    return count;
  }

  public void renumber(int newRowNum) {
    // Assigns rows in preorder. The first child gets the next row, and the next sibling is placed
    // after this node's whole subtree. Example: at row 5 with one leaf child, the child gets 6 and
    // the sibling gets 5 + 2 = 7. Collapsed subtrees are numbered too.
    setRowNum(newRowNum);
    if (child != null) {
      child.setDepth(depth+1);
      child.renumber(newRowNum+1);
      if (sibling != null) {
	sibling.setDepth(depth);
	sibling.renumber(newRowNum+countDecendents());
      }
    } else 
    if (sibling != null) {
      sibling.setDepth(depth);
      sibling.renumber(newRowNum+1);
    }
  }

  // Renumber from the root
  //
  public void renumber() {
    // Climbs to the root and keeps the root's current row, so each insert or remove renumbers the
    // whole tree.
    TreeNode root = this;
    while (root.parent != null) {
      root = root.parent;
    }
    root.renumber(root.getRowNum());
  }

  /**
   * Inserts after the last sibling whose position is at most the new node's. Example: with
   * positions 1, 3, 5, a new node at 3 goes after the 3 and before the 5. Without a parent, the
   * node informs watchers about itself.
   */
  public synchronized void addSibling(TreeNode node) {
    node.parent = parent;
    TreeNode nthSibling = this;

    // find the last sibling whose position does not exceed the new node's
    while (nthSibling.sibling != null &&
	   node.getSiblingPosition() >= nthSibling.sibling.getSiblingPosition()) {
      nthSibling = nthSibling.sibling;
    }
    node.sibling = nthSibling.sibling;
    nthSibling.sibling = node;
    nthSibling.renumber();
    if (parent != null) {
      parent.numberOfChildren++;
      parent.inform(INSERT, node);
    } else { // no parent: inform the inserted node itself
      node.inform(INSERT, node);
    }
  }

  public synchronized void addChild(TreeNode node) {
    node.parent = this;

    // The node becomes the first child only when its position is strictly lower. Otherwise
    // addSibling does the count and the INSERT notice.
    if (child == null || node.getSiblingPosition() <
	child.getSiblingPosition()) {
      node.sibling = child;
      child = node;
      renumber();
      numberOfChildren++;
      inform(INSERT, node);
    } else {
      child.addSibling(node);
    }

    // An invisible node is then moved straight to the hidden list, so watchers see INSERT followed
    // by REMOVE.
    node.checkVisibility();
  }

  public synchronized TreeNode remove(TreeNode node)
      throws InvalidTreeNodeException {
    // Detaching itself returns this even when there is no parent. Any other node is searched for
    // through this node's descendants and its following siblings' subtrees.
    if (node == this) {
      if (parent != null) {
	parent._removeDecendent(this);
      }
      
      return this;
    } else {
      if (!_removeDecendent(node)) {
	throw new InvalidTreeNodeException();
      } else {
	return node;
      }
    }
  }

  public synchronized void removeAll() {
    // child is read again after each removal because remove relinks it. Removed subtrees stay
    // attached below their own roots, and the hidden list is left as it is.
    TreeNode node = child;
    while (node != null) {
      try {
	remove(node);
      } catch (InvalidTreeNodeException e) {
      }
      node = child;
    }
  }

  public TreeNode removeFrom(TreeNode pr) throws InvalidTreeNodeException {
    return pr.remove(this);
  }

  public void expand() {
    // Changes state and informs EXPAND only when the node is collapsed and has a visible child;
    // collapse mirrors this with COLLAPSE.
    if (isExpanded()) {
      return;
    }
    if (isExpandable()) {
      setExpanded(true);
      inform(EXPAND);
    }
  }

  public void collapse() {
    if (!isExpanded()) {
      return;
    }
    if (isExpandable()) {
      setExpanded(false);
      inform(COLLAPSE);
    }
  }

   public void setExpanded(boolean _isExpanded) {
    isExpanded = _isExpanded;
  }

  public void toggle() {
    if (isExpanded) {
      collapse();
    } else if (isExpandable()) {
      expand();
    }
  }

  public Vector vector() {
    // Collects this node, its descendants and its following siblings' subtrees in preorder. This
    // node's depth and row are reset to 0, so each row equals its index in the vector.
    Vector v = new Vector(30);

    depth = 0;
    rowNum = 0;

    _traverse(this, v);
    return v;
  }


  // The following methods implement the "Watcher Interface".

  public void notice(WatchableI who) {
    // Visibility is rechecked first, so watchers informed next see the node already on the right
    // list.
    checkVisibility();
    inform();
  }

  public void notice(WatchableI who, String why) {
    checkVisibility();
    inform(CHANGE);
  }

  public void notice(WatchableI who, String why, Object what) {
    checkVisibility();
    inform(CHANGE, why);
  }
    
  /**
   * Drops what and reports only who and why.
   */
  public void wiseNotice(WatchableI who, String why, Object what) {
    notice(who, why);
  }
  
  public void watch(WatchableI who) {
    who.addWatcher(this);
  }

  public void ignore(WatchableI who) {
    who.removeWatcher(this);
  }

  public void addWatcherToAll(WatcherI watcher) {
    // Reaches this node, its following siblings and all of their visible descendants; nodes on
    // hidden lists are not registered.
    addWatcher(watcher);
    if (sibling != null) {
      sibling.addWatcherToAll(watcher);
    }
    if (child != null) {
      child.addWatcherToAll(watcher);
    }
  }

  public void removeWatcherFromAll(WatcherI watcher) {
    removeWatcher(watcher);
    if (sibling != null) {
      sibling.removeWatcherFromAll(watcher);
    }
    if (child != null) {
      child.removeWatcherFromAll(watcher);
    }
  }


  protected void checkVisibility() {
    // A root has no list to move between, so it never hides.
    if (parent == null) {
      return;
    }
    if (isVisible() && _isHidden) {
      _show();                      // Show yourself..
    } else if (!isVisible() && !_isHidden) {
      _hide();                      // Hide yourself..
    }
  }

  //
  // Privates.
  //

  private void _show() {
    // Unlinks this node from the parent's hidden list before addChild reinserts it by sibling
    // position; the addChild call ends in a checkVisibility that now finds nothing to change.
    if (parent.hidden == this) {
      parent.hidden = sibling;
    } else {
      TreeNode kid = parent.hidden;
      while (kid != null) {
	if (kid.sibling == this) {
	  break;
	}
	kid = kid.sibling;
      }
      if (kid != null) {
	kid.sibling = sibling;
	sibling = null;
      }
    }
    sibling = null;
    _isHidden = false;
    parent.addChild(this);
  }

  private void _hide() {
    try {
      // remove(this) never throws. It detaches the node, decrements the parent's count and sends
      // REMOVE, but leaves parent set, which the next line needs.
      remove(this);
    } catch (InvalidTreeNodeException e) {
    }
    sibling = parent.hidden;
    parent.hidden = this;
    _isHidden = true;
  }

  private boolean _childNeedsAttention() {
    TreeNode list = child;
    while (list != null) {
      if (list.needsAttention()) {
	return true;
      }
      list = list.sibling;
    }
    return false;
  }
  
  private void _traverse(TreeNode _node, Vector _v) {
    _v.addElement(_node);
    // Rows follow the vector order: this node first, then its descendants, then its siblings.
    _node.setRowNum(_v.size()-1);
    if (_node.child != null) {
      _node.child.setDepth(_node.depth+1);
      _traverse(_node.child, _v);
    }
    if (_node.sibling != null) {
      _traverse(_node.sibling, _v);
    }
  }

  private boolean _removeDecendent(TreeNode node) {
    // Checks the direct child and then the direct sibling before recursing into the child's
    // subtree and then into the sibling chain. The removed node keeps its parent field.
    if (node == child) {
      child = node.sibling;
      node.sibling = null;
      numberOfChildren--;
      renumber();
      inform(REMOVE, node);
    } else if (node == sibling)  {
      sibling = node.sibling;
      node.sibling = null;
      renumber();
      if (parent != null) {
	parent.numberOfChildren--;
	parent.inform(REMOVE, node);
      } else { // no parent: inform the removed node itself
	node.inform(REMOVE, node);
      }
    } else {
      if (child != null && child._removeDecendent(node)) {
	return true;
      }
      if (sibling != null) {
	return sibling._removeDecendent(node);
      }
      return false;
    }
    return true;
  }
}
