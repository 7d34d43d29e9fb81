/*
 * Runs DBHandler's query building against a DBSdCard opened on a real SQLite file in a temporary
 * folder under Robolectric. Each test first queues values, where clauses, joins, ordering or a
 * limit on the handler. It then calls insert, update or getItems, which runs them. The assertions
 * show that the queued parts serve one call and are then cleared, that an empty result comes back
 * as null instead of an empty cursor, and that quoting, schema upgrades and indexes behave as the
 * app relies on. Every test starts from a fresh `data` table and ends with a forced close.
 */
package bible.lexicon.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DBHandler through DBSdCard on a real SQLite file in a temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Rebuilt before every test, so queued query parts never carry over between tests.
     */
    private DBSdCard db;

    @Before
    public void open() {
        // Not shared, so the static list of shared files stays untouched
        db = new DBSdCard(RuntimeEnvironment.getApplication(), tmp.getRoot(), "dbhandler-test.db", true, false, false);
        // The second argument is a raw SQL column list. The same call on an existing table is what
        // createKeepsRowsAndAddsMissingColumn uses to add columns.
        db.create("data", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`position` INTEGER,`word` TEXT");
    }

    @After
    public void close() {
        // Force-closes the file before the temporary folder is deleted. The global Koin context is
        // then stopped, so the next test's application can start its own.
        db.closeForced();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    /**
     * Each addValue pair is used by the following insert, giving one row per loop step. For
     * example, addWords(43001001, 5) stores positions 43001001 to 43001005 with words w0 to w4.
     */
    private void addWords(int from, int count) {
        for (int i = 0; i < count; i++) {
            db.addValue("position", from + i);
            db.addValue("word", "w" + i);
            db.insert("data");
        }
    }

    @Test
    public void passageRangeReturnsRowsInOrderOnFirstRow() {
        addWords(43001001, 5);
        // as modules/Bible.java search(null, from, to), with the reader's order
        db.addOrderBy("position", "ASC");
        // The two clauses join into one condition, with the parenthesis opened here and closed in
        // the next clause. Only inclusive positions 43001002 to 43001004 match, hence the count of
        // 3.
        db.addWhere("(`position` >= " + 43001002);
        db.addWhere("`position` <= " + 43001004 + ")");
        Cursor c = db.getItems("data");
        assertEquals(3, c.getCount());
        // No moveToFirst is called, so the returned cursor must already sit on the first row in
        // ascending order.
        assertEquals(43001002, DBHandler.getInt(c, "position"));
        assertTrue(c.moveToNext());
        assertEquals(43001003, DBHandler.getInt(c, "position"));
        c.close();

        // the range was consumed: the next query sees every row
        c = db.getItems("data");
        assertEquals(5, c.getCount());
        c.close();

        db.addWhere("`position` = 1");
        // No row has position 1, and the handler returns null instead of an empty cursor.
        assertNull(db.getItems("data"));
    }

    @Test
    public void setLimitPagesAndZeroMeansAll() {
        addWords(1, 45);
        db.addOrderBy("position", "ASC");
        // With 45 rows in ascending order, this page is 20 rows after the first 20 are skipped, so
        // it starts at position 21.
        db.setLimit(20, 20);
        Cursor c = db.getItems("data");
        assertEquals(20, c.getCount());
        assertEquals(21, DBHandler.getInt(c, "position"));
        c.close();

        // Zero for both values removes the limit, and all 45 rows come back.
        db.setLimit(0, 0);
        c = db.getItems("data");
        assertEquals(45, c.getCount());
        c.close();
    }

    @Test
    public void bookmarksJoinedToGroupReadTheBookmarkId() {
        db.create("bookmarks", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`from` INTEGER,`passage` TEXT,`t_created` TEXT");
        db.create("bookmarks_2_groups", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`id_bookmarks` INTEGER,`id_groups` INTEGER");
        for (int i = 1; i <= 3; i++) {
            db.addValue("from", 43001000 + i);
            db.addValue("passage", "John 1:" + i);
            db.insert("bookmarks");
        }
        // Link ids come out as 1 and 2, so a join that took the link table's `id` would read 2 for
        // bookmark 3. The assertion on `id` below rules that out.
        int[][] links = {{1, 5}, {3, 3}};   // link 1: bookmark 1 in group 5; link 2: bookmark 3 in group 3
        for (int[] link : links) {
            db.addValue("id_bookmarks", link[0]);
            db.addValue("id_groups", link[1]);
            db.insert("bookmarks_2_groups");
        }

        // as ui/BookmarksTab.java, group 3 and text "John"
        db.addWhere("`passage` LIKE " + db.q("John", true, true));
        // Joins bookmarks_2_groups.id_bookmarks to bookmarks.id. Both tables have an `id` column,
        // and the result must still expose the bookmark's own id (3).
        db.addTable("bookmarks_2_groups", "id_bookmarks", "bookmarks", "id");
        db.addWhere("`id_groups` = 3");
        db.addOrderBy("t_created", "DESC");
        Cursor c = db.getItems("bookmarks");
        assertEquals(1, c.getCount());
        assertEquals(3, DBHandler.getInt(c, "id"));
        assertEquals(43001003, DBHandler.getInt(c, "from"));
        c.close();
    }

    @Test
    public void quotedValuesMatchAndNullMatchesNothing() {
        db.addValue("word", "it's");
        db.insert("data");
        // q doubles an embedded single quote and wraps the value in quotes.
        assertEquals("'it''s'", db.q("it's"));

        // Looks the row up by a text value in the named column, not by `id`.
        Cursor c = db.getItemById("it's", "`word`", "data");
        assertEquals("it's", DBHandler.getString(c, "word"));
        c.close();
        // A null value gives a null cursor instead of matching rows whose word is NULL.
        assertNull(db.getItemById((String) null, "`word`", "data"));
    }

    @Test
    public void createKeepsRowsAndAddsMissingColumn() {
        db.addValue("word", "logos");
        db.insert("data");
        // The table already exists and holds a row. The call keeps that row and adds the new
        // `strong` column.
        db.create("data", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`position` INTEGER,`word` TEXT,`strong` INTEGER");

        assertTrue(db.isColumn("strong", "data"));
        Cursor c = db.getItems("data");
        assertEquals("logos", DBHandler.getString(c, "word"));
        // The added column is NULL in the old row, so the overload with a default returns -1.
        assertEquals(-1, DBHandler.getInt(c, "strong", -1));
        c.close();
    }

    @Test
    public void sameColumnIndexedOnTwoTables() {
        db.create("versenotes", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`from` INTEGER");
        db.create("bookmarks", "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`from` INTEGER");
        // The same column name is indexed on two tables. Both checks passing shows the two indexes
        // do not collide.
        db.createIndex("from", "versenotes");
        db.createIndex("from", "bookmarks");
        assertTrue(db.isIndex("from", "versenotes"));
        assertTrue(db.isIndex("from", "bookmarks"));
    }

    @Test
    public void insertUpdateAndRemoveById() {
        addWords(1, 2);
        db.addValue("word", "arche");
        int id = db.insert("data");
        // Two rows already exist, so the autoincrement id of this insert is 3.
        assertEquals(3, id);

        db.addValue("word", "logos");
        db.update(id, "data");
        Cursor c = db.getItemById(id, "data");
        assertEquals("logos", DBHandler.getString(c, "word"));
        c.close();

        // Removing row 3 must leave row 2 in place.
        db.removeById(id, "data");
        assertNull(db.getItemById(id, "data"));
        assertNotNull(db.getItemById(2, "data"));
    }

    @Test
    public void sharedDatabasesKeepTheirOwnFileAndAFailedOpenIsNotInitialized() throws Exception {
        // the same file name in two folders: each instance reads and writes its own file
        DBSdCard a = new DBSdCard(RuntimeEnvironment.getApplication(), tmp.newFolder("a"), "same.db", true);
        DBSdCard b = new DBSdCard(RuntimeEnvironment.getApplication(), tmp.newFolder("b"), "same.db", true);
        b.create("notes", "`id` INTEGER");
        assertFalse(a.isTable("notes"));
        b.close();
        a.close();
        // a folder cannot be opened as a database
        tmp.newFolder("folder.db");
        // A directory sits at the database path, so opening fails and the instance reports it is
        // not initialized. close must still be callable on it.
        DBSdCard folder = new DBSdCard(RuntimeEnvironment.getApplication(), tmp.getRoot(), "folder.db", false, true);
        assertFalse(folder.isInitialized());
        folder.close();
    }

    @Test
    public void missingTableThrowsOrGivesNullWithExceptionsOff() {
        // Exceptions are on by default. With them off, the same failing query returns null.
        assertThrows(SQLException.class, () -> db.getItems("missing"));
        db.setEnabledExceptions(false);
        assertNull(db.getItems("missing"));
    }
}
