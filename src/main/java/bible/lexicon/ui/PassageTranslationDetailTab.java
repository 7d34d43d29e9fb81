/*
 * Shows one passage position word by word, with each word's lexicon data, in a list under a
 * collapsible verse line. search() cancels any running task, checks that a position, a Bible and a
 * lexicon are set, then starts WordsSearchTask. That task reads the position's rows from the Bible
 * module's db and looks each word up in the lexicon module's db. It hands words one at a time to
 * the UI thread through the shared item and locked fields; the UI thread appends each word to the
 * list and to verseWords, and the finished verse text is written once the task completes. Taps on
 * a row or its parts open details through WordOptions or a dialog, and onClose cancels the task
 * and closes both modules.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

/**
 * Relies on TabBase for context, content, config, setTextSizeWithOffset and the searching state
 * that setTabSearching extends here.
 */
public class PassageTranslationDetailTab extends TabBase {
    protected View vLexicons;
    protected ImageView ivLexiconsIcon;
    protected TextView tvLexiconsTitle;

    protected TextView tvVerse;
    protected RelativeLayout tbVerseHide;
    protected ImageView tbVerseHideIcon;

    protected ListView lvWords;
    protected WordsListAdapter lvAdapter;

    protected ProgressBar pbVerseProgress;

    /**
     * Both modules come from clone() in the constructor and are released with close() in onClose;
     * search refuses to run while either is null.
     */
    protected Lexicon lexicon;
    protected Bible bibleCopy;

    /**
     * Key under which the verse visibility flag is stored; the constructor reads it with a default
     * of true and toggleVerse(boolean) writes it on every change.
     */
    protected final String SETT_VERSEVISIBLE = "settPassagetranslationVerseVisible";
    /**
     * Value passed to the Bible db as the "position" lookup key; 0 counts as unset and makes
     * search() return false.
     */
    protected int position;
    /**
     * Built up by onProgressUpdate as accented words joined by single spaces and shown in tvVerse
     * only after the task finishes.
     */
    protected String verseWords;
    protected boolean isVerseVisible;

    protected WordOptions wordOptions;

    /**
     * The running search, or null; search() cancels it before replacing it, so only the latest
     * task updates the list.
     */
    protected WordsSearchTask task;

    /**
     * Fields are set before bindLayout and iniLayout because iniLayout reads isVerseVisible; the
     * constructor itself starts no search.
     */
    public PassageTranslationDetailTab(Context context, Bible bibleSet, Lexicon lexiconSet, int positionSet) {
        super(context, R.layout.passagetranslation_detail);

        bibleCopy = Bible.clone(bibleSet);
        lexicon = Lexicon.clone(lexiconSet);
        position = positionSet;
        verseWords = "";
        task = null;
        isVerseVisible = config.getSetting(SETT_VERSEVISIBLE, true);
        wordOptions = new WordOptions();

        bindLayout();
        iniLayout();
    }

    @Override
    public void onClose() {
        // Cancelling before closing the modules lets the background loop stop at its next
        // isCancelled check instead of starting another query on them.
        super.onClose();
        if (task != null) {
            task.cancel(true);
        }
        Bible.close(bibleCopy);
        Lexicon.close(lexicon);
    }

    protected void bindLayout() {
        vLexicons = content.findViewById(R.id.idTabPassageTranslationDetailSelectLexicons);
        ivLexiconsIcon = (ImageView) content.findViewById(R.id.idTabPassageTranslationDetailSelectLexiconsIcon);
        tvLexiconsTitle = (TextView) content.findViewById(R.id.idTabPassageTranslationDetailSelectLexiconsTitle);
        tvVerse = (TextView) content.findViewById(R.id.idTabPassageTranslationDetailVerse);
        tbVerseHide = (RelativeLayout) content.findViewById(R.id.idTabPassageTranslationDetailVerseLayout);
        tbVerseHideIcon = (ImageView) content.findViewById(R.id.idTabPassageTranslationDetailVerseHide);
        lvWords = (ListView) content.findViewById(R.id.idTabPassageTranslationDetailList);
        pbVerseProgress = (ProgressBar) content.findViewById(R.id.idTabPassageTranslationDetailVerseProgress);
    }

