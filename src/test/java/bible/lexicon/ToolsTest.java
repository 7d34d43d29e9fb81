/*
 * Drives the vocabulary creator, notes and bookmarks screens of the started app under Robolectric,
 * tapping real views and dialogs and then checking both the shown lists and the rows written to
 * Config.dbData. Small helpers wrap each kind of interaction: dialog() and positive() settle the
 * main looper around the latest dialog, menu() taps a context-menu row by title, pickPassage()
 * fills the passage selector, and option(), edit() and check() find advanced-option rows by their
 * title text. Background work is awaited with runUntil on a visible condition, or through
 * waitBackground on the AsyncTask pool going idle. The notes field is shared by the notes helpers,
 * so a test must set it before calling them.
 */
package bible.lexicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleDownloads;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.BibleAloneTab;
import bible.lexicon.ui.BookmarksAddDialog;
import bible.lexicon.ui.BookmarksTab;
import bible.lexicon.ui.ExportPreviewTab;
import bible.lexicon.ui.ModuleDownloadTab;
import bible.lexicon.ui.ModulesMenu;
import bible.lexicon.ui.NDLWindow;
import bible.lexicon.ui.NotesDetailTab;
import bible.lexicon.ui.NotesTab;
import bible.lexicon.ui.VocabularyCreatorDetailTab;
import bible.lexicon.ui.VocabularyCreatorLearnedListTab;
import bible.lexicon.ui.VocabularyCreatorTab;
import bible.lexicon.ui.controls.ContextMenu;

/** Issue "Tools": vocabulary creator, notes and bookmarks (with export), from the running app. */
public class ToolsTest extends AppTestBase {

    /**
     * Runs queued main-looper work first, so that a dialog opened by the last tap is already
     * shown, then returns the most recently created dialog; every helper treats that dialog as the
     * one on top.
     */
    private Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the positive button, then idles so that its listeners, and any dialog they open, run
     * before the caller goes on; a dialog that is not an AlertDialog fails here with a
     * ClassCastException.
     */
    private void positive(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps the view with this id under root and idles; an id that is not found gives a
     * NullPointerException at the tap.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps the row with this title in the context menu on top. */
    private void menu(String title) {
        // The list is taken from the latest dialog, so the preceding tap must have opened the
        // menu; rows match on the exact ContextMenuData title, and the first match wins.
        ListView items = dialog().findViewById(R.id.idContextMenuItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(((ContextMenu.ContextMenuData) items.getAdapter().getItem(i)).title)) {
                // The row view is passed as null and the id equals the position; idling afterwards
                // lets the row's action, and any dialog it opens, finish.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        // Reached only when no row matched, so the test fails and names the title it looked for.
        throw new AssertionError("no menu row " + title);
    }

    /**
     * Resolves the string resource through the activity, so the title matches the menu text the
     * app shows.
     */
    private void menu(int title) {
        menu(activity.getString(title));
    }

    /** In the passage selector on top: book, chapter and verse of the start, then of the end (none: as it is); submits. */
    private void pickPassage(String... parts) {
        // Parts come in triples, 0–2 for the From grid and 3–5 for the To grid; for example,
        // ("Jn","1","1","Jn","1") sets a full start and an end of chapter 1 with no verse.
        Dialog d = dialog();
        int[] grids = {R.id.idPassageSelectorPassagesGridFrom, R.id.idPassageSelectorPassagesGridTo};
        // The loop runs while g*3 < parts.length: with five parts g takes 0 and then 1 (3 < 5) and
        // stops at 2 (6 ≥ 5), and with no parts no grid is touched.
        for (int g = 0; g * 3 < parts.length; g++) {
            GridView grid = d.findViewById(grids[g]);
            // An empty part stops its grid early and leaves the later fields as they were, so
            // passing a single "" submits the selector unchanged.
            for (int p = g * 3; p < g * 3 + 3 && p < parts.length && !parts[p].isEmpty(); p++) {
                // Book, chapter and verse are all looked up in the same grid by re-reading its
                // adapter, so the grid's items must change after each tap; a value that is missing
                // runs past the end and fails inside the adapter.
                int i = 0;
                while (!parts[p].equals(grid.getAdapter().getItem(i))) i++;
                grid.performItemClick(null, i, i);
            }
        }
        // Submitting through the positive button closes the selector and hands the chosen range to
        // whatever opened it.
        positive(d);
    }

    /** The advanced option row of an NDL window with this title. */
    private static View option(View root, String title) {
        // Depth-first search: a TableRow matches when its title TextView holds exactly this text.
        if (root instanceof TableRow && title.equals(((TextView) root.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle)).getText().toString()))
            return root;
        // Any other ViewGroup is searched child by child, and the first match in layout order is
        // returned; leaves that are not matching rows give null.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = option(((ViewGroup) root).getChildAt(i), title);
                if (row != null) return row;
            }
        return null;
    }

