/*
 * Converts Bible positions between integers, titles and typed text, and builds passage text from a
 * module's database with search matches highlighted. A position packs book, chapter and verse as
 * book*BOOK_INDEX + chapter*CHAPTER_INDEX + verse. Every BookPassage initializer sets from and to,
 * then calls iniParts to decode them into Parts, and then usually calls obtainTitle to build the
 * titles. getPositionFromPassageString turns text such as "Gen 1:2 - 3" into two positions, using
 * the book lists that getBooksByModule assembles from the collections in Config.books.
 * getPassageContent reads the rows between two positions and joins their words.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {

    /**
     * One comma-separated search term, split into its space-separated words. For a multi-word
     * term, count is how many of its words are still unmatched; hasTokenMatch lowers it and resets
     * it.
     */
    public static class BookToken {
        String[] words = null;
        int count = 0;
        boolean bSingle = true;

        public BookToken(String word) {
            // The term is trimmed and split on single spaces, so "in the" gives words ["in","the"]
            // and a count of 2.
            words = word.trim().split(" ");
            bSingle = words.length == 1;
            count = words.length;
        }
        /**
         * hasTokenMatch calls this once count reaches 0, so the next match of the term starts a
         * new full pass over its words.
         */
        public void resetCount() {
            count = words.length;
        }
    }

    /**
     * fixmaqefs tells getPassageContent to join words around a maqef or hyphen in Hebrew modules.
     */
    public static class SearchSettings {
        public boolean fixmaqefs = true;

        public SearchSettings() {
        }

    }

    public static class BookPassage {

        /**
         * These two scales encode every position, so a chapter or verse must stay below 1000 to
         * decode correctly. They are public, static and not final, so changing them changes every
         * encoding and decoding in this file.
         */
        public static int BOOK_INDEX = 1000000;
        public static int CHAPTER_INDEX = 1000;

        /**
         * An inner, non-static class, so a Parts object can only be made through a BookPassage
         * instance.
         */
        public class Parts {

            public Parts(int iNumber) {
                // Example: 19025018 gives book 19, chapter (19025018-19000000)/1000 = 25, and
                // verse 18. For 19000000 both chapter and verse are 0, so isChapter and isVerse
                // stay false and the position means the whole book.
                book = (iNumber / BOOK_INDEX);
                chapter = ((iNumber - (book * BOOK_INDEX)) / CHAPTER_INDEX);
                verse = iNumber - (book * BOOK_INDEX) - (chapter * CHAPTER_INDEX);
                isChapter = chapter > 0;
                isVerse = verse > 0;
            }

            /**
             * The -1 defaults run before the constructor body, so the constructor always
             * overwrites them.
             */
            public int book = -1;
            public int chapter = -1;
            public int verse = -1;
            public boolean isChapter = false;
            public boolean isVerse = false;
        }

        // positions derived from passages
        public String input = "";
        /**
         * Every title getter returns this when no title has been built.
         */
        private final String EMPTY_PASSAGE = "-";
        public boolean isRange = false;
        public boolean isOT = false;
        public boolean isNT = false;

        /**
         * A from or to of -1 means unset. A to of -1 makes the passage a single position.
         */
        private int from = -1;
        public Parts fromParts = null;
        private int to = -1;
        public Parts toParts = null;

        /**
         * Index 0 holds the start title and index 1 the end title; the titles are only filled by
         * obtainTitle.
         */
        private String[] title = null; // one or range from to
        private String[] titleShort = null;

        /**
         * @param strInput -> 'from;to' or 'from' only
         */
        public BookPassage iniFromPassage(String strInput) {
            // A null or empty input leaves the object unchanged and returns it as it is.
            if (strInput != null && strInput.length() > 0) {
                input = strInput;
                // A bare book name, optionally followed by up to two digits and one ':' or ','
                // (for example "Gen 1:"), is replaced with the default OT position. Any other
                // non-numeric text reaches Integer.parseInt. That call throws
                // NumberFormatException, and this overload does not catch it.
                if (strInput.matches("[A-Za-z]{1,} {0,1}[0-9]{0,2}[:,]{0,1}")) {
                    strInput = String.valueOf(Config.OT_DEF_POSITION);
                }
                // Stored form "from;to". A to of 0 or below becomes -1, so "19025000;0" is read as
                // a single position rather than a range.
                if (strInput.contains(";")) {
                    String parts[] = strInput.split(";");
                    from = Integer.parseInt(parts[0]);
                    to = Integer.parseInt(parts[1]);
                    to = to > 0 ? to : -1;
                    isRange = to != -1;
                } else {
                    from = Integer.parseInt(strInput);
                    to = -1;
                    isRange = false;
                }
                iniParts();
                // A range whose end equals its start and has no verse is widened by one chapter:
                // "19025000;19025000" gets to = 19026000, so the whole of chapter 25 is covered.
                // This step must follow iniParts because it reads toParts, and iniParts runs again
                // afterwards to decode the new end.
                if (isRange && to == from) {
                    if (!toParts.isVerse) {
                        to += CHAPTER_INDEX;
                        iniParts();
                    }
                }
                // With no module, obtainTitle takes the book names from a ModuleBooks built from
                // null.
                obtainTitle(null);
            }
            return this;
        }

        /**
         * @param strInput -> 'from;to' or 'from' only
         * @param module -> used for the book titles
         */
        public BookPassage iniFromPassage(String strInput, Module module) {
            if (strInput != null && strInput.length() > 0) {
                input = strInput;
                // Any text that looks like a book name (an optional leading digit, one to three
                // words, up to two digits, then anything, e.g. "1 Sam 3:4") is not parsed. It is
                // replaced with the default NT position, or with the default OT position when the
                // module has no NT. Only numeric stored forms reach the parsing below.
                if (strInput.matches("^[0-9]{0,1} {0,1}([A-Za-z]{1,} {0,1}){1,3} {0,1}[0-9]{0,2}.{0,}")) {
                    if (module != null) {
                        strInput = String.valueOf(module.hasNt ? Config.NT_DEF_POSITION : Config.OT_DEF_POSITION);
                    } else {
                        strInput = String.valueOf(Config.NT_DEF_POSITION);
                    }
                }
                // Any failure in parsing or titling is logged through Debug.exception. The passage
                // keeps whatever fields were set before the failure.
                try {
                    if (strInput.contains(";")) {
                        String parts[] = strInput.split(";");
                        from = Integer.parseInt(parts[0]);
                        to = Integer.parseInt(parts[1]);
                        to = to > 0 ? to : -1;
                        isRange = to != -1;
                    } else {
                        from = Integer.parseInt(strInput);
                        to = -1;
                        isRange = false;
                    }
                    iniParts();
                    if (isRange && to == from) {
                        if (!toParts.isVerse) {
                            to += CHAPTER_INDEX;
                            iniParts();
                        }
                    }
                    obtainTitle(module);
                } catch (Exception e) {
                    Debug.exception(this, e, true);
                }
            }
            return this;
        }

        /**
         * Parses typed passage text through getPositionFromPassageString and requires a non-null
         * module. The titles are the raw text split at '-', not book names from the module.
         * titleShort is not set here.
         */
        public BookPassage iniFromText(String strPassage, Module module) {
            if (strPassage != null && module != null
                && strPassage.length() > 0) {
                input = strPassage;
                BookPassage passage = Book.getPositionFromPassageString(module, strPassage);
                from = passage.from;
                to = passage.to;
                // getPositionFromPassageString gives a single verse equal from and to, so only a
                // verse is non-range. "Gen 1" ends at the next chapter and counts as a range.
                isRange = from != to;
                title = strPassage.split("-");
                title[0].trim();
                if (title.length == 2) {
                    title[1].trim();
                }
                // toParts is rebuilt only when to is not -1.
                iniParts();
            }
            return this;
        }

        public BookPassage iniFromPassage(int iFrom, int iTo, Module module) {
            // input holds the two numbers separated by a space, not the "from;to" form that
            // getStoreString writes.
            input = iFrom + " " + iTo;
            from = iFrom;
            to = iTo;
            to = to > 0 ? to : -1;
            isRange = to != -1;
            iniParts();
            if (isRange && to == from) {
                if (!toParts.isVerse) {
                    to += CHAPTER_INDEX;
                    iniParts();
                }
            }
            // A from of 0 (no book, chapter or verse found) skips titling, so title stays null and
            // the getters return "-".
            if (from != 0) {
                obtainTitle(module);
            }
            return this;
        }

        public BookPassage iniFromParts(int iBook, int iChapter, int iVerse) {
            input = iBook + " " + iChapter + " " + iVerse;
            // Example: (19, 25, 18) encodes to 19025018. isRange is not touched here, so a new
            // object stays non-range.
            from = iBook * BOOK_INDEX + iChapter * CHAPTER_INDEX + iVerse;
            to = -1;
            iniParts();
            obtainTitle(null);
            return this;
        }

        /**
         * Same as above, with the titles taken from the given module's books.
         */
        public BookPassage iniFromParts(int iBook, int iChapter, int iVerse, Module module) {
            input = iBook + " " + iChapter + " " + iVerse;
            from = iBook * BOOK_INDEX + iChapter * CHAPTER_INDEX + iVerse;
            to = -1;
            iniParts();
            obtainTitle(module);
            return this;
        }

        /**
         * fromParts is always rebuilt. toParts is rebuilt only when to is set. The testament check
         * sets only isNT or isOT to true and never clears either flag. Any from at or above one
         * chapter below Config.NT_DEF_POSITION counts as NT.
         */
        private void iniParts() {
            fromParts = new Parts(from);
            if (to != -1) {
                toParts = new Parts(to);
            }
            if (from >= Config.NT_DEF_POSITION - CHAPTER_INDEX) {
                isNT = true;
            } else {
                isOT = true;
            }
        }

        /**
         * Both title arrays are always replaced with two-element arrays, so isTitle is true
         * afterwards. An entry stays null when its book id is not in the module's books.
         */
        private void obtainTitle(Module module) {
            ModuleBooks b = null;
            if (module != null) {
                b = module.books;
            } else {
                b = new ModuleBooks(module);
            }
            title = new String[2];
            titleShort = new String[2];
            if (fromParts != null) {
                ModuleBooks.ModuleBooksBook book = b.getBookById(fromParts.book);
                if (book != null) {
                    // from
                    title[0] = book.name
                            + (this.fromParts.isChapter ? " "
                            + this.fromParts.chapter : "")
                            + (this.fromParts.isVerse ? ","
                            + this.fromParts.verse : "");
                    titleShort[0] = book.nameShort
                            + (this.fromParts.isChapter ? " "
                            + this.fromParts.chapter : "")
                            + (this.fromParts.isVerse ? ","
                            + this.fromParts.verse : "");
                }
                if (toParts != null) {
                    // to
                    ModuleBooks.ModuleBooksBook bookTo = b.getBookById(toParts.book);
                    if (bookTo != null) {
                        // An end with no chapter marks the start of a book, so only that book's
                        // name is shown.
                        if (!toParts.isChapter && !toParts.isVerse) {
                            title[1] = bookTo.name;
                            titleShort[1] = bookTo.nameShort;
                        } else if (toParts.isChapter && !toParts.isVerse) {
                            title[1] = bookTo.name
                                    + " "
                                    + (toParts.chapter > fromParts.chapter ? toParts.chapter - 1
                                    : toParts.chapter);
                            titleShort[1] = bookTo.nameShort
                                    + " "
                                    + (toParts.chapter > fromParts.chapter ? toParts.chapter - 1
                                    : toParts.chapter);
                        } else {
                            // A picked verse end is shown as it is; an open end (a chapter or book
                            // picked without a verse) lies past the chapter's last verse and shows
                            // that last verse.
                            int verseTo = isToPastLastVerse(bookTo) ? toParts.verse - 1 : toParts.verse;
                            title[1] = bookTo.name
                                    + " "
                                    + toParts.chapter
                                    + ","
                                    + verseTo;
                            titleShort[1] = bookTo.nameShort
                                    + " "
                                    + toParts.chapter
                                    + ","
                                    + verseTo;
                        }
                    }
                }
            }
        }

        /**
         * An open end (a chapter or book picked without a verse) is written past the last verse
         * of its chapter in the given book.
         */
        public boolean isToPastLastVerse(ModuleBooks.ModuleBooksBook bookTo) {
            // verses holds the number of verses in each chapter, indexed by chapter minus one.
            // Example: verses[2] = 20 and an end of chapter 3, verse 21 gives true, so the end is
            // shown as verse 20. toParts must already be set.
            return bookTo != null && toParts.chapter <= bookTo.verses.length
                    && toParts.verse > bookTo.verses[toParts.chapter - 1];
        }

        public boolean isTitle() {
            // This is true once obtainTitle or iniFromText has run, even when the entries inside
            // are null.
            return title != null && title.length > 0;
        }

        public String getPassageTitle() {
            if (title != null) {
                // A range joins the two titles with " - ". A single position shows only the start
                // title, even when an end title exists.
                return title[0] + (isRange ? " - " + title[1] : "");
            }
            return EMPTY_PASSAGE;
        }

        public String getPassageTitleShort() {
            if (titleShort != null) {
                return titleShort[0] + (isRange ? " - " + titleShort[1] : "");
            }
            return EMPTY_PASSAGE;
        }

        public String getPassageTitleFrom() {
            if (title != null && title.length > 0) {
                return title[0];
            }
            return EMPTY_PASSAGE;
        }

        public String getPassageTitleShortFrom() {
            if (titleShort != null && titleShort.length > 0) {
                return titleShort[0];
            }
            return EMPTY_PASSAGE;
        }

        public String getPassageTitleTo() {
            if (title != null && title.length > 1) {
                return title[1];
            }
            return EMPTY_PASSAGE;
        }

        public String getPassageTitleShortTo() {
            if (titleShort != null && titleShort.length > 1) {
                return titleShort[1];
            }
            return EMPTY_PASSAGE;
        }

        public String getStoreString(boolean bIncludeTo) {
            // Gives the "from;to" form that iniFromPassage(String) reads back, e.g.
            // "19025018;19025020". When bIncludeTo is false or the passage is not a range, only
            // from is returned.
            return from + (isRange && bIncludeTo ? ";" + to : "");
        }

        public int getFromNoVerse() {
            // Drops the verse: 19025018 gives 19025000. fromParts must have been built by an
            // initializer.
            return fromParts.book * BOOK_INDEX + fromParts.chapter
                    * CHAPTER_INDEX;
        }

        public int getToNoVerse() {
            // For a range this is the start of to's chapter. Otherwise it is the start of the
            // chapter after from, so 19025018 gives 19026000.
            return isRange ? toParts.book * BOOK_INDEX + toParts.chapter
                    * CHAPTER_INDEX
                    :
                    fromParts.book * BOOK_INDEX + fromParts.chapter
                            * CHAPTER_INDEX + CHAPTER_INDEX;
        }

        public int getFrom() {
            return this.from;
        }

        public int getTo() {
            // With no explicit to, the end is derived from from: a whole book 19000000 gives
            // 20000000, a chapter 19025000 gives 19026000, and a verse 19025018 gives itself.
            return to != -1 ? to : (!fromParts.isChapter && !fromParts.isVerse) ?
                    fromParts.book * BOOK_INDEX + BOOK_INDEX
                    :
                            (fromParts.isChapter && !fromParts.isVerse ?
                            fromParts.book * BOOK_INDEX + fromParts.chapter
                                    * CHAPTER_INDEX + CHAPTER_INDEX
                            :
                            fromParts.book * BOOK_INDEX + fromParts.chapter
                                    * CHAPTER_INDEX + fromParts.verse);

        }

        /**
         * returns 'ot', 'nt' or an empty string
         */
        public String getTestament() {
            // If both flags have been set, "ot" wins.
            return isOT ? "ot" : (isNT ? "nt" : "");
        }

    }

    public static class BookPassageContent {
        /**
         * content is the joined words, possibly with font tags; highlightedCount is the number of
         * search hits counted in it.
         */
        public String content = null;
        public int highlightedCount = 0;
    }

    public Book(Module module) {
    }

    public static BookPassageContent getPassageContent(Module module, int iFrom,
               int iTo, String strSearch, SearchSettings settings) {
        BookPassageContent oReturn = new BookPassageContent();
        // An iTo of 0 means the single position iFrom.
        iTo = iTo == 0 ? iFrom : iTo;
        // The two conditions are opened and closed with parentheses across the two calls, so
        // together they form one inclusive range. The positions are concatenated into the SQL text
        // as integers.
        module.db.addWhere("(`position` >= " + iFrom);
        module.db.addWhere("`position` <= " + iTo + ")");
        Cursor c = module.db.getItems("data");
        if (c != null) {
            // One slot per row. The do-while loop reads the cursor's current row before it
            // advances.
            String aContent[] = new String[c.getCount()];
            StringBuilder sbContent = new StringBuilder();
            int j = 0;
            boolean hasSearch = strSearch != null && strSearch.length() > 0;
            ArrayList<BookToken> aSearch = null;
            if (hasSearch) {
                // The search text splits on commas into terms, so "love,in the" gives a
                // single-word term and a two-word term.
                String arr[] = strSearch.split(",");
                aSearch = new ArrayList<BookToken>();
                for (int i = 0; i < arr.length; i++) {
                    aSearch.add(new BookToken(arr[i]));
                }
            }
            oReturn.highlightedCount = 0;
            // Removes pilcrow paragraph marks and, on the line above, backslashes from each
            // displayed word.
            String regParagraph = "[" + Pattern.quote("\u00b6") + "]";
            String strSeparator = "";
            // The row's fields are tried in this order. The first matching field highlights the
            // word and breaks the loop, so a row is counted at most once.
            String fieldsToSearch[] = {"word_accented", "word", "transliteration", "strong", "wordbase", "transliterationbase"};
            BookToken resultToken = null;
            do {
                aContent[j] = DBHandler.getString(c, "word_accented", "");
                aContent[j] = aContent[j].replace("\\", "");
                aContent[j] = aContent[j].replaceAll(regParagraph, "");
                if (hasSearch) {
                    for (int i = 0; i < fieldsToSearch.length; i++) {
                        resultToken = hasTokenMatch(aSearch, DBHandler.getString(c, fieldsToSearch[i], ""));
                        if (resultToken != null) {
                            // The whole displayed word is wrapped in a font tag, not only the
                            // matched part.
                            aContent[j] = highlightPhrase(aContent[j], R.color.hightlighted_text);
                            // A single-word term counts every hit. A multi-word term counts only
                            // when its count reaches 0. For "in the", a match on "in" lowers count
                            // from 2 to 1 and adds nothing, and a match on "the" lowers it to 0
                            // and adds one. The two words need not be next to each other.
                            if (resultToken.bSingle) {
                                oReturn.highlightedCount++;
                                break;
                            } else {
                                if (resultToken.count == 0) {
                                    oReturn.highlightedCount++;
                                }
                                break;
                            }
                        }
                    }
                }
                // The words are separated by a single space, with none after the last row.
                strSeparator = (!c.isLast() ? " " : "");
                sbContent.append(aContent[j] + strSeparator);
                j++;
            } while (c.moveToNext());
            c.close();
            oReturn.content = sbContent.toString();
            // For Hebrew modules, the spaces around a maqef or hyphen are removed, so "a ־ b"
            // becomes "a־b" and the joined word reads as one.
            if (module.isHebrew && settings.fixmaqefs) {
                oReturn.content = oReturn.content.replaceAll(
                        " {0,1}־ {0,1}", "־"); // maqef
                oReturn.content = oReturn.content.replaceAll(
                        " {0,1}- {0,1}", "-"); // hyphen used as maqef
            }
        }
        return oReturn;
    }

    public static BookPassageContent getPassageContent(Module module, int iFrom,
              int iTo) {
        // Reads a range without a search, using the default settings.
        return getPassageContent(module, iFrom, iTo, null, new SearchSettings());
    }

    public static BookPassageContent getPassageContent(Module module, int iFrom) {
        // Reads a single position with no search.
        return getPassageContent(module, iFrom, iFrom, null, new SearchSettings());
    }

    public static BookPassageContent getPassageContent(Module module, int iFrom,
            String strSearch) {
        // Reads a single position and highlights the search terms.
        return getPassageContent(module, iFrom, iFrom, strSearch, new SearchSettings());
    }

    public static BookPassageContent getPassageContent(Module module, int iFrom,
          int iTo, String strSearch) {
        // Reads a range and highlights the search terms, using the default settings.
        return getPassageContent(module, iFrom, iTo, strSearch, new SearchSettings());
    }

    public static BookToken hasTokenMatch(ArrayList<BookToken> oSearch,
                              String strWordFromBook) {
        if (!oSearch.isEmpty()) {
            // The book word, with its punctuation cleared by Word.clearInterpunction, becomes a
            // quoted literal pattern with case folding. A search word therefore matches only if it
            // equals the whole book word, ignoring case.
            strWordFromBook = "(?i)" + Pattern.quote(Word.clearInterpunction(strWordFromBook));
            Iterator<BookToken> i = oSearch.iterator();
            if (i != null) {
                BookToken resultToken = null;
                // Returns the first term that has any matching word, or null when none matches or
                // the list is empty.
                while (i.hasNext()) {
                    resultToken = i.next();
                    for (int j = 0; j < resultToken.words.length; j++) {
                        // A term that finished a full pass on an earlier call is reset to its full
                        // count before it is checked again.
                        if (resultToken.count == 0) {
                            resultToken.resetCount();
                        }
                        if (resultToken.words[j].matches(strWordFromBook)) {
                            // Only multi-word terms track progress, so count is lowered here but
                            // never for a single-word term.
                            if (!resultToken.bSingle) {
                                resultToken.count--;
                            }
                            return resultToken;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static int getPhraseCount(String strOriginal, String strPhrase) {
        if (strOriginal != null && strPhrase != null) {
            // The phrase is used as a regex and matched case-insensitively.
            // The limit -1 keeps trailing empty parts, so a phrase at the very end still counts.
            String temp[] = strOriginal.split("(?i)" + strPhrase, -1);
            if (temp != null && temp.length > 0) {
                return temp.length - 1;
            }
        }
        return 0;
    }

    /**
     * Wraps the phrase in a font tag colored by the given color resource (html content)
     */
    public static String highlightPhrase(String strPhrase, int iResColor) {
        // Requires MainActivity.hThis to be set. The color text is expected in "#AARRGGBB" form;
        // substring(3) drops the '#' and the alpha digits, so "#FF123456" becomes "#123456".
        String sColor = MainActivity.hThis.getResources().getString(iResColor);
        sColor = "#" + sColor.substring(3); // set as RGB
        return "<font color='" + sColor + "'>" + strPhrase + "</font>";
    }

    /**
     * Applied to whole content to replace each occurrence of the phrase with '<high>';
     * returns null when the phrase is not found
     */
    public static String replacePhrase4Hightlight(StringBuilder sContent, String strSearchingPhrase) {
        String strContent = sContent.toString();
        // Uses a literal, case-sensitive match, unlike getPhraseCount, which uses a regex and
        // ignores case.
        if (strContent.contains(strSearchingPhrase)) {
            return strContent.replace(strSearchingPhrase, "<high>");
        }
        return null;
    }

    /**
     * Returns only from & to positions derived from content of the input such as:
     * [#Rev, #Rev 12, #Rev 12: 12 -> etc., gen 1:2 – 1 , gen 1:10 – 2:1 ({spaces} align)]
     * from : Book(3) - 1000000 + chapter(3) - 1000 + verse(3) -> E.g.: 019025018
     *
     * @return BookPassage
     */
    public static BookPassage getPositionFromPassageString(Module module, String str) {
        // The book names come from the module's book list. A name must equal a book's "name"
        // exactly, and the first match in list order wins.
        JSONArray aBooks = getBooksByModule(module);
        // Index 0 holds the start and index 1 the end of each part.
        int[] iB = { 0, 0 };
        int[] iC = { 0, 0 };
        int[] iV = { 0, 0 };
        String strPassage = str.replaceAll("( {1,}[1-9]{1,3}[:,]{0,1})", "\u2665$1");
        boolean isRangePassage = false;
        // Only an ASCII hyphen marks a range. Each side is then split at the marker into a name
        // and a number part.
        String[] arrRange = strPassage.split("-"); // split verses, range
        isRangePassage = arrRange.length > 1;
        String[] arrInline = null;
        for (int i = 0; i < arrRange.length; i++) { // only one or two passages
            arrInline = arrRange[i].trim().split("\u2665");
            for (int j = 0; j < aBooks.length(); j++) { // all books
                try {
                    JSONObject oBook = aBooks.getJSONObject(j);
                    if (oBook.getString("name").equals(arrInline[0])) {
                        iB[i] = oBook.getInt("id"); // book found
                        break;
                    }
                } catch (JSONException e) {
                    Debug.exception("Book$getPositionFromPassageString", e, true);
                }
            }
            // The last piece is parsed only if it holds just digits, commas and colons. Its first
            // number is the chapter and its second, if any, is the verse.
            int last = arrInline.length - 1;
            arrInline[last] = arrInline[last].trim();
            if (arrInline[last].matches("[0-9,:]{1,}")) {
                arrInline[last] = arrInline[last].trim();
                String[] arrChapterVerses = arrInline[last].split("[:,\\.]");
                iC[i] = Integer.parseInt(arrChapterVerses[0]);
                if (arrChapterVerses.length > 1) {
                    iV[i] = Integer.parseInt(arrChapterVerses[1]);
                }
            }
        }
        // The end of a range is exclusive when it has no verse. A chapter-only end moves to the
        // next chapter. An end with no chapter moves to the next book id. An end with no book name
        // takes the start book.
        if (isRangePassage) {
            if (iC[1] != 0) {
                if (iV[1] == 0) {
                    iC[1]++;
                }
            } else {
                iB[1]++;
            }
            if (iB[1] == 0) {
                iB[1] = iB[0];
            }
        } else {
            // For a single passage, a verse gives to == from, a chapter gives the next chapter,
            // and a bare book name gives the next book id.
            if (iC[0] != 0) {
                if (iV[0] != 0) {
                    iB[1] = iB[0];
                    iC[1] = iC[0];
                    iV[1] = iV[0];
                } else {
                    iB[1] = iB[0];
                    iC[1] = iC[0] + 1;
                }
            } else {
                iB[1] = iB[0] + 1;
            }
        }
        // Example with book id 19: "Name 1:2 - 3" gives from 19001002 and to 19004000. The end
        // chapter 3 has no verse, so it is pushed to 4.
        int iFrom = iB[0] * BookPassage.BOOK_INDEX + iC[0]
            * BookPassage.CHAPTER_INDEX + iV[0];
        int iTo = iB[1] * BookPassage.BOOK_INDEX + iC[1]
            * BookPassage.CHAPTER_INDEX + iV[1];
        // The book titles come from the module, and a from of 0 skips titling.
        return new BookPassage().iniFromPassage(iFrom, iTo, module);
    }

    /**
     * Returns null when the JSON lookup or rebuild fails. A module with none of hasOt,
     * hasApocrypha or hasNt gets an empty array.
     */
    public static JSONArray getBooksByModule(Module module) {
        JSONArray aBooks = null;
        String strBooks = "";
        if (module != null) {
            if (module.isBHS || module.isALP || module.isWLC) {
                try {
                    // Config.books is a JSON object whose arrays are keyed by collection name
                    // ("bhs", "lxx", "apocrypha", "nt").
                    aBooks = Config.books.getJSONArray("bhs");
                } catch (JSONException e) {
                    Debug.exception("Book$getBooksByModule", e, true);
                }
            } else {
                try {
                    strBooks = "";
                    // Each array's JSON text has its outer brackets stripped, and the pieces are
                    // joined with commas and parsed again. The order lxx, apocrypha, nt sets the
                    // index order and the name search order.
                    if (module.hasOt) {
                        strBooks += Config.books.getJSONArray("lxx")
                            .toString().replaceAll("^\\[", "")
                            .replaceAll("\\]$", "");
                    }
                    if (module.hasApocrypha) {
                        strBooks += (strBooks.length() > 0 ? ", " : "")
                            + Config.books.getJSONArray("apocrypha").toString()
                                .replaceAll("^\\[", "")
                                .replaceAll("\\]$", "");
                    }
                    if (module.hasNt) {
                        strBooks += (strBooks.length() > 0 ? ", " : "")
                            + Config.books.getJSONArray("nt").toString()
                                .replaceAll("^\\[", "")
                                .replaceAll("\\]$", "");
                    }
                    strBooks = "[" + strBooks + "]";
                    aBooks = new JSONArray(strBooks);
                } catch (JSONException e) {
                    Debug.exception("Book$getBooksByModule", e, true);
                }
            }
        } else { // lxx default
            // With no module, the default list is lxx followed by nt.
            try {
                strBooks = Config.books.getJSONArray("lxx").toString()
                    .replaceAll("^\\[", "").replaceAll("\\]$", "");
                strBooks += (strBooks.length() > 0 ? ", " : "")
                    + Config.books.getJSONArray("nt").toString()
                        .replaceAll("^\\[", "").replaceAll("\\]$", "");
                strBooks = "[" + strBooks + "]";
                aBooks = new JSONArray(strBooks);
            } catch (JSONException e) {
                Debug.exception("Book$getBooksByModule", e, true);
            }
        }
        return aBooks;
    }

    public static JSONArray getBooksByModule() {
        // The same as passing a null module: the lxx and nt books.
        return getBooksByModule(null);
    }

    public static String[] getModuleBooksNames(Module module) {
        // Gives the book names of the module's combined list, in list order.
        return getBooksNames(getBooksByModule(module));
    }

    public static String[] getBooksNames(JSONArray aBooks) {
        // The result is aligned with aBooks by index. An entry whose lookup fails stays null.
        String arr[] = new String[aBooks.length()];
        for (int i = 0; i < aBooks.length(); i++) {
            try {
                arr[i] = aBooks.getJSONObject(i).getString("name");
            } catch (JSONException e) {
                Debug.exception("Book$getBooksNames", e, true);
            }
        }
        return arr;
    }

    /**
     * used by Module to describe its content -> key books
     * but it returns only bhs, lxx or nt books
     */
    public static JSONObject getBookByPosition(Module module, int iPosition) {
        // Indexes an array by 0-based position, not by id. With a null module, positions below 39
        // come from lxx and the rest from nt with 39 subtracted, so 40 gives nt[1]. For other
        // non-Hebrew modules only lxx is indexed, unless isOnlyNt is set. An out-of-range index is
        // logged and gives null.
        try {
            if (module != null) {
                if (module.isBHS || module.isALP || module.isWLC) {
                    return Config.books.getJSONArray("bhs").getJSONObject(iPosition);
                } else {
                    if (module.isOnlyNt) {
                        return Config.books.getJSONArray("nt").getJSONObject(iPosition);
                    }
                    return Config.books.getJSONArray("lxx").getJSONObject(iPosition);
                }
            } else {
                if (iPosition < 39) {
                    return Config.books.getJSONArray("lxx").getJSONObject(iPosition);
                } else {
                    return Config.books.getJSONArray("nt").getJSONObject(iPosition - 39);
                }
            }
        } catch (JSONException e) {
            Debug.exception("Book$getBookByPosition", e, true);
        }
        return null;
    }

    public static String getBookByPosition(Module module, int iPosition, String strParam) {
        try {
            // A missing key throws JSONException, which is logged, and null is returned.
            JSONObject book = getBookByPosition(module, iPosition);
            return book.getString(strParam);
        } catch (JSONException e) {
            Debug.exception("Book$getBookByPosition", e, true);
        }
        return null;
    }

    /**
     * used by Module to describe its content -> key books
     * properties for certain module
     */
    public static String getBookName(Module module, int iPosition) {
        // Looks up the book's "name" by 0-based position.
        return getBookByPosition(module, iPosition, "name");
    }

    public static String getBookNameShort(Module module, int iPosition) {
        // Uses the "short" key, the same key used by getBookNameShortById.
        return getBookByPosition(module, iPosition, "short");
    }

    /**
     * Get book by its id property
     */
    public static JSONObject getBookById(Module module, int iPosition) {
        // A linear scan of the module's combined list for the first book whose "id" equals
        // iPosition. Returns null when it is not found or the list is null. The logging flag here
        // follows Config.isDebug.
        JSONArray aBooks = getBooksByModule(module);
        JSONObject oBook = null;
        try {
            if (aBooks != null) {
                for (int i = 0; i < aBooks.length(); i++) {
                    oBook = aBooks.getJSONObject(i);
                    if (oBook != null && oBook.getInt("id") == iPosition) {
                        return oBook;
                    }
                }
            }
        } catch (JSONException e) {
            Debug.exception("Book$getBookById", e, Config.isDebug);
        }
        return null;
    }

    public static String getBookById(Module module, int iPosition, String strParam) {
        try {
            JSONObject book = getBookById(module, iPosition);
            // An unknown id returns null without logging.
            if (book != null) {
                return book.getString(strParam);
            }
        } catch (JSONException e) {
            Debug.exception("Book$getBookById", e, true);
        }
        return null;
    }

    public static String getBookNameById(Module module, int iPosition) {
        // Looks up the book's "name" by id.
        return getBookById(module, iPosition, "name");
    }

    public static String getBookNameShortById(Module module, int iPosition) {
        // Looks up the book's "short" name by id.
        return getBookById(module, iPosition, "short");
    }
}
