/*
 * Decodes Base64-encoded image strings into ImageViews on a background task, with the same
 * placeholder scheme as the file loader. An AsyncDrawable in the view holds a weak link to its
 * task, and a finished task shows its bitmap only if the view still points to that task. Instead
 * of comparing sources, each request gets a random id, which cancelPotentialWork compares with the
 * pending task's id. The string is decoded at full size, although the requested width and height
 * are stored on the task and passed to the decoder.
 */
package bible.lexicon.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import bible.lexicon.MainActivity;
import bible.lexicon.debug.Debug;

import java.lang.ref.WeakReference;
import java.util.Random;

public class BitmapDynamicStreamLoader {

    public void loadBitmap(String stream, ImageView imageView, int width, int height) {

        Random random = new Random();
        // Every call draws a fresh id from 1 to 99999. A pending task on the same view is
        // therefore cancelled, unless its random id happens to match, in which case this request
        // is skipped.
        int id = random.nextInt(99999) + 1;

        // A null string is only logged: no placeholder is set and no task starts.
        if(stream == null) {
            Debug.log("BitmapDynamicLoader", "File is null for imageview " + imageView.getId(), true);
        } else {

            if(cancelPotentialWork(id, imageView)) {
                final BitmapStreamTask task = new BitmapStreamTask(imageView);
                task.reqWidth = width;
                task.reqHeight = height;
                task.id = id;
                // Set before execute so onPostExecute can confirm, through the view's drawable,
                // that this task is still the current one.
                imageView.setImageDrawable(new AsyncDrawable(MainActivity.hThis.getResources(), null, task));

                task.execute(stream);
            }
        }
    }

    public void loadBitmap(String stream, ImageView imageView) {

        loadBitmap(stream, imageView, 0, 0);

    }

    class BitmapStreamTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so a pending decode does not keep a discarded view alive; if the view has been
         * collected, the result is dropped.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String stream = null;
        public int reqWidth, reqHeight;
        /**
         * Stays 0 until loadBitmap assigns the random id that later requests are compared against.
         */
        public int id = 0;

        public BitmapStreamTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            stream = params[0];

            return decodeSampledBitmapFromStream(MainActivity.hThis.getResources(), stream, reqWidth, reqHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A bitmap from a cancelled task is discarded here, so it is never shown.
            if(isCancelled()) {
                bitmap = null;
            }

            if(imageViewReference != null && bitmap != null) {

                final ImageView imageView = imageViewReference.get();
                final BitmapStreamTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                // A newer request may have replaced this task in the view, and only the task still
                // referenced by its drawable may set the image.
                if(this == bitmapWorkerTask && imageView != null) {

                    imageView.setAlpha(0f);
                    imageView.setImageBitmap(bitmap);
                    imageView.animate().alpha(1f).setDuration(600);

                }
            }
        }

    }

    static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapStreamTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapStreamTask bitmapWorkerTask) {

            super(res, bitmap);

            bitmapWorkerTaskReference = new WeakReference<BitmapStreamTask>(bitmapWorkerTask);

        }

        public BitmapStreamTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private static BitmapStreamTask getBitmapWorkerTask(ImageView imageView) {

        if(imageView != null) {

            final Drawable drawable = imageView.getDrawable();

            if(drawable instanceof AsyncDrawable) {

                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    public static boolean cancelPotentialWork(int id, ImageView imageView) {

        final BitmapStreamTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if(bitmapWorkerTask != null) {

            // Example: a pending task with id 42 and a new request with id 7 differ, so the
            // pending decode is cancelled and the new task goes ahead.
            if(bitmapWorkerTask.id != id) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    public static Bitmap decodeSampledBitmapFromStream(Resources res, String stream, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode the full bitmap, not only its bounds
        options.inJustDecodeBounds = false;

        // Turns the Base64 text back into the raw image bytes that BitmapFactory reads.
        byte[] imageAsBytes = android.util.Base64.decode(stream.getBytes(), android.util.Base64.DEFAULT);

        if(imageAsBytes != null) {
            // decodeByteArray returns null when the bytes are not a readable image, and
            // onPostExecute then leaves the empty placeholder in place.
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options);
        } else {
            return(null);
        }

    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: an 800x600 image for 100x100 has halves 400 and 300. Doubling goes to 2 and
        // then 4, where 400/4 = 100 is no longer above 100, so the sample size is 4 and the decode
        // would be 200x150.
        if(height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

}
