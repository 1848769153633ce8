/*
 * Draws one tree node as a list row: an attention button, an annotation button, the main icon
 * button and a text label share the first line, and an optional indented second line shows the
 * node's "doing" text. setNode registers the view as a watcher of the node, and every notice
 * variant leads to _updateViews, which refreshes images, text and tip, lays the row out again and
 * tells the wrapping item its height may have changed. Selection and drop-edge state decide what
 * _drawBackground paints under the subviews. Mouse handling selects the row, opens the node on
 * double click, pops the node's menu, starts drags past a small threshold and reorders peers when
 * another NodeView is dropped here. getDoing and the second-line code cast the node to
 * VizCardNode, so nodes shown here must be of that type.
 */
package welrovik.ding.ui2.list;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.ui2.PeerGroupNode;
import welrovik.ding.ui2.PeerNode;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.PopupMenuProviderI;
import welrovik.ding.ui2.VizCardNode;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.MenuCueImage;
import welrovik.ding.ui2.widgets.TextTip;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeNodeDragImage;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.DragSource;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.Label;
import netscape.application.ListItem;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;

/**
 * A view for a node in a list.
 */

public class NodeView extends ItemView implements WatcherI, Target, DragSource, DragDestination {
    /**
     * Returns null from viewForMouse so that presses over the text reach the enclosing row, which
     * handles selection, dragging and tips.
     */
    static class MouseIgnoringLabel extends Label {
        private NodeView owner;

        public MouseIgnoringLabel(NodeView owner, String title, Font font) {
            super(title, font);
            this.owner = owner;
            this.owner = owner;
        }

        public View viewForMouse(int x, int y) {
            return null;
        }
    }

    /**
     * Lets the annotation button fetch the node's annotation menu when it pops up, because the
     * node itself is already the main button's menu provider and would give its main menu.
     */
    class AnnotationMenuAdapter implements PopupMenuProviderI {
        TreeNode node;

        public AnnotationMenuAdapter(TreeNode theNode) {
            node = theNode;
        }

        public PopupMenu getMenu() {
            return node.getAnnotationMenu();
        }
    }

    /**
     * Default background of a selected row.
     */
    public static final Color LIGHTER_GRAY = new Color(.85f, .85f, .85f);
    /**
     * Default border colour of a selected row, also used for the drop-edge lines.
     */
    public static final Color CREAM = new Color(.95f, .95f, .85f);
    public static final int LINE_MARGIN = 2;
    public static final int SECOND_LINE_INDENT = 5;
    /**
     * The node being shown and watched; it stays set after setNode(null) detaches the view.
     */
    private TreeNode _node;
    /**
     * The left margin is where the first line starts, the right and bottom margins are added in
     * minSize, and the top margin is added in _getFirstLineBaseline.
     */
    protected int _leftMargin = LINE_MARGIN;
    protected int _rightMargin = LINE_MARGIN + 1;
    protected int _topMargin = 1;
    protected int _bottomMargin = 1;

    // Style related ivars
    private Color backgroundColor = Color.lightGray;
    private Color selectedColor = LIGHTER_GRAY;
    private Color borderColor = Color.lightGray;
    /**
     * Zero means no border is drawn around an unselected row.
     */
    private int borderThickness = 0;
    private Color selectedBorderColor = CREAM;
    /**
     * Also sets how many lines mark a highlighted drop edge.
     */
    private int selectedBorderThickness = 2;
    private boolean _twoLine = true;
    /**
     * True while this view has put up the shared tip, so updateTip knows whether to refresh it or
     * close it.
     */
    private boolean _isMyTipShowing = false;

    // Widget ivars
    DingButton extraIconButton;
    /**
     * Stays null when the node had no annotation image at build time, and _layout and _updateViews
     * then skip it.
     */
    DingButton annotationButton;
    DingButton mainIconButton;
    MouseIgnoringLabel text;
    /**
     * Created by constructSecondLine but only added to the view when layoutSecondLine finds text
     * to show.
     */
    MouseIgnoringLabel secondLine;

    public NodeView(TreeNode node) {
        super();
        setNode(node);
    }

