/*
 * Shows app-wide dialogs: message boxes, yes/no questions, an exit confirmation, a prompt to open
 * the downloads tab and a single progress dialog. Each builder's theme depends on
 * Config.isNightMode and, for boxes and questions, on whether a message body is given. A dialog is
 * not shown while its Activity is finishing. Any failure while showing, including a context that
 * is not an Activity, is logged instead of thrown. Static fields hold the latest question listener
 * and the one progress dialog with its context, so each loadingShow is meant to be followed by
 * loadingHide.
 */
package bible.lexicon.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

public class DialogBoxes {

    /**
     * The one shared progress dialog. loadingShow creates it only when it is null, and loadingHide
     * clears it, so the next show builds a fresh one.
     */
    private static ProgressDialog dlgProgress;
    /**
     * Overwritten on every loadingShow, even when an existing dialog built for an earlier context
     * is reused. loadingHide casts it to Activity to check whether dismissing is still possible.
     */
    private static Context dlgProgressContext;

    public static void box(String title) {

        box(title, null, MainActivity.hThis);

    }

    public static void box(String title, Context context) {

        box(title, null, context);

    }

    public static void box(String title, String text) {

        box(title, text, MainActivity.hThis);

    }

    public static void box(String title, String text, Context context) {

        // Picks one of four styles: dark or light, each with a variant for boxes that carry
        // message text.
        AlertDialog.Builder builderInner = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? (text != null ? R.style.DialogBoxesCustomTextDark : R.style.DialogBoxesCustomDark) : (text != null ? R.style.DialogBoxesCustomText : R.style.DialogBoxesCustom)));

        builderInner.setPositiveButton(MainActivity.hThis.getString(R.string.dialogBoxesOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        builderInner.setTitle(title);

        if (text != null) {
            builderInner.setMessage(text);
        }

        AlertDialog dialog = builderInner.create();

        try {
            // The cast throws when the context is not an Activity; the catch logs that and the
            // dialog is not shown. A finishing Activity is skipped because its window can no
            // longer host the dialog.
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } catch (Exception ex) {
            Debug.exception("DialogBoxes", ex, true);
        }

        // Logged whether or not the dialog was shown.
        Debug.log("DialogBoxes.box", title, true);

    }

    public interface OnQuestionListener {

        void onYesClick();
        void onNoClick();

    }

    /**
     * Replaced by every question call. The button handlers read this field when they are clicked
     * instead of capturing the listener passed in.
     */
    private static OnQuestionListener tmpOnQuestionListener;

    public static void question(String title, String text, OnQuestionListener onQuestionListener, Context context, String yesText, String noText) {

        tmpOnQuestionListener = onQuestionListener;

        AlertDialog.Builder builderInner = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? (text != null ? R.style.DialogBoxesCustomTextDark : R.style.DialogBoxesCustomDark) : (text != null ? R.style.DialogBoxesCustomText : R.style.DialogBoxesCustom)));

        builderInner.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The listener runs before the dialog closes; with a null listener the button only
                // dismisses.
                if(tmpOnQuestionListener != null) {
                    tmpOnQuestionListener.onYesClick();
                }

                dialog.dismiss();

            }
        });

        builderInner.setNegativeButton(noText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(tmpOnQuestionListener != null) {
                    tmpOnQuestionListener.onNoClick();
                }

                dialog.dismiss();

            }
        });

        builderInner.setTitle(title);

        if(text != null) {
            builderInner.setMessage(text);
        }

        AlertDialog dialog = builderInner.create();

        try {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } catch(Exception ex) {
            Debug.exception("DialogBoxes", ex, true);
        }

        Debug.log("DialogBoxes.question", title, true);

    }

    /**
     * The Yes and No labels come from string resources, and MainActivity.hThis serves as the
     * dialog context.
     */
    public static void question(String title, OnQuestionListener onQuestionListener) {

        question(title, null, onQuestionListener, MainActivity.hThis, MainActivity.hThis.getString(R.string.dialogBoxesYes), MainActivity.hThis.getString(R.string.dialogBoxesNo));

    }

    public static void question(String title, OnQuestionListener onQuestionListener, Context context) {

        question(title, null, onQuestionListener, context, MainActivity.hThis.getString(R.string.dialogBoxesYes), MainActivity.hThis.getString(R.string.dialogBoxesNo));

    }

    public static void question(String title, String text, OnQuestionListener onQuestionListener) {

        question(title, text, onQuestionListener, MainActivity.hThis, MainActivity.hThis.getString(R.string.dialogBoxesYes), MainActivity.hThis.getString(R.string.dialogBoxesNo));

    }

    public static void question(String title, String text, OnQuestionListener onQuestionListener, Context context) {

        question(title, text, onQuestionListener, context, MainActivity.hThis.getString(R.string.dialogBoxesYes), MainActivity.hThis.getString(R.string.dialogBoxesNo));

    }

    /**
     * With isExit false the app exits at once without asking.
     */
    public static void exit(boolean isExit) {

        if(isExit) {

            // The {appname} placeholder in the resource string is replaced with Config.appName.
            String title = MainActivity.hThis.getString(R.string.dialogCloseQuestion).replace("{appname}", Config.appName);

            AlertDialog.Builder builderInner = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.hThis, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));

            builderInner.setPositiveButton(MainActivity.hThis.getString(R.string.dialogBoxesYes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    MainActivity.hThis.exitApp();

                }
            });

            builderInner.setNegativeButton(MainActivity.hThis.getString(R.string.dialogBoxesNo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }
            });

            builderInner.setTitle(title);

            LayoutInflater inflater = (LayoutInflater) MainActivity.hThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View exitView = inflater.inflate(R.layout.exit, null);

            CheckBox boxRemember = (CheckBox) exitView.findViewById(R.id.idExitRememberTabs);
            // The checkbox starts from the stored setting, which defaults to false.
            boolean isRemember = MainActivity.hThis.config.getSetting("settModulesRememberOpened", false);
            boxRemember.setChecked(isRemember);
            // Writes the setting as soon as the box is toggled, so the choice is stored even if
            // the user then answers No.
            boxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.hThis.config.setSetting("settModulesRememberOpened", isChecked);
                }
            });

            builderInner.setView(exitView);

            AlertDialog dialog = builderInner.create();

            try {
                if(!MainActivity.hThis.isFinishing()) {
                    dialog.show();
                }
            } catch(Exception ex) {
                Debug.exception("DialogBoxes", ex, true);
            }

            Debug.log("DialogBoxes.exit", title, true);

        } else {
            MainActivity.hThis.exitApp();
        }

    }

    public static void downloadQuestion(Context context) {

        AlertDialog.Builder builderInner = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));

        builderInner.setPositiveButton(MainActivity.hThis.getString(R.string.dialogBoxesYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // Yes closes the dialog and then switches to the downloads tab.
                MainActivity.hThis.tabDownloads.select();

            }
        });

        builderInner.setNegativeButton(MainActivity.hThis.getString(R.string.dialogBoxesNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        String title = MainActivity.hThis.getString(R.string.dialogDownloadQuestionText);

        builderInner.setTitle(title);

        AlertDialog dialog = builderInner.create();

        try {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } catch(Exception ex) {
            Debug.exception("DialogBoxes", ex, true);
        }

        Debug.log("DialogBoxes.downloadQuestion", title, true);

    }

    public static void loadingShow(String title, Context context, boolean cancelableOptional) {

        dlgProgressContext = context;

        if(dlgProgress == null) {
            dlgProgress = new ProgressDialog(dlgProgressContext);
        }
        // Set on every call, so a reused dialog takes the latest cancelableOptional value.
        dlgProgress.setCanceledOnTouchOutside(cancelableOptional);
        dlgProgress.setMessage(title);

        try {
            // Same guard as the other dialogs: a non-Activity context or a finishing Activity
            // means nothing is shown.
            if (!((Activity) dlgProgressContext).isFinishing()) {
                dlgProgress.show();
            }
        } catch(Exception ex) {
            Debug.exception("DialogBoxes", ex, Config.isDebug);
        }

    }

    public static void loadingShow(String title) {

        loadingShow(title, MainActivity.hThis, false);

    }

    public static void loadingHide() {

        if(dlgProgress != null) {

            // Describes the state for the exception log. If the stored context is null, the
            // isFinishing call throws, and this text goes out with the report.
            String strDetailsContext = "";

            try {

                Activity tmpActivity = (Activity) dlgProgressContext;

                strDetailsContext += "Activity = " + (tmpActivity != null ? "not null" : "null");
                strDetailsContext += ", dlgProgress = " + (dlgProgress == null ? "null" : "not null");

                // Dismissing is skipped for a finishing Activity; the fields are still cleared
                // below.
                if(!tmpActivity.isFinishing()) {

                    dlgProgress.dismiss();

                }

            } catch(Exception ex) {
                Debug.exception("DialogBoxes", ex, true, strDetailsContext, true);
            }

        }

        // Cleared even when the dismissal was skipped or failed, so the next loadingShow creates a
        // new dialog for its own context.
        dlgProgress = null;
        dlgProgressContext = null;

    }

}
