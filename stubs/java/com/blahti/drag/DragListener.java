/*
 * Stand-in for com.blahti.drag.DragListener (DragController sample code, no artifact anywhere):
 * told by a DragController when a drag starts, moves and ends.
 */
package com.blahti.drag;

public interface DragListener {

    void onDragStart(DragSource source, Object info, int dragAction);

    /** The dragged view's new top-left corner, in the drag layer's coordinates. */
    void onDragMove(int x, int y);

    /** Where the finger left the drag layer. */
    void onDragEnd(float x, float y);
}
