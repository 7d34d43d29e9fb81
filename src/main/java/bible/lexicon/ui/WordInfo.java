/*
 * Shows a bottom panel with lexicon details for one word of a module, looks the data up off the UI
 * thread, and offers sharing, bookmarking and lookup options for the result. A search call wraps
 * an id or a Word in a SearchItem, cancels any running lookup and starts a WordInfoSearchTask. The
 * task resolves the word from the module database, enriches it from the current lexicon, stores it
 * in item, and publishes it so setWord fills the views. The lexicon choice is remembered per
 * module in the config, and the click handlers all act on item, the last word the task produced.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

/**
 * Shows information about particular word from lexicon
 *
 */
public class WordInfo {

    protected Config config;
    /**
     * Module registry shared with the main activity; it is searched both when picking a default
     * lexicon and when filling the lexicon menu.
     */
    private final ModuleList modules;
    /**
     * Currently open lexicon, or null when none fits the module; the search task reads it from its
     * background thread.
     */
    private Lexicon lexicon;
    private Word clickedWord;
    protected Context context;
    protected LayoutInflater inflater;
    protected View content;

    private ProgressBar pbProgress;
    private TextView tvWord;
    private TextView tvWordSmall;
    private TextView tvWordUnaccented;
    private TextView tvTranslation;
    private TextView tvBase;
    private TextView tvBaseUnaccented;
    private TextView tvTransliteration;
    private TextView tvTransliterationBase;
    private TextView tvStrongs;
    private TextView tvOccurrences;
    private TextView tvMorphology;
    private View vMore;
    /**
     * Running lookup, kept so a new search, or close(), can cancel it before another one starts.
     */
    private WordInfoSearchTask task;
    private Module module;
    private WordOptions wordOptions;
    /**
     * Extra text size from the settings, in pixels; setTextSizeWithOffset converts it to sp and
     * adds it to every base size.
     */
    private int fontSizeOffset;
    /**
     * Last word the search task produced; every share, bookmark and word option acts on it, and it
     * stays null until a lookup yields a word.
     */
    private Word item;

    /**
     * Distinct ids handed to ContextMenu.add so the share menu's click handler can tell the four
     * entries apart in its switch.
     */
    private final int OPTION_SHARE_WORDINFO = 100;
    private final int OPTION_SHARE_VERSE = 200;
    private final int OPTION_SHARE_COPYVERSE = 300;
    private final int OPTION_SHARE_COPYWORD = 400;

    /**
     * Prefix of the per-module config key; the module identifier is appended, so each module keeps
     * its own lexicon choice.
     */
    private final String SETT_SELECTED_LEXICON = "settWordInfoSelectedLexicon";

    /**
     * The holder must be a ViewGroup, because the inflated panel is added to it by a cast; the
     * panel starts hidden until a search calls show().
     */
    public WordInfo(Context context, View wordInfoHolder, Module module) {

        this.context = context;
        //set layout
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the panel's layout params are set by hand further down
        // before it is attached.
        content = inflater.inflate(R.layout.wordinfo, null);

        //config
        this.config = MainActivity.hThis.config;

        this.module = module;

        task = null;

        //lexicon modules
        this.modules = MainActivity.hThis.modules;

        wordOptions = new WordOptions(module);

        // A non-numeric stored offset is logged and replaced by 0, so a bad setting never stops
        // the panel from being built.
        try {
            this.fontSizeOffset = Integer.valueOf(this.config.getSetting(Config.SETT_FONTSIZEOFFSET, Config.SETT_FONTSIZEOFFSET_DEF));
        } catch (NumberFormatException e) {
            Debug.exception(this, e, true, this.config.getSetting(Config.SETT_FONTSIZEOFFSET, Config.SETT_FONTSIZEOFFSET_DEF), true);
            this.fontSizeOffset = 0;
        }

        // bindLayout must run first, because iniLayout attaches listeners to the TextView fields
        // that it fills.
        bindLayout();
        iniLayout();

        // Null makes setLexicon choose the stored or the first fitting lexicon for the starting
        // module.
        setLexicon(null);

        //layout
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width and wrapped height, with a bottom-alignment rule, so the panel sits at the
        // foot of the holder.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, content.getId());
        content.setLayoutParams(layoutParams);
        ((ViewGroup) wordInfoHolder).addView(content);

        //do not show by default
        hide();

    } //WordInfo

