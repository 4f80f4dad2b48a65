package cz.dorvezo.dragdrop;

/**
 * A view a drag can start from.
 */
public interface DragSource {
	/**
	 * Called when a drag that started here ends.
	 *
	 * @param target the drop target under the finger, or null when the drag ended elsewhere
	 */
	void onDropCompleted(DropTarget target);
}