    /**
     * An unknown title makes option() return null, and this call then fails with a
     * NullPointerException.
     */
    private static EditText edit(View root, String title) {
        return option(root, title).findViewById(R.id.idNDLBrowserAdvancedOptionsRowEdit);
    }

    /**
     * The same lookup as edit(), but for the row's check box.
     */
    private static CheckBox check(View root, String title) {
        return option(root, title).findViewById(R.id.idNDLBrowserAdvancedOptionsRowCheck);
    }

    /**
     * Returns the content of the tab selected in the window's own NDL tab strip, not in the
     * activity's top-level tabs.
     */
    private static TabBase selected(NDLWindow window) {
        return window.getNDLContent().getTabs().getSelected().content;
    }

    /** Taps search and waits for the new result tab. */
    private VocabularyCreatorDetailTab search(VocabularyCreatorTab tab) {
        // The tab count is taken before the tap because the result opens as a new tab, and a
        // rising count is the only sign waited on that the search finished.
        int tabs = tab.getNDLContent().getTabs().getCount();
        click(tab.getContent(), R.id.idNDLBrowserSearchButton);
        // After the count grows, the selected inner tab is assumed to be the new result and is
        // cast; any other tab type fails the cast.
        runUntil(() -> tab.getNDLContent().getTabs().getCount() > tabs, 20000);
        return (VocabularyCreatorDetailTab) selected(tab);
    }

