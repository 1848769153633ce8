package welrovik.ding.ui2;

/**
 * The object that manages a PopupMenu (see PopupMenu.setManager).
 */
public interface PopupMenuManagerI {
}
