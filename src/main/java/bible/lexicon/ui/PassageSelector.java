/*
 * Builds and drives a dialog for picking a Bible passage, either a single start point or a start
 * and end range, by tapping through book, chapter and verse grids. Each end is a Passage that
 * holds zero-based indices (-1 for unset), the browsing level it currently shows and its own
 * views. Grid taps, tab taps and the prev/next methods change that state and then call
 * setSelection, which redraws the tabs, the text box and the grid from the module's book list. On
 * submit, getFromPosition and getToPosition pack the indices into integer positions that become a
 * Book.BookPassage, which is handed to the submit and passage-change listeners. setPassage and
 * setModule load state the other way, and the chapter and verse stepping methods move the start
 * point and notify the listeners without opening the dialog.
 */
package bible.lexicon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.ModuleBooks;
import bible.lexicon.utils.Utils;

public class PassageSelector
{	
	/**
	 * Constants
	 */
	private final int BROWSING_BOOK			= 1;
	/**
	 * The levels are consecutive (book 1, chapter 2, verse 3), so grid taps and prev/next step
	 * between them with ++ and --, held between book and verse.
	 */
	private final int BROWSING_CHAPTER		= 2;
	private final int BROWSING_VERSE		= 3;

	/**
	 * Translated resources array
	 */
	private String[] BROWSING_TITLES = null;
	
	/**
	 * Outside objects
	 */
	private final Context context;
	/**
	 * When false, the end's views are never bound and its layout is hidden, so every use of to's
	 * views is guarded by this flag.
	 */
	private final boolean isRange;
	private final LayoutInflater inflater;
	private AlertDialog dialog;
	
	/**
	 * Main configuration
	 */
	private boolean isMinimalSelectionBook = false;
	/**
	 * Read only in onDialogPositive, only against the start passage, in book, chapter, verse
	 * order; each stays off until its setter turns it on.
	 */
	private boolean isMinimalSelectionChapter = false;
	private boolean isMinimalSelectionVerse = false;

	/**
	 * Layout elements
	 */
	private final View content;
	
	/**
	 * Holds the selected passage or range which we are viewing atm.
	 * from & to
	 */ 
	public Passage from;
	/**
	 * Both ends always exist, but to only has views in range mode; from is also the end that the
	 * chapter and verse stepping methods move.
	 */
	public Passage to;
	
	/**
	 * Passage/range positions
	 */
	private final int MIN_POSITION_OT = 1001001;
	/**
	 * Compared with a book id times BOOK_INDEX by getFromIsOt and getFromIsNt.
	 */
	private final int MAX_POSITION_OT = 39004006;
	private final int MIN_POSITION_NT = 40001001;
	private final int MAX_POSITION_NT = 66022021;

	
	/**
	 * Never null after construction, because a null argument is replaced by an empty Module; its
	 * books list can still be null, which setSelection handles by showing nothing.
	 */
	private bible.lexicon.modules.Module module;
	private OnSubmitListener onSubmitListener;
	private OnPassageChangeListener onPassageChangeListener;

	/**
	 * Defaults to range mode, with both start and end shown.
	 */
	public PassageSelector(Context c, bible.lexicon.modules.Module module) { this(c, module, true); }
	public PassageSelector(Context c, bible.lexicon.modules.Module module, boolean isRange)
	{
		this.context = c;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.content = this.inflater.inflate(R.layout.passage_selector, null);
		this.module = module == null ? new bible.lexicon.modules.Module() : module;
		this.isRange = isRange;
		this.onSubmitListener = null;
		this.onPassageChangeListener = null;
		this.BROWSING_TITLES = new String[] { MainActivity.hThis.getString(R.string.passageselectorBook), MainActivity.hThis.getString(R.string.passageselectorChapter), MainActivity.hThis.getString(R.string.passageselectorVerse) };
		
		// Order matters: the dialog wraps the already inflated content, iniLayout binds the views
		// that both ends need, and only then can iniPassages fill the grids.
		this.iniDialog();
		this.iniLayout();
		this.iniPassages();
	}

	/**
	 * book is the position in the module's list and bookId is that book's id, which the position
	 * builders prefer when it is set. browseSelection is the level the grid currently shows.
	 */
	public class Passage
	{
		public int browseSelection = BROWSING_BOOK;
		
		public int bookId = -1;
		public int book = -1;
		public int chapter = -1;
		public int verse = -1;
		
		public EditText edit;
		
		public View tabBook;
		public View tabChapter;
		public View tabVerse;
		
