/*
 * Downloads a URL either into a file or into an in-memory UTF-8 string, on a worker thread or on
 * the calling thread, and reports progress to a listener and optionally to an ongoing
 * notification. getFile and getStream check connectivity and then build a DownloadTask, whose
 * constructor starts the work at once. downloadFile or downloadStream fills the task's fields
 * (result, error, code, length, downloaded, stream), and refreshUI posts progress to the main
 * looper. Completion or cancellation then runs on the main thread, where failures become dialogs
 * or toasts and the notification is removed. The getters read back the most recent task, so they
 * only hold results once it has finished.
 */
package bible.lexicon.utils;

import android.app.Notification;
import android.util.Base64;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Asynchronous downloader with progress.
 */
public class Downloader {

    /**
     * Each constructor pre-increments this before assigning id, so the first instance gets 1; the
     * id is used both as the notification id and in the worker thread name.
     */
    public static int
            downloaderIdCounter = 0;

    /**
     * Codes stored in DownloadTask.error and passed to onError; 0 means no mapped code and falls
     * through to the generic failure toast. ERROR_CONNECTION is only reported directly by
     * getFile/getStream when offline.
     */
    public final static int
            ERROR_TIMEDOUT = 1,
            ERROR_FILEWRITE = 2,
            ERROR_UNKNOWNHOST = 3,
            ERROR_FILESIZE = 4,
            ERROR_STREAMSIZE = 5,
            ERROR_CONNECTION = 6,
            ERROR_IOERROR = 7,
            ERROR_RESULTCODE = 8,
            ERROR_RESET = 9
    ;

    private final Context context;
    private final Handler mainHandler;
    private boolean bNotifications;
    /**
     * Most recent task; replaced only when a getFile/getStream call passes the connectivity check,
     * so an offline call keeps the previous one.
     */
    private DownloadTask task;
    /**
     * Opaque caller value, stored and returned without being used here.
     */
    private Object params;
    private DownloaderListener listener;
    /**
     * Substituted for the {item} placeholder in notification text and in toasts.
     */
    private String ntTitle;
    /**
     * Also the suffix of the worker thread name, "Downloader-" plus this number.
     */
    public int id;

    /**
     * Turned on only by setHttpAuthCreds and never turned off, so credentials apply to every later
     * request of this instance.
     */
    private boolean isHttpAuth;
    private String
        httpAuthUser,
        httpAuthPass;

    /**
     * When non-null, downloadStream sends a POST with this form body; downloadFile ignores it.
     */
    private List<NameValueData> postData;

    /**
     * Gates every dialog and toast in onPostExecute, including the success toast for file
     * downloads.
     */
    private boolean isErrorShow;
    /**
     * Gates both the offline dialog and the ERROR_CONNECTION callback in getFile/getStream.
     */
    private boolean isConnectionErrorShow;

    /**
     * Notifications are off unless enabled here or by setNotification.
     */
    public Downloader(Context context) {
        this(context, false);
    }

    public Downloader(Context context, boolean bNotifications) {
        this.context = context;
        // Bound to the main looper so work posted from the worker thread runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.bNotifications = bNotifications;
        this.task = null;
        this.params = null;
        this.listener = null;
        this.ntTitle = null;
        this.id = ++downloaderIdCounter;

        this.isHttpAuth = false;
        this.postData = null;

        this.isErrorShow = true;
        this.isConnectionErrorShow = true;

        // Replaces the null set above with the default item title from resources.
        this.ntTitle = context.getResources().getString(R.string.downloaderNotificationItemTitle);
    }

    /**
     * Creating the DownloadTask starts the download immediately. When offline with
     * isConnectionErrorShow false, nothing happens at all: no dialog and no callback. The offline
     * path calls onError but never onFinish. With async false the whole download and its callbacks
     * run on the calling thread before this returns.
     */
    public void getFile(String url, String path, boolean async) {
        if(Utils.checkInternetConnection()) this.task = new DownloadTask(url, async, path);
        else if(this.isConnectionErrorShow) {
            DialogBoxes.box(context.getString(R.string.dialogAlertNoConnectionTitle), context.getString(R.string.dialogAlertNoConnectionText), context);
            if(this.listener != null) this.listener.onError(ERROR_CONNECTION);
        }
    }

