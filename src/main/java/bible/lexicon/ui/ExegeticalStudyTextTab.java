/*
 * Shows one verse position side by side in every enabled Bible module, each module in its own row,
 * and lets the user navigate, pick modules, reorder them and choose a selected module. The
 * constructor reads each module's order and use setting from config, sorts modules, builds books
 * and picks book, and only then binds and sets up the views, passage selector and module menu.
 * Every passage or book change goes through refreshVerseList, which rebuilds the rows and starts
 * one VerseSearchTask per row; each task hands its verse back on the UI thread to setPassageText.
 * Tapped words are looked up in the module database and appended to the browser's search text.
 * Registered listeners hear of passage, book-list and selected-book changes, and a passage change
 * also saves the last passage.
 */
package bible.lexicon.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book.BookPassage;
import bible.lexicon.modules.Book.SearchSettings;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.modules.Verse;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.OnSwipeTouchListener;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * modules holds every module, sorted in place by order; books holds an open Bible for each enabled
 * one, in the same order. book is the selected Bible, which after a menu pick is a separate
 * instance from any in books.
 */
public  class ExegeticalStudyTextTab extends TabBase {

	public interface OnPassageChangeListener {
		/**
		 * The selector is passed along so a listener can read the full selection, not only the
		 * passage.
		 */
		void onPassageChange(PassageSelector psPassage, BookPassage passage);
	}

	public interface OnBooksChangeListener {
		void onBooksChange(ArrayList<Bible> books);
	}
	
	public interface OnSelectedBookChangeListener {
		void onSelectedBookChange(Bible book);
	}

	/**
	 * Per-module keys are built by appending the module identifier, so each module keeps its own
	 * use flag and order.
	 */
	private final String SETT_LASTPASSAGE = "settExegeticalStudyLastPassage";
	private final String SETT_USEBOOK = "settExegeticalStudyUseBook";
	private final String SETT_SELECTEDBOOK = "settExegeticalStudySelectedBook";
	private final String SETT_BOOKORDER = "settExegeticalStudyBookOrder";
	private final String SETT_BOOKICONS = "settExegeticalstudyBooksIcons";
	
	private final ExegeticalStudyTab exegeticalstudy;
	private final ArrayList<Module> modules;
	private final ArrayList<Bible> books;
	private final ArrayList<OnPassageChangeListener> onPassageChangeListeners;
	private final ArrayList<OnBooksChangeListener> onBooksChangeListeners;
	private final ArrayList<OnSelectedBookChangeListener> onSelectedBookChangeListeners;
	private final WordOptions wordOptions;
	private Bible book;
	private PassageSelector psPassage;
	private View vBooks, vSelectPassage;
	private TextView tvSelectPassageText;
	private ImageView btPrev, btNext;
	private RelativeLayout lNavigation;
	private LinearLayout lVerses;
	private ModulesMenu menuBooks;

	public ExegeticalStudyTextTab(ExegeticalStudyTab exegeticalstudy, ArrayList<Module> modules) {
		super(exegeticalstudy.getContext(), R.layout.exegeticalstudy_text);

		this.exegeticalstudy = exegeticalstudy;
		book = null;
		onPassageChangeListeners = new ArrayList<ExegeticalStudyTextTab.OnPassageChangeListener>();
		onBooksChangeListeners = new ArrayList<OnBooksChangeListener>();
		onSelectedBookChangeListeners = new ArrayList<OnSelectedBookChangeListener>();
		this.modules = modules;
		wordOptions = new WordOptions();

		// The default order is i + 1, so modules with no stored order keep the incoming list
		// order; the third module gets 3.
		for (int i = 0; i < this.modules.size(); i++) {
			Module m = this.modules.get(i);
			m.order = config.getSetting(SETT_BOOKORDER + m.identifier, i + 1);
		}

		// Sorting first means books, which is built from modules in the next loop, follows the
		// stored order.
		sortModules();

		books = new ArrayList<Bible>();

		for (int i = 0; i < this.modules.size(); i++) {
			Module m = this.modules.get(i);

			// A module with no stored flag counts as enabled.
			if (config.getSetting(SETT_USEBOOK + m.identifier, true)) {
				books.add(new Bible(m));
			}
		}

		// The stored selection is looked up only among books. If that module is disabled or
		// missing, the first book is used instead, and book stays null when no module is enabled.
		String selbook = config.getSetting(SETT_SELECTEDBOOK, null);

		if (selbook != null) {
			book = ModuleList.getBibleByIdentifier(books, selbook);
		}

		if (book == null && !books.isEmpty()) {
			book = books.get(0);
		}

		this.exegeticalstudy.setBrowserBooks(books);
		this.exegeticalstudy.setBrowserBooksSelected(book);

		// bindLayout must run before iniLayout, which attaches listeners to the bound views.
		// psPassage must exist before anything calls refreshVerseList.
		bindLayout();
		iniLayout();
		iniPassageSelector();
		iniBookList();
	}

