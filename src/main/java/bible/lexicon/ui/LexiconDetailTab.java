/*
 * Shows one lexicon entry in a tab. The constructor binds the layout views, wires their click
 * handlers and fills them from the current word. iniWord can be run again whenever word changes.
 * Prev and next start a MoveTask that reads the entry with the neighbouring id on a worker thread,
 * replaces word and redraws on the UI thread. Origin and notes are rendered as HTML in WebViews
 * whose link taps go through handleLexiconLink. The translate button treats the translation text
 * as English, sends it to a translation service and writes the joined result into the translation
 * view.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Downloader;
import bible.lexicon.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Detail tab for one lexicon entry. Next and previous load neighbouring entries by id into the
 * same tab. Origin and notes links open other entries through wordOptions.
 */
public class LexiconDetailTab extends TabBase {
	private final Lexicon lexicon;
	private Word word;
	private final WordOptions wordOptions;
	/**
	 * Target language code for the translate button. It comes from the settTranslationLanguage
	 * setting or, if that is unset, from the device locale's language, so it is not null once the
	 * constructor has run.
	 */
	private String translationLanguage;

    /**
     * The MoveTask in flight, or null. Prev and next cancel it before starting another, and the
     * task clears it when it finishes.
     */
    private MoveTask task;

	private TextView tvFrom,tvTo,tvOccurrences,tvStrong,tvTransliteration,tvUsage,tvPronunciation;
	private WebView wvOrigin,wvNotes,wvText;
	private View btTranslate;
	private ImageView btPrev,btNext;
	
	public LexiconDetailTab(Context context,Lexicon lexicon,Word word){
		super(context,R.layout.lexicon_detail);
		this.lexicon=lexicon;
		this.word=word;
		wordOptions=new WordOptions();
		wordOptions.setModule(lexicon.module);
		translationLanguage=config.getSetting("settTranslationLanguage",null);
		if (translationLanguage==null) translationLanguage=Locale.getDefault().getLanguage();

        task=null;
		// bindLayout must run first because iniLayout and iniWord both use the view fields it
		// fills.
		bindLayout();
		iniLayout();
		iniWord();
	}

	@Override
	protected void iniBackgroundColor() {

	}

	private void bindLayout(){
		tvFrom=(TextView)content.findViewById(R.id.idLexiconDetailFrom);
		tvTo=(TextView)content.findViewById(R.id.idLexiconDetailTo);
		tvOccurrences=(TextView)content.findViewById(R.id.idLexiconDetailOccurrencesValue);
		tvStrong=(TextView)content.findViewById(R.id.idLexiconDetailStrongValue);
		tvTransliteration=(TextView)content.findViewById(R.id.idLexiconDetailTransliterationValue);
		tvUsage=(TextView)content.findViewById(R.id.idLexiconDetailUsageValue);
		tvPronunciation=(TextView)content.findViewById(R.id.idLexiconDetailPronunciationValue);
		wvOrigin=(WebView)content.findViewById(R.id.idLexiconDetailOriginValue);
		wvNotes=(WebView)content.findViewById(R.id.idLexiconDetailNotesValue);
		wvText=(WebView)content.findViewById(R.id.idLexiconDetailText);
		btTranslate=content.findViewById(R.id.idLexiconDetailTranslate);
		btPrev=(ImageView)content.findViewById(R.id.idLexiconDetailPrev);
		btNext=(ImageView)content.findViewById(R.id.idLexiconDetailNext);
	}
	
