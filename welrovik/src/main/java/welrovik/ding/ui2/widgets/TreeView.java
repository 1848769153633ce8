/*
 * Shows a tree of TreeNode objects as rows of an MlTreeView grid, with each row keeping its node
 * under USER_DATA so that grid callbacks can find the node for a row. redrawTreeView rebuilds
 * every row from the root by walking siblings and children, and registers this view as a watcher
 * on the nodes it adds. After that, node notices such as change, expand, collapse, insert and
 * remove update single rows or subtrees in place. Grid commands come back through performCommand
 * and are sent on to selection and editing, expand and collapse, opening on double click, tips and
 * icon blinking. Mouse handlers record the last event, modifiers and pressed row for tips, popup
 * menus and drag; a single shared text field is laid over a row while it is edited.
 */
package welrovik.ding.ui2.widgets;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.MainWindow;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import mlsoft.mvt.MlGridPos;
import mlsoft.mvt.MlResources;
import mlsoft.mvt.MlTreeCommand;
import mlsoft.mvt.MlTreeView;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.DrawingSequence;
import netscape.application.Event;
import netscape.application.ExternalWindow;
import netscape.application.Image;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.Timer;

/**
 * The TreeView class presents the Ding to Do object hierarchy to the user. It
 * is a subclass of MLTreeView, and interacts with Ding Data Objects directly,
 * through the TreeNode interface.
 *
 */

public class TreeView extends MlTreeView implements Target, WatcherI, TextFieldOwner {

    /**
     * Command names the grid sends back to this view's performCommand, as registered in the
     * constructor.
     */
    public static final String ACTIVATE = "activate";
    public static final String SELECT = "select";
    public static final String EXPAND = "expand";
    public static final String COLLAPSE = "collapse";

    // Row value key holding the TreeNode shown in that row
    public static final String USER_DATA = "rowUserObject";

    // Commands sent when we're in edit mode of doing.
    public static final String EDIT_BEGIN = "editBegin";
    /**
     * EDIT_BEGIN, EDIT_INSERT and EDIT_CANCEL are sent with an MlTreeCommand whose eventName is
     * set to match, while EDIT_COMPLETE is sent with the edited row as an Integer.
     */
    public static final String EDIT_INSERT = "editInsert";
    public static final String EDIT_CANCEL = "editCancel";
    public static final String EDIT_COMPLETE = "editComplete";

    /**
     * Pixels of indent per depth level; used both for the grid's levelSpacing and for placing the
     * edit field in editBegin.
     */
    public static final int LEVEL_SPACING = 5;
    public static final int SCROLL_BAR_SIZE = 14;

    // Scroll bar display strategies
    public static final int NEVER_DISPLAY = 0;
    /**
     * Only ALWAYS_DISPLAY gets its own grid policy in the scroll bar setters; any other value maps
     * to the same policy as AS_NEEDED_DISPLAY.
     */
    public static final int AS_NEEDED_DISPLAY = 2;
    public static final int ALWAYS_DISPLAY = 1;

    // State for doing editing
    private DingTextField _textField;
    /**
     * -1 means no row is being edited; editComplete and editCancel return at once in that case, so
     * calling them twice is harmless.
     */
    private int _editingRow = -1;

    // Text of an editable row that has not been edited yet
    public static final String DEFAULT_TEXT = "[Click to edit]";

    // Top-level node of data objects
    private TreeNode _rootNode;

    // Passed to faster redraw methods
    private MlResources _res;

    // Fixed row counts, passed on to the grid
    private int _topFixedCount;
    /**
     * Besides going to the grid, the two fixed counts bound the rows that _redrawNode gives an
     * extra top margin.
     */
    private int _bottomFixedCount;

    // Modifiers of the last mouse down
    private int _lastModifiers;

    // utilities for blinking notice icons
    protected Timer blinker;
    /**
     * Flipped on every blink tick to choose between a node's normal image and its alternate image.
     */
    protected boolean flashState = true;
    public static final String BLINK = "blink";
    /**
     * True from the moment redrawNode starts the blinker until flashImages finds no node still
     * needing attention.
     */
    protected boolean isBlinking = false;
    /**
     * Set on a single-click press that is a context-menu trigger, and cleared on every mouse up.
     */
    private boolean _lastMouseDownHadMenu = false;