    /**
     * Leaves the view without a node, and no subviews exist until setNode is called.
     */
    public NodeView() {
        super();
    }

    public TreeNode getNode() {
        return _node;
    }

    /**
     * Stops watching the old node first, so its changes no longer reach this view. A null node
     * only detaches the view. A real node is watched and the subviews are then built for it.
     */
    public void setNode(TreeNode node) {
        if (_node != null) {
            ignore(_node);
        }
        if (node == null) {
            removeFromSuperview();
            return;
        }
        _node = node;
        watch(_node);
        _build();
    }

    public void setSelectedColor(Color newColor) {
        selectedColor = newColor;
    }

    public void setBackgroundColor(Color newColor) {
        backgroundColor = newColor;
    }

    public void setBorderColor(Color newColor) {
        borderColor = newColor;
    }

    /**
     * @see ItemView#noteRemovalFrom
     **/
    public void noteRemovalFrom(ActiListView oldList) {
        // Stops watching the node before the base class handles the removal.
        setNode(null);
        super.noteRemovalFrom(oldList);
    }

    /**
     * The minimum size we should be is that of our subviews!
     */
    public Size minSize() {
        // When the base class reports 0x0, the size is taken from what the subviews cover plus the
        // right and bottom margins, so subviews reaching 120x18 give 123x19.
        Size size = super.minSize();

        if ((size.width == 0) && (size.height == 0)) {
            Size subSize = subviewsSize();
            subSize.width += _rightMargin;
            subSize.height += _bottomMargin;
            return subSize;
        } else {
            return size;
        }
    }

    /**
     * The background is painted first so the subviews draw over it.
     */
    public void drawView(Graphics g) {
        _drawBackground(g);
        super.drawView(g);
    }

    /**
     * A selected row uses the selected colours and a 2-pixel border, drawn as nested outlines each
     * one pixel further in. A highlighted drop edge is then drawn as selectedBorderThickness
     * full-width lines going up from y. For a selected row of height 20 the rectangle shrinks to
     * height 16, so a bottom edge fills rows 15 and 14, while a top edge always fills rows 1 and
     * 0.
     */
    protected void _drawBackground(Graphics g) {
        int thickness;
        Color borderColor;
        Color background;
        if (isSelected()) {
            thickness = selectedBorderThickness;
            borderColor = selectedBorderColor;
            background = selectedColor;
        } else {
            thickness = borderThickness;
            borderColor = this.borderColor;
            background = backgroundColor;
        }
        Rect aRect = localBounds();

        g.setColor(background);
        g.fillRect(aRect);

        g.setColor(borderColor);
        // Each pass draws one outline, then shrinks the rectangle by a pixel on every side.
        while (thickness != 0) {
            g.drawRect(aRect);
            aRect.growBy(-1, -1);
            thickness -= 1;
        }
        if (_highlightedEdge != NO_EDGE) {
            int y;
            if (_highlightedEdge == TOP_EDGE) {
                y = selectedBorderThickness - 1;
            } else {
                y = aRect.height - 1;
            }
            g.setColor(selectedBorderColor);
            for (int i = selectedBorderThickness; i != 0; i--) {
                g.drawLine(0, y, width(), y);
                y--;
            }
        }
    }

    /**
     * The subviews must exist and be sized before _layout measures them.
     */
    protected void _build() {
        _constructSubviews();
        _layout();
    }