    /**
     * Keeps only the words, in the order getItems() gives, so that whole result lists can be
     * compared as strings.
     */
    private static List<String> words(VocabularyCreatorDetailTab result) {
        List<String> words = new ArrayList<>();
        for (VocabularyCreatorTab.VocabularyData item : result.getItems()) words.add(item.word);
        return words;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Installing these modules before startApp lets the creator find lexicons and Bibles; with
     * nothing installed it shows the no-lexicon dialog instead, as
     * vocabularyWithoutModulesOffersDownloads shows.
     */
    private VocabularyCreatorTab openVocabulary() throws Exception {
        installModules("tr", "wlc", "grstrong", "hbstrong");
        startApp();
        tapDrawer(41);
        VocabularyCreatorTab tab = (VocabularyCreatorTab) activity.tabs.getSelected().content;
        // Sets John 1:1–5 through the Passage row's select button; the calling tests search this
        // range unless they change it.
        click(option(tab.getContent(), "Passage"), R.id.idNDLBrowserAdvancedOptionsRowSelect);
        pickPassage("Jn", "1", "1", "Jn", "1", "5");
        return tab;
    }

    /**
     * Walks the whole creator flow: export with no result, a limited search, marking words as
     * learned, the learned-list tab, closing that tab while it loads, and e-mail export of the
     * second result.
     */
    @Test
    public void vocabularyCreatorListsMarksLearnedAndExports() throws Exception {
        VocabularyCreatorTab tab = openVocabulary();
        // before a search there is no results tab to export: nothing happens
        click(tab.getContent(), R.id.idNDLContentTabsListToolbarMore);
        menu(R.string.vocabularyCreatorMoreExportEmail);
        // The top-level selected tab is still the creator, which shows that no export preview
        // opened.
        assertSame(tab, activity.tabs.getSelected().content);
        View options = tab.getContent();
        // With limits from 15 to 140, John 1:1–5 gives the seven words below in character-code
        // order; ἀρχή comes last because its first letter, with a breathing mark, has the highest
        // code.
        edit(options, "Maximum occurrences").setText("140");
        edit(options, "Minimum occurrences").setText("15");
        VocabularyCreatorDetailTab result = search(tab);
        assertEquals(Arrays.asList("ζωή", "καταλαμβάνω", "σκοτία", "φαίνω", "φῶς", "χωρίς", "ἀρχή"), words(result));
        ListView list = result.getContent().findViewById(R.id.idTabVocabularyCreatorDetailList);
        // Row 0 is ζωή; its row shows the translation, the Strong number with a G prefix, and the
        // count with an x suffix, where 135 lies inside 15..140.
        View row = list.getChildAt(0);
        assertEquals("life", text(row, R.id.idTabVocabularyCreatorDetailListTranslation));
        assertEquals("G2222", text(row, R.id.idTabVocabularyCreatorDetailListStrong));
        assertEquals("135x", text(row, R.id.idTabVocabularyCreatorDetailListOccurrences));

        // φῶς and ζωή are learned: they leave the list, get their rows, and a new search hides them
        list.performItemClick(null, 4, 4);
        menu(R.string.vocabularyCreatorDetailItemActionLearned);
        list.performItemClick(null, 0, 0);
        menu(R.string.vocabularyCreatorDetailItemActionLearned);
        List<String> unlearned = Arrays.asList("καταλαμβάνω", "σκοτία", "φαίνω", "χωρίς", "ἀρχή");
        assertEquals(unlearned, words(result));
        // Both learned words are stored, and the cursor is read without a move, so getItems must
        // return it already on its first row; that row is φῶς, Strong 5457, with isgreek 1.
        Cursor learned = Config.dbData.getItems("vocabulary");
        assertEquals(2, learned.getCount());
        assertEquals(5457, learned.getInt(learned.getColumnIndex("strong")));
        assertEquals(1, learned.getInt(learned.getColumnIndex("isgreek")));
        // A fresh search with the same limits must leave out the learned words by itself, not only
        // because the first result list was edited.
        VocabularyCreatorDetailTab second = search(tab);
        assertEquals(unlearned, words(second));
        // No CloseGuard error may trace back to VocabularyCreatorTab code, meaning its searches
        // closed their cursors.
        assertEquals(0, openCursors("bible.lexicon.ui.VocabularyCreatorTab"));

        // the learned list shows them and un-marks one
        click(tab.getContent(), R.id.idNDLContentTabsListToolbarMore);
        menu(R.string.vocabularyCreatorMoreShowLearnedList);
        assertTrue(selected(tab) instanceof VocabularyCreatorLearnedListTab);
        ListView learnedList = selected(tab).getContent().findViewById(R.id.idTabVocabularyCreatorDetailList);
        // The learned list loads in the background, so the count of two is awaited before reading;
        // φῶς, learned first, is listed first.
        runUntil(() -> learnedList.getAdapter().getCount() == 2, 10000);
        assertEquals("φῶς", ((VocabularyCreatorTab.VocabularyData) learnedList.getAdapter().getItem(0)).word);
        learnedList.performItemClick(null, 0, 0);
        // Deleting row 0 un-learns φῶς; the adapter updates in place, and only ζωή, Strong 2222,
        // stays in the table.
        menu(R.string.vocabularyCreatorLearnedListItemActionDelete);
        assertEquals("ζωή", ((VocabularyCreatorTab.VocabularyData) learnedList.getAdapter().getItem(0)).word);
        learned = Config.dbData.getItems("vocabulary");
        assertEquals(1, learned.getCount());
        assertEquals(2222, learned.getInt(learned.getColumnIndex("strong")));

        // closed while it loads, the learned list stops before its lexicon is closed (no crash)
        for (int strong : new int[] {746, 3056, 5457}) {
            // Each addValue stages a column and insert writes the staged values as one vocabulary
            // row, so the learned list now has four entries to load.
            Config.dbData.addValue("strong", strong);
            Config.dbData.addValue("isgreek", 1);
            Config.dbData.addValue("learned", 1);
            Config.dbData.insert("vocabulary");
        }
        // Exceptions on background threads never reach JUnit directly, so the default handler is
        // swapped for one that collects them, and it is restored in finally even if the wait
        // fails.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The list is opened and its tab closed with no idle in between, so the close lands
            // while the load is still pending; waitBackground then lets the worker run to its end.
            tab.showLearnedList();
            tab.getNDLContent().getTabs().close(selected(tab));
            waitBackground();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Any exception collected from the worker makes this comparison with an empty list fail.
        assertEquals(Arrays.asList(), crashes);

        // export of the second result: preview, then the mail with exports/<title>.html
        tab.getNDLContent().getTabs().getData(second).tab.performClick();
        click(tab.getContent(), R.id.idNDLContentTabsListToolbarMore);
        menu(R.string.vocabularyCreatorMoreExportEmail);
        ExportPreviewTab preview = (ExportPreviewTab) activity.tabs.getSelected().content;
        // The preview's export button opens a menu; choosing e-mail writes the HTML file and
        // starts an activity.
        click(preview.getContent(), R.id.idExportpreviewExport);
        menu(R.string.exportpreviewMenuEmailu);
        assertEquals("John 1,1 - John 1,5", second.getPassage());
        // The file name is the passage text plus .html in the exports folder under Config.appDir,
        // here "John 1,1 - John 1,5.html".
        File file = new File(Config.appDir + "exports", second.getPassage() + ".html");
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The table row is matched verbatim, quotes and class names included, and φῶς must be
        // absent because it was learned.
        assertTrue(html.contains("<tr><td class='word'>σκοτία</td><td class='translation'>darkness</td><td class='strong'>G4653</td><td class='occurrences'>16x</td></tr>"));
        assertFalse(html.contains("φῶς"));
        // The started activity is a chooser whose EXTRA_INTENT holds the ACTION_SEND mail, with
        // the passage as subject and a stream for the attachment.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(second.getPassage(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Checks how the limit fields are parsed, ordering by occurrences, the accents switch, the
     * show-learned option, and switching to a Hebrew lexicon.
     */
    @Test
    public void vocabularyOccurrenceLimitsOrderLearnedAndLanguage() throws Exception {
        VocabularyCreatorTab tab = openVocabulary();
        View options = tab.getContent();
        // letters are dropped from a limit; a field of letters only sets none
        edit(options, "Maximum occurrences").setText("abc");
        // "abc" keeps no digits, so no maximum is set, while "300 x" keeps 300 as the minimum.
        edit(options, "Minimum occurrences").setText("300 x");
        // With accents off the words come without accents ("ο", "λογος"), and ordering by
        // occurrences puts the most frequent word first.
        check(options, "Order by occurrences").setChecked(true);
        check(options, "With accents").setChecked(false);
        VocabularyCreatorDetailTab result = search(tab);
        List<VocabularyCreatorTab.VocabularyData> items = result.getItems();
        assertEquals("ο", items.get(0).word);
        assertTrue(words(result).contains("λογος"));
        // Every item meets the minimum of 300, and the counts never rise from one item to the
        // next.
        for (int i = 0; i < items.size(); i++) {
            assertTrue(items.get(i).word, items.get(i).occurrences >= 300);
            if (i > 0) assertTrue(items.get(i - 1).occurrences >= items.get(i).occurrences);
        }

        // a learned word is listed again with "show learned"
        ((ListView) result.getContent().findViewById(R.id.idTabVocabularyCreatorDetailList)).performItemClick(null, 0, 0);
        menu(R.string.vocabularyCreatorDetailItemActionLearned);
        // Row 0, ο, was just learned; with Show learned words checked, the next search lists it
        // first again.
        check(options, "Show learned words").setChecked(true);
        assertEquals("ο", search(tab).getItems().get(0).word);

        // a Hebrew lexicon takes the Hebrew Bible
        Spinner lexicons = option(options, "Lexicon").findViewById(R.id.idNDLBrowserAdvancedOptionsRowSpinner);
        lexicons.setSelection(tab.getNDLBrowser().getLexiconsSelector().getItems().get(0).title.startsWith("Hebrew") ? 0 : 1);
        // Idling runs the spinner's selection handling before the passage dialog opens.
        idle();
        click(option(options, "Passage"), R.id.idNDLBrowserAdvancedOptionsRowSelect);
        pickPassage("Gen", "1", "1", "Gen", "1", "3");
        edit(options, "Maximum occurrences").setText("100");
        edit(options, "Minimum occurrences").setText("50");
        // Genesis 1:1–3 with counts from 50 to 100 gives three Hebrew words from the wlc module;
        // row 1 is ברא and shows H1254.
        VocabularyCreatorDetailTab hebrew = search(tab);
        assertEquals("wlc", hebrew.getModule().identifier);
        assertEquals(Arrays.asList("חשך", "ברא", "ראשית"), words(hebrew));
        View row = ((ListView) hebrew.getContent().findViewById(R.id.idTabVocabularyCreatorDetailList)).getChildAt(1);
        assertEquals("H1254", text(row, R.id.idTabVocabularyCreatorDetailListStrong));
    }

    /**
     * Flattens the downloads tab's expandable list into module identifiers, group by group, so the
     * set on offer can be compared whatever the grouping.
     */
    private List<String> offeredDownloads() {
        ExpandableListView list = activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadList);
        ModuleDownloadTab.ModuleDownloadAdapter adapter = (ModuleDownloadTab.ModuleDownloadAdapter) list.getExpandableListAdapter();
        List<String> ids = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildCount(g); c++)
                ids.add(((ModuleDownloads.ModuleDownload) adapter.getChildItem(g, c)).identifier);
        return ids;
    }

