/*
 * Shows the about text from string resources in a text tab, filling in its {web} and {version}
 * placeholders before display.
 */
package bible.lexicon.ui;

import android.content.Context;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;

public class AboutTab extends TextTab {

    public AboutTab(Context context) {
        super(context, null);

        String s = MainActivity.hThis.getString(R.string.aboutText);
        s = s.replace("{web}", "https://reader-app.example");
        s = s.replace("{version}", Config.appVersion);

        setText(s);
    }

}
