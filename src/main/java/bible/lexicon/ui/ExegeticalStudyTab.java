/*
 * Hosts an exegetical study window made of a concordance browser and a content area of sub-tabs.
 * The browser searches the Bible chosen in the always-present text sub-tab, and clicking a hit
 * moves that sub-tab to the hit's passage. Which optional sub-tabs are open is kept as boolean
 * settings. They are reopened from those settings when the window is added, and toggled through
 * numbered entries of the content's more menu. Searches run on a background task that hands hits
 * to the browser one at a time. When split content is on, resize divides the content width between
 * the open sub-tabs.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Verse;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class ExegeticalStudyTab extends NDLWindow {
	/**
	 * Setting keys recording whether each optional sub-tab was left open; each is read with a
	 * default of false, written true by openSubTab and false by closeSubTab.
	 */
	public static final String SETT_OPENED_TRANSLATION = "settExegeticalStudyOpenedTranslation";
	public static final String SETT_OPENED_LEXICONS = "settExegeticalStudyOpenedLexicons";
	public static final String SETT_OPENED_CONTEXT = "settExegeticalStudyOpenedContext";
	public static final String SETT_OPENED_CONTEXTANALYSIS = "settExegeticalStudyOpenedContextAnalysis";
	public static final String SETT_OPENED_WORDS = "settExegeticalStudyOpenedWords";
	public static final String SETT_OPENED_NOTES = "settExegeticalStudyOpenedNotes";
	public static final String SETT_OPENED_WIKI = "settExegeticalStudyOpenedWiki";

	/**
	 * Keys for the split-content mode read by resize and for the exact-phrase search option, whose
	 * checkbox defaults to checked.
	 */
	public static final String SETT_SPLITCONTENT = "settExegeticalstudySplitContent";
	public static final String SETT_EXACTPHRASE = "settExegeticalStudySearchExactPhrase";

	/**
	 * The text sub-tab is always created first; every optional sub-tab is built around it, and the
	 * browser reads the book to search and render from it. The optional fields stay null until
	 * their sub-tab is first opened and keep the last instance after it is closed.
	 */
	private ExegeticalStudyTextTab studyTab;
	private ExegeticalStudyTranslationTab translationTab;
	private ExegeticalStudyContextTab contextTab;
	private ExegeticalStudyContextAnalysisTab contextanalysisTab;
	private ExegeticalStudyWordsTab wordsTab;
	private ExegeticalStudyNotesTab notesTab;
	private ExegeticalStudyWikiTab wikiTab;
	private ExegeticalStudyLexiconsTab lexiconsTab;

	private final ModuleList modules;

	/**
	 * Read once when the object is built, so resize uses this value rather than rereading the
	 * setting.
	 */
	public boolean isSplitContent = config.getSetting(SETT_SPLITCONTENT, false);
	private CheckBox cbExactPhrase;

	public ExegeticalStudyTab(Context context, ModuleList modules)
	{
		super(context);
		this.modules = modules;
		// Only the browser is set up here; the content area and sub-tabs wait for onTabAdded.
		iniBrowser();
	}

	@Override
	public void onTabAdded() {
		super.onTabAdded();
		// Order matters: iniContentWithTabs reads the sub-tab fields set by iniSubTabs to decide
		// which more-menu entries start selected.
		iniContent();
		iniSubTabs();
		iniContentWithTabs();
	}

	@Override
	public void onShowed() {
		super.onShowed();
		// Zero makes resize measure the content's current width.
		resize(0);
	}

	@Override
	public void onClose() {
		// Unregisters the orientation callback that iniContent added for the same content view,
		// before the sub-tabs are closed.
		MainActivity.hThis.orientationDetector.remove(getContent());
		ndlContent.closeTabs();
		super.onClose();
	}

	/**
	 * Sets up the row layout, the history, passage and concordance selectors, the list and search
	 * callbacks, resize forwarding and the exact-phrase checkbox; refreshLayout runs it again.
	 */
	private void iniBrowser()
	{
		ndlBrowser.setListRowLayout(R.layout.concordance_row);
		ndlBrowser.addAdvancedOptionHistory();
		ndlBrowser.addAdvancedOptionPassageSelector(null);
		ndlBrowser.addAdvancedOptionConcordances(null);
		ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener() {
			@Override
			public void onListItemClick(View convertView, Object item) {
				// A click moves the text sub-tab to the clicked verse's passage.
				ExegeticalStudyTab.BookItem bookItem = (BookItem)item;
				studyTab.setPassage(bookItem.verse.passage);
			}

			@Override
			public View onListGetRowView(View convertView, Object holder, Object item) {
				ExegeticalStudyTab.ConcordanceViewHolder viewHolder = (ExegeticalStudyTab.ConcordanceViewHolder)holder;
				Verse verse = ((ExegeticalStudyTab.BookItem)item).verse;
				// The typeface comes from the book currently chosen in the text sub-tab, while the
				// text size depends on the row verse's own module.
				Bible book = studyTab.getBook();

				setTextSizeWithOffset(viewHolder.tvPassage, 13);
				viewHolder.tvPassage.setText(verse.titleShort);

				if (book.module.hFont != null)
					viewHolder.tvText.setTypeface(book.module.hFont);
				// When a verse has no content, the text and occurrence views keep whatever a
				// recycled row last showed.
				if (verse.content != null) {
					viewHolder.tvText.setTextColor(Utils.getTextColorOfMode());
					// Greek and Hebrew text gets a base size of 14 instead of 10, before the
					// offset applied by setTextSizeWithOffset.
					float fontSize = verse.module.isGreek || verse.module.isHebrew ? 14 : 10;

					setTextSizeWithOffset(viewHolder.tvText, fontSize);
					viewHolder.tvText.setText(Html.fromHtml(verse.content), TextView.BufferType.SPANNABLE);

					setTextSizeWithOffset(viewHolder.tvOccurrences, 11);
					viewHolder.tvOccurrences.setText(verse.occurrences + "");
				}

				return convertView;
			}

			@Override
			public void onSearchClick(View view, String text) {
				ExegeticalStudySearchTask task = new ExegeticalStudySearchTask();
				// The checkbox state is persisted before searching so it is restored next time;
				// the task reads the checkbox again on its background thread.
				config.setSetting(SETT_EXACTPHRASE, cbExactPhrase.isChecked());
				search(text, task);
			}

			@Override
			public void onListGetHolderView(View convertView) {
				new ExegeticalStudyTab.ConcordanceViewHolder(convertView);
			}
		});
		ndlBrowser.setOnBrowserResizeListener(new NDLBrowser.OnBrowserResizeListener() {
			@Override
			public void onResize(int percent) {
				resize(percent);
			}
		});

		// Added after the listeners, checked by default when no setting has been stored.
		cbExactPhrase = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.concordanceBrowserAdvancedExactPhrase),
				config.getSetting(SETT_EXACTPHRASE, true));
	}

	/**
	 * Runs the concordance search off the UI thread and hands each hit to the browser through
	 * publishProgress.
	 */
	private class ExegeticalStudySearchTask extends NDLBrowserSearchTask
	{
		@Override
		protected String doInBackground(String... params) {
			super.doInBackground(params);

			// Works on a clone of the text sub-tab's current book; with no book or module it
			// returns without setting result.
			Bible book = Bible.clone(studyTab.getBook());

			if (book == null || book.module == null)
				return null;

			Bible.SearchSettings settings = new Bible.SearchSettings();
			settings.bExactPhrase = cbExactPhrase.isChecked();

			// One row per position, in ascending position order, so rows sharing a position come
			// back as a single hit.
			book.module.db.addGroupBy("position");
			book.module.db.addOrderBy("position", "ASC");
			Cursor dataCursor = book.search(phrase, positionFrom, positionTo, settings);
			book.module.db.log();

			if (dataCursor != null) {
				// The total row count is known before any item is published.
				count = dataCursor.getCount();
				boolean hasNext = true;
				// wait until the previous item was consumed before moving to the next row
				do {
					if (!onCycleCheck())
						break;
					// While locked stays set, the loop spins without advancing the cursor;
					// continue in a do-while jumps to the condition, which is still true.
					if (locked)
						continue;
					locked = true;
					// Each item holds the verse marked with the phrase, the word read from the
					// same cursor row, and the phrase itself.
					item = new BookItem();
					((BookItem)item).verse = new Verse(dataCursor, book.module, true, phrase);
					((BookItem)item).word = new Word(dataCursor, book.module);
					((BookItem)item).phrase = phrase;
					publishProgress();
					hasNext = dataCursor.moveToNext();
				} while (hasNext);

				// result becomes true whenever the query returned a cursor, even if onCycleCheck
				// stopped the loop early.
				dataCursor.close();
				result = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
		}
	}

	/**
	 * Caches the three text views of a concordance row; BrowserListViewHolder is an inner class of
	 * NDLBrowser, so its constructor is invoked on the ndlBrowser instance.
	 */
	private class ConcordanceViewHolder extends NDLBrowser.BrowserListViewHolder
	{
		public TextView tvPassage;
		public TextView tvText;
		public TextView tvOccurrences;

		public ConcordanceViewHolder(View view) {
			ndlBrowser.super(view);
		}

		@Override
		public void ini(View view) {
			tvPassage = (TextView)view.findViewById(R.id.idTabConcordanceRowPassage);
			tvText = (TextView)view.findViewById(R.id.idTabConcordanceRowPassageText);
			tvOccurrences = (TextView)view.findViewById(R.id.idTabConcordanceRowTextOccurrence);

			super.ini(view);
		}
	}

	/**
	 * One search hit as published by the task and passed to the list callbacks.
	 */
	public class BookItem
	{
		public Verse verse;
		public Word word;
		public String phrase;
	}

	/**
	 * Refills the concordance selector with one entry per Bible, labeled with the title followed
	 * by the short title in parentheses and keyed by the module's unique id. Choosing an entry
	 * sets that book on the text sub-tab, and the choice is ignored before that sub-tab exists or
	 * for a null value.
	 */
	public void setBrowserBooks(ArrayList<Bible> items)
	{
		SpinnerEx spinner = ndlBrowser.getConcordancesSelector();

		spinner.clear();
		for(int i=0; i<items.size(); i++)
		{
			Bible item = items.get(i);
			spinner.add(item.module.title + " (" + item.module.titleShort + ")", item, item.module.idUnique);
		}
		spinner.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {
			@Override
			public void onItemSelected(int position, Object value) {
				if (studyTab!=null && value!=null)
					studyTab.setSelectedBook((Bible)value);
			}
		});
	}

	/**
	 * Matches entries by module through isSameModuleAs, so a different Bible object for the same
	 * module still selects its entry; a null book or module is ignored.
	 */
	public void setBrowserBooksSelected(Bible book)
	{
		SpinnerEx spinner = ndlBrowser.getConcordancesSelector();

		if (book == null || book.module == null)
			return;

		spinner.setPositionByValue(book, new SpinnerEx.SpinnerExValueComparator() {
			@Override
			public boolean match(Object val1, Object val2)
			{
				Bible book1 = (Bible)val1;
				Bible book2 = (Bible)val2;

				return book1.module.isSameModuleAs(book2.module);
			}
		});
	}

	/**
	 * A change in the number of sub-tabs and an orientation change both call resize(0), so cell
	 * widths follow the current tab count and width.
	 */
	private void iniContent()
	{
		ndlContent.getTabs().setOnTabsCountChangeListener(new TabsHandler.OnTabsCountChangeListener() {
			@Override
			public void onCountChange(TabsHandler tabsHandler) {
				resize(0);
			}
		});
		MainActivity.hThis.orientationDetector.add("ExegeticalStudyTab", getContent(), () -> resize(0));
	}

	/**
	 * Adds the text sub-tab and sets its default passage, then reopens each optional sub-tab whose
	 * opened setting is true, in a fixed order. Each of these is given studyTab, which therefore
	 * must exist first.
	 */
	public void iniSubTabs()
	{
		studyTab = new ExegeticalStudyTextTab(this, modules.getItemsByType(Config.MODULE_TYPE_BIBLE));
		ndlContent.add(context.getString(R.string.exegeticalstudyTextTab), studyTab, false, false);
		studyTab.iniDefaultPassage();

		if (config.getSetting(SETT_OPENED_TRANSLATION, false))
			openSubTab(context.getString(R.string.exegeticalstudyTranslationTab), translationTab = new ExegeticalStudyTranslationTab(studyTab), SETT_OPENED_TRANSLATION);

		if (config.getSetting(SETT_OPENED_LEXICONS, false))
			openSubTab(context.getString(R.string.exegeticalstudyLexiconsTab), lexiconsTab = new ExegeticalStudyLexiconsTab(studyTab), SETT_OPENED_LEXICONS);

		if (config.getSetting(SETT_OPENED_CONTEXT, false))
			openSubTab(context.getString(R.string.exegeticalstudyTextContextTab), contextTab = new ExegeticalStudyContextTab(studyTab), SETT_OPENED_CONTEXT);

		if (config.getSetting(SETT_OPENED_CONTEXTANALYSIS, false))
			openSubTab(context.getString(R.string.exegeticalstudyContextAnalysisTab), contextanalysisTab = new ExegeticalStudyContextAnalysisTab(studyTab), SETT_OPENED_CONTEXTANALYSIS);

		if (config.getSetting(SETT_OPENED_WORDS, false))
			openSubTab(context.getString(R.string.exegeticalstudyWordsTab), wordsTab = new ExegeticalStudyWordsTab(studyTab, modules.getItemsByType(Config.MODULE_TYPE_BIBLE)), SETT_OPENED_WORDS);

		if (config.getSetting(SETT_OPENED_NOTES, false))
			openSubTab(context.getString(R.string.exegeticalstudyNotesTab), notesTab = new ExegeticalStudyNotesTab(studyTab), SETT_OPENED_NOTES);

		if (config.getSetting(SETT_OPENED_WIKI, false))
			openSubTab(context.getString(R.string.exegeticalstudyWikiTab), wikiTab = new ExegeticalStudyWikiTab(studyTab), SETT_OPENED_WIKI);
	}

	/**
	 * Adds one more-menu entry per optional sub-tab. The first argument is the id that later
	 * arrives as position in the switch, and an entry starts selected when iniSubTabs reopened its
	 * sub-tab. The notes and wiki entries have no description.
	 */
	private void iniContentWithTabs()
	{
		ndlContent.addMoreItem(3, context.getString(R.string.exegeticalstudyMoreTranslationTab), null, translationTab!=null, true, context.getString(R.string.exegeticalstudyMoreTranslationTabDesc))
				.setSelectedSetting(SETT_OPENED_TRANSLATION, false);
		ndlContent.addMoreItem(1, context.getString(R.string.exegeticalstudyMoreContextTab), null, contextTab!=null, true, context.getString(R.string.exegeticalstudyMoreContextTabDesc))
				.setSelectedSetting(SETT_OPENED_CONTEXT, false);
		ndlContent.addMoreItem(2, context.getString(R.string.exegeticalstudyMoreContextAnalysisTab), null, contextanalysisTab!=null, true, context.getString(R.string.exegeticalstudyMoreContextAnalysisTabDesc))
				.setSelectedSetting(SETT_OPENED_CONTEXTANALYSIS, false);
		ndlContent.addMoreItem(4, context.getString(R.string.exegeticalstudyMoreWordsTab), null, wordsTab!=null, true, context.getString(R.string.exegeticalstudyMoreWordsTabDesc))
				.setSelectedSetting(SETT_OPENED_WORDS, false);
		ndlContent.addMoreItem(7, context.getString(R.string.exegeticalstudyMoreLexiconsTab), null, lexiconsTab!=null, true, context.getString(R.string.exegeticalstudyMoreLexiconsTabDesc))
				.setSelectedSetting(SETT_OPENED_LEXICONS, false);
		ndlContent.addMoreItem(5, context.getString(R.string.exegeticalstudyNotesTab), null, notesTab!=null, true, null)
				.setSelectedSetting(SETT_OPENED_NOTES, false);
		ndlContent.addMoreItem(6, context.getString(R.string.exegeticalstudyWikiTab), null, wikiTab!=null, true, null)
				.setSelectedSetting(SETT_OPENED_WIKI, false);

		ndlContent.setOnMoreItemListener(new NDLContent.OnMoreItemListener() {
			@Override
			public void onMoreItemClick(ContextMenu contextMenu, int position, ContextMenu.ContextMenuData data, Object obj) {
				boolean bOpened;

				// Each case toggles from the persisted flag rather than the field: a false flag
				// opens a fresh instance and replaces the field, and a true flag closes the
				// current instance. Example: position 4 with the words flag false builds a new
				// words tab and stores true.
				switch (position)
				{
					default:
						break;
					case 1:
						bOpened = config.getSetting(SETT_OPENED_CONTEXT, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyTextContextTab), contextTab = new ExegeticalStudyContextTab(studyTab), SETT_OPENED_CONTEXT);
						else
							closeSubTab(contextTab, SETT_OPENED_CONTEXT);
						break;
					case 2:
						bOpened = config.getSetting(SETT_OPENED_CONTEXTANALYSIS, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyContextAnalysisTab), contextanalysisTab = new ExegeticalStudyContextAnalysisTab(studyTab), SETT_OPENED_CONTEXTANALYSIS);
						else
							closeSubTab(contextanalysisTab, SETT_OPENED_CONTEXTANALYSIS);
						break;
					case 3:
						bOpened = config.getSetting(SETT_OPENED_TRANSLATION, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyTranslationTab), translationTab = new ExegeticalStudyTranslationTab(studyTab), SETT_OPENED_TRANSLATION);
						else
							closeSubTab(translationTab, SETT_OPENED_TRANSLATION);
						break;
					case 4:
						bOpened = config.getSetting(SETT_OPENED_WORDS, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyWordsTab), wordsTab = new ExegeticalStudyWordsTab(studyTab, modules.getItemsByType(Config.MODULE_TYPE_BIBLE)), SETT_OPENED_WORDS);
						else
							closeSubTab(wordsTab, SETT_OPENED_WORDS);
						break;
					case 5:
						bOpened = config.getSetting(SETT_OPENED_NOTES, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyNotesTab), notesTab = new ExegeticalStudyNotesTab(studyTab), SETT_OPENED_NOTES);
						else
							closeSubTab(notesTab, SETT_OPENED_NOTES);
						break;
					case 6:
						bOpened = config.getSetting(SETT_OPENED_WIKI, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyWikiTab), wikiTab = new ExegeticalStudyWikiTab(studyTab), SETT_OPENED_WIKI);
						else
							closeSubTab(wikiTab, SETT_OPENED_WIKI);
						break;
					case 7:
						bOpened = config.getSetting(SETT_OPENED_LEXICONS, false);
						if (!bOpened)
							openSubTab(context.getString(R.string.exegeticalstudyLexiconsTab), lexiconsTab = new ExegeticalStudyLexiconsTab(studyTab), SETT_OPENED_LEXICONS);
						else
							closeSubTab(lexiconsTab, SETT_OPENED_LEXICONS);
						break;
				}
			}
		});
	}

	/**
	 * The setting name is handed to study sub-tabs so that closing one from its own close action
	 * clears the right flag; the flag is then persisted as true.
	 */
	public void openSubTab(final String title, TabBase tabBase, String settname)
	{
		if (tabBase instanceof ExegeticalStudyTabBase) {
			((ExegeticalStudyTabBase)tabBase).setOpenedSettingName(settname);
		}

		ndlContent.add(title, tabBase, true, true);
		config.setSetting(settname, true);
	}

	/**
	 * Closes the sub-tab and persists its flag as false, so iniSubTabs will not reopen it.
	 */
	public void closeSubTab(final TabBase subTabBase, String settname)
	{
		subTabBase.close();
		config.setSetting(settname, false);
	}

	/**
	 * Puts the tabs handler in hidden content mode unless split content is on. In split mode each
	 * sub-tab gets half the width when two or more are open, otherwise the full width. Example: a
	 * width of 1000 with three tabs sets each to 500.
	 */
	public void resize(int width)
	{
		TabsHandler tabsHandler = ndlContent.getTabs();

		tabsHandler.setHiddenContentMode(!isSplitContent);
		if (!isSplitContent)
			return;

		// If the content has not been laid out yet, the width stays 0 and nothing is sized.
		if (width==0)
			width = ndlContent.getContent().getWidth();

		int tabsCount = tabsHandler.getCount();
		int cellsCount = tabsCount>1? 2 : 1;

		if (tabsCount <=0 || width==0)
			return;

		int cellWidth = width / cellsCount;

		for (int iTab=0; iTab<tabsCount; iTab++) {
			TabsHandler.DataTabsHandler data = tabsHandler.getData(iTab);
			data.content.getContent().getLayoutParams().width = cellWidth;
			data.content.getContent().requestLayout();
		}
	}

	/**
	 * Rebuilds the browser, content hooks, sub-tabs and menu in the same order as construction
	 * followed by onTabAdded.
	 */
	@Override
	protected void refreshLayout() {
		super.refreshLayout();
		iniBrowser();
		iniContent();
		iniSubTabs();
		iniContentWithTabs();
	}

	/**
	 * Captures the searched text, the browser passage as a store string and the history, so the
	 * window can be recreated later.
	 */
	@Override
	public TabBase.DataRememberTabSave getRememberTabData() {
		TabBase.DataRememberTabSave data = new TabBase.DataRememberTabSave();
		data.moduleType = Config.MODULE_TYPE_EXEGETICAL_STUDY;
		data.phrase = ndlBrowser.getSearchedText();
		data.passage = ndlBrowser.getPassage().getStoreString(false);
		data.history = ndlBrowser.getHistory();
		return data;
	}
}
