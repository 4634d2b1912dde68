/*
 * Stand-in for com.blahti.drag.DragSource (DragController sample code, no artifact anywhere): a
 * view that drags start from.
 */
package com.blahti.drag;

public interface DragSource {
}
