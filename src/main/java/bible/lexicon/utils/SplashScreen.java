/*
 * Shows an inflated splash layout over the main content while the app loads, then removes it after
 * a fixed delay. The constructor looks up the splash container and the content view inside
 * MainActivity.hThis.content and inflates the splash layout with the app version. show adds it and
 * dims the content, and destroy waits 1.5 seconds before removing it on the UI thread. The
 * isSplashScreen flag on the activity mirrors whether the splash is showing.
 */
package bible.lexicon.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

import java.util.Timer;

/**
 * The "Splash Screen" class of the application.
 */
public class SplashScreen {

    private Timer timer = null;
    private final LayoutInflater inflater;
    private final ViewGroup vSplash;
    private final View vContent;
    private final View content;

    /**
     * Needs MainActivity.hThis and its content view to exist already, because every view lookup
     * goes through them.
     */
    public SplashScreen() {

        inflater = (LayoutInflater)MainActivity.hThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vSplash = MainActivity.hThis.content.findViewById(R.id.idTabViewSplashscreen);
        vContent = MainActivity.hThis.content.findViewById(R.id.idTabViewContentScreen);
        content = inflater.inflate(R.layout.splashscreen, null);
        // Set version
        TextView lblVersion = content.findViewById(R.id.idSplashScreenVersion);
        lblVersion.setText("v" + Config.appVersion);
    }

    public void show() {

        // Set the flag related to the visibility of the splashscreen
        MainActivity.hThis.isSplashScreen = true;

        Utils.toggleFullscreen(true);

        // The main container
        vContent.setVisibility(View.VISIBLE);
        // The content is made visible but faded to 10% behind the splash, and remove() restores
        // full opacity.
        vContent.setAlpha(0.1f);

        // Add a splashscreen
        vSplash.addView(content);
    }

    public void destroy() {

        timer = new Timer();
        try {
            // Timer tasks run on the timer's own thread, so removal is handed to the UI thread,
            // where views may be changed.
            timer.schedule(new TimerTaskParams() {
                @Override
                public void run() {
                    MainActivity.hThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            remove();
                        }
                    });
                }
            }, 1500L);
        } catch (Exception e) {
            // If scheduling throws, the splash is removed at once instead of being left on screen.
            remove();
            Debug.exception(this, e, false, null, false);
        }
    }

    private void remove() {

        // Cancelling ends the timer thread after its single task.
        if(timer != null) timer.cancel();
        MainActivity.hThis.isSplashScreen = false;
        ((ViewGroup)MainActivity.hThis.content).removeView(vSplash);

        vContent.setVisibility(View.VISIBLE);
        vContent.setAlpha(1f);

        Utils.toggleFullscreen(false);
    }

    public void setLoadingText(String text) {
        // Set loading text
        TextView lblLoadingTitle = content.findViewById(R.id.idSplashScreenLoadingText);
        // The loaded text is lowercased after the localized "loading" prefix; a null text would
        // throw here.
        lblLoadingTitle.setText(MainActivity.hThis.getString(R.string.loading) + " " + text.toLowerCase());
    }
}
