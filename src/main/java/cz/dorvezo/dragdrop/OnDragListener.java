package cz.dorvezo.dragdrop;

/**
 * Told by the DragController about the course of a drag.
 */
public interface OnDragListener {
	/**
	 * Turns scrolling of the root view off while a drag runs, and on again.
	 */
	void setScrollableRootView(boolean scrollable);

	void onDragStart(DragSource source, Object dragInfo, int dragAction);

	/**
	 * @param screenX finger position on the screen
	 * @param screenY finger position on the screen
	 */
	void onDragging(int screenX, int screenY);

	void onDragEnd(Object dragInfo);
}