    /**
     * With no modules installed, the creator sends the user to downloads and then refuses to
     * search without Bibles.
     */
    @Test
    public void vocabularyWithoutModulesOffersDownloads() throws Exception {
        startApp();
        tapDrawer(41);
        // Opening the creator with nothing installed shows the no-lexicon dialog, and accepting it
        // switches to the downloads tab.
        Dialog noLexicon = dialog();
        assertEquals(activity.getString(R.string.vocabularyCreatorNoLexiconsTitle), shadowOf(noLexicon).getTitle());
        positive(noLexicon);
        assertTrue(activity.tabs.getSelected().content instanceof ModuleDownloadTab);
        // The download list fills asynchronously; once it has rows, exactly the two lexicon ids
        // must be on offer.
        runUntil(() -> !offeredDownloads().isEmpty(), 20000);
        assertEquals(Arrays.asList("grstrong", "hbstrong"), offeredDownloads());

        // On the second visit the dialog is dismissed with its negative button, and the creator
        // tab stays open without modules.
        tapDrawer(41);
        VocabularyCreatorTab tab = (VocabularyCreatorTab) activity.tabs.getSelected().content;
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The search shows the no-Bibles dialog and opens no result tab; every dialog still
        // showing is scanned rather than only the latest.
        click(tab.getContent(), R.id.idNDLBrowserSearchButton);
        List<CharSequence> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) titles.add(shadowOf(d).getTitle());
        assertTrue(titles.contains(activity.getString(R.string.vocabularyCreatorNoBiblesTitle)));
        assertEquals(0, tab.getNDLContent().getTabs().getCount());
    }

    /**
     * The notes tab under test; each notes test sets it before the helpers below read it.
     */
    private NotesTab notes;

    private void waitNotes() {
        // Waits on the browser's isSearching flag, which the helpers use after opening, saving and
        // searching alike.
        runUntil(() -> !notes.getNDLBrowser().isSearching, 10000);
    }

    /**
     * Reads the titles through the adapter, in list order, so rows not yet laid out are included.
     */
    private List<String> noteTitles() {
        ListView list = notes.getContent().findViewById(R.id.idNDLBrowserList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((NotesTab.NoteItem) list.getAdapter().getItem(i)).title);
        return titles;
    }

    /** New note (row < 0) or the note in this row: optional passage range, title, text, save. */
    private NotesDetailTab note(int row, String title, String text, String... passage) {
        // A negative row taps the first toolbar button to start a new note; any other value taps
        // that list position to open the note's detail tab.
        if (row < 0) ((ViewGroup) notes.getContent().findViewById(R.id.idNDLContentTabsListToolbar)).getChildAt(0).performClick();
        else ((ListView) notes.getContent().findViewById(R.id.idNDLBrowserList)).performItemClick(null, row, row);
        idle();
        NotesDetailTab detail = (NotesDetailTab) selected(notes);
        // With no passage parts the note keeps its range; a single empty part opens the selector
        // and submits it unchanged.
        if (passage.length > 0) {
            click(detail.getContent(), R.id.idTabNotesDetailPassageSelector);
            pickPassage(passage);
        }
        // A null title or text leaves that field as it was loaded, so note(1, null, ...) edits
        // only the text.
        if (title != null) ((EditText) detail.getContent().findViewById(R.id.idTabNotesDetailTitle)).setText(title);
        if (text != null) ((EditText) detail.getContent().findViewById(R.id.idTabNotesDetailNotes)).setText(text);
        // Saving reloads the list, and that reload is awaited before returning.
        click(detail.getContent(), R.id.idTabNotesDetailSave);
        waitNotes();
        return detail;
    }

    /**
     * Writes straight into the browser's search field and taps search; an empty phrase lists every
     * note.
     */
    private void searchNotes(String phrase) {
        notes.getNDLBrowser().etSearchedText.setText(phrase);
        click(notes.getContent(), R.id.idNDLBrowserSearchButton);
        waitNotes();
    }

    private Cursor noteRow(String title) {
        // addWhere stages a condition for the next getItems call, and q quotes the title; when no
        // row matches, the result is null, which the delete checks rely on.
        Config.dbData.addWhere("title = " + Config.dbData.q(title));
        return Config.dbData.getItems("versenotes");
    }

    /**
     * Creates two notes with ranges, searches them by text and by book name, edits one and deletes
     * the other.
     */
    @Test
    public void notesNewSearchEditDelete() throws Exception {
        // With this Bible installed, searching "Genesis" finds Creation, although neither its
        // title nor its text contains that word, only its passage.
        installModules("kjv");
        startApp();
        tapDrawer(42);
        notes = (NotesTab) activity.tabs.getSelected().content;
        waitNotes();
        note(-1, "Light", "the light shines in darkness", "Jn", "1", "1", "Jn", "1", "5");
        assertEquals(Arrays.asList("Light"), noteTitles());
        // Separates the two saves in time; the list asserted next is newest first.
        Thread.sleep(5);
        note(-1, "Creation", "in the beginning", "Gen", "1", "1", "Gen", "1", "3");
        assertEquals(Arrays.asList("Creation", "Light"), noteTitles());
        Cursor light = noteRow("Light");
        // Ranges are stored as book*1000000 + chapter*1000 + verse, so with John as book 43, verse
        // 1:1 is 43001001 and 1:5 is 43001005.
        assertEquals(43001001, light.getInt(light.getColumnIndex("from")));
        assertEquals(43001005, light.getInt(light.getColumnIndex("to")));

        searchNotes("darkness");
        assertEquals(Arrays.asList("Light"), noteTitles());
        searchNotes("Genesis");
        assertEquals(Arrays.asList("Creation"), noteTitles());
        // An empty search and the clear button both bring back the full list.
        searchNotes("");
        assertEquals(Arrays.asList("Creation", "Light"), noteTitles());
        searchNotes("Genesis");
        click(notes.getContent(), R.id.idNDLBrowserSearchBarSearchtextFrameClear);
        waitNotes();
        assertEquals(Arrays.asList("Creation", "Light"), noteTitles());

        // Row 1 is Light because the newest note comes first; editing only its text sets t_updated
        // and keeps both its stored end and its place.
        note(1, null, "the light shines", new String[0]);
        light = noteRow("Light");
        assertEquals("the light shines", light.getString(light.getColumnIndex("notes")));
        assertTrue(light.getLong(light.getColumnIndex("t_updated")) > 0);
        assertEquals(43001005, light.getInt(light.getColumnIndex("to")));
        assertEquals(Arrays.asList("Creation", "Light"), noteTitles());

        ListView list = notes.getContent().findViewById(R.id.idNDLBrowserList);
        // Taps the delete button in row 0, Creation, which removes it from both the list and the
        // table.
        click(list.getChildAt(0), R.id.idTabNotesRowDelete);
        assertEquals(Arrays.asList("Light"), noteTitles());
        assertNull(noteRow("Creation"));
    }

    /**
     * Covers chapter-only range ends, reopening a note's range, paging without duplicates, and
     * cancelling a search mid-delivery.
     */
    @Test
    public void notesRangesAndPagesWithoutRepeats() throws Exception {
        startApp();
        // Twenty-three older notes with small creation times are inserted before the tab opens;
        // with the two new notes that makes 25, and the new ones sort first.
        for (int i = 0; i < 23; i++) {
            Config.dbData.addValue("title", "old " + i);
            Config.dbData.addValue("t_created", 1000 + i);
            Config.dbData.insert("versenotes");
        }
        tapDrawer(42);
        notes = (NotesTab) activity.tabs.getSelected().content;
        waitNotes();
        // a range to a chapter ends after its last verse; a reopened note's selector gives back its range
        note(-1, "Chapter", null, "Jn", "1", "1", "Jn", "1");
        Cursor chapter = noteRow("Chapter");
        assertEquals(43001001, chapter.getInt(chapter.getColumnIndex("from")));
        assertEquals(43001052, chapter.getInt(chapter.getColumnIndex("to")));
        // Keeps Verses newer than Chapter, so Verses is row 0 for the reopen below.
        Thread.sleep(5);
        note(-1, "Verses", null, "Jn", "1", "2", "Jn", "1", "9");
        // Reopens Verses and submits its selector untouched; keeping 2..9 shows that the selector
        // starts from the saved range.
        note(0, null, "again", "");
        Cursor verses = noteRow("Verses");
        assertEquals("again", verses.getString(verses.getColumnIndex("notes")));
        assertEquals(43001002, verses.getInt(verses.getColumnIndex("from")));
        assertEquals(43001009, verses.getInt(verses.getColumnIndex("to")));

        // 25 notes: a first page of 20, then the rest once the end is on screen, each once
        ListView list = notes.getContent().findViewById(R.id.idNDLBrowserList);
        // The first page holds 20 rows; selecting row 19 reaches its end and loads the rest, and
        // selecting row 24 then checks that nothing more is added.
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        idle();
        waitNotes();
        list.setSelection(24);
        idle();
        waitNotes();
        List<String> titles = noteTitles();
        assertEquals(25, titles.size());
        // Every title appears once, so no page was delivered twice.
        assertEquals(25, new HashSet<>(titles).size());
        assertEquals("Verses", titles.get(0));

        // A search cancelled while it hands over its rows ends its worker.
        notes.getNDLBrowser().etSearchedText.setText("old");
        // The tap is not followed by idling, so the loop below can catch the worker while it is
        // still running.
        notes.getContent().findViewById(R.id.idNDLBrowserSearchButton).performClick();
        while (!notesWorker()) Thread.sleep(10);
        // Tapping the progress view cancels the search, and the worker thread must then disappear
        // before the limit.
        click(notes.getContent(), R.id.idNDLBrowserSearchProgress);
        runUntil(() -> !notesWorker(), 5000);
    }

    /**
     * Finds the worker by scanning every live thread's stack for a frame whose class name ends in
     * NotesSearchTask, which also matches a nested class.
     */
    private static boolean notesWorker() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(e -> e.getClassName().endsWith("NotesSearchTask"));
    }

    /**
     * Opens the add-bookmark dialog for these book, chapter and verse numbers of the module, then
     * returns it as the latest dialog.
     */
    private AlertDialog bookmarkDialog(Module module, int book, int chapter, int verse) {
        new BookmarksAddDialog(MainActivity.hThis, module, new Book.BookPassage().iniFromParts(book, chapter, verse, module));
        return (AlertDialog) dialog();
    }

    /**
     * Reads the passage text of each row in adapter order.
     */
    private static List<String> bookmarks(ListView list) {
        List<String> passages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) passages.add(((BookmarksTab.Bookmark) list.getAdapter().getItem(i)).passage);
        return passages;
    }

    /**
     * Index 0 of the group spinner shows every group and index 1 the Gospel group, as the
     * assertions below show; the search is over when its progress view is no longer visible.
     */
    private void searchBookmarks(BookmarksTab tab, String text, int group) {
        ((EditText) tab.getContent().findViewById(R.id.idBookmarksFilterText)).setText(text);
        ((Spinner) tab.getContent().findViewById(R.id.idBookmarksFilterCategory)).setSelection(group);
        idle();
        click(tab.getContent(), R.id.idBookmarksFilterSearch);
        runUntil(() -> tab.getContent().findViewById(R.id.idBookmarksFilterSearchProgress).getVisibility() != View.VISIBLE, 10000);
    }

    @Test
    public void bookmarksListFilterOpenDelete() throws Exception {
        installModules("kjv", "tr");
        startApp();
        Module kjv = activity.modules.getItemByIdentifier("kjv");
        // as the word panel does: John 1:1, widened to 1:5, in a new group
        AlertDialog add = bookmarkDialog(kjv, 43, 1, 1);
        // A group created from the add dialog is then chosen through its context menu by its
        // title.
        click(add.getWindow().getDecorView(), R.id.idBookmarksAddGroupsNew);
        Dialog group = dialog();
        ((EditText) group.findViewById(R.id.idBookmarksAddGroupNewTitle)).setText("Gospel");
        positive(group);
        click(add.getWindow().getDecorView(), R.id.idBookmarksAddGroupsSelect);
        menu("Gospel");
        click(add.getWindow().getDecorView(), R.id.idBookmarksAddPassageSelector);
        pickPassage("Jn", "1", "1", "Jn", "1", "5");
        positive(add);
        // Sleeps keep the three creation times apart, and the tab lists the newest bookmark first.
        Thread.sleep(5);
        // Genesis 1:1 is saved as opened, with no group and no change to its range.
        positive(bookmarkDialog(kjv, 1, 1, 1));
        Thread.sleep(5);
        add = bookmarkDialog(kjv, 43, 1, 1);
        click(add.getWindow().getDecorView(), R.id.idBookmarksAddPassageSelector);
        pickPassage("Jn", "1", "1", "Jn", "1", "18");
        positive(add);

        // Drawer entry 43 opens the bookmarks tab, which loads its rows in the background.
        tapDrawer(43);
        BookmarksTab tab = (BookmarksTab) activity.tabs.getSelected().content;
        ListView list = tab.getContent().findViewById(R.id.idBookmarksList);
        runUntil(() -> list.getAdapter().getCount() == 3, 10000);
        assertEquals(Arrays.asList("John 1,1 - John 1,18", "Genesis 1,1", "John 1,1 - John 1,5"), bookmarks(list));
        String verse1 = "In the beginning was the Word, and the Word was with God, and the Word was God.";
        assertEquals(verse1, text(list.getChildAt(0), R.id.idBookmarksRowText));
        // The 1:1–5 bookmark shows the verses joined by spaces, from verse 1 up to the end of
        // verse 5.
        assertTrue(text(list.getChildAt(2), R.id.idBookmarksRowText).startsWith(verse1 + " The same was in the beginning with God."));
        assertTrue(text(list.getChildAt(2), R.id.idBookmarksRowText).endsWith("comprehended it not."));
        assertEquals("Gospel", text(list.getChildAt(2), R.id.idBookmarksRowGroup));
        // Each row shows a date, even for a bookmark saved with no changes.
        assertFalse(text(list.getChildAt(1), R.id.idBookmarksRowDate).isEmpty());

        searchBookmarks(tab, "Gen", 0);
        assertEquals(Arrays.asList("Genesis 1,1"), bookmarks(list));
        searchBookmarks(tab, "", 1);
        assertEquals(Arrays.asList("John 1,1 - John 1,5"), bookmarks(list));
        searchBookmarks(tab, "", 0);
        assertEquals(3, list.getAdapter().getCount());
        // The listing and the filtered searches left no cursor open in BookmarksTab code.
        assertEquals(0, openCursors("bible.lexicon.ui.BookmarksTab"));

        // tap: its passage in the Bible picked from the menu
        list.performItemClick(null, 1, 1);
        ListView bibles = dialog().findViewById(R.id.idModulesMenuList);
        runUntil(() -> bibles.getAdapter().getCount() == 2, 10000);
        int k = 0;
        while (!"kjv".equals(((ModulesMenu.ContextMenuData) bibles.getAdapter().getItem(k)).module.identifier)) k++;
        bibles.performItemClick(null, k, k);
        idle();
        BibleAloneTab reader = (BibleAloneTab) activity.tabs.getSelected().content;
        assertEquals("kjv", reader.getRememberTabData().moduleIdentifier);
        // The reader keeps the passage as a number string, with Genesis 1:1 as 1001001.
        assertEquals("1001001", reader.getRememberTabData().passage);

        // Returns to the bookmarks tab by its header before touching its rows.
        activity.tabs.getData(tab).tab.performClick();
        idle();
        // Deleting the grouped bookmark also removes its group link, so bookmarks_2_groups has no
        // rows and getItems returns null.
        click(list.getChildAt(2), R.id.idBookmarksRowDelete);
        assertEquals(Arrays.asList("John 1,1 - John 1,18", "Genesis 1,1"), bookmarks(list));
        assertEquals(2, Config.dbData.getItems("bookmarks").getCount());
        assertNull(Config.dbData.getItems("bookmarks_2_groups"));

        // closed while it lists three bookmarks, the tab's search stops
        Config.dbData.addValue("passage", "Genesis 1,2");
        Config.dbData.insert("bookmarks");
        tab.getContent().findViewById(R.id.idBookmarksFilterClear).performClick();
        activity.tabs.close(tab);
        waitBackground();
        assertTrue(list.getAdapter().getCount() <= 1);
    }

    /** Cursors still open whose query was made by this class's code (not by the modules it calls). */
    private static long openCursors(String className) {
        // A CloseGuard error counts when the first frame of its stack in bible.lexicon but outside
        // bible.lexicon.db belongs to className; database-layer frames are skipped, so a leak is
        // charged to the code that ran the query.
        return ShadowCloseGuard.getErrors().stream().filter(e -> {
            for (StackTraceElement f : e.getStackTrace())
                if (f.getClassName().startsWith("bible.lexicon.") && !f.getClassName().startsWith("bible.lexicon.db."))
                    return f.getClassName().startsWith(className);
            return false;
        }).count();
    }

    /** Runs the main looper until no background task runs, then once more for what they posted. */
    private static void waitBackground() {
        // Polls the active count of AsyncTask's shared pool only, so tasks on other executors are
        // not waited for.
        runUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        idle();
    }
}
