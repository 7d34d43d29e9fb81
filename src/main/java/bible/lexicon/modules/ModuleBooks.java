/*
 * Builds the ordered list of books a module contains, either from the JSON array returned by
 * Book.getBooksByModule or from a database cursor with one row per book. Each entry gets its list
 * index as position and its verse counts as an int array. On the cursor path, an empty name, an
 * empty short name and the colour are filled from the matching book in Config.book. Lookups by
 * position, id and name then search this fixed list.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.Config;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleBooks {
	private final ArrayList<ModuleBooksBook> items;
	/**
	 * Size cached once; items is only filled in the constructors.
	 */
	private final int count;
	
	public ModuleBooks(Module module) {
		this.items = new ArrayList<>();
		JSONArray jData = Book.getBooksByModule(module);
		if (jData != null) {
			// Counts only books actually added, so position equals the index in items.
			int position = 0;
			try {
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jItem = jData.getJSONObject(i);
					ModuleBooksBook item = new ModuleBooksBook();
					item.position = position++;
					item.id = jItem.getInt("id");
					item.name = jItem.getString("name");
					item.nameEnglish = jItem.getString("name");
					item.nameShort = jItem.getString("short");
					item.chapters = jItem.getInt("chapters");
					item.color = jItem.getString("color");
					JSONArray jVerses = jItem.getJSONArray("verses");
					item.verses = new int[jVerses.length()];
					for (int c = 0; c < jVerses.length(); c++) item.verses[c] = jVerses.getInt(c);
					this.items.add(item);
				}
			} catch (JSONException e) {
				// A missing key stops parsing at that book; books already added stay, so the list
				// can be partial.
				Debug.exception(this, e.getMessage(), true);
      }
		}
		this.count = this.items.size();
	}
	
	public ModuleBooks(Cursor data) {
		this.items = new ArrayList<>();
		if (data != null) {
			if (data.moveToFirst()) {
				int position = 0;
				do {
					ModuleBooksBook item = new ModuleBooksBook();
					item.position = position++;
					item.id = DBHandler.getInt(data, "bookid");
					item.name = DBHandler.getString(data, "name");
					item.nameEnglish = DBHandler.getString(data, "nameenglish");
					item.nameShort = DBHandler.getString(data, "nameshort");
					item.chapters = DBHandler.getInt(data, "chapters");
					item.color = null;
					// Verses are stored as a comma-separated string: "31,25,,24" gives [31, 25, 0,
					// 24], an empty field counting as 0; a trailing comma adds no entry because
					// String.split drops trailing empty strings.
					String[] verseCounts = DBHandler.getString(data, "verses").split(",");
					item.verses = new int[verseCounts.length];
					for (int c = 0; c < verseCounts.length; c++) {
						if (verseCounts[c].length() > 0) {
							item.verses[c] = Integer.valueOf(verseCounts[c]);
						} else {
							item.verses[c] = 0;
						}
					}
					// A null template leaves the fields below as read from the row.
					ModuleBooksBook bookTemplate = Config.book.getBookById(item.id);
					if (item.name.length() == 0) item.name = item.nameEnglish;
					if ((item.nameShort.length() == 0) && (bookTemplate != null)) item.nameShort = bookTemplate.nameShort;
					// color is always null at this point, so it comes from the template whenever
					// one exists.
					if ((item.color == null) && (bookTemplate != null)) item.color = bookTemplate.color;
					this.items.add(item);
				} while (data.moveToNext());
			}
		}
		this.count = this.items.size();
	}

	/**
	 * Builds from Book.getBooksByModule(null); if that returns null the list is empty.
	 */
	public ModuleBooks() {
		this((Module) null);
	}
	
	public int getCount() {
		return this.count;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
	 */
	public ModuleBooksBook getBookByPosition(int position) {
		return this.items.get(position);
	}
	
	/**
	 * Linear search returning the first book with that id, or null.
	 */
	public ModuleBooksBook getBookById(int id) {
		for (int i = 0; i < this.getCount(); i++) {
			ModuleBooksBook book = this.items.get(i);
			if (book.id == id) return book;
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on name; null when none matches.
	 */
	public ModuleBooksBook getBookByName(String bookName) {
		for (int i = 0; i < this.getCount(); i++) {
			ModuleBooksBook book = this.items.get(i);
			if (book.name.equals(bookName)) return book;
		}
		return null;
	}

	public void getBookByNameEnglish(String bookNameEnglish) {
	}

	/**
	 * One book: position is its index in the list, and verses holds one count per entry of the
	 * source's verses list.
	 */
	public class ModuleBooksBook {
		public int position, id, chapters;
		public String name, nameEnglish, nameShort, color;
		public int[] verses;
	}
}
