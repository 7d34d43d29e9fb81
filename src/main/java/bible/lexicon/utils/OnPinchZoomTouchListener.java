/*
 * Tracks two-finger touches on a TextView. When a second finger lands more than 10 pixels from the
 * first, mode becomes ZOOM, and lifting any extra finger resets it to NONE.
 */
package bible.lexicon.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bible.lexicon.debug.Debug;

public class OnPinchZoomTouchListener implements View.OnTouchListener {

    static final int NONE = 0;
    static final int ZOOM = 1;
    static final int MIN_FONT_SIZE = 10;
    static final int MAX_FONT_SIZE = 50;
    int mode = NONE;
    float oldDist = 1f;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        TextView textView = (TextView) view;

        // Masking strips the pointer index from the action, so the second finger's down and up
        // events match these cases.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = (float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                Debug.log("PinchZoom", "oldDist=" + oldDist, true);
                if(oldDist > 10f) {
                    mode = ZOOM;
                    Debug.log("PinchZoom", "mode=ZOOM", true);
                }

                break;

        }

        // Returning false leaves the event unconsumed, so the TextView still handles it.
        return(false);
    }
}
