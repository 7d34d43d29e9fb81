package bible.lexicon.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * ShareContext
 *
 * @description: class to display a share context menu to choose where you want to share the screen or the text.
 * -the email item sends it by mail
 * -another alternative is to share it on the social networks: Twitter, Facebook, GooglePlus, or on another app.
 */
public class ShareContext extends ContextMenu {

    /**
     * Each package constant is matched in getPackage as a substring of installed package names, so
     * any package whose name contains it also counts as a match.
     */
    private final String PACKAGE_GOOGLEPLUS = "com.google.android.apps.plus";
    private final String PACKAGE_FACEBOOK = "com.facebook.katana";
    private final String PACKAGE_TWITTER = "com.twitter.android";
    private File file = null;
    private String text = null;


    /**
     * ShareContext
     *
     * @param context the context of the current fragment
     * @param image	the image to be saved and shared on the social networks
     */
    public ShareContext(Context context, Bitmap image) {
        super(context);
        // setTitle reads this.context, which the superclass holds, so it can only run after
        // super(context).
        setTitle(this.context.getString(R.string.shareScreenOn));
        iniItems();
        // The image is saved before show() so the handlers see the final value of file when an
        // item is tapped.
        iniImage(image);
        show();
    }


    /**
     * ShareContext
     *
     * @param context  the context of the current fragment
     * @param text     the text to be displayed for sharing
     */
    public ShareContext(Context context, String text) {
        super(context);
        setTitle(this.context.getString(R.string.shareTextOn));
        iniItems();
        // This constructor never sets file, so it stays null and every share path takes its text
        // branch.
        this.text = text;
        show();
    }


