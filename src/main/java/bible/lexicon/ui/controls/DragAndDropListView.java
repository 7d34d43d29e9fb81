/*
 * Adds drag-to-reorder to a ListView: a press in the leftmost sixth of the list starts a drag, and
 * a bitmap of the touched row floats in its own window and follows the finger. On release the drop
 * listener receives the start and end positions. onTouchEvent drives startDrag, then drag on each
 * move, then stopDrag, and these three share mDragView and mDragPointOffset. While no drag is
 * active, touches go to the normal ListView handling.
 */
package bible.lexicon.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragAndDropListView extends ListView
{
    /**
     * Floating snapshot of the dragged row; it is non-null only between startDrag and stopDrag.
     */
    ImageView        mDragView;
    /**
     * Distance from the finger to the row's top, minus the list's offset on screen, so y minus
     * this value is the overlay's window position.
     */
    int              mDragPointOffset;
    GestureDetector  mGestureDetector;
    int              mStartPosition;
    int              mEndPosition;
    boolean          mDragMode;
    boolean          enabled = true;
    DropListener     mDropListener;
    DragListener     mDragListener;
    RemoveListener   mRemoveListener;

    public DragAndDropListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public void setDropListener(DropListener onDrop)
    {
        mDropListener = onDrop;
    }
    public void setRemoveListener(RemoveListener onRemove)
    {
        mRemoveListener = onRemove;
    }
    public void setDragListener(DragListener ondrag)
    {
        mDragListener = ondrag;
    }
    /**
     * Switches only the drag feature; the list's own enabled state is left as it is.
     */
    public void setEnabled(boolean en)
    {
        enabled = en;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int action;
        int x, y;

        action = ev.getAction();
        x = (int) ev.getX();
        y = (int) ev.getY();
        // Example: on a list 600 pixels wide, a press with x below 100 starts drag mode, while
        // presses further right scroll and tap as usual.
        if(action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 6)
            mDragMode = true;

        // Checked on every event, so disabling mid-drag removes the floating row and hands the rest
        // of the gesture back to the list.
        if(mDragMode && !enabled)
            stopDrag(mStartPosition - getFirstVisiblePosition());
        if(mDragMode)
            mDragMode = enabled;
        if(!mDragMode)
            return super.onTouchEvent(ev);

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                mStartPosition = pointToPosition(x,y);
                if(mStartPosition != INVALID_POSITION)
                {
                    // pointToPosition gives an adapter position, but getChildAt needs an index
                    // among the visible children, hence the subtraction.
                    int itemPosition = mStartPosition - getFirstVisiblePosition();
                    mDragPointOffset = y - getChildAt(itemPosition).getTop();
                    // Subtracting rawY minus y removes the list's top on screen. Example: with the
                    // list at screen y 200 and a press at y 130 in a row whose top is 100, the
                    // offset is 30 minus 200, which is -170. y minus the offset then puts the
                    // overlay at 300, the row's top on screen.
                    mDragPointOffset -= ((int)ev.getRawY()) - y;
                    startDrag(itemPosition,y);
                    drag(0,y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(0,y);
                break;
            // Any action other than down and move ends the drag, including up and cancel. A drop
            // is reported only if both ends hit a row, and the two positions may be equal.
            default:
                mDragMode = false;
                mEndPosition = pointToPosition(x,y);
                stopDrag(mStartPosition - getFirstVisiblePosition());
                if(mDropListener != null && mStartPosition != INVALID_POSITION && mEndPosition != INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, mEndPosition);
                break;
        }
        return true;
    }
    private void drag(int x, int y)
    {
        WindowManager.LayoutParams layoutParams;

        if(enabled && (mDragView != null))
        {
            layoutParams   = (WindowManager.LayoutParams)mDragView.getLayoutParams();
            // Both callers pass 0 for x, so the overlay stays at the left edge and moves only
            // vertically.
            layoutParams.x = x;
            layoutParams.y = y - mDragPointOffset;
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(mDragView, layoutParams);
            if(mDragListener != null)
                mDragListener.onDrag(x, y, null);
        }
    }
    private void startDrag(int itemIndex, int y)
    {
        View item;
        Context context;
        ImageView v;
        Bitmap bitmap;
        WindowManager.LayoutParams layoutParams;

        if(enabled)
        {
            // Clears any overlay left from an earlier drag before adding a new one.
            stopDrag(itemIndex);
            item = getChildAt(itemIndex);
            if(item != null)
            {
                item.setDrawingCacheEnabled(true);
                if(mDragListener != null)
                    mDragListener.onStartDrag(item);
            }
            else
                return;
            // The drawing cache was enabled just above, which getDrawingCache needs in order to
            // return the row's picture.
            bitmap = Bitmap.createBitmap(item.getDrawingCache());
            layoutParams         = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = y - mDragPointOffset;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
            // The overlay can't take focus or touches, so the whole gesture keeps reaching this
            // list.
            layoutParams.flags  = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
            context = getContext();
            v = new ImageView(context);
            v.setImageBitmap(bitmap);
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).addView(v, layoutParams);
            mDragView = v;
        }
    }
    private void stopDrag(int itemIndex)
    {
        if(mDragView != null)
        {
            // getChildAt returns null when the start row has scrolled out of view, so a drag
            // listener must accept a null view here.
            if(mDragListener != null)
                mDragListener.onStopDrag(getChildAt(itemIndex));
            mDragView.setVisibility(GONE);
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }
    public interface DropListener
    {
       public void onDrop(int from, int to);
    }
    public interface RemoveListener
    {
       public void onRemove(int which);
    }
    public interface DragListener
    {
       public void onDrag(int x, int y, ListView listView);
       public void onStartDrag(View itemView);
       public void onStopDrag (View itemView);
    }
}
