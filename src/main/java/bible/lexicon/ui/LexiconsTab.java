/*
 * Searches the lexicon modules that getItemsByType returns for the "greek" and "hebrew" filters,
 * shows matching words in a browser list, and opens a detail tab for a tapped word. The
 * constructor wraps each of those modules in a Lexicon and sets up the browser. A phrase given at
 * construction is searched once the tab is added, and if that first search lists exactly one word,
 * its detail tab opens by itself. Searching runs in a background task that hands rows to the list
 * one at a time. Closing the tab clears the lexicons and closes the detail tabs held in
 * ndlContent.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class LexiconsTab extends NDLWindow {
    private final ModuleList modules;
    private final ArrayList<Lexicon> lexicons;
    private CheckBox cbExactPhrase;
    /**
     * Phrase given at construction; when null, the tab opens with an empty list and no search.
     */
    private final String iniPhrase;
    /**
     * Set when the initial phrase search starts. onPostExecute opens a lone result directly only
     * while this is true, and clears it after doing so.
     */
    private boolean isFastSearch = false;

    public LexiconsTab(Context context, ModuleList modules) {
        this(context, modules, null);
    }

    public LexiconsTab(Context context, ModuleList modules, String phrase) {
        super(context);
        this.modules = modules;

        lexicons = new ArrayList<>();
        ArrayList<Module> lexiconModules = modules.getItemsByType(Config.MODULE_TYPE_LEXICON, new String[]{"greek", "hebrew"});
        for (int i = 0; i < lexiconModules.size(); i++) {
            Module module = lexiconModules.get(i);
            lexicons.add(new Lexicon(module));
        }

        iniBrowser();
        // Only stored here; the search itself waits for onTabAdded.
        iniPhrase = phrase;
    }

    @Override
    public void onTabAdded() {
        super.onTabAdded();
        if (iniPhrase != null) {
            isFastSearch = true;
            setTabSubtitle(iniPhrase);
            ndlBrowser.setSearchedText(iniPhrase);
            search(iniPhrase, new LexiconSearchTask());
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        Lexicon.clear(lexicons);
        ndlContent.closeTabs();
    }

    private void iniBrowser() {
        ndlBrowser.setListRowLayout(R.layout.lexicons_row);
        ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener() {
            @Override
            public void onListItemClick(View v, Object item) {
                Word word = (Word) item;
                // The detail tab gets a fresh Lexicon built from the word's module rather than one
                // of the instances in lexicons.
                LexiconDetailTab tab = new LexiconDetailTab(context, new Lexicon(word.module), word);
                ndlContent.add(word.fromAccented, tab, word.module.hFont);
                tab.setTabSubtitle(word.module.titleShort);
            }

            @Override
            public View onListGetRowView(final View view, Object holderTag, Object item) {
                LexiconViewHolder holder = (LexiconViewHolder) holderTag;
                final Word word = (Word) item;

                // Colour and sizes are set on every bind because row views and their holders are
                // reused across items.
                holder.tvFrom.setTextColor(Utils.getTextColorOfMode());
                if (word.module.hFont != null)
                    holder.tvFrom.setTypeface(word.module.hFont);
                // 15, 12 and 10 are base sizes that setTextSizeWithOffset adjusts.
                setTextSizeWithOffset(holder.tvFrom, 15);
                holder.tvFrom.setText(word.fromAccented);

                setTextSizeWithOffset(holder.tvTo, 12);
                holder.tvTo.setText(word.parseTranslation(word.toAccented));

                setTextSizeWithOffset(holder.tvOccurrences, 10);
                holder.tvOccurrences.setText(word.getOccurrences());

                setTextSizeWithOffset(holder.tvStrong, 10);
                holder.tvStrong.setText(word.getStrong());

                setTextSizeWithOffset(holder.tvModule, 10);
                holder.tvModule.setText(word.module.titleShort);

                return view;
            }

            @Override
            public void onSearchClick(View v, String phrase) {
                search(phrase, new LexiconSearchTask());
            }

            @Override
            public void onListGetHolderView(View view) {
                // The object is not kept here; it is read back as holderTag in onListGetRowView,
                // which casts it to LexiconViewHolder.
                new LexiconViewHolder(view);
            }
        });

        ndlBrowser.addAdvancedOptionHistory();
        // The exact-phrase box starts from the LexiconTab.SETT_EXACTPHRASE setting, defaulting to
        // checked.
        cbExactPhrase = ndlBrowser.addAdvancedOptionCheck(
                context.getString(R.string.concordanceBrowserAdvancedExactPhrase),
                config.getSetting(LexiconTab.SETT_EXACTPHRASE, true));
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();
        // Runs iniBrowser again after the base layout refresh, so the listener, row layout and
        // advanced options are applied again.
        iniBrowser();
    }

    @Override
    public TabBase.DataRememberTabSave getRememberTabData() {
        TabBase.DataRememberTabSave ret = new TabBase.DataRememberTabSave();
        // The plural lexicons type is saved with the searched phrase and the browser history.
        ret.moduleType = Config.MODULE_TYPE_LEXICONS;
        ret.phrase = ndlBrowser.getSearchedText();
        ret.history = ndlBrowser.getHistory();
        return ret;
    }

    private class LexiconViewHolder extends NDLBrowser.BrowserListViewHolder {
        public TextView tvFrom, tvTo, tvOccurrences, tvStrong, tvModule;

        public LexiconViewHolder(View view) {
            // Qualified superclass constructor call, needed because BrowserListViewHolder is an
            // inner class of the ndlBrowser instance.
            ndlBrowser.super(view);
        }

        @Override
        public void ini(View view) {
            tvFrom = (TextView) view.findViewById(R.id.idTabLexiconRowFrom);
            tvTo = (TextView) view.findViewById(R.id.idTabLexiconRowTo);
            tvOccurrences = (TextView) view.findViewById(R.id.idTabLexiconRowOccurrences);
            tvStrong = (TextView) view.findViewById(R.id.idTabLexiconRowStrong);
            tvModule = (TextView) view.findViewById(R.id.idTabLexiconRowModule);
            // The row's TextViews are looked up first, then the base class runs its own ini.
            super.ini(view);
        }
    }

    private class LexiconSearchTask extends NDLBrowserSearchTask {
        @Override
        protected String doInBackground(String... params) {
            super.doInBackground(params);
            Lexicon.SearchSettings settings = new Lexicon.SearchSettings();
            // The checkbox is read once per search, so toggling it mid-search has no effect until
            // the next search.
            settings.bExactPhrase = cbExactPhrase.isChecked();
            for (int i = 0; i < lexicons.size(); i++) {
                Lexicon lexicon = lexicons.get(i);
                Cursor cursor = lexicon.search(phrase, settings);
                lexicon.module.db.log();
                if (cursor != null) {
                    // The total grows with each lexicon's row count before that lexicon's rows are
                    // delivered.
                    count += cursor.getCount();
                    boolean hasNext = true;
                    do {
                        if (!onCycleCheck())
                            return null;
                        // advance only once the previous item has been taken over by the UI
                        if (!locked) {
                            // While locked is still set, the loop only keeps calling onCycleCheck,
                            // and the cursor does not move until the previous item has been
                            // consumed.
                            locked = true;
                            item = new Word(cursor, lexicon.module);
                            publishProgress();
                            hasNext = cursor.moveToNext();
                        }
                    } while (hasNext);
                    cursor.close();
                    // True as soon as any lexicon returned a cursor, even one with no rows.
                    result = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // With an initial phrase, one listed word opens its detail tab here. Two or more words
            // stay in the list, and isFastSearch stays true.
            if (result && ndlBrowser.lvAdapter.getCount() == 1 && isFastSearch) {
                Word item = (Word) this.item;
                // When the adapter holds a single row, the last published item is that row's Word.
                ndlContent.add(item.fromAccented, new LexiconDetailTab(context, new Lexicon(item.module), item), item.module.hFont);
                isFastSearch = false;
            }
            super.onPostExecute(s);
        }
    }
}
