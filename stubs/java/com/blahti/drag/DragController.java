/*
 * Stand-in for com.blahti.drag.DragController (DragController sample code, no artifact anywhere):
 * runs one drag at a time. startDrag picks up a child of a DragLayer; the layer's touches then
 * move it, keeping the point where the finger holds it, and the DragListener hears the start,
 * each move and the end.
 */
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DragController {

    public static final int DRAG_ACTION_MOVE = 0;

    private final List<DragLayer> dropTargets = new ArrayList<>();
    private DragListener listener;
    private View dragView;
    private float grabX;
    private float grabY;

    public DragController(Context context) {
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    /** A layer whose children may be dragged, and that takes their drops. */
    public void addDropTarget(DragLayer target) {
        dropTargets.add(target);
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (!(v.getLayoutParams() instanceof MyAbsoluteLayout.LayoutParams) || !dropTargets.contains(v.getParent())) {
            return;
        }
        dragView = v;
        grabX = Float.NaN;
        if (listener != null) {
            listener.onDragStart(source, dragInfo, dragAction);
        }
    }

    boolean isDragging() {
        return dragView != null;
    }

    boolean onTouchEvent(MotionEvent ev) {
        MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) dragView.getLayoutParams();
        float x = ev.getX();
        float y = ev.getY();
        if (Float.isNaN(grabX)) {
            grabX = x - lp.x;
            grabY = y - lp.y;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lp.x = Math.max(0, Math.round(x - grabX));
                lp.y = Math.max(0, Math.round(y - grabY));
                dragView.setLayoutParams(lp);
                if (listener != null) {
                    listener.onDragMove(lp.x, lp.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragView = null;
                if (listener != null) {
                    listener.onDragEnd(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
