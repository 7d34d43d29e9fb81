/*
 * Wraps one Bible module and turns a user search into SQL conditions on that module's database
 * handler, then queries the `data` table. search either applies a position range alone or hands
 * the phrase to parseWords, which adds WHERE clauses or a derived table named w to module.db. The
 * following getItems call consumes that accumulated state, so parseWords must run first. Static
 * helpers close, empty and copy single Bibles or lists of them, each copy building its own Module
 * from the same file.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.Config;
import bible.lexicon.db.DBHandler;

import java.util.ArrayList;

public class Bible {
	public Module module;
	public int order = 0;

	static public class SearchSettings {
		public boolean bExactPhrase = true;
		public boolean bVerseText = true;
	}

	/**
	 * Builds a separate Module from the given module's file rather than keeping the passed
	 * instance; only order is copied across.
	 */
	public Bible(Module module) {
		this.module = new Module(module.file);
		this.module.order = module.order;
	}

	/**
	 * Returns a cursor already moved to its first row, or null when nothing comes back. With a
	 * null word the range is always applied: from 100, to 200 gives "(`position` >= 100" and
	 * "`position` <= 200)" over two addWhere calls, so the parentheses group both parts.
	 */
	public Cursor search(String word, int from, int to, SearchSettings searchSettings) {
		String sRestrict = "";
		if (word != null) {
			// A from of 0 disables the range even when to is set; the range text goes into
			// parseWords so it can be repeated inside each per-word subquery.
			if (from != 0)
				sRestrict = "(`position` >= " + from + " AND " + "`position` <= " + to + ")";
			parseWords(word, sRestrict, searchSettings);
		} else {
			module.db.addWhere("(`position` >= " + from);
			module.db.addWhere("`position` <= " + to + ")");
		}
		Cursor items = module.db.getItems("data");
		if (items != null && items.moveToFirst())
			return items;
		return null;
	}

	/**
	 * from 0 means no position restriction, and the default settings make this an exact search.
	 */
	public Cursor search(String word) {
		return search(word, 0, 0, new SearchSettings());
	}

	public Cursor search(String word, int from, int to) {
		return search(word, from, to, new SearchSettings());
	}

	/**
	 * Builds the search conditions for the given search words on the module's database.
	 *
	 * @param sWord the search word
	 * @param sRestrict empty string if non existent
	 */
	private void parseWords(String sWord, String sRestrict, SearchSettings searchSettings) {
		final String marker = "%";
		String wildcard;
		String[] sWords;
		// Only in debug builds can ';' separate several phrases, whose results are later unioned;
		// otherwise the whole input is one phrase.
		if (Config.isDebug)
			sWords = sWord.split(";");
		else
			sWords = new String[] {sWord};
		int total = sWords.length;
		ArrayList<String> sSubWords = null;
		DBHandler db = new DBHandler();
		String[] sParts = new String[total];
		boolean bMultiple = false;
		// A non-exact search appends '%' and compares with LIKE; an exact search uses = with no
		// wildcard.
		if (searchSettings.bExactPhrase == false)
			wildcard = marker;
		else
			wildcard = "";

		for (int j = 0; j < total; j++) {
			sSubWords = new ArrayList<String>();
			sWords[j] = sWords[j].trim();

			final String SQL_CONDITION_LIKE		= "LIKE";
			final String SQL_CONDITION_EXACT	= "=";
			String sCompare = "";
			if (searchSettings.bExactPhrase == false)
				sCompare = SQL_CONDITION_LIKE;
			else
				sCompare = SQL_CONDITION_EXACT;

			String[] sPhraseWords = sWords[j].split(" ");
			for (int i = 0; i < sPhraseWords.length; i++) {

				String sPhraseWord = sPhraseWords[i].trim();
				String[] sWordAndTag;
				// A token such as word@tag splits into a word and a morphology tag; an empty part
				// before @ falls back to the whole trimmed token.
				sWordAndTag = sPhraseWords[i].split("@");

				String sWordW = null;
				if (sWordAndTag[0].length() > 0)
					sWordW = sWordAndTag[0].trim();
				else
					sWordW = sPhraseWord;
				String sMorphology = null;
				if (sWordAndTag.length > 1)
					sMorphology = sWordAndTag[1].trim();

				if (sWordW != null)
					sWordW = Word.clearInterpunction(sWordW);

				if (sWordW.length() == 0)
					continue;

				if (sWordW != null) {
					String sCondition = "";
					// insert any search condition for word
					//check for Strong's number
					boolean bIsStrong = false;
					boolean bIsGreek = false;
					boolean bIsHebrew = false;
					// One to four digits count as a Strong's number only if the module has
					// Strong's data, e.g. "3056" becomes `strong` = 3056, unquoted and not wrapped
					// in parentheses.
					bIsStrong = sWordW.matches("[0-9]{1,4}") && module.hasStrongs;
					if (bIsStrong) {
						sCondition += "`strong` = " + sWordW;
					} else {
						// check for Greek characters
						bIsGreek = sWordW.matches("[α-ωΑ-Ω]{1,}") && module.isGreek;
						// check for Hebrew characters
						bIsHebrew = sWordW.matches("[א-ת]{1,}") && module.isHebrew;
						if (bIsGreek || bIsHebrew) {
							// if the search word is Greek or Hebrew, search for the dictionary specific word form
							sCondition += "`word` " + sCompare + " " + module.db.q(sWordW + wildcard);
							sCondition += " OR `word_accented` " + sCompare + " " + module.db.q(sWordW + wildcard);
							sCondition += " OR `wordbase` " + sCompare + " " + module.db.q(sWordW + wildcard);
						} else { // search for the word in the verse text
							// Translations other than the LXX get the wildcard on both sides, so a
							// non-exact "light" becomes LIKE '%light%'; other modules match
							// transliterations by prefix.
							if (module.isTranslation == true && module.isLXX == false) {
								sCondition += "`word` " + sCompare + " " + module.db.q(wildcard + sWordW + wildcard);
								sCondition += " OR `word_accented` " + sCompare + " " + module.db.q(wildcard + sWordW + wildcard);
							} else {
								sCondition += "`transliteration` " + sCompare + " " + module.db.q(sWordW + wildcard);
								sCondition += " OR `transliterationbase` " + sCompare + " " + module.db.q(sWordW + wildcard);
							}
						}
						sCondition = "(" + sCondition + ")";
					}
					// and add morphology tag information if was found only for specific dictionaries and Bible
					if (sMorphology != null && module.hasMorphology)
						sCondition += " AND `morphology` " + sCompare + " " + module.db.q(sMorphology + wildcard);
					if (sCondition.length() > 0) {
						sSubWords.add(sCondition);
					}
				}
			}

			// join the subqueries of the single words on their position
			int nSubs = sSubWords.size();
			// A phrase of only punctuation or spaces leaves no word: a condition that matches no row.
			if (nSubs == 0)
				sSubWords.add("0");

			// Each word of a multi-word phrase becomes its own derived table on the separate
			// handler, aliased w1, w2 and so on shifted by the phrase index j, each carrying the
			// range restriction.
			if (nSubs > 1) {
				bMultiple = true;
				db.setNoBaseTable(true);
				String sSub = "";
				for (int i = 0; i < nSubs; i++) {
					sSub = "SELECT * FROM `data` WHERE " + sSubWords.get(i);
					if (sRestrict.length() > 0)
						sSub += " AND " + sRestrict;

					db.addTableSubQuery("w" + (i+1+j), sSub);
					// Neighbouring words must share a verse position and, for exact phrases, have
					// ids one apart: "in beginning" needs w2.id - w1.id = 1.
					if (i > 0) {
						db.addWhere("w" + (i+j) + ".position = " + "w" + (i+1+j) + ".position");
						if (searchSettings.bExactPhrase == true) {
							int idDiff = 1;
							db.addWhere("(w" + (i+1+j) + ".id - w" + (i+j) + ".id) = " + String.valueOf(idDiff));
						}
					}
				}
				// Grouping on the first alias's position yields one row per matching verse.
				db.addGroupBy("w" + (j+1) + ".position");
				sParts[j] = db.getItemsQuery("data");

			} else {
				if (bMultiple) {
					db.addWhere(sSubWords.get(0));
					if (sRestrict.length() > 0)
						db.addWhere(sRestrict);
					sParts[j] = db.getItemsQuery("data");
				} else {
					db.addWhere(sSubWords.get(0));
					if (sRestrict.length() > 0)
						db.addWhere(sRestrict);
					sParts[j] = db.getItemsQuery("data");
				}
				// After the loop bMultiple is read only when there is a single phrase, where it
				// tells whether that phrase had several words.
				bMultiple = false;
			}
		}

		// Each phrase's query text is joined with UNION into one derived table w on the module's
		// handler.
		if (total > 1) { // multiple search words
			module.db.setNoBaseTable(true);
			String sSubQuery = "";
			for (int i = 0; i < total; i++) {
				sSubQuery += (i == 0 ? "" : " UNION ") + sParts[i];
			}
			module.db.addTableSubQuery("w", sSubQuery);
		} else { // single search word
			if (bMultiple) { // subquery search
				module.db.setNoBaseTable(true);
				module.db.addTableSubQuery("w", sParts[0]);
			} else {
				// A single one-word phrase adds its condition straight to module.db, so no derived
				// table is used.
				if (sSubWords != null)
					if (sSubWords.size() > 0)
						module.db.addWhere(sSubWords.get(0));
				if (sRestrict.length() > 0)
					module.db.addWhere(sRestrict);
			}
		}
	}

	/**
	 * Closes every module in the list before emptying it; a null list is ignored.
	 */
	public static void clear(ArrayList<Bible> bibles) {
		if (bibles != null) {
			for (Bible bi : bibles) {
				bi.module.close();
			}
			bibles.clear();
		}
	}

	public static void close(Bible bible) {
		if (bible != null)
			bible.module.close();
	}

	/**
	 * Returns a new list whose Bibles each build their own Module from the same file; a null list
	 * gives null.
	 */
	public static ArrayList<Bible> clone (ArrayList<Bible> bibles) {
		if (bibles != null) {
			ArrayList<Bible> b = new ArrayList<Bible>();
			for (Bible bi : bibles)
				b.add(new Bible(bi.module));
			return b;
		}
		return null;
	}

	public static Bible clone (Bible bible) {
		if (bible != null) {
			return new Bible(bible.module);
		}
		return null;
	}
}
