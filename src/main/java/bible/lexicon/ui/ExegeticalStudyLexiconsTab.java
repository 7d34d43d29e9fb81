/*
 * Shows each word of the selected passage with the entry that each lexicon module in the open
 * book's language gives for it, in a table built row by row. The constructor and the two study-tab
 * listeners keep the text module, the lexicon list and the passage current, and each change calls
 * search(). search() stops any running LexiconsTask and starts a new one. The task reads the
 * passage's words on a worker thread, looks each cleaned word up in every lexicon, and hands one
 * word's rows at a time to the UI thread through publishProgress. It then waits on a lock flag
 * until add() has placed those rows.
 */
package bible.lexicon.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Word;

import java.util.ArrayList;

// Lexicons tab
public class ExegeticalStudyLexiconsTab extends ExegeticalStudyTabBase
{
    private ExegeticalStudyTextTab.OnPassageChangeListener onPassageChangeListener;
    private ExegeticalStudyTextTab.OnSelectedBookChangeListener onSelectedBookChangeListener;

    private TableLayout vItems;
    private ProgressBar pbSearch;

    private boolean isSearching;

    /**
     * Every row added to the table, word headers included; its size decides whether add() puts a
     * border before a new word.
     */
    private final ArrayList< LexiconItem > items = new ArrayList<>();
    /**
     * The running lookup, or null; search() stops it before starting another.
     */
    private LexiconsTask task;

    /**
     * Lexicons to look words up in; it stays null when the study tab has no book, which keeps
     * search() from starting.
     */
    private ArrayList< Module > modules = null;
    /**
     * Text module whose database gives the passage's words; this tab closes it in onClose() or
     * when a new book replaces it.
     */
    private Module module;
    private Book.BookPassage passage;


    public ExegeticalStudyLexiconsTab( ExegeticalStudyTextTab studyTab )
    {
        super( studyTab, R.layout.exegeticalstudy_lexicons );

        // Passage selected when the tab opens; the passage listener replaces it later.
        passage = studyTab.getPassageSelector().getPassage();
        // A copy of the open book, as the listener below gets, so the tab can close its module.
        Bible book =  Bible.clone( this.studyTab.getBook() );

        if ( book != null )
        {
            module = book.module;
            // Lexicon modules in the same language as the open book.
            modules = MainActivity.hThis.modules.getItemsByType( Config.MODULE_TYPE_LEXICON, module.language );
        }

        // Only the passage is swapped here; the module and lexicons stay as they are.
        addPassageListener( new ExegeticalStudyTextTab.OnPassageChangeListener() {
            public void onPassageChange( PassageSelector passageSelector, Book.BookPassage passage ) {
                ExegeticalStudyLexiconsTab.this.passage = passage;
                search();
            }
        });

        addSelectedBookListener( new ExegeticalStudyTextTab.OnSelectedBookChangeListener() {
            public void onSelectedBookChange( Bible book ) {

                // When the book or its module is null, the previous module and lexicons are kept
                // and searched again. A replaced module is closed.
                if ( book != null )
                {
                    if ( book.module != null )
                    {
                        if ( ExegeticalStudyLexiconsTab.this.module != null )
                            ExegeticalStudyLexiconsTab.this.module.close();
                        ExegeticalStudyLexiconsTab.this.module = book.module;
                        ExegeticalStudyLexiconsTab.this.modules =
                                MainActivity.hThis.modules.getItemsByType( Config.MODULE_TYPE_LEXICON, book.module.language );
                    }
                }

                search();
            }
        });

        // Views are bound before search(), since the task's onPreExecute clears vItems and
        // toggleSearching uses pbSearch.
        bindLayout();
        iniLayout();

        search();
    }


    @Override
    public void onClose()
    {
        super.onClose();

        if ( module != null )
            module.close();
    }


    // Binds all layout components
    private void bindLayout()
    {
        vItems = ( TableLayout ) content.findViewById( R.id.idTabExegeticalstudyLexiconsItems );
        pbSearch = ( ProgressBar ) content.findViewById( R.id.idTabExegeticalstudyLexiconsProgress );
    }


    // Ini Layout
    private void iniLayout()
    {
        pbSearch.setVisibility( View.GONE );
    }


    // Starts looking up the words of the current passage in the lexicons
    protected boolean search()
    {
        // Only one lookup runs at a time, so rows for an old passage don't mix into the new table.
        if ( task != null )
        {
            stopTask( task );
            task = null;
        }

        // An empty lexicon list gives nothing to show, so no task starts and false is returned;
        // only the null cases are logged below.
        if ( module != null && passage != null && modules != null && modules.size() > 0 )
        {
            toggleSearching( true );
            setTabSearching( true );
            addTask( task = new LexiconsTask() );
            // The thread pool lets this task start without waiting behind tasks on AsyncTask's
            // default serial executor.
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

            return true;
        }

        if ( module == null )
            Debug.log( "Lexicons", "No module", true );

        if ( passage == null )
            Debug.log( "Lexicons", "No passage", true );

        if ( modules == null )
            Debug.log( "Lexicons", "No modules", true );

        return false;
    }


    // Clears dictionary and ui
    public void clear()
    {
        items.clear();
        vItems.removeAllViews();
    }


