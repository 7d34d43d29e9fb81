/*
 * Checks the rules the study tools rely on, against sample modules installed before startApp.
 * These are Bible.search conditions for each kind of input, phrase counting, dictionary text
 * search, MorphologyParser output and Word's gloss formatting. The found helper runs one search
 * and renders each row as position modulo 1000 plus its word, so results compare as short strings.
 * An empty string means the search returned no cursor.
 */
package bible.lexicon;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;

import bible.lexicon.db.DBHandler;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.MorphologyParser;
import bible.lexicon.modules.Word;

/** Issue "Study tools": the search conditions, morphology codes and gloss texts the tools rest on. */
public class StudyRulesTest extends AppTestBase {

    private Bible bible(String identifier) {
        // Wraps the library's loaded Module in a Bible for searching.
        return new Bible(activity.modules.getItemByIdentifier(identifier));
    }

    /** Rows that Bible.search finds, each as "position:word". */
    private static String found(Bible bible, String phrase, boolean exact, int from, int to) {
        Bible.SearchSettings settings = new Bible.SearchSettings();
        settings.bExactPhrase = exact;
        // A null cursor means no rows. Otherwise the cursor is read before moveToNext, which is
        // why the loop below is a do/while.
        Cursor c = bible.search(phrase, from, to, settings);
        if (c == null) return "";
        StringBuilder sb = new StringBuilder();
        // Only the last three digits of position are kept, e.g. 43001002 gives 2.
        do sb.append(DBHandler.getInt(c, "position") % 1000).append(':').append(DBHandler.getString(c, "word")).append(' ');
        while (c.moveToNext());
        c.close();
        return sb.toString().trim();
    }

    private static String found(Bible bible, String phrase, boolean exact) {
        return found(bible, phrase, exact, 0, 0);
    }