	private void iniLayout(){

		// Link interception is set on both WebViews before iniWord loads any HTML into them.
		configureLinkedWebView(wvOrigin);
		configureLinkedWebView(wvNotes);

		if (lexicon.module.hFont!=null) tvFrom.setTypeface(lexicon.module.hFont);
		// Translation always goes from English, so the button is hidden when the target is English
		// too. Otherwise its label shows the upper-cased code, e.g. "de" becomes " › DE".
		if (!translationLanguage.equals("en")){
			((TextView)btTranslate.findViewById(R.id.idLexiconDetailTranslateLanguage)).setText(" › "+translationLanguage.toUpperCase());
		}else btTranslate.setVisibility(View.GONE);

		setTextSizeWithOffset(tvFrom,25);
		setTextSizeWithOffset(tvTo,15);
		
		setTextSizeWithOffset(tvOccurrences,13);
		setTextSizeWithOffset(content.findViewById(R.id.idLexiconDetailOccurrencesLabel),13);
		
		setTextSizeWithOffset(tvStrong,13);
		setTextSizeWithOffset(content.findViewById(R.id.idLexiconDetailStrongLabel),13);
		
		setTextSizeWithOffset(tvTransliteration,13);
		setTextSizeWithOffset(content.findViewById(R.id.idLexiconDetailTransliterationLabel),13);
		
		setTextSizeWithOffset(tvUsage,13);
		setTextSizeWithOffset(content.findViewById(R.id.idLexiconDetailUsageLabel),13);
		
		setTextSizeWithOffset(tvPronunciation,13);
		setTextSizeWithOffset(content.findViewById(R.id.idLexiconDetailPronunciationLabel),13);

		tvOccurrences.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v){
					onOccurrencesClick();
				}
			}
		);
		tvStrong.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v){
					onStrongClick();
				}
			}
		);

        // Set arrows buttons
        btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

		// Set on translate button click
		btTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Reads word at tap time, so after prev or next it translates the entry now shown
				// and overwrites tvTo.
				obtainTranslation(word.toAccented,tvTo);
            }
        });

	}

	/**
	 * Fills every view from word and shows or hides each optional row, so it can be rerun on this
	 * tab after word is replaced. A zero count or Strong number, or a null or empty text field,
	 * hides that row.
	 */
	private void iniWord(){
		tvFrom.setText(word.fromAccented);
		tvTo.setText(word.parseTranslationDetail(word.toAccented));

		if (word.occurrences!=0){
			tvOccurrences.setText(word.getOccurrences());
			content.findViewById(R.id.idLexiconDetailOccurrences).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailOccurrences).setVisibility(View.GONE);
		
		if (word.strong!=0){
			tvStrong.setText(word.getStrong());
			content.findViewById(R.id.idLexiconDetailStrong).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailStrong).setVisibility(View.GONE);
		
		if (word.transliteration!=null && word.transliteration.length()>0){
			tvTransliteration.setText(word.transliteration);
			content.findViewById(R.id.idLexiconDetailTransliteration).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailTransliteration).setVisibility(View.GONE);
		
		if (word.usage!=null && word.usage.length()>0){
			tvUsage.setText(word.usage);
			content.findViewById(R.id.idLexiconDetailUsage).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailUsage).setVisibility(View.GONE);
		
		if (word.pronunciation!=null && word.pronunciation.length()>0){
			tvPronunciation.setText(word.pronunciation);
			content.findViewById(R.id.idLexiconDetailPronunciation).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailPronunciation).setVisibility(View.GONE);
		
		if (word.origin!=null && word.origin.length()>0){
			word.origin=word.origin.replaceAll("\\\\n{1,}","<br />")
				.replaceAll("<link lang=\\\\\"([a-z]{1,})\\\\\" ref=\\\\\"([[\u03b1-\u03c9\u0391-\u03a9\u05d0-\u05eaa-z0-9]]{1,})\\\\\">([\u03b1-\u03c9\u0391-\u03a9\u05d0-\u05eaa-z0-9]{1,})</link>","<a href=\"app://lexicon/$2\">$3</a>");
			// The lexiconTextHtml resource is a template whose {fontSize}, {fontcolor} and
			// {content} placeholders are filled here.
			String html=context.getString(R.string.lexiconTextHtml)
				.replace("{fontSize}",getTextSizeWithOffset(13)+"")
				.replace("{fontcolor}",Utils.getTextColorOfModeStr())
				.replace("{content}",word.origin);
			// The background follows Config.isNightMode so the WebView matches the layout around
			// it.
			wvOrigin.setBackgroundColor(context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
			wvOrigin.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
			content.findViewById(R.id.idLexiconDetailOriginLayout).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailOriginLayout).setVisibility(View.GONE);
		
		if (word.notes!=null && word.notes.length()>0){
			// Uses the same rewriting as origin, so references in the notes also open through
			// handleLexiconLink.
			word.notes=word.notes.replaceAll("\\\\n{1,}","<br />")
				.replaceAll("<link lang=\\\\\"([a-z]{1,})\\\\\" ref=\\\\\"([[\u03b1-\u03c9\u0391-\u03a9\u05d0-\u05eaa-z0-9]]{1,})\\\\\">([\u03b1-\u03c9\u0391-\u03a9\u05d0-\u05eaa-z0-9]{1,})</link>","<a href=\"app://lexicon/$2\">$3</a>");
			String html=context.getString(R.string.lexiconTextHtml)
				.replace("{fontSize}",getTextSizeWithOffset(13)+"")
				.replace("{fontcolor}",Utils.getTextColorOfModeStr())
				.replace("{content}",word.notes);
			wvNotes.setBackgroundColor(context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
			wvNotes.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
			content.findViewById(R.id.idLexiconDetailNotesLayout).setVisibility(View.VISIBLE);
		}else content.findViewById(R.id.idLexiconDetailNotesLayout).setVisibility(View.GONE);

		if (word.text!=null && word.text.length()>0){
			String html=context.getString(R.string.lexiconTextHtml)
				.replace("{fontSize}",getTextSizeWithOffset(11)+"")
				.replace("{fontcolor}",Utils.getTextColorOfModeStr());
			// Body text uses size 11 and goes through parseTextDetail instead of the link
			// rewriting. wvText gets no interception from configureLinkedWebView.
			word.text=word.parseTextDetail(word.text);
			html=html.replace("{content}",word.text);
			wvText.setBackgroundColor(context.getResources().getColor(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg));
			wvText.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
			wvText.setVisibility(View.VISIBLE);
		}else wvText.setVisibility(View.GONE);
		
	}

	// Actions
	private void onOccurrencesClick(){
		wordOptions.show(word,true,true,false,false,false);
	}
	private void onStrongClick(){
		wordOptions.showStrong(word);
	}

	// Move
    
	private void prev(){
		// Loads the entry whose id is one lower, e.g. 42 becomes 41. Any running move is cancelled
		// first, so only the latest tap updates the tab.
		if (task!=null){
			task.cancel(true);
			task=null;
		}
		task=new MoveTask();
		task.id=word.id-1;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The task is registered with the tab base here, and MoveTask.onPostExecute passes it to
		// removeTask.
		addTask(task);
	}
	private void next(){
		if (task!=null){
			task.cancel(true);
			task=null;
		}
		task=new MoveTask();
		// Loads the entry whose id is one higher, e.g. 42 becomes 43.
		task.id=word.id+1;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Moves the tab to the entry with the given id. result stays false when no row comes back, and
	 * then word and the views keep the previous entry.
	 */
	public class MoveTask extends AsyncTask<String,String,String>{
        public int id;
		protected boolean result;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			result=false;
			
			setTabSearching(true);
		}

		@Override
		protected String doInBackground(String... s){
			Cursor c=lexicon.module.db.getItemById(id,"data");
			if (c!=null){
				// word is replaced on the worker thread, but the views are only redrawn in
				// onPostExecute on the UI thread.
				word=new Word(c,lexicon.module);
				result=true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s){
			removeTask(task);
			// Clearing task leaves the next prev or next nothing to cancel.
			task=null;
			
			if (result) iniWord();

			// Ends the searching state that onPreExecute started, whether or not an entry was
			// found.
			setTabSearching(false);
		}
	}
	
	// Translation google
	private void obtainTranslation(String text,View targetView){
		// The source language is fixed to English and the target is translationLanguage.
		String from="en",to=translationLanguage;
	
		String url=null;
		try{
			// Each parameter value is URL-encoded as UTF-8 so that spaces and non-ASCII letters
			// survive in the query string.
			url=Config.translateUrl+"?"+
			    "client=t&sc=2&ie=UTF-8&oe=UTF-8&oc=1&otf=2&ssel=0&tsel=0"+
			    "&sl="+URLEncoder.encode(from,StandardCharsets.UTF_8.displayName())+
			    "&tl="+URLEncoder.encode(to,StandardCharsets.UTF_8.displayName())+
			    "&q="+URLEncoder.encode(text,StandardCharsets.UTF_8.displayName());
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		Downloader downloader=new Downloader(context);
		// targetView travels with the downloader and is read back in onFinish as the view to
		// update.
		downloader.setParams(targetView);
		downloader.setDownloaderListener(new Downloader.DownloaderListener(){
			@Override
			public void onStart(Downloader downloader){
				// INVISIBLE keeps the button's space in the layout while hiding it until onFinish.
				btTranslate.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onFinish(Downloader downloader,boolean success,String resultData){
				if (success){
					try {
						// The response is read as nested arrays. Element 0 is a list of segments,
						// and the first string of each segment is appended in order, e.g.
						// [[["Hello ",…],["world",…]]] gives "Hello world". Malformed JSON leaves
						// the text unchanged.
						JSONArray jsonArray=new JSONArray(resultData);
						jsonArray=jsonArray.getJSONArray(0);
						String translation="";
						for (int i=0;i<jsonArray.length();i++){
							translation+=jsonArray.getJSONArray(i).getString(0);
						}
						((TextView)downloader.getParams()).setText(translation);
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
				// Restored whether or not the request succeeded.
				btTranslate.setVisibility(View.VISIBLE);
			}
			@Override
			public void onError(int type){}
			@Override
			public void onProgress(Downloader downloader,int p,long current,long total){}
			@Override
			public void onDownloadDone(Downloader downloader,boolean worked,String path){}
		});
		downloader.getStream(url);
		
		Debug.log("Lexicon translation",url,true);
	}

	private void configureLinkedWebView(WebView webView){
		webView.getSettings().setJavaScriptEnabled(false);
		// Both shouldOverrideUrlLoading overloads route to handleLexiconLink, so taps are handled
		// whichever one the WebView calls.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				return handleLexiconLink(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
				String url=request==null || request.getUrl()==null ? null : request.getUrl().toString();
				return handleLexiconLink(url);
			}
		});
	}

	private boolean handleLexiconLink(String url){
		if (url==null || url.length()==0) return false;

		Uri uri=Uri.parse(url);
		if ("app".equalsIgnoreCase(uri.getScheme()) && "lexicon".equalsIgnoreCase(uri.getHost())){
			String ref=uri.getLastPathSegment();
			if (ref!=null && ref.length()>0) wordOptions.showForString(ref);
			return true;
		}

		if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())){
			Utils.openExternalUrl(url);
			return true;
		}

		return false;
	}
	
}