    // Adds a dictionary item to the table
    public void add( LexiconItem dictItem )
    {
        View vwLexicon = null;

        // A null module marks the word header; any other item is one lexicon's entry, shown under
        // that lexicon's short title.
        if ( dictItem.module == null ) {
            vwLexicon = inflater.inflate( R.layout.exegeticalstudy_lexicons_row_word, null, false );

            TextView tvWord = ( TextView ) vwLexicon.findViewById( R.id.idTabExegeticalstudyLexiconsRowWord );
            setTextSizeWithOffset( tvWord, 13 );
            tvWord.setText( dictItem.text );
        }
        else {
            vwLexicon = inflater.inflate( R.layout.exegeticalstudy_lexicons_row, null, false );

            TextView tvTitle = ( TextView ) vwLexicon.findViewById( R.id.idTabExegeticalstudyLexiconsRowModule );
            setTextSizeWithOffset( tvTitle, 11 );
            tvTitle.setText( ( dictItem.module.titleShort ) );

            TextView tvText = ( TextView ) vwLexicon.findViewById( R.id.idTabExegeticalstudyLexiconsRowTo );
            setTextSizeWithOffset( tvText, 12 );
            tvText.setText( dictItem.text );
        }

        // Borders separate words but never precede the first: after a first word with two entries
        // items holds 3, so the second header gets a border, while a first word with no entries
        // leaves 1 and none is drawn.
        if ( dictItem.module == null && items.size() > 1 )
            vItems.addView( inflater.inflate( R.layout.exegeticalstudy_lexicons_row_border, null, false ) );

        vItems.addView( vwLexicon );

        items.add( dictItem );
    }


    private void toggleSearching( boolean toSearch )
    {
        isSearching = toSearch;
        // INVISIBLE keeps the bar's space after a search, unlike the GONE set in iniLayout().
        pbSearch.setVisibility( toSearch ? View.VISIBLE : View.INVISIBLE );
    }


    // Search task
    public class LexiconsTask extends AsyncTask< String, String, String >
    {
        /**
         * Rows of the word being handed to the UI thread: index 0 is the word, index i+1 the entry
         * from modules.get(i), null where that lexicon has none.
         */
        private LexiconItem[] items;

        protected int count;
        protected int current;
        /**
         * Set by the worker when it builds a word's rows and cleared on the UI thread once they
         * are shown; volatile so the worker's loop sees the reset.
         */
        protected volatile boolean locked;
        protected boolean result;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            count = 0;
            current = 0;

            // Runs on the UI thread before the worker starts, so the table is empty before the
            // first row arrives.
            clear();

            result = false;
            locked = false;
        }


        @Override
        protected String doInBackground( String... params )
        {
            // Queries the text module's data table with the passage's start against the position
            // column.
            Cursor dCur = module.db.getItemsById( passage.getFrom(), "position", "data" );
            module.db.log();

            if ( dCur != null )
            {
                count = dCur.getCount();

                // Each pass reads the cursor's current row before moving on, and spins without
                // sleeping while locked is set; the loop ends after the last row or on cancel.
                do {
                    if ( isCancelled() )
                        break;
                    // Waits until the previous row has been shown
                    if ( !locked )
                    {
                        locked = true;

                        String wordBase = DBHandler.getString( dCur, "wordbase" );

                        // Falls back to the word itself when the row has no base form.
                        if ( wordBase.length() == 0 )
                            wordBase = DBHandler.getString( dCur, "word" );

                        String clearWord = Word.clearInterpunction( wordBase );

                        // A word that is only punctuation builds no rows; publishProgress still
                        // runs to release the lock, and items is null by then, so nothing is
                        // added.
                        if ( clearWord.length() > 0 )
                        {
                            items = new LexiconItem[ modules.size() + 1 ];
                            items[ 0 ] = new LexiconItem( null, clearWord );

                            for ( int i = 0; i < modules.size(); ++i )
                            {
                                // This local shadows the module field: it is a lexicon, not the
                                // text module.
                                Module module = modules.get( i );

                                Cursor wordCur = module.db.getItemById( clearWord, "`from`", "data" );

                                if ( wordCur != null )
                                {
                                    String text = DBHandler.getString( wordCur, "to" );
                                    text = Word.parseTranslationDetail( module, text );
                                    items[ i + 1 ] = new LexiconItem( module, text );
                                    wordCur.close();
                                }
                            }
                        }

                        publishProgress();

                        if ( !dCur.moveToNext() ) break;
                    }
                } while ( true );

                dCur.close();

                result = true;
            }

            return null;
        }


        @Override
        protected void onProgressUpdate( String... values )
        {
            // A stopped task's last row may still arrive after the table was cleared for the next.
            if ( items != null && !isCancelled() )
            {
                for ( int i = 0; i < items.length; ++i )
                {
                    LexiconItem item = items[ i ];

                    if ( item != null )
                        add( item );
                }
            }

            // Cleared so the same rows are never added twice and a word without rows adds nothing.
            items = null;

            current++;
            // Lets the worker read the next word.
            locked = false;
        }


        @Override
        protected void onPostExecute( String result )
        {
            // Drops the task held in the field, then hides the progress.
            removeTask( task );
            task = null;

            toggleSearching( false );
            setTabSearching( false );
        }
    }


    // Item
    private class LexiconItem
    {
        public Module module;
        public String text;


        public LexiconItem( Module module, String text )
        {
            this.module = module;
            this.text = text;
        }
    }
}
