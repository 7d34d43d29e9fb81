/*
 * Extends WebView to turn a two-finger pinch into stepwise font-size requests and to report scroll
 * offsets to a registered listener. Each constructor calls ini, which reads the pinch sensitivity
 * from the app settings and exposes this object to page JavaScript. onTouchEvent lets WebView
 * handle the event first, then runs a small state machine in mode: DRAG on the first finger, ZOOM
 * once a second finger lands far enough away, and NONE when any finger lifts. While zooming, move
 * events are throttled by sensitivity, and the current spread measured against the starting spread
 * picks the direction sent to OnFontSizeChangeListener.
 */
package bible.lexicon.ui.controls;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.debug.Debug;

public class WebViewEx extends WebView
{
    // The 3 states (events) which the user is trying to perform
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spread in pixels captured when the second finger lands; every later move is compared
     * against this fixed value, not against the previous move.
     */
    float oldDist = 1f;
    float scale = 0.0f;
    float oldscale = 0.0f;
    /**
     * Number of qualifying move events to skip between font-size steps; read once in ini.
     */
    int sensitivity = 0;

    public WebViewEx(Context context)
    {
        super(context);
        ini();
    }

    public WebViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ini();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs,defStyle);
        ini();
    }

    int displayHeight;

    public void ini()
    {
        // init variables
        onScrollListener = null;
        onFontSizeChangeListener = null;
        // The setting is stored as text and parsed with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException during construction.
        sensitivity = Integer.valueOf(MainActivity.hThis.config.getSetting("settBiblereaderPinchzoomSensitivity", Config.SETT_PINCHZOOMBIBLEREADER_DEF));

        // Registers this view under the name android, so page scripts can call its
        // @JavascriptInterface methods, here onSelection, as android.onSelection.
        this.addJavascriptInterface(this, "android");
    }

    // onJavascript incomming event
    @JavascriptInterface
    public void onSelection(String stuff)
    {
        Debug.log("Webview", stuff, true);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Scroll listener

    public interface OnScrollListener
    {
        void onScroll(WebViewEx obj, int l, int t);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // Forwards the new horizontal and vertical offsets after WebView has updated its own
        // state; the old offsets are dropped.
        if (this.onScrollListener != null)
            this.onScrollListener.onScroll(this,l, t);
    }

    private OnScrollListener onScrollListener;

    public void setOnScrollListener(OnScrollListener listener)
    {
        onScrollListener = listener;
    }

    // ----------------------------------------------------------------------------------
    // Font size change

    public interface OnFontSizeChangeListener
    {
        /**
         * direction is +1 when the fingers spread apart and -1 when they pinch together.
         */
        void onChange(int direction);
        void onDone();
    }
    int calls=0;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Handle touch events here...

        boolean result = super.onTouchEvent(event);

        // Gesture tracking runs only for clickable views; the WebView's own handling above runs
        // either way, and its result is what gets returned.
        if (this.isClickable())
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:

                    oldDist = spacing(event);
                    // Fingers closer than 5 pixels leave mode unchanged, so a ZOOM never starts
                    // with oldDist near zero, since oldDist later serves as a divisor.
                    if (oldDist > 5f)
                    {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // onDone fires only when a pinch was active; lifting any one finger ends the
                    // gesture, so later moves of the remaining finger do nothing here.
                    if (this.onFontSizeChangeListener != null)
                        if (mode == ZOOM)
                            onFontSizeChangeListener.onDone();

                    mode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG)
                    {
                        // dragging is left to the WebView itself
                    }
                    else if (mode == ZOOM)
                    {                                  // pinch zooming
                        float newDist = spacing(event);
                        if (newDist > 5f)
                        {
                            // calls is not reset when a gesture ends, so the count carries into
                            // the next pinch. With sensitivity 3, the fourth qualifying move fires
                            // a step and resets the count.
                            calls += 1;
                            if (calls > sensitivity)
                            {
                                Debug.log("WebviewEx", "calls=" + calls + ", sensitivity=" + sensitivity, true);

                                // Example: a pinch that starts 200 px apart and is now at 250 px
                                // gives 1.25 and a +1 step, while 150 px gives 0.75 and a -1 step;
                                // exactly 1 sends nothing. Since oldDist stays fixed, holding the
                                // fingers wider keeps sending +1 at every throttled step.
                                scale = newDist / oldDist; // if scale > 1 means zoom in...if scale < 1 means zoom out
                                if (scale > 1)
                                    if (this.onFontSizeChangeListener != null)
                                        this.onFontSizeChangeListener.onChange(1);

                                if (scale < 1)
                                    if (this.onFontSizeChangeListener != null)
                                        this.onFontSizeChangeListener.onChange(-1);

                                calls = 0;
                            }
                        }
                    }
                    break;
            }
        }

        return result;
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event)
    {
        // Uses pointer indices 0 and 1, which exist whenever this runs, because both callers need
        // a second finger down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private OnFontSizeChangeListener onFontSizeChangeListener;

    public void setOnFontSizeChangeListener(OnFontSizeChangeListener listener)
    {
        onFontSizeChangeListener = listener;
    }
}
