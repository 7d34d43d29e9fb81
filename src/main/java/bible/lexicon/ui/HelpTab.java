/*
 * Shows the help text, a string resource filled in with the app version, contact details, font
 * size and text color, as HTML in a WebView.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.webkit.WebView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

public class HelpTab extends TabBase {

    public HelpTab(Context context) {
    	super(context, R.layout.htmlcontent_tab);
        WebView wvContent=(WebView)this.content.findViewById(R.id.idTabHtmlContent);
        wvContent.setBackgroundColor(this.context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
        // The font size is the 12 px base converted to sp, plus 2 and the font size offset, then
        // converted back to pixels; the base URL is null.
        wvContent.loadDataWithBaseURL(null, this.context.getString(R.string.helpText).replace("{version}", Config.appVersion).replace("{email}", "support@app-help.example").replace("{web}", "https://app-help.example").replace("{fontsize}", ""+Utils.sp2px(Utils.px2sp(12f)+2f+fontSizeOffset)).replace("{fontcolor}", Utils.getTextColorOfModeStr()), "text/html", "utf-8", null);
    }
    
}
