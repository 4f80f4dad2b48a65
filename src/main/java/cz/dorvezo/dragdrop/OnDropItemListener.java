package cz.dorvezo.dragdrop;

/**
 * Told by a DragItem when a drag that started on it ends.
 */
public interface OnDropItemListener {
	/**
	 * Called at the end of every drag, after onApplyDrag when there was a target.
	 */
	void onStopDrag();

	void onApplyDrag(DragSource source, DropTarget target);
}
