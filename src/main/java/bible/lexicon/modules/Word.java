/*
 * Holds one entry of a module, read column by column from a database row, and turns its raw fields
 * into display text. The formatting helpers pick their rules from flags on the module, and most
 * come in pairs where the one-argument form passes the word's own module. getMorphologyString
 * delegates to MorphologyParser. getWordInfoStr gathers the fields into a multi-line summary whose
 * labels come from string resources reached through MainActivity.hThis.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;

import java.util.regex.Pattern;

public class Word {

	public Module module;

	public String from = null;
	public String to = null;

	public String fromAccented = null;
	public String toAccented = null;

	public String word = null;
	public String wordAccented = null;
	public String wordbase = null;
	public String wordbaseAccented = null;

	public String transliteration = null;
	public String transliterationBase = null;

	public int book = 0;
	public int chapter = 0;
	public int verse = 0;

	public int position = 0;
	public int strong = 0;

	public int occurrences = 0;

	public String morphology = null;

	public Book.BookPassage passage;

	public String origin = null;
	public String usage = null;

	public int id;

	public String pronunciation = null;

	public String text = null;

	public String notes = null;

	/**
	 * Every column is read without checks. For lexicon and dictionary modules passage stays null,
	 * so the passage-title getters return null.
	 */
	public Word(Cursor cS, Module module) {
		this.module = module;

		id = DBHandler.getInt(cS, "id");

		from = DBHandler.getString(cS, "from");
		to = DBHandler.getString(cS, "to");

		fromAccented = DBHandler.getString(cS, "from_accented");
		toAccented = DBHandler.getString(cS, "to_accented");

		word = DBHandler.getString(cS, "word");
		wordAccented = DBHandler.getString(cS, "word_accented");
		wordbase = DBHandler.getString(cS, "wordbase");

		book = DBHandler.getInt(cS, "book");
		chapter = DBHandler.getInt(cS, "chapter");
		verse = DBHandler.getInt(cS, "verse");

		position = DBHandler.getInt(cS, "position");

		// module types 1 and 3 carry no passage
		if (module.typeId != Config.MODULE_TYPE_LEXICON && module.typeId != Config.MODULE_TYPE_DICTIONARY) {
			passage = new Book.BookPassage().iniFromParts(book, chapter, verse, module);
		}

		strong = DBHandler.getInt(cS, "strong");

		occurrences = DBHandler.getInt(cS, "occurrences");

		morphology = DBHandler.getString(cS, "morphology");

		transliteration = DBHandler.getString(cS, "transliteration");
		transliterationBase = DBHandler.getString(cS, "transliterationbase");

		origin = DBHandler.getString(cS, "origin");
		usage = DBHandler.getString(cS, "usage");
		pronunciation = DBHandler.getString(cS, "pronunciation");

		text = DBHandler.getString(cS, "text");
		notes = DBHandler.getString(cS, "notes");
	}

	public Word() {
	}

	public String getMorphologyString() {
		if (morphology == null) return "";
		return new MorphologyParser().parse(morphology, module);
	}

	public String getParsingInfo() {
		String sParsing = "";

		// Strong 25, transliteration "abc", morphology "V-PAI-3S" and 143 occurrences give "25 abc
		// V-PAI-3S 143x". A zero or null field is left out, and with 0 occurrences the result ends
		// in a space.
		sParsing += (strong != 0) ? strong + " " : "";
		sParsing += (transliteration != null) ? transliteration + " " : "";
		sParsing += (morphology != null) ? morphology + " " : "";
		sParsing += (occurrences != 0) ? occurrences + "x" : "";

		return sParsing;

	}

	public Book.BookPassage getPassage() {
		return passage;
	}

	public String getPassageTitle() {
		if (passage != null) {
			return passage.getPassageTitle();
		} else {
			return null;
		}
	}

	public String getPassageTitleShort() {
		if (passage != null) {
			return passage.getPassageTitleShort();
		} else {
			return null;
		}
	}

	public String getStrong(int iStrong) {
		String s = "";
		// When both flags are set the later check wins and the prefix is H; with neither flag
		// there is no prefix. A zero or negative number gives "", and 25 in a Greek module gives
		// "G25".
		s = (module.isGreek) ? "G" : s;
		s = (module.isHebrew) ? "H" : s;
		return (iStrong > 0) ? s + "" + iStrong : "";
	}

	public String getStrong() {
		return getStrong(strong);
	}

	public String getOccurrences() {
		// A zero count shows "?" for the three flagged modules and nothing for all others.
		return occurrences != 0 ? occurrences + "x" : ((module.isSTRONGGR || module.isABBRIDGEDCS || module.isTICHY) ? "?" : "");
	}

	public String parseTranslation(Module module, String sTranslation) {
		// remove \n and \" from translation
		sTranslation = sTranslation.replaceAll("\\\\n {0,1}", "");
		sTranslation = sTranslation.replace("\\\"", "\"");

		if (module.isSTRONGGR || module.isSTRONGHB) {
			return sTranslation;
		} else if (module.isTICHY) {
			// The first matching flag decides the layout. "1. a 2. b" becomes "\n1. a \n2. b";
			// only one digit from 1 to 9 directly before ". " matches. Semicolons become one line
			// break or a blank line, depending on the module.
			return sTranslation.replaceAll("([1-9]{1}\\. )", "\n$1");
		} else if (module.isABBRIDGEDCS) {
			return sTranslation.replaceAll("; {0,1}", "\n");
		} else if (module.isBDAG) {
			return sTranslation.replaceAll("; {0,1}", "\n\n");
		} else if (module.isBDB) {
			return sTranslation.replaceAll("([1-9]{1}\\. )", "\n\n$1");
		}
		return sTranslation;
	}

	public String parseTranslation(String sTranslation) {
		return parseTranslation(module, sTranslation);
	}

	public static String parseTranslationDetail(Module module, String sTranslation) {
		// turn \n into line breaks and unescape \"
		sTranslation = sTranslation.replaceAll("\\\\n {0,2}", "\n");
		sTranslation = sTranslation.replace("\\\"", "\"");

		if (module.isTICHY) {
			return sTranslation.replaceAll("([1-9]{1}\\. )", "\n$1");
		} else if (module.isABBRIDGEDCS) {
			return sTranslation.replaceAll("; {0,1}", "\n");
		} else if (module.isBDAG) {
			return sTranslation.replaceAll("; {0,1}", "\n\n");
		} else if (module.isBDB) {
			return sTranslation.replaceAll("([1-9]{1}\\. )", "\n\n$1");
		}
		return sTranslation;
	}

	public String parseTranslationDetail(String sTranslation) {
		return parseTranslationDetail(module, sTranslation);
	}

	public String parseNotesDetail(Module module, String sNotes) {
		// The two flags are checked separately, so a module with both gets the newline conversion
		// and then the semicolon split.
		if (module.isFALCO) {
			sNotes = sNotes.replaceAll("\\\\n {0,1}", "\n");
		}
		if (module.isBDAG) {
			return sNotes.replaceAll("; {0,1}", "\n");
		} else {
			return sNotes;
		}
	}

	public String parseNotesDetail(String sNotes) {
		return parseNotesDetail(module, sNotes);
	}

	public String parseTextDetail(Module module, String sText) {
		if (module.isTDNT) {
			// Escapes are converted before the remaining backslashes are deleted; in the other
			// order, \n would lose its backslash and stay as a plain n.
			sText = sText.replaceAll("\\\\n", "\n");
			sText = sText.replaceAll("\\\\r", "\r");
			sText = sText.replace("\\", "");
		}
		return sText;
	}

	public String parseTextDetail(String sText) {
		return parseTextDetail(module, sText);
	}

	public void clearInterpunction() {
		// Pattern.quote makes the dash, brackets, dot and question mark literal inside the class,
		// so every listed character is removed and "word," becomes "word". Null and empty fields
		// are skipped.
		String sInterpunction = "[" + Pattern.quote("\u00b6.,;:\u05C0-?()[]\"\'") + "]";
		if (wordAccented != null && wordAccented.length() > 0) wordAccented = wordAccented.replaceAll(sInterpunction, "");
		if (transliterationBase != null && transliterationBase.length() > 0) transliterationBase = transliterationBase.replaceAll(sInterpunction, "");
		if (transliteration != null && transliteration.length() > 0) transliteration = transliteration.replaceAll(sInterpunction, "");
		if (word != null && word.length() > 0) word = word.replaceAll(sInterpunction, "");
		if (module.isCSP) {
			if (wordAccented != null) {
				wordAccented = wordAccented.replaceAll("<N([1-9]){1,2}>", "");
				wordAccented = wordAccented.replaceAll("<R([a-z]){1,2}>", "");
			}
			if (word != null) {
				word = word.replaceAll("<N([1-9]){1,2}>", "");
				word = word.replaceAll("<R([a-z]){1,2}>", "");
			}
		}
	}

	public static String clearInterpunction(String s) {
		String sInterpunction = "[" + Pattern.quote("\u00b6.,;:\u05C0-?()[]\"\'") + "]";
		return s.replaceAll(sInterpunction, "");
	}

	public String getWordInfoStr() {
		String sWord = wordAccented;
		// Lexicon modules show fromAccented instead of wordAccented.
		if (module.typeId == Config.MODULE_TYPE_LEXICON) {
			sWord = fromAccented;
		}

		// Each present field adds a labelled line followed by a blank line, with morphology last
		// and no trailing break. The Strong line shows the bare number, even 0, whenever the
		// module has Strong's numbers.
		String s = MainActivity.hThis.getString(R.string.wordinfoInfoWord) + ": " + sWord + "\n\n";
		if (wordbase != null && wordbase.length() > 0) {
			s += MainActivity.hThis.getString(R.string.wordinfoInfoWordbase) + ": " + wordbase + "\n\n";
		}
		if (module.hasStrongs) {
			s += MainActivity.hThis.getString(R.string.wordinfoInfoStrong) + ": " + strong + "\n\n";
		}
		if (occurrences != 0) {
			s += MainActivity.hThis.getString(R.string.wordinfoInfoOccurrences) + ": " + occurrences + "\n\n";
		}
		if (transliteration != null && transliteration.length() > 0) {
			s += MainActivity.hThis.getString(R.string.wordinfoInfoTransliteration) + ": " + transliteration + "\n\n";
		}
		if (module.hasMorphology) {
			s += MainActivity.hThis.getString(R.string.wordinfoInfoMorphology) + ": " + getMorphologyString();
		}
		return s;
	}

}
