package bible.lexicon.ui;

import android.view.View;
import android.view.ViewGroup;

import bible.lexicon.Config;
import bible.lexicon.R;

/**
 * Class for the details of the notes.
 */
public class ExegeticalStudyNotesDetailTab extends NotesDetailTab
{
    private final ExegeticalStudyNotesTab tab;
    private final ViewGroup parent;


    /**
     * Constructs the class with a NoteItem.
     * @param tab the notes tab the detail is shown in
     * @param note the note to show
     */
    public ExegeticalStudyNotesDetailTab( ExegeticalStudyNotesTab tab, NotesTab.NoteItem note )
    {
        super( tab.getContext(), note, null );

        this.tab = tab;
        // The detail view is laid over the notes tab's content and taken off again by back or
        // save.
        this.parent = ( ViewGroup ) tab.getContent();

        bindLayout();
        iniLayout();
        iniPassageSelector();

        content.setBackgroundResource(
                Config.isNightMode ? R.color.exegeticalstudynotes_bg_color_night : R.color.exegeticalstudynotes_bg_color );

        // Added last, after the background is set, so it covers the notes list.
        parent.addView( content );
    }


    // Ini Layout
    @Override
    protected void iniLayout()
    {
        super.iniLayout();

        btBack.setVisibility( View.VISIBLE );
        btBack.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view )
            {
                // Leaves without saving.
                parent.removeView( content );
            }
        });
    }


    // Saves the current note
    @Override
    protected void save()
    {
        // Saves first, then reloads the list so the edited note shows, and only then removes the
        // overlay.
        super.save();
        tab.refresh();
        parent.removeView( content );
    }
}
