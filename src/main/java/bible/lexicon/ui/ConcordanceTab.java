/*
 * Shows a concordance for one Bible module: a browser list whose rows are built by a background
 * search and whose clicks open a detail tab for the chosen verse. Each database row becomes a
 * ConcordanceItem holding a Verse, a Word and the searched phrase, handed to the list one at a
 * time through the locked flag and publishProgress. The more-menu lets the user choose which Bible
 * modules take part, export the listed results, or run an extended export that adds the same
 * position's text from each chosen module. Exact-phrase, verse-text and per-module choices are
 * kept in config, and onTabAdded applies the starting phrase and passage after construction.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Export;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Verse;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class ConcordanceTab extends NDLWindow {
    /**
     * The searched module; onClose passes it to Bible.close, so nothing here should use it after
     * the tab closes.
     */
    private final Bible bible;
    private ContextMenu menuBooks;
    private CheckBox cbExactPhrase;
    private CheckBox cbVerseText;
    /**
     * These three are read only in onTabAdded; the constructor sets iniPhrase and iniPassage after
     * the ini* calls, so those setup methods must not read them.
     */
    private final Book.BookPassage iniPassage;
    private final String iniPhrase;
    private final boolean force;

    /**
     * With initForce true the search starts as soon as the tab is added and the phrase is not put
     * into the search box; with false the phrase is only filled in and the user starts the search.
     */
    public ConcordanceTab(Context context, Bible initBible, String initPhrase, Book.BookPassage initPassage, boolean initForce) {
        super(context);
        bible = initBible;
        menuBooks = null;
        force = initForce;
        iniBrowser();
        iniContent();
        iniBookList();
        iniPhrase = initPhrase;
        iniPassage = initPassage;
    }

    /**
     * The shorter constructors chain down with null passage, null phrase and force false as
     * defaults.
     */
    public ConcordanceTab(Context context, Bible initBible, String initPhrase, Book.BookPassage initPassage) {
        this(context, initBible, initPhrase, initPassage, false);
    }

    public ConcordanceTab(Context context, Bible initBible, String initPhrase) {
        this(context, initBible, initPhrase, null);
    }

    public ConcordanceTab(Context context, Bible initBible) {
        this(context, initBible, null);
    }

    /**
     * The subtitle shows the phrase in both modes; for example phrase "love" with force false
     * gives a subtitle and a filled search box but no search.
     */
    @Override
    public void onTabAdded() {
        super.onTabAdded();
        if (iniPhrase != null) {
            setTabSubtitle(iniPhrase);
        }
        if (iniPhrase != null && !force) {
            ndlBrowser.setSearchedText(iniPhrase);
        }
        if (iniPassage != null) {
            ndlBrowser.setPassage(iniPassage);
        }
        if (force) {
            search(iniPhrase, new ConcordanceSearchTask());
        }
    }

    /**
     * Closes the module and any detail tabs opened from list clicks.
     */
    @Override
    public void onClose() {
        super.onClose();
        Bible.close(bible);
        ndlContent.closeTabs();
    }

    /**
     * Settings keys; the exact-phrase and verse-text checkboxes both default to checked when no
     * value is stored.
     */
    public static final String SETT_EXACTPHRASE = "settConcordanceSearchExactPhrase";
    /**
     * The per-module keys in this class are this prefix followed by module.identifier.
     */
    public static final String SETT_USEBOOK = "settConcordanceUseBook";
    public static final String SETT_VERSETEXT = "settConcordanceSearchVerseText";

    /**
     * Also called by refreshLayout, so on each refresh the listener is set again, the advanced
     * options are added again and both checkbox fields are replaced.
     */
    private void iniBrowser() {
        ndlBrowser.setListRowLayout(R.layout.concordance_row);
        ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener() {
            @Override
            public void onListGetHolderView(View view) {
                // The holder is created only for its constructor's effect on the view; the object
                // is not kept here.
                new ConcordanceViewHolder(view);
            }

            @Override
            public void onListItemClick(View view, Object object) {
                ConcordanceItem item = (ConcordanceItem)object;
                ndlContent.add(item.verse.titleShort, new ConcordanceDetailTab(
                        context, bible, item));
            }

            @Override
            public View onListGetRowView(View view, Object objectHolder, Object objectItem) {
                ConcordanceViewHolder holder = (ConcordanceViewHolder)objectHolder;
                ConcordanceItem item = (ConcordanceItem)objectItem;
                Verse verse = item.verse;
                // Sizes go through setTextSizeWithOffset, so 14, 13, 15 and 12 are base sizes
                // before that offset is applied.
                setTextSizeWithOffset(holder.tvPassage, 14);
                holder.tvPassage.setText(verse.titleShort);
                if (bible.module.hFont != null) {
                    holder.tvText.setTypeface(bible.module.hFont);
                }
                // Text, colour and count are set only for verses with content; Greek or Hebrew
                // modules get base size 15 instead of 13, and a count of 0 shows "-" while 3 shows
                // "3".
                if (verse.content != null) {
                    holder.tvText.setTextColor(Utils.getTextColorOfMode());
                    float fontSize = 13;
                    if (verse.module.isGreek || verse.module.isHebrew)
                        fontSize = 15;
                    setTextSizeWithOffset(holder.tvText, fontSize);
                    holder.tvText.setText(Html.fromHtml(verse.content), TextView.BufferType.SPANNABLE);
                    setTextSizeWithOffset(holder.tvOccurrences, 12);
                    holder.tvOccurrences.setText((verse.occurrences == 0 ? "-" : "" + verse.occurrences));
                }
                return view;
            }

            @Override
            public void onSearchClick(View view, String searchText) {
                // The checkbox states are stored before searching so they become the defaults next
                // time the tab is built.
                config.setSetting(SETT_EXACTPHRASE, cbExactPhrase.isChecked());
                config.setSetting(SETT_VERSETEXT, cbVerseText.isChecked());
                search(searchText, new ConcordanceSearchTask());
            }
        });

        ndlBrowser.addAdvancedOptionHistory();
        ndlBrowser.addAdvancedOptionPassageSelector(bible.module);
        cbExactPhrase = ndlBrowser.addAdvancedOptionCheck(
                context.getString(R.string.concordanceBrowserAdvancedExactPhrase),
                config.getSetting(SETT_EXACTPHRASE, true));
        cbVerseText = ndlBrowser.addAdvancedOptionCheck(
                context.getString(R.string.concordanceBrowserAdvancedVerseText),
                config.getSetting(SETT_VERSETEXT, true));
    }

    private void iniContent() {
        int menuId = 1;
        // The ids 1, 2 and 3 come from this order and must match the cases in onMoreItemClick
        // below.
        ndlContent.addMoreItem(menuId++, context.getString(R.string.concordanceMenuSelectConcordances), null);
        ndlContent.addMoreItem(menuId++, context.getString(R.string.concordanceMenuExport), null);
        ndlContent.addMoreItem(menuId++, context.getString(R.string.concordanceMenuExportExtended), null);

        ndlContent.setOnMoreItemListener(new NDLContent.OnMoreItemListener() {
            @Override
            public void onMoreItemClick(ContextMenu contextMenu, int itemId, ContextMenu.ContextMenuData data, Object object) {
                switch (itemId) {
                    case 1: menuBooks.show(); break;
                    case 2: export(); break;
                    // The extended export runs on the shared thread pool with no arguments, since
                    // it reads everything it needs from the list and this tab.
                    case 3: new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); break;
                }
            }
        });
    }

    /**
     * Initialize book list for concordance
     */
    private void iniBookList() {
        // Item ids start at 1, and each item is checked from its module's SETT_USEBOOK key, which
        // defaults to true, so a new module takes part until it is switched off.
        menuBooks = new ContextMenu(context, true);
        menuBooks.setTitle(context.getString(R.string.concordanceMenuSelectConcordances));
        ArrayList<Module> modules = MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE);
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            menuBooks.add(i+1, module.title + " (" + module.titleShort + ")", module,
                    config.getSetting(SETT_USEBOOK + module.identifier,true));
        }

        ContextMenu.OnSelectedListener onSelected = new ContextMenu.OnSelectedListener() {
            @Override
            public void onSelect(ContextMenu menu, ArrayList<Object> itemsUnselected, ArrayList<Object> itemsSelected) {
                for (int i = 0; i < itemsUnselected.size(); i++) {
                    Module module = (Module)itemsUnselected.get(i);
                    config.setSetting(SETT_USEBOOK + module.identifier, false);
                }
                for (int i = 0; i < itemsSelected.size(); i++) {
                    Module module = (Module)itemsSelected.get(i);
                    config.setSetting(SETT_USEBOOK + module.identifier, true);
                }
            }
        };
        menuBooks.setOnSelectedListener(onSelected);
        // Kept hidden until more-menu item 1 shows it.
        menuBooks.hide();
    }

    /**
     * Spaces in the passage become &nbsp; so "Gen 1:1" stays on one line in the HTML, and a count
     * of 4 is written as "4x". An empty passage title falls back to the generic passage text in
     * the subtitle.
     */
    private void export() {
        Export exporter = new Export();
        if (bible.module.hFont != null) {
            exporter.setFont(bible.module.font);
        }
        ArrayList<Object> items = ndlBrowser.getItems();
        ConcordanceItem item;
        ArrayList row;
        for (int i = 0; i < items.size(); i++) {
            item = (ConcordanceItem)items.get(i);
            row = exporter.getRow();
            exporter.addValue(row, "passage", item.verse.titleShort.replace(" ", "&nbsp;"));
            exporter.addValue(row, "word", item.verse.content);
            exporter.addValue(row, "occurrences", item.verse.occurrences + "x");
            exporter.addRow(row);
        }
        Book.BookPassage passage = ndlBrowser.getPassage();
        exporter.show(context.getString(R.string.concordanceExportSubtitle)
                .replace("{phrase}", ndlBrowser.getSearchedText())
                .replace("{passage}", passage.getPassageTitle().length() > 0 ? passage.getPassageTitle() :
                        context.getString(R.string.concordanceExportSubtitlePassage)));
    }

    @Override
    protected void refreshLayout() {
        // Only the browser and more-menu are rebuilt; the module selection menu from iniBookList
        // is kept.
        super.refreshLayout();
        iniBrowser();
        iniContent();
    }

    @Override
    public TabBase.DataRememberTabSave getRememberTabData() {
        // Stores enough to rebuild the tab: module identifier, current phrase, passage in its
        // store form and the browser history.
        TabBase.DataRememberTabSave result = new TabBase.DataRememberTabSave();
        result.moduleType = Config.MODULE_TYPE_CONCORDANCE;
        result.moduleIdentifier = bible.module.identifier;
        result.phrase = ndlBrowser.getSearchedText();
        result.passage = ndlBrowser.getPassage().getStoreString(true);
        result.history = ndlBrowser.getHistory();
        return result;
    }

    private class ConcordanceViewHolder extends NDLBrowser.BrowserListViewHolder {
        public TextView tvPassage;
        public TextView tvText;
        public TextView tvOccurrences;

        public ConcordanceViewHolder(View view) {
            ndlBrowser.super(view);
        }

        @Override
        public void ini(View view) {
            tvPassage = (TextView) view.findViewById(R.id.idTabConcordanceRowPassage);
            tvText = (TextView) view.findViewById(R.id.idTabConcordanceRowPassageText);
            tvOccurrences = (TextView) view.findViewById(R.id.idTabConcordanceRowTextOccurrence);
            super.ini(view);
        }
    }

    /**
     * Runs on a background thread and hands each result to the list through the base task's item,
     * count and result fields.
     */
    private class ConcordanceSearchTask extends NDLWindow.NDLBrowserSearchTask {
        @Override
        protected String doInBackground(String... params) {
            super.doInBackground(params);
            Bible.SearchSettings settings = new Bible.SearchSettings();
            settings.bExactPhrase = cbExactPhrase.isChecked();
            settings.bVerseText = cbVerseText.isChecked();

            // Grouping and ordering by position are set on the module database before
            // bible.search, giving one row per position in ascending order.
            bible.module.db.addGroupBy("position");
            bible.module.db.addOrderBy("position", "ASC");
            Cursor dbData = bible.search(phrase, positionFrom, positionTo, settings);
            bible.module.db.log();
            if (dbData != null) {
                // count is the total rows before any item is shown.
                count = dbData.getCount();
                boolean blnNext = true;
                while (blnNext) {
                    // When onCycleCheck returns false the task stops at once and result stays
                    // unset.
                    if (!onCycleCheck()) {
                        return null;
                    }
                    // A new item is built only while locked is false; after publishProgress the
                    // loop waits, calling onCycleCheck, until locked is reset outside this method.
                    // The row under the cursor is read before moveToNext, so the first item comes
                    // from wherever bible.search leaves the cursor.
                    if (!locked) {
                        locked = true;
                        ConcordanceItem item = new ConcordanceItem();
                        item.verse = new Verse(dbData, bible.module, settings.bVerseText, phrase);
                        item.word = new Word(dbData, bible.module);
                        item.phrase = phrase;
                        this.item = item;
                        publishProgress();
                        blnNext = dbData.moveToNext();
                    }
                }
                dbData.close();

                // result becomes true only when the search returned a cursor, even if it had no
                // rows.
                result = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
        }
    }

    /**
     * onPreExecute shows a loading dialog on the UI thread, doInBackground builds the rows, and
     * onPostExecute shows the export and hides the dialog.
     */
    public class ExportTask extends AsyncTask<String, String, String> {
        private Export export;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            export = new Export();
            DialogBoxes.loadingShow(MainActivity.hThis.getString(R.string.loading));
        }

        @Override
        protected String doInBackground(String... strings) {
            if (bible.module.hFont != null) {
                export.setFont(bible.module.font);
            }
            ArrayList<Object> items = ndlBrowser.getItems();
            ConcordanceItem item;
            // Candidate modules for the side-by-side text; each one is used only if it is not the
            // current module and its SETT_USEBOOK key is true, with true as default.
            ArrayList modules = MainActivity.hThis.modules.getItemsByTestament(Config.MODULE_TYPE_BIBLE, bible.module);
            for (int i = 0; i < items.size(); i++) {
                item = (ConcordanceItem)items.get(i);
                ArrayList row = export.getRow();
                export.addValue(row, "passage", item.verse.titleShort.replace(" ", "&nbsp;"));
                // Each row's text starts with the current module, for example "ABC<br />verse",
                // and each further module adds "<br /><br />XYZ<br />its verse".
                String text = item.verse.module.titleShort + "<br />" + item.verse.content;
                for (int t = 0; t < modules.size(); t++) {
                    Module module = (Module)modules.get(t);
                    if (!module.isSameModuleAs(bible.module)) {
                        String settKey = SETT_USEBOOK + module.identifier;
                        if (config.getSetting(settKey, true)) {
                            // The other module is looked up by the same position value, so verses
                            // line up by position number; a null cursor just skips that module.
                            Cursor c = module.db.getItemById(item.verse.position, "position", "data");
                            module.db.log();
                            if (c != null) {
                                Verse verse = new Verse(c, module, true, item.phrase);
                                text += "<br /><br />" + verse.module.titleShort
                                        + "<br />" + verse.content;
                                c.close();
                            }
                        }
                    }
                }
                export.addValue(row, "word", text);
                export.addValue(row, "occurrences", item.verse.occurrences + "x");
                export.addRow(row);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            Book.BookPassage passage = ndlBrowser.getPassage();
            export.show(context.getString(R.string.concordanceExportSubtitle)
                    .replace("{phrase}", ndlBrowser.getSearchedText())
                    .replace("{passage}", passage.getPassageTitle().length() > 0 ? passage.getPassageTitle() :
                            context.getString(R.string.concordanceExportSubtitlePassage)));
            DialogBoxes.loadingHide();
        }
    }

    /**
     * One list row: the matched verse, its word data and the phrase that found it, which the
     * extended export reuses for each extra module's verse.
     */
    public class ConcordanceItem {
        public Verse verse;
        public Word word;
        public String phrase;
    }
}
