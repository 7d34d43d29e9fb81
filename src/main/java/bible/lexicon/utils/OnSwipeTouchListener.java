/*
 * Turns raw touch events on a view into swipe, tap, long-press and double-tap callbacks that
 * subclasses override. Each event handed to onTouch goes to one GestureDetector, which calls the
 * inner GestureListener. That listener calls the outer hook methods. For a fling, it first picks
 * the dominant axis and then checks distance and speed before choosing one of the four swipe
 * hooks. Only a swipe hook's return value reaches onTouch and tells the view whether the event was
 * consumed.
 */
package bible.lexicon.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener() {
        gestureDetector = new GestureDetector(new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A view that is not clickable does not take the touch-down itself and would get no more
        // events of the gesture, so the listener takes it. A clickable view keeps its own handling.
        return gestureDetector.onTouchEvent(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN && !v.isClickable());
    }

    /**
     * Default hooks do nothing and report not handled. The results of the tap, long-press and
     * double-tap hooks are discarded by GestureListener; only the swipe hooks' results are
     * returned from onFling.
     */
    public boolean onOnSingleTapUp() { return false;}
    public boolean onOnLongPress() { return false;}
    public boolean onOnDoubleTap() { return false;}
    public boolean onSwipeRight() { return false;}
    public boolean onSwipeLeft() { return false;}
    public boolean onSwipeTop() { return false;}
    public boolean onSwipeBottom() { return false;}

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits use MotionEvent coordinates: distance in pixels and velocity in pixels per
         * second. A fling must exceed both on its dominant axis to count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public void onLongPress(MotionEvent e) {
            onOnLongPress();
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onOnDoubleTap();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onOnSingleTapUp();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The larger movement picks the axis. For example, diffX = 150 and diffY = 40 is
                // horizontal; with velocityX = 300 both limits pass, and because diffX is
                // positive, onSwipeRight is called. A tie goes to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSwipeRight();
                        } else {
                            result = onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            result = onSwipeBottom();
                        } else {
                            result = onSwipeTop();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