    public void getFile(String url, String path) {
        this.getFile(url, path, true);
    }

    /**
     * Same flow as getFile, but with no path, so the task takes the in-memory string branch.
     */
    public void getStream(String url, boolean async) {
        if(Utils.checkInternetConnection()) this.task = new DownloadTask(url, async);
        else if(this.isConnectionErrorShow) {
            DialogBoxes.box(this.context.getString(R.string.dialogAlertNoConnectionTitle), this.context.getString(R.string.dialogAlertNoConnectionText), this.context);
            if(this.listener != null) this.listener.onError(ERROR_CONNECTION);
        }
    }

    public void getStream(String url) {
        this.getStream(url, true);
    }

    /**
     * Performs downloading of a file to the destination on storage.
     * Should be launched in background.
     *
     * @param task  is DownloadTask structure in which all additional data is stored.
     * @return always null.
     *
     * @see DownloadTask
     */
    private String downloadFile(DownloadTask task) {
        // Starts as success; every failure branch below clears it.
        task.result = true;

        URLConnection con;
        InputStream input = null;
        OutputStream output = null;

        byte[] bData;
        int iBytesRead;

        try {
            con = new URL(task.url).openConnection();

            // Builds the Basic header the same way addAuthHeader does.
            if(this.isHttpAuth) {
                String basicAuth = "Basic "+Base64.encodeToString((this.httpAuthUser +":"+ this.httpAuthPass).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                con.addRequestProperty("Authorization", basicAuth);
            }

            con.connect();

            // The cast requires an http or https URL; any other scheme throws ClassCastException,
            // which the generic catch turns into a failure with error 0.
            task.code = ((HttpURLConnection)con).getResponseCode();
            // Any status of 300 or above, for example 404, is a failure; the code is kept for the
            // {code} placeholder in the error message.
            if(task.code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                task.result = false;
                task.error = ERROR_RESULTCODE;
                return null;
            }

            // -1 when the server sends no length; that disables both the percentage and the size
            // check at the end.
            task.length = con.getContentLength();

            input = con.getInputStream();
            if(input != null) {
                // Creates or truncates the target; a missing or unwritable directory raises
                // FileNotFoundException, which maps to ERROR_FILEWRITE.
                output = new FileOutputStream(task.file);

                bData = new byte[1024];

                task.downloaded = 0;

                // Cancellation is checked once per 1 KB chunk, so it takes effect after the
                // current read returns.
                while((iBytesRead = input.read(bData)) != -1) {
                    if(task.isCancelled()) {
                        // The finally block still closes both streams; onCancelled deletes the
                        // partial file.
                        task.result = false;
                        return null;
                    }

                    task.downloaded += iBytesRead;
                    // Computed in long arithmetic, so large files do not overflow; for example,
                    // 512000 of 2048000 bytes gives (51200000 / 2048000) = 25.
                    if(task.length > 0 && task.downloaded > 0) task.percent = (int)((task.downloaded * 100) / task.length);

                    output.write(bData, 0, iBytesRead);

                    // Posted for every chunk; onProgressUpdate drops the posts whose integer
                    // percent is unchanged.
                    task.refreshUI();
                }

                output.flush();
            }
            else task.result = false;
        }
        catch(FileNotFoundException e) {
            task.result = false;
            task.error = ERROR_FILEWRITE;
            Debug.exception(this, e, true, task.file != null ? task.file.getAbsolutePath() : null, Config.isDebug);
        }
        catch(SocketException e) {
            task.result = false;
            // Resets reported as ECONNRESET in the message become ERROR_RESET; any other socket
            // error is reported as a timeout.
            if(e.getMessage() != null && e.getMessage().contains("ECONNRESET")) task.error = ERROR_RESET;
            else task.error = ERROR_TIMEDOUT;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(SocketTimeoutException e) {
            task.result = false;
            task.error = ERROR_TIMEDOUT;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(UnknownHostException e) {
            task.result = false;
            task.error = ERROR_UNKNOWNHOST;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(IOException e) {
            task.result = false;
            // An ENOSPC message (device full) is reported as a write failure rather than a generic
            // I/O error.
            if(e.getMessage() != null && e.getMessage().contains("ENOSPC")) task.error = ERROR_FILEWRITE;
            else task.error = ERROR_IOERROR;
            Debug.exception(this, e, true, task.file != null ? task.file.getAbsolutePath() : "file is null", Config.isDebug);
        }
        catch(Exception e) {
            // Leaves error at 0, so onPostExecute shows the generic failure toast.
            task.result = false;
            Debug.exception(this, e, true);
        }
        finally {
            // Close failures are only logged and do not change the result.
            try {
                if(output != null) output.close();
                if(input != null) input.close();
            }
            catch(IOException e) {
                Debug.exception(this, e, true, null, Config.isDebug);
            }
        }

        // Runs only for an otherwise successful download with a known length; for example, length
        // 1000 with 900 bytes received becomes ERROR_FILESIZE.
        if(task.result && task.length != -1) {
            if(task.downloaded != task.length) {
                task.result = false;
                task.error = ERROR_FILESIZE;
            }
        }

        return null;
    }

    /**
     * Performs downloading of a stream.
     * Should be launched in background.
     *
     * @param task  is DownloadTask structure in which all additional data is stored.
     * @return always null.
     *
     * @see DownloadTask
     */
    private String downloadStream(DownloadTask task) {
        // Starts as success; every failure branch below clears it.
        task.result = true;

        HttpURLConnection con = null;
        InputStream input = null;
        ByteArrayOutputStream bos = null;

        byte[] bData;
        int iBytesRead;
        int init;

        try {
            // A non-HTTP URL fails this cast and lands in the generic catch with error 0.
            con = (HttpURLConnection)(new URL(task.url).openConnection());

            // Exceeding the 15 s connect or 20 s read limit raises SocketTimeoutException, which
            // maps to ERROR_TIMEDOUT.
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);

            con.setInstanceFollowRedirects(true);

            con.setRequestProperty("Accept-Charset", "utf-8");
            // Asks for an uncompressed body, so the reported content length matches the bytes
            // counted in the loop.
            con.setRequestProperty("Accept-Encoding", "identity");

            this.addAuthHeader(con);

            // The body is written and closed before the response code is read; Content-Length is
            // set from the encoded UTF-8 bytes.
            if(this.postData != null) {
                byte[] body = buildFormBody(this.postData).getBytes(StandardCharsets.UTF_8);

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setRequestProperty("Content-Length", String.valueOf(body.length));

                OutputStream os = con.getOutputStream();
                try {
                    os.write(body);
                    os.flush();
                } finally {
                    os.close();
                }
            } else con.setRequestMethod("GET");

            con.connect();

            task.code = con.getResponseCode();
            if(task.code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                task.result = false;
                task.error = ERROR_RESULTCODE;
                // Cleared here as well, because this early return skips the reset at the end.
                this.postData = null;
                return null;
            }

            input = con.getInputStream();
            if(input != null) {
                task.length = con.getContentLength();

                // Initial buffer size: the known length, otherwise 32 KB, with 32768 as the floor;
                // for example, length 10000 gives 32768 and length 5000000 gives 5000000.
                init = 32 * 1024;
                if(task.length > 0) init = (int)Math.min(Integer.MAX_VALUE, task.length);

                bos = new ByteArrayOutputStream(Math.max(init, 32768));
                bData = new byte[16384];

                task.downloaded = 0;

                while((iBytesRead = input.read(bData)) != -1) {
                    if(task.isCancelled()) {
                        task.result = false;
                        return null;
                    }
                    // An OutOfMemoryError while growing the buffer for a very large body is
                    // caught, turned into ERROR_IOERROR, and ends the loop.
                    try {
                        bos.write(bData, 0, iBytesRead);
                    } catch(OutOfMemoryError e) {
                        task.result = false;
                        task.error = ERROR_IOERROR;
                        Debug.exception(this, null, true,
                                e.getClass().getSimpleName() + " | " + e.getMessage(),
                                Config.isDebug);
                        break;
                    }

                    task.downloaded += iBytesRead;
                    if(task.length > 0 && task.downloaded > 0) task.percent = (int)((task.downloaded * 100) / task.length);

                    task.refreshUI();
                }

                // The text is built only on success, and is always decoded as UTF-8 whatever
                // charset the server declares; failures leave stream null.
                if(task.result) {
                    task.stream = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            else task.result = false;
        }
        catch(SocketException e) {
            task.result = false;
            if(e.getMessage() != null && e.getMessage().contains("ECONNRESET")) task.error = ERROR_RESET;
            else task.error = ERROR_TIMEDOUT;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(SocketTimeoutException e) {
            task.result = false;
            task.error = ERROR_TIMEDOUT;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(UnknownHostException e) {
            task.result = false;
            task.error = ERROR_UNKNOWNHOST;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(IOException e) {
            task.result = false;
            task.error = ERROR_IOERROR;
            Debug.exception(this, e, true, null, Config.isDebug);
        }
        catch(Exception e) {
            task.result = false;
            Debug.exception(this, e, true);
        }
        finally {
            try {
                if(input != null) input.close();
            }
            catch(IOException e) {
                Debug.exception(this, e, true, null, Config.isDebug);
            }
            // The connection is released even after an exception or a cancellation return.
            if(con != null) con.disconnect();
        }

        // The POST data applies to one request; the next stream download is a GET unless
        // setPostData is called again.
        this.postData = null;

        return null;
    }

    /**
     * NO_WRAP keeps the encoded user:password on one line, as a header value requires.
     */
    private void addAuthHeader(URLConnection con) {
        if(this.isHttpAuth) {
            String basicAuth = "Basic "+Base64.encodeToString(
                    (this.httpAuthUser +":"+ this.httpAuthPass).getBytes(),
                    Base64.NO_WRAP | Base64.URL_SAFE);
            con.addRequestProperty("Authorization", basicAuth);
        }
    }

    /**
     * Encodes name/value pairs as an application/x-www-form-urlencoded body.
     * Null entries are skipped.
     */
    static String buildFormBody(List<NameValueData> list) throws IOException {
        StringBuilder body = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            NameValueData data = list.get(i);
            // Example: [("q","a b"), null, ("x","1&2")] gives "q=a+b&x=1%262"; a separator is
            // added only before a second written pair, so skipped nulls leave no stray '&'.
            if(data == null) continue;
            if(body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(data.name(), "UTF-8"));
            body.append('=');
            body.append(URLEncoder.encode(data.value(), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Read when the notification, the cancel toast and the result messages are built, so set it
     * before starting a download.
     */
    public void setNotificationTitle(String ntTitle) {
        this.ntTitle = ntTitle;
    }

    /**
     * Both are non-null only between ntCreateInternal and ntClose; ntRefresh does nothing outside
     * that window.
     */
    private Notification ntNotification;
    private NotificationManager ntManager;

    private void ntCreate() {
        // Without permission, the method hands a retry to MainActivity and returns with no
        // notification. The retry re-enters only while this downloader's task is active, and
        // progress posted meanwhile is dropped by ntRefresh's null check.
        if(!Utils.canPostNotifications()) {
            MainActivity.hThis.runWithNotificationPermission(new Runnable() {
                @Override
                public void run() {
                    if(task != null && !task.isCancelled()) ntCreate();
                }
            });
            return;
        }
        ntCreateInternal();
    }

    private void ntCreateInternal() {
        Notification.Builder ntbuilder;
        PendingIntent ntpending;
        Intent intent;
        String channelId;

        this.ntManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // All downloaders share one channel, and each notification is told apart by id.
        channelId = "downloads";
        // On Android O and later the builder below is bound to this channel id, so the channel
        // must exist before posting.
        Utils.ensureNotificationChannel(channelId,
                MainActivity.hThis.getString(R.string.downloaderNotificationTitle).replace("{item}", this.ntTitle));

        intent = new Intent(MainActivity.hThis, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every downloader's notification opens
        // MainActivity through the same PendingIntent.
        ntpending = PendingIntent.getActivity(MainActivity.hThis, 0, intent,
                Utils.getImmutablePendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        RemoteViews ntRemoteView = new RemoteViews(MainActivity.hThis.getPackageName(), R.layout.downloader_notification);

        ntRemoteView.setTextViewText(
                R.id.idDownloaderNotificationTitle,
                MainActivity.hThis.getString(R.string.downloaderNotificationTitle).replace("{item}", this.ntTitle)
        );
        ntRemoteView.setTextViewText(
                R.id.idDownloaderNotificationStatus,
                MainActivity.hThis.getString(R.string.downloaderNotificationPercent).replace("{percent}", "0")
        );
        ntRemoteView.setTextViewText(R.id.idDownloaderNotificationSize, "0");
        // Determinate bar with a 0..100 scale, matching the percent computed in the download
        // loops.
        ntRemoteView.setProgressBar(R.id.idDownloaderNotificationBar, 100, 0, false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ntbuilder = new Notification.Builder(MainActivity.hThis, channelId);
        } else {
            ntbuilder = new Notification.Builder(MainActivity.hThis);
        }
        ntbuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        ntbuilder.setContentIntent(ntpending);
        // Ongoing, so the user cannot swipe it away; only ntClose removes it.
        ntbuilder.setOngoing(true);

        this.ntNotification = ntbuilder.build();
        // The custom layout is set directly on the built notification. ntRefresh later edits this
        // same RemoteViews and re-posts it under id.
        this.ntNotification.contentView = ntRemoteView;
        this.ntNotification.contentIntent = ntpending;

        this.ntManager.notify(this.id, this.ntNotification);
    }

    /**
     * Edits the RemoteViews kept on the built notification and re-posts it under the same id,
     * which replaces the shown notification in place.
     */
    private void ntRefresh(int nPercent, long downloaded, long length) {
        RemoteViews ntRemoteView;

        if(this.ntNotification == null || this.ntManager == null) return;

        ntRemoteView = this.ntNotification.contentView;
        ntRemoteView.setProgressBar(R.id.idDownloaderNotificationBar, 100, nPercent, false);
        ntRemoteView.setTextViewText(
                R.id.idDownloaderNotificationStatus,
                MainActivity.hThis.getString(R.string.downloaderNotificationPercent).replace("{percent}", ""+nPercent)
        );
        ntRemoteView.setTextViewText(R.id.idDownloaderNotificationSize, Utils.getBytedSize(downloaded, true)+"/"+Utils.getBytedSize(length, true));

        this.ntManager.notify(this.id, this.ntNotification);
   }

    private void ntClose() {
        if(this.ntManager == null) return;
        this.ntManager.cancel(this.id);
        // Clearing the references makes later ntRefresh calls return at once.
        this.ntManager = null;
        this.ntNotification = null;
    }

    public boolean isCancelled() {
        // Also true when no task was ever started, for example after an offline call.
        return this.task == null || this.task.isCancelled();
    }

    /**
     * The cancelled toast appears whenever a task exists, even one that has already finished, in
     * which case task.cancel returns false and only a log line is written.
     */
    public void cancel() {
        if(this.task != null) {
            if(!this.task.cancel(true)) Debug.log("Cannot cancel download task `"+this.id+"`", true);
            Toast.makeText(
                    this.context,
                    this.context.getResources().getString(R.string.downloaderItemCancelled).replace("{item}", this.ntTitle),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    public boolean getResult() {
        // False until the task completes, because onPreExecute resets the result to false.
        if(this.task != null) return this.task.result;
        return false;
    }

    public String getStream() {
        // Null for file downloads, on failure and on cancellation.
        if(this.task != null) return this.task.stream;
        return null;
    }

    public File getFile() {
        if(this.task != null) return this.task.file;
        return null;
    }

    public void setDownloaderListener(DownloaderListener listener) {
        this.listener = listener;
    }

    public void setNotification(boolean bNotifications) {
        this.bNotifications = bNotifications;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public Object getParams() {
        return this.params;
    }

    /**
     * Consumed by the next stream download, which clears it when that download ends.
     */
    public void setPostData(List<NameValueData> postData) {
        this.postData = postData;
    }

    /**
     * Stays in effect for every later request of this instance.
     */
    public void setHttpAuthCreds(String user, String password) {
        this.isHttpAuth = true;
        this.httpAuthUser = user;
        this.httpAuthPass = password;
    }

    /**
     * Affects only the offline check; call it after setIsErrorShow, which overwrites this flag.
     */
    public void setIsConnectionErrorShow(boolean bErrorShow) {
        this.isConnectionErrorShow = bErrorShow;
    }

    /**
     * Sets both flags at once.
     */
    public void setIsErrorShow(boolean bErrorShow) {
        this.isErrorShow = bErrorShow;
        this.isConnectionErrorShow = bErrorShow;
    }

    /**
     * Structure for storing additional download parameters.
     * This structure must:
     *  - supply data to background task
     *  - return results to calling side
     */
    private class DownloadTask implements Runnable {
        /**
         * Set from the constructor argument; also used in the ERROR_STREAMSIZE message.
         */
        public String url;
        /**
         * HTTP status, or -1 until a response is read.
         */
        private int code;
        /**
         * Expected byte count, or -1 when unknown.
         */
        private long length;
        private long downloaded;
        private boolean result;
        private int error;
        public File file;
        public String stream;
        /**
         * percentOld holds the last percent delivered to the UI, so only changes are reported.
         */
        private int percent;
        private int percentOld;
        /**
         * Used in the unknown-host message; stays empty when the URL cannot be parsed.
         */
        private String host;

        /**
         * Written from whatever thread calls cancel and read by the worker's read loop, so it is
         * volatile.
         */
        private volatile boolean cancelled;
        /**
         * Set on the main thread by onPostExecute or onCancelled; the posted callbacks check it so
         * only one of the two completes.
         */
        private boolean finished;
        private boolean cancelHandled;

        /**
         * Null in synchronous mode and before the posted start runs; cancel then has no thread to
         * interrupt.
         */
        private Thread workerThread;

        public DownloadTask(String url, boolean async) {
            this(url, async, null);
        }

        /**
         * Work starts inside the constructor, so Downloader.task is assigned only after it
         * returns. In synchronous mode the whole download and every callback run before that
         * assignment, so callbacks see the earlier task through the Downloader getters and should
         * use their arguments.
         */
        public DownloadTask(String url, boolean async, String path) {
            this.url = url;
            this.stream = null;
            this.file = null;

            this.cancelled = false;
            this.finished = false;
            this.cancelHandled = false;

            // A path selects file mode; without one, runWork takes the string branch.
            if(path != null) this.file = new File(path);

            if(async) {
                dispatchPreExecuteAndStart();
            } else {
                // Synchronous mode runs onPreExecute, the download and the result handling on the
                // calling thread.
                onPreExecute();
                runWork();
                // A cancellation during synchronous work posts onCancelled to the main thread
                // instead of running onPostExecute.
                if(cancelled) {
                    handleCancelled();
                } else {
                    onPostExecute();
                }
            }
        }

        private void dispatchPreExecuteAndStart() {
            // Setup and thread start run on the main thread; if the task was cancelled before this
            // post runs, no thread is ever created and onCancelled does the cleanup.
            mainHandler.post(() -> {
                if(cancelled || finished) return;
                onPreExecute();
                workerThread = new Thread(this, "Downloader-"+id);
                workerThread.start();
            });
        }

        /**
         * Resets every per-run field before the notification and onStart, so listeners never see
         * values from an earlier run.
         */
        private void onPreExecute() {
            this.result = false;
            this.code = -1;
            this.error = 0;
            this.length = -1;
            this.downloaded = 0;

            this.percent = 0;
            this.percentOld = 0;

            this.host = "";
            try {
                if(this.url != null) {
                    this.host = (new URL(this.url)).getHost();
                }
            }
            catch(MalformedURLException e) {}

            if(bNotifications) ntCreate();
            if(listener != null) listener.onStart(Downloader.this);
        }

        @Override
        public void run() {
            runWork();
            // On cancellation nothing is posted, because cancel has already queued onCancelled.
            if(cancelled) return;
            mainHandler.post(() -> {
                // Drops the result if cancel ran after the worker finished but before this post
                // executed; onCancelled reports it instead.
                if(cancelled || finished) return;
                onPostExecute();
            });
        }

        private void runWork() {
            // The choice rests only on whether a file was set at construction.
            if(this.file != null) Downloader.this.downloadFile(this);
            else Downloader.this.downloadStream(this);
            // Fires on the worker thread in async mode, even after a cancellation, in which case
            // result is false.
            if(listener != null) listener.onDownloadDone(Downloader.this, this.result, this.stream);
        }

        private void onProgressUpdate() {
            // With unknown length, percent stays 0 and equals percentOld, so neither onProgress
            // nor the notification is ever updated.
            if(this.percentOld != this.percent) {
                if(listener != null) listener.onProgress(Downloader.this, this.percent, this.downloaded, this.length);
                if(bNotifications) ntRefresh(this.percent, this.downloaded, this.length);
                this.percentOld = this.percent;
            }
        }

        private void onPostExecute() {
            // Marks the task done, so later cancel calls return false and queued posts are
            // ignored.
            finished = true;
            if(this.result) {
                if(this.file != null && isErrorShow)
                    Toast.makeText(
                        context,
                        context.getResources().getString(R.string.downloaderItemFinished).replace("{item}", ntTitle),
                        Toast.LENGTH_SHORT
                    ).show();

                Debug.log("Downloader", "Item `"+ntTitle+"` finished", true);
            } else {
                // On failure the partially written file is removed, so a failed file download
                // never leaves a truncated target behind.
                if(this.file != null) this.file.delete();

                // Each known code gets a title plus a message dialog when errors are shown; codes
                // without a case, including 0, fall to the default toast.
                switch(this.error) {
                    case ERROR_TIMEDOUT: {
                        String msg = context.getResources().getString(R.string.downloaderErrorTimedout);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_TIMEDOUT: "+msg, true);
                        break;
                    }

                    case ERROR_IOERROR: {
                        String msg = context.getResources().getString(R.string.downloaderErrorIOError);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_IOERROR: "+msg, true);
                        break;
                    }

                    case ERROR_RESET: {
                        String msg = context.getResources().getString(R.string.downloaderErrorReset);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_RESET: "+msg, true);
                        break;
                    }

                    case ERROR_RESULTCODE: {
                        String msg = context.getResources().getString(R.string.downloaderErrorResultCodeError);
                        msg = msg.replace("{code}", ""+this.code);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_RESULTCODE: "+msg, true);
                        break;
                    }

                    case ERROR_UNKNOWNHOST: {
                        String msg = context.getResources().getString(R.string.downloaderErrorUnknownHost);
                        msg = msg.replace("{host}", this.host);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_UNKNOWNHOST: "+msg, true);
                        break;
                    }

                    case ERROR_FILEWRITE: {
                        String msg = context.getResources().getString(R.string.downloaderErrorFilewrite);
                        if(this.file != null) msg = msg.replace("{file}", this.file.getAbsolutePath());
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_FILEWRITE: "+msg, true);
                        break;
                    }

                    case ERROR_FILESIZE: {
                        String msg = context.getString(R.string.downloaderErrorFilesize);
                        // Uses a fallback text in place of the path when no file is set.
                        msg = msg.replace("{file}", this.file != null ? this.file.getAbsolutePath() : "null file");
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_FILESIZE: "+msg, true);
                        break;
                    }

                    case ERROR_STREAMSIZE: {
                        String msg = context.getString(R.string.downloaderErrorStreamsize);
                        msg = msg.replace("{url}", this.url);
                        if(isErrorShow) DialogBoxes.box(context.getString(R.string.downloaderErrorTitle), msg, context);
                        Debug.log("Downloader", "ERROR_STREAMSIZE: "+msg, true);
                        break;
                    }

                    default: {
                        if(isErrorShow) Toast.makeText(
                            context,
                            context.getResources().getString(R.string.downloaderItemFailed).replace("{item}", ntTitle),
                            Toast.LENGTH_SHORT
                        ).show();

                        Debug.log("Downloader", "Item `"+ntTitle+"` failed", true);
                        break;
                    }
                }

                // Called after the dialog or toast, and before onFinish, with the raw code, which
                // may be 0.
                if(listener != null) listener.onError(this.error);
            }

            if(listener != null) listener.onFinish(Downloader.this, this.result, this.stream);
            // Reads bNotifications now, so changing it during a download changes whether the
            // notification is removed here.
            if(bNotifications) ntClose();
        }

        /**
         * Reports a cancellation as onFinish(false, null) without calling onError, and removes the
         * partial file.
         */
        private void onCancelled() {
            finished = true;
            if(this.file != null) this.file.delete();
            if(listener != null) listener.onFinish(Downloader.this, false, null);
            if(bNotifications) ntClose();
        }

        public boolean cancel(boolean interrupt) {
            // Once finished, cancellation is refused and no cleanup is queued.
            if(finished) return false;
            cancelled = true;
            // The interrupt can wake a worker blocked in I/O; the cancelled flag alone is only
            // seen between chunk reads.
            if(interrupt && workerThread != null) workerThread.interrupt();
            handleCancelled();
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void handleCancelled() {
            // Guards against a second onCancelled being queued when both cancel and the
            // synchronous path call this.
            if(cancelHandled) return;
            cancelHandled = true;
            mainHandler.post(() -> {
                if(finished) return;
                onCancelled();
            });
        }

        public void refreshUI() {
            // One post per chunk; those arriving after cancellation or completion are dropped.
            mainHandler.post(() -> {
                if(cancelled || finished) return;
                onProgressUpdate();
            });
        }
    }

    /**
     * Convenience listener to observe download progress and overall result.
     */
    public interface DownloaderListener {
        /**
         * Called when download starts.
         *
         * @param downloader current downloader
         */
        void onStart(Downloader downloader);
        /**
         * Called on progress changes (runs on UI thread).
         *
         * @param downloader current downloader
         * @param percent    current progress percentage
         * @param downloaded downloaded bytes
         * @param length     total bytes expected (or -1)
         */
        void onProgress(Downloader downloader, int percent, long downloaded, long length);
        /**
         * Called when download finishes, successfully or not, or is cancelled.
         *
         * @param downloader current downloader
         * @param result     success flag
         * @param stream     downloaded stream (if not writing to file)
         */
        void onFinish(Downloader downloader, boolean result, String stream);
        /**
         * Called when download error occurs.
         *
         * @param errorCode error code
         */
        void onError(int errorCode);
        /**
         * Called right after the download work ends (even if cancelled),
         * on the worker thread when downloading asynchronously.
         *
         * @param downloader current downloader
         * @param result     success flag
         * @param stream     downloaded stream (if not writing to file)
         */
        void onDownloadDone(Downloader downloader, boolean result, String stream);
    }
}
