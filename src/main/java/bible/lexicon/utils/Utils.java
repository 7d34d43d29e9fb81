/*
 * Static helpers used across the app; nearly all of them reach the platform through the activity
 * instance MainActivity.hThis, so they work only while that field holds an activity. They cover
 * mail and URL sharing, storage paths and file copying, and date strings in dd.MM.yyyy and
 * HH:mm:ss form. They also cover unit and colour conversions read from display metrics and night
 * mode, screen and fullscreen flags, and bitmap recolouring and resizing. Notification permission
 * and channel checks feed the ongoing taskbar notification, whose show and hide are paired through
 * the one mutable field kept here, toggledAppInTaskBar. Fullscreen and night mode are read from
 * and written to Config.
 */
package bible.lexicon.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.NotificationActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
	// Open default mail client
	public static void sendMail(String mailTo, String subject, String body, File file, String chooserTitle) {
		// A null title falls back to a fixed English chooser caption.
		if(chooserTitle == null) {
			chooserTitle = "Choose mailer";
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail; EXTRA_EMAIL
		// expects an array, so the single recipient is wrapped in one.
		i.setType("message/rfc822");
		String arr[] = {mailTo,};
		i.putExtra(Intent.EXTRA_EMAIL, arr);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);

        // A null file sends without an attachment; a file that is missing or unreadable shows a
        // toast and returns before any chooser opens.
        if (file != null) {
            if (file.exists() && file.canRead()) {
                Uri uri = getShareableUri(file);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                addReadPermission(i, uri);
            } else {
                Toast.makeText(MainActivity.hThis, "Attachment error", Toast.LENGTH_SHORT).show();
                return;
            }
        }
		// If no app matches, startActivity throws ActivityNotFoundException, which is turned into
		// a toast.
		try {
			MainActivity.hThis.startActivity(Intent.createChooser(i, chooserTitle));
		}
		catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.hThis, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The short overloads pass empty subject and body and a null title, so the default chooser
	 * caption applies.
	 */
	public static void sendMail(String mailTo) {
		sendMail(mailTo, "", "", null, null);
	}

	public static void sendMail(String mailTo, File file) {
		sendMail(mailTo, "", "", file, null);
	}
	
	public static void sendMail(String mailTo, String subject, File file) {
		sendMail(mailTo, subject, "", file, null);
	}

    public static File getDefaultStorageDirectory() {
        // Prefers the app-specific external files directory, which is null when shared storage is
        // unavailable, then falls back to internal storage; both get a biblelexicon subfolder.
        File storageDir = MainActivity.hThis.getExternalFilesDir(null);
        if (storageDir == null) {
            // Fallback if external storage isn't available
            storageDir = new File(MainActivity.hThis.getFilesDir(), "biblelexicon");
        } else {
            storageDir = new File(storageDir, "biblelexicon");
        }
        
        // A failed mkdirs is only logged and the path is still returned, so callers must cope with
        // a directory that may not exist.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            // Log error
            Debug.log("Utils", "Storage path `" + storageDir.getAbsolutePath() + "` can not be created.", true);
        }
        
        return storageDir;
    }

    // share files via direct Uris
    public static Uri getShareableUri(File file) {
        // The authority is the package name plus .fileprovider and must match the provider
        // declared for the app; FileProvider throws IllegalArgumentException for a file outside
        // its configured paths.
        return FileProvider.getUriForFile(MainActivity.hThis, MainActivity.hThis.getPackageName() + ".fileprovider", file);
    }

    public static void addReadPermission(Intent intent, Uri uri) {
        if (uri == null) {
            return;
        }
        // The read grant applies to URIs in the intent's data and ClipData, so putting the Uri in
        // ClipData lets the grant reach a Uri otherwise carried only as an extra. A null Uri
        // leaves the intent unchanged.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setClipData(ClipData.newRawUri("shared_file", uri));
    }
	
	// Open external url
	public static boolean openExternalUrl(String url) {
		// Null or empty URLs return false without starting anything; otherwise true means an
		// activity was started and false that none handles the URI.
		if((url == null) || (url.length() == 0)) {
			return false;
		}
		try {
			MainActivity.hThis.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		catch (ActivityNotFoundException ex) {
			Debug.exception(Utils.class, ex, true, url, Config.isDebug);
			return false;
		}
	}

    public static int getImmutablePendingIntentFlags(int flags) {
        // FLAG_IMMUTABLE exists from API 23, so it is OR-ed into the caller's flags only there;
        // older devices get the flags unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
    
    public static boolean canPostNotifications() {
        // POST_NOTIFICATIONS is a runtime permission from API 33; below that, posting needs no
        // grant, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        
        return MainActivity.hThis.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static void ensureNotificationChannel(String id, String name) {
        // Channels exist from API 26; an existing channel with this id is left as it is, so a
        // later call with a different name does not rename it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) MainActivity.hThis.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    public static Bitmap takeScreenshot(View view) {
        // Renders the view into a new ARGB_8888 bitmap of its current size, first filled with the
        // day or night background so transparent areas match the theme. A view not yet laid out
        // has zero width or height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Config.isNightMode?Utils.getColor(R.color.content_layout_bg_night):Utils.getColor(R.color.content_layout_bg));
        // layout() pins the view at the origin with its own size before drawing, so it lands at
        // the bitmap's top-left corner.
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.draw(c);
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        return bitmap;
    }

	// Reverse hashmap
	public static Map<String, String> reverseHashMap(Map<?, ?> hashMapToReverse) {
		// Copies each key with its value into a new HashMap, walking the key array from last to
		// first; both are cast to String, so other types throw ClassCastException. HashMap keeps
		// no order, so the walk direction does not show in the result.
		Object arrKeys[];
		Map<String, String> hashMap = new HashMap<String, String>();
		arrKeys = hashMapToReverse.keySet().toArray();
		if(arrKeys != null) {
			for(int i = arrKeys.length; i>0; i--) {
				hashMap.put((String)arrKeys[i-1], (String)hashMapToReverse.get(arrKeys[i-1]));
			}
			return hashMap;
		}
		return null;
	}
	
	// Reverse ArrayList
	public static ArrayList<String> reverseArrayList(ArrayList<?> arrayListToReverse) {
		// A null list gives null; otherwise a new list in reverse order, e.g. [a, b, c] becomes
		// [c, b, a], with each element cast to String.
		ArrayList<String> arrayList = new ArrayList<String>();
		if(arrayListToReverse != null) {
			int size = arrayListToReverse.size();
			for(int i = size; i>0; i--) {
				arrayList.add((String)arrayListToReverse.get(i-1));
			}
			return arrayList;
		}
		return null;
	}

    // Get array of keys from map
    public static ArrayList<String> getMapKeys(Map<?, ?> hashMapToKeys) {
        // Keys come out in the map's own iteration order, each cast to String.
        ArrayList<String> arrayList = new ArrayList<String>();

        for(Map.Entry<?, ?> entry: hashMapToKeys.entrySet()) {
            arrayList.add((String) entry.getKey());
        }

        return arrayList;
    }

    // Get array of values from map
    public static ArrayList<String> getMapValues(Map<?, ?> hashMapToValues) {
        // Values come out in the map's iteration order, each cast to String.
        ArrayList<String> arrayList = new ArrayList<String>();

        for(Map.Entry<?, ?> entry: hashMapToValues.entrySet()) {
            arrayList.add((String) entry.getValue());
        }

        return arrayList;
    }

    // Sort map by value in descending order
    public static Map<String, Integer> sortMapByValue(Map<String, Integer> oldMap) {

        // Entries are sorted largest value first by comparing the second entry's value with the
        // first's. Collections.sort is stable, so equal values keep their source order, and the
        // LinkedHashMap preserves the result, e.g. {a=1, b=3, c=2} becomes {b=3, c=2, a=1}.
        List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>(oldMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> object1, Map.Entry<String, Integer> object2) {
                return object2.getValue().compareTo(object1.getValue());
            }
        });

        Map<String, Integer> newMap = new LinkedHashMap<String, Integer>();

        for (Map.Entry<String, Integer> entry : list) {
            newMap.put(entry.getKey(), entry.getValue());
        }

        return newMap;
    }

	// Check if element exists in passed array
	public static boolean inArray(String needle, String[] haystack) {
		// needle must not be null, since equals is called on it; null entries in the haystack
		// simply do not match.
		for(int i = 0; i<haystack.length; i++) {
			if(needle.equals(haystack[i])) {
				return true;
			}
		}
		return false;
	}
	
	// Check if element exists in passed ArrayList
	public static boolean inArray(String needle, ArrayList<String> haystack) {
		for(int i = 0; i<haystack.size(); i++) {
			if(needle.equals(haystack.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	// Serialize object
	public static byte[] serializeObject(Object object) {
		// Returns null on any IOException, which includes NotSerializableException when the object
		// graph holds a non-serializable class.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.close();
			// Get the bytes of the serialized object
			return bos.toByteArray();
		}
		catch (IOException ex) {
			return null;
		}
	}

	// Unserialize object
	public static Object unSerializeObject(byte[] buf) {
		// A read failure or an unresolvable class is logged and yields null, the same result as a
		// stream that held null.
		Object obj = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
			obj = in.readObject();
			in.close();
		}
		catch(ClassNotFoundException ex) {
			Log.e("deserializeObject", "class not found error", ex);
		}
		catch(IOException ex) {
			Log.e("deserializeObject", "io error", ex);
		}
		return obj;
	}
	
	// Get application base path
	public static File getAppBasePath() {
		// Settings come from the loaded config when it exists, otherwise straight from the default
		// shared preferences, so the path can be resolved before config is built.
		SharedPreferences settings = null;
        
        // try to get settings
        if(MainActivity.hThis.config == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.hThis);
        } else {
            settings = MainActivity.hThis.config.settings;
        }
        
        if(settings != null) {
            String storagePath = settings.getString("settAppBasePath", Config.appDirDef);
            // use configured storage path if set
            if (storagePath.length() > 0) {
                return new File(storagePath);
            } else {
                return getDefaultStorageDirectory(); // fallback
            }
        } else {
            return getDefaultStorageDirectory(); // fallback
        }
	}

	// Copy file stream to file stream
	public static void copyFile(InputStream in, OutputStream out) {
		try {
			// Copies in 1 KB chunks until read returns -1, then flushes and closes both streams,
			// so callers must not reuse either stream afterwards. Errors are logged, not thrown.
			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		}
		catch(Exception ex) {
			Debug.exception("Utils.copyFile", ex, true);
		}
	}

	// Copy file to file
	public static void copyFile(File src, File dst) {
		try {
			// Opening either file can fail, e.g. when the source is missing; this is logged and
			// nothing is copied.
			copyFile(new FileInputStream(src), new FileOutputStream(dst));
		}
		catch(Exception ex) {
			Debug.exception("Utils.copyFile", ex, true);
		}
	}

	// Delete recursively Files and Folders
	public static void deleteDirectory(File file) {
		// Children are removed first because File.delete removes a directory only when it is
		// empty; a plain file skips the loop and is deleted directly.
		if(file.isDirectory()) {
			for(File tmpFile:file.listFiles()) {
				deleteDirectory(tmpFile);
			}
		}
		file.delete();
	}
	
	// Test if internet connection exists
	public static boolean checkInternetConnection() {
		// getActiveNetworkInfo gives null when there is no default network, so true means a
		// network exists, not that it is connected. An exception, such as a SecurityException
		// without network-state permission, is logged and counts as no connection.
		ConnectivityManager cm = (ConnectivityManager)MainActivity.hThis.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = null;
		try {
			activeNetwork = cm.getActiveNetworkInfo();
		}
		catch(Exception ex) {
			Debug.exception("Utils.checkInternetConnection", ex, true);
		}
		return(activeNetwork != null);
	}
	
	// Get date and time
	public static String getDateTime(long millis) {
		// Locale.US keeps the digits ASCII whatever the device locale; the formatter and the
		// parser below both use the device time zone, so values round-trip to the second.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(millis));
	}

	public static String getDateTime() {
		return getDateTime(System.currentTimeMillis());
	}

	public static long getDateTime(String dateTime) {
		// Null or blank input, or text not matching the pattern, returns 0; a parse error is
		// logged first.
		if((dateTime != null) && (dateTime.trim().length()>0)) {
			try {
				return (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)).parse(dateTime).getTime();
			}
			catch(Exception ex) {
				Debug.exception("Utils.getDateTime", ex, true);
			}
		}
		return 0;
	}

	// Get date
	public static String getDate(long millis) {
		// 0 is treated as no date and gives an empty string, which getDate(String) maps back to 0.
		if(millis == 0) {
			return "";
		}
		else {
			return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(millis));
		}
	}

	public static String getDate() {
		return getDate(System.currentTimeMillis());
	}

	public static long getDate(String date) {
		if((date != null) && (date.trim().length()>0)) {
			try {
				return (new SimpleDateFormat("dd.MM.yyyy", Locale.US)).parse(date).getTime();
			}
			catch(Exception ex) {
				Debug.exception("Utils.getDateTime", ex, true);
			}
		}
		return 0;
	}

	// Get time
	public static String getTime(long millis) {
		// 0 is treated as unset and yields an empty string.
		if(millis == 0) {
			return "";
		}
		else {
			return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
		}
	}

	public static long getTime(String time) {
		// Parses onto the epoch day in the default time zone, so outside UTC the value differs
		// from milliseconds since midnight; e.g. in a UTC+1 zone, 01:00:00 gives 0. Any failure,
		// null input included, is logged and returns 0.
		try {
			return (new SimpleDateFormat("HH:mm:ss", Locale.US)).parse(time).getTime();
		}
		catch(Exception ex) {
			Debug.exception("Utils.getDateTime", ex, true);
			return 0;
		}
	}
	
	// Convert bytes to string
	public static String getBytedSize(float size) {
		return getBytedSize(size, false);
	}
	public static String getBytedSize(float size, boolean addSpace) {
        // Divides by 1024 while the quotient stays above 1, then rounds to two decimals, e.g. 1536
        // becomes 1.5 at index 1, giving "1.5KB", or "1.5 KB" with addSpace. Exactly 1024 fails
        // the strict test and stays "1024.0B".
        String[] addition = {"B", "KB", "MB", "GB"};
        int ind = 0;
        while(size / 1024 > 1) {
            size = size / 1024;
            ind++;
        }
        return String.valueOf(Math.round(size * 100) / 100f)+(addSpace?" ":"")+(ind>=4?addition[4]:addition[ind]);
	}
	
	// Check if string is numeric
	public static boolean isNumeric(String str) {
		try {
	    	// Integer.valueOf throws NumberFormatException for null, empty, decimal or
	    	// out-of-int-range text, all of which give false; a leading sign is accepted.
	    	Integer.valueOf(str);
	    	return true;
	  	}
	  	catch(NumberFormatException ex) {
			return false;
	  	}
	}
	
	// Check if device is tablet
	public static boolean isTablet() {
		// True for the large and xlarge size classes, read from the size bits of screenLayout.
		return ((MainActivity.hThis.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	// Disable automatic screen orientation
	@SuppressWarnings("deprecation")
	public static void disableAutoOrientation() {
		// The NOSENSOR request is replaced at once by the second call, which locks to landscape on
		// tablets and portrait otherwise while the sensor still picks either side of that
		// orientation.
		MainActivity.hThis.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		MainActivity.hThis.setRequestedOrientation(isTablet()?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	// Toggle keep screen on
	public static void toggleScreenTurnOn(boolean keepScreenOn) {
		if(keepScreenOn == true) {
			MainActivity.hThis.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			MainActivity.hThis.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

    /**
     * Set when the ongoing notification is posted and cleared when it is cancelled, so hiding does
     * nothing if this process never showed it.
     */
    public static boolean toggledAppInTaskBar = false;
	// Toggle application in taskbar icon
	public static void toggleAppInTaskBar(boolean showInTaskBar) {
		if(showInTaskBar == true) {
            // Without the permission, a retry that calls this method again with true is handed to
            // runWithNotificationPermission, and nothing is posted now.
            if (!canPostNotifications()) {
                MainActivity.hThis.runWithNotificationPermission(new Runnable() {
                    @Override
                    public void run() {
                        toggleAppInTaskBar(true);
                    }
                });
                return;
            }
            showAppInTaskBarNotification();
		}
		else {
			hideAppInTaskBarNotification();
		}
	}

    private static void showAppInTaskBarNotification() {
        // show ongoing notification that opens the app
        NotificationManager notificationManager = (NotificationManager)MainActivity.hThis.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before notify, so it is ensured first.
        ensureNotificationChannel("general_status", Config.appName);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; tapping
        // the notification opens NotificationActivity.
        PendingIntent intent = PendingIntent.getActivity(MainActivity.hThis, 0, new Intent(MainActivity.hThis, NotificationActivity.class), getImmutablePendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builders with a channel id exist only from API 26.
            notificationBuilder = new Notification.Builder(MainActivity.hThis, "general_status");
        } else {
            notificationBuilder = new Notification.Builder(MainActivity.hThis);
        }
        notificationBuilder.setContentTitle(Config.appName);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentIntent(intent);
        // Ongoing keeps the user from swiping it away; id 1796417 is shared with the cancel in
        // hideAppInTaskBarNotification, so both must change together.
        notificationBuilder.setOngoing(true);
        notificationManager.notify(1796417, notificationBuilder.build());

        toggledAppInTaskBar = true;
    }
    
    private static void hideAppInTaskBarNotification() {
        if (toggledAppInTaskBar) {
            NotificationManager notificationManager = (NotificationManager)MainActivity.hThis.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1796417);
            toggledAppInTaskBar = false;
        }
    }
	
	// Hide keyboard
    public static void hideKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) MainActivity.hThis.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static float px2sp(Float px) {
        // Multiplies by the font-scaled density, e.g. 2 at scaledDensity 3 gives 6; the text-size
        // helpers below add this result to sp sizes.
        return px * MainActivity.hThis.getResources().getDisplayMetrics().scaledDensity;
    }

    // Convert pixels to dp
    public static float px2dp(Float px) {
        float dp = MainActivity.hThis.getResources().getDisplayMetrics().density;
        // Divides by density and adds 0.5 without truncating, e.g. 30 px at density 2 gives 15.5.
        return (float) ((px / dp) + 0.5);
    }

    // Convert dp to pixels
    public static float dp2px(Float dp) {
        DisplayMetrics metrics = MainActivity.hThis.getResources().getDisplayMetrics();
        // densityDpi/160 is the density factor, e.g. 10 dp at 480 dpi gives 30.
        return dp * (metrics.densityDpi / 160f);
    }
    
    public static int dp2px(int dp) {
        // The int overload truncates the float result toward zero.
        return (int)dp2px(Float.valueOf(dp));
    }

    public static float sp2px(Float sp) {
        float scale = MainActivity.hThis.getResources().getDisplayMetrics().scaledDensity;
        // Divides by scaledDensity, e.g. 30 at scaledDensity 3 gives 10; the int overload
        // truncates.
        return sp / scale;
    }
    
    public static int sp2px(int sp) {
        return (int)sp2px(Float.valueOf(sp));
    }

    // get fontsize offset
    public static int getFontsizeOffset(Object caller) {
        int settFontsizeOffset = 0;
        try {
            // The setting is stored as a string; a non-integer value is logged against the caller
            // and leaves the offset at 0.
            settFontsizeOffset = Integer.valueOf(MainActivity.hThis.config.getSetting("settFontsizeOffset", Config.SETT_FONTSIZEOFFSET_DEF));
        } catch(NumberFormatException ex) {
            Debug.exception(caller, ex, true, MainActivity.hThis.config.getSetting("settFontsizeOffset", Config.SETT_FONTSIZEOFFSET_DEF), true);
        }
        return settFontsizeOffset;
    }
    public static int getFontsizeOffset() {
        return getFontsizeOffset(new Object());
    }

    // set textsize with fontsize offset
    public static void setTextSizeWithOffset(View view, float textSize, int offset) {
        // Any TextView, including EditText and Button, which extend it, takes the first branch;
        // sizes are in sp, with the offset passed through px2sp first. Views without text are left
        // untouched.
        if(view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + px2sp(Float.valueOf(offset)));
        } else if(view instanceof EditText) {
            ((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + px2sp(Float.valueOf(offset)));
        } else if(view instanceof Button) {
            ((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + px2sp(Float.valueOf(offset)));
        }
    }

    public static void setTextSize(View view, float textSize) {
        if(view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        } else if(view instanceof EditText) {
            ((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        } else if(view instanceof Button) {
            ((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public static float getTextSizeWithOffset(float textSize, int offset) {
        return textSize + px2sp(Float.valueOf(offset));
    }

    // get color by resource id
    public static int getColor(int resourceId) {
        return MainActivity.hThis.getResources().getColor(resourceId);
    }

    // parse RRGGBB hex string into an opaque color
    public static int getColor(String colorAsString) {
        // Reads six hex digits RRGGBB and adds an FF alpha, e.g. "336699" gives 0xFF336699,
        // because int addition wraps into the top byte. A leading # or a value above 7FFFFFFF
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(colorAsString, 16)+0xFF000000;
    }

    public static int getTextColorOfMode(String nightColor, String dayColor) {
        return getColor(Config.isNightMode?nightColor:dayColor);
    }
    
    public static int getTextColorOfMode(int nightColorId, int dayColorId) {
        return getColor(Config.isNightMode?nightColorId:dayColorId);
    }
    
    public static int getTextColorOfMode() {
        return getTextColorOfMode(R.color.text_color_night, R.color.text_color);
    }

    public static String getTextColorOfModeStr(boolean noAlpha) {
        // Reads the colour resource as a string; with noAlpha set it keeps # plus everything after
        // the third character, e.g. "#FF112233" becomes "#112233", which assumes the #AARRGGBB
        // form.
        String str = MainActivity.hThis.getResources().getString(Config.isNightMode?R.color.text_color_night:R.color.text_color);

        return noAlpha?"#"+str.substring(3):str;
    }

    public static String getTextColorOfModeStr() {
        return getTextColorOfModeStr(true);
    }

    // Toggle fullscreen mode
    public static void toggleFullscreen(boolean isFullscreen) {
        // Config.isFullscreen is stored first because the rest of this method and the no-argument
        // toggle read it.
        Config.isFullscreen = isFullscreen;
        WindowManager.LayoutParams attrs = MainActivity.hThis.getWindow().getAttributes();
        if (Config.isFullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        MainActivity.hThis.getWindow().setAttributes(attrs);
        // The tab strip is hidden in fullscreen and shown again when leaving it.
        MainActivity.hThis.content.findViewById(R.id.idTabViewTabslayout).setVisibility((Config.isFullscreen==true)?View.GONE:View.VISIBLE);
		if(Config.isActionBarAllowed && (MainActivity.hThis.getActionBar() != null)) {
			if(Config.isFullscreen) {
				// Entering fullscreen saves whether the action bar was showing; leaving restores
				// that state and defaults to shown when nothing was saved.
				MainActivity.hThis.config.setSetting("toggleFullscreenIsActionBarVisible", MainActivity.hThis.getActionBar().isShowing());
				MainActivity.hThis.getActionBar().hide();
			}
			else {
				if(MainActivity.hThis.config.getSetting("toggleFullscreenIsActionBarVisible", true) == true) {
					MainActivity.hThis.getActionBar().show();
				}
                else {
                    MainActivity.hThis.getActionBar().hide();
                }
			}
		}
    }

    public static void toggleFullscreen() {
        toggleFullscreen(!Config.isFullscreen);
    }

    // Change bitmap color
    public static Bitmap changeBitmapColor(Bitmap bmp, int color) {
        // Draws the original through the filter onto a mutable ARGB_8888 copy, so the input bitmap
        // is left untouched.
        Bitmap bmp1 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        // Scales each RGB channel by the matching channel of color over 255 and adds 1 to blue, so
        // white areas take the colour and black stays near black.
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bmp1);
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmp1;
    }

    // Change drawable color
    public static Bitmap changeDrawableColor(int drawableId, int colorId) {
        // colorId is a colour resource resolved here, whereas changeBitmapColor takes the ARGB
        // value itself.
        Bitmap bmp = BitmapFactory.decodeResource(MainActivity.hThis.getResources(), drawableId);
        return changeBitmapColor(bmp, MainActivity.hThis.getResources().getColor(colorId));
    }
    
    // Copy text to clipboard
    public static void text2Clipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)MainActivity.hThis.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip and always confirms with a toast.
        ClipData clip = ClipData.newPlainText("Text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(MainActivity.hThis, "Text was copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    // Get current memory usage of app in MB
    public static String getMemoryUsage() {
        ActivityManager mgr = (ActivityManager)MainActivity.hThis.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for one named bible.lexicon and measures that pid only.
        List<ActivityManager.RunningAppProcessInfo> procs = mgr.getRunningAppProcesses();
        long memory = 0L;
        ActivityManager.RunningAppProcessInfo procInfo;
        for(int i=0; i<procs.size(); i++) {
            procInfo = procs.get(i);
            if(procInfo.processName.equals("bible.lexicon")) {
                // getTotalPrivateDirty is in kB, so dividing by 1024 gives whole MB; if no process
                // matches, the result is "0".
                memory = mgr.getProcessMemoryInfo(new int[]{procInfo.pid})[0].getTotalPrivateDirty() / 1024;
            }
        }
        return "" + memory;
    }

    public static Bitmap getBitmap(int resourceId) {
        return BitmapFactory.decodeResource(MainActivity.hThis.getResources(), resourceId);
    }

    public static Drawable getDrawable(int resourceId) {
        return MainActivity.hThis.getResources().getDrawable(resourceId);
    }

    // Scale bitmap to requested size; a zero dimension is derived from the other one
    public static Bitmap getResizedBitmap(Bitmap bitmap, int reqHeight, int reqWidth, boolean keepProportions) {
        // A null bitmap returns null.
        if(bitmap == null) {
            return null;
        }

        int sourceWidth = bitmap.getWidth(), sourceHeight = bitmap.getHeight();

        if(keepProportions == true) {
            int newWidth = reqWidth;
            int newHeight = reqHeight;

            // With both sizes given, the integer ratios decide which side drives the scale, e.g.
            // 800x600 into 100x100: 8 > 6, so height is dropped and recomputed as 600*100/800 =
            // 75, giving 100x75 inside the box.
            if(newWidth != 0 && newHeight != 0) {
                // determine scaling
                if((sourceWidth/newWidth) > (sourceHeight/newHeight)) {
                    newHeight = 0;
                } else {
                    newWidth = 0;
                }
            }

            // With one side 0, it is derived from the source ratio, e.g. a 300x200 source asked
            // for height 100 gets width 300*100/200 = 150.
            if(newWidth == 0 && newHeight != 0) {
                newWidth = (sourceWidth*newHeight)/sourceHeight;
            } else if(newWidth != 0 && newHeight == 0) {
                newHeight = (sourceHeight*newWidth)/sourceWidth;
            }

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } else {
            int newWidth;
            int newHeight;

            // This scales so that the shorter side matches its requested size, using integer
            // division throughout. A source of 800x600 asked for 100x100 gives 800*100/600 =
            // 133, so the result is 133x100.
            if((sourceWidth/sourceHeight)>=(reqWidth/reqHeight)) {
                newWidth = sourceWidth * reqHeight / sourceHeight;
                newHeight = reqHeight;
            } else {
                newHeight = sourceHeight * reqWidth / sourceWidth;
                newWidth = reqWidth;
            }

            int xPos = -(newWidth-reqWidth)/2;
            int yPos = -(newHeight-reqHeight)/2;

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
    }

    // Get value of ind counted back from n, or 0 if out of range
    public static int getReversedValue(int ind, int n) {
        // An index above 1 gets one added before both the range test and the subtraction, e.g.
        // with n = 5: ind 0 gives 5, ind 1 gives 4, ind 2 gives 4, ind 3 gives 3, ind 4 gives 2,
        // and ind 5 gives 0 because 6 exceeds 5.
        return (((ind+((ind>1)?1:0))<=n)?(n-ind+((ind>1)?1:0)):0);
    }
}