    /**
     * iniImage
     *
     * @description: save the image into a fresh file in the share screens directory
     *
     * @param image	the image to be saved and shared on the social networks
     */
    private void iniImage(Bitmap image) {
        // Reset first so a save that is skipped, because storage is not mounted or the directory
        // is missing, leaves file null.
        file= null;
        if (image==null) {
            // A null bitmap is replaced by the launcher icon, so compress below always has an
            // image to write.
            image = BitmapFactory.decodeResource(MainActivity.hThis.getResources(), R.drawable.ic_launcher);
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(Config.appDir+"sharescreens"+File.separator);
            if (!dir.exists()) dir.mkdirs();
            if (dir.exists()) {
                // The whole directory is wiped before each save, so earlier shared screens are
                // removed and only the newest one stays on disk.
                Utils.deleteDirectory(dir);
                dir.mkdir();
                String dateTime = "-" + Utils.getDateTime(System.currentTimeMillis());
                // Spaces become underscores and colons become dashes, so a time part such as
                // "12:30:05" is stored as "12-30-05".
                String fileName = ("screen" + dateTime).replaceAll(" ", "_").replaceAll(":", "-") + ".png";
                file = new File(dir, fileName);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    Debug.exception(this, e, true);
                }
            }
        }
    }

    /**
     * iniItems
     *
     * @description: create the list of options, then for each item set the handler.
     */
    private void iniItems() {
        // The ids 1 to 5 are the which values the listener switches on; an id changed here must be
        // changed in the switch too.
        add(1, context.getResources().getString(R.string.shareEmail), context.getResources().getDrawable(Config.isNightMode? R.drawable.ic_action_email : R.drawable.ic_action_email_in));
        add(2, context.getResources().getString(R.string.shareGooglePlus), context.getResources().getDrawable(R.drawable.share_googleplus));
        add(3, context.getResources().getString(R.string.shareFacebook), context.getResources().getDrawable(R.drawable.share_facebook));
        add(4, context.getResources().getString(R.string.shareTwitter), context.getResources().getDrawable(R.drawable.share_twetter));
        // This item has no icon.
        add(5, context.getResources().getString(R.string.shareAnother));

        setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onClick(ContextMenu dialog, int which, ContextMenu.ContextMenuData data, Object value) {
                switch (which) {
                    // share on mail
                    case 1 :
                        shareOnMail();
                        break;

                    // share on google plus
                    case 2 :
                        shareOnSocials(getPackage(PACKAGE_GOOGLEPLUS));
                        break;

                    // share on faceBook
                    case 3 :
                        shareOnSocials(getPackage(PACKAGE_FACEBOOK));
                        break;

                    // share on twitter
                    case 4 :
                        shareOnSocials(getPackage(PACKAGE_TWITTER));
                        break;

                    // share on another application
                    case 5 :
                        shareOnAnother();
                        break;

                    default :
                        // Any id outside 1 to 5 ends in the app-not-found toast, because
                        // shareOnSocials shows it for a null component.
                        shareOnSocials(null);
                        break;
                }
            }
        });

    }


    /**
     * shareOnMail
     *
     * @description: share on mail
     */
    private void shareOnMail() {
        String message;
        // Image shares send the fixed description with the file attached. Text shares send the
        // text with a null attachment.
        if (file!=null) { message = context.getString(R.string.shareDesc); }
        else { message = text;}
        Utils.sendMail("", context.getString(R.string.shareTitle), message, file, context.getString(R.string.shareEmailSendEmail));
    }


    /**
     * shareOnSocials
     *
     * @description: share on twitter, facebook, googlePlus
     *
     * @param name the component of the social network app
     */
    private void shareOnSocials(ComponentName name) {
        if (name!=null) {
            ShareCompat.IntentBuilder intent = createIntent();
            // Setting the package sends the intent straight to that app, with no chooser.
            intent.getIntent().setPackage(name.getPackageName());
            try {
                context.startActivity(intent.getIntent());
            }
            catch (Exception e) {
                // A failed launch shows nothing to the user and is only logged when debug is on.
                if (Config.isDebug){
                    Debug.exception(this, e, true);
                }
            }
        } else {
            // The app name in the toast is the title of the menu item at selectedPosition.
            Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", items.get(selectedPosition).title), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * shareOnAnother
     *
     * @description: the user pickes an app to share the screen on it
     */
    private void shareOnAnother() {
        // No package is set, so the system picks the share target.
        ShareCompat.IntentBuilder intent = createIntent();
        try {
            context.startActivity(intent.getIntent());
        } catch (Exception e) {
            // There is no single app to name here, so "{name}" is replaced with an empty string.
            Toast.makeText(context, context.getString(R.string.shareAppNotFound).replace("{name}", ""), Toast.LENGTH_SHORT).show();
            if (Config.isDebug){
                Debug.exception(this, e, true);
            }
        }
    }


    /**
     * createIntent
     *
     * @description: create intent to be used in sharing, which depends on the type.
     * e.g if sharing image, then the intent should have the stream data of the image.
     *
     * @return the new intent
     */
    private ShareCompat.IntentBuilder createIntent() {
        ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(MainActivity.hThis);
        if (file!=null) {
            intent.setSubject(context.getString(R.string.shareTitle));
            intent.setText(context.getString(R.string.shareDesc));
            intent.setType("image/png");
            // The read grant lets the receiving app open the saved file through the shareable URI.
            Uri uri = Utils.getShareableUri(file);
            intent.setStream(uri);
            Utils.addReadPermission(intent.getIntent(), uri);
        }
        else {
            // text sharing case
            intent.setSubject(context.getString(R.string.shareTitle));
            intent.setText(text);
            intent.setType("text/plain");
        }
        return intent;
    }


    /**
     * getPackage
     *
     * @description: searches for the social network app and returns its component
     *
     * @param packageName	the name of the package of the social network
     */
    private ComponentName getPackage(String packageName) {
        PackageManager pManager = context.getPackageManager();
        // The probe asks for text/plain senders, so an app is found only if it accepts plain text,
        // even when an image is being shared.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> list = pManager.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo item : list) {
            ActivityInfo info = item.activityInfo;
            // The first activity whose package contains the name wins. Null is returned when none
            // matches.
            if (info.packageName.contains(packageName)) {
                return new ComponentName(info.packageName, info.name);
            }
        }
        return null;
    }

}
