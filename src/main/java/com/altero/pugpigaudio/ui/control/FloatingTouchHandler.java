/*
 * Each press stores the pointer's screen position and the view's own position, and each move then
 * sets the view to that start plus the pointer's total travel, clamped inside the padded parent,
 * rather than adding up each step. The move listener must be set before a drag reaches past the
 * slop.
 */
package com.altero.pugpigaudio.ui.control;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be dragged inside its parent, kept off the parent's edges by the padding. A press
 * that does not move past the touch slop is a tap and performs the view's click.
 */
public class FloatingTouchHandler implements View.OnTouchListener {
    /**
     * Pixel gaps from the parent's edges; start bounds the left and end the right, whatever the
     * layout direction.
     */
    public interface Padding {
        int getTop();
        int getBottom();
        int getStart();
        int getEnd();
    }

    /**
     * Start fires once past the slop, moving fires after each placement, and end fires on release
     * or cancel; a tap fires none of them.
     */
    public interface MoveListener {
        void onMoveStart();
        void onMoving(View movingView);
        void onMoveEnd(View movedView);
    }

    private final Padding padding;
    private MoveListener moveListener;
    private float downRawX;
    private float downRawY;
    private float downViewX;
    private float downViewY;
    private boolean moving = false;

    public FloatingTouchHandler(Padding padding) {
        this.padding = padding;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates are used because the view moves under the finger, and its own
                // coordinates would shift with it.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downViewX = view.getX();
                downViewY = view.getY();
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!moving) {
                    // With a slop of 8, a travel of (5, 6) is 7.8 and is still a tap; a travel of
                    // (6, 8) is 10 and starts the drag.
                    if (Math.hypot(dx, dy) <= ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    moving = true;
                    moveListener.onMoveStart();
                }
                View parent = (View) view.getParent();
                // A 150-wide view in a 1080-wide parent with end padding 30 stops at x 900, even
                // though 850 plus 100 asks for 950.
                view.setX(clamp(downViewX + dx, padding.getStart(), parent.getWidth() - view.getWidth() - padding.getEnd()));
                view.setY(clamp(downViewY + dy, padding.getTop(), parent.getHeight() - view.getHeight() - padding.getBottom()));
                moveListener.onMoving(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    moveListener.onMoveEnd(view);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            default:
                return false;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
