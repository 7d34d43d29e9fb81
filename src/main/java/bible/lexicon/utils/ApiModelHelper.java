package bible.lexicon.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

import bible.lexicon.MainActivity;

/**
 * These are thin wrappers over calls that exist only on newer API levels: 23 for
 * checkSelfPermission, 26 for channels and channel builders, and 33 for back dispatch. Callers
 * must check SDK_INT first.
 */
public final class ApiModelHelper {
	// No-op
	public static void initialize() {
	}

	public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
    
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
    
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
    
    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
    
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
