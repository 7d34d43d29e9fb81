/*
 * Searches a Bible module used as the concordance and lists the matching verses; tapping a row
 * opens a detail tab that pairs that verse with a lexicon. The constructor builds the browser
 * first, then picks the concordance, then picks a lexicon in the concordance's language. Choosing
 * another concordance in its selector reopens it and reloads the lexicons. A search runs
 * PassageSearchTask, which passes the found verses to the browser list one at a time. Closing the
 * tab releases both open modules and any detail tabs, and refreshLayout repeats the whole setup on
 * the current state.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Verse;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.DialogBoxes;

import java.util.ArrayList;

/**
 * A passage translation in NDL TABS
 *
 */
public class PassageTranslationTab extends NDLWindow
{
	/**
	 * The users settings
	 */
	public static final String SETT_WORDSCOUNT = "settPassagetranslationSearchWordsCount";

    /**
     * Modules suitable for the passage translation
     */
    public static final String[] suitables = new String[] { "wlc", "bhs", "tr", "wh", "byz", "na" };

	/**
	 * The concordance module
	 * The lexicon module
	 */
	private Bible concordance;
    private Lexicon lexicon;

	/**
	 * Module list that iniConcordances and iniLexicons query each time they run to pick their
	 * modules.
	 */
	private final ModuleList modules;

	/**
	 * The resources
	 */
	private String passagetranslationBrowserWordsCount;

	/**
	 * The users settings
	 */
	private CheckBox cbWordsCount;

	/**
	 * The requested passage
	 */
	private final Book.BookPassage passage;

    /**
     * The concordance's list
     */
    private ArrayList<bible.lexicon.modules.Module> concordances;

    /**
     * The current concordance's lexicons
     */
    private ArrayList<bible.lexicon.modules.Module> lexicons;

    /**
     * The list row viewHolder
     */
    private class TranslationViewHolder extends NDLBrowser.BrowserListViewHolder {

        /**
         * Bound in ini to the two text fields of the row layout that iniBrowser sets.
         */
        public TextView tvPassage;
        public TextView tvCount;

        public TranslationViewHolder(View v) {
            // BrowserListViewHolder is an inner class of NDLBrowser, so its constructor has to be
            // invoked through this tab's ndlBrowser instance.
            PassageTranslationTab.this.ndlBrowser.super(v);
        }

        @Override
        public void ini(View container)
        {
            tvPassage = (TextView)container.findViewById(R.id.idTabPassageTranslationPassage);
            tvCount = (TextView)container.findViewById(R.id.idTabPassageTranslationWordsCount);

            super.ini(container);
        }
    }

	public PassageTranslationTab(Context context, ModuleList passageTranslationsList)
	{
		this(context, passageTranslationsList, null, null);
	}

	public PassageTranslationTab(Context context, ModuleList passageTranslationsList, Book.BookPassage passage, Bible currentConcordance)
	{
		super(context);
        this.modules = passageTranslationsList;
        // A passed concordance is kept by iniConcordances, which sets it to null only when no
        // module is listed.
        if(currentConcordance != null)
            this.concordance = currentConcordance;

		// Order matters: iniBrowser creates the selectors that iniConcordances fills, and
		// iniLexicons needs the concordance that iniConcordances picks. The passage is only stored
		// here; onTabAdded applies it to the browser.
		iniBrowser();
        iniConcordances();
        iniLexicons();

        this.passage = passage;
	}

	@Override
	public void onTabAdded()
	{
		super.onTabAdded();

		// update title
		if(passage != null) {
			ndlBrowser.etSearchedText.setText(passage.getPassageTitle());
			// The title is set in every case, but the passage and its selector module are applied
			// only when a concordance exists, since the selector is tied to that module.
			if(this.concordance != null) {
				ndlBrowser.setPassage(passage);
				ndlBrowser.setPassageSelectorModule(this.concordance.module);
			}
		}
	}

	@Override
	public void onClose() {
		super.onClose();

		Bible.close(this.concordance);
		Lexicon.close(this.lexicon);
		// Detail tabs opened from rows were given this tab's concordance and lexicon objects, so
		// they are closed together with the tab.
		ndlContent.closeTabs();
	}