    // State for displaying menus and tips
    private PopupMenu _currentMenu;
    private MouseEvent _lastEvent;
    /**
     * Row whose tip was last looked up; mouseMoved closes the tip when the pointer leaves it, and
     * _redrawNode re-shows the tip if that row's text changes.
     */
    private int _tipRow = -1;

    // State for drag
    private int _dragRow = -1;

    public TreeView(int x, int y, int width, int height) {
        super(x, y, width, height);

        setHorizResizeInstruction(2);
        setVertResizeInstruction(16);

        // Registers this view as the grid's target, so activate, select, expand, collapse and
        // edit-complete callbacks arrive at performCommand under the constants above.
        setTargetAndCommand(this, ACTIVATE, ACTIVATE);
        setTargetAndCommand(this, "selectRow", SELECT);
        setTargetAndCommand(this, "expandRow", EXPAND);
        setTargetAndCommand(this, "collapseRow", COLLAPSE);
        setTargetAndCommand(this, EDIT_COMPLETE, EDIT_COMPLETE);

        // One text field is created here and reused for every row edit; with this view as owner,
        // textEditingDidEnd runs when typing ends.
        _textField = new DingTextField();
        _textField.setHorizResizeInstruction(2);
        _textField.setOwner(this);
        _textField.setFilter(new UnicodeTextFilter());
    }

    /**
      * Gets the top-level node in the Ding to-do tree.
      */
    public TreeNode getRootNode() {
        return _rootNode;
    }