	@Override
	protected void iniBackgroundColor() {
	}

	@Override
	public void onShow() {
		super.onShow();
		exegeticalstudy.resize(0);
	}

	@Override
	public void select() {
		if (tabsHandler.getHiddenContentMode())
			super.select();
	}

	@Override
	public void onClose() {
		// The open Bibles in books are released before the base class tears the tab down.
		Bible.clear(books);
		super.onClose();
	}

	/**
	 * Must be called after construction, since the constructor sets no passage. It restores the
	 * saved passage, falling back to the John position, and parses it against the selected module
	 * (null when there is none). It then fires all three listener kinds, so listeners added after
	 * construction still get the starting state.
	 */
	public void iniDefaultPassage() {
		BookPassage defaultPassage = new BookPassage();
		String lastPassage = config.getSetting(SETT_LASTPASSAGE,
				String.valueOf(Config.NT_DEF_POSITION_JOHN));
		Module m = book != null ? book.module : null;
		defaultPassage = defaultPassage.iniFromPassage(lastPassage, m);
		psPassage.setPassage(defaultPassage);
		tvSelectPassageText.setText(defaultPassage.getPassageTitleFrom());
		exegeticalstudy.setTabSubtitle(defaultPassage.getPassageTitleFrom());
		refreshVerseList();
		runOnBooksChangeListeners(books);
		runOnSelectedBookChangeListeners(book);
		runOnPassageChangeListeners(defaultPassage);
		// The hint template's {book} placeholder is replaced with the selected module's short
		// title.
		if (book != null)
			exegeticalstudy.ndlBrowser.setSearchedTextHint(context
					.getString(R.string.exegeticalstudyBrowserSearchTextHint)
					.replace("{book}", book.module.titleShort));
	}

	private void bindLayout() {
		vBooks = content.findViewById(R.id.idTabExegeticalStudySelectBooks);
		vSelectPassage = content
				.findViewById(R.id.idTabExegeticalStudyPassageSelect);
		tvSelectPassageText = (TextView) content
				.findViewById(R.id.idTabExegeticalStudyPassageSelectText);
		btPrev = (ImageView) content
				.findViewById(R.id.idTabExegeticalStudyPassageSelectPrev);
		btNext = (ImageView) content
				.findViewById(R.id.idTabExegeticalStudyPassageSelectNext);
		lNavigation = (RelativeLayout) content
				.findViewById(R.id.idTabExegeticalStudyNavigation);
		lVerses = (LinearLayout) content
				.findViewById(R.id.idTabExegeticalStudyVerses);
	}

