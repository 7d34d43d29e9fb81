/*
 * Loads image files into ImageViews off the main thread and downsamples them to a requested size.
 * loadBitmap first checks whether the view is already waiting on a task for the same File. If it
 * is not, it cancels any older task and puts an AsyncDrawable placeholder into the view that
 * points weakly to a new task, then starts that task. When decoding finishes, the result is shown
 * only if the view still holds that same task, so a view reused for another file does not get an
 * outdated image. Decoding reads the image bounds first, picks a power-of-two sample size, then
 * decodes the pixels.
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

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapDynamicFileLoader {

    public void loadBitmap(File file, ImageView imageView, int width, int height) {

        // A null file is only logged: the view keeps whatever drawable it had and no task starts.
        if (file == null) {
            Debug.log("BitmapDynamicLoader", "File is null for imageview " + imageView.getId(), true);
        } else {

            if (cancelPotentialWork(file, imageView)) {
                final BitmapFileTask task = new BitmapFileTask(imageView);
                task.reqWidth = width;
                task.reqHeight = height;
                // The placeholder is set before execute so that later calls and onPostExecute can
                // find this task through the view's drawable.
                imageView.setImageDrawable(new AsyncDrawable(MainActivity.hThis.getResources(), null, task));

                task.execute(file);
            }
        }
    }

    public void loadBitmap(File file, ImageView imageView) {

        loadBitmap(file, imageView, 0, 0);

    }

    class BitmapFileTask extends AsyncTask<File, Void, Bitmap> {

        /**
         * Weak, so a pending decode does not keep a discarded view alive; if the view has been
         * collected, the result is dropped.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Assigned when the background work starts, and read by cancelPotentialWork to recognise a
         * repeat request for the same file.
         */
        private File file = null;
        public int reqWidth, reqHeight;

        public BitmapFileTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(File... params) {

            file = params[0];

            return decodeSampledBitmapFromFile(MainActivity.hThis.getResources(), file, reqWidth, reqHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A bitmap from a cancelled task is discarded here, so it is never shown.
            if(isCancelled()) {
                bitmap = null;
            }

            if(imageViewReference != null && bitmap != null) {

                final ImageView imageView = imageViewReference.get();
                final BitmapFileTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                // The view may have been given a newer task since this one began, and only the
                // task its drawable still points to may set the image.
                if(this == bitmapWorkerTask && imageView != null) {

                    // Fades the image in from transparent to opaque over 600 ms.
                    imageView.setAlpha(0f);
                    imageView.setImageBitmap(bitmap);
                    imageView.animate().alpha(1f).setDuration(600);

                }
            }
        }

    }

    static class AsyncDrawable extends BitmapDrawable {

        /**
         * Weak, so the drawable stored in the view does not keep a finished task reachable.
         */
        private final WeakReference<BitmapFileTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapFileTask bitmapWorkerTask) {

            super(res, bitmap);

            bitmapWorkerTaskReference = new WeakReference<BitmapFileTask>(bitmapWorkerTask);

        }

        public BitmapFileTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private static BitmapFileTask getBitmapWorkerTask(ImageView imageView) {

        if(imageView != null) {

            final Drawable drawable = imageView.getDrawable();

            if(drawable instanceof AsyncDrawable) {

                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    public static boolean cancelPotentialWork(File file, ImageView imageView) {

        final BitmapFileTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if(bitmapWorkerTask != null) {

            // The != compares File objects by identity, so two different File instances for the
            // same path count as different requests and the older task is cancelled.
            if(bitmapWorkerTask.file != file) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same File is already loading into this view, so the caller starts nothing
                // new.
                return false;
            }
        }

        return true;
    }

    public static Bitmap decodeSampledBitmapFromFile(Resources res, File file, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels.
        // calculateInSampleSize needs those sizes before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);

    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image for 500x500 has halves 2000 and 1500. Doubling stops at 4,
        // since 1500/4 = 375 is not above 500, so the decode is 1000x750.
        // A requested size of 0x0 asks for no downsampling.
        if((reqHeight > 0 || reqWidth > 0) && (height > reqHeight || width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles only while halving again would still leave both sides above the request, so
            // the sample size stays a power of two, never below 1.
            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

}