    protected void _constructSubviews() {
        // Alt button (Need attention, etc.)
        extraIconButton = (DingButton) DingButton.createIconBarButton(0, 0, 2, 2);

        // Clicking this button sends the "doAlt" command to the node.
        extraIconButton.setTarget(getNode());
        extraIconButton.setCommand("doAlt");

        if (getNode().needsAttention()) {
            Image image = getNode().getAltImage();
            extraIconButton.setImage(image);
            // Two pixels are added around the image, and the same is done for the annotation
            // button.
            extraIconButton.setMinSize(image.width() + 2, image.height() + 2);
            extraIconButton.sizeToMinSize();
            addSubview(extraIconButton);
        }

        // Annotation button
        Image image = getNode().getAnnotationImage();
        // The annotation button is only built when an image exists at build time; an image that
        // shows up later does not create one.
        if (image != null) {
            annotationButton = (DingButton) DingButton.createIconBarButton(0, 0, 2, 2);
            annotationButton.setImage(image);
            if (getNode().getAnnotationMenu() != null) {
                annotationButton.setMenuProvider(new AnnotationMenuAdapter(getNode()));
            } else {
                // Without a menu the button is made insensitive and shows no border on mouse-over.
                annotationButton.setSensitivity(0);
                annotationButton.setMouseOverBorder(EmptyBorder.emptyBorder());
            }
            annotationButton.setMinSize(image.width() + 2, image.height() + 2);
            annotationButton.sizeToMinSize();
            addSubview(annotationButton);
        }

        // Main icon button
        image = getNode().getImage();
        mainIconButton = (DingButton) DingButton.createIconBarButton(0, 0, 2, 2);
        mainIconButton.setImage(image);
        if (getNode().getMenu() != null) {
            // The menu-cue image is shown on hover only when the node has a menu.
            mainIconButton.setMouseOverImage(new MenuCueImage(image));
            mainIconButton.setMenuProvider(getNode());
        } else {
            mainIconButton.setSensitivity(0);
            mainIconButton.setMouseOverBorder(EmptyBorder.emptyBorder());
        }
        // The main icon gets one more pixel of width than the other buttons.
        mainIconButton.setMinSize(image.width() + 3, image.height() + 2);
        mainIconButton.sizeToMinSize();

        // Add it to our view!
        addSubview(mainIconButton);

        // Get the text
        text = new MouseIgnoringLabel(this, getNode().getText(), getNode().getFont());
        text.setColor(getNode().getColor());
        text.sizeToMinSize();
        // Widened by one pixel beyond its minimum size, and _updateViews does the same after each
        // text change.
        text.sizeTo(text.width() + 1, text.height());
        addSubview(text);

        // Builds the second line but does not add it; layoutSecondLine decides whether it is
        // shown.
        constructSecondLine();

        updateTip();
    }

    protected void constructSecondLine() {
        // The text comes from the node, and the font and colour come from the user preferences.
        secondLine =
                new MouseIgnoringLabel(this, ((VizCardNode) getNode()).doing(), Font.fontNamed(DingPrefs.doingFont()));
        secondLine.setColor(new Color(DingPrefs.doingColor()));
    }

    protected boolean useMultipleLines() {
        return getNode().useMultipleLines();
    }

    /**
     * Places the views left to right on one shared baseline, and each _lineLayout call returns the
     * next x. With a left margin of 2, a shown 18-pixel attention button and no annotation button,
     * the main icon starts at x 20. The text sits one pixel above the baseline.
     */
    protected void _layout() {
        int y = _getFirstLineBaseline();
        int x = _leftMargin;

        if (extraIconButton.superview() != null) {
            // Lay out the alt
            x = _lineLayout(extraIconButton, x, y);
        }

        // Lay out the annotation
        if (annotationButton != null) {
            x = _lineLayout(annotationButton, x, y);
        }

        // Lay out the main icon button
        x = _lineLayout(mainIconButton, x, y);

        // Lay out the text
        _lineLayout(text, x, y - 1);

        layoutSecondLine(y);
    }

    /**
     * Adds the label the first time there is doing text and multiple lines are on, widening it by
     * 10 pixels. It removes the label otherwise. Its bottom is placed at the first baseline plus
     * LINE_MARGIN plus its own height, so its top sits 2 pixels below the first line, at x 7 with
     * the default margin.
     */
    protected void layoutSecondLine(int firstLineBaseline) {
        if (useMultipleLines() && ((VizCardNode) getNode()).doing() != null
                && ((VizCardNode) getNode()).doing().length() > 0) {
            if (!secondLine.isInViewHierarchy()) {
                addSubview(secondLine);
                secondLine.sizeToMinSize();
                secondLine.sizeTo(secondLine.width() + 10, secondLine.height());
            }
        } else {
            if (secondLine.isInViewHierarchy()) {
                secondLine.removeFromSuperview();
            }
        }
        int y = firstLineBaseline + LINE_MARGIN + secondLine.height();
        _lineLayout(secondLine, _leftMargin + SECOND_LINE_INDENT, y);
    }

