/*
 * Tracks a two-finger pinch from raw MotionEvents and reports its begin, moves and end to one
 * ZoomListener. A pinch starts when a second pointer goes down. It ends when any pointer goes up
 * or the gesture is cancelled. Each move in between updates the span and focus that getScale and
 * getFocus read. The caller passes every touch event to onTouchEvent and uses the result to tell
 * whether that event belongs to the pinch.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows two-finger pinches. The scale is the distance between the fingers over the distance when
 * the second finger went down; the focus is the point halfway between them.
 */
public class ZoomDetector {

    public interface ZoomListener {
        void onZoom(ZoomDetector detector);

        void onZoomBegin(ZoomDetector detector);

        void onZoomEnd(ZoomDetector detector);
    }

    private ZoomListener listener;
    private boolean scaling;
    /**
     * Both spans start at 1, so getScale gives 1 before any pinch.
     */
    private float startSpan = 1;
    private float span = 1;
    private final PointF focus = new PointF();

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    public boolean isScaling() {
        return scaling;
    }

    public float getScale() {
        // Fingers 100 px apart at the start and 150 px apart now give 150 / 100 = 1.5.
        return span / startSpan;
    }

    public PointF getFocus() {
        // The same PointF is overwritten by each measure, so a caller that keeps it sees later
        // values.
        return focus;
    }

    /** True while a pinch is under way, so the event is not used for anything else. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the step from one pointer to two starts a pinch. A third finger going down
                // does not restart it.
                if (!scaling && event.getPointerCount() == 2) {
                    measure(event);
                    // Two pointers on the same spot give a span of 0. Using 1 instead keeps
                    // getScale from dividing by zero.
                    startSpan = span > 0 ? span : 1;
                    scaling = true;
                    if (listener != null)
                        listener.onZoomBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With three or more fingers, only pointer indices 0 and 1 are measured.
                if (scaling && event.getPointerCount() >= 2) {
                    measure(event);
                    if (listener != null)
                        listener.onZoom(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scaling) {
                    scaling = false;
                    if (listener != null)
                        listener.onZoomEnd(this);
                    // The event that ends the pinch is still claimed by it, although scaling is
                    // already false. This includes a finger lifting from a three-finger pinch.
                    return true;
                }
                break;
        }
        return scaling;
    }

    private void measure(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        // Fingers at (0,0) and (30,40) give a span of 50 and a focus of (15,20).
        span = (float) Math.sqrt(dx * dx + dy * dy);
        focus.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
