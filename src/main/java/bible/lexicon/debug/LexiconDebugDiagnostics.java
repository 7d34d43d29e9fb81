/*
 * Implements the debug logging and error reporting behind the Debug facade. log is the central
 * path: it replaces a null source or description with a default, returns early unless
 * DebugLogSettings allows logging, and writes to the Logger. It then forwards to the debug tab and
 * mini console on MainActivity when asked and when they exist, and tries to append a line to
 * log.txt in the app directory. The exception overloads build a message from the exception and its
 * stack trace and pass it through log. When the send setting is on and an exception is given, they
 * also ask the user on the UI thread whether to mail a report with device details. The remaining
 * methods mail the log file or a screenshot, or log device and folder information.
 */
package bible.lexicon.debug;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.logging.Logger;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class LexiconDebugDiagnostics {

    /**
     * Receives every enabled log line, formatted as source, a colon and a space, then desc.
     */
    private final Logger logger;

    /** Промежуточный стек для диалога отправки исключения; обычно пусто между вызовами. */
    private volatile String tmpStack;

    public LexiconDebugDiagnostics(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the source with an empty description.
     */
    public void log(String source, boolean showInTab) {
        log(source, null, showInTab);
    }

    /**
     * A null source becomes Debug and a null description becomes empty before the enabled check,
     * so the Logger, the tabs and the file never get null. For example, log(null, null, true) with
     * logging on writes Debug: to the Logger.
     */
    public void log(String source, String desc, boolean showInTabs) {
        if (source == null) {
            source = "Debug";
        }
        if (desc == null) {
            desc = "";
        }
        // Settings are read on every call. When neither debug setting is on, nothing is recorded
        // anywhere, including the file.
        if (!DebugLogSettings.isUserDebugLoggingEnabled()) {
            return;
        }
        logger.debug(String.format(Locale.US, "%s: %s", source, desc));
        MainActivity hThis = MainActivity.hThis;
        // Without an activity, the Logger line is still written but the tabs and the file are
        // skipped.
        if (hThis == null) {
            return;
        }
        // showInTabs controls only the on-screen targets; the file write below happens in either
        // case.
        if (showInTabs && hThis.tabDebug != null) {
            hThis.tabDebug.add(source, desc);
        }
        if (showInTabs && hThis.tabDebugConsole != null) {
            hThis.tabDebugConsole.add(source, desc);
        }
        logInFile(source, desc);
    }

    public void exception(String source, String desc, boolean showInTabs) {
        // Exceptions go through log with an Exception: prefix, so they follow the same settings
        // and reach the same targets.
        log("Exception: " + source, desc, showInTabs);
    }

    public void exception(Object component, String desc, boolean showInTabs) {
        // The component's fully qualified class name becomes the source.
        exception(component.getClass().getName(), desc, showInTabs);
    }

    public void exception(Object component, Exception e, boolean showInTabs, String description, boolean sendByMail) {
        // The stack holds one newline-prefixed line per frame, followed by a blank line and the
        // description when that is non-empty.
        StringBuilder stack = new StringBuilder();
        if (e != null) {
            for (StackTraceElement element : e.getStackTrace()) {
                stack.append("\n");
                stack.append(element);
            }
        }
        if (description != null && description.length() > 0) {
            stack.append("\n\n");
            stack.append(description);
        }
        String desc = null;
        if (e != null) {
            // For example, an IllegalStateException with the message bad and two frames gives
            // IllegalStateException | bad | stack: followed by the two frame lines.
            desc = e.getClass().getSimpleName() + " | " + e.getMessage() + " | stack:" + stack;
        } else {
            desc = description + " | stack:" + stack;
        }
        exception(component.getClass().getName(), desc, showInTabs);
        MainActivity hThis = MainActivity.hThis;
        // The report dialog appears only when the activity and its config exist,
        // settDebugExceptionSend (default true) is on, the caller asked to send, and an exception
        // is present. This check does not depend on whether debug logging is enabled.
        if (hThis != null && hThis.config != null && hThis.config.getSetting("settDebugExceptionSend", true) && sendByMail && e != null) {
            // The mailed text starts again from the stack alone and adds device, OS, connectivity
            // and start flags. It then gets the same class and message prefix as the log entry.
            desc = stack.toString();
            desc += "\n\nDevice: " + Build.MODEL;
            desc += "\nManufacturer: " + Build.BRAND + " (" + Build.DEVICE + ")";
            desc += "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
            desc += "\nHost: " + Build.HOST;
            desc += "\nInternet connection: " + (Utils.checkInternetConnection() ? "true" : "false");
            desc += "\nFirst start: " + (Config.isFirstStart ? "true" : "false");
            desc += "\nFirst update start: " + (Config.isFirstUpdateStart ? "true" : "false");
            desc = e.getClass().getSimpleName() + " | " + e.getMessage() + " | stack:" + desc;
            // Dialogs must be shown on the UI thread, so the text is handed over there through
            // RunnableParams.
            hThis.runOnUiThread(new RunnableParams(desc) {
                @Override
                public void run() {
                    // The text is kept in tmpStack until Yes is pressed, because the listener
                    // reads it at that point. It is cleared after sending and left unchanged on
                    // No.
                    tmpStack = (String) params;
                    DialogBoxes.question("Oups…",
                        hThis.getString(R.string.debugSendExceptionInfo), new DialogBoxes.OnQuestionListener() {
                            @Override
                            public void onYesClick() {
                                Utils.sendMail("support@mail.example", Config.appName + " " + Config.appVersion +
                                    " - exception report", tmpStack, null, hThis.getString(R.string.debugExceptionInfoChooserTitle));
                                tmpStack = null;
                            }

                            @Override
                            public void onNoClick() {
                            }
                        });
                }
            });
        }
    }

    public void exception(Object component, Exception e, boolean showInTabs) {
        // Short form: no extra description, and mailing is offered.
        exception(component, e, showInTabs, "", true);
    }

    /**
     * Logs the calling thread's stack, one frame per line, as the description, and always shows it
     * in the tabs.
     */
    public void showStack(String source) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder record = new StringBuilder();
        for (StackTraceElement element : stack) {
            record.append("\n");
            record.append(element);
        }
        log(source, record.toString(), true);
    }

    public void sendDebugLog(boolean full) {
        // log.txt is attached only when storage is mounted and the app directory exists; otherwise
        // sendMail gets a null file.
        File logFile = null;
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            File folder = new File(Config.appDir);
            if (folder.exists()) {
                logFile = new File(folder, "log.txt");
            }
        }
        Utils.sendMail("support@mail.example", Config.appName + " debug email", logFile);
    }

    public void sendDebugScreen() {
        MainActivity hThis = MainActivity.hThis;
        if (hThis == null) {
            return;
        }
        // MainActivity's content view is captured before any file work.
        Bitmap screen = Utils.takeScreenshot(hThis.content);

        File imgFile = null;
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            // Screenshots go into a debug subfolder of the app directory, which is created on
            // first use. Config.appDir is concatenated directly, so it needs a trailing separator
            // for the folder to sit inside it.
            File dir = new File(Config.appDir + "debug" + File.separator);
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (dir.exists()) {
                // The name uses the current date-time with spaces turned into underscores and
                // colons into hyphens, so it contains no colons.
                String sTime = Utils.getDateTime(System.currentTimeMillis()).replace(" ", "_").replace(":", "-");
                imgFile = new File(dir, "screen" + sTime + ".png");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imgFile);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    // A failure is logged and offered for mailing through exception, and the mail
                    // below is still sent.
                    exception("Debug.sendDebugScreen", e, true);
                }
            }
        }
        // imgFile stays null when storage is not mounted or the folder is not available.
        Utils.sendMail("support@mail.example", Config.appName + " " + Config.appVersion + " - debug screen", "", imgFile, null);
    }

    /**
     * Appends one tab-separated line: date-time, source, three tabs, then the description. It does
     * nothing unless storage is mounted and the app directory exists and is writable. IO errors go
     * only to Android's Log, not back through log, which would call this method again.
     */
    public void logInFile(String source, String desc) {
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            File folder = new File(Config.appDir);
            if (folder.exists()) {
                File file = new File(folder, "log.txt");
                try {
                    if (folder.canWrite()) {
                        BufferedWriter buffer = new BufferedWriter(new FileWriter(file, true));
                        try {
                            buffer.write(Utils.getDateTime(System.currentTimeMillis()) + "\t" + source + "\t\t\t" + desc + "\n");
                        } finally {
                            // Closing in finally flushes the buffer and releases the file even if
                            // write throws.
                            buffer.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e("Debug", "Could not write to file `log.txt` due to: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Logs a header, then each entry of the app directory with its size from Utils.getBytedSize.
     * listFiles returns null when the folder cannot be listed, and that case is skipped.
     */
    public void scanRootFolder() {
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            log("Scanning root folder...", true);
            File folder = new File(Config.appDir);
            if (folder.exists()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        log("File", file.getName() + " (" + Utils.getBytedSize(file.length()) + ")", true);
                    }
                }
            }
        }
    }

    /**
     * Logs a separator line, then the app version and the Build fields, each shown in the tabs.
     * Everything goes through log, so nothing is recorded unless debug logging is enabled. The
     * empty source stays empty because only null is replaced.
     */
    public void deviceInfo() {
        log("", "-------------------------------------------------------", true);
        log("Application start", Config.appName + " " + Config.appVersion, true);
        log("Board", Build.BOARD, true);
        log("Brand", Build.BRAND, true);
        log("Cpu abis", TextUtils.join(", ", Build.SUPPORTED_ABIS), true);
        log("Device", Build.DEVICE, true);
        log("Display", Build.DISPLAY, true);
        log("Fingerprint", Build.FINGERPRINT, true);
        log("Host", Build.HOST, true);
        log("Id", Build.ID, true);
        log("Manufacturer", Build.MANUFACTURER, true);
        log("Model", Build.MODEL, true);
        log("Product", Build.PRODUCT, true);
        log("Tags", Build.TAGS, true);
        log("Type", Build.TYPE, true);
        log("User", Build.USER, true);
        log("Version codename", Build.VERSION.CODENAME, true);
        log("Version incremental", Build.VERSION.INCREMENTAL, true);
        log("Version release", Build.VERSION.RELEASE, true);
        log("Version SDK", String.valueOf(Build.VERSION.SDK_INT), true);
    }

}