	private void iniBrowser()
	{
		ndlBrowser.setListRowLayout(R.layout.passagetranslation_row);

		passagetranslationBrowserWordsCount = context.getString(R.string.passagetranslationBrowserWordsCount);

		ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener()
		{
			@Override
			public void onListItemClick(View v, Object listItem)
			{
                // row's data
                Verse verse = (Verse) listItem;
				// The detail tab receives this tab's open concordance and lexicon objects and the
				// verse position, and search is started right after it is added.
				PassageTranslationDetailTab tab = new PassageTranslationDetailTab(context, concordance, lexicon, verse.position);

				ndlContent.add(verse.titleShort, tab);
				tab.search();
			}

			@Override
			public View onListGetRowView(View v, Object listItemHolder, Object listItem)
			{
                TranslationViewHolder holder = (TranslationViewHolder) listItemHolder;
                Verse verse = (Verse) listItem;

                // Both lines use size 12 plus the user's font offset; the count line is hidden
                // when countWords is 0.
                setTextSizeWithOffset(holder.tvPassage, 12);
                holder.tvPassage.setText(verse.title);

                setTextSizeWithOffset(holder.tvCount, 12);
                holder.tvCount.setVisibility(verse.countWords != 0 ? View.VISIBLE : View.GONE);
                holder.tvCount.setText(verse.countWords + " " + passagetranslationBrowserWordsCount);

				return v;
			}

			@Override
			public void onSearchClick(View v, String query)
			{
				// store settings
				config.setSetting(SETT_WORDSCOUNT, cbWordsCount.isChecked());

				// if does not has passage translations
                if((concordance == null) || (lexicon == null))
                {
                    // The two checks are separate, so when both modules are missing, both download
                    // dialogs are offered.
                    if(concordance == null)
                        noBibleDlg();
                    if(lexicon == null)
                        noLexiconDlg();
                }
				else
					search(null, new PassageSearchTask());
			}

			@Override
			public void onListGetHolderView(View v)
			{
				// The holder is not stored here; the browser later passes it back as
				// listItemHolder to onListGetRowView.
				new TranslationViewHolder(v);
			}
		});

        // The concordance and lexicon selectors added here start empty; iniConcordances and
        // iniLexicons fill them.
        ndlBrowser.addAdvancedOptionPassageSelector(null, ndlBrowser.etSearchedText);
        ndlBrowser.addAdvancedOptionConcordances(null);
        ndlBrowser.addAdvancedOptionLexicons(null);

		// create and get words count checkbox
		cbWordsCount = ndlBrowser.addAdvancedOptionCheck(context.getString(R.string.passagetranslationBrowserAdvancedWordsCount), config.getSetting(SETT_WORDSCOUNT, true));