    @Override
    protected void iniBackgroundColor() {
        // No need
    }

    protected void iniLayout() {
        // The lexicon selector row is hidden in this tab; its icon is still prepared.
        vLexicons.setVisibility(View.GONE);

        ivLexiconsIcon.setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_library));

        setTextSizeWithOffset(tvVerse, 18F);

        iniListView();

        tvVerse.setTextColor(Utils.getTextColorOfMode());

        // Up arrow while the verse is shown, down arrow while hidden, each with a night-mode and a
        // day-mode drawable.
        tbVerseHideIcon.setBackgroundResource(isVerseVisible ? (Config.isNightMode ? R.drawable.ic_action_dropup : R.drawable.ic_action_dropup_in) : (Config.isNightMode ? R.drawable.ic_action_dropdown : R.drawable.ic_action_dropdown_in));

        // Also writes the current flag back to the setting and sets the verse view's visibility.
        toggleVerse(isVerseVisible);
        tbVerseHide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleVerse();
            }
        });
    }

    public void iniListView() {
        // The adapter starts empty; WordsSearchTask fills it through add().
        ArrayList<Word> list = new ArrayList<Word>();
        lvAdapter = new WordsListAdapter((Activity) context, list);
        lvWords.setAdapter(lvAdapter);
        lvWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here position is the tapped row's index in the adapter, not the passage position
                // field.
                Word item = lvAdapter.getItem(position);

                onWordClick(item);
            }
        });
    }

    protected boolean search() {
        // The old task is cancelled and the field cleared first. If the checks below then fail,
        // task stays null, so the old task's onCancelled clears the searching state. If a new task
        // is started, onCancelled sees a different task and leaves it alone.
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (position == 0 || bibleCopy == null || lexicon == null) {
            if (position == 0) {
                Debug.log("PassageTranslation", "No position", true);
            }
            if (bibleCopy == null) {
                Debug.log("PassageTranslation", "No bible", true);
            }
            if (lexicon == null) {
                Debug.log("PassageTranslation", "No lexicon", true);
            }

            return false;
        }

        setTabSearching(true);
        // Word options get the Bible module before any word can be tapped.
        wordOptions.setModule(bibleCopy.module);

        task = new WordsSearchTask();
        // The thread pool lets the new task start even while a cancelled one is still finishing,
        // which the serial default executor would not.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        return true;
    }

    /**
     * The background thread builds one Word at a time into item and waits on locked until
     * onProgressUpdate has consumed it, so item is never replaced before the UI thread reads it.
     */
    public class WordsSearchTask extends AsyncTask<String, String, String> {
        protected Word item;
        protected int count;
        protected int current;
        protected boolean result;
        /**
         * Set true by the background thread before it builds a word and false by the UI thread
         * after consuming it; volatile makes each thread see the other's write.
         */
        protected volatile boolean locked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The verse line takes the module's hFont typeface only when one is set.
            if (bibleCopy.module.hFont != null) {
                tvVerse.setTypeface(bibleCopy.module.hFont);
            }

            // Clears the previous search's words before this task adds its own.
            lvAdapter.clear();

            verseWords = "";
            count = 0;
            current = 0;
            result = false;
            locked = false;
        }

        @Override
        protected String doInBackground(String... params) {
            // A null cursor skips the loop, so result stays false and onPostExecute leaves the
            // verse text as it was.
            Cursor c = bibleCopy.module.db.getItemsById(position, "position", "data");
            bibleCopy.module.db.log();
            if (c != null) {
                count = c.getCount();

                boolean next = true;
                // While locked is true a pass does nothing and loops again, a busy wait for the UI
                // thread. Checking isCancelled on every pass lets a cancel end that wait.
                do {
                    if (isCancelled()) {
                        return null;
                    }
                    // Wait until the UI thread has consumed the previous word
                    if (!locked) {
                        locked = true;

                        item = new Word(c, bibleCopy.module);

                        item.toAccented = "";
                        // Marks named in these branches take their name as the translation, lose
                        // transliteration and Strong's number, and skip the lexicon lookup. Paseq
                        // is matched on wordAccented and then copied into word.
                        if (item.word.equals("\u05BE")) { // maqqef
                            item.toAccented = "maqqef";

                            item.transliteration = "";
                            item.strong = 0;
                        } else if (item.word.equals("\u05E4")) { // petucha
                            item.toAccented = "petucha";

                            item.transliteration = "";
                            item.strong = 0;
                        } else if (item.word.equals("\u05E1")) { // setucha
                            item.toAccented = "setucha";

                            item.transliteration = "";
                            item.strong = 0;
                        } else if (item.word.equals("\u05C3")) { // sof pasuq
                            item.toAccented = "sof pasuq";

                            item.transliteration = "";
                            item.strong = 0;
                        } else if (item.wordAccented.equals("\u05C0")) { // paseq
                            item.word = "\u05C0";
                            item.toAccented = "paseq";

                            item.transliteration = "";
                            item.strong = 0;
                        } else {
                            Cursor cWord = null;

                            // Lookup order: by Strong's number only when both modules have
                            // Strong's numbers, then by wordbase, word and wordAccented against
                            // the lexicon's "from" column. The first non-null cursor wins; for
                            // example, a null Strong's result falls through to wordbase.
                            if (bibleCopy.module.hasStrongs && lexicon.module.hasStrongs) {
                                if (isCancelled()) {
                                    return null;
                                }
                                cWord = lexicon.module.db.getItemById(item.strong, "`strong`", "data");
                            }
                            if (isCancelled()) {
                                return null;
                            }
                            if (cWord == null) {
                                cWord = lexicon.module.db.getItemById(item.wordbase, "`from`", "data");
                            }
                            if (cWord == null) {
                                cWord = lexicon.module.db.getItemById(item.word, "`from`", "data");
                            }
                            if (cWord == null) {
                                cWord = lexicon.module.db.getItemById(item.wordAccented, "`from`", "data");
                            }

                            // A match supplies the parsed translation, occurrence count and
                            // accented base form, and its cursor is closed here. With no match the
                            // translation is "-" with 0 occurrences, and wordbaseAccented keeps
                            // whatever the Word constructor set.
                            if (cWord != null) {
                                item.toAccented = DBHandler.getString(cWord, "to_accented");
                                item.toAccented = item.parseTranslation(lexicon.module, item.toAccented);

                                item.occurrences = DBHandler.getInt(cWord, "occurrences");
                                item.wordbaseAccented = DBHandler.getString(cWord, "from_accented");
                                cWord.close();
                            } else {
                                item.toAccented = "-";
                                item.occurrences = 0;
                            }
                        }
                        // Runs for every word, including the marks handled above.
                        item.clearInterpunction();

                        // Queues onProgressUpdate on the UI thread; locked stays true until it
                        // runs.
                        publishProgress();

                        // Cancellation is checked again after the current word is published; a word
                        // still on its way to the UI thread at cancel is dropped by onProgressUpdate.
                        if (isCancelled()) {
                            next = false;
                        } else {
                            // Becomes false after the last row, which ends the loop.
                            next = c.moveToNext();
                        }
                    }
                } while (next);

                if (c != null) {
                    c.close();
                }

                // Read only in onPostExecute, which AsyncTask does not call for a cancelled task,
                // so a cancel after the last publish never updates the verse text.
                result = true;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // A word published just before cancel arrives afterwards; a new search has already
            // cleared the list for its own words.
            if (item != null && !isCancelled()) {
                // Example: with verseWords empty, word A gives "A"; word B then gives "A B".
                verseWords = verseWords + (verseWords.length() > 0 ? " " : "") + item.wordAccented;

                lvAdapter.add(item);
            }

            // The count and the lock release happen even for a dropped word, so the background
            // thread never stays blocked on a word the UI thread ignored.
            ++current;

            locked = false;
        }

        @Override
        protected void onPostExecute(String result_) {
            if (result) {
                verseWords = verseWords.replace(" \u05BE ", "\u05BE");
                tvVerse.setText(verseWords);
            }

            // Clearing task marks that no search is running, so the next search() has nothing to
            // cancel.
            setTabSearching(false);
            task = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task cancelled by a new search leaves the progress and the reference to the new one.
            if (task != null && task != this) return;
            setTabSearching(false);
            task = null;
        }
    }

    @Override
    public void setTabSearching(boolean set) {
        super.setTabSearching(set);

        pbVerseProgress.setVisibility(set ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    private void onWordClick(Word item) {
        // Opens the word options for a whole row tap.
        wordOptions.show(item, true, true, true, false, true);
    }

    private void onWordBaseClick(Word item) {
        wordOptions.showWordbase(item);
    }
    private void onWordBaseAccentedClick(Word item) {
        wordOptions.showWordbaseAccented(item);
    }

    private void onTransliterationBaseClick(Word item) {
        wordOptions.showTransliterationBase(item);
    }

    private void onWordStrongClick(Word item) {
        wordOptions.showStrong(item);
    }

    private void onWordTransliterationClick(Word item) {
        wordOptions.showTransliteration(item);
    }

    private void onWordMorphologyClick(Word item) {
        // Shows the raw morphology code together with the string that getMorphologyString derives
        // from it.
        DialogBoxes.box(item.morphology, item.getMorphologyString(), context);
    }

    /**
     * Keeps its own reference to the list it hands to ArrayAdapter, so getItem and getView read
     * the same list that add() appends to.
     */
    private class WordsListAdapter extends ArrayAdapter<Word> {
        private final ArrayList<Word> items;

        private LayoutInflater inflater = null;

        public WordsListAdapter(Activity activity, ArrayList<Word> items_) {
            super(activity, R.layout.passagetranslation_detail_row, items_);
            items = items_;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Word getItem(int position) {
            return items.get(position);
        }

        @Override
        public void add(Word object) {
            // Refreshes the list after each appended word, so rows appear while the search is
            // still running.
            super.add(object);

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A new row gets a ViewHolder; a recycled convertView already carries one in its tag.
            if (row == null) {
                row = inflater.inflate(R.layout.passagetranslation_detail_row, parent, false);

                // The holder attaches itself to the row as its tag
                new ViewHolder(row);
            }

            Word item = items.get(position);

            if (item != null) {
                ViewHolder vh = (ViewHolder) row.getTag();

                vh.tvWord.setTextColor(Utils.getTextColorOfMode());

                // The typeface is set only when the module has one; the accented base view gets it
                // only when that value exists.
                if (item.module.hFont != null) {
                    vh.tvWord.setTypeface(item.module.hFont);
                    vh.tvWordBase.setTypeface(item.module.hFont);

                    if (item.wordbaseAccented != null) {
                        vh.tvWordBaseAccented.setTypeface(item.module.hFont);
                    }
                }

                // Sizes are reapplied on every bind so recycled rows follow the current text size
                // offset.
                setTextSizeWithOffset(vh.tvWord, 18F);
                setTextSizeWithOffset(vh.tvWordBase, 11F);
                setTextSizeWithOffset(vh.tvTransliterationBase, 10F);
                setTextSizeWithOffset(vh.tvStrong, 10F);
                setTextSizeWithOffset(vh.tvTransliteration, 10F);
                setTextSizeWithOffset(vh.tvOccurrences, 10F);
                setTextSizeWithOffset(vh.tvMorphology, 10F);
                setTextSizeWithOffset(vh.tvMorphologyFull, 10F);
                setTextSizeWithOffset(vh.tvTranslation, 13F);

                vh.tvWord.setText(item.wordAccented);
                vh.tvWordBase.setText(item.wordbase);
                vh.tvTransliterationBase.setText(item.transliterationBase);
                vh.tvStrong.setText(item.getStrong());
                vh.tvTransliteration.setText(item.transliteration);
                vh.tvOccurrences.setText(item.getOccurrences());
                vh.tvMorphology.setText(item.morphology);
                vh.tvMorphologyFull.setText(item.getMorphologyString());
                vh.tvTranslation.setText(item.toAccented);

                // A recycled row may still show the previous word's accented base, so the view is
                // hidden explicitly when this word has none.
                if (item.wordbaseAccented != null) {
                    setTextSizeWithOffset(vh.tvWordBaseAccented, 11F);
                    vh.tvWordBaseAccented.setText(item.wordbaseAccented);
                    vh.tvWordBaseAccented.setVisibility(View.VISIBLE);
                } else {
                    vh.tvWordBaseAccented.setVisibility(View.GONE);
                }

                // Each clickable view carries its Word in its tag, and the listener reads the word
                // from the tag. A recycled row is rebound to its new word and never acts on the
                // old one.
                vh.tvWordBase.setTag(item);
                vh.tvWordBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onWordBaseClick((Word) v.getTag());
                    }
                });
                // The accented base view only gets a new tag and listener when the word has that
                // value; otherwise the view stays hidden.
                if (item.wordbaseAccented != null) {
                    vh.tvWordBaseAccented.setTag(item);
                    vh.tvWordBaseAccented.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onWordBaseAccentedClick((Word) v.getTag());
                        }
                    });
                }
                vh.tvTransliterationBase.setTag(item);
                vh.tvTransliterationBase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTransliterationBaseClick((Word) v.getTag());
                    }
                });
                vh.tvStrong.setTag(item);
                vh.tvStrong.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onWordStrongClick((Word) v.getTag());
                    }
                });
                vh.tvTransliteration.setTag(item);
                vh.tvTransliteration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onWordTransliterationClick((Word) v.getTag());
                    }
                });
                vh.tvMorphology.setTag(item);
                vh.tvMorphology.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onWordMorphologyClick((Word) v.getTag());
                    }
                });
            }

            return row;
        }

        /**
         * Holds the row's text views so getView looks them up once per inflated row.
         */
        private class ViewHolder {
            public TextView tvWord;
            public TextView tvWordBase;
            public TextView tvWordBaseAccented;
            public TextView tvTransliterationBase;
            public TextView tvStrong;
            public TextView tvTransliteration;
            public TextView tvOccurrences;
            public TextView tvMorphology;
            public TextView tvMorphologyFull;
            public TextView tvTranslation;

            ViewHolder(View view) {
                tvWord = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableWord);
                tvWordBase = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableBase);
                tvWordBaseAccented = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableBaseAccented);
                tvTransliterationBase = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableBaseTransliteration);
                tvStrong = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableStrongs);
                tvTransliteration = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableTransliteration);
                tvOccurrences = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableOccurrences);
                tvMorphology = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableMorphology);
                tvMorphologyFull = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableMorphologyFull);
                tvTranslation = (TextView) view.findViewById(R.id.idTabPassageTranslationDetailTableTranslation);

                // Registering itself as the row tag is what lets getView fetch the holder from a
                // recycled row.
                view.setTag(this);
            }
        }

    }

    /**
     * Persists the flag and updates the icon and verse view but leaves isVerseVisible as it is;
     * the no-argument overload keeps that field in step.
     */
    public void toggleVerse(boolean show) {
        config.setSetting(SETT_VERSEVISIBLE, show);

        tbVerseHideIcon.setBackgroundResource(show ? (Config.isNightMode ? R.drawable.ic_action_dropup : R.drawable.ic_action_dropup_in) : (Config.isNightMode ? R.drawable.ic_action_dropdown : R.drawable.ic_action_dropdown_in));
        tvVerse.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void toggleVerse() {
        // Flipping the field first makes the setting and the view follow the new state.
        isVerseVisible = !isVerseVisible;

        toggleVerse(isVerseVisible);
    }

    /**
     * Only stores the new position; a running task keeps its old results and nothing is searched
     * until search() is called.
     */
    public void setPosition(int position_) {
        position = position_;
    }
}
