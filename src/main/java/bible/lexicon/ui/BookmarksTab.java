/*
 * Lists saved bookmarks newest first in a tab, filtered by a text match on the passage title and
 * by bookmark group. The tab opens its own DBSdCard handle on data.dat in the app directory. The
 * group spinner, the search task and row deletion all use it, and onClose closes it. search starts
 * a BookmarksTask that builds the query on that handle and walks the cursor, handing rows one at a
 * time to the UI thread through a lock flag, and the adapter keeps them in its own list. Tapping a
 * row offers the installed Bible modules and opens the bookmarked position in a new tab with the
 * chosen one.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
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
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.db.DBSdCard;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class BookmarksTab extends TabBase {

	private BookmarksAdapter adapter;
	private ListView list;
	private EditText etFilterText;
	private SpinnerEx spFilterCategory;
	private ImageView btSearch;
	private ProgressBar pbSearch;
	private boolean isSearching = false;
	private BookmarksTask task = null;
	private final DBSdCard db;

	public BookmarksTab(Context context)
	{
		super(context, R.layout.bookmarks);
		// This handle belongs to the tab and is closed in onClose after any running search is
		// cancelled.
		db = new DBSdCard(MainActivity.hThis, new File(Config.appDir), "data.dat", false);

		iniList();
		iniFilter();
		// Loads every bookmark with no filter. iniFilter must run first because the task reads
		// spFilterCategory and etFilterText.
		search(null);
	}

	@Override
	public void onClose() {
		super.onClose();
		// The running search is cancelled first, so its loop stops before the next query.
		if (task != null) task.cancel(true);
		db.close();
	}

	public void iniList()
	{
		list = (ListView) content.findViewById(R.id.idBookmarksList);
		adapter = new BookmarksAdapter((Activity) context);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// The tapped bookmark becomes the menu's selected value, and the click handler
				// reads it back through getSelectedObject.
				final Bookmark b = adapter.getItem(i);

				ModulesMenu menu = new ModulesMenu(MainActivity.hThis);
				menu.setTitle(MainActivity.hThis.getString(R.string.biblereaderSelectBook));

				menu.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
					@Override
					public void onLoadData(ModulesMenu menu) {
						ArrayList<Module> items = MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE);
						Module m;

						for (int i = 0; i < items.size(); i++) {
							m = items.get(i);
							menu.add(m);
						}
					}
				});

				menu.setSelectedValue(b);
				menu.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
					@Override
					public void onClick(ModulesMenu source, ModulesMenu.ContextMenuData item, Module module, Object parameters) {

						Bookmark b = (Bookmark) source.getSelectedObject();

						// Only the bookmark's start position is used, and the chosen module
						// replaces the one stored with the bookmark.
						Book.BookPassage passage = new Book.BookPassage().iniFromPassage(b.from, 0, module);

						MainActivity.hThis.tabs.add(module.title, module.getThumbBitmap(),
								new BibleAloneTab(MainActivity.hThis, passage, new Bible(module)));
					}
				});

				menu.show();

			}
		});

	}

	private void iniFilter()
	{
		etFilterText = (EditText) content.findViewById(R.id.idBookmarksFilterText);
		content.findViewById(R.id.idBookmarksFilterClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				etFilterText.setText("");
				search(null);
			}
		});

		spFilterCategory = new SpinnerEx(context, content.findViewById(R.id.idBookmarksFilterCategory));
		// "All" carries value 0, and the task adds the group join only for ids above 0.
		spFilterCategory.add("- All -", 0);
		spFilterCategory.setPosition(0);

		// The ordering applies to the following getItems call on the same handle, which lists the
		// groups alphabetically.
		db.addOrderBy("title", "ASC");

		Cursor c = db.getItems("bookmarks_groups");

		if (c!=null) do {
			spFilterCategory.add(DBHandler.getString(c, "title"), DBHandler.getInt(c, "id"));
		} while (c.moveToNext());
		if (c!=null) c.close();

		btSearch = (ImageView) content.findViewById(R.id.idBookmarksFilterSearch);
		btSearch.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_search : R.drawable.ic_action_search_in));

		btSearch.findViewById(R.id.idBookmarksFilterSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search(etFilterText.getText().toString());
			}
		});

		pbSearch = (ProgressBar) content.findViewById(R.id.idBookmarksFilterSearchProgress);
	}

	/**
	 * isSearching allows one task at a time. A call made while a search is running only shows a
	 * toast and returns false. A null or empty phrase means no title filter.
	 */
	protected boolean search(String phrase)
	{
		if (!isSearching) {

			toggleSearching(true);

			setTabSearching(true);

			task = new BookmarksTask();

			task.phrase = phrase;
			// doInBackground reads the phrase from the task field, not from the execute arguments.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phrase);

			return true;
		} else {
			Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarWait), Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	public class BookmarksTask extends AsyncTask<String, String, String>
	{

		public String phrase;
		public int positionFrom, positionTo;
		protected boolean result;
		protected int count, current;
		protected volatile boolean locked;
		protected Bookmark item;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// count becomes the row total once the cursor is open, and current grows by one for
			// each row the UI thread takes.
			count = 0; current = 0;

			// The adapter's clear also closes the modules held by the previous rows.
			adapter.clear();

			result = false;
			locked = false;

			Utils.hideKeyboard(etFilterText);
		}

		@Override
		protected String doInBackground(String... strings) {

			if (phrase!=null && phrase.length()>0) {
				db.addWhere("`passage` LIKE " + db.q(phrase, true, true));
			}

			SpinnerEx.SpinnerExData selectedCategory = spFilterCategory.getSelectedItem();

			// A group above 0 adds a join through bookmarks_2_groups, keeping only bookmarks
			// linked to that group.
			if (selectedCategory!=null) {
				int id = (Integer) selectedCategory.value;

				if (id>0) {
					db.addTable("bookmarks_2_groups", "id_bookmarks", "bookmarks", "id");
					db.addWhere("`id_groups` = " + id);
				}
			}

			db.addOrderBy("t_created", "DESC");

			Cursor c = db.getItems("bookmarks");

			db.log();

			if (c!=null) {
				count = c.getCount();

				// Handshake: locked is set before a row is built, and onProgressUpdate clears it
				// on the UI thread after adding item. Until then the loop spins and checks for
				// cancellation, so item is not overwritten before the adapter takes it. volatile
				// makes the UI thread's write visible here.
				boolean hasNext = true;

				// the next row is read only after the UI thread has taken the previous item
				do {
					// A cancelled task publishes nothing more, so it must not wait for the unlock.
					if (!onCycleCheck()) break;

					if (!locked) {
						locked = true;

						Bookmark b = new Bookmark();

						b.id = DBHandler.getInt(c, "id");
						b.created = Utils.getDate(DBHandler.getLong(c, "t_created"));
						b.from = DBHandler.getInt(c, "from");
						b.to = DBHandler.getInt(c, "to");
						b.passage = DBHandler.getString(c, "passage");

						String moduleIdentifier = DBHandler.getString(c, "module");

						if (moduleIdentifier != null) {
							// Each bookmark holds its own module from Module.clone, and
							// adapter.clear closes it later.
							b.module = Module.clone(MainActivity.hThis.modules.getItemByIdentifier(moduleIdentifier));
						}

						if (b.module != null) {

							// Example: from 100 and to 105 differ by 5, which is at most 10, so
							// 105 is passed. From 100 and to 130 differ by 30, so 0 is passed as
							// the end instead.
							b.text = Book.getPassageContent(b.module, b.from, b.to - b.from <= 10 ? b.to : 0).content;

						}

						// A second query on the same handle, made while the outer cursor is still
						// open, collects this bookmark's group titles. Titles A and B become "A,
						// B".
						db.addJoin("bookmarks_2_groups", "id_groups", "bookmarks_groups", "id");
						db.addWhere("bookmarks_2_groups.id_bookmarks = " + b.id);

						Cursor cGroups = db.getItems("bookmarks_groups");

						if (cGroups != null) do {
							b.group += (b.group.length() > 0 ? ", " : "") + DBHandler.getString(cGroups, "title");
						} while (cGroups.moveToNext());
						if (cGroups != null) cGroups.close();

						item = b;
						publishProgress();

						hasNext = c.moveToNext();
					}

				} while (hasNext);

				// Reached after the last row or after a cancel break. Either way the cursor is
				// closed and result is set.
				c.close();
				result = true;
			}

			return null;
		}

		/**
		 * The loop's only stop condition besides running out of rows.
		 */
		protected boolean onCycleCheck()
		{
			return !isCancelled();
		}

		@Override
		protected void onProgressUpdate(String... strings) {
			// item is null only before the first row has been built.
			if (item!=null) adapter.add(item);

			current++;
			locked = false;
		}

		@Override
		protected void onPostExecute(String s) {
			// Clearing task and the searching flags lets the next search start.
			task = null;

			toggleSearching(false);

			setTabSearching(false);
		}

	}

	/**
	 * The string fields default to "", so group titles join from an empty start and text stays
	 * empty when no module was found.
	 */
	public static class Bookmark
	{
		public int id=0, from=0, to=0;
		public String passage = "", created = "", group="", text="";
		public Module module=null;
	}

	/**
	 * Keeps rows in its own items list and overrides getCount, getItem, add, clear and remove to
	 * use it instead of ArrayAdapter's storage.
	 */
	private class BookmarksAdapter extends ArrayAdapter<Bookmark>
	{
		private final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		private final ArrayList<Bookmark> items = new ArrayList<Bookmark>();

		public BookmarksAdapter(Activity context) {
			super(context, R.layout.bookmarks_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row gets a ViewHolder, which attaches itself as the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bookmarks_row, null);
				new ViewHolder(convertView);
			}

			Bookmark b = items.get(position);

			if (b!=null) {

				ViewHolder holder = (ViewHolder) convertView.getTag();

				// Typeface and gravity are set on every bind because recycled rows keep the last
				// row's settings. Hebrew and Arabic text is right-aligned.
				if (b.module!=null && b.module.hFont!=null) holder.tvText.setTypeface(b.module.hFont);
				else holder.tvText.setTypeface(Typeface.DEFAULT);

				if (b.module!=null && (b.module.isHebrew || b.module.isArabic)) holder.tvText.setGravity(Gravity.RIGHT);
				else holder.tvText.setGravity(Gravity.LEFT);

				setTextSizeWithOffset(holder.tvPassage, 14);
				setTextSizeWithOffset(holder.tvGroup, 12);
				setTextSizeWithOffset(holder.tvDate, 12);
				setTextSizeWithOffset(holder.tvText, 13);

				holder.tvPassage.setTextColor(Utils.getTextColorOfMode());
				holder.tvPassage.setText(b.passage);
				holder.tvGroup.setText(b.group);
				holder.tvDate.setText(b.created);
				holder.tvText.setText(b.text);

				if (holder.btDelete!=null) {
					holder.btDelete.setTag(b);
					holder.btDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Bookmark b = (Bookmark) view.getTag();
							remove(b);
						}
					});
				}

			}

			return convertView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void clear()
		{
			Module m;

			for (int i=0;i<this.items.size();i++) {
				m = this.items.get(i).module;

				if (m!=null) m.close();
			}

			this.items.clear();
			notifyDataSetChanged();
		}

		@Override
		public void add(Bookmark b)
		{
			this.items.add(b);
			notifyDataSetChanged();
		}

		@Override
		public Bookmark getItem(int i) {
			return this.items.get(i);
		}

		/**
		 * Deletes the bookmark row and its group links from the database before dropping it from
		 * the list.
		 */
		@Override
		public void remove(Bookmark b)
		{
			db.removeById(b.id, "bookmarks");
			db.removeByCondition("id_bookmarks = " + b.id, "bookmarks_2_groups");

			this.items.remove(b);
			notifyDataSetChanged();
		}


		private class ViewHolder {

			public TextView tvPassage, tvGroup, tvDate, tvText;
			public ImageView btDelete;

			ViewHolder(View v)
			{
				this.tvPassage = (TextView) v.findViewById(R.id.idBookmarksRowPassage);
				this.tvGroup = (TextView) v.findViewById(R.id.idBookmarksRowGroup);
				this.tvDate = (TextView) v.findViewById(R.id.idBookmarksRowDate);
				this.tvText = (TextView) v.findViewById(R.id.idBookmarksRowText);
				this.btDelete = (ImageView) v.findViewById(R.id.idBookmarksRowDelete);

				v.setTag(this);
			}
		}
	}

	/**
	 * Swaps the search icon and the progress bar, keeping the same layout space with INVISIBLE.
	 */
	private void toggleSearching(boolean searching)
	{
		isSearching  = searching;
		pbSearch.setVisibility(isSearching ? View.VISIBLE : View.INVISIBLE);
		btSearch.setVisibility(isSearching ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void iniBackgroundColor() {
		super.iniBackgroundColor();

		if (content.findViewById(R.id.idBookmarksFilter)!=null) content.findViewById(R.id.idBookmarksFilter)
				.setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
	}

	/**
	 * Only the module type is saved, so a restored tab reopens with no filter.
	 */
	@Override
	public DataRememberTabSave getRememberTabData() {

		DataRememberTabSave d = new DataRememberTabSave();
		d.moduleType = Config.MODULE_TYPE_BOOKMARKS;

		return d;
	}
}
