/*
 * Searches Wikipedia for a typed phrase and shows the result in a WebView with JavaScript off. The
 * search button or the Enter key builds an English search URL. Each URL, typed or followed from a
 * link, passes the same host check. Only https pages on wikipedia.org or one of its subdomains
 * load inside the view; other http or https links open outside the app, and anything else is
 * dropped.
 */
package bible.lexicon.ui;

import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.Utils;

public class ExegeticalStudyWikiTab extends ExegeticalStudyTabBase {
	//pripoznanky
	private EditText etPhrase;
	private ImageView btSearch;
    private WebView wvContent;

	//konstanty
	protected final String SETT_LASTPHRASE="settExegeticalStudyWikiPhrase";
	
	public ExegeticalStudyWikiTab(ExegeticalStudyTextTab tab) {
		super(tab, R.layout.exegeticalstudy_wiki);
		
    	bindLayout();
    	iniLayout();
    	// The last loaded phrase is restored, but no search runs until the user starts one.
    	etPhrase.setText(config.getSetting(SETT_LASTPHRASE, ""));
	}
	
	private void bindLayout() {
		wvContent=(WebView)content.findViewById(R.id.idTabExegeticalWikiWebview);
		etPhrase=(EditText)content.findViewById(R.id.idTabExegeticalWikiSearchbarPhrase);
		btSearch=(ImageView)content.findViewById(R.id.idTabExegeticalWikiSearchbarPhraseButton);
	}
	
    private void iniLayout() {
		wvContent.setBackgroundColor(context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));

		WebSettings ws = wvContent.getSettings();
		ws.setJavaScriptEnabled(false);
		// Safe browsing is only switched on from Android O onward, the first level that has this
		// setting.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			ws.setSafeBrowsingEnabled(true);

		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleWikiUrl(url, true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Both overloads go through handleWikiUrl with isExternal true; a request with no
				// URL becomes null, which is blocked.
				String url = null;
				if ((request != null) && (request.getUrl() != null))
					url = request.getUrl().toString();
				return handleWikiUrl(url, true);
			}
		});
		etPhrase.setTextColor(Utils.getTextColorOfMode());
    	etPhrase.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						search();
					}
				}
				// Returning false lets the EditText still handle the key after the search starts.
				return false;
			}
		});
    	
    	btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
    }
	
	private void search() {
		String phrase = etPhrase.getText().toString();
		// The phrase is URL-encoded before it fills the template, so "John 3" becomes "John%203";
		// the language is always "en".
		String url = Config.wikipediaUrl.replace("{phrase}", Uri.encode(phrase)).replace("{language}", "en");
		Debug.log("Wiki", url, true);
		// If the built URL fails the host check, nothing loads and the phrase is not saved.
		if (handleWikiUrl(url, false)) return;
		wvContent.loadUrl(url);
		config.setSetting(SETT_LASTPHRASE, phrase);
	}

	private boolean handleWikiUrl(String url, boolean isExternal) {
		if ((url == null) || (url.length() == 0)) return true;

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if ("https".equalsIgnoreCase(scheme) && (host != null) && (host.equalsIgnoreCase("wikipedia.org") || host.toLowerCase().endsWith(".wikipedia.org"))) return false;

		if (isExternal && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
			Utils.openExternalUrl(url);
		return true;
	}

}
