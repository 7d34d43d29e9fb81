/*
 * Shows one Bible module's passage as generated HTML in a WebView tab, either standalone or inside
 * a parent reader that keeps several such tabs in sync. The constructor binds the views and wires
 * them up. onTabAdded then picks the first passage and calls setPassage, which calls search.
 * search cancels any running PassageSearchTask and starts a new one: it fills the HTML template on
 * the UI thread, builds the verse markup from the module's word rows in the background, then loads
 * the page or hands it to Export. Setting keys get SETT_POSTFIX appended, and script callbacks
 * from the page come back through the "word" and "content" interfaces.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Export;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Parser;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.ui.controls.WebViewEx;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.OnSwipeTouchListener;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.Text2Speech;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class BibleReaderBookTab extends TabBase {
	protected BibleReaderTab biblereader;

	protected View tvBookSelect, tvProgressBg, tvNoPassage;
	protected TextView tvBook, tvPassageText;
	protected LinearLayout tvPassage;
	protected ImageView btPrev, btNext, btTTS, btFullscreen, btMore, btClose;
	protected ProgressBar pbProgressContent;
	protected PassageSelector psPassage;
	protected WordInfo wordInfo;
	protected WebViewEx wvContent;
	protected Bible bible;
	protected Text2Speech tts;

	/**
	 * FONTSIZE_SUPPER is a pixel amount (9 sp) subtracted from the base size for verse and note
	 * text. FONTSIZESPECIALMARGIN is both the lowest allowed base size in px and the extra
	 * reduction for Greek, Hebrew and Arabic verses. FONTSIZE_OFFSET is in sp: it is added when a
	 * size is loaded and subtracted when it is saved.
	 */
	private final int
			FONTSIZE_SUPPER = Utils.sp2px(9),
			FONTSIZESPECIALMARGIN = 6,
			FONTSIZE_OFFSET = 2;
	/**
	 * Every key here is used with SETT_POSTFIX appended, so all of them become per-module keys
	 * whenever the postfix is set.
	 */
	private final String
			SETT_LASTPASSAGE = "settBiblereaderLastPassage",
			SETT_VERSENOTES = "settBiblereaderVerseNotes",
			SETT_VERSEONNEWLINE = "settBiblereaderVerseOnNewLine",
			SETT_HIDEVERSENUMBERS = "settBiblereaderHideVerseNumbers",
			SETT_HEBREWVOWELS = "settBiblereaderHebrewVowels",
			SETT_HEBREWCANTILLATION = "settBiblereaderHebrewCantillation",
			SETT_HEBREWDECORATED = "settBiblereaderHebrewDecorated",
			SETT_STRONGS = "settBiblereaderShowStrongs",
			SETT_MORPHOLOGY = "settBiblereaderShowMorphology",
			SETT_TRANSLITERATION = "settBiblereaderShowTransliteration";
	/**
	 * Stays empty for a tab inside a reader, so all such tabs share one set of display settings.
	 * It becomes the module identifier for a tab without a reader, in the constructor and in
	 * setBible.
	 */
	protected String SETT_POSTFIX = "";
	/**
	 * When bSettLastpassage is false, search does not store the passage as the last one read. The
	 * animation flags are written only by the progress fade listeners.
	 */
	private boolean
			bSettLastpassage = true,
			animInDone = true,
			animOutDone = true,
			animLink = false;
	/**
	 * Base font size in pixels, including the language offset from setFontSize; it stays 0 until
	 * iniFontSize runs with a Bible set.
	 */
	private int fontSize = 0;
	private Animation animIn, animOut;

	/**
	 * SETT_FONTSIZEBIBLE becomes base + postfix + "ws" when the keep-font-size setting is on, so
	 * the size is then stored apart from the shared base key.
	 */
	protected String
			SETT_FONTSIZEKEEP = "settBiblereaderKeepFontsize",
			SETT_FONTSIZEBIBLE_BASE = Config.SETT_FONTSIZEBIBLEREADER,
			SETT_FONTSIZEBIBLE = SETT_FONTSIZEBIBLE_BASE;//module will append to it if needed

	/**
	 * Tab owned by a reader; it takes the reader's context and has no initial passage.
	 */
	public BibleReaderBookTab(BibleReaderTab biblereader, Bible bible) {
		this(biblereader.getContext(), biblereader, bible, null);
	}

	/**
	 * Standalone tab with no reader, so its settings are keyed by the module identifier.
	 */
	public BibleReaderBookTab(Context context, Bible bible) {
		this(context, null, bible, null);
	}

	/**
	 * All constructors land here. The postfix and font key must be set before iniFontSize reads
	 * them, and bindLayout must come first because every later ini step uses the bound views.
	 */
	public BibleReaderBookTab(Context context, BibleReaderTab biblereader, Bible bible, Book.BookPassage passage) {
		super(context, R.layout.biblereader_book);

		this.biblereader = biblereader;
		this.bible = bible;
		this.tts = null;
		this.bSettLastpassage = true;
		this.fontSize = 0;
		this.animInDone = true;
		this.animOutDone = true;
		this.animLink = false;

		this.task = null;
		this.menuModules = null;

		// Kept for onTabAdded, which loads it once the tab is attached; a null here falls back to
		// the stored last passage.
		this.iniPassage = passage;

		// Without a parent reader, the settings postfix is the module identifier, e.g.
		// last-passage becomes SETT_LASTPASSAGE plus that identifier.
		if (this.biblereader == null && this.bible != null)
			SETT_POSTFIX = bible.module.identifier;
		if (this.bible != null)
			if (this.config.getSetting(SETT_FONTSIZEKEEP, false))
				SETT_FONTSIZEBIBLE = SETT_FONTSIZEBIBLE_BASE + SETT_POSTFIX + "ws";

		bindLayout();
		iniLayout();
		iniPassageSelector();
		iniContent();
		iniProgress();
		iniWordInfo();
		iniFontSize();
	}

	/**
	 * Chooses the passage in this order: the constructor's passage, then the stored last passage
	 * for this postfix, then the default NT or OT position, depending on isOnlyNt. With no Bible
	 * and no given passage, nothing is loaded.
	 */
	@Override
	public void onTabAdded() {
		super.onTabAdded();

		Book.BookPassage passage = iniPassage;
		if (passage == null)
			if (bible != null) {
				Book.BookPassage p = new Book.BookPassage();
				passage = p.iniFromPassage(
						config.getSetting(SETT_LASTPASSAGE + SETT_POSTFIX,
								String.valueOf(bible.module.isOnlyNt?
										Config.NT_DEF_POSITION : Config.OT_DEF_POSITION)),
						bible.module
				);
			}
		if (passage != null)
			setPassage(passage);
	}

	/**
	 * Cancelling the task keeps its onPostExecute from running against the closed tab. Nulling
	 * psPassage turns later swipes, button presses and refreshes into no-ops, because each of them
	 * checks for null.
	 */
	@Override
	public void onClose() {
		super.onClose();

		if (task != null)
			task.cancel(true);
		if (tts != null)
			tts.close();

		Bible.close(bible);
		wordInfo.close();
		psPassage	 = null;
	}

	/**
	 * Every field bound here is used by the ini methods and the task, so this must run before
	 * them.
	 */
	protected void bindLayout () {
		tvBookSelect = content.findViewById(R.id.idTabBibleReaderBookContentBookSelect);
		tvBook = (TextView) content.findViewById(R.id.idTabBibleReaderBookContentBook);
		tvPassage = (LinearLayout) content.findViewById(R.id.idTabBibleReaderBookContentSelect);
		tvPassageText = (TextView) content.findViewById(R.id.idTabBibleReaderBookContentSelectText);
		btPrev = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentSelectPrev);
		btNext = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentSelectNext);
		btTTS = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentTTS);
		btFullscreen = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentFullscreen);
		btMore = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentMore);
		btClose = (ImageView) content.findViewById(R.id.idTabBibleReaderBookContentClose);
		pbProgressContent = (ProgressBar) content.findViewById(R.id.idTabBibleReaderBookContentProgress);
		tvProgressBg = content.findViewById(R.id.idTabBibleReaderBookContentProgressBg);
		tvNoPassage = content.findViewById(R.id.idTabBibleReaderBookContentNoPassage);
		wvContent = (WebViewEx) content.findViewById(R.id.idTabBibleReaderBookContent);
	}

	/**
	 * Applies the title and the night-mode colours, hides the prev, next, TTS, fullscreen and more
	 * buttons, and attaches their click handlers.
	 */
	protected void iniLayout() {
		if (bible != null)
			tvBook.setText(bible.module.titleShort);

		content.findViewById(R.id.idTabBibleReaderBookContentNavigation).
				setBackgroundResource(Config.isNightMode ?
						R.color.content_layout_bg_night : R.color.content_layout_bg);

		content.findViewById(R.id.idTabBibleReaderBookShadow).
				setBackgroundResource(Config.isNightMode ?
						R.drawable.dropshadow_consuming_night : R.drawable.dropshadow_consuming);

		btPrev.setVisibility(View.GONE);
		btNext.setVisibility(View.GONE);

		btTTS.setVisibility(View.GONE);
		btTTS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tts();
			}
		});

		btFullscreen.setVisibility(View.GONE);
		btFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.toggleFullscreen();
			}
		});

		btMore.setVisibility(View.GONE);
		btMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is rebuilt on each press, so each check mark reflects the stored
				// setting at that moment; the defaults passed here match those read in
				// doInBackground.
				ContextMenu menu = new ContextMenu(context);
				menu.add(100, context.getString(R.string.shareScreenOn), context.getResources().getDrawable(
						Config.isNightMode ?
								R.drawable.ic_action_share :
								R.drawable.ic_action_share_in
				));
				menu.add(1, context.getString(R.string.settingsBiblereaderVerseNotes), null,
						config.getSetting(SETT_VERSENOTES + SETT_POSTFIX, true), true);
				menu.add(2, context.getString(R.string.settingsBiblereaderVerseOnNewLine), null,
						config.getSetting(SETT_VERSEONNEWLINE + SETT_POSTFIX, false), true);

				// Vowel, cantillation and decorated-font options (ids 31 to 33) appear only for
				// Hebrew modules.
				if (bible != null)
					if (bible.module.isHebrew)
						menu.add(31, context.getString(R.string.settingsBiblereaderHebrewVowels), null,
								config.getSetting(SETT_HEBREWVOWELS + SETT_POSTFIX, true), true);
				if (bible != null)
					if (bible.module.isHebrew)
						menu.add(32, context.getString(R.string.settingsBiblereaderHebrewCantillation), null,
								config.getSetting(SETT_HEBREWCANTILLATION + SETT_POSTFIX, true), true);
				if (bible != null)
					if (bible.module.isHebrew)
						menu.add(33, context.getString(R.string.settingsBiblereaderHebrewDecorated), null,
								config.getSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, false), true);

				menu.add(4, context.getString(R.string.settingsBiblereaderHideVerseNumbers), null,
						config.getSetting(SETT_HIDEVERSENUMBERS + SETT_POSTFIX, false), true);
				menu.add(6, context.getString(R.string.settingsBiblereaderShowStrongs), null,
						config.getSetting(SETT_STRONGS + SETT_POSTFIX, false), true);
				menu.add(7, context.getString(R.string.settingsBiblereaderShowMorphology), null,
						config.getSetting(SETT_MORPHOLOGY + SETT_POSTFIX, false), true);
				menu.add(5, context.getString(R.string.settingsBiblereaderShowTransliteration), null,
						config.getSetting(SETT_TRANSLITERATION + SETT_POSTFIX, false), true);
				menu.add(200, context.getString(R.string.export));
				menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
					@Override
					public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData data, Object param) {
						// Each toggle case reads the current value with its usual default, inverts
						// it, stores it and mirrors it into the check mark. For example, notes
						// default to true, so the first toggle stores false. The break then
						// reaches refresh, which rebuilds the page with the new option.
						switch (id) {
							case 1://notes
								data.selected = !config.getSetting(SETT_VERSENOTES + SETT_POSTFIX, true);
								config.setSetting(SETT_VERSENOTES + SETT_POSTFIX, data.selected);
								break;
							case 2://verse on newline
								data.selected = !config.getSetting(SETT_VERSEONNEWLINE + SETT_POSTFIX, false);
								config.setSetting(SETT_VERSEONNEWLINE + SETT_POSTFIX, data.selected);
								break;
							case 31://vowels
								data.selected = !config.getSetting(SETT_HEBREWVOWELS + SETT_POSTFIX, true);
								config.setSetting(SETT_HEBREWVOWELS + SETT_POSTFIX, data.selected);
								break;
							case 32://cantillation
								data.selected = !config.getSetting(SETT_HEBREWCANTILLATION + SETT_POSTFIX, true);
								config.setSetting(SETT_HEBREWCANTILLATION + SETT_POSTFIX, data.selected);
								break;
							case 33://decorated
								data.selected = !config.getSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, false);
								config.setSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, data.selected);
								break;
							case 4://VerseNumbers
								data.selected = !config.getSetting(SETT_HIDEVERSENUMBERS + SETT_POSTFIX, false);
								config.setSetting(SETT_HIDEVERSENUMBERS + SETT_POSTFIX, data.selected);
								break;
							case 5://Transliteration
								data.selected = !config.getSetting(SETT_TRANSLITERATION + SETT_POSTFIX, false);
								config.setSetting(SETT_TRANSLITERATION + SETT_POSTFIX, data.selected);
								break;
							case 6://strongs
								data.selected = !config.getSetting(SETT_STRONGS + SETT_POSTFIX, false);
								config.setSetting(SETT_STRONGS + SETT_POSTFIX, data.selected);
								break;
							case 7://morphology
								data.selected = !config.getSetting(SETT_MORPHOLOGY + SETT_POSTFIX, false);
								config.setSetting(SETT_MORPHOLOGY + SETT_POSTFIX, data.selected);
								break;
							// Share and export return early, so no refresh runs after them.
							case 100://share screen capture
								new ShareContext(context, Utils.takeScreenshot(content));
								return;
							// Export runs the same search with makeExport set, so the finished
							// HTML goes to Export instead of the WebView.
							case 200://export
								if (psPassage != null)
									search(psPassage.getPassage(), true);
								return;
							case 10999:
								Utils.toggleFullscreen();
								break;
						}
						refresh();
					}
				});
				menu.show();
			}
		});

		btClose.setImageDrawable(Utils.getDrawable(Config.isNightMode ?
				R.drawable.ic_action_delete :
				R.drawable.ic_action_delete_in
		));
		// Removes this tab from the parent reader's tab set.
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//noinspection ConstantConditions
				biblereader.ndlContent.getTabs().close(BibleReaderBookTab.this);
			}
		});

		((ImageView) (content.findViewById(R.id.idTabBibleReaderBookContentSelectIcon))).
				setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_passagetranslation));
		// Tapping the passage title opens the passage selector, if the tab has one.
		tvPassage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (psPassage != null)
					psPassage.show();
			}
		});

		((ImageView) (content.findViewById(R.id.idTabBibleReaderBookContentBookSelectIcon))).
				setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_library));
		tvBookSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBookList();
			}
		});
	}

	/**
	 * The selector exists only when a Bible is set, which is why every use of psPassage checks for
	 * null.
	 */
	protected void iniPassageSelector() {
		psPassage = null;
		if (bible == null)
			return;

		psPassage = new PassageSelector(context, bible.module, false);
		psPassage.setMinimalSelectionChapter(true);
		psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
			@Override
			public void onClick(String titleStr, Book.BookPassage passage) {
				// A submitted passage updates the title and reloads the page; inside a reader it
				// is also passed to syncPassages so the other tabs can follow.
				if (passage != null) {
					tvPassageText.setText(titleStr);
					search(passage, false);
					if (biblereader != null)
						biblereader.syncPassages(BibleReaderBookTab.this, passage);
				}
			}
		});
	}

	protected void iniContent() {
		wvContent.setBackgroundColor(context.getResources().
				getColor(Config.isNightMode ?
						R.color.content_layout_bg_night : R.color.content_layout_bg));

		// Both overloads funnel into handleBibleReaderUrl; a missing request or URL arrives there
		// as null and is blocked.
		wvContent.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return handleBibleReaderUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleBibleReaderUrl(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
			}
		});

		// Pinch-style font changes add the delta to fontSize, clamp it to at least 6 px, and
		// resize the page through the page's changefontsize script without reloading. If 9 sp were
		// 18 px, a Greek page at 40 px would get verses 40-18-6 = 16 and notes 22. Any result of 0
		// or less becomes 1. The size is saved only when onDone fires.
		wvContent.setOnFontSizeChangeListener(new WebViewEx.OnFontSizeChangeListener() {
			int fontSizeVerses = 0, fontSizeNotes = 0;

			@Override
			public void onChange(int delta) {
				fontSize += delta;
				if (fontSize < FONTSIZESPECIALMARGIN)
					fontSize = FONTSIZESPECIALMARGIN;
				int size = 0;
				if (bible.module.isGreek || bible.module.isHebrew || bible.module.isArabic)
					size = FONTSIZESPECIALMARGIN;
				fontSizeVerses = fontSize - FONTSIZE_SUPPER - size > 0 ? fontSize - FONTSIZE_SUPPER - size : 1;
				fontSizeNotes = fontSize - FONTSIZE_SUPPER > 0 ? fontSize - FONTSIZE_SUPPER : 1;
				wvContent.loadUrl("javascript:" + "changefontsize(" +
						"\"" + fontSize + "\", " +
						"\"" + fontSizeVerses + "\", " +
						"\"" + fontSizeNotes + "\"" +
						")");
			}

			@Override
			public void onDone() { saveFontsize(); }
		});
		// The plus button is hidden but works like a +1 delta, and it saves at once.
		content.findViewById(R.id.idTabBibleReaderBookContentPlus).setVisibility(View.GONE);
		content.findViewById(R.id.idTabBibleReaderBookContentPlus).setOnClickListener(new View.OnClickListener() {
			int fontSizeVerses = 0, fontSizeNotes = 0;

			@Override
			public void onClick(View v) {
				fontSize++;
				if (fontSize < FONTSIZESPECIALMARGIN)
					fontSize = FONTSIZESPECIALMARGIN;
				int size = 0;
				if (bible.module.isGreek || bible.module.isHebrew || bible.module.isArabic)
					size = FONTSIZESPECIALMARGIN;
				fontSizeVerses = fontSize - FONTSIZE_SUPPER - size > 0 ? fontSize - FONTSIZE_SUPPER - size : 1;
				fontSizeNotes = fontSize - FONTSIZE_SUPPER > 0 ? fontSize - FONTSIZE_SUPPER : 1;
				wvContent.loadUrl("javascript:" + "changefontsize(" +
						"\"" + fontSize + "\", " +
						"\"" + fontSizeVerses + "\", " +
						"\"" + fontSizeNotes + "\"" +
						")");
				saveFontsize();
			}
		});

		// A double tap toggles fullscreen. A swipe right goes to the previous chapter and a swipe
		// left to the next one, through the passage selector.
		wvContent.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public boolean onOnSingleTapUp() {
				return true;
			}

			@Override
			public boolean onOnDoubleTap() {
				onDoubleClick();
				return true;
			}

			@Override
			public boolean onOnLongPress() {
				return false;
			}

			@Override
			public boolean onSwipeRight() {
				if(psPassage != null)
					psPassage.prevFromByChapter();
				return true;
			}

			@Override
			public boolean onSwipeLeft() {
				if(psPassage != null)
					psPassage.nextFromByChapter();
				return true;
			}
		});

		btPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (psPassage != null)
					psPassage.prevFromByChapter();
			}
		});

		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (psPassage != null)
					psPassage.nextFromByChapter();
			}
		});

		// Required by the page's onclick handlers, the changefontsize call and the content
		// callback.
		wvContent.getSettings().setJavaScriptEnabled(true);

		//called from the word spans of the rendered passage
		wvContent.addJavascriptInterface(new Object() {
			// JavascriptInterface methods are called on a WebView thread, not the UI thread, so
			// each call is posted to the activity's UI thread with the id carried in
			// RunnableParams.
			private final Activity activity = MainActivity.hThis;

			@SuppressWarnings({"unused", "unused"})
			@JavascriptInterface
			public void onClick(final String id) {
				activity.runOnUiThread(new RunnableParams(id) {
					public void run() { onWordClick((String) params); }
				});
			}

			@SuppressWarnings({"unused", "unused"})
			@JavascriptInterface
			public void onLongClick(final String id) {
				activity.runOnUiThread(new RunnableParams(id) {
					public void run() { onWordLongClick((String) params); }
				});
			}
		}, "word");

		// Exposed to the page as "content"; its onLoaded ends the progress overlay on the UI
		// thread.
		wvContent.addJavascriptInterface(new Object() {
			private final Activity activity = MainActivity.hThis;

			@SuppressWarnings({"unused", "unused"})
			@JavascriptInterface
			public void onLoaded() {
				activity.runOnUiThread(new RunnableParams() {
					public void run() { onContentLoaded(); }
				});
			}
		}, "content");
	}

	/**
	 * The overlay becomes visible when the 500 ms fade-in starts and is hidden when the 700 ms
	 * fade-out ends.
	 */
	private void iniProgress() {
		tvProgressBg.setVisibility(View.GONE);

		animIn = new AlphaAnimation(0.0f, 1.0f);
		animIn.setDuration(500);
		animIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				tvProgressBg.setVisibility(View.VISIBLE);
				animInDone = false;
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				animInDone = true;
				animLink = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		animOut = new AlphaAnimation(1.0f, 0.0f);
		animOut.setDuration(700);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animOutDone = false;
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				tvProgressBg.setVisibility(View.GONE);
				animOutDone = true;
				animLink = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	/**
	 * Created even without a Bible (module null); search and setBible set its module later.
	 */
	private void iniWordInfo() {
		wordInfo = new WordInfo(context, content, bible!=null ? bible.module : null);
	}

	/**
	 * The running load, or null when idle; search and onClose cancel it, and onPostExecute clears
	 * it.
	 */
	protected PassageSearchTask task;
	protected Book.BookPassage iniPassage;

	/**
	 * Returns false with no Bible. Otherwise it cancels the previous load, so only the newest
	 * passage reaches the WebView, stores the passage as the last one read unless that is
	 * disabled, shows progress, and starts the task.
	 */
	protected boolean search(final Book.BookPassage passage, final boolean makeExport) {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		if (bible == null)
			return false;
		wordInfo.setModule(bible.module);

		// The same title feeds the log line and the verse-to-highlight parse below.
		String title = passage.getPassageTitleFrom();

		if (bSettLastpassage)
			config.setSetting(SETT_LASTPASSAGE + SETT_POSTFIX, passage.getStoreString(false));

		Debug.log("BibleReader " + bible.module.titleShort, title, true);
		setSearching(true);
		try {
			task = new PassageSearchTask();
			task.makeExport = makeExport;
			task.passage = passage;
			if (title != null) {
				// The part after the first ':' or ',' becomes the verse to highlight. For example,
				// "John 3:16" gives 16. A non-numeric part throws and is logged, and no verse is
				// highlighted.
				String[] vals = title.split("[:,]");
				if (vals.length > 1)
					task.verse = Integer.valueOf(vals[1]);
			}
		} catch (Exception e) {
			Debug.exception(this, e, true, title, true);
		}

		// The thread pool executor lets this load run beside other AsyncTasks instead of waiting
		// in the serial queue.
		if (task != null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	/**
	 * Reloads whatever the selector currently holds; the settings toggles and the book switch both
	 * rely on this.
	 */
	public void refresh() {
		if (psPassage != null)
			search(psPassage.getPassage(), false);
	}

	protected ModulesMenu menuModules = null;
	/**
	 * Built once on first use. Its items are all Bible-type modules. Picking one closes the
	 * current Bible, swaps in the new module and reloads the same passage from it.
	 */
	private void showBookList() {
		if (menuModules == null) {
			menuModules = new ModulesMenu(context);
			menuModules.setTitle(context.getString(R.string.biblereaderSelectBook));
			menuModules.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
				@Override
				public void onLoadData(ModulesMenu menu) {
					ArrayList<Module> list = MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE);
					for (int i = 0; i < list.size(); i++)
						menu.add(list.get(i));
				}
			});
			menuModules.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
				@Override
				public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData data, Module module, Object param) {
					Bible.close(bible);
					setBible(new Bible(module));
					refresh();
				}
			});
		}
		menuModules.show();
	}


	/**
	 * Fades the overlay in or out and shows or hides the spinner; INVISIBLE keeps its space in the
	 * layout. Both onPostExecute and the page's onLoaded call it with false.
	 */
	protected boolean isSearching = false;
	public void setSearching(boolean searching) {
		isSearching = searching;

		if (searching)
			tvProgressBg.startAnimation(animIn);
		else
			tvProgressBg.startAnimation(animOut);

		pbProgressContent.setVisibility(searching ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
	}

	public boolean getIsSearching() { return isSearching; }

	private void onContentLoaded() { setSearching(false); }

	/**
	 * Runs a script for the current text selection, then looks up the clicked word id in the word
	 * info panel.
	 */
	private void onWordClick(String id) {
		wvContent.loadUrl("javascript:android.onSelection(function(){ return window.getSelection().toString(); })");
		wordInfo.search(id);
	}

	private void onWordLongClick(String data) {
		DialogBoxes.box("Long click");
	}

	/**
	 * The first press creates and initializes speech for this Bible; later presses only show it.
	 */
	private void tts() {
		if (tts == null) {
			tts = new Text2Speech(context, bible);
			tts.ini();
		}
		else
			tts.show();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	////// CHILDS THREADS
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public class PassageSearchTask extends AsyncTask<String, String, String> {
		/**
		 * The passage being loaded and the verse to highlight (0 highlights none). result tells
		 * onPostExecute whether the cursor came back, and count and current record total and
		 * processed rows.
		 */
		public Book.BookPassage passage;
		public int verse;
		private boolean locked, result;
		private int current, count;
		private StringBuilder text;
		private String html;
		public boolean makeExport = false;

		/**
		 * Runs on the UI thread. It fills the template placeholders for sizes, font, colours and
		 * alignment; {content} is filled at the end of doInBackground.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			tvNoPassage.setVisibility(View.GONE);
			text = new StringBuilder();
			html = context.getString(R.string.biblereaderBookHtml);

			//font size
			html = html.replace("{fontSize}",
					"" + fontSize
			);
			// Same formula as the font listener. With 9 sp at 18 px, a Hebrew page at 47 px gives
			// verses 47-18-6 = 23 and notes 29, and any value of 0 or less becomes 1.
			int size = fontSize;
			if (fontSize - FONTSIZE_SUPPER - (bible.module.isGreek || bible.module.isHebrew || bible.module.isArabic ? FONTSIZESPECIALMARGIN : 0) > 0)
				size = fontSize - FONTSIZE_SUPPER - (bible.module.isGreek || bible.module.isHebrew || bible.module.isArabic ? FONTSIZESPECIALMARGIN : 0);
			else
				size = 1;
			html = html.replace("{fontSizeVerses}",
					"" + size
			);
			if (fontSize - FONTSIZE_SUPPER > 0)
				size = fontSize - FONTSIZE_SUPPER;
			else
				size = 1;
			html = html.replace("{fontSizeNotes}",
					"" + size
			);

			//fonts
			if (bible.module.isHebrew) {
				if (bible.module.hFont != null) {//then a specific font
					if (config.getSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, false))
						html = html.replace("{font}", "shlomo-stam-hebrew.ttf").replace("{fonttype}", "truetype");
					else
						html = html.replace("{font}", bible.module.font).replace("{fonttype}", "truetype");
				} else
				if (config.getSetting(SETT_HEBREWVOWELS + SETT_POSTFIX, true)) {
					if (config.getSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, false))
						html = html.replace("{font}", "shlomo-stam-hebrew.svg").
								replace("{fonttype}", "svg");
					else
						html = html.replace("{font}", "sil-hebrew-ezra.svg").
								replace("{fonttype}", "svg");
				} else {
					if (config.getSetting(SETT_HEBREWDECORATED + SETT_POSTFIX, false))
						html = html.replace("{font}", "shlomo-stam-hebrew.ttf").
								replace("{fonttype}", "truetype");
					else
						html = html.replace("{font}", bible.module.font).
								replace("{fonttype}", "truetype");
				}
			} else
			if (bible.module.hFont != null)//then a specific font
				html = html.replace("{font}", bible.module.font).replace("{fonttype}", "truetype");
			else//no font of its own
				html = html.replace("{font}", "").replace("{fonttype}", "truetype");

			//colors
			if (!makeExport) {
				html = html.replace("{fontcolor}", Utils.getTextColorOfModeStr());
				html = html.replace("{notesfontcolor}", Config.isNightMode ? "#5f5f5f" : "#ababab");
			} else {
				html = html.replace("{fontcolor}", "#" + MainActivity.hThis.getResources().getString(R.color.text_color).substring(3));
				html = html.replace("{notesfontcolor}", "#ababab");
			}

			//text align
			html = html.replace("{textalign}", bible.module.isHebrew ? "right" : "justify");

			count = 0;
			current = 0;
			result = false;
			locked = false;
		}

		@Override
		protected String doInBackground(String... values) {
			// Ascending position keeps each verse's words together and in order, which the
			// paragraph logic below depends on.
			bible.module.db.addOrderBy("position", "ASC");
			Cursor cursor = bible.search(null, passage.getFromNoVerse(), passage.getToNoVerse());
			bible.module.db.log();
			if (cursor != null) {
				count = cursor.getCount();

				int lastPosition = 0, lastChapter = 0;
				String word;
				boolean
						verseOnNewLine = config.getSetting(SETT_VERSEONNEWLINE + SETT_POSTFIX, false),
						showHebrewVowels = config.getSetting(SETT_HEBREWVOWELS + SETT_POSTFIX, true),
						showHebrewCantillation = config.getSetting(SETT_HEBREWCANTILLATION + SETT_POSTFIX, true),
						showVerseNotes = config.getSetting(SETT_VERSENOTES + SETT_POSTFIX, true) && bible.module.hasNotes,
						hideVerseNumbers = config.getSetting(SETT_HIDEVERSENUMBERS + SETT_POSTFIX, false),
						showStrongs = config.getSetting(SETT_STRONGS + SETT_POSTFIX, false),
						showMorphology = config.getSetting(SETT_MORPHOLOGY + SETT_POSTFIX, false),
						showTransliteration = config.getSetting(SETT_TRANSLITERATION + SETT_POSTFIX, false);

				// The parser is created only when cantillation is hidden, which is the only branch
				// that uses it.
				Parser parser = null;
				if (!showHebrewCantillation)
					parser = new Parser();
				// Stops early when the task is cancelled; rows already read are still used as the
				// result.
				do {
					if (!locked) {
						locked = true;
						int position = DBHandler.getInt(cursor, "position");
						int chapter = DBHandler.getInt(cursor, "chapter");
						int verseNumber = DBHandler.getInt(cursor, "verse");
						int id = DBHandler.getInt(cursor, "id");
						int strong = DBHandler.getInt(cursor, "strong");
						String morphology = DBHandler.getString(cursor, "morphology");

						// Transliteration wins for Hebrew, Greek, Arabic and Syriac when it is on.
						// Hebrew without vowels uses the plain word. Hebrew with vowels but
						// without cantillation strips cantillation from the accented form. Every
						// other case uses the accented form.
						if (showTransliteration && (bible.module.isHebrew || bible.module.isGreek ||
								bible.module.isArabic || bible.module.isSyriac))
							word = DBHandler.getString(cursor, "transliteration");
						else if (bible.module.isHebrew)
							if (!showHebrewVowels)
								word = DBHandler.getString(cursor, "word");
							else if (!showHebrewCantillation)
								word = parser.clearCantillation(DBHandler.getString(cursor, "word_accented"));
							else
								word = DBHandler.getString(cursor, "word_accented");
						else
							word = DBHandler.getString(cursor, "word_accented");

						word = word.replace("\\", "");

						//a new verse starts a new paragraph
						if (lastPosition - position != 0 || lastPosition == 0) {
							if (lastPosition != 0)
								text.append("</p>");
							if (lastChapter - chapter != 0 || lastChapter == 0)
								lastChapter = chapter;

							String paragraphClass = showTransliteration ? "transliteration" : bible.module.language;
							// Only the verse matching the parsed title verse gets the
							// idSelectedVerse id.
							String sel = verse == verseNumber ? "id=\"idSelectedVerse\"" : "";
							if (verseOnNewLine)
								paragraphClass += " newlines";
							text.append("<p class=\"" + paragraphClass + "\">");

							if (!hideVerseNumbers) {
								// Verse 1 of Hebrew and Arabic modules gets an extra zero-size
								// character ahead of its number.
								if (verseNumber == 1 && (bible.module.isHebrew || bible.module.isArabic))
									text.append("<span style=\"font-size: 0em;line-height: 0;\">" + "פ" + "</span>");
								text.append("<span class=\"verse\" " + sel + ">" + verseNumber + "</span>");
							}
							lastPosition = position;
						}

						String notes = null;
						// Inline note marks become styled spans. For CSP, "<N3>" becomes "t3" and
						// "<Ra>" becomes "a"; for ASV and BKR, "(2)" becomes "n2".
						if (showVerseNotes) {
							if (bible.module.isCSP) {
								word = word.replaceAll("<N([1-9]){1,2}>", "<span class=\"notemark\">t$1</span>");
								word = word.replaceAll("<R([a-z]){1,2}>", "<span class=\"notemark\">$1</span>");
							} else if (bible.module.isASV || bible.module.isBKR)
								word = word.replaceAll("\\(([1-9]{1,2})\\)", "<span class=\"notemark\">n$1</span>");

							//texts
							notes = DBHandler.getString(cursor, "notes", null);
							// Note text is rewritten the same way, except that SBL drops its notes
							// entirely; an empty string also counts as no notes.
							if (notes != null && notes.length() > 0) {
								if (bible.module.isCSP) {
									notes = notes.replaceAll("<nsup>([1-9]){1,2}</nsup>", "<span class=\"notemarknotes\">t$1</span>");
									notes = notes.replaceAll("<rsup>([a-z]){1,2}</rsup>", "<span class=\"notemarknotes\">$1</span>");
								} else if (bible.module.isSBL) {
									notes = null;
								} else
									notes = notes.replaceAll("\\(([1-9]{1,2})\\)", "<span class=\"notemarknotes\">n$1</span>");
							} else
								notes = null;
						}

						// wordEndsWithSpace stays true when the word span ended with a trailing space
						// that Strong's or morphology may remove.
						boolean wordEndsWithSpace = true;
						// With verses on new lines, the pilcrow is dropped. Otherwise it becomes a
						// four-space indent, preceded by a line break only when no note block
						// follows.
						if (verseOnNewLine)
							word = word.replace("¶", "");
						else
							word = word.replace("¶", (notes != null ? "" : "<br />") +
									"&nbsp;&nbsp;&nbsp;&nbsp;");
						// Hebrew punctuation and section letters get marker spans with no trailing
						// space. The verse-end mark first deletes the last character, which is the
						// space after the previous word, so it joins that word.
						if (bible.module.isHebrew) {
							if (word.equals("׃")) {
								text.deleteCharAt(text.length() - 1);
								text.append("<span class=\"spaceverse marker\">" + word + "</span>");
								wordEndsWithSpace = false;
							} else if (word.equals("פ")) {
								text.append("<span class=\"spacepetucha marker\">" + word + "</span>");
								wordEndsWithSpace = false;
							} else if (word.equals("ס")) {
								text.append("<span class=\"spacesetuma marker\">" + word + "</span>");
								wordEndsWithSpace = false;
							} else if (word.contains("־") || word.contains("-")) {
								// Only a space is removed: a word that opens a verse follows a tag.
								if (text.charAt(text.length() - 1) == ' ')
									text.deleteCharAt(text.length() - 1);
								text.append("<span class=\"marker\">" + word + "</span>");
								wordEndsWithSpace = false;
							} else {//normal one word(space) separator
								text.append("<span class=\"word\" onclick=\"word.onClick('" + id + "')\">" + word + "</span> ");
							}
						} else
							text.append("<span class=\"word\" onclick=\"word.onClick('" + id + "')\">" + word + "</span> ");

						// Strong's numbers attach to the word: its trailing space is removed and
						// the number brings its own. For example, word "logos", strong 3056 and
						// morphology "N-NSM" give word, then "3056", then ", N-NSM" and a single
						// space.
						boolean strongadded = false;
						if (bible.module.hasStrongs && showStrongs && (strong != 0)) {
							if (wordEndsWithSpace)
								text.deleteCharAt(text.length() - 1);
							text.append("<span class=\"strongs\">" + strong + "</span> ");
							strongadded = true;
						}

						// Here wordEndsWithSpace also covers the space left by a Strong's span,
						// which is removed before the comma-prefixed morphology.
						if (bible.module.hasMorphology && showMorphology && (morphology.length() > 0)) {
							if (wordEndsWithSpace)
								text.deleteCharAt(text.length() - 1);
							text.append("<span class=\"morphology\">" +
							(strongadded?", ":"") + morphology + "</span> ");
						}

						//finis nota
						if (notes != null)
							text.append("<div class=\"note\">" + notes + "</div> ");

						current++;
						locked = false;
					}
				} while (!isCancelled() && cursor.moveToNext());
				// Set even when the loop was cancelled; the template's {content} is filled once,
				// with everything collected.
				result = true;
				cursor.close();

				html = html.replace("{content}", text.toString());
			}
			else
				result = false;

			return null;
		}

		/**
		 * Called on the UI thread only if the task was not cancelled. The asset base URL lets the
		 * template's relative font names resolve against the app's asset folder.
		 */
		@Override
		protected void onPostExecute(String string) {
			if (result) {
				if (!makeExport)
					wvContent.loadDataWithBaseURL("file:///android_asset/",
							html, "text/html", "UTF-8", null
					);
				else {
					Export export = new Export();
					export.setHtml(html);
					export.show(psPassage.getPassageTitle());
				}
			} else {
				Toast.makeText(MainActivity.hThis, context.getString(R.string.biblereaderPassageNotFound), Toast.LENGTH_SHORT).show();
				wvContent.loadDataWithBaseURL(null,
						"", "text/html", "UTF-8", null
				);
				tvNoPassage.setVisibility(View.VISIBLE);
			}

			task = null;
			setSearching(false);
		}

		@Override
		protected void onProgressUpdate(final String... values) {
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////
	////// SETTERS GETTERS
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setPassage(Book.BookPassage passage) {
		// Reloads only when both the selector and a Bible exist; otherwise only the title changes.
		tvPassageText.setText(passage.getPassageTitle());

		if (psPassage != null) {
			psPassage.setPassage(passage);
			if (bible != null)
				search(passage, false);
		}
	}
	public String getPassageTitle() {
		return psPassage != null ? psPassage.getPassageTitle() : "";
	}
	public Book.BookPassage getPassage() { return psPassage != null ? psPassage.getPassage() : null; }
	/**
	 * True here means the passages this tab shows are not stored as the last passage read.
	 */
	public void disableLastPassageSetting(boolean disable) { bSettLastpassage = !disable; }

	/**
	 * Null is ignored. Everything keyed by the module or postfix is updated, and the font size is
	 * reloaded, but the passage is not; callers follow with refresh.
	 */
	public void setBible(Bible bible) {
		if (bible != null) {
			this.bible = bible;
			tvBook.setText(bible.module.titleShort);
			if (wordInfo != null)
				wordInfo.setModule(this.bible.module);
			if (psPassage != null)
				psPassage.setModule(this.bible.module);
			if (this.biblereader == null)
				SETT_POSTFIX = this.bible.module.identifier;
			if (this.config.getSetting(SETT_FONTSIZEKEEP, false))
				SETT_FONTSIZEBIBLE = SETT_FONTSIZEBIBLE_BASE + SETT_POSTFIX + "ws";
			iniFontSize();
		}
	}

	/**
	 * Extra pixels added for the script: 5 for Greek and Arabic, 7 for Hebrew. It is subtracted
	 * again before saving.
	 */
	private int
			FONTSIZE_OFFSET_LANGUAGE = 0;//any offset on top of that related to the language size changes

	/**
	 * Takes pixels. For example, 40 px on a Hebrew module becomes 47 px, and 40 px on a
	 * Latin-script module stays 40.
	 */
	public void setFontSize(int size) {
		if (bible==null)
			return;
		fontSize = size;
		if (bible.module.isGreek || bible.module.isArabic)
			FONTSIZE_OFFSET_LANGUAGE = 5;
		else if (bible.module.isHebrew)
			FONTSIZE_OFFSET_LANGUAGE = 7;
		else
			FONTSIZE_OFFSET_LANGUAGE = 0;
		fontSize += FONTSIZE_OFFSET_LANGUAGE;
	}
	public void iniFontSize() {
		// Reads the tab's own key first, then the base key, then the app default. A stored "16"
		// becomes 18 sp, is converted to px, and then gets the language offset.
		String storedSize = config.getSetting(SETT_FONTSIZEBIBLE, config.getSetting(
				SETT_FONTSIZEBIBLE_BASE, Config.SETT_FONTSIZEBIBLEREADER_DEF));
		int s = (int)Float.valueOf(storedSize).floatValue() + FONTSIZE_OFFSET;
		setFontSize(Utils.sp2px(s));

		Debug.log("Fontsize ini", "sp: " + s +
				", px: " + Utils.sp2px(s) +
				", save sp: " + Utils.px2sp((float) Utils.sp2px(s)), true);
	}
	public void saveFontsize() {
		// Reverses iniFontSize: remove the language offset, convert px to sp, truncate, subtract 2
		// sp, so 18 sp is stored as "16".
		int sp = (int)Utils.px2sp((float) (fontSize - FONTSIZE_OFFSET_LANGUAGE)) - FONTSIZE_OFFSET;
		config.setSetting(SETT_FONTSIZEBIBLE, "" + sp);
		Debug.log("Fontsize save", "" + sp, Config.isDebug);
	}

	public WebViewEx getWebView() { return wvContent; }

	/**
	 * Inside a reader, the tab bar is toggled together with fullscreen.
	 */
	public void onDoubleClick() {
		Utils.toggleFullscreen();
		if (biblereader != null)
			biblereader.ndlContent.toggleTabBarVisibility();
	}

	/**
	 * Returning true stops the WebView from loading the URL. Null or empty URLs are blocked. The
	 * javascript, about and file schemes load normally. http and https links open outside the app.
	 * Any other scheme, such as mailto, does nothing.
	 */
	private boolean handleBibleReaderUrl(String urlStr) {
		if (urlStr == null || urlStr.length() == 0)
			return true;
		Uri uri = Uri.parse(urlStr);
		String scheme = uri.getScheme();
		if (!"javascript".equalsIgnoreCase(scheme)
				&& !"about".equalsIgnoreCase(scheme)
				&& !"file".equalsIgnoreCase(scheme)) {

			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				Utils.openExternalUrl(urlStr);
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps the progress overlay's background matched to night or day mode.
	 */
	@Override
	protected void iniBackgroundColor() {
		content.findViewById(R.id.idTabBibleReaderBookContentProgressBg).
				setBackgroundResource(Config.isNightMode ?
				R.color.content_layout_bg_night : R.color.content_layout_bg);
	}
}