    /**
     * Once the node has lost its model the row removes itself and refreshes nothing. Otherwise
     * every subview is resized before _layout, and the wrapping item is told its height may have
     * changed, because the shown buttons and the second line can change the row height.
     */
    protected void _updateViews() {
        if (getNode().getModel() == null) {
            removeFromSuperview();
            return;
        }

        updateTip();

        if (getNode().needsAttention()) {
            Image image = getNode().getAltImage();
            extraIconButton.setImage(image);
            extraIconButton.setMinSize(image.width() + 2, image.height() + 2);
            extraIconButton.sizeToMinSize();

            if (extraIconButton.superview() == null) {
                addSubview(extraIconButton);
            }
        } else {
            if (extraIconButton.superview() != null) {
                extraIconButton.removeFromSuperview();
            }
        }

        if (annotationButton != null) {
            Image image = getNode().getAnnotationImage();
            annotationButton.setImage(image);
        }

        Image image = getNode().getImage();
        mainIconButton.setImage(image);
        // The menu cue is only refreshed when a menu provider was set at build time.
        if (mainIconButton.getMenuProvider() != null) {
            mainIconButton.setMouseOverImage(new MenuCueImage(image));
        }
        mainIconButton.setMinSize(image.width() + 3, image.height() + 2);
        mainIconButton.sizeToMinSize();

        text.setFont(getNode().getFont());
        text.setColor(getNode().getColor());
        text.setTitle(getNode().getText());

        text.sizeToMinSize();
        text.sizeTo(text.width() + 1, text.height());

        updateSecondLine();

        _layout();

        if (_wrappingItem != null) {
            _wrappingItem.noteHeightChange();
        }
        setDirty(true);
    }

    public String getDoing() {
        return ((VizCardNode) getNode()).doing();
    }

    /**
     * Does nothing before constructSecondLine has run. The title is only replaced when there is
     * doing text, but the font and colour are read from the preferences on every call, so
     * preference changes take effect.
     */
    protected void updateSecondLine() {
        if (secondLine == null) return;
        if (((VizCardNode) getNode()).doing() != null
                && ((VizCardNode) getNode()).doing().length() > 0) {
            secondLine.setTitle(((VizCardNode) getNode()).doing());
        }
        secondLine.setFont(Font.fontNamed(DingPrefs.doingFont()));
        secondLine.setColor(new Color(DingPrefs.doingColor()));

        secondLine.sizeToMinSize();
        secondLine.sizeTo(secondLine.width() + 10, secondLine.height());
    }

    /**
     * The first line is as tall as the tallest of the main icon, the text plus one, and the
     * attention button when it is shown; the annotation button is not counted. An 18-pixel icon
     * with 14-pixel text and a top margin of 1 gives a baseline of 19.
     */
    protected int _getFirstLineBaseline() {
        // Calculate height of first line
        int height = Math.max(mainIconButton.height(), text.height() + 1);
        if (extraIconButton.superview() != null) {
            height = Math.max(height, extraIconButton.height());
        }

        return _topMargin + height;
    }

    /**
     * Puts the view's bottom edge on the baseline and returns the x just past its right edge.
     */
    protected int _lineLayout(View view, int x, int base) {
        view.setBounds(x, base - view.height(), view.width(), view.height());
        x += view.width();
        return x;
    }

    /**
     * Opens the node at the screen point converted from the midpoint of bounds(), and returns
     * false when no node is set.
     */
    public boolean doubleClick() {
        if (_node != null) {
            Point location = ScreenUtils.convertToAbsolute(bounds().midX(), bounds().midY(), this);
            _node.open(location.x, location.y);
            return true;
        }
        return false;
    }

    public void rightClickDown(MouseEvent e) {
        if (_node == null) return;
        PopupMenu menu = _node.getMenu();
        if (menu == null) return;
        Point p = ScreenUtils.convertToAbsolute(e.x, e.y, this);
        menu.popupAbsolute(p.x, p.y);
    }

