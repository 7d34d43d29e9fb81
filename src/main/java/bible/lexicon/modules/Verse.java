/*
 * Builds one verse of a module from a database row: reference numbers, position, passage and
 * titles whenever a row is given, and, on request, the verse text, its word count and its
 * search-hit count. The four shorter constructors fill in defaults and delegate to the
 * five-argument one. clearInterpunction later strips marks from the loaded text.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.db.DBHandler;

public class Verse {

	public Module module;

	public int book = 0;
	public int chapter = 0;
	public int verse = 0;

	public int position = 0;

	public Book.BookPassage passage = null;

	public String title = null;
	public String titleShort = null;

	public int countWords = 0;
	public int occurrences = 0;

	public String content = null;

	public Verse (Cursor cV, Module module) {
		this(cV, module, false, null, new Book.SearchSettings());
	}
	public Verse (Cursor cV, Module module, boolean bContent) {
		this(cV, module, bContent, null, new Book.SearchSettings());
	}

	public Verse (Cursor cV, Module module, boolean bContent, String sSearchPhrase) {
		this(cV, module, bContent, sSearchPhrase, new Book.SearchSettings());
	}

	public Verse (Cursor cV, Module module, boolean bContent, Book.SearchSettings ss) {
		this(cV, module, bContent, null, ss);
	}

	/**
	 * A null cursor leaves every field at its default except module. title uses the book's full
	 * name and titleShort its short name, each followed by "chapter,verse", for example " 3,16".
	 */
	public Verse (Cursor cV, Module module, boolean bContent, String sSearchPhrase, Book.SearchSettings ss) {
		this.module = module;
		if (cV != null) {
			book = DBHandler.getInt(cV, "book");
			chapter = DBHandler.getInt(cV, "chapter");
			verse = DBHandler.getInt(cV, "verse");

			position = DBHandler.getInt(cV, "position");

			passage = new Book.BookPassage().iniFromParts(book, chapter, verse, module);

			title = module.books.getBookById(book).name + " " + chapter + "," + verse;
			titleShort = module.books.getBookById(book).nameShort + " " + chapter + "," + verse;

			if (position != 0 && bContent) {
				// The column, filter and grouping are set on module.db before getItems runs, so
				// the count covers the rows of "data" with this verse's position. Position 0 skips
				// the query.
				module.db.addColumn("COUNT(*) `count`");
				module.db.addWhere("position = " + position);
				module.db.addGroupBy("position");
				Cursor cDataWords = module.db.getItems("data");
				if (cDataWords != null) {
					countWords = DBHandler.getInt(cDataWords, "count");
					cDataWords.close();
				}
			}

			if (bContent) {
				Book.BookPassageContent passageContent = Book.getPassageContent(module, position, position, sSearchPhrase, ss);
				content = passageContent.content;
				occurrences = passageContent.highlightedCount;
				// An empty text is stored as null, so callers need to test only for null.
				if (content != null && content.length() == 0) {
					content = null;
				}
			}
		}
	}

	public void clearInterpunction() {
		if (content != null) {
			content = content.replaceAll("[\u00b6]", "");
			if (module.isCSP) {
				// Removes tags such as <N1>, <N12>, <Ra> or <Rab>; <N0> stays because the digit
				// class starts at 1.
				content = content.replaceAll("<N([1-9]){1,2}>", "");
				content = content.replaceAll("<R([a-z]){1,2}>", "");
			}
		}
	}

}
