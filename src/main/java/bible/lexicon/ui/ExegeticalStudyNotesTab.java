/*
 * Lists saved verse notes, newest first, and lets the user filter them, open one, add one or
 * delete one. refresh() stores the filter text as a setting, stops any running ListTask and starts
 * a new one. That task queries the versenotes table on a worker thread and hands each note to the
 * UI thread one at a time through publishProgress and a lock flag. NotesAdapter keeps those notes
 * in its own list, builds their rows and deletes a note from the database when its delete button
 * is pressed. Opening or creating a note builds an ExegeticalStudyNotesDetailTab over this tab's
 * content, and its save calls refresh() so the list shows the change.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.app.Service;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.modules.Book;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

/**
 * Class for the notes tab of the exegetical study.
 */
public class ExegeticalStudyNotesTab extends ExegeticalStudyTabBase
{
    private ProgressBar pbProgress;
    private ProgressBar pbFilterProgress;
    private EditText etFilter;
    private ImageView btFilterButton;
    private ImageView btNew;
    private ListView lvList;
    private NotesAdapter lvAdapter;

    /**
     * Settings key for the last filter text, so the next time the tab is built it starts with the
     * same filter.
     */
    private final String SETT_LASTPASSAGE = "settExegeticalStudyNotesLastPassage";


    /**
     * Constructs the class with a ExegeticalStudyTextTab.
     * @param studyTab the text tab of the study
     */
    public ExegeticalStudyNotesTab( ExegeticalStudyTextTab studyTab )
    {
        // The list is filled only after the views are bound and the adapter exists, since
        // refresh() and ListTask use both.
        super( studyTab, R.layout.exegeticalstudy_notes );
        bindLayout();
        iniLayout();
        iniList();
        refresh();
    }


    private void bindLayout()
    {
        pbProgress = ( ProgressBar ) content.findViewById( R.id.idTabExegeticalstudyNotesProgress );
        pbFilterProgress = ( ProgressBar ) content.findViewById( R.id.idTabExegeticalstudyNotesActionsFilterProgress );
        etFilter = ( EditText ) content.findViewById( R.id.idTabExegeticalstudyNotesActionsFilter );
        btFilterButton = ( ImageView ) content.findViewById( R.id.idTabExegeticalstudyNotesActionsFilterButton );
        btNew = ( ImageView ) content.findViewById( R.id.idTabExegeticalstudyNotesActionsNew );
        lvList =( ListView ) content.findViewById( R.id.idTabExegeticalstudyNotesList );
    }