    /**
     * Any open tip is closed first. A double click opens the node and returns false, so the click
     * is not tracked. Otherwise the row is selected if it isn't already, and a context-menu
     * trigger pops the node's menu. Only plain presses record the click point and return true,
     * which lets mouseDragged measure the drag from there.
     */
    public boolean mouseDown(MouseEvent event) {
        _cancelTip();
        if (event.clickCount() == 2) {
            doubleClick();
            return false;
        }
        if ((_wrappingItem != null) && (_wrappingItem.listView() != null) && !isSelected()) {
            _wrappingItem.listView().selectItem(_wrappingItem);
        }
        if (PlatformUtils.isContextMenuTrigger(event)) {
            rightClickDown(event);
            return false;
        }
        _clickX = event.x;
        _clickY = event.y;
        return true;
    }

    public View viewForMouse(int x, int y) {
        return super.viewForMouse(x, y);
    }

    public void draw(Rect rect) {
        super.draw(rect);
    }

    /**
     * A drag starts once the pointer has moved more than this many pixels on either axis.
     */
    public static final int DRAG_THRESHOLD = 2;
    int _clickX;
    int _clickY;
    public static final int TOP_EDGE = 1;
    public static final int BOTTOM_EDGE = 2;
    public static final int NO_EDGE = 0;
    int _highlightedEdge = NO_EDGE;
    /**
     * The node's model at drag start, used to select the same node again after the drag is
     * accepted.
     */
    private Object _modelPreDrag;
    /**
     * Last pointer position seen by mouseMoved or mouseEntered; only its y is used, to place the
     * tip.
     */
    private int _candidateTipX;
    private int _candidateTipY;
    private String _tip;

    /**
     * A press at (10,5) followed by a drag to (13,5) moves 3 pixels, which is past the threshold
     * of 2, so a drag starts.
     */
    public void mouseDragged(MouseEvent event) {
        if ((Math.abs(event.x - _clickX) > DRAG_THRESHOLD) || (Math.abs(event.y - _clickY) > DRAG_THRESHOLD)) {
            dragStart(event);
        }
    }

    /**
     * Every drag is offered to this view; dragEntered and dragDropped then turn away sources that
     * are not other NodeViews.
     */
    public DragDestination acceptsDrag(DragSession session, int x, int y) {
        // To not accept drag, return null instead!
        return this;
    }

    /**
     * The drag carries the node as its data, with an image the size of this row.
     */
    public void dragStart(MouseEvent event) {
        _modelPreDrag = getNode().getModel();
        new DragSession(this, new TreeNodeDragImage(getNode(), width(), height()), 0, 0, event.x, event.y, "",
                getNode());
    }

    /**
     * Selects, in the list, the node whose model was recorded at drag start; the list is cast to
     * NodeListView.
     */
    public void dragWasAccepted(DragSession session) {
        if (_wrappingItem != null) {
            ((NodeListView) _wrappingItem.listView()).selectNodeWithModel(_modelPreDrag);
        }
    }

    public boolean dragWasRejected(DragSession session) {
        return true;
    }

    public View sourceView(DragSession session) {
        return this;
    }