    /**
     * Session close - free memory and tmp data
     */
    public void close() {
        // Stops a lookup that is still running, so it cannot write to the panel after the session
        // ends.
        if (task != null)
            task.cancel(true);

        // Releases the open lexicon; the field itself is not reset here.
        Lexicon.close(lexicon);
    } //WordInfo.close()

    /**
     * Caches the panel's child views once, so later updates do not look them up again.
     */
    private void bindLayout() {

        vMore = content.findViewById(R.id.idWordinfoMore);
        tvWord = (TextView) content.findViewById(R.id.idWordinfoWord);
        tvWordSmall = (TextView) content.findViewById(R.id.idWordinfoWordSmall);
        tvWordUnaccented = (TextView) content.findViewById(R.id.idWordinfoWordUnaccented);
        tvTranslation = (TextView) content.findViewById(R.id.idWordinfoTranslation);
        tvBase = (TextView) content.findViewById(R.id.idWordinfoBase);
        tvBaseUnaccented = (TextView) content.findViewById(R.id.idWordinfoWordBaseUnaccented);
        tvTransliteration = (TextView) content.findViewById(R.id.idWordinfoTransliteration);
        tvTransliterationBase = (TextView) content.findViewById(R.id.idWordinfoTransliterationBase);
        tvStrongs = (TextView) content.findViewById(R.id.idWordinfoStrongs);
        tvOccurrences = (TextView) content.findViewById(R.id.idWordinfoOccurrences);
        tvMorphology = (TextView) content.findViewById(R.id.idWordinfoMorphology);

        pbProgress = (ProgressBar) content.findViewById(R.id.idWordinfoProgress);

    } //WordInfo.bindLayout()