	private void iniLayout() {
		((ImageView) content
				.findViewById(R.id.idTabExegeticalStudySelectBooksIcon))
				.setImageBitmap(Module
						.getModuleIcon(R.drawable.ic_action_library));
		vBooks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuBooks.show();
			}
		});
		// Night mode uses the _in variant of the arrow icons.
		btPrev.setImageDrawable(Utils
				.getDrawable(Config.isNightMode ? R.drawable.ic_action_prev_in
						: R.drawable.ic_action_prev));
		btPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prevVerse();
			}
		});
		((ImageView) content
				.findViewById(R.id.idTabExegeticalStudyPassageSelectIcon))
				.setImageBitmap(Module
						.getModuleIcon(R.drawable.ic_action_passagetranslation));
		vSelectPassage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				psPassage.show();
			}
		});
		btNext.setImageDrawable(Utils
				.getDrawable(Config.isNightMode ? R.drawable.ic_action_next_in
						: R.drawable.ic_action_next));
		btNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextVerse();
			}
		});
		// Swiping right goes to the previous verse and swiping left to the next one. Single taps
		// are consumed.
		content.setOnTouchListener(new OnSwipeTouchListener() {
			public boolean onSwipeRight() {
				prevVerse();
				return true;
			}

			public boolean onSwipeLeft() {
				nextVerse();
				return true;
			}

			public boolean onOnSingleTapUp() {
				return true;
			}
		});
		// 101: custom "add to search" word option
		wordOptions.addCustomOption(
				101,
				context.getString(R.string.exegeticalstudyWordOptionsAddToSearch));
		wordOptions.setOnCustomOptionListener(new WordOptions.OnCustomOptionListener() {
			public void onOptionSelect(int action, Word word) {
				switch (action) {
				case 101:
					// The plain word form is preferred; the accented form is used only when the
					// plain one is empty.
					String wrd = !word.word.equals("") ? word.word
							: word.wordAccented;
					exegeticalstudy.ndlBrowser.appendSearchedText(wrd.trim());
					break;
				}
			}
		});
		// The border separating the split panes is shown only in split content mode.
		if (!exegeticalstudy.isSplitContent)
			content.findViewById(R.id.idTabExegeticalStudyBorder).setVisibility(
					View.GONE);
	}

	/**
	 * Navigation is ignored while any verse task is still running, so a new passage cannot start
	 * while rows are loading.
	 */
	private void prevVerse() {
		if (isTasksEmpty())
			psPassage.prevFromByVerse();
	}

	private void nextVerse() {
		if (isTasksEmpty())
			psPassage.nextFromByVerse();
	}

	private void iniPassageSelector() {
		psPassage = new PassageSelector(context, null, false);
		// The selector is restricted to chapter-level minimal selection. Its module is set only
		// when a book exists.
		psPassage.setMinimalSelectionChapter(true);
		if (book != null)
			psPassage.setModule(book.module);
		// On submit, the rows are rebuilt and the new title goes to both the tab subtitle and the
		// select button. Each passage change is forwarded to this tab's listeners separately.
		psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
			public void onClick(String passage, BookPassage bp) {
				refreshVerseList();
				exegeticalstudy.setTabSubtitle(passage);
				tvSelectPassageText.setText(passage);
			}
		});
		psPassage.setOnPassageChangeListener(new PassageSelector.OnPassageChangeListener() {
			public void onPassageChange(BookPassage passage) {
				runOnPassageChangeListeners(passage);
			}
		});
	}

	private void iniBookList() {
		menuBooks = new ModulesMenu(context, true, true, true);
		menuBooks.setTitle(context
				.getString(R.string.exegeticalstudyTextTabSelectBooks));
		// Each module is listed with a check state that mirrors its stored use flag, defaulting to
		// checked.
		menuBooks.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
			public void onLoadData(ModulesMenu modMenu) {
				for (int i = 0; i < modules.size(); i++) {
					Module m = modules.get(i);
					modMenu.add(
							m,
							config.getSetting(SETT_USEBOOK + m.identifier,
									true));
				}

				if (book != null)
					modMenu.setSelectedModule(book.module);
			}
		});
		menuBooks.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item,
					Module m, Object param) {
				// The previously selected Bible is closed before it is replaced, unless it is one of
				// books, which stay open for the verse searches.
				if (!books.contains(book))
					Bible.close(book);
				// A fresh Bible is opened even when the module is already in books. The rows are
				// not rebuilt here, so their check marks follow the new selection only at the next
				// refreshVerseList.
				book = new Bible(m);
				config.setSetting(SETT_SELECTEDBOOK, book.module.identifier);
				exegeticalstudy.ndlBrowser.setSearchedTextHint(context
						.getString(
								R.string.exegeticalstudyBrowserSearchTextHint)
						.replace("{book}", book.module.titleShort));
				exegeticalstudy.setBrowserBooksSelected(book);
				runOnSelectedBookChangeListeners(book);
			}
		});
		menuBooks.setOnSelectedListener(new ModulesMenu.OnSelectedListener() {
			public void onSelect(ModulesMenu menu, ArrayList<Module> items) {
				// An empty selection is ignored, leaving the previous flags and books as they
				// were.
				if (!items.isEmpty()) {
					Bible.clear(books);
					for (int i = 0; i < modules.size(); i++) {
						Module m = modules.get(i);
						// Each module's use flag is rewritten from whether it is among the checked
						// items. A Bible is added for each checked module, so books keeps the
						// modules order.
						boolean use = ModuleList.getModuleByModule(items, m) != null;
						config.setSetting(SETT_USEBOOK + m.identifier, use);
						if (use)
							books.add(new Bible(m));
					}
					exegeticalstudy.setBrowserBooks(books);
					runOnBooksChangeListeners(books);
					refreshVerseList();
					exegeticalstudy.setBrowserBooksSelected(book);
				}
			}
		});
		menuBooks.setOnDragedListener(new ModulesMenu.OnDragedListener() {
			public void onDraged(ModulesMenu menu,
					ArrayList<ModulesMenu.ContextMenuData> items) {
				// Each dragged item's new order is stored and copied onto the shared Module. Both
				// lists are then re-sorted and the rows rebuilt in the new order.
				for (int i = 0; i < items.size(); i++) {
					ModulesMenu.ContextMenuData item = items.get(i);
					config.setSetting(SETT_BOOKORDER + item.module.identifier,
							item.order);
					Module m = ModuleList.getModuleByModule(modules,
							item.module);
					m.order = item.order;
					// Each of books has its own Module, whose order is set too so books sort alike.
					Bible b = ModuleList.getBibleByModule(books, item.module);
					if (b != null)
						b.module.order = item.order;
				}
				sortModules();
				sortBooks(books);
				exegeticalstudy.setBrowserBooks(books);
				refreshVerseList();
				exegeticalstudy.setBrowserBooksSelected(book);
			}
		});
		menuBooks.hide();
	}

	/**
	 * Rows are removed and running tasks stopped before new ones start, so results for an old
	 * passage cannot land in the new layout.
	 */
	private void refreshVerseList() {
		setSearching(true);
		lVerses.removeAllViews();
		stopTasks();

		for (int i = 0; i < books.size(); i++) {
			Bible b = books.get(i);
			boolean display = config.getSetting(SETT_USEBOOK
					+ b.module.identifier, true);

			// An OT passage shows only modules with hasOt, and an NT passage only those with
			// hasNt. If both checks apply, the NT check decides. For example, a module without OT
			// content is skipped for an OT passage.
			if (display) {
				if (psPassage.getFromIsOt())
					display = b.module.hasOt;

				if (psPassage.getFromIsNt())
					display = b.module.hasNt;
			}

			if (display)
				addBookPassage(b, psPassage.getFromPosition());
		}
	}

	private void addBookPassage(Bible b, int position) {
		// The row is added before its task starts, so rows stay in books order whichever task
		// finishes first.
		View v = inflater.inflate(R.layout.exegeticalstudy_text_passage, null);
		((TextView) v.findViewById(R.id.idExegeticalstudyTextTitle))
				.setText(b.module.titleShort);

		lVerses.addView(v);

		VerseSearchTask task = new VerseSearchTask();
		task.view = v;
		task.book = b;
		task.position = position;

		// Registering the task lets isTasksEmpty and stopTasks see it. The thread pool lets the
		// rows load in parallel.
		addTask(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called on the UI thread from onProgressUpdate. It dereferences this.book, so a book must be
	 * selected by then.
	 */
	private void setPassageText(View v, Verse verse) {
		ImageView book_selected = (ImageView) v
				.findViewById(R.id.idExegeticalstudyTextSelected);

		// The check mark marks the row whose module has the same id as the selected book.
		if(this.book.module.isSameId(verse.module))
		{
			book_selected.setImageDrawable(context.getResources().getDrawable(
					Config.isNightMode ? R.drawable.ic_action_checked
							: R.drawable.ic_action_checked_in));
			book_selected.setVisibility(View.VISIBLE);
		} else
			book_selected.setVisibility(View.GONE);
		
		// The thumbnail appears only when the icons setting is on and the module has one. It is
		// loaded at 20dp by 34.4dp.
		if(config.getSetting(SETT_BOOKICONS, false) && verse.module.hasThumb)
		{
			ImageView thumb = (ImageView) v.findViewById(R.id.idExegeticalstudyTextIcon);
			
			verse.module.loadThumb(thumb, Utils.dp2px(20), (int) Utils
					.dp2px(34.4f));
			
			thumb.setVisibility(View.VISIBLE);
		}
		
		TextView tv = (TextView) v.findViewById(R.id.idExegeticalstudyTextPassage);

		if (verse.module.hFont != null)
			tv.setTypeface(verse.module.hFont);

		if (verse.content != null) {
			tv.setTextColor(Utils.getTextColorOfMode());
			// The size is stored as a string and parsed. Greek and Arabic get 3 more and Hebrew 4
			// more, so a stored 16 becomes 20 for Hebrew.
			float fs = Float.valueOf(config.getSetting(
					Config.SETT_FONTSIZEEXEGETICALSTUDY, Config.SETT_FONTSIZEEXEGETICALSTUDY_DEF));

			if (verse.module.isGreek || verse.module.isArabic)
				fs += 3f;
			else if (verse.module.isHebrew)
				fs += 4f;

			setTextSize(tv, fs);
			// The SPANNABLE buffer type is needed because makeTextViewWordsClickable casts
			// getText() to Spannable. The tag carries the verse to the word click handler.
			tv.setText(Html.fromHtml(verse.content), TextView.BufferType.SPANNABLE);
			tv.setTag(verse);
			makeTextViewWordsClickable(tv);
		}
	}

	/**
	 * Sorts ascending by module order. Collections.sort is stable, so books with equal order keep
	 * their relative position.
	 */
	public void sortBooks(ArrayList<Bible> bibles) {
		Collections.sort(bibles, new Comparator<Bible>() {
			public int compare(Bible a, Bible b) {
				if (a.module.order > b.module.order) {
					return 1;
				} else if (a.module.order < b.module.order) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	public void sortModules() {
		Collections.sort(modules, new Comparator<Module>() {
			public int compare(Module a, Module b) {
				if (a.order > b.order) {
					return 1;
				} else if (a.order < b.order) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * Runs the same steps as a submit from the selector, except that the tab subtitle is left
	 * unchanged.
	 */
	public void setPassage(BookPassage passage) {
		psPassage.setPassage(passage);
		tvSelectPassageText.setText(passage.getPassageTitleFrom());
		refreshVerseList();
		runOnPassageChangeListeners(passage);
	}

	public ArrayList<Bible> getBooks() {
		return books;
	}

	public Bible getBook() {
		return book;
	}

	public PassageSelector getPassageSelector() {
		return psPassage;
	}

	public void setSearching(boolean searching) {
		// INVISIBLE hides the navigation while keeping its layout space, so rows do not shift as
		// loading ends.
		lNavigation.setVisibility(searching ? View.INVISIBLE : View.VISIBLE);
		setTabSearching(searching);
	}

	public void addOnPassageChangeListener(OnPassageChangeListener listener) {
		onPassageChangeListeners.add(listener);
	}

	public void addOnBooksChangeListener(OnBooksChangeListener listener) {
		onBooksChangeListeners.add(listener);
	}
	
	public void addOnSelectedBookChangeListener(OnSelectedBookChangeListener listener) {
		onSelectedBookChangeListeners.add(listener);
	}

	public void removeOnPassageChangeListener(OnPassageChangeListener listener) {
		onPassageChangeListeners.remove(listener);
	}

	public void removeOnBooksChangeListener(OnBooksChangeListener listener) {
		onBooksChangeListeners.remove(listener);
	}
	
	public void removeOnSelectedBookChangeListener(OnSelectedBookChangeListener listener) {
		onSelectedBookChangeListeners.remove(listener);
	}

	private void runOnPassageChangeListeners(BookPassage passage) {
		// Every passage notification also saves the passage as the last one, which is what
		// iniDefaultPassage restores later.
		config.setSetting(SETT_LASTPASSAGE, passage.getStoreString(false));

		for (int i = 0; i < onPassageChangeListeners.size(); i++)
			onPassageChangeListeners.get(i).onPassageChange(psPassage, passage);
	}

	private void runOnBooksChangeListeners(ArrayList<Bible> bibles) {
		for (int i = 0; i < onBooksChangeListeners.size(); i++)
			onBooksChangeListeners.get(i).onBooksChange(Bible.clone(bibles));
	}
	
	private void runOnSelectedBookChangeListeners(Bible book) {
		for (int i = 0; i < onSelectedBookChangeListeners.size(); i++)
			onSelectedBookChangeListeners.get(i).onSelectedBookChange(Bible.clone(book));
	}

	/**
	 * Collects the positions of spaces and Hebrew maqefs, then sorts them so the two scans merge
	 * into one ascending list. One span is made for each stretch between separators. For "ab cd"
	 * the separators are [2], which gives spans [0,2) and [3,5). Adjacent separators produce an
	 * empty span.
	 */
	public void makeTextViewWordsClickable(final TextView tv) {
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		Spannable spantext = (Spannable) tv.getText();
		String text = tv.getText().toString();
		int index = text.indexOf(" ");
		List<Integer> seps = new ArrayList<Integer>();

		while (index != -1) {
			seps.add(index);
			index = text.indexOf(" ", index + 1);
		}
		
		// Hebrew maqef also separates words
		index = text.indexOf("\u05be");
		
		while (index != -1) {
			seps.add(index);
			index = text.indexOf("\u05be", index + 1);
		}

		Collections.sort(seps, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				if (a > b) {
					return 1;
				} else if (a < b) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		int start = 0;
		Integer[] sepsarr = seps.toArray(new Integer[0]);

		// The loop runs one step more than there are separators, so the last span runs to the end
		// of the text.
		for (int i = 0; i <= sepsarr.length; i++) {
			int end = i < sepsarr.length ? sepsarr[i] : spantext.length();
			ClickableSpan clickableSpan = new ClickableSpan() {
				public void onClick(View textView) {
					TextView tv = (TextView) textView;
					CharSequence strs = null;

					try {
						// On a tap, LinkMovementMethod selects the span's range, so the selection
						// bounds give the tapped word. If reading them fails, strs stays null and
						// the tap is ignored.
						strs = tv.getText().subSequence(tv.getSelectionStart(),
								tv.getSelectionEnd());
					} catch (Exception e) {
					}

					if (strs != null) {
						String str = strs.toString();
						onWordClick((Verse) tv.getTag(), str);
					}
				}

				// Left empty so the words keep the verse styling, with no link colour or
				// underline.
				public void updateDrawState(TextPaint ds) {
				}
			};

			spantext.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Adding 1 skips the single separator character before the next word.
			start = end + 1;
		}
	}

	/**
	 * Looks up the tapped word or words in the module database. Rows are grouped by word_accented,
	 * limited to the verse's position, and matched against each space-separated word; the text
	 * shows words without the paragraph mark that word_accented keeps.
	 */
	private void onWordClick(Verse verse, String word) {
		verse.module.db.addGroupBy("word_accented");
		verse.module.db.addWhere("position = " + String.valueOf(verse.position));

		String[] words = word.split(" ");

		for (int i = 0; i < words.length; i++)
			verse.module.db.addWhere("REPLACE(word_accented, '\u00b6', '') = "
					+ verse.module.db.q(words[i]), i == 0 ? "AND" : "OR");

		// The first word is joined with AND and any further words with OR.
		Cursor items = verse.module.db.getItems("data");

		if (items != null) {
			// With the popup setting on, the options dialog opens for the matched word. Otherwise
			// the matched form is appended to the browser search.
			if (config.getSetting("settExegeticalstudyWordPopup", false)) {
				Word matched = new Word(items, verse.module);
				wordOptions.setModule(verse.module);
				wordOptions.show(matched, true, true, true, true, true);
			} else {
				String wrd = "";

				// With more than one row, every row's form is joined with spaces, and the leading
				// space is trimmed before appending.
				if (items.getCount() > 1)
					do {
						Word matched = new Word(items, verse.module);
						wrd += " "
								+ (!matched.word.equals("") ? matched.word
										: matched.wordAccented);
					} while (items.moveToNext());
				else {
					Word matched = new Word(items, verse.module);
					wrd = !matched.word.equals("") ? matched.word
							: matched.wordAccented;
				}

				exegeticalstudy.ndlBrowser.appendSearchedText(wrd.trim());
			}
			items.close();
		}
	}
	
	/**
	 * book must be non-null because it is dereferenced at once. Unlike a menu pick, this also
	 * moves the passage selector to the new module and rebuilds the rows.
	 */
	public void setSelectedBook(Bible book)
	{
		this.book = book;
		config.setSetting(SETT_SELECTEDBOOK, this.book.module.identifier);
		exegeticalstudy.ndlBrowser.setSearchedTextHint(context
				.getString(R.string.exegeticalstudyBrowserSearchTextHint)
				.replace("{book}", this.book.module.titleShort));
		psPassage.setModule(this.book.module);
		runOnSelectedBookChangeListeners(this.book);
		refreshVerseList();
	}

	@Override
	public void hide(boolean hiddenContentMode) {
		if(hiddenContentMode)
			super.hide(hiddenContentMode);
	}
	
	public ExegeticalStudyTab getExegeticalStudyTab() {
		return exegeticalstudy;
	}

	/**
	 * Loads one module's verse at one position into one row. The locked flag is a handshake: the
	 * background thread sets it before publishing, and onProgressUpdate clears it on the UI
	 * thread. Until then the loop spins, so item is not replaced before it has been shown.
	 */
	public class VerseSearchTask extends AsyncTask<String, String, String> {
		public View view;
		public Bible book;
		public int position;
		protected int count, current;
		protected Verse item;
		protected volatile boolean result, locked;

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
			// The module's shared query state is reset before this task builds its lookup.
			book.module.db.reset();
			// Fetches the data rows whose position column equals this task's position.
			Cursor items = book.module.db.getItemById(position, "position",
					"data");

			if (items != null) {
				count = items.getCount();

				SearchSettings settings = new SearchSettings();
				settings.fixmaqefs = true;

				do {
					if (isCancelled())
						break;

					if (!locked) {
						locked = true;
						item = new Verse(items, book.module, true, settings);
						item.clearInterpunction();
						publishProgress(new String[] {});
						// The loop ends after the last row or when the task is cancelled.
						if(!items.moveToNext())
							break;
					}
				} while (true);

				items.close();
				// result is set only when the cursor was non-null; otherwise onPostExecute hides
				// the row.
				result = true;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (item != null)
				ExegeticalStudyTextTab.this.setPassageText(view, item);

			current++;
			locked = false;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress indicator is always hidden. The searching state ends only when the last
			// running task has removed itself.
			if (!this.result)
				view.setVisibility(View.GONE);

			view.findViewById(R.id.idExegeticalstudyTextProgress)
					.setVisibility(View.GONE);

			removeTask(this);
			if (isTasksEmpty())
				setSearching(false);
		}
	}
}
