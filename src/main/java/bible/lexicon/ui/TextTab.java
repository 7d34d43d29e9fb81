/*
 * A tab that shows HTML-formatted text in a WebView, with the tools bar kept hidden. The
 * constructor binds both views and colours them for night or day mode. setText fills a
 * string-resource HTML template with the font size, text colour and content, then loads it.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

public class TextTab extends TabBase {
	protected WebView vText;
	protected ViewGroup vTools;
	
	public TextTab(Context context) {
		this(context, null);
	}
	
	public TextTab(Context context, String text) {
		super(context, R.layout.htmlcontent_tab);
		
		vTools = (ViewGroup)content.findViewById(R.id.idTabHtmlTools);
		vText= (WebView)content.findViewById(R.id.idTabHtmlContent);
		vText.setBackgroundColor(this.context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
		
		vTools.setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
		vTools.setVisibility(View.GONE);
		
		// The one-argument constructor passes null, which leaves the WebView empty until setText
		// is called.
		if (text!=null) setText(text);
	}
	
	@Override
	protected void iniBackgroundColor() {
		
	}
	
	/**
	 * The font size is px2sp(12) plus 2 plus fontSizeOffset, converted back to pixels; at a
	 * density where px2sp(12) gives 12 and the offset is 0, this is sp2px(14). The content is
	 * substituted last, so placeholders inside the text itself are not replaced.
	 */
	public void setText(String text) {
		// fill the html template with font size, font color and content
		String html = context.getString(R.string.textTabText)
				.replace("{fontsize}", "" + Utils.sp2px(Utils.px2sp(12.0F) + 2F + fontSizeOffset))
				.replace("{fontcolor}", Utils.getTextColorOfModeStr())
				.replace("{content}", text);
		
		vText.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