		// show advanced options
		ndlBrowser.toggleAdvancedOptions(true);
	}

    private void iniConcordances() {
        // Requests Bible modules with the translation flag false, passing "lxx" as an extra
        // argument; the result becomes the concordance selector's list.
        concordances = this.modules.getItemsByIsTranslation(Config.MODULE_TYPE_BIBLE, false, new String[] { "lxx" });

        // With nothing listed, the concordance is cleared and the download dialog offered, and the
        // selector is left as it was.
        if((concordances == null) || (concordances.size() <= 0)) {
            concordance = null;
            noBibleDlg();
        }
        else {
            // Without a concordance (none handed in) the first list item is opened; this also
            // runs again from refreshLayout, which keeps the current one.
            if (concordance == null)
                concordance = new Bible(concordances.get(0));

            SpinnerEx concordancesSelector = ndlBrowser.getConcordancesSelector();
            concordancesSelector.clear();
            for(int i = 0; i < concordances.size(); i++)
                concordancesSelector.add(concordances.get(i).title, concordances.get(i));
            // The selector shows the concordance in use, which may be the one handed in.
            concordancesSelector.setPositionByValue(concordance.module, (value, module) ->
                    ((bible.lexicon.modules.Module)value).isSameModuleAs((bible.lexicon.modules.Module)module));

            concordancesSelector.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {

                @Override
                public void onItemSelected(int position, Object value) {
                    // On each pick the old concordance is closed before the new one is opened.
                    // Lexicons are then reloaded for the new module's language, and the passage
                    // selector is pointed at it.
                    if((concordances != null) && (concordances.size() > 0)) {
                        Bible.close(concordance);

                        concordance = new Bible((bible.lexicon.modules.Module)value);

                        iniLexicons();

                        ndlBrowser.setPassageSelectorModule(concordance.module);
                    }
                }
            });

            ndlBrowser.setPassageSelectorModule(concordance.module);
        }
    }

    private void iniLexicons() {
        if(concordance != null) {
            // Only lexicons in the concordance module's language are offered, so changing the
            // concordance can empty this list and clear the lexicon.
            lexicons = this.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, this.concordance.module.language);

            if((lexicons == null) || (lexicons.size() <= 0)) {
                lexicon = null;
                noLexiconDlg();
            }
            else {
                // The previous lexicon is closed and the first match is always opened. A
                // concordance change or refreshLayout therefore resets the lexicon to the top of
                // the list.
                Lexicon.close(lexicon);
                lexicon = new Lexicon(lexicons.get(0));

                SpinnerEx lexiconsSelector = ndlBrowser.getLexiconsSelector();
                lexiconsSelector.clear();
                for(int i = 0; i < lexicons.size(); i++)
                    lexiconsSelector.add(lexicons.get(i).title, lexicons.get(i));

                lexiconsSelector.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position, Object value) {
                        if((lexicons != null) && (lexicons.size() > 0)) {
                            Lexicon.close(lexicon);
                            lexicon = new Lexicon((bible.lexicon.modules.Module)value);
                        }
                    }
                });
            }
        }
        else
            lexicon = null;
    }

    private void noBibleDlg() {
        DialogBoxes.question(context.getString(R.string.passagetranslationNoConcordancesDlgBoxTitle), context.getString(R.string.passagetranslationNoConcordancesDlgBoxText),
                new DialogBoxes.OnQuestionListener() {

                    @Override
                    public void onYesClick() {
                        // Yes opens the downloads tab filtered to the module identifiers in
                        // suitables and closes this tab; No leaves the tab open with no
                        // concordance.
                        MainActivity.hThis.tabDownloads.clearFilters();
                        MainActivity.hThis.tabDownloads.addFilterModules(suitables);
                        MainActivity.hThis.tabDownloads.select();

                        close();
                    }

                    @Override
                    public void onNoClick() {
                    }
                }, context);
    }

    private void noLexiconDlg() {
        DialogBoxes.question(context.getString(R.string.passagetranslationNoLexiconsDlgBoxTitle), context.getString(R.string.passagetranslationNoLexiconsDlgBoxText),
                new DialogBoxes.OnQuestionListener() {

                    @Override
                    public void onYesClick() {
                        // Same flow as noBibleDlg, but the downloads tab is filtered to lexicons.
                        MainActivity.hThis.tabDownloads.clearFilters();
                        MainActivity.hThis.tabDownloads.addFilterLexicons();
                        MainActivity.hThis.tabDownloads.select();

                        close();
                    }

                    @Override
                    public void onNoClick() {
                    }
                }, context);
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();

        // Reruns the whole setup on the live state. An open concordance is kept because
        // iniConcordances opens one only when none is set, while the lexicon is reopened as the
        // first match, and onTabAdded reapplies the stored passage.
        iniBrowser();
        iniConcordances();
        iniLexicons();
        onTabAdded();
    }

	@Override
	public TabBase.DataRememberTabSave getRememberTabData()
	{
		// An empty identifier is saved when no concordance is open; the passage is saved as its
		// store string.
		TabBase.DataRememberTabSave d = new TabBase.DataRememberTabSave();

		// tab type
		d.moduleType = Config.MODULE_TYPE_PASSAGE_TRANSLATION;

		// concordance module
		d.moduleIdentifier = (this.concordance != null) ? this.concordance.module.identifier : "";

		// the last searched phrase
		d.phrase = ndlBrowser.getSearchedText();

		// the last searched passage
		d.passage = ndlBrowser.getPassage().getStoreString(true);

		return d;
	}

	/**
	 * Passage translation search task
	 */
	private class PassageSearchTask extends NDLBrowserSearchTask
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args)
		{
			super.doInBackground(args);

			// Group and order clauses are added to the module's query before search runs, giving
			// one row per position in ascending order.
			concordance.module.db.addGroupBy("position");
			concordance.module.db.addOrderBy("position", "ASC");

			Cursor c = concordance.search(this.phrase, this.positionFrom, this.positionTo);
			concordance.module.db.log();

            if(c != null)
            {
                // count holds the number of grouped rows; when onCycleCheck returns false, the
                // method returns at once without setting result.
                count = c.getCount();

                boolean hasNext = true;
                do
                {
                    if(!onCycleCheck())
                        return null;

                    // wait until the previous item is published
                    if(!locked)
                    {
                        // locked is set before publishing, so no new Verse is built until it is
                        // cleared again. The cursor moves only inside this block, so each row
                        // yields exactly one item.
                        locked = true;
                        item = new Verse(c, concordance.module, cbWordsCount.isChecked());
                        publishProgress();
                        hasNext = c.moveToNext();
                    }

                } while(hasNext);

                // result only records whether a cursor came back; a null cursor marks the search
                // as failed.
                result = true;
                c.close();
            }
            else
                result = false;

            return null;
		}

		@Override
		protected void onPostExecute(String output)
		{
			super.onPostExecute(output);
		}
	}
}