		public GridView grid;
		
		/**
		 * Clears only the picks; browseSelection and the text box are left alone, so the clear
		 * buttons reset those themselves.
		 */
		public void reset() { this.bookId = -1; this.book = -1; this.chapter = -1; this.verse = -1; }
	}
	
	public void iniDialog()
	{		
		this.dialog = null;
		
		/*
		 Create the dialog box
    	 */
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
    	// Both buttons route to the methods below, and those methods handle validation,
    	// notification and hiding.
    	dialogBuilder.setPositiveButton(this.context.getString(R.string.dialogBoxesSubmit), new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDialogPositive();
			}
    	});
    	dialogBuilder.setNegativeButton(this.context.getString(R.string.dialogBoxesCancel), new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog, int which) {
				onDialogNegative();
			}
    	});
    	dialogBuilder.setView(this.content);
    	
    	this.dialog = dialogBuilder.create();
	}
	
	/**
	 * Initializes the layout elements.
	 */
	public void iniLayout()
	{
		/*
		 * Top (from) edit box, clear button and browsing button
		 */
		this.from = new Passage();
		// to is created even without a range so that getToPosition, setModule and iniPassages can
		// read its fields; only its views stay null.
		this.to = new Passage();

		/*
		 * Icon at the top
		 */
		((ImageView) this.content.findViewById(R.id.idPassageSelectorTitleBarIcon)).setImageBitmap(bible.lexicon.modules.Module.getModuleIcon(R.drawable.ic_action_passagetranslation));
		
		/*
		 * From instance variables
		 */
		this.from.grid = (GridView) this.content.findViewById(R.id.idPassageSelectorPassagesGridFrom);
		// Records the tap at the current level: a book clears chapter and verse and a chapter
		// clears the verse, so a deeper pick never outlives the pick it belongs to. It then moves
		// one level down, staying at verse, and redraws; for example, tapping the third book sets
		// book=2 and shows that book's chapters.
		this.from.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Set only for a verse pick; only then, in single mode with the verse-submit
				// setting on (default true), does the tap submit at once.
				boolean isReachedMin = false;
				
				switch(PassageSelector.this.from.browseSelection)
				{
					case BROWSING_BOOK:
						PassageSelector.this.from.book = position;
						// The id is stored next to the position because getFromPosition and
						// getToPosition use the id when it is set.
						PassageSelector.this.from.bookId = PassageSelector.this.module.books.getBookByPosition(position).id;
						PassageSelector.this.from.chapter = -1;
						PassageSelector.this.from.verse = -1;
						break;
					case BROWSING_CHAPTER:
						PassageSelector.this.from.chapter = position;
						PassageSelector.this.from.verse = -1;
						break;
					case BROWSING_VERSE:
						PassageSelector.this.from.verse = position;
						isReachedMin = true;
						break;
				}
				
				/*
				 * Increase browsing selection
				 */
				if(PassageSelector.this.from.browseSelection != BROWSING_VERSE)
					PassageSelector.this.from.browseSelection++;
				
				/*
				 * Update view/contents
				 */
				PassageSelector.this.setSelection(PassageSelector.this.from, PassageSelector.this.from.browseSelection);
				
				/*
				 * Close/submit if its autosubmit (config) & reached the lowest element.
				 */
				if(isReachedMin && !PassageSelector.this.isRange && MainActivity.hThis.config.getSetting("settPassageselectorVerseSubmit", true))
					PassageSelector.this.onDialogPositive();
			}
		});
		this.from.edit = (EditText) this.content.findViewById(R.id.idPassageSelectorFrom);
		this.from.tabBook = this.content.findViewById(R.id.idPassageSelectorBrowseFromTabBook);
		this.from.tabChapter = this.content.findViewById(R.id.idPassageSelectorBrowseFromTabChapter);
		this.from.tabVerse = this.content.findViewById(R.id.idPassageSelectorBrowseFromTabVerse);

		// Tab taps jump straight to a level without checking earlier picks; a chapter tab with no
		// book picked shows an empty grid, since setSelection builds no buttons for it.
		this.from.tabBook.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.from.browseSelection = BROWSING_BOOK; PassageSelector.this.setSelection(PassageSelector.this.from, BROWSING_BOOK); } });
		this.from.tabChapter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.from.browseSelection = BROWSING_CHAPTER; PassageSelector.this.setSelection(PassageSelector.this.from, BROWSING_CHAPTER); } });
		this.from.tabVerse.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.from.browseSelection = BROWSING_VERSE; PassageSelector.this.setSelection(PassageSelector.this.from, BROWSING_VERSE); } });
		
		// Empties the text and the picks and returns to the book level, marking the book tab
		// before the grid is redrawn.
		this.content.findViewById(R.id.idPassageSelectorFromClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PassageSelector.this.from.edit.setText("");
				PassageSelector.this.from.reset();

				PassageSelector.this.from.browseSelection = BROWSING_BOOK;
				PassageSelector.this.selectTab(PassageSelector.this.from, PassageSelector.this.from.browseSelection);
				PassageSelector.this.setSelection(PassageSelector.this.from, PassageSelector.this.from.browseSelection);
			}
		});
		this.selectTab(this.from, BROWSING_BOOK);
		
		
		if(this.isRange)
		{
			/*
			 * To instance variables
			 */
			this.to.grid = (GridView) this.content.findViewById(R.id.idPassageSelectorPassagesGridTo);
			// Same level logic as the start grid, applied to the end; because this branch only
			// runs in range mode, the autosubmit test here never passes.
			this.to.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					boolean isReachedMin = false;
					
					switch(PassageSelector.this.to.browseSelection)
					{
						case BROWSING_BOOK:
							PassageSelector.this.to.book = position;
							PassageSelector.this.to.bookId = PassageSelector.this.module.books.getBookByPosition(position).id;
							PassageSelector.this.to.chapter = -1;
							PassageSelector.this.to.verse = -1;
							break;
						case BROWSING_CHAPTER:
							PassageSelector.this.to.chapter = position;
							PassageSelector.this.to.verse = -1;
							break;
						case BROWSING_VERSE:
							PassageSelector.this.to.verse = position;
							isReachedMin = true;
							break;
					}
					
					/*
					 * Increase browsing selection
					 */
					if(PassageSelector.this.to.browseSelection != BROWSING_VERSE)
						PassageSelector.this.to.browseSelection++;
					
					/*
					 * Update view/contents
					 */
					PassageSelector.this.setSelection(PassageSelector.this.to, PassageSelector.this.to.browseSelection);
					
					/*
					 * Close/submit if its autosubmit (config) & reached the lowest element.
					 */
					if(isReachedMin && !PassageSelector.this.isRange && MainActivity.hThis.config.getSetting("settPassageselectorVerseSubmit", true))
						PassageSelector.this.onDialogPositive();
				}
			});
			this.to.edit = (EditText) this.content.findViewById(R.id.idPassageSelectorTo);
			this.to.tabBook = this.content.findViewById(R.id.idPassageSelectorBrowseToTabBook);
			this.to.tabChapter = this.content.findViewById(R.id.idPassageSelectorBrowseToTabChapter);
			this.to.tabVerse = this.content.findViewById(R.id.idPassageSelectorBrowseToTabVerse);
			
			this.to.tabBook.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.to.browseSelection = BROWSING_BOOK; PassageSelector.this.setSelection(PassageSelector.this.to, BROWSING_BOOK); } });
			this.to.tabChapter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.to.browseSelection = BROWSING_CHAPTER; PassageSelector.this.setSelection(PassageSelector.this.to, BROWSING_CHAPTER); } });
			this.to.tabVerse.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PassageSelector.this.to.browseSelection = BROWSING_VERSE; PassageSelector.this.setSelection(PassageSelector.this.to, BROWSING_VERSE); } });
			
			this.content.findViewById(R.id.idPassageSelectorToClear).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PassageSelector.this.to.edit.setText("");
					PassageSelector.this.to.reset();
					
					PassageSelector.this.to.browseSelection = BROWSING_BOOK;
					PassageSelector.this.selectTab(PassageSelector.this.to, PassageSelector.this.to.browseSelection);
					PassageSelector.this.setSelection(PassageSelector.this.to, PassageSelector.this.to.browseSelection);
				}
			});
			this.selectTab(this.to, BROWSING_BOOK);
		}
		else 
		{
			// Single mode hides the whole end section, and to keeps its null views.
			this.content.findViewById(R.id.idPassageSelectorToLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the grids (from, and to when ranged) with the list of books.
	 */
	public void iniPassages()
	{		
		if(this.module != null)
		{
			// Returns both ends to the book level; the end grid is refilled only in range mode,
			// because only then are its views bound.
			this.from.browseSelection = this.to.browseSelection = BROWSING_BOOK;
			this.setSelection(this.from, BROWSING_BOOK);
			if(this.isRange)
				this.setSelection(this.to, BROWSING_BOOK);
		}
	}
	
	/**
	 * Shows the dialog box
	 */
	public void show()
	{
		if(this.dialog != null)
		{
			// Only Bible-type modules open the dialog; any other type gets a short notice and
			// nothing is shown.
			if(this.module.typeId == Config.MODULE_TYPE_BIBLE)
				this.dialog.show();
			else
				Toast.makeText(this.context, this.context.getString(R.string.passageselectorOnlyForBookModules), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Hides the dialog box
	 */
	public void hide()
	{
		if(this.dialog != null)
		{
			Debug.log("PassageSelector.hide()", true);
			this.dialog.dismiss();
		}
	}

	/**
	 * Simple class for handling individual book/buttons
	 */
	private class Data {
		/**
		 * Name of the book
		 */
		public String name;
		
		/**
		 * Color of the book
		 */
		public String color;
	}
	/**
	 * Feeds a GridView from a Data array, and a null array gives an empty grid (count 0). Each
	 * cell is a freshly inflated square TextView, and getItemId is always 0.
	 */
	public class ContentAdapter  extends BaseAdapter
	{
		private final Data[] content;
		
		public ContentAdapter(Context c, Data[] content)
		{
			this.content = content;
		}
		
		public int getCount()
		{
			return this.content != null ? this.content.length : 0;
		}
		
		public String getItem(int position) { 
			return this.content != null ? this.content[position].name : null; 
		}
		
		public long getItemId(int position) { return 0; }
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			/*
			 * Get a copy of this view
			 */
			View v = PassageSelector.this.inflater.inflate(R.layout.passage_selector_item, null);
			
			/*
			 * Set the text & color background
			 */
			if(this.content != null)
			{
				Data data = this.content[position];
				
				TextView tv = (TextView) v;
				tv.setWidth((int) MainActivity.hThis.getResources().getDimension(R.dimen.dimPassageSelectorSquare));
				tv.setHeight((int) MainActivity.hThis.getResources().getDimension(R.dimen.dimPassageSelectorSquare));
				tv.setText(data.name, TextView.BufferType.SPANNABLE);
				// A non-empty color, as book cells carry, paints the cell and sets a fixed text
				// color; chapter and verse cells have an empty color and get a fixed default
				// background.
				if(data.color != null && !data.color.equals(""))
				{
					tv.setBackgroundColor(Utils.getColor(data.color));
					
					tv.setTextColor(Utils.getColor("e8e8e8"));
				}
				else
					tv.setBackgroundColor(0xCCEFEFEF);
			}
			
			
			return v;
		}
	}
	
	/**
	 * Updates the tabs, the input text and the grid buttons for the given browsing level.
	 * @param buttons The passage (from or to) to update
	 * @param browseSelection The browsing level (book, chapter or verse)
	 */
	private void setSelection(Passage buttons, int browseSelection)
	{
		/*
		 * Update tabs
		 */
		this.selectTab(buttons, browseSelection);
		
		/*
		 * Nothing to show without books
		 */
		if(this.module == null || this.module.books == null)
			return;
		
		/*
		 * Set the input text
		 */
		String input = "";
		// The text is the book's full name, then the one-based chapter after a space and the
		// one-based verse after a comma; for example, chapter=2 and verse=4 give "Name 3,5". A
		// missing chapter or verse is left off.
		if(buttons.book != -1 && buttons.book <= this.module.books.getCount()) { input += this.module.books.getBookByPosition(buttons.book).name; }
		if(buttons.chapter != -1) { input += " " + (buttons.chapter+1); }
		if(buttons.verse != -1) { input += "," + (buttons.verse+1); }
		buttons.edit.setText(input);
		
		/*
		 * Populate buttons
		 */
		Data[] buttonsContent = null;
		// Any failure while building buttons is logged together with the current text, and the
		// grid keeps its previous adapter.
		try
		{
			int numberOfChapters = 0;
			
			switch(browseSelection)
			{				
				case BROWSING_BOOK:
					buttonsContent = new Data[this.module.books.getCount()];
					for(int i = 0; i < this.module.books.getCount(); i++)
					{
						ModuleBooks.ModuleBooksBook book = this.module.books.getBookByPosition(i);
						buttonsContent[i] = new Data();
						buttonsContent[i].name = book.nameShort;
						buttonsContent[i].color = book.color;
					}
					break;
				
				case BROWSING_CHAPTER:
					// Without a picked book, buttonsContent stays null and the adapter shows an
					// empty grid.
					if(this.module.books.getCount() >= buttons.book && buttons.book != -1)
					{
						numberOfChapters = this.module.books.getBookByPosition(buttons.book).chapters;
						buttonsContent = new Data[ numberOfChapters ];
						for(int i = 0; i < numberOfChapters; i++)
						{
							buttonsContent[i] = new Data();
							buttonsContent[i].name = String.valueOf(i+1);
							buttonsContent[i].color = "";
						}
					}
					break;
					
				case BROWSING_VERSE:					
					int numberOfVerses = 0;
					if(this.module.books.getCount() >= buttons.book && buttons.book != -1)
					{
						// verses holds the verse count for each zero-based chapter; for example,
						// verses[2]=20 gives buttons 1 to 20 for chapter 3.
						if(this.module.books.getBookByPosition(buttons.book).verses.length >= buttons.chapter && buttons.chapter != -1)
						{
							numberOfVerses = this.module.books.getBookByPosition(buttons.book).verses[ buttons.chapter  ];
							buttonsContent = new Data[ numberOfVerses ];
							for(int i = 0; i < numberOfVerses; i++)
							{
								buttonsContent[i] = new Data();
								buttonsContent[i].name = String.valueOf(i+1);
								buttonsContent[i].color = "";
							}
						}
					}
					break;
			}
			
			buttons.grid.setAdapter(new ContentAdapter(this.context, buttonsContent));
		}
		catch(Exception e) {
			Debug.exception(this, e, true, input, true);
		}
	}

	/**
	 * When the user presses the previous button.
	 */
	public void onPrevClick(Passage buttons)
	{
		// Moves up one level, staying at book, and redraws; all picks are kept.
		if( buttons.browseSelection != BROWSING_BOOK )
			buttons.browseSelection--;
		
		this.setSelection(buttons, buttons.browseSelection);
	}
	
	/**
	 * When the user presses the next button.
	 */
	public void onNextClick(Passage buttons)
	{
		/*
		 * Test for prerequisites
		 */
		switch(buttons.browseSelection)
		{
			// Going deeper needs a pick at the current level; otherwise a toast appears and the
			// method returns with the level unchanged. At verse level it only redraws.
			case BROWSING_BOOK:
				if(buttons.book == -1) {
					Toast.makeText(this.context, "Pick a book first", Toast.LENGTH_SHORT).show();
				return;
				}
				break;
				
			case BROWSING_CHAPTER:
				if(buttons.chapter == -1) {
					Toast.makeText(this.context, "Pick a chapter first", Toast.LENGTH_SHORT).show();
				return;
				}
				break;
		}
		
		if( buttons.browseSelection != BROWSING_VERSE )
			buttons.browseSelection++;
		
		this.setSelection(buttons, buttons.browseSelection);
	}
	
	/**
	 * Sets a tab button to active state.
	 */
	public void selectTab(Passage buttons, int browseSelection)
	{
		// Clears all three tabs first so that only the tab for the given level ends up selected;
		// an unknown level leaves none selected.
		buttons.tabBook.setSelected(false);
		buttons.tabChapter.setSelected(false);
		buttons.tabVerse.setSelected(false);
		
		switch(browseSelection)
		{
			case BROWSING_BOOK:
				buttons.tabBook.setSelected(true);
				break;
			
			case BROWSING_CHAPTER:
				buttons.tabChapter.setSelected(true);
				break;
				
			case BROWSING_VERSE:
				buttons.tabVerse.setSelected(true);
				break;
		}
	}
	

	/**
	 *	Gets triggered when a dialog's positive button is pushed.
	 *	Notifies the listeners of the user's choice.
	 */
	public void onDialogPositive()
	{    
		// The first failing minimal-selection check shows a toast and skips notification, but the
		// dialog is hidden in every case.
		if(this.isMinimalSelectionBook && this.from.book == -1)
			Toast.makeText(this.context, "Pick at least a book", Toast.LENGTH_SHORT).show();
		else if(this.isMinimalSelectionChapter && this.from.chapter == -1)
			Toast.makeText(this.context, "Pick at least a chapter", Toast.LENGTH_SHORT).show();
		else if(this.isMinimalSelectionVerse && this.from.verse == -1)
			Toast.makeText(this.context, "Pick at least a verse", Toast.LENGTH_SHORT).show();
		else
		{
			// Both listeners get the same passage, and the submit listener also gets the passage's
			// own title.
			Book.BookPassage p = this.getPassage();
			
			if(this.onSubmitListener != null)
				this.onSubmitListener.onClick(p.getPassageTitle(), p);
			
			if(this.onPassageChangeListener != null)
				this.onPassageChangeListener.onPassageChange(p);
		}
	    
		this.hide();
	}
	
	/**
	 * Gets triggered when a dialog's negative button is pushed.
	 */
	public void onDialogNegative()
	{
		this.hide();
	}

	/**
	 *	Sets the alert dialog box title.
	 */
	public void setTitle(String title)
	{
		// The dialog is built in the constructor, so this works before show().
		this.dialog.setTitle(title);
	}
	
	public void setPassage(Book.BookPassage passage)
	{
		// Nothing is loaded for a null passage, for one without start parts, or for a non-Bible
		// module.
		if(passage == null || passage.fromParts == null)
			return;
		
		if(this.module.typeId != Config.MODULE_TYPE_BIBLE)
			return;
		
		try
		{
			ModuleBooks.ModuleBooksBook fromBook = this.module.books.getBookById(passage.fromParts.book);
			// An id the module lacks falls back to position 0 while bookId keeps the given id.
			// Chapter and verse are one-based in the passage and zero-based here, -1 when absent.
			this.from.book = fromBook == null ? 0 : fromBook.position;
			this.from.bookId = passage.fromParts.book;
			this.from.chapter = passage.fromParts.isChapter ? passage.fromParts.chapter - 1 : -1;
			this.from.verse = passage.fromParts.isVerse ? passage.fromParts.verse - 1 : -1;
			// Redraws at the level each end already shows, not at a level derived from the
			// passage.
			this.selectTab(this.from, this.from.browseSelection);
			this.setSelection(this.from, this.from.browseSelection);
			
			// A selector without a range has no end views, so only the start is taken.
			if(this.isRange && passage.isRange)
			{
				ModuleBooks.ModuleBooksBook toBook = this.module.books.getBookById(passage.toParts.book);
				this.to.book = toBook == null ? 0 : toBook.position;
				this.to.bookId = passage.toParts.book;
				if(!passage.toParts.isChapter && !passage.toParts.isVerse) {
					this.to.chapter = -1;
					this.to.verse = -1;
				}
				else if(passage.toParts.isChapter && !passage.toParts.isVerse) {
					// An end chapter greater than the start chapter is stepped back once more
					// before the zero-based shift; for example, from chapter 2 to chapter 5 gives
					// to.chapter=3, and an end equal to the start (2) gives 1.
					this.to.chapter = (passage.toParts.chapter > passage.fromParts.chapter ? passage.toParts.chapter - 1: passage.toParts.chapter)-1;
					this.to.verse = -1;
				}
				else {
					// A picked verse end is kept as it is. An open end lies past the chapter's last verse
					// and is taken back as the chapter without a verse, which getToPosition writes the same.
					this.to.chapter = passage.toParts.chapter - 1;
					this.to.verse = passage.isToPastLastVerse(toBook) ? -1 : passage.toParts.verse - 1;
				}
				this.selectTab(this.to, this.to.browseSelection);
				this.setSelection(this.to, this.to.browseSelection);
			}
		}
		catch(Exception e) {
			Debug.exception(this, e, true, "Passage input: " + passage.input, true);
		}
	}
	
	public String getPassageTitle()
	{
		String createTitle = this.from.edit.getText().toString();
		// In range mode a non-empty end text is joined with " - "; for example, "Name 1" and "Name
		// 3" give "Name 1 - Name 3".
		createTitle += this.isRange ? (this.to.edit.getText().toString().equals("") ? "" : " - " + this.to.edit.getText().toString()) : "";

		return createTitle;
	}
	
	public Book.BookPassage getPassage()
	{
		Debug.log("PassageSlector.getPassage()", this.getFromPosition() + " " + this.getToPosition(), true);
		
		// Both ends are packed into positions, and BookPassage builds itself from them against the
		// current module.
		return (new Book.BookPassage()).iniFromPassage(this.getFromPosition(), this.getToPosition(), this.module);
	}
	
	public int getFromPosition()
	{
		// Uses the module's book id, or else position+1. An unset chapter or verse (-1) adds 0 for
		// that part; for example, bookId 1, chapter=2, verse=4 give 1*BOOK_INDEX + 3*CHAPTER_INDEX
		// + 5. A book id of 0 or less gives 0.
		int bookId = this.from.bookId != -1 ? this.from.bookId : this.from.book + 1;
		
		return bookId > 0 ? bookId * Book.BookPassage.BOOK_INDEX + (this.from.chapter + 1) * Book.BookPassage.CHAPTER_INDEX + (this.from.verse+1) : 0;
	}
	
	public int getToPosition()
	{
		int bookId = this.to.bookId != -1 ? this.to.bookId : this.to.book + 1;
		int resultPosition = 0;
		
		if(bookId > 0)
		{
			// An open end lies just past the last verse: with no chapter it takes the book's last
			// chapter and that chapter's verse count +1, so 3 chapters with 20 verses in the last
			// give chapter 3, verse 21. Lookups use the position to.book, while the prefix uses
			// bookId.
			if(this.to.chapter < 0 && this.to.verse < 0) 
				resultPosition = bookId * Book.BookPassage.BOOK_INDEX + this.module.books.getBookByPosition(this.to.book).chapters  * Book.BookPassage.CHAPTER_INDEX + (this.module.books.getBookByPosition(this.to.book).verses[this.module.books.getBookByPosition(this.to.book).chapters-1]+1);
			else if(this.to.chapter >= 0 && this.to.verse < 0)
				resultPosition = bookId * Book.BookPassage.BOOK_INDEX + (this.to.chapter+1)* Book.BookPassage.CHAPTER_INDEX + (this.module.books.getBookByPosition(this.to.book).verses[this.to.chapter]+1);
			else
				resultPosition = bookId * Book.BookPassage.BOOK_INDEX + (this.to.chapter+1)* Book.BookPassage.CHAPTER_INDEX + (this.to.verse+1);
		}
		
		return resultPosition;
	}
	
	public boolean getFromIsOt()
	{
		// With no book picked the id falls back to book+1 = 0, which scales to 0 and so counts as
		// OT.
		int positionFrom = this.from.bookId != -1 ? this.from.bookId : this.from.book + 1;
		positionFrom = positionFrom * Book.BookPassage.BOOK_INDEX;
		
		return positionFrom <= this.MAX_POSITION_OT;
	}
	
	public boolean getFromIsNt()
	{
		int positionFrom = this.from.bookId != -1 ? this.from.bookId : this.from.book + 1;
		positionFrom = positionFrom * Book.BookPassage.BOOK_INDEX;
		
		// Needs the id-based value above the OT limit and the position-based value (book+1) within
		// MAX_POSITION_NT.
		if(positionFrom > this.MAX_POSITION_OT && (this.from.book+1) * Book.BookPassage.BOOK_INDEX <= this.MAX_POSITION_NT)
			return true;
		
		return false;
	}
	
	public void setMinimalSelectionBook(boolean value) { this.isMinimalSelectionBook = value; }
	public void setMinimalSelectionChapter(boolean value) { this.isMinimalSelectionChapter = value; }
	public void setMinimalSelectionVerse(boolean value) { this.isMinimalSelectionVerse = value; }
	
	public void setModule(bible.lexicon.modules.Module module)
	{
		this.module = module;
		
		// Book positions differ between modules: each end keeps its book by id, or is cleared when
		// the new module lacks that book.
		for(Passage end : new Passage[] { this.from, this.to })
		{
			// If the new module has no books list, both ends are cleared.
			ModuleBooks.ModuleBooksBook book = this.module.books != null ? this.module.books.getBookById(end.bookId) : null;
			if(book != null) end.book = book.position; else end.reset();
		}
		
		// Only Bible modules have their grids refilled, which also returns both ends to the book
		// level; otherwise the grids keep what they showed before.
		if(this.module.typeId == Config.MODULE_TYPE_BIBLE)
			this.iniPassages();
	}
	
	public bible.lexicon.modules.Module getModule()
	{
		return this.module;
	}
	
	public boolean isPassage(String input)
	{
		return true;
	}

	/**
	 * Each listener kind holds one listener; setting it again replaces the old one, and null turns
	 * it off.
	 */
	public void setOnSubmitListener(OnSubmitListener listener) { this.onSubmitListener = listener; }
	public interface OnSubmitListener {
		public void onClick(String title, bible.lexicon.modules.Book.BookPassage passage);
	}

	public void setOnPassageChangeListener(OnPassageChangeListener listener) { this.onPassageChangeListener = listener; }
	public interface OnPassageChangeListener {
		public void onPassageChange(bible.lexicon.modules.Book.BookPassage passage);
	}
	
	/**
	 * Steps the start back one chapter. It moves to the previous book's last chapter when the
	 * chapter is 0 or unset, and it returns without notifying when there is no earlier book.
	 */
	public void prevFromByChapter()
	{
		if(this.from.chapter > 0) {
			this.from.chapter--;
		}
		else if(this.from.book > 0){
			this.from.book--;
			// The id is decremented along with the position rather than looked up.
			this.from.bookId--;
			this.from.chapter = this.module.books.getBookByPosition(this.from.book).chapters-1;
		}
		else {
			return;
		}

		// A new chapter clears the verse, as a tap in the chapter grid does.
		this.from.verse = -1;
		// Shows the chapter grid of the resulting book and notifies both listeners as a submit
		// would, without touching the dialog.
		this.setSelection(this.from, BROWSING_CHAPTER);
		
		Book.BookPassage p = this.getPassage();
		
		if(this.onSubmitListener != null)
			this.onSubmitListener.onClick(p.getPassageTitle(), p);
		
		if(this.onPassageChangeListener != null)
			this.onPassageChangeListener.onPassageChange(p);
	}
	
	public void nextFromByChapter()
	{
		// Advances one chapter, or to chapter 0 of the next book after the last chapter; an unset
		// chapter (-1) becomes 0. At the last chapter of the last book it returns silently.
		if((this.from.chapter+1) < this.module.books.getBookByPosition(this.from.book).chapters) {
			this.from.chapter++;
		}
		else if((this.from.book + 1) < this.module.books.getCount()){
			this.from.book++;
			this.from.bookId++;
			this.from.chapter = 0;
		}
		else {
			return;
		}

		this.from.verse = -1;
		this.setSelection(this.from, BROWSING_CHAPTER);	
		
		Book.BookPassage p = this.getPassage();
		
		if(this.onSubmitListener != null)
			this.onSubmitListener.onClick(p.getPassageTitle(), p);
		
		if(this.onPassageChangeListener != null)
			this.onPassageChangeListener.onPassageChange(p);
	}
	
	public void prevFromByVerse()
	{
		// At verse 0 it moves to the last verse of the previous chapter (count-1, so 20 verses
		// give index 19), and at chapter 0 to the last verse of the previous book's last chapter.
		// The first verse of the first book returns without notifying.
		if(this.from.verse > 0) {
			this.from.verse--;
		}
		else if(this.from.chapter > 0){
			this.from.chapter--;
			this.from.verse = this.module.books.getBookByPosition(this.from.book).verses[this.from.chapter]-1;
		}
		else {
			if(this.from.book <= 0)
				return;
			
			this.from.book--;
			this.from.bookId--;
			this.from.chapter = this.module.books.getBookByPosition(this.from.book).chapters-1;
			this.from.verse = this.module.books.getBookByPosition(this.from.book).verses[this.from.chapter]-1;
		}

		// Redraws with the chapter grid while the text box shows the new verse.
		this.setSelection(this.from, BROWSING_CHAPTER);
		
		Book.BookPassage p = this.getPassage();
		
		if(this.onSubmitListener != null)
			this.onSubmitListener.onClick(p.getPassageTitle(), p);
		
		if(this.onPassageChangeListener != null)
			this.onPassageChangeListener.onPassageChange(p);
	}
	
	public void nextFromByVerse()
	{
		// Rolls to verse 0 of the next chapter, then to chapter 0 verse 0 of the next book; for
		// example, index 9 in a 10-verse chapter moves to the next chapter. After the last verse
		// of the last book it returns silently.
		if((this.from.verse + 1) < this.module.books.getBookByPosition(this.from.book).verses[this.from.chapter]) {
			this.from.verse++;
		}
		else if((this.from.chapter+1) < this.module.books.getBookByPosition(this.from.book).chapters){
			this.from.chapter++;
			this.from.verse = 0;
		}
		else if((this.from.book + 1) < this.module.books.getCount()){
			this.from.book++;
			this.from.bookId++;
			this.from.chapter = 0;
			this.from.verse = 0;
		}
		else {
			return;
		}

		this.setSelection(this.from, BROWSING_CHAPTER);	
		
		Book.BookPassage p = this.getPassage();
		
		if(this.onSubmitListener != null)
			this.onSubmitListener.onClick(p.getPassageTitle(), p);
		
		if(this.onPassageChangeListener != null)
			this.onPassageChangeListener.onPassageChange(p);
	}
}