    /**
     * Wires each button and each word field; the word fields forward clicks to the on*Click
     * helpers, which pass item to wordOptions.
     */
    private void iniLayout() {

        // The background colour follows the night-mode flag at the moment the panel is built.
        content.setBackgroundResource(Config.isNightMode ? R.color.content_layout_bg_night_alpha : R.color.content_layout_bg_alpha);

        //close
        content.findViewById(R.id.idWordinfoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            } //onClick
        });

        //select lexicon
        ImageView ivSelectLexicon = ((ImageView) content.findViewById(R.id.idWordinfoSelectLexicon));
        ivSelectLexicon.setImageBitmap(Utils.changeDrawableColor(R.drawable.ic_action_library,R.color.hightlighted_text));
        ivSelectLexicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A modules menu used to switch the lexicon for the current module.
                ModulesMenu modulesMenu = new ModulesMenu(context, false, true, false);

                modulesMenu.setTitle(context.getString(R.string.wordinfoSelectLexicon));
                modulesMenu.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
                    @Override
                    public void onLoadData(ModulesMenu menu) {

                        ArrayList<Module> items;

                        // Modules with Strong's numbers that are neither Greek nor Hebrew get
                        // every lexicon that has Strong's; all other modules get lexicons of their
                        // own language, the same rule setLexicon uses.
                        if (module.hasStrongs && !module.isGreek && !module.isHebrew)
                            items = modules.getItemsByHasStrongs(Config.MODULE_TYPE_LEXICON);
                        else
                            items = modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language);

                        boolean setMark;

                        for (int i=0; i<items.size(); i++) {

                            Module item = items.get(i);

                            // The open lexicon wins; with none open, the stored choice is marked,
                            // and the "" default keeps the comparison working when nothing is
                            // stored.
                            if (lexicon != null)
                                setMark = lexicon.module.identifier.equals(item.identifier);
                            else
                                setMark = config.getSetting(SETT_SELECTED_LEXICON + module.identifier, "").equals(item.identifier);

                            menu.add(item);

                            if (setMark)
                                menu.setSelectedModule(item);

                        } //for

                    } //onLoadData
                });

                // Picking an entry closes the old lexicon, opens the new one, stores its
                // identifier under this module's key, and repeats the last search so the panel
                // shows the new lexicon's data.
                modulesMenu.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
                    @Override
                    public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData data, Module item, Object tag) {
                        Lexicon.close(lexicon);
                        lexicon = new Lexicon(item);
                        config.setSetting(SETT_SELECTED_LEXICON + module.identifier, lexicon.module.identifier);
                        refresh();
                    } //onClick
                });

                modulesMenu.show();

            } //onClick
        });

        //bookmark
        ImageView ivBookmark = ((ImageView) content.findViewById(R.id.idWordinfoBookmark));
        ivBookmark.setImageBitmap(Utils.changeDrawableColor(R.drawable.ic_action_bookmark, R.color.hightlighted_text));
        ivBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmarks the passage of the last shown word; does nothing until a search has
                // produced a word.
                if (item != null)
                    new BookmarksAddDialog(MainActivity.hThis, module, item.passage);
            }
        });

        //share
        ImageView ivShare = (ImageView) content.findViewById(R.id.idWordinfoShare);
        // Each toolbar icon is recoloured to the highlight colour before it is shown.
        ivShare.setImageBitmap(Utils.changeDrawableColor(R.drawable.ic_action_share, R.color.hightlighted_text));
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing to share until a search has produced a word.
                if (item == null)
                    return;

                ContextMenu menu = new ContextMenu(context);
                menu.setTitle(context.getString(R.string.wordinfoShare));
                menu.add(OPTION_SHARE_VERSE, context.getString(R.string.wordinfoShareVerse), null, false, false, MainActivity.hThis.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_share : R.drawable.ic_action_share_in), null);
                // The two word-level entries appear only for Greek or Hebrew modules; the verse
                // entries are always offered.
                if (module != null && (module.isGreek || module.isHebrew))
                    menu.add(OPTION_SHARE_WORDINFO, context.getString(R.string.wordinfoShareWord), null, false, false, MainActivity.hThis.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_share : R.drawable.ic_action_share_in), null);
                menu.add(OPTION_SHARE_COPYVERSE, context.getString(R.string.wordinfoShareCopyVerse), null, false, false, null, null);
                if (module != null && (module.isGreek || module.isHebrew))
                    menu.add(OPTION_SHARE_COPYWORD, context.getString(R.string.wordinfoShareCopyWord), null, false, false, null, null);

                menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
                    @Override
                    public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData data, Object tag) {

                        switch (id) {
                            case OPTION_SHARE_VERSE:
                                // Loads the verse text at the word's position and shares it behind
                                // the passage title.
                                Book.BookPassageContent content = Book.getPassageContent(module, item.position);
                                new ShareContext(MainActivity.hThis, item.getPassageTitle() + ": " + content.content);
                                break;

                            case OPTION_SHARE_WORDINFO:
                                new ShareContext(MainActivity.hThis, item.getWordInfoStr());
                                break;

                            case OPTION_SHARE_COPYVERSE:
                                // Copies the verse text followed by the short passage title in
                                // brackets.
                                Utils.text2Clipboard(Book.getPassageContent(module, item.position).content + " (" + item.getPassageTitleShort() + ")");
                                break;

                            case OPTION_SHARE_COPYWORD:
                                Utils.text2Clipboard(item.getWordInfoStr());
                                break;

                        } //switch

                    } //onClick
                });

                menu.show();

            } //onClick
        });

        //search
        ImageView ivSearch = (ImageView) content.findViewById(R.id.idWordinfoSearch);
        ivSearch.setImageBitmap(Utils.changeDrawableColor(R.drawable.ic_action_search, R.color.hightlighted_text));
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search icon does nothing until a lookup has produced a word.
                if (item != null)
                    wordOptions.show(item, true, true, true, true, false, false);
            } //onClick
        });

        // Each field opens the matching wordOptions view for item, or for morphology a dialog box.
        tvWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainWordClick();
            }
        });
        tvWordSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordAccentedClick();
            }
        });
        tvWordUnaccented.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordClick();
            }
        });
        tvBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordBaseAccentedClick();
            }
        });
        tvBaseUnaccented.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordBaseClick();
            }
        });
        tvTransliteration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordTransliterationClick();
            }
        });
        tvTransliterationBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransliterationBaseClick();
            }
        });
        tvStrongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordStrongClick();
            }
        });
        tvMorphology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWordMorphologyClick();
            }
        });

        // The progress bar keeps its space but stays invisible until a lookup starts.
        pbProgress.setVisibility(View.INVISIBLE);

    } //WordInfo.iniLayout()

    /**
     * A change is detected by reference; only a different module updates wordOptions and picks the
     * lexicon again.
     */
    public void setModule(Module module) {
        if (this.module != module) {
            this.module = module;
            wordOptions.setModule(module);
            setLexicon(null);
        } //if
    } //WordInfo.setModule()

    /**
     * Replaces the options helper used by every word click; any module it was built for is not
     * changed here.
     */
    public void setWordOptions(WordOptions wordOptions) {
        this.wordOptions = wordOptions;
    } //WordInfo.setWordOptions()

    /**
     * Sets the lexicon; null picks the stored or the first fitting one for the current module
     *
     * @param lexicon
     */
    public void setLexicon(Lexicon lexicon) {
        // With a null argument the choice comes from the module: the stored identifier first, and
        // the first fitting lexicon only when nothing is stored.
        if (lexicon == null) {
            if (module != null) {

                // The default is null, so an empty stored value still counts as a stored choice.
                String selectedModuleIdentifier = config.getSetting(SETT_SELECTED_LEXICON + module.identifier, null);

                // A stored identifier whose module is no longer listed leaves no lexicon at all
                // rather than falling back to the first fitting one.
                if (selectedModuleIdentifier != null) {
                    Module selectedModule = modules.getItemByIdentifier(selectedModuleIdentifier);
                    if (selectedModule != null)
                        this.lexicon = new Lexicon(selectedModule);
                    else
                        this.lexicon = null;
                } //if
                else {

                    ArrayList<Module> items;

                    // Same module filter as the lexicon menu, so the default is always one of the
                    // entries the menu would list.
                    if (module.hasStrongs && !module.isGreek && !module.isHebrew)
                        items = modules.getItemsByHasStrongs(Config.MODULE_TYPE_LEXICON);
                    else
                        items = modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language);

                    // First match becomes the default; an empty list leaves the lexicon null, and
                    // later lookups then show only the word.
                    if (!items.isEmpty())
                        this.lexicon = new Lexicon(items.get(0));
                    else
                        this.lexicon = null;

                } //else
            } //if
            else
                this.lexicon = null;
        } //if
        else
            this.lexicon = lexicon;
    } //WordInfo.setLexicon()

    /**
     * A non-null word fills every field; null means the lookup ran without a lexicon, and item's
     * accented form is shown alone.
     */
    public void setWord(Word word) {

        if (word != null) {

            // The detail block is shown again here, because the null branch hides it.
            vMore.setVisibility(View.VISIBLE);

            // The module's own typeface is applied only to fields holding original-language text;
            // transliteration and Strong's keep the default font.
            if (module.hFont != null) {
                tvWord.setTypeface(module.hFont);
                tvWordSmall.setTypeface(module.hFont);
                tvWordUnaccented.setTypeface(module.hFont);
                tvBase.setTypeface(module.hFont);
                tvBaseUnaccented.setTypeface(module.hFont);
            }

            // Base sizes are in sp: 18 for the main word, 14 for the translation, 13 for word
            // forms, and 12 for titles and details, each raised by the user offset.
            setTextSizeWithOffset((TextView) content.findViewById(R.id.idWordinfoWordSmallTitle), 12); //in sp
            setTextSizeWithOffset((TextView) content.findViewById(R.id.idWordinfoTransliterationTitle), 12); //in sp
            setTextSizeWithOffset((TextView) content.findViewById(R.id.idWordinfoStrongsTitle), 12); //in sp
            setTextSizeWithOffset((TextView) content.findViewById(R.id.idWordinfoOccurrencesTitle), 12); //in sp
            setTextSizeWithOffset((TextView) content.findViewById(R.id.idWordinfoMorphologyTitle), 12); //in sp

            setTextSizeWithOffset(tvTranslation, 14); //in sp
            setTextSizeWithOffset(tvWord, 18); //in sp
            setTextSizeWithOffset(tvWordSmall, 13); //in sp
            setTextSizeWithOffset(tvWordUnaccented, 13); //in sp
            setTextSizeWithOffset(tvBase, 13); //in sp
            setTextSizeWithOffset(tvBaseUnaccented, 13); //in sp
            setTextSizeWithOffset(tvTransliteration, 12); //in sp
            setTextSizeWithOffset(tvTransliterationBase, 12); //in sp
            setTextSizeWithOffset(tvStrongs, 12); //in sp
            setTextSizeWithOffset(tvOccurrences, 12); //in sp
            setTextSizeWithOffset(tvMorphology, 12); //in sp

            tvWord.setText(word.wordAccented);
            tvWordSmall.setText(word.wordAccented);
            tvWordUnaccented.setText(word.word);
            // The translation field shows toAccented as the search task parsed it, or "-" when no
            // lexicon entry matched.
            tvTranslation.setText(word.toAccented);
            tvBase.setText(word.wordbaseAccented);
            tvBaseUnaccented.setText(word.wordbase);
            tvTransliteration.setText(word.transliteration);
            tvTransliterationBase.setText(word.transliterationBase);
            tvStrongs.setText(word.getStrong());
            tvOccurrences.setText(word.getOccurrences());
            tvMorphology.setText(word.morphology);

        } // if
        else {

            // Without a lexicon only the main word remains, at 15 sp instead of 18, and the detail
            // block is removed from the layout.
            setTextSizeWithOffset(tvWord, 15); //in sp
            tvWord.setText(item.wordAccented);
            vMore.setVisibility(View.GONE);

        } //else

    } //WordInfo.setWord()

    public void show() {
        content.setVisibility(View.VISIBLE);
    } //WordInfo.show()

    public void hide() {
        content.setVisibility(View.GONE);
    } //WordInfo.hide()

    /**
     * Search word info by numeric id
     *
     * @param strong
     */
    public void search(int strong) {
        // Numeric ids are turned into strings, so both id searches reach the task in the same
        // form.
        SearchItem search = new SearchItem();
        search.id = String.valueOf(strong);
        _search(search);
    } //WordInfo.search()

    /**
     * Search word info id
     *
     * @param id
     */
    public void search(String id) {
        SearchItem search = new SearchItem();
        search.id = id;
        _search(search);
    } //WordInfo.search

    /**
     * A Word search skips the id lookup and goes straight to the lexicon lookup.
     */
    public void search(Word word) {
        SearchItem search = new SearchItem();
        search.word = word;
        _search(search);
    } //WordInfo.search()

    /**
     * Shared entry point for every search and for refresh.
     */
    private void _search(SearchItem search) {

        // Stored before the module check, so refresh can repeat the search after a module is set
        // later.
        lastSearchItem = search;

        //stop search task
        if (task != null) {
            // Only one lookup runs at a time; cancelling the old task keeps a slow earlier result
            // from overwriting a newer one.
            task.cancel(true);
            task = null;
        } //if

        // Without a module nothing can be looked up, and the panel stays hidden or unchanged.
        if (module == null)
            return;

        show();

        task = new WordInfoSearchTask();
        task.search = search;
        // Runs on the thread pool, so the lookup runs in parallel with other AsyncTasks and is not
        // queued behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    } //WordInfo._search()

    /**
     * Last search request; refresh reuses it after the lexicon changes.
     */
    private SearchItem lastSearchItem;

    /**
     * Refresh
     */
    public void refresh() {
        // Before any search this passes null, and the task then returns at once and only flashes
        // the progress bar.
        _search(lastSearchItem);
    } //WordInfo.refresh()

    /**
     * Same call as the search icon except for the fourth flag.
     */
    private void onMainWordClick() {
        wordOptions.show(item, true, true, true, false, false, false);
    } //WordInfo.onMainWordClick()

    private void onWordAccentedClick() {
        wordOptions.showWordAccented(item);
    } //WordInfo.onWordAccentedClick()

    private void onWordClick() {
        wordOptions.showWord(item);
    } //WordInfo.onWordClick()

    private void onWordBaseClick() {
        wordOptions.showWordbase(item);
    } //WordInfo.onWordBaseClick()

    private void onWordBaseAccentedClick() {
        wordOptions.showWordbaseAccented(item);
    } //WordInfo.onWordBaseAccentedClick()

    private void onWordTransliterationClick() {
        wordOptions.showTransliteration(item);
    } //WordInfo.onWordTransliterationClick()

    private void onTransliterationBaseClick() {
        wordOptions.showTransliterationBase(item);
    } //WordInfo.onTransliterationBaseClick()

    private void onWordStrongClick() {
        wordOptions.showStrong(item);
    } //WordInfo.onWordStrongClick()

    /**
     * Passes the stored morphology value and the string from getMorphologyString to the dialog
     * helper.
     */
    private void onWordMorphologyClick() {
        DialogBoxes.box(item.morphology, item.getMorphologyString(), context);
    } //WordInfo.onWordMorphologyClick()

    /**
     * Word or id to look up
     */
    private class SearchItem {

        /**
         * Exactly one of the two is set: id by the two id searches, word by the Word search.
         */
        public String id;
        public Word word;

        SearchItem() {
            word = null;
            id = null;
        } //SearchItem

    } //SearchItem

    /**
     * Lexicon search task
     */
    public class WordInfoSearchTask extends AsyncTask<String, String, String> {

        /**
         * Set by _search before execute; a null value makes the background step do nothing.
         */
        public SearchItem search;
        private Word word;
        /**
         * True only when a lexicon was open during the lookup, which tells onProgressUpdate
         * whether to show the full details.
         */
        private boolean result;

        public WordInfoSearchTask() {
            this.search = null;
            this.word = null;
        } //WordInfoSearchTask

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Reset on the UI thread before each run, so a result from an earlier run is never
            // reused.
            result = false;

            pbProgress.setVisibility(View.VISIBLE);

        } //onPreExecute

        @Override
        protected String doInBackground(String... params) {

            // Cancellation is checked only here; a cancel that arrives later still lets the lookup
            // finish.
            if (this.search == null || isCancelled())
                return null;

            if (module == null)
                return null;

            //fetch data
            word = search.word;

            // An id search loads the word from the module database, replacing search.word; if no
            // row is found the word stays null and nothing is shown.
            if (search.id != null) {

                // The module database is queried by its id column.
                Cursor cur = module.db.getItemById(search.id, "id", "data");

                if (cur != null) {
                    word = new Word(cur, module);
                    cur.close();
                } //if

            } //if

            // Only a resolved word reaches the lexicon lookup and the panel.
            if (word != null) {

                // Without a lexicon the word is still cleaned and stored in item, but result stays
                // false.
                if (lexicon != null) {

                    Cursor cur = null;

                    // Lookups run from most to least specific, each only if the previous found
                    // nothing: Strong's number when both modules have it, then base form, plain
                    // word, and accented word against the lexicon's `from` column.
                    if (module.hasStrongs && lexicon.module.hasStrongs)
                        cur =  lexicon.module.db.getItemById(word.strong, "`strong`", "data");

                    if (cur == null)
                        cur =  lexicon.module.db.getItemById(word.wordbase, "`from`", "data");

                    if (cur == null)
                        cur =  lexicon.module.db.getItemById(word.word, "`from`", "data");

                    if (cur == null)
                        cur =  lexicon.module.db.getItemById(word.wordAccented, "`from`", "data");

                    // A hit copies the translation, occurrence count and accented base form into
                    // the word, then closes the cursor.
                    if (cur != null) {
                        word.toAccented = DBHandler.getString(cur, "to_accented");
                        // The raw translation is run through parseTranslation with the lexicon
                        // module before it is displayed.
                        word.toAccented = word.parseTranslation(lexicon.module, word.toAccented);
                        word.occurrences = DBHandler.getInt(cur, "occurrences");
                        word.wordbaseAccented = DBHandler.getString(cur, "from_accented");
                        cur.close();
                    } //if
                    else {
                        // With no entry found the translation shows as "-" with 0 occurrences, but
                        // the word still counts as a result.
                        word.toAccented = "-";
                        word.occurrences = 0;
                    } //if

                    result = true;

                } //if

                // Applied whether or not a lexicon was open, before the word becomes item.
                word.clearInterpunction();

                // Written on the background thread before publishing, so item already holds the
                // word when setWord runs on the UI thread.
                item = word;

                // Moves the display to the UI thread through onProgressUpdate; the task publishes
                // at most once per run.
                publishProgress();

            } //if

            return null;

        } //doInBackground

        @Override
        protected void onProgressUpdate(String... progress) {
            // A true result shows the enriched word; otherwise setWord(null) shows only item's
            // accented form.
            setWord(result ? word : null);
        } //onProgressUpdate

        @Override
        protected void onPostExecute(String str) {
            // Runs after every lookup, found or not, so the spinner never stays on.
            pbProgress.setVisibility(View.INVISIBLE);
        } //onPostExecute

    } //WordInfoSearchTask

    private void setTextSizeWithOffset(TextView tv, float size) {
        // The stored offset is in pixels and is converted to sp before being added, so a zero
        // offset leaves every base size unchanged.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + Utils.px2sp((float) this.fontSizeOffset));
    }

} //WordInfo