    private void iniLayout()
    {
        btNew.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                // A blank NoteItem opens the detail view for a new note, which adds itself over
                // this tab.
                new ExegeticalStudyNotesDetailTab( ExegeticalStudyNotesTab.this, new NotesTab.NoteItem() );
            }
        });

        // Text filter
        etFilter.setText( config.getSetting( SETT_LASTPASSAGE, "" ) );
        // Refreshes only on key down, so one Enter press runs one query; returning false lets the
        // EditText still handle the key.
        etFilter.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey( View view, int keyCode, KeyEvent event ) {
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER ) refresh();
                return false;
            }
        });

        // Clearing only empties the field; the list changes on the next refresh.
        content.findViewById( R.id.idTabExegeticalstudyNotesActionsFilterClear ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) { etFilter.setText( "" );
            }
        });

        btFilterButton.setImageDrawable( context.getResources().getDrawable(
                Config.isNightMode ? R.drawable.ic_action_search : R.drawable.ic_action_search_in ) );
        btFilterButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) { refresh();
            }
        });
    }


    private void iniList()
    {
        lvList.setFastScrollEnabled( true );
        // Opens the clicked note, taken by position from the adapter's own list.
        lvList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                NotesTab.NoteItem item = lvAdapter.getItem( position );
                new ExegeticalStudyNotesDetailTab( ExegeticalStudyNotesTab.this, item );
            }
        });

        lvAdapter = new NotesAdapter( ( Activity ) context );
        lvList.setAdapter( lvAdapter );
    }


    /**
     * While searching, both progress bars are shown and the filter button hidden; the tab's
     * searching state follows too.
     */
    public void setSearching( boolean searching )
    {
        pbProgress.setVisibility( searching ? View.VISIBLE : View.INVISIBLE );
        pbFilterProgress.setVisibility( searching ? View.VISIBLE : View.INVISIBLE );

        btFilterButton.setVisibility( searching ? View.INVISIBLE : View.VISIBLE );

        setTabSearching( searching );
    }


    public void refresh()
    {
        // Saved before the query, so the filter is kept even if this search is later stopped.
        config.setSetting( SETT_LASTPASSAGE, etFilter.getText().toString() );

        // A new task per refresh, since an AsyncTask can run only once. A running one is stopped
        // first, so that it adds no more rows to the list the new one fills.
        stopTasks();
        ListTask task = new ListTask();
        addTask( task );

        // An empty filter leaves phrase null, which makes the task list every note.
        if ( etFilter.getText().length() > 0 ) {
            Book.getPositionFromPassageString( null, etFilter.getText().toString() );
            task.phrase = etFilter.getText().toString();
        }

        task.execute();
    }


    // Notes adapter
    private class NotesAdapter extends ArrayAdapter< NotesTab.NoteItem >
    {
        /**
         * Notes live in this list, not in ArrayAdapter's own storage, so getItem, getCount, add,
         * remove and clear are all overridden to use it.
         */
        private final ArrayList< NotesTab.NoteItem > items = new ArrayList<>();
        private LayoutInflater inflater = null;

        public NotesAdapter( Activity activity ) {
            super( activity, R.layout.notes_row );
            inflater = ( LayoutInflater ) activity.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
        }

        public NotesTab.NoteItem getItem( int index )
        {
            return items.get( index );
        }

        public void add( NotesTab.NoteItem item )
        {
            items.add( item );
            // notifyDataSetChanged() makes the ListView read getCount() and getView() again.
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public void remove( NotesTab.NoteItem item ) {
            // The note's row is deleted from versenotes by id before it leaves the list, with no
            // refresh afterwards.
            Config.dbData.removeById( item.id, "versenotes" );
            items.remove( item );
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public View getView( int position, View row, ViewGroup parent )
        {
            View view = row;

            // Rows are recycled: one is inflated only when the ListView passes none, and its
            // holder is kept in the tag.
            if ( view == null )
            {
                view = inflater.inflate( R.layout.notes_row, null );
                view.setTag( new NotesViewHolder( view ) );
            }

            NotesViewHolder holder = ( NotesViewHolder ) view.getTag();
            NotesTab.NoteItem item = items.get( position );

            if ( item != null )
            {
                // Only title and notes take the day or night text colour.
                holder.tvTitle.setTextColor( Utils.getTextColorOfMode() );
                holder.tvNotes.setTextColor( Utils.getTextColorOfMode() );

                setTextSizeWithOffset( holder.tvTitle, 13 );
                setTextSizeWithOffset( holder.tvPassage, 12 );
                setTextSizeWithOffset( holder.tvDate, 12 );
                setTextSizeWithOffset( holder.tvNotes, 12 );

                holder.tvTitle.setText( item.title );
                holder.tvPassage.setText( item.passage );
                holder.tvDate.setText( item.created );
                holder.tvNotes.setText( item.notes );

                if ( holder.btDelete != null )
                {
                    // The note is stored in the button's tag and read back on click, so a recycled
                    // row deletes the note it shows now, not the one it was first built for.
                    holder.btDelete.setTag( item );
                    holder.btDelete.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View view ) {
                            NotesAdapter.this.remove( ( NotesTab.NoteItem ) view.getTag() );
                        }
                    });
                }
            }

            return view;
        }

        private class NotesViewHolder
        {
            public TextView tvTitle;
            public TextView tvDate;
            public TextView tvPassage;
            public TextView tvNotes;
            public ImageView btDelete;

            public NotesViewHolder( View view )
            {
                tvTitle = ( TextView ) view.findViewById( R.id.idTabNotesRowTitle );
                tvDate = ( TextView ) view.findViewById( R.id.idTabNotesRowDate );
                tvPassage = ( TextView ) view.findViewById( R.id.idTabNotesRowPassage );
                tvNotes = ( TextView ) view.findViewById( R.id.idTabNotesRowNotes );
                btDelete = ( ImageView ) view.findViewById( R.id.idTabNotesRowDelete );

                view.setTag( this );
            }
        }
    }


    /**
     * Task class which queries the database and retrieves the notes as a list.
     */
    private class ListTask extends AsyncTask< String, String, String >
    {
        /**
         * Filter text set by refresh() before execute(); null means no filter.
         */
        public String phrase;

        /**
         * Note being handed to the UI thread; it is replaced only while locked is clear, so each
         * note is added once.
         */
        private NotesTab.NoteItem item;

        protected int count;
        protected int current;
        /**
         * Set by the worker after it builds a note and cleared on the UI thread once the adapter
         * has it; volatile so the worker sees the reset.
         */
        protected volatile boolean locked;
        private boolean result;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            count = 0;
            current = 0;

            result = false;
            locked = false;

            // Runs on the UI thread, so the list is emptied before the first note arrives.
            lvAdapter.clear();
            setSearching( true );
        }


        @Override
        protected String doInBackground( String... params )
        {
            if ( phrase != null && phrase.length() > 0 )
            {
                // The three conditions form one bracketed OR group on the shared Config.dbData: a
                // phrase gives (passage LIKE q OR title LIKE q OR notes LIKE q), where q is the
                // value q() builds from it.
                Config.dbData.addWhere( "(passage LIKE " + Config.dbData.q( phrase, true, true ) );
                Config.dbData.addWhere( "title LIKE " + Config.dbData.q( phrase, true, true ), "OR" );
                Config.dbData.addWhere( "notes LIKE " + Config.dbData.q( phrase, true, true ) + ")", "OR" );
            }

            // Newest notes come first.
            Config.dbData.addOrderBy( "t_created", "DESC" );
            Cursor dCur = Config.dbData.getItems( "versenotes" );
            Config.dbData.log();

            if ( dCur != null )
            {
                count = dCur.getCount();

                // Each pass reads the cursor's current row before moving on, and spins while
                // locked is set; the loop ends after the last row or on cancel.
                do {
                    if ( isCancelled() )
                        break;
                    // Waits until the previous note has been added to the list
                    if ( !locked )
                    {
                        locked = true;

                        item = new NotesTab.NoteItem();
                        item.id = DBHandler.getInt( dCur, "id" );
                        // The creation time becomes display text here, on the worker thread.
                        item.created = Utils.getDate( DBHandler.getLong( dCur, "t_created" ) );
                        item.notes = DBHandler.getString( dCur, "notes" );
                        item.from = DBHandler.getInt( dCur, "from" );
                        item.to = DBHandler.getInt( dCur, "to" );
                        item.title = DBHandler.getString( dCur, "title" );
                        item.passage = DBHandler.getString( dCur, "passage" );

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
            // Guards the case where no note was read yet, and a stopped task's last note that
            // arrives after the list was cleared for the next.
            if ( item != null && !isCancelled() )
                lvAdapter.add( item );
            // Lets the worker read the next note.
            current++;
            locked = false;
        }


        @Override
        protected void onPostExecute( String result )
        {
            // Removes this task from the tab's list, then ends the searching state.
            removeTask( this );
            setSearching( false );
        }
    }
}
