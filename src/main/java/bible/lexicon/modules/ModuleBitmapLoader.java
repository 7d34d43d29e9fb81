/*
 * Loads a module's thumbnail off the UI thread, shows it in an ImageView with a fade-in, and keeps
 * the bitmap in a per-loader cache. loadBitmap tries the cache first and starts a BitmapStreamTask
 * only on a miss. That task's onPostExecute displays the result, stores it in the cache and clears
 * the task field so another load may start. The cache arms a timer that drops the bitmap after
 * CACHE_TIMEOUT ms once its view is no longer shown.
 */
package bible.lexicon.modules;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import bible.lexicon.MainActivity;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.TimerTaskParams;
import bible.lexicon.utils.Utils;

import java.util.Timer;

@SuppressWarnings("FieldCanBeLocal")
public class ModuleBitmapLoader {
  private final Module module;
  @SuppressWarnings("unused")
  private final boolean KEEP_RATIO = true;
  /**
   * Non-null while a background load runs; loadBitmap ignores calls during that time, and
   * onPostExecute resets it.
   */
  private BitmapStreamTask tBitmapStream;
  /**
   * Milliseconds the cache waits before checking whether its view is still shown, so with 10000
   * the check happens every 10 seconds.
   */
  private final int CACHE_TIMEOUT = 10000;
  private final Cache cache;
  /**
   * Drives the fade-in: only the first successful display after a fresh background load starts
   * from alpha 0, and later cache hits appear at once.
   */
  private boolean isFirstDisplay = true;

  public ModuleBitmapLoader(Module module) {
    this.module = module;
    this.tBitmapStream = null;
    this.cache = new Cache();
  }

  /**
   * A width or height of 0 makes the task skip resizing; modules without a thumbnail do nothing.
   */
  public void loadBitmap(ImageView target, int width, int height) {
    if (this.tBitmapStream == null) {
      if (module.hasThumb) {
        // displayImage returns false for a null or recycled cached bitmap or a null target, which
        // starts the background load.
        if (!this.displayImage(target, this.cache.get())) {
          this.tBitmapStream = new BitmapStreamTask();
          this.tBitmapStream.width = width;
          this.tBitmapStream.height = height;
          this.tBitmapStream.view = target;
          this.tBitmapStream.execute();
        }
      }
    }
  }

  /**
   * Returns true only when both arguments are non-null and the bitmap is not recycled;
   * isFirstDisplay is cleared after the first success.
   */
  private boolean displayImage(ImageView view, Bitmap bitmap) {
    if ((bitmap != null) && (view != null)) {
      if (!bitmap.isRecycled()) {
        if (isFirstDisplay) {
          // Made transparent before the bitmap is set so the animation below fades it from 0 to 1
          // over 600 ms.
          view.setAlpha(0f);
        }
        view.setImageBitmap(bitmap);
        if (isFirstDisplay) {
          view.animate().alpha(1f).setDuration(600);
        }
        isFirstDisplay = false;
        return true;
      }
    }
    return false;
  }

  private class Cache {
    private Timer timer = null;
    private long time = 0L;
    private Bitmap image = null;
    private ImageView view = null;

    /**
     * Recycled bitmaps count as missing, so callers reload rather than draw a freed bitmap.
     */
    public Bitmap get() {
      if (this.image == null) {
        return null;
      } else if (this.image.isRecycled()) {
        return null;
      } else {
        return this.image;
      }
    }

    /**
     * Replaces any earlier bitmap and records the view whose visibility decides when the cache is
     * freed.
     */
    public void set(Bitmap image, ImageView view) {
      if (this.image != null) {
        this.clear();
        Debug.log("BitmapLoader", "Bitmap `" + module.titleShort + "` cache freed onNewImage", true);
      }
      time = System.currentTimeMillis();
      this.image = image;
      this.view = view;
      iniClearTimeout();
    }

    /**
     * Only one timer is armed at a time; calls while one is pending do nothing.
     */
    public void iniClearTimeout() {
      if (timer == null) {
        timer = new Timer();
        timer.schedule(new TimerTaskParams() {
          @Override
          public void run() {
            // Switches to the UI thread before calling isShown on the view and touching the cache.
            MainActivity.hThis.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Cleared first so that iniClearTimeout below can arm a fresh timer.
                timer = null;
                // While the view is shown the bitmap is kept and the check repeats, so a view
                // hidden after 25 s is freed at the 30 s check.
                if (!cache.view.isShown()) {
                  cache.clear();
                  Debug.log("BitmapLoader", "Bitmap `" + module.titleShort + "` cache freed onTimeout", true);
                } else {
                  iniClearTimeout();
                }
              }
            });
          }
        }, CACHE_TIMEOUT);
      }
    }

    /**
     * Drops the reference only; recycle is not called on the bitmap.
     */
    public void clear() {
      this.timer = null;
      this.image = null;
    }
  }

  @SuppressWarnings("WeakerAccess")
  class BitmapStreamTask extends AsyncTask<String, String, String> {
    public int width, height;
    public ImageView view;
    private Bitmap image;

    @Override
    protected String doInBackground(String... strings) {
      // Runs on a background thread, which keeps reading and resizing off the UI thread.
      this.image = module.getThumbBitmap();
      // Resizing needs both dimensions non-zero.
      if ((this.width != 0) && (this.height != 0)) {
        this.image = Utils.getResizedBitmap(this.image, this.width, this.height, true);
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      // Forces the fade-in for a freshly loaded bitmap even if an earlier one was shown.
      isFirstDisplay = true;
      displayImage(this.view, this.image);
      // Cached after display so later loadBitmap calls reuse it without another task.
      cache.set(this.image, this.view);
      // Reset last so loadBitmap can start a new task.
      tBitmapStream = null;
    }
  }
}
