/*
 * Builds vocabulary lists for a chosen Bible passage. The user picks a passage, a lexicon and list
 * options in the browser panel. A search task walks the Bible's words over the passage positions,
 * grouped by Strong's number, and looks each one up in the lexicon, keeping entries within the
 * occurrence bounds. It can also drop entries already marked learned. The sorted result opens as a
 * detail tab, which export and the learned-list view then work from. The lexicon decides which
 * Bible is used, so the lexicon setup always runs before the Bible setup, and both need the
 * controls that iniBrowser creates.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Export;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.DialogBoxes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VocabularyCreatorTab extends NDLWindow
{
	//--- PRIVATE
	private Bible bible;
	private Lexicon lexicon;
	/**
	 * Checkbox states are read both when settings are saved and inside the search task, so the
	 * list reflects what the boxes show when the task runs.
	 */
	private CheckBox cbShowOccurrence, cbShowStrong, cbShowLearned, cbOrderByOccurrence, cbOrderByWord, cbWithAccents;
	private EditText etMaxOccurrence, etMinOccurrence;
	private final String SETT_LAST_PASSAGE = "settVocabularycreatorLastPassage";
	private final String SETT_LAST_BIBLE = "settVocabularycreatorLastBible";
    private final String SETT_LAST_LEXICON = "settVocabularycreatorLastLexicon";
	private SeekBar sbFontsize;
	/**
	 * Supplies the lexicon list and the two Bibles by identifier, so lexicon or Bible availability
	 * is only what this list holds at setup time.
	 */
	private final ModuleList modules;
	private ArrayList<Module> lexicons;
	
	//--- PUBLIC
	public static final String[] suitables = {"wlc", "tr", "wh", "byz", "na"};
	
	/**
	 * Snapshot of the list options taken when a search finishes and handed to the detail tab.
	 * Later checkbox changes do not alter a tab that is already open.
	 */
	public static class VocabularyConfig
	{
		public boolean bShowStrong = false;
		public boolean bShowOccurrences = false;
		public boolean bShowLearned = false;
		public boolean bOrderByOccurrence = false;
		public boolean bOrderByWord = false;
		public boolean bWithAccents = false;
		public boolean isGreek = false;
		public int fontsize = 12;
	}
	
	public VocabularyCreatorTab(Context context, ModuleList modules, Book.BookPassage passage)
	{
		super(context);
		this.modules = modules;
		
		// iniBrowser must come first: it adds the lexicon spinner and passage selector that
		// iniLexicons and iniBible then fill and configure.
		iniBrowser();
		iniContent();
		iniLexicons();
		// Set last, so the passage applies to the selector after iniBible has pointed it at the
		// chosen Bible.
		if (passage != null) ndlBrowser.setPassage(passage);
	}
	
	public VocabularyCreatorTab(Context context, ModuleList modules)
	{
		this(context, modules, null);
	}

	public void onClose()
	{
		super.onClose();
		// Releases the Bible and lexicon modules this window opened; they are not shared with
		// other tabs.
		Bible.close(bible);
		Lexicon.close(lexicon);
		ndlContent.closeTabs();
	}
	
	private void iniBrowser()
	{
		ndlBrowser.setResultCountInfo(false);
		ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener()
    	{
			public void onSearchClick(View view, String searchedText)
			{
				// Check Bible and Lexicon!
				if (bible == null || lexicon == null) {
					// Both checks run before returning, so with neither module the user gets both
					// dialogs.
					if (bible == null) { noBibleDlg(); }
					if (lexicon == null) { noLexiconDlg(); }
					return;
				}
				
				//Save layout
				config.setSetting("settVocabularycreatorMaxOccurrence", etMaxOccurrence.getText().toString());
				config.setSetting("settVocabularycreatorMinOccurrence", etMinOccurrence.getText().toString());
				config.setSetting("settVocabularycreatorShowOccurrence", cbShowOccurrence.isChecked());
				config.setSetting("settVocabularycreatorShowStrong", cbShowStrong.isChecked());
				config.setSetting("settVocabularycreatorShowLearned", cbShowLearned.isChecked());
				config.setSetting("settVocabularycreatorOrderByOccurrence", cbOrderByOccurrence.isChecked());
				config.setSetting("settVocabularycreatorOrderByWord", cbOrderByWord.isChecked());
                config.setSetting("settVocabularycreatorWithAccents", cbWithAccents.isChecked());
				config.setSetting("settVocabularycreatorFontsize", sbFontsize.getProgress() + "");
				config.setSetting(SETT_LAST_PASSAGE, ndlBrowser.getSearchedText());
				if (bible.module != null) config.setSetting(SETT_LAST_BIBLE, bible.module.identifier);
				if (lexicon.module != null) config.setSetting(SETT_LAST_LEXICON, lexicon.module.identifier);
				
				//Is ok so search
				if (bible.module == null || lexicon.module == null) return;
				search(searchedText, new VocabularyCreatorSearchTask());
			}
			
			public View onListGetRowView(View view, Object list, Object o) {return view;}
			
			public void onListGetHolderView(View view) {}
			
			public void onListItemClick(View view, Object o) { }
		});
		
		ndlBrowser.addAdvancedOptionPassageSelector(null, ndlBrowser.etSearchedText);
		ndlBrowser.addAdvancedOptionLexicons(context.getString(R.string.vocabularyCreatorOptionLexicon), null);
        etMaxOccurrence = ndlBrowser.addAdvancedOptionEdit(context.getString(R.string.vocabularyCreatorOptionMaxOccurrence), config.getSetting("settVocabularycreatorMaxOccurrence", "300"), "");
        etMinOccurrence = ndlBrowser.addAdvancedOptionEdit(context.getString(R.string.vocabularyCreatorOptionMinOccurrence), config.getSetting("settVocabularycreatorMinOccurrence", "1"), "");
        cbShowOccurrence = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionShowOccurrences), config.getSetting("settVocabularycreatorShowOccurrence", true));
        cbShowStrong = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionShowStrong), config.getSetting("settVocabularycreatorShowStrong", true));
        cbShowLearned = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionShowLearned), config.getSetting("settVocabularycreatorShowLearned", false));
		cbOrderByOccurrence = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionOrderByOccurrence), config.getSetting("settVocabularycreatorOrderByOccurrence", false));
		cbOrderByWord = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionOrderByWord), config.getSetting("settVocabularycreatorOrderByWord", true));
		cbWithAccents = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.vocabularyCreatorOptionWithAccents), config.getSetting("settVocabularycreatorWithAccents", true));
        // The seek bar's progress is the font size that is stored on search and copied into the
        // detail tab's config.
        sbFontsize = ndlBrowser.addAdvancedOptionSeek(context.getString(R.string.vocabularyCreatorOptionFontsize), config.getSetting("settVocabularycreatorFontsize", "15"));
		ndlBrowser.toggleAdvancedOptions(true);
		ndlBrowser.setAdvancedOptionsToggling(false);
	}

	private void iniContent()
	{
		ndlContent.addMoreItem(1, context.getString(R.string.vocabularyCreatorMoreExportEmail), null);
        ndlContent.addMoreItem(2, context.getString(R.string.vocabularyCreatorMoreShowLearnedList), null);

		ndlContent.setOnMoreItemListener(new NDLContent.OnMoreItemListener()
        {
			public void onMoreItemClick(ContextMenu menu, int menuItemID, ContextMenu.ContextMenuData data, Object selectedListItem)
            {
				switch (menuItemID)
                {
                    case 1:
                    {
                        export();
                        break;
                    }
                    case 2:
                    {
                        showLearnedList();
                        break;
                    }
				}
            }
		});
	}
	
	private void iniLexicons()
	{
		// 1 = lexicon module type
		lexicons = modules.getItemsByTypeInclude(Config.MODULE_TYPE_LEXICON, null, null, new String[] {"hbfalco", "hbstrong", "hbbdb", "hbhl", "grstrong", "grbarton", "grtichy", "grabridgedcs", "grubs"});
		
		if (lexicons != null && lexicons.size() > 0)
		{
			Lexicon.close(lexicon);
			lexicon = new Lexicon(lexicons.get(0));

			SpinnerEx spinner = ndlBrowser.getLexiconsSelector();
			spinner.clear();
			// Spinner entries are added in list order, so the spinner position picked later
			// indexes the same module in lexicons.
			for (int i = 0; i < lexicons.size(); i++) spinner.add(lexicons.get(i).title, lexicons.get(i));
			spinner.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener()
            {
				public void onItemSelected(int position, Object o)
                {
					if (lexicons != null && lexicons.size() > 0)
                    {
						Lexicon.close(lexicon);
						// Changing the lexicon also re-runs iniBible, because the lexicon's
						// language decides which Bible is opened.
						lexicon = new Lexicon(lexicons.get(position));
						iniBible();
					}
                }
			});
			
			iniBible();
		}
		else
        {
			lexicon = null;
			noLexiconDlg();
		}
	}
	
	private void iniBible()
	{
		// Both Bibles must be installed even though only one is opened. If either is missing,
		// bible stays null and searching is refused.
		if (modules.getItemByIdentifier("tr") == null
				|| modules.getItemByIdentifier("wlc") == null)
			{
				bible = null;
				noBibleDlg();
				return;
			}
		
		Bible.close(bible);
		// Only a lexicon that is Hebrew and not Greek gets the Hebrew Bible. A lexicon flagged
		// both Hebrew and Greek, or neither, gets "tr".
		if (lexicon.module.isHebrew && !lexicon.module.isGreek)
        {
			bible = new Bible(modules.getItemByIdentifier("wlc"));
		}
        else
        {
			bible = new Bible(modules.getItemByIdentifier("tr"));
		}
		
		// Points the passage selector at the opened Bible, so the passages offered come from that
		// module.
		ndlBrowser.setPassageSelectorModule(bible.module);
	}

	public void export()
	{
        Export hExport = new Export();
		TabBase currentTab = ndlContent.getTabs().getSelected() != null ? ndlContent.getTabs().getSelected().content : null;
		// Export works only on a results tab; on any other tab, or with none, it does nothing.
		if (currentTab instanceof VocabularyCreatorDetailTab == false) return;
        
        VocabularyCreatorDetailTab tab = (VocabularyCreatorDetailTab)currentTab;

        ArrayList<VocabularyData> items = tab.getItems();
        Module module = tab.getModule();
        // Columns follow the results tab's own saved options, not the current checkboxes, so the
        // export matches what that tab shows.
        VocabularyCreatorTab.VocabularyConfig vcConfig = tab.getVcConfig();
        
        if (module.hFont != null) hExport.setFont(module.font);
        // The size comes from the setting stored at the last search, which may differ from the
        // tab's own size if the slider moved since then.
        hExport.setFontSize(config.getSetting("settVocabularycreatorFontsize", "12"));
        
        for (int i = 0; i < items.size(); i++)
        {
            VocabularyData item = items.get(i);
            ArrayList hRow = hExport.getRow();
            hExport.addValue(hRow, "word", item.word);
            // Line breaks inside a translation become HTML breaks so multi-line entries stay
            // intact in the exported rows.
            hExport.addValue(hRow, "translation", item.translation.replace("\n", "<br/>"));
            // Prefixes the number with the language letter, e.g. strong 25 in a Greek module
            // exports as "G25", and in a Hebrew one as "H25".
            if (vcConfig.bShowStrong) hExport.addValue(hRow, "strong", (module.isGreek ? "G" : "H") + item.strong);
            if (vcConfig.bShowOccurrences) hExport.addValue(hRow, "occurrences", item.occurrences + "x");
            hExport.addRow(hRow);
        }
        
        hExport.show(tab.getPassage());
	}

    public void showLearnedList()
    {
        // Opens the learned list for whichever lexicon is selected at the moment of the click.
        ndlContent.add(context.getString(R.string.vocabularyCreatorMoreShowLearnedList), new VocabularyCreatorLearnedListTab(context, this.lexicon));
    }
	
	//========== ALERT DIALOGS ==========
	private void noBibleDlg()
	{
		DialogBoxes.question(context.getString(R.string.vocabularyCreatorNoBiblesTitle),
				context.getString(R.string.vocabularyCreatorNoBiblesText),
				new DialogBoxes.OnQuestionListener()
                {
					public void onYesClick()
					{
						// Yes sends the user to the downloads tab filtered to the suitable Bibles,
						// then closes this window.
						MainActivity.hThis.tabDownloads.clearFilters();
						MainActivity.hThis.tabDownloads.addFilterModules(suitables);
						MainActivity.hThis.tabDownloads.select();
						close();							
					}

					public void onNoClick() {}
				},
				context);
	}
	
	private void noLexiconDlg()
	{
		DialogBoxes.question(context.getString(R.string.vocabularyCreatorNoLexiconsTitle),
				context.getString(R.string.vocabularyCreatorNoLexiconsText),
				new DialogBoxes.OnQuestionListener()
                {
					public void onYesClick()
					{
						// Same flow as the Bible dialog, but filtered to lexicons.
						MainActivity.hThis.tabDownloads.clearFilters();
						MainActivity.hThis.tabDownloads.addFilterLexicons();
						MainActivity.hThis.tabDownloads.select();
						close();							
					}

					public void onNoClick() {}
				},
				context);
	}

	//========== CLASSES ==========
	public static class VocabularyData
	{
		public Word wWord = null;
		public int id = -1;
		public String word = "";
		public String translation = "";
		public int strong = -1;
		public int occurrences = -1;
	}

	private class VocabularyCreatorSearchTask extends NDLWindow.NDLBrowserSearchTask
	{
		private VocabularyConfig vcConfig;
		private ArrayList<VocabularyData> items = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A fresh config per run, so a task never reuses options from an earlier search.
            vcConfig = new VocabularyConfig();
        }

        protected String doInBackground(String... params)
		{
			super.doInBackground(params);
            // Strips the listed letters and whitespace before the digit check below. For example,
            // "300 x" becomes "300" and is used, while "-5" keeps its minus sign, fails the check,
            // and adds no bound.
            String maxOccurences = etMaxOccurrence.getText().toString().replaceAll("[a-zA-Z\u011b\u0161\u010d\u0159\u017e\u00fd\u00e1\u00ed\u00e9\\s]", "");
            String minOccurences = etMinOccurrence.getText().toString().replaceAll("[a-zA-Z\u011b\u0161\u010d\u0159\u017e\u00fd\u00e1\u00ed\u00e9\\s]", "");
			//Get content from Bible
			bible.module.db.addGroupBy("strong");
			Cursor hCursor = bible.search(null, positionFrom, positionTo);
            bible.module.db.log();
			
			//If there are data
	        if (hCursor != null)
	        {
            	count = hCursor.getCount();
				items = new ArrayList<VocabularyData>();
		        boolean bShowLearned = cbShowLearned.isChecked();
                boolean bWithAccents = cbWithAccents.isChecked();
		        
		        do
                {
                	// A false check stops the loop and returns without setting result, so no tab
                	// is added.
                	if (!onCycleCheck()) return null;

		        	int strong = DBHandler.getInt(hCursor, "strong", 0);
                    String wordbase = DBHandler.getString(hCursor, "wordbase", "");
					
					// Only plain numbers go into the condition
					if (maxOccurences != null && maxOccurences.matches("\\d+")) lexicon.module.db.addWhere("occurrences <= " + maxOccurences);
					if (minOccurences != null && minOccurences.matches("\\d+")) lexicon.module.db.addWhere("occurrences >= " + minOccurences);
					
					//Get strong number from Lexicon
					Cursor cursor;
                    // Lexicons with Strong's numbers are matched by number; the others are matched
                    // by the Bible row's wordbase against their `from` column.
                    if (lexicon.module.hasStrongs) cursor = lexicon.module.db.getItemById(strong, "strong", "data");
                    else cursor = lexicon.module.db.getItemById(wordbase, "`from`", "data");
                    lexicon.module.db.log();
                	
					//If found
					if (cursor != null)
                    {
						Word word = new Word(cursor, lexicon.module);
						cursor.close();
                        // The parsed translation replaces the raw one, and that is the text stored
                        // in the item.
                        word.toAccented = word.parseTranslation(word.toAccented);

		                VocabularyData item = new VocabularyData();
		                item.wWord = word;
                        item.word = bWithAccents ? word.fromAccented : word.from;
		                item.translation = word.toAccented;
		                item.strong = word.strong;
		                item.occurrences = word.occurrences;
		                
		                if (!bShowLearned)
                        {
							// A word counts as learned only for the same Strong's number and
							// language, so a Hebrew and a Greek word with equal numbers are
							// tracked separately.
							Config.dbData.addWhere("strong = " + word.strong);
			                Config.dbData.addWhere("learned = 1");
			                Config.dbData.addWhere("isgreek = " +  (bible.module.isGreek ? 1 : 0));
		                	Cursor itemsLearned = Config.dbData.getItems("vocabulary");
		                	
		                	// A null cursor means no learned row was found, so the word is kept;
		                	// otherwise the word is left out.
		                	if (itemsLearned == null) items.add(item);
		                	else itemsLearned.close();
		                }
                        else
                        {
                        	items.add(item);
		                }
                        
		            }
                }
                while(hCursor.moveToNext());
		        
				hCursor.close();
				result = true;
			}
			
			return null;
		}

        @Override
        protected void onPostExecute(String output)
        {
        	if (result)
            {
				// Display options are read here on the UI thread, at the time the search
				// completes.
				vcConfig.bShowStrong = cbShowStrong.isChecked();
				vcConfig.bShowLearned = cbShowLearned.isChecked();
				vcConfig.bShowOccurrences = cbShowOccurrence.isChecked();
				vcConfig.bOrderByOccurrence = cbOrderByOccurrence.isChecked();
				vcConfig.bOrderByWord = cbOrderByWord.isChecked();
                vcConfig.bWithAccents = cbWithAccents.isChecked();
				vcConfig.isGreek = bible.module.isGreek;
				vcConfig.fontsize = sbFontsize.getProgress();
				
				// Occurrence ordering wins over word ordering when both are checked. With neither
				// checked, items keep the Bible cursor's order.
				if (vcConfig.bOrderByOccurrence)
				{
				    Collections.sort(items, new Comparator<VocabularyData>()
				    {
				    	public int compare(VocabularyData word1, VocabularyData word2)
		            	{
				    		if (word1.occurrences == word2.occurrences) return 0;
		            		// Sorts by count from highest to lowest, e.g. 40 before 7, and keeps
		            		// equal counts as ties.
		            		return word1.occurrences > word2.occurrences ? -1 : 1;
		            	}
				    });
				}
				else if (vcConfig.bOrderByWord)
				{
				    Collections.sort(items, new Comparator<VocabularyData>()
				    {
				    	public int compare(VocabularyData word1, VocabularyData word2)
		            	{
                            // Plain String comparison orders words by character code, not by a
                            // language-aware collation.
                            return word1.word.compareTo(word2.word);
		            	}
				    });
				}
	        	
	        	//Add to tabs
	        	ndlContent.add(ndlBrowser.getSearchedText(), new VocabularyCreatorDetailTab(context, items, bible.module, vcConfig, ndlBrowser.getSearchedText()));
	        }

			// Called whether or not the search produced results, so the base task always finishes
			// its own handling.
			super.onPostExecute(output);
        }
	}
	
	protected void refreshLayout()
	{
		super.refreshLayout();
		
		// Rebuilds controls, menu items and modules in the same order the constructor uses.
		iniBrowser();
		iniContent();
		iniLexicons();
	}
	
	public TabBase.DataRememberTabSave getRememberTabData()
    {
		TabBase.DataRememberTabSave r = new TabBase.DataRememberTabSave();
		// 6 = vocabulary creator tab type
		r.moduleType = Config.MODULE_TYPE_VOCABULARY_CREATOR;
		// Only the passage is remembered. The lexicon and options come back from the saved
		// settings when the tab is rebuilt.
		r.passage = ndlBrowser.getPassage().getStoreString(true);
		return r;
	}
}
