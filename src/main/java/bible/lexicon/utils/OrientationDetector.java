/*
 * Watches registered views for layout passes after a rotation and forwards them to each view's
 * listener for a limited time. add registers a view, and notifyChange must be called on each
 * orientation change. notifyChange detaches every observer, then for each registered item with a
 * view it calls the listener once, attaches a global-layout listener and schedules a debounced
 * stop. A one-minute sweep stops anything still running. All work on views and observers is routed
 * to the main thread, and the items and running lists are shared by every method.
 */
package bible.lexicon.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import bible.lexicon.debug.Debug;

import java.util.ArrayList;

public class OrientationDetector {

    /**
     * Each new notifyChange cancels and reschedules an item's stop. Layout callbacks therefore
     * keep arriving until two seconds after the last rotation.
     */
    private static final long STOP_DELAY_MS = 2000L;
    /**
     * A fallback sweep that stops every item still in running one minute after the first
     * notifyChange of a burst.
     */
    private static final long RUNNING_GC_DELAY_MS = 60000L;

    private final ArrayList<OrientationDetectorData> items = new ArrayList<>();
    /**
     * Holds items that have an attached observer or a pending stop. It is filled by notifyChange
     * and emptied by stopInternal.
     */
    private final ArrayList<OrientationDetectorData> running = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a sweep is pending, which keeps a burst of rotations down to one queued
     * sweep.
     */
    private Runnable runningGcRunnable = null;

    public interface OnOrientationChangedListener {
        void onOrientationChanged();
    }

    public class OrientationDetectorData {
        public String title = null;
        public View view = null;
        public ViewTreeObserver vtObserver = null;
        public ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;
        public OnOrientationChangedListener listener = null;
        public Runnable stopRunnable = null;
        public boolean isListening = false;
    }

    /**
     * A base type that carries its item; attachListener replaces the empty onGlobalLayout with one
     * that calls the item's listener.
     */
    public class ItemGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public OrientationDetectorData item = null;

        public ItemGlobalLayoutListener(OrientationDetectorData item) {
            this.item = item;
        }

