package cz.dorvezo.dragdrop;

/**
 * Marks a view a drag can be dropped on; the DragLayer looks such views up under the finger.
 */
public interface DropTarget {
}