    /**
     * Stops watching the old tree so its notices no longer reach this view. The new root must be
     * non-null while an application is running, because redrawTreeView dereferences it.
     */
    public void setRootNode(TreeNode root) {
        if (_rootNode != null) _rootNode.removeWatcherFromAll(this);
        _rootNode = root;
        redrawTreeView();
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    public int topFixedCount() {
        return _topFixedCount;
    }

    public void setTopFixedCount(int count) {
        _topFixedCount = count;
        // Passes the count to the grid as well as keeping it for _redrawNode.
        setValue("topFixedCount", count);
    }

    public int bottomFixedCount() {
        return _bottomFixedCount;
    }

    public void setBottomFixedCount(int count) {
        _bottomFixedCount = count;
        setValue("bottomFixedCount", count);
    }

    public void setDoing(String doing) {
        _textField.setStringValue(doing);
    }

    public String getDoing() {
        // Commits any edit in progress first, so the node is updated and the returned text is what
        // was last typed.
        editComplete();
        return _textField.stringValue();
    }

    public void setHorizScrollBarDisplay(int strategy) {
        switch (strategy) {
            case ALWAYS_DISPLAY:
                // ALWAYS_DISPLAY becomes grid policy 0; NEVER_DISPLAY and AS_NEEDED_DISPLAY both
                // become policy 1.
                setValue("hsbDisplayPolicy", 0);
                break;
            default:
                setValue("hsbDisplayPolicy", 1);
                break;
        }
    }

    public void setVertScrollBarDisplay(int strategy) {
        switch (strategy) {
            case ALWAYS_DISPLAY:
                setValue("vsbDisplayPolicy", 0);
                break;
            default:
                setValue("vsbDisplayPolicy", 1);
                break;
        }
    }

    public synchronized void redrawTreeView() {
        // don't do anything under testing
        if (Application.application() == null) return;

        // The wait cursor stays on until the rebuild and the refocus below are done.
        Main.setWaitCursor(true);
        // A fresh resource set is stored in _res; _redrawNode and _flashNodes later clear and
        // refill this same object, so both depend on this method having run first.
        _res = new MlResources();
        _res.add("rowDefaults", true);
        _res.add("rowType", 3);
        _res.add("cellDefaults", true);
        _res.add("cellBackground", Color.lightGray);
        _res.add("levelSpacing", LEVEL_SPACING);
        _res.add("blankBackground", Color.lightGray);
        _res.add("selectionPolicy", 2);
        _res.add("cellAlignment", 0);
        _res.add("shadowThickness", 1);
        _res.add("scrollbarSize", SCROLL_BAR_SIZE);
        _res.add("immediateDraw", true);
        _res.add("allowDrag", true);

        setValues(_res);
        // Layout stays frozen while every row is deleted and re-added, then is released in one
        // step once the tree is back.
        setValue("layoutFrozen", true);

        _rootNode.setExpanded(true);
        _rootNode.setDepth(0);
        // Root is forced expanded at depth 0 and row numbers are assigned from 0, because
        // _addSubtree inserts each node at the position given by getRowNum.
        _rootNode.renumber(0);
        deleteAllRows();
        _addTree(_rootNode);
        setValue("layoutFrozen", false);

        // After a rebuild the first row is selected and gets keyboard focus.
        selectRow(0, false);
        setFocusedView();
        setFocus(0, 0);
        Main.setWaitCursor(false);
    }

    public void redrawNode(TreeNode node) {
        if (Application.application() == null) return;

        Main.setWaitCursor(true);
        // start the blinker if this is a Notice
        if (node.needsAttention()) {
            // The 750 ms timer is created once and shared; each tick sends BLINK to
            // performCommand, which calls flashImages.
            if (blinker == null) {
                blinker = new Timer(this, BLINK, 750);
            }
            // Only the first node needing attention starts the timer and the spinner; later ones
            // find it running and just redraw their rows.
            if (!blinker.isRunning()) {
                blinker.start();
                isBlinking = true;
                ((DrawingSequence) MainWindow.Spinner).start();
            }
        }
        _redrawNode(node);
        Main.setWaitCursor(false);
    }

    public Point getCenterPoint() {
        // Middle of the client window, or of the screen
        Rect middleRect = _getPreferredCenterInRect();
        // Center of the client window's bounds, or of the whole screen when there is no external
        // window.
        return new Point(middleRect.midX(), middleRect.midY());
    }

    // TextFieldOwner implementation
    public void textEditingDidBegin(TextField t) { }
    public void textWasModified(TextField t) { }

    public boolean textEditingWillEnd(TextField t,
                                      int charPressed, boolean textHasChanged) {
        return true;
    }

    public void textEditingDidEnd(TextField t,
                                  int charPressed, boolean textHasChanged) {
        // Row is captured before editComplete resets _editingRow to -1.
        int row = _editingRow;

        // Move to the previous row on end condition 1, otherwise to the next
        if (charPressed == 1) {
            // For example, editing row 3 with end condition 1 moves to row 2, any other condition
            // moves to row 4, and row 0 stays at 0.
            if (--row < 0) row = 0;
        } else {
            row++;
        }
        // Removes the field and writes its text to the node before the selection moves.
        editComplete();

        selectRow(row, false);

        // So tab order is correct
        setFocusedView();

        setFocus(row, 0);

    }

    // Callbacks made on performCommand in MlView
    public void performCommand(String command, Object arg) {

        // Custom tip display
        if (command.equals("showTip")) {
            showTip();
            return;

        } else if ((_lastModifiers == 0) && (command.equals(ACTIVATE))) {
            // ACTIVATE with modifier keys held on the last mouse down matches none of the later
            // branches, so it does nothing.
            doDoubleClick();
            return;

        } else if (command.equals(BLINK)) {
            flashImages();
            return;

        } else if (command.equals(SELECT)) {
            // Editable rows start editing on SELECT.
            checkForDoingEdit(arg);
            return;

        } else if (command.equals(EXPAND)) {
            doExpandCollapse(true, arg);
            return;

        } else if (command.equals(COLLAPSE)) {
            doExpandCollapse(false, arg);
            return;

        } else if (command.equals(EDIT_COMPLETE)) {
            // The argument is the Integer row that editComplete sends.
            doSetText((Integer) arg);
            return;
        }
    }

    public void showTip() {
        String tipString;
        Point tipPoint;

        // Don't show if the user is on the plus quick-expanding
        // controls.
        if (XYIsPlusMinus(_lastEvent.x, _lastEvent.y)) return;

        // Uses the position of the last mouse event recorded by the mouse handlers.
        MlGridPos tipPos = XYToRowColumn(_lastEvent.x, _lastEvent.y);

        // No row under the mouse, e.g. in the blank space beneath the rows.
        if (tipPos == null) return;

        // The row is recorded even when its node has no tip, so mouseMoved compares against the
        // row last hovered.
        _tipRow = tipPos.row;

        TreeNode node = (TreeNode) getRowValue(_tipRow, USER_DATA);
        tipString = node.getTip();

        // If the TreeNode has no tip, we're done
        if ((tipString == null) || (tipString.length() == 0)) return;

        // Make sure the tip shows up below the mouse cursor.
        tipPoint = ScreenUtils.convertToAbsolute(_lastEvent.x,
                                                 _lastEvent.y + 20, this);

        // The tip is placed 20 pixels below the pointer in screen coordinates.
        TextTip.display(tipPoint.x, tipPoint.y, tipString);

    }

    public void doExpandCollapse(boolean expand, Object arg) {
        // Row -1 in the command means no row was hit.
        MlTreeCommand cmd = (MlTreeCommand) arg;
        int row = cmd.row;
        if (row == -1) return;

        TreeNode expandNode =
                (TreeNode) getRowValue(row, USER_DATA);
        // Keeps the node's expanded flag in step with what the grid just did.
        expandNode.setExpanded(expand);
    }

    // Callback for selecting a row. Editable rows start editing;
    // otherwise any editing in progress is completed.
    public void checkForDoingEdit(Object arg){
        MlTreeCommand cmd = (MlTreeCommand) arg;
        int row = cmd.row;

        if (row == -1) return;

        // Looks up the node stored for the clicked row under USER_DATA.
        TreeNode node = (TreeNode) getRowValue(row, USER_DATA);

        if (node.isEditable()) {
            // placeholder text starts out empty, real text is kept
            if (DEFAULT_TEXT.equals(node.getText())) {
                editBegin(false, row, cmd);
            } else {
                editBegin(true, row, cmd);
            }
            // Selects the whole field, so typing replaces the copied text or fills the empty
            // field.
            _textField.selectText();

        // if we clicked on a non-editable node, done editing
        } else {
            // When no row is being edited this is a no-op.
            editComplete();
        }
    }

    // Called when user has edited the text of a row.
    public void doSetText(Integer intRow) {
        int row = intRow.intValue();
        if (row == -1) return;

        TreeNode node =
            (TreeNode) getRowValue(row, USER_DATA);

        // don't allow newlines
        node.setText(_textField.stringValue().replace('\n',' '));
        // The grid cell is set from the node's text read back after setText, so the row shows what
        // the node stored.
        setStrings(row, node.getText());
    }

    public void doDoubleClick() {
        int row = getSelectedRow();
        if (row == -1) return;

        // Uses the selected row, not the position of the click.
        TreeNode node = (TreeNode) getRowValue(row, USER_DATA);

        Point p = getCenterPoint();
        // The node is opened at the center of the client window or screen.
        node.open(p.x, p.y);
    }

    public synchronized void doActionMenu(int x, int y) {
        TreeNode node;
        // Converts the click to the absolute position for the popup before the row check.
        Point menuPoint = _getPopupPoint(x, y);
        int row = getSelectedRow();
        if (row == -1) return;
        node = (TreeNode) getRowValue(row, USER_DATA);

        // Get the menu the node wants and pop it up.
        _currentMenu = node.getMenu();

        if (_currentMenu == null) return;

        // Targeting the menu at the node sends menu commands to the node; _currentMenu is kept so
        // the next mouse down can pop it down.
        _currentMenu.setTarget(node);
        _currentMenu.popupAbsolute(menuPoint.x, menuPoint.y);
    }

    // Mouse support for tree view

    public boolean mouseDown(MouseEvent event) {
        // Cancelling tips and drag, menu handling and caching the drag row happen only on a single
        // click.
        int clickCount = 1;

        _lastEvent = event;
        // Modifiers are kept so performCommand can ignore ACTIVATE when modifier keys were held.
        _lastModifiers = _lastEvent.modifiers();

        if (event.clickCount() == clickCount) {
            _cancelTip();
            _cancelDrag();

            // cancel popup if necessary
            if ((_currentMenu != null) && _currentMenu.isUp()) {
                // A click while a menu is up only closes it and does not record a new trigger, so
                // the following mouse up pops no menu.
                _currentMenu.popdown();
            } else {
                _lastMouseDownHadMenu = PlatformUtils.isContextMenuTrigger(event);
            }

            // cache the row for a possible drag operation
            MlGridPos tipPos = XYToRowColumn(event.x, event.y);
            // In blank space below the rows _dragRow stays -1 after the cancel above.
            if (tipPos != null) _dragRow = tipPos.row;
        }

        return super.mouseDown(event);
    }

    public void mouseUp(MouseEvent event) {
        _lastEvent = event;
        _cancelDrag();

        // When a menu pops, super.mouseUp is skipped, so the grid does not handle this release.
        if (_shouldPopMenu(event)) {
            _lastMouseDownHadMenu = false;
            doActionMenu(event.x, event.y);
            return;
        }
        // Cleared on both paths, so a trigger never carries over to a later click.
        _lastMouseDownHadMenu = false;

        super.mouseUp(event);
    }

    public void mouseMoved(MouseEvent event) {
        _lastEvent = event;
        MlGridPos mouseMovedPos =
                XYToRowColumn(_lastEvent.x, _lastEvent.y);
        // The tip closes only when the pointer is over a different row; pointer positions over no
        // row leave it open.
        if ((mouseMovedPos != null) && TextTip.isTipShowing() &&
            (mouseMovedPos.row != _tipRow)) _cancelTip();

        // The tip timer is restarted on every move, so a tip can appear only after the pointer
        // rests.
        TextTip.startTimerForTarget(this);
        super.mouseMoved(event);
    }

    public void mouseEntered(MouseEvent event) {
        _lastEvent = event;
        _cancelDrag();
        TextTip.startTimerForTarget(this);
        super.mouseEntered(event);
    }

    public void mouseExited(MouseEvent event) {
        _lastEvent = event;
        _cancelTip();
        _cancelDrag();
        super.mouseExited(event);
    }

    // Drag support

    public void dragStart(Event event) {
        MouseEvent mouseEvent = (MouseEvent) event;
        // Uses the row cached by the last single-click mouseDown.
        TreeNode node = (TreeNode) getRowValue(_dragRow, USER_DATA);

        Rect startRect = rowColumnToXY(1, _dragRow, 1, 0, true);

        // Nodes that refuse dragging start no session, but the cached row is still cleared below.
        if (node.canDrag()) {
            // The node is both the dragged item and the session source, and its drag image is
            // sized to the row's cell.
            new DragSession(node,
                new TreeNodeDragImage(node, startRect.width, startRect.height),
                startRect.x, startRect.y, mouseEvent.x,
                startRect.y + startRect.height - 5,
                "", node);
        }
        _cancelDrag();
    }

    public DragDestination acceptsDrag(DragSession dragSession, int x, int y) {
        MlGridPos pos = XYToRowColumn(x, y);
        if (pos == null) { return null; }
        else {
            // The node under the point acts as the drop destination; blank space accepts nothing.
            return (TreeNode)getRowValue(pos.row, USER_DATA);
        }
    }

    private void _cancelDrag() {
        // -1 marks that no press is waiting to become a drag.
        _dragRow = -1;
    }

    // Do editing views

    public boolean editBegin(boolean selectAll, int row, MlTreeCommand cmd) {

        Rect bounds = rowColumnToXY(1, row, 1, 0, true);
        // Returns false with nothing changed when the row has no visible cell bounds.
        if (bounds == null) return false;

        // So the text doesn't overlap the indent and the cell image
        Image cellImage =
            (Image) getCellValue(row, 0, "cellImage");

        Integer level = (Integer) getRowValue(row, "rowLevel");

        // For example, level 2 with a 16 pixel image gives (2+1)*5+16 = 31, plus 3 is 34, so the
        // field is narrowed by 34 and shifted right by 34 to cover only the text.
        int indent = ((level.intValue() + 1) * LEVEL_SPACING) +
                     cellImage.width();
        indent += 3;

        bounds.sizeBy(-indent, 0);
        bounds.moveBy(indent, 0);
        _textField.setBounds(bounds);

        // True copies the cell's current text into the field, false starts it empty; either way
        // the matching command is sent through performCommand.
        if (selectAll == true) {
            _textField.setStringValue((String) getCellValue(row, 0, "cellString"));
            cmd.eventName = EDIT_INSERT;
            performCommand(EDIT_INSERT, cmd);
        } else {
            _textField.setStringValue(new String());
            cmd.eventName = EDIT_BEGIN;
            performCommand(EDIT_BEGIN, cmd);
        }

        // The row is recorded before the field is added, and the return is true once it is shown.
        _editingRow = row;
        addSubview(_textField);
        return true;
    }

    public void editCancel(MlTreeCommand cmd) {
        if (_editingRow == -1) return;

        // Removes the field without sending EDIT_COMPLETE, so the node's text is left unchanged.
        removeSubview(_textField);
        cmd.eventName = EDIT_CANCEL;
        cmd.row = _editingRow;
        performCommand(EDIT_CANCEL, cmd);
        _editingRow = -1;
    }

    public void editComplete() {
        if (_editingRow == -1) return;
        // The field is removed, then EDIT_COMPLETE makes doSetText copy the field text into the
        // node and the cell.
        removeSubview(_textField);
        performCommand(EDIT_COMPLETE, new Integer(_editingRow));
        _editingRow = -1;
    }

    // Required by WatcherI; nothing to do here.
    public void notice(WatchableI receiver) { }

    public void notice(WatchableI receiver, String key) {
        // A change notice redraws that node's row and may start blinking if the node needs
        // attention.
        if (key.equals("change")) {
            TreeNode node = (TreeNode) receiver;
            redrawNode(node);
        }
        else if (key.equals("expand")) {
            // Expand and collapse notices are mirrored in the grid at the node's row number.
            _noticeExpandCollapseFor((TreeNode) receiver, true);
        }
        else if (key.equals("collapse")) {
            _noticeExpandCollapseFor((TreeNode) receiver, false);
        }
    }

    public void notice(WatchableI receiver, String key, Object data) {
        if (key.equals("insert")) {
            // An insert adds rows for the new subtree and starts watching it; a remove deletes its
            // rows and stops watching.
            TreeNode node = (TreeNode) data;
            _addSubtree(node);
        }
        else if (key.equals("remove")) {
            TreeNode node = (TreeNode) data;
            _deleteSubtree(node);
        }
        else {
            // Simply pass on
            notice(receiver, key);
        }
    }

    public void wiseNotice(WatchableI receiver, String key, Object data) {
        // Drops the data, so only the keys handled by the two-argument notice have any effect
        // here.
        notice(receiver, key);
    }

    // convenience methods for entire Ding Data Object tree

    public void watch(WatchableI subject) {
        // Adds this view as watcher of the given subject only; _addSubtree uses addWatcherToAll
        // for whole subtrees.
        subject.addWatcher(this);
    }

    public void ignore(WatchableI subject) {
        subject.removeWatcher(this);
    }

    // utility functions

    // Mirrors a node's expand or collapse notice in the grid.
    private void _noticeExpandCollapseFor(TreeNode node, boolean expand) {
        if (expand) {
            // Relies on the node's row number matching its position in the grid.
            expandRow(node.getRowNum(), false);
        } else {
            collapseRow(node.getRowNum(), false);
        }
    }

    private void _addTree(TreeNode node) {
        TreeNode currentNode = node;
        // Adds the given node and then each of its following siblings, each with all of its rows.
        while (currentNode != null) {
            _addSubtree(currentNode);
            currentNode = currentNode.getSibling();
        }
    }

    private void _addSubtree(TreeNode subtreeRoot) {
        // A null subtree adds nothing.
        if (subtreeRoot == null) return;

        // Inserts countDecendents rows at the subtree root's row number; _redrawSubtree then fills
        // each one before the subtree is watched.
        addRows(1, subtreeRoot.getRowNum(),
                subtreeRoot.countDecendents());
        _redrawSubtree(subtreeRoot);
        subtreeRoot.addWatcherToAll(this);
    }

    private void _redrawSubtree(TreeNode node) {
        TreeNode currentNode = node;
        // Visits the node, then each child's subtree in sibling order.
        _redrawNode(node);
        currentNode = node.getChild();
        while (currentNode != null) {
            _redrawSubtree(currentNode);
            currentNode = currentNode.getSibling();
        }
    }

    private void _deleteSubtree(TreeNode subtreeRoot) {
        // Deletes countNodes rows starting at the subtree root's row, then stops watching that
        // subtree.
        deleteRows(1, subtreeRoot.getRowNum(), subtreeRoot.countNodes());
        subtreeRoot.removeWatcherFromAll(this);
    }

    private void _cancelTip() {
        TextTip.close();
    }

    private boolean _shouldPopMenu(MouseEvent event) {
        MlGridPos actionPos;
        actionPos = XYToRowColumn(event.x, event.y);
        // A menu pops only over the currently selected row, never over blank space.
        if (actionPos == null) return false;
        if (actionPos.row != getSelectedRow()) return false;
        // First, check for popup triggers
        if (PlatformUtils.isContextMenuTrigger(event)) { return true; }
        // Only if the mouse down was a menu trigger
        if (_lastMouseDownHadMenu == false) return false;
        // Don't pop menus on multiple clicks.
        if (event.clickCount() != 1) return false;
        // Don't pop menus on tree view [+/-]
        if (XYIsPlusMinus(event.x, event.y)) {
            return false;
        }
        return true;
    }

    /**
     * Each tick walks the whole tree, stops the timer once no node needs attention, then flips
     * flashState for the next tick.
     */
    protected synchronized void flashImages() {
        boolean needsBlinking;
        // don't do anything under testing
        if (Application.application() == null) return;

        needsBlinking = _flashNodes(_rootNode);
        if (!needsBlinking) {
            blinker.stop();
            isBlinking = false;
        }
        flashState = !flashState;
    }

    private boolean _flashNodes(TreeNode node) {
        boolean needsBlinking = false;
        // Only rows whose node needs attention get their image swapped; other rows are left alone.
        if (node.needsAttention()) {
            needsBlinking = true;
            _res.clear();
            _res.add("row", node.getRowNum());
            _res.add("cellImage", (flashState ? node.getImage() : node.getAltImage()));
            setValues(_res);
        }

        if (node.getChild() != null) {
            // The recursive call comes first in each OR so the child and sibling branches are
            // always visited, even after a node has already been found.
            needsBlinking = _flashNodes(node.getChild()) || needsBlinking;
        }

        if (node.getSibling() != null) {
            needsBlinking = _flashNodes(node.getSibling()) || needsBlinking;
        }

        return needsBlinking;
    }

    private synchronized void _redrawNode(TreeNode node) {
        int cellTopMargin = 0;

        int row = node.getRowNum();
        // Top-level rows other than row 0 get a 5 pixel top margin when their row is at least
        // _topFixedCount and below _bottomFixedCount; for example, with counts 1 and 10, a depth 0
        // node at row 4 gets 5, while one at row 12 gets 0.
        if (node.getDepth() == 0 && row != 0 &&
            row >= _topFixedCount &&
            row < _bottomFixedCount) {
            cellTopMargin = 5;
        }

        _res.clear();
        _res.add("row", node.getRowNum());
        _res.add("rowLevel", node.getDepth());
        _res.add("cellImage", node.getImage());
        _res.add("rowIsExpanded", node.isExpanded());
        _res.add("rowExpands", node.isExpandable());
        _res.add("cellFont", node.getFont());
        _res.add("cellForeground", node.getColor());
        _res.add("cellString", node.getText());
        // The node itself is stored as a row value so callbacks can get from a row back to its
        // node.
        _res.add(USER_DATA, node);
        _res.add("cellTopMargin", cellTopMargin);

        setValues(_res);

        // A tip already showing for this row is shown again when the node's tip text no longer
        // matches it.
        if (TextTip.isTipShowing() && row == _tipRow &&
            !node.getTip().equals(TextTip.getText())) showTip();
    }

    private Rect _getPreferredCenterInRect() {
        Rect screenRect;
        Rectangle mainWindowBounds;
        // A null external window means the client fills the screen.
        ExternalWindow origin = rootView().externalWindow();
        mainWindowBounds = new Rectangle(0, 0, 0, 0);

        // If the client is in a window
        if (origin != null) {
            // We need to convert everything over to the AWT
            java.awt.Window w = AWTCompatibility.awtWindowForExternalWindow(origin);
            // External window bounds come from the AWT window behind it.
            mainWindowBounds = w.getBounds();
        } else {
            // The client is full screen.
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            mainWindowBounds = new Rectangle(0, 0, d.width, d.height);
        }

        // Combine vars for NS ns.application Rect.
        screenRect = new Rect(
            mainWindowBounds.x,
            mainWindowBounds.y,
            mainWindowBounds.width,
            mainWindowBounds.height);

        return screenRect;
    }

    private Point _getPopupPoint(int x, int y) {
        // Converts a point in this view to absolute coordinates for placing the popup menu.
        return ScreenUtils.convertToAbsolute(x, y, this);
    }

}