        @Override
        public void onGlobalLayout() {
        }
    }

    // Triggered when the orientation is changed
    public void notifyChange() {

        // Detaches all current observers first, so the attach below never leaves two layout
        // listeners on one view.
        stopAll();

        Debug.log("OnOrientationChangeListener", "Notify listeners", true);

        // A copy is iterated, so add or remove calls made from inside a listener do not disturb
        // the loop.
        ArrayList<OrientationDetectorData> snapshot = new ArrayList<>(items);
        for (int i = 0; i < snapshot.size(); i++) {

            OrientationDetectorData item = snapshot.get(i);
            if (item == null || item.view == null) {
                continue;
            }

            if (!running.contains(item)) {
                running.add(item);
            }

            attachListener(item);

            // The listener fires once immediately, and then again on every layout pass until the
            // scheduled stop.
            if (item.listener != null) {
                item.listener.onOrientationChanged();
            }

            // Debounced stop instead of immediate remove.
            scheduleStop(item, STOP_DELAY_MS);
        }

        // GC for spikes of rotations.
        runOnMainThread(null, () -> {
            if (runningGcRunnable != null) {
                return;
            }

            runningGcRunnable = new Runnable() {
                @Override
                public void run() {

                    Debug.log("OnOrientationChangeListener", "Orientation GC started", true);

                    // Cleared before stopping, so a notifyChange arriving after this point can
                    // queue a fresh sweep.
                    runningGcRunnable = null;

                    if (!running.isEmpty()) {
                        ArrayList<OrientationDetectorData> runningSnapshot = new ArrayList<>(running);
                        for (int i = 0; i < runningSnapshot.size(); i++) {
                            stop(runningSnapshot.get(i));
                        }
                    }

                    Debug.log("OnOrientationChangeListener", "Orientation GC finished", true);
                }
            };

            mainHandler.postDelayed(runningGcRunnable, RUNNING_GC_DELAY_MS);
        });
    }

    /**
     * Idempotent: isListening prevents a second layout listener on the same item until
     * stopInternal clears the flag.
     */
    private void attachListener(OrientationDetectorData item) {

        runOnMainThread(item.view, () -> {

            if (item.isListening || item.view == null) {
                return;
            }

            ViewTreeObserver vto = item.view.getViewTreeObserver();
            // A dead observer can no longer take listeners, so the item stays unattached until the
            // next notifyChange.
            if (vto == null || !vto.isAlive()) {
                return;
            }

            item.vtObserver = vto;
            item.onGlobalLayoutListener = new ItemGlobalLayoutListener(item) {
                @Override
                public void onGlobalLayout() {
                    Debug.log("OnOrientationChangeListener", "Orientation change in " + item.title, true);
                    if (item.listener != null) {
                        item.listener.onOrientationChanged();
                    }
                }
            };

            vto.addOnGlobalLayoutListener(item.onGlobalLayoutListener);
            item.isListening = true;
        });
    }

    private void scheduleStop(OrientationDetectorData item, long delayMs) {

        // Zero or negative delays fall back to STOP_DELAY_MS.
        final long delay = (delayMs > 0L) ? delayMs : STOP_DELAY_MS;

        runOnMainThread(item.view, () -> {

            // Only the latest scheduled stop survives; an earlier one would end listening too soon
            // during a burst of rotations.
            cancelPendingStop(item);

            item.stopRunnable = () -> stop(item);

            if (item.view != null) {
                item.view.postDelayed(item.stopRunnable, delay);
            } else {
                mainHandler.postDelayed(item.stopRunnable, delay);
            }
        });
    }

    /**
     * The runnable may sit on either the view's queue or mainHandler's queue, so it is removed
     * from both.
     */
    private void cancelPendingStop(OrientationDetectorData item) {

        if (item.stopRunnable == null) {
            return;
        }

        mainHandler.removeCallbacks(item.stopRunnable);
        if (item.view != null) {
            item.view.removeCallbacks(item.stopRunnable);
        }

        item.stopRunnable = null;
    }

    /**
     * Runs inline when already on the main thread; otherwise it posts, so the action runs later
     * than the caller returns. A null view routes through mainHandler.
     */
    private void runOnMainThread(View view, Runnable action) {

        if (action == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }

        if (view != null) {
            view.post(action);
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Also cancels the item's pending stop and clears its observer fields, so a later
     * attachListener can attach again.
     */
    private void stopInternal(OrientationDetectorData item) {

        if (item == null) {
            return;
        }

        running.remove(item);

        cancelPendingStop(item);

        final ViewTreeObserver.OnGlobalLayoutListener listener = item.onGlobalLayoutListener;
        if (listener != null) {

            ViewTreeObserver vto = item.vtObserver;
            // The stored observer may have died since it was attached; the view's current observer
            // is tried instead.
            if ((vto == null || !vto.isAlive()) && item.view != null) {
                vto = item.view.getViewTreeObserver();
            }

            if (vto != null && vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(listener);
            }
        }

        item.vtObserver = null;
        item.onGlobalLayoutListener = null;
        item.isListening = false;

        Debug.log("OnOrientationChangeListener", "Orientation stop " + item.title, true);
    }

    // Stops Observer
    public void stop(View view) {
        // Matches by reference, and stops every item registered for that view.
        for (int i = 0; i < items.size(); i++) {
            OrientationDetectorData item = items.get(i);
            if (item.view == view) {
                stop(item);
            }
        }
    }

    /**
     * A null item is posted and then ignored by stopInternal.
     */
    public void stop(OrientationDetectorData item) {
        runOnMainThread(item != null ? item.view : null, () -> stopInternal(item));
    }

    public void stopAll() {
        ArrayList<OrientationDetectorData> snapshot = new ArrayList<>(items);
        for (int i = 0; i < snapshot.size(); i++) {
            stop(snapshot.get(i));
        }
    }

    // Adds View
    public void add(String itemTitle, View view, OnOrientationChangedListener listener) {

        OrientationDetectorData item = new OrientationDetectorData();

        item.view = view;
        item.title = itemTitle;
        item.listener = listener;

        // The item is not observed until the next notifyChange; duplicates of the same view are
        // allowed.
        items.add(item);
    }

    public void add(View view, OnOrientationChangedListener listener) {
        add("", view, listener);
    }

    // Removes View
    public void remove(View view) {
        // Only the first item for the view is stopped and removed. The break keeps the index from
        // skipping after removal.
        for (int i = 0; i < items.size(); i++) {
            OrientationDetectorData item = items.get(i);
            if (item.view == view) {
                stop(item);
                items.remove(i);
                break;
            }
        }
    }
}