    @Test
    public void searchConditionsForEachInputKind() throws Exception {
        installModules("tr", "kjv", "wlc", "endict");
        startApp();
        Bible tr = bible("tr"), kjv = bible("kjv"), wlc = bible("wlc");
        // a number of up to four digits is a Strong's number where the module has them
        assertEquals("1:λογος 1:λογος 1:λογος", found(tr, "3056", true));
        assertEquals("1:Word 1:Word 1:Word", found(kjv, "3056", true));
        // Greek or Hebrew letters on a Bible of that language: word, accented word or base word;
        // not exact, the pattern gets a trailing %
        assertEquals("1:λογος 1:λογος 1:λογος", found(tr, "λογος", true));
        assertEquals("", found(tr, "λογ", true));
        assertEquals("1:λογος 1:λογος 1:λογος", found(tr, "λογ", false));
        assertEquals("1:θεος 1:θεον 2:θεον 18:θεον", found(tr, "θεος", true));
        assertEquals("1:אלהים 2:אלהים 3:אלהים", found(wlc, "אלהים", true));
        // other letters on an original-language Bible: the transliteration or its base form
        assertEquals("1:θεος 1:θεον 2:θεον 18:θεον", found(tr, "theos", true));
        // Not exact, rows come back in a different order from the exact search, with θεον listed
        // before θεος at position 1.
        assertEquals("1:θεον 1:θεος 2:θεον 18:θεον", found(tr, "the", false));
        // on a translation: the word columns; not exact, % on both sides
        assertEquals("1:Word 1:Word 1:Word", found(kjv, "Word", true));
        assertEquals("1:Word 1:Word 1:Word", found(kjv, "ord", false));
        assertEquals("", found(kjv, "λογος", true));
        // a morphology tag after @ narrows the word where the module has morphology
        assertEquals("1:λογος 1:λογος 1:λογος", found(tr, "logos@N-NSM", true));
        assertEquals("1:θεον 2:θεον 18:θεον", found(tr, "theos@N-ASM", true));
        assertEquals("1:Word 1:Word 1:Word", found(kjv, "Word@N-NSM", true));
        // several words: one row per verse; exact means adjacent and in order
        assertEquals("1:ο", found(tr, "ho logos", true));
        assertEquals("", found(tr, "logos ho", true));
        // In reversed order the exact search fails, but the non-exact one still returns one row
        // for the verse.
        assertEquals("1:λογος", found(tr, "logos ho", false));
        // only punctuation: no word, no row
        assertEquals("", found(tr, " ;,. ", true));
        // a phrase is counted in a text, at its end as well
        assertEquals(2, Book.getPhraseCount("The Word was with God, and God", "god"));
        // a range keeps the positions within it
        assertEquals("3:και 4:και 5:και 5:και", found(tr, "kai", true, 43001002, 43001018));

        // dictionaries with a searched text: the exact phrase is looked for within the text
        Lexicon dictionary = new Lexicon(activity.modules.getItemByIdentifier("endict"));
        // isBDAG is set here for this search, which then finds "Canaan" in exactly one entry's
        // text, Abraham.
        dictionary.module.isBDAG = true;
        Cursor c = dictionary.search("Canaan", new Lexicon.SearchSettings());
        assertEquals("Abraham", DBHandler.getString(c, "from"));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void morphologyCodesAndGlossTexts() throws Exception {
        installModules("tr", "kjv", "endict");
        startApp();
        Module tr = activity.modules.getItemByIdentifier("tr");
        MorphologyParser parser = new MorphologyParser();
        // tr has morphology, so codes expand into words, e.g. N-GSM gives "Noun gen. sg. masc.".
        assertEquals("Noun gen. sg. masc.", parser.parse("N-GSM", tr));
        assertEquals("Article dat. pl. fem.", parser.parse("T-DPF", tr));
        assertEquals("Verb aorist active indicative 3. person sg.", parser.parse("V-2AAI-3S", tr));
        assertEquals("Verb present active participle gen. sg. masc.", parser.parse("V-PAP-GSM", tr));
        assertEquals("Preposition", parser.parse("PREP", tr));
        assertEquals("Adverb", parser.parse("ADV-C", tr));
        assertEquals("Noun", parser.parse("N-LI", tr));
        // An unknown leading code yields an empty string.
        assertEquals("", parser.parse("X-NSM", tr));
        // A valid code on kjv also yields an empty string, so the result depends on the module as
        // well as the code.
        assertEquals("", parser.parse("N-GSM", activity.modules.getItemByIdentifier("kjv")));

        Module lexicon = new Lexicon(activity.modules.getItemByIdentifier("endict")).module;
        Word word = new Word();
        // Escaped quotes become plain quotes, and a literal \n together with the space after it is
        // removed, so "\"b\"\n c" becomes "\"b\"c".
        assertEquals("a \"b\"c", word.parseTranslation(lexicon, "a \\\"b\\\"\\n c"));
        // parseTranslationDetail instead turns the literal \n plus space into a real newline.
        assertEquals("a\nb", Word.parseTranslationDetail(lexicon, "a\\n b"));
        lexicon.isTICHY = true;
        // With isTICHY, a newline goes before "1." and "2.", while "10." stays inline.
        assertEquals("a \n1. b \n2. c 10. d", word.parseTranslation(lexicon, "a 1. b 2. c 10. d"));
        lexicon.isTICHY = false;
        lexicon.isABBRIDGEDCS = true;
        // With isABBRIDGEDCS, each semicolon, with or without a following space, becomes one
        // newline.
        assertEquals("a\nb\nc", word.parseTranslation(lexicon, "a; b;c"));
        lexicon.isABBRIDGEDCS = false;
        lexicon.isBDAG = true;
        // With isBDAG, a semicolon becomes a blank line.
        assertEquals("a\n\nb", word.parseTranslation(lexicon, "a; b"));
        lexicon.isBDAG = false;
        lexicon.isBDB = true;
        // With isBDB, a blank line is put before "1.".
        assertEquals("a \n\n1. b", word.parseTranslation(lexicon, "a 1. b"));
        lexicon.isSTRONGGR = true;
        // isBDB is still true here, yet with isSTRONGGR also set the text comes back unchanged.
        assertEquals("a 1. b; c", word.parseTranslation(lexicon, "a 1. b; c"));
    }
}
