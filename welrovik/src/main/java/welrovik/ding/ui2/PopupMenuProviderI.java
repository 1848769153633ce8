package welrovik.ding.ui2;

/**
 * Implementers return a PopupMenu.
 */

public interface PopupMenuProviderI {
	/**
	 * Get the PopupMenu that should be displayed.
	 * 
	 * @return the menu that should be displayed.
	 */
	PopupMenu getMenu();
}
