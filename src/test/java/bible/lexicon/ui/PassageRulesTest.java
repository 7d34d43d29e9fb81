/*
 * Checks the passage rules on the installed kjv and wlc sample modules. Positions encode book,
 * chapter and verse as book*1000000 + chapter*1000 + verse; for example, John 1:51 is 43001051,
 * and a verse of 0 means a whole chapter. The test parses passage text, reads back the stored
 * "from;to" form, and reads titles. It then drives PassageSelector in range mode and in the
 * reader's chapter-stepping mode, which reports each loaded passage through its submit listener.
 */
package bible.lexicon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import bible.lexicon.AppTestBase;
import bible.lexicon.Config;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;

/** The passage rules the reader, the selector, bookmarks and search rest on. */
public class PassageRulesTest extends AppTestBase {

    @Test
    public void passageTextPositionsAndSelectorEnds() throws Exception {
        // Sets up the sample modules and the running activity from AppTestBase; the selectors
        // below need the activity.
        installModules("kjv", "wlc");
        startApp();
        Module kjv = activity.modules.getItemByIdentifier("kjv");

        // Text to positions: a range keeps its verse end, a chapter ends before the next one.
        Book.BookPassage range = Book.getPositionFromPassageString(kjv, "John 1:51-2:3");
        // The range keeps both verse ends, 1:51 to 2:3, and the NoVerse getters zero the verse
        // part: 43001051 becomes 43001000.
        assertEquals(43001051, range.getFrom());
        assertEquals(43002003, range.getTo());
        assertEquals("John 1,51 - John 2,3", range.getPassageTitle());
        assertEquals(43001000, range.getFromNoVerse());
        assertEquals(43002000, range.getToNoVerse());
        // A chapter alone ends at the start of the next chapter: John 1 runs from 43001000 up to
        // the exclusive 43002000.
        Book.BookPassage chapter = Book.getPositionFromPassageString(kjv, "John 1");
        assertEquals(43001000, chapter.getFrom());
        assertEquals(43002000, chapter.getTo());
        // A bare book name spans 1000000 to 2000000, the start of book 1 up to the start of book
        // 2.
        assertEquals(1000000, Book.getPositionFromPassageString(kjv, "Genesis").getFrom());
        assertEquals(2000000, Book.getPositionFromPassageString(kjv, "Genesis").getTo());
        // Stored as "from;to" and read back; an empty chapter range widens by a chapter.
        Book.BookPassage stored = new Book.BookPassage().iniFromPassage(range.getStoreString(true), kjv);
        assertEquals(43002003, stored.getTo());
        // Equal chapter ends "1002000;1002000" would be empty, so the end moves one chapter on to
        // 1003000.
        assertEquals(1003000, new Book.BookPassage().iniFromPassage("1002000;1002000", kjv).getTo());
        // A single verse reads its whole chapter; the title is the book's name.
        Book.BookPassage verse = new Book.BookPassage().iniFromPassage("43001018", kjv);
        assertEquals("John 1,18", verse.getPassageTitle());
        assertEquals("Jn 1,18", verse.getPassageTitleShort());
        assertEquals(43002000, verse.getToNoVerse());
        // A passage ending in a bare colon yields Config.NT_DEF_POSITION as its start.
        assertEquals(Config.NT_DEF_POSITION, new Book.BookPassage().iniFromPassage("Gen 1:", kjv).getFrom());
        // Read from text, a passage has no short titles; without a module, position 39 is the first NT book.
        assertEquals("-", new Book.BookPassage().iniFromText("John 1", kjv).getPassageTitleShortFrom());
        // With no module the index is zero-based over 66 books: 39 is Matthew and 65 is
        // Revelation.
        assertEquals("Matthew", Book.getBookName(null, 39));
        assertEquals("Revelation", Book.getBookName(null, 65));

        // A range selector keeps the end it is given, within a chapter or across one.
        PassageSelector selector = new PassageSelector(activity, kjv, true);
        selector.setPassage(stored);
        assertEquals(43001051, selector.getFromPosition());
        assertEquals(43002003, selector.getToPosition());
        assertEquals("John 1,51 - John 2,3", selector.getPassageTitle());
        // Start and end are the same verse here, and the end is kept as 43001005 instead of being
        // widened.
        selector.setPassage(new Book.BookPassage().iniFromPassage("43001005;43001005", kjv));
        assertEquals(43001005, selector.getToPosition());
        // A title shows the picked verse end; an open end past the last verse shows that verse.
        assertEquals("John 1,2 - John 1,4", new Book.BookPassage().iniFromPassage("43001002;43001004", kjv).getPassageTitle());
        // The end 43001052 lies past John 1's last verse, 51, so the title shows verse 51.
        assertEquals("John 1,1 - John 1,51", new Book.BookPassage().iniFromPassage("43001001;43001052", kjv).getPassageTitle());
        // An end given as a chapter is exclusive: John 1-2 ends after the last verse of John 2.
        selector.setPassage(new Book.BookPassage().iniFromPassage("43001000;43003000", kjv));
        // 43003000 is the exclusive start of John 3, so the selector ends on John 2's last verse
        // in kjv, 26.
        assertEquals(43002026, selector.getToPosition());
        // Another module keeps the books it has by id and clears those it lacks.
        selector.setModule(activity.modules.getItemByIdentifier("wlc"));
        assertEquals(0, selector.getFromPosition());
        assertEquals(0, selector.getToPosition());

        // The reader's selector steps by chapter across books and drops the verse.
        PassageSelector reader = new PassageSelector(activity, kjv, false);
        List<Integer> loaded = new ArrayList<>();
        reader.setOnSubmitListener((title, passage) -> loaded.add(passage.getFrom()));
        reader.setPassage(verse);
        reader.nextFromByChapter();
        reader.prevFromByChapter();
        reader.prevFromByChapter();
        // From John 1:18: next gives 43002000; back gives 43001000; back again crosses into the
        // previous book's last chapter, Matthew 24 (42024000).
        assertEquals(List.of(43002000, 43001000, 42024000), loaded);
        reader.setPassage(new Book.BookPassage().iniFromPassage("1001001", kjv));
        // Stepping back before Genesis 1 and forward past Revelation 22 submits nothing, so only
        // the three earlier loads are recorded.
        reader.prevFromByChapter();
        reader.setPassage(new Book.BookPassage().iniFromPassage("66022021", kjv));
        reader.nextFromByChapter();
        assertEquals(3, loaded.size());
        // The reader's start is Revelation 22 after the last setPassage, so it counts as New
        // Testament.
        assertFalse(reader.getFromIsOt());
        assertTrue(reader.getFromIsNt());
    }
}