    /**
     * Clears the highlight whether or not the drop is taken. Only another NodeView's PeerNode is
     * moved. When the source lies above this row, it goes after this node. Otherwise it goes after
     * this node's previous sibling, found by walking the parent's child and sibling chain, or
     * after null when this node is the first child. This matches the edge drawn by dragEntered.
     */
    public boolean dragDropped(DragSession session) {
        _highlightedEdge = NO_EDGE;
        draw();
        DragSource source = session.source();
        if ((source != this) && (source instanceof NodeView)) {
            PeerNode dragged = ((PeerNode) session.data());
            TreeNode after;
            if (((NodeView) source).bounds().y < bounds().y) {
                after = getNode();
            } else {
                if (getNode().getParent().getChild() != getNode()) {
                    after = getNode().getParent().getChild();
                    while (after.getSibling() != getNode()) {
                        after = after.getSibling();
                    }
                } else {
                    after = null;
                }
            }
            ((PeerGroupNode) getNode().getParent()).moveNodeAfter(dragged, after);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A source above this row lights the bottom edge and a source below lights the top edge,
     * showing where dragDropped will put it.
     */
    public boolean dragEntered(DragSession session) {
        DragSource source = session.source();
        if ((source != this) && (source instanceof NodeView)) {
            if (((NodeView) source).bounds().y < bounds().y) {
                _highlightedEdge = BOTTOM_EDGE;
            } else {
                _highlightedEdge = TOP_EDGE;
            }
            draw();
            return true;
        } else {
            return false;
        }
    }

    public void dragExited(DragSession session) {
        _highlightedEdge = NO_EDGE;
        draw();
    }

    public boolean dragMoved(DragSession session) {
        return true;
    }

    /**
     * The tip is the doing text, and a tip already shown by this view is shown again or closed so
     * it follows the change.
     */
    public void updateTip() {
        String doing = getDoing();
        if ((doing != null) && doing.length() > 0) {
            setTip(doing);
            if (_isMyTipShowing) {
                _showTip();
            }
        } else {
            setTip(null);
            if (_isMyTipShowing) {
                _cancelTip();
            }
        }
    }

    /**
     * Restarts the shared tip timer on each move and records the point the tip is placed from.
     */
    public void mouseMoved(MouseEvent evt) {
        TextTip.startTimerForTarget(this);
        _candidateTipX = evt.x;
        _candidateTipY = evt.y;
        super.mouseMoved(evt);
    }

    public void mouseEntered(MouseEvent evt) {
        TextTip.startTimerForTarget(this);
        _candidateTipX = evt.x;
        _candidateTipY = evt.y;
        super.mouseEntered(evt);
    }

    public void mouseExited(MouseEvent evt) {
        _cancelTip();
        super.mouseExited(evt);
    }

    public String getTip() {
        return _tip;
    }

    public void setTip(String text) {
        _tip = text;
    }

    /**
     * Shows nothing unless the root view's window is visible. An empty tip, or a shown second line
     * narrow enough to fit, closes any tip this view has up instead. The tip goes at the text
     * label's x and 20 pixels below the last pointer y, both converted to screen coordinates.
     */
    private void _showTip() {
        if (rootView() == null || rootView().externalWindow() == null || !rootView().externalWindow().isVisible()) {
            return;
        }
        if (_tip == null) {
            if (_isMyTipShowing) {
                _cancelTip();
            }
            return;
        }
        if (secondLine != null && secondLine.isInViewHierarchy()
                && secondLine.width() < width() - _leftMargin - 7) {
            // No tip if the second line is shown and not cut off; the tip
            // would just repeat it.
            if (_isMyTipShowing) {
                _cancelTip();
            }
            return;
        }
        Point location =
                ScreenUtils.convertToAbsolute(text.bounds().x, _candidateTipY + 20,
                        this);
        _isMyTipShowing = true;
        TextTip.display(location.x, location.y, _tip);
    }

    private void _cancelTip() {
        _isMyTipShowing = false;
        TextTip.close();
    }

    /**
     * Only the "showTip" command has an effect; any other command is ignored.
     */
    public void performCommand(String aCommand, Object anArgument) {
        if (aCommand.equals("showTip")) {
            _showTip();
        }
    }

    /* Tell us something has changed and we need to update! */

    public void notice(WatchableI observed) {
        // Every notice variant ends here, so any change of the watched node rebuilds the row's
        // contents.
        _updateViews();
    }

    public void notice(WatchableI observed, String aspect) {
        notice(observed);
    }

    public void notice(WatchableI observed, String aspect, Object parameter) {
        notice(observed, aspect);
    }

    public void wiseNotice(WatchableI observed, String aspect, Object parameter) {
        notice(observed, aspect);
    }

    /**
     * This method watches the model
     */
    public void watch(WatchableI watched) {
        // Registers this view with the node so its changes arrive through notice.
        watched.addWatcher(this);
    }

    public void ignore(WatchableI watched) {
        watched.removeWatcher(this);
    }
}
