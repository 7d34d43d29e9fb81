/*
 * Shows a tab with the details of one concordance hit: the selected word's forms in a header and,
 * in a list, the same verse as rendered by the source Bible and by other Bible modules of the same
 * testament. The constructor fills the header, puts the hit's own verse first in the list, then
 * starts one background TextSearchTask for each extra module enabled in settings. Each task reads
 * that module's rows at the hit's verse position and hands the verses to the UI thread, which
 * appends them to the adapter. The progress bar is shown before the tasks start and hidden when
 * the last task removes itself, or at once if none were started.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Verse;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class ConcordanceDetailTab extends TabBase {
    /**
     * The concordance hit shown here; its word feeds the header and its verse position drives
     * every module lookup.
     */
    private final ConcordanceTab.ConcordanceItem item;
    private final Bible sourceBible;
    /**
     * Bound to the source module, so word details open against the Bible the hit came from.
     */
    protected WordOptions wordOptions;
    private ListView lvTexts;
    private TextsAdapter lvAdapter;
    /**
     * Prefix of per-module boolean settings; the module identifier is appended to it to form the
     * key read in iniTexts.
     */
    private final String SETT_USEBOOK = "settConcordanceUseBook";

    public ConcordanceDetailTab(Context context, Bible bible, ConcordanceTab.ConcordanceItem item) {
        super(context, R.layout.concordance_detail);

        this.sourceBible = bible;
        this.item = item;
        this.wordOptions = new WordOptions();
        wordOptions.setModule(bible.module);
        // Runs before iniForms, so the header fields show the word after this change; it alters
        // the word object held by the passed-in item.
        item.word.clearInterpunction(); //clear interpunction

        // iniList must run before addNativeText and iniTexts, since both add to the adapter it
        // creates.
        iniList();
        iniForms();

        // Shown before any task starts, so a task that finishes quickly can still hide it
        // afterwards.
        toggleLoading(true);
        addNativeText();
        iniTexts();
        // With no other module to load, no task will hide the progress bar.
        if (isTasksEmpty()) toggleLoading(false);
    }

    @Override
    protected void iniBackgroundColor() {
        // Do nothing on purpose (override default behaviour)
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /**
     * Fills the six header fields from the hit's word and wires each one to its own detail action.
     * Each view carries the word as its tag, so the listeners read it back from the view rather
     * than from the field. Sizes go through setTextSizeWithOffset, with the accented word largest
     * at 18 and the rest at 10 or 11.
     */
    private void iniForms() {
        TextView word = (TextView) content.findViewById(R.id.idTabConcordanceDetailWord);
        TextView wordbase = (TextView) content.findViewById(R.id.idTabConcordanceDetailBase);
        TextView wordtransliterationbase = (TextView) content.findViewById(R.id.idTabConcordanceDetailTransliterationBase);
        TextView wordstrong = (TextView) content.findViewById(R.id.idTabConcordanceDetailStrong);
        TextView wordtransliteration = (TextView) content.findViewById(R.id.idTabConcordanceDetailTransliteration);
        TextView wordmorphology = (TextView) content.findViewById(R.id.idTabConcordanceDetailMorphology);

        // Only the main word takes the module's font; the other fields keep the default typeface.
        if (this.sourceBible.module.hFont != null) {
            word.setTypeface(this.sourceBible.module.hFont);
        }

        word.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(word, 18.0f);

        setTextSizeWithOffset(wordbase, 11.0f);
        setTextSizeWithOffset(wordtransliterationbase, 10.0f);
        setTextSizeWithOffset(wordtransliteration, 10.0f);
        setTextSizeWithOffset(wordstrong, 10.0f);
        setTextSizeWithOffset(wordmorphology, 10.0f);

        word.setText(this.item.word.wordAccented);
        wordbase.setText(this.item.word.wordbase);
        wordtransliterationbase.setText(this.item.word.transliterationBase);
        wordtransliteration.setText(this.item.word.transliteration);
        wordstrong.setText(this.item.word.getStrong());
        wordmorphology.setText(this.item.word.morphology);

        word.setTag(this.item.word);
        word.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordClick((Word) view.getTag());
            }
        });

        wordbase.setTag(this.item.word);
        wordbase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordBaseClick((Word) view.getTag());
            }
        });

        wordtransliterationbase.setTag(this.item.word);
        wordtransliterationbase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordTransliterationBaseClick((Word) view.getTag());
            }
        });

        wordstrong.setTag(this.item.word);
        wordstrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordStrongClick((Word) view.getTag());
            }
        });

        wordtransliteration.setTag(this.item.word);
        wordtransliteration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordTransliterationClick((Word) view.getTag());
            }
        });

        wordmorphology.setTag(this.item.word);
        wordmorphology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWordMorphologyClick((Word) view.getTag());
            }
        });
    }

    private void iniList() {
        lvTexts = (ListView) content.findViewById(R.id.idTabConcordanceDetailTextsList);
        // A tap on any row, including the first native one, opens the module menu for the verse at
        // that position.
        lvTexts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Verse verse = lvAdapter.getItem(position);
                onModuleTitleClick(verse.module);
            }
        });
        // The list starts empty; the constructor then adds the native verse as row 0 before any
        // task appends.
        lvAdapter = new TextsAdapter(((Activity) context), new ArrayList<Verse>());
        lvTexts.setAdapter(lvAdapter);
    }

    private void iniTexts() {
        // Candidates are the Bible modules that getItemsByTestament matches to the source module's
        // testament.
        ArrayList<Module> modulesOfTestament = MainActivity.hThis.modules.getItemsByTestament(Config.MODULE_TYPE_BIBLE, this.sourceBible.module);
        for (int i=0; i<modulesOfTestament.size(); i++) {
            Module m = modulesOfTestament.get(i);

            // The source module is skipped because its verse is already row 0. Every other module
            // is included unless its setting, keyed by prefix plus identifier, was turned off,
            // since the default is true.
            if (!m.isSameModuleAs(this.sourceBible.module) && this.config.getSetting(SETT_USEBOOK + m.identifier, true)) {
                addText(m);
            }
        }
    }

    private void addNativeText() {
        this.lvAdapter.add(this.item.verse);
    }

    /**
     * Registers the task before running it, so isTasksEmpty stays false until the task's
     * onPostExecute removes it. The thread pool executor lets several modules load in parallel
     * rather than one after another.
     */
    private void addText(Module module) {
        TextSearchTask task = new TextSearchTask();
        task.module = module;
        addTask(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onWordClick(Word word) {
        this.wordOptions.show(word, true, true, true, false, true);
    }

    private void onWordBaseClick(Word word) {
        this.wordOptions.showWordbase(word);
    }

    private void onWordStrongClick(Word word) {
        this.wordOptions.showStrong(word);
    }

    private void onWordTransliterationBaseClick(Word word) {
        this.wordOptions.showTransliterationBase(word);
    }

    private void onWordTransliterationClick(Word word) {
        this.wordOptions.showTransliteration(word);
    }

    private void onWordMorphologyClick(Word word) {
        DialogBoxes.box(word.morphology, word.getMorphologyString(), context);
    }

    /**
     * Builds a two-entry menu for the tapped module: entry 1 opens the passage in a standalone tab
     * of that Bible, and entry 2 opens it in the Bible reader. The {item} placeholder in both
     * strings becomes the hit's passage title, and {bible} becomes the module's title.
     */
    private void onModuleTitleClick(Module module) {
        ContextMenu cm = new ContextMenu(context);
        cm.setTitle(module.title);
        cm.add(1, context.getString(R.string.concordanceDetailDisplayInBible).replace("{item}", item.word.getPassageTitle()).replace("{bible}", module.title));
        cm.add(2, context.getString(R.string.concordanceDetailDisplayInBibleReader).replace("{item}", item.word.getPassageTitle()));

        // The module is stored on the menu and read back inside the listener, rather than captured
        // from the parameter.
        cm.setSelectedObject(module);
        cm.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onClick(ContextMenu contextMenu, int menuItemId, ContextMenu.ContextMenuData menuData, Object selectedObject) {
                Module module = (Module) contextMenu.getSelectedObject();

                switch (menuItemId) {
                    case 1:
                        // The short title is used if either setting is on. Since the second
                        // defaults to true, the short title shows unless that setting was turned
                        // off.
                        String tabTitle = (config.getSetting("settModulesShowShortTitles", false) || config.getSetting("settModulesShowShortTitlesBibles", true))?module.titleShort:module.title;
                        MainActivity.hThis.tabs.add(tabTitle, new BibleAloneTab(MainActivity.hThis, item.word.getPassage(), new Bible(module)));
                        break;
                    case 2:
                        // The reader opens with a one-element Bible array holding only the tapped
                        // module.
                        MainActivity.hThis.tabs.add(MainActivity.hThis.modules.getTypeName(Config.MODULE_TYPE_BIBLE_READER), new BibleReaderTab(MainActivity.hThis, MainActivity.hThis.modules, item.word.getPassage(), new Bible[]{new Bible(module)}, null));
                        break;
                    }
            }
        });

        cm.show();
    }

    private void toggleLoading(boolean show) {
        content.findViewById(R.id.idTabConcordanceDetailProgress).setVisibility((show)?View.VISIBLE:View.GONE);
    }

    //====================================================================
    // List Adapter
    //====================================================================
    private class TextsAdapter extends ArrayAdapter<Verse> {
        /**
         * The same list passed to super, kept here so getItem, add and getCount work on it
         * directly; add also calls notifyDataSetChanged, so the list redraws on each append.
         */
        private final ArrayList<Verse> items;

        public TextsAdapter(Activity activity, ArrayList<Verse> objects) {
            super(activity, R.layout.concordance_detail_texts_item, objects);
            this.items = objects;
        }

        @Override
        public Verse getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public void add(Verse verse) {
            this.items.add(verse);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are reused when Android hands back convertView; only a fresh row is inflated.
            if (v == null) {
                v = inflater.inflate(R.layout.concordance_detail_texts_item, null);
            }

            Verse verse = this.items.get(position);
            if (verse != null) {
                TextView title = (TextView) v.findViewById(R.id.idTabConcordanceDetailTextsItemTitle);
                title.setText(verse.module.titleShort);

                TextView text = (TextView) v.findViewById(R.id.idTabConcordanceDetailTextsItemText);
                if (verse.module.hFont != null) {
                    text.setTypeface(verse.module.hFont);
                }

                if (verse.content != null) {
                    text.setTextColor(Utils.getTextColorOfMode());

                    // Determine font size for text
                    float fontsize = Float.valueOf(config.getSetting(Config.SETT_FONTSIZECONCORDANCE, Config.SETT_FONTSIZECONCORDANCE_DEF));
                    if (verse.module.isGreek || verse.module.isArabic) {
                        fontsize += 3;
                    } else if (verse.module.isHebrew) {
                       fontsize += 4;
                    }
                    setTextSize(text, fontsize);

                    // Content is treated as HTML, so markup in the verse text is rendered as
                    // styled spans.
                    text.setText(Html.fromHtml(verse.content), TextView.BufferType.SPANNABLE);
                }
            }

            return v;
        }
    }

    //====================================================================
    // Load data asynchronously
    //====================================================================
    public class TextSearchTask extends AsyncTask<String, String, String> {
        /**
         * count holds the cursor's row count, and current holds the number of rows already handed
         * to the UI thread.
         */
        protected int count;
        protected int current;
        protected boolean result;
        protected volatile boolean locked; // If adding to listview, you need to lock
        public Module module;
        private Verse verse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            count = 0;
            current = 0;
            result = false;
            locked = false;
        }

        @Override
        protected String doInBackground(String... params) {
            // Reads this module's rows whose position matches the hit's verse position, asking for
            // the position and data columns.
            Cursor cursor = module.db.getItemById(item.verse.position, "position", "data");
            module.db.log();

            // A null cursor skips the loop but still returns normally, so onPostExecute runs and
            // the task is removed.
            if (cursor != null) {
                count = cursor.getCount();

                boolean moveNext = true;
                // The lock is a handshake with onProgressUpdate. The worker builds one Verse into
                // the shared verse field and publishes it, then loops without advancing until the
                // UI thread has appended it and cleared the flag. This keeps the next row from
                // overwriting verse before it is read; while waiting, moveNext stays true and the
                // loop keeps polling.
                do {
                    if (!locked) {
                        locked = true; //LOCK

                        verse = new Verse(cursor, module, true, item.phrase);
                        publishProgress();

                        moveNext = cursor.moveToNext();
                    }
                } while (moveNext);

                cursor.close();
                result = true;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            // Runs on the UI thread. The flag is cleared last, so the worker cannot replace verse
            // until it has been added.
            if (verse != null) {
                lvAdapter.add(verse);
            }
            current++;
            locked = false;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the last task to finish sees an empty task set and hides the progress bar;
            // earlier ones leave it shown.
            removeTask(this);

            if (isTasksEmpty()) {
                toggleLoading(false);
            }
        }
    }
}
