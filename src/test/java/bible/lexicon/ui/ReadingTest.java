/*
 * Drives the running app under Robolectric, one reader task per test. Each test installs sample
 * modules, starts the activity and opens a reader from the library, the drawer or a parallel
 * window. It then checks the HTML handed to the WebView, the dialogs and toasts shown, the rows
 * written to Config.dbData and the intents started. The static helpers find the latest dialog and
 * tap its grid cells, menu rows or module rows by id, calling idle() after each tap so queued work
 * runs before the next assertion. Page building runs in the background, so assertions on pages
 * wait through runUntil until the reader's task has finished.
 */
package bible.lexicon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import bible.lexicon.AppTestBase;
import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.OnSwipeTouchListener;
import bible.lexicon.utils.Text2Speech;

/** Issue "Reading": the Bible reader and what it opens, each job from the running app. */
public class ReadingTest extends AppTestBase {

    /** Taps the library row of this module and returns the reader it opens. */
    private BibleAloneTab openFromLibrary(String identifier) {
        // The list view shows the modules in the same order as activity.modules.getItems(), so the
        // matching index is also the row position to click.
        List<Module> items = activity.modules.getItems();
        ListView list = activity.tabs.getData(0).content.getContent().findViewById(R.id.idModuleListList);
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).identifier.equals(identifier)) list.performItemClick(null, i, i);
        idle();
        // The click selects a new tab, and its content is the reader for that module.
        return (BibleAloneTab) activity.tabs.getSelected().content;
    }

    private static String page(WebView web) {
        // Returns "" until the WebView has received data, so the string is never null for callers.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Runs until the reader has finished a page. */
    private static String loaded(BibleReaderBookTab reader) {
        // A reader is done once its task is null and its page is non-empty; the wait gives up
        // after 20 seconds.
        runUntil(() -> reader.task == null && !page(reader.getWebView()).isEmpty(), 20000);
        return page(reader.getWebView());
    }

    /** Calls the page's bridge object as its script does: name.method(arg). */
    private static void callPage(WebView web, String name, String method, String arg) throws Exception {
        // The page script calls a Java object registered on the WebView under this name.
        // Reflection calls the same one-string method, with setAccessible in case its class is not
        // public.
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
        idle();
    }

    /**
     * All dialog helpers act on the most recently created dialog, so a stale reference can only
     * come from a caller's saved variable.
     */
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static void tapGrid(int gridId, int position) {
        ((GridView) dialog().findViewById(gridId)).performItemClick(null, position, position);
    }

    private static void tapButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Taps the row with this id in the latest ContextMenu. */
    private static void tapMenu(int id) {
        // Rows are matched by their ContextMenuData id, not their position, so menu order does not
        // matter. An id with no row fails the test.
        ListView list = dialog().findViewById(R.id.idContextMenuItems);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ContextMenu.ContextMenuData) list.getAdapter().getItem(i)).id == id) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu row " + id);
    }

    /** Taps the row of this module in the latest ModulesMenu, once it has loaded. */
    private static void tapModule(String identifier) {
        ListView list = dialog().findViewById(R.id.idModulesMenuList);
        // The module menu fills its list asynchronously, so the helper waits for at least one row
        // before matching identifiers.
        runUntil(() -> list.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ModulesMenu.ContextMenuData) list.getAdapter().getItem(i)).module.identifier.equals(identifier)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no module row " + identifier);
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private String clipboard() {
        // Returns the text of the first item of the current primary clip.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Queues the where clause on the shared Config.dbData handler. A null cursor, which the
     * handler returns for no rows, counts as 0.
     */
    private static int rows(String table, String where) {
        Config.dbData.addWhere(where);
        Cursor c = Config.dbData.getItems(table);
        int n = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    private static Book.BookPassage passage(String stored, Module module) {
        return new Book.BookPassage().iniFromPassage(stored, module);
    }

    @Test
    public void readerPicksAPassageAndPagesByChapter() throws Exception {
        // tr is a New Testament sample without Matthew, and kjv is loaded next to it.
        installModules("tr", "kjv");
        startApp();
        BibleAloneTab reader = openFromLibrary("tr");
        // The first passage of a New Testament is Matthew 1, which the sample lacks.
        runUntil(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals(activity.getString(R.string.biblereaderPassageNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, reader.tvNoPassage.getVisibility());

        reader.tvPassage.performClick();
        // Three taps in the same grid pick the book John, then chapter index 0 (chapter 1), then
        // verse index 17 (verse 18). The third tap closes the dialog.
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, reader.bible.module.books.getBookById(43).position);
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, 0);
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, 17);
        assertFalse(dialog().isShowing());
        String html = loaded(reader);
        assertEquals("John 1,18", reader.tvPassageText.getText().toString());
        assertEquals("Jn 1,18", activity.tabs.getSelected().subtitle);
        // Counts Greek paragraphs by splitting on their opening tag; one split piece lies before
        // the first tag, hence the minus one.
        assertEquals(6, html.split("<p class=\"greek\">").length - 1);
        assertTrue(html.contains("<span class=\"verse\" id=\"idSelectedVerse\">18</span>"));
        // The onclick id '2' on ἀρχῇ is the word id used later through callPage.
        assertTrue(html.contains("<span class=\"word\" onclick=\"word.onClick('2')\">ἀρχῇ</span> "));
        // Strong's numbers are hidden by default; the display settings test turns them on.
        assertFalse(html.contains("class=\"strongs\""));

        // A swipe to the left goes to the next chapter, with no verse; the sample has no John 2.
        OnSwipeTouchListener swipe = (OnSwipeTouchListener) shadowOf(reader.getWebView()).getOnTouchListener();
        ShadowToast.reset();
        swipe.onSwipeLeft();
        runUntil(() -> ShadowToast.getLatestToast() != null, 20000);
        // The title moves to John 2 even though the sample has no John 2 and a toast is shown.
        assertEquals("John 2", reader.tvPassageText.getText().toString());
        swipe.onSwipeRight();
        html = loaded(reader);
        assertEquals("John 1", reader.tvPassageText.getText().toString());
        assertTrue(html.contains("ἀρχῇ"));
        // Paging by chapter drops the verse, so no verse is marked as selected.
        assertFalse(html.contains("id=\"idSelectedVerse\""));

        // The reader's selector has no end: a range given to it keeps only its start.
        reader.setPassage(passage("43001001;43001005", reader.bible.module));
        // The reader's selector has no end, so a "from;to" range keeps only its start and isRange
        // is false.
        assertFalse(reader.getPassage().isRange);
    }

    @Test
    public void textToSpeechDialogSelectsTheSavedLanguage() throws Exception {
        // the engine speaks German and Italian, listed among the device's locales
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        installModules("kjv");
        startApp();
        // The saved language is set before the reader opens, and the dialog must preselect it.
        activity.config.setSetting(Text2Speech.SETT_TTS_LANGUAGE, "de");
        BibleAloneTab reader = openFromLibrary("kjv");
        reader.getContent().findViewById(R.id.idTabBibleReaderBookContentTTS).performClick();
        // The shadow engine never reports readiness by itself, so the test fires onInit with
        // SUCCESS to let the dialog fill its language list.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        Spinner languages = dialog().findViewById(R.id.idTTSLanguageValue);
        assertEquals("de", ((Locale) ((SpinnerEx.SpinnerExData) languages.getSelectedItem()).value).getLanguage());
    }

    @Test
    public void wordPanelShowsTheWordAndItsButtonsWork() throws Exception {
        installModules("tr", "grstrong", "hbstrong");
        startApp();
        BibleAloneTab reader = openFromLibrary("tr");
        // "43001000" is the chapter start John 1 with no verse.
        reader.setPassage(passage("43001000", reader.bible.module));
        loaded(reader);
        // An id that finds no word leaves nothing to bookmark or share.
        View panel = reader.getContent();
        // Word id 999 matches no word; after loading ends, the bookmark and share buttons open
        // nothing, so the latest dialog stays the same.
        callPage(reader.getWebView(), "word", "onClick", "999");
        runUntil(() -> panel.findViewById(R.id.idWordinfoProgress).getVisibility() == View.INVISIBLE, 10000);
        Dialog before = dialog();
        panel.findViewById(R.id.idWordinfoBookmark).performClick();
        panel.findViewById(R.id.idWordinfoShare).performClick();
        assertTrue(dialog() == before);
        // Id 2 is ἀρχῇ in John 1:1. The wait ends once the translation field has text, which comes
        // after the word details are filled.
        callPage(reader.getWebView(), "word", "onClick", "2");
        runUntil(() -> text(panel, R.id.idWordinfoTranslation).length() > 0, 10000);
        assertEquals("ἀρχῇ", text(panel, R.id.idWordinfoWord));
        assertEquals("ἀρχή", text(panel, R.id.idWordinfoBase));
        assertEquals("arche", text(panel, R.id.idWordinfoTransliteration));
        assertEquals("G746", text(panel, R.id.idWordinfoStrongs));
        assertEquals("N-DSF", text(panel, R.id.idWordinfoMorphology));
        assertEquals("beginning, origin; first place, rule", text(panel, R.id.idWordinfoTranslation));
        // the tinted button icons keep the whole of their drawable
        Bitmap icon = ((BitmapDrawable) ((ImageView) panel.findViewById(R.id.idWordinfoShare)).getDrawable()).getBitmap();
        // The tinted share icon must keep the width of the drawable it was made from.
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_action_share).getWidth(), icon.getWidth());

        // Only the lexicons of the module's language are offered; the pick is kept per module.
        panel.findViewById(R.id.idWordinfoSelectLexicon).performClick();
        // hbstrong is also installed, but only one lexicon is listed for the Greek module tr. The
        // choice is stored under a setting key that ends with the module identifier.
        tapModule("grstrong");
        assertEquals(1, ((ListView) dialog().findViewById(R.id.idModulesMenuList)).getAdapter().getCount());
        assertEquals("grstrong", activity.config.getSetting("settWordInfoSelectedLexicontr", ""));

        Dialog menu = dialog();
        // With a lexicon selected, tapping the word opens a new dialog.
        panel.findViewById(R.id.idWordinfoWord).performClick();
        assertTrue(dialog() != menu && dialog().isShowing());

        panel.findViewById(R.id.idWordinfoShare).performClick();
        // Menu row 200 and then row 5 send the verse as plain text to another app.
        tapMenu(200);
        tapMenu(5);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("John 1,1: Ἐν ἀρχῇ ἦν ὁ λόγος,"));
        panel.findViewById(R.id.idWordinfoShare).performClick();
        // Row 300 copies the verse text ending with its short reference, and row 400 copies the
        // word's details.
        tapMenu(300);
        assertTrue(clipboard().endsWith("ὁ λόγος. (Jn 1,1)"));
        panel.findViewById(R.id.idWordinfoShare).performClick();
        tapMenu(400);
        assertTrue(clipboard(), clipboard().startsWith("Word: ἀρχῇ") && clipboard().contains("746"));
    }

    @Test
    public void bookmarkIsSavedWithItsGroupsAndAGroupGoesWithItsLinks() throws Exception {
        installModules("tr");
        startApp();
        BibleAloneTab reader = openFromLibrary("tr");
        reader.setPassage(passage("43001000", reader.bible.module));
        loaded(reader);
        callPage(reader.getWebView(), "word", "onClick", "2");
        runUntil(() -> text(reader.getContent(), R.id.idWordinfoWord).equals("ἀρχῇ"), 10000);
        // Opens the add-bookmark dialog for the clicked word; its verse text is filled
        // asynchronously.
        reader.getContent().findViewById(R.id.idWordinfoBookmark).performClick();
        Dialog add = dialog();
        runUntil(() -> text(add.getWindow().getDecorView(), R.id.idBookmarksAddText).length() > 0, 10000);
        assertEquals("John 1,1", text(add.getWindow().getDecorView(), R.id.idBookmarksAddPassage));
        assertTrue(text(add.getWindow().getDecorView(), R.id.idBookmarksAddText).startsWith("Ἐν ἀρχῇ"));

        add.findViewById(R.id.idBookmarksAddGroupsNew).performClick();
        ((TextView) dialog().findViewById(R.id.idBookmarksAddGroupNewTitle)).setText("Prologue");
        // Confirming the new-group dialog writes a bookmarks_groups row. The test reads its id
        // straight from the returned cursor, which already sits on the first row.
        tapButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        Config.dbData.addWhere("title = 'Prologue'");
        Cursor c = Config.dbData.getItems("bookmarks_groups");
        int group = c.getInt(c.getColumnIndex("id"));
        c.close();
        add.findViewById(R.id.idBookmarksAddGroupsSelect).performClick();
        // Group menu rows carry the group's database id, so tapping by id selects the new group.
        tapMenu(group);
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.idBookmarksAddGroupsStack)).getChildCount());
        tapButton(add, AlertDialog.BUTTON_POSITIVE);
        // Saving stores the bookmark with module tr, the verse position 43001001 and title "John
        // 1,1", plus one link row to the group.
        assertEquals(1, rows("bookmarks", "module = 'tr' AND `from` = 43001001 AND passage = 'John 1,1'"));
        assertEquals(1, rows("bookmarks_2_groups", "id_groups = " + group));

        // Removing the group from the group list deletes it and its links.
        reader.getContent().findViewById(R.id.idWordinfoBookmark).performClick();
        dialog().findViewById(R.id.idBookmarksAddGroupsSelect).performClick();
        ListView groups = dialog().findViewById(R.id.idContextMenuItems);
        // The new group is the only one and therefore row 0. Its remove button is reached through
        // the adapter's row view because the list is not laid out under Robolectric.
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.idContextMenuItemsRowRemove).performClick();
        assertEquals(0, rows("bookmarks_groups", "id = " + group));
        assertEquals(0, rows("bookmarks_2_groups", "id_groups = " + group));
        // Deleting the group removes its links but not the bookmark itself.
        assertEquals(1, rows("bookmarks", "module = 'tr'"));
    }

    @Test
    public void parallelReaderKeepsColumnsInStepAndClosesTheirBibles() throws Exception {
        installModules("tr", "kjv");
        startApp();
        // Drawer id 31 opens the parallel reader window.
        tapDrawer(31);
        BibleReaderTab window = (BibleReaderTab) activity.tabs.getSelected().content;
        ViewGroup tabBar = window.ndlContent.getContent().findViewById(R.id.idTabViewTabs);
        // The last child of the tab bar is the add button, and each press followed by a module
        // pick adds one column.
        View plus = tabBar.getChildAt(tabBar.getChildCount() - 1);
        plus.performClick();
        tapModule("kjv");
        plus.performClick();
        tapModule("tr");
        assertEquals(2, window.ndlContent.getTabs().getCount());
        BibleReaderBookTab kjv = (BibleReaderBookTab) window.ndlContent.getTabs().getData(0).content;
        BibleReaderBookTab tr = (BibleReaderBookTab) window.ndlContent.getTabs().getData(1).content;
        loaded(kjv);

        // "Fixed books" on: a passage picked in one column is loaded in the other too.
        ViewGroup toolbar = window.ndlContent.getContent().findViewById(R.id.idNDLContentTabsListToolbar);
        // The first toolbar child toggles "Fixed books", so a passage picked in one column is also
        // loaded in the other.
        toolbar.getChildAt(0).performClick();
        kjv.tvPassage.performClick();
        // Picks John, chapter index 0, verse index 0: John 1:1 in the kjv column.
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, kjv.bible.module.books.getBookById(43).position);
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, 0);
        tapGrid(R.id.idPassageSelectorPassagesGridFrom, 0);
        // Waits for both columns: kjv's English page and tr's Greek page for the same verse.
        runUntil(() -> page(kjv.getWebView()).contains(">Word") && page(tr.getWebView()).contains("ἀρχῇ"), 20000);
        assertEquals("John 1,1", tr.tvPassageText.getText().toString());

        // A column's Bible can be changed; it keeps its passage and still pages by chapter.
        kjv.tvBookSelect.performClick();
        tapModule("tr");
        assertTrue(loaded(kjv).contains("ἀρχῇ"));
        ((OnSwipeTouchListener) shadowOf(kjv.getWebView()).getOnTouchListener()).onSwipeRight();
        assertEquals("Luke 24", kjv.tvPassageText.getText().toString());

        // The toolbar's share writes a picture of the window and offers it to other apps.
        window.ndlContent.getContent().findViewById(R.id.idNDLContentTabsListToolbarShare).performClick();
        // The share writes the picture into the app's sharescreens folder; the first file found is
        // the one just written.
        File[] shots = new File(Config.appDir, "sharescreens").listFiles();
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(window.getContent().getWidth(), shot.getWidth());
        assertEquals(window.getContent().getHeight(), shot.getHeight());
        assertTrue(shot.getHeight() > 0);
        // Row 5 offers the PNG to other apps with the file in EXTRA_STREAM.
        tapMenu(5);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", sent.getType());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(shots[0].getName()));

        tr.getContent().findViewById(R.id.idTabBibleReaderBookContentClose).performClick();
        assertEquals(1, window.ndlContent.getTabs().getCount());
        // Closing a column sets its module's db to null.
        assertNull(tr.bible.module.db);
        plus.performClick();
        tapModule("tr");
        BibleReaderBookTab tr2 = (BibleReaderBookTab) window.ndlContent.getTabs().getData(1).content;
        plus.performClick();
        tapModule("kjv");
        BibleReaderBookTab kjv2 = (BibleReaderBookTab) window.ndlContent.getTabs().getData(2).content;
        // Closing the window sets every column's module db to null, including columns added after
        // the earlier close.
        window.close();
        assertNull(kjv.bible.module.db);
        assertNull(tr2.bible.module.db);
        assertNull(kjv2.bible.module.db);
    }

    @Test
    public void exportPreviewAndMailAndScreenShare() throws Exception {
        installModules("kjv");
        startApp();
        BibleAloneTab reader = openFromLibrary("kjv");
        loaded(reader);
        reader.btMore.performClick();
        // Menu row 200 opens an export preview of the current passage; kjv opens on Genesis 1.
        tapMenu(200);
        runUntil(() -> activity.tabs.getSelected().content instanceof ExportPreviewTab, 20000);
        ExportPreviewTab preview = (ExportPreviewTab) activity.tabs.getSelected().content;
        assertEquals("Genesis 1", activity.tabs.getSelected().subtitle);
        String html = page(preview.getContent().findViewById(R.id.idTabHtmlContent));
        assertTrue(html.contains(">earth.</span>"));
        // No "{name}" placeholder may be left unreplaced in the preview.
        assertFalse(html, html.matches("(?s).*\\{[a-zA-Z]+\\}.*"));
        assertTrue(html.contains("color:#222222;text-align:justify"));

        preview.getContent().findViewById(R.id.idExportpreviewExport).performClick();
        // Row 1 writes the HTML under exports, named after the passage, and starts a chooser
        // around a mail intent. The space in the file name appears as %20 in the attached URI.
        tapMenu(1);
        File file = new File(Config.appDir, "exports/Genesis 1.html");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(">earth.</span>"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Genesis%201.html"));

        // "Share screen" in the reader's menu shares a picture of the reader.
        reader.select();
        reader.btMore.performClick();
        // Row 100 writes a picture of the reader. Row 1 in the next menu then mails that picture.
        tapMenu(100);
        File[] shots = new File(Config.appDir, "sharescreens").listFiles();
        assertEquals(reader.getContent().getWidth(), BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
        tapMenu(1);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(shots[0].getName()));
    }

    @Test
    public void searchDialogOpensAConcordanceOrALexicon() throws Exception {
        installModules("kjv", "grstrong");
        startApp();
        tapDrawer(Config.ID_DRAWERMENU_SEARCH);
        Dialog search = dialog();
        // The same search dialog is reused each time the drawer item is tapped. It first refuses
        // an empty phrase and then a missing module, each with its own toast.
        tapButton(search, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.searchRequiredPhrase), ShadowToast.getTextOfLatestToast());
        tapDrawer(Config.ID_DRAWERMENU_SEARCH);
        ((TextView) search.findViewById(R.id.idSearchPhrase)).setText("God");
        tapButton(search, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.searchRequiredModule), ShadowToast.getTextOfLatestToast());

        tapDrawer(Config.ID_DRAWERMENU_SEARCH);
        search.findViewById(R.id.idSearchBooks).performClick();
        tapModule("kjv");
        search.findViewById(R.id.idSearchPassage).performClick();
        int john = activity.modules.getItemByIdentifier("kjv").books.getBookById(43).position;
        // Both grids pick John, then chapter index 0, so the range is John 1 to John 1. The title
        // shows the end's last verse, 51.
        for (int gridId : new int[] {R.id.idPassageSelectorPassagesGridFrom, R.id.idPassageSelectorPassagesGridTo}) {
            tapGrid(gridId, john);
            tapGrid(gridId, 0);
        }
        tapButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Jn 1 - Jn 1,51", text(search.getWindow().getDecorView(), R.id.idSearchPassageTitle));
        // A Bible module opens a ConcordanceTab, which fills its list in the background.
        tapButton(search, AlertDialog.BUTTON_POSITIVE);
        ConcordanceTab concordance = (ConcordanceTab) activity.tabs.getSelected().content;
        runUntil(() -> !concordance.getNDLBrowser().isSearching && concordance.getNDLBrowser().lvAdapter.getCount() > 0, 20000);
        // "God" in John 1 only: verses 1, 2 and 18, not Genesis.
        assertEquals(3, concordance.getNDLBrowser().lvAdapter.getCount());

        tapDrawer(Config.ID_DRAWERMENU_SEARCH);
        search.findViewById(R.id.idSearchBooks).performClick();
        // A lexicon module opens a LexiconTab instead, and the Greek phrase finds one entry.
        tapModule("grstrong");
        ((TextView) search.findViewById(R.id.idSearchPhrase)).setText("λογος");
        tapButton(search, AlertDialog.BUTTON_POSITIVE);
        LexiconTab lexicon = (LexiconTab) activity.tabs.getSelected().content;
        runUntil(() -> !lexicon.getNDLBrowser().isSearching && lexicon.getNDLBrowser().lvAdapter.getCount() > 0, 20000);
        assertEquals(1, lexicon.getNDLBrowser().lvAdapter.getCount());
    }

    @Test
    public void displaySettingsChangeTheNextPageAndFontSizeIsKept() throws Exception {
        installModules("tr", "wlc");
        startApp();
        BibleAloneTab reader = openFromLibrary("tr");
        reader.setPassage(passage("43001000", reader.bible.module));
        loaded(reader);
        // Each pair holds a menu row id and a fragment that the next page must contain once that
        // setting is toggled. Later fragments assume the earlier toggles are still on.
        String[][] toggles = {
                {"6", "ἀρχῇ</span><span class=\"strongs\">746</span> "},
                {"7", "<span class=\"strongs\">746</span><span class=\"morphology\">, N-DSF</span> "},
                {"5", "<p class=\"transliteration\"><span class=\"verse\" >1</span><span class=\"word\" onclick=\"word.onClick('1')\">en</span>"},
                {"2", "<p class=\"transliteration newlines\">"}};
        for (String[] toggle : toggles) {
            reader.btMore.performClick();
            tapMenu(Integer.parseInt(toggle[0]));
            assertTrue(toggle[0], loaded(reader).contains(toggle[1]));
        }
        reader.btMore.performClick();
        // Row 4 hides the verse numbers.
        tapMenu(4);
        assertFalse(loaded(reader).contains("class=\"verse\""));

        // One step of the font size is sent to the page and stored; the next page uses it.
        String size = activity.config.getSetting("settBiblereaderFontsize", "");
        // Reads the body font size from the page's sizes style block.
        String body = loaded(reader).replaceAll("(?s).*<style id=\"sizes\">body\\{font-size:([0-9]+)px.*", "$1");
        reader.getContent().findViewById(R.id.idTabBibleReaderBookContentPlus).performClick();
        // The plus button sends the size plus one to the page as a script call, and it raises the
        // stored setting by one.
        assertTrue(shadowOf(reader.getWebView()).getLastLoadedUrl().startsWith("javascript:changefontsize(\"" + (Integer.parseInt(body) + 1) + "\""));
        assertEquals(Integer.parseInt(size) + 1, Integer.parseInt(activity.config.getSetting("settBiblereaderFontsize", "")));
        BibleAloneTab hebrew = openFromLibrary("wlc");
        String html = loaded(hebrew);
        // The Hebrew page derives its size from the new Greek size with the same arithmetic as the
        // assertion. For example, if the Greek body was 16, the Hebrew body must be 19.
        assertTrue(html.contains("body{font-size:" + (Integer.parseInt(body) + 1 - 5 + 7) + "px;}"));

        // Hebrew: the sof pasuq and the maqaf join the word before them; vowels can be hidden.
        assertTrue(html, html.contains("<p class=\"hebrew\"><span style=\"font-size: 0em;line-height: 0;\">פ</span><span class=\"verse\" >1</span>"));
        assertTrue(html, html.contains("הָאָרֶץ</span><span class=\"spaceverse marker\">׃</span>"));
        assertTrue(html, html.contains("</span><span class=\"marker\">־</span>"));
        assertTrue(html.contains(">בְּרֵאשִׁית</span>"));
        hebrew.btMore.performClick();
        // Row 31 hides the vowels, so the next page has only consonants.
        tapMenu(31);
        html = loaded(hebrew);
        assertTrue(html.contains(">בראשית</span>"));
        assertFalse(html.contains("בְּרֵאשִׁית"));

        // A book name with a comma still gives a page; a verse opening with a maqaf word keeps the tag before it.
        hebrew.bible.module.books.getBookById(1).name = "Genesis, Bereshit";
        // The module file is opened directly and row 9 is rewritten so that verse 2 opens with a
        // maqaf word. The file is closed before the reader loads it again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(hebrew.bible.module.file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE data SET word = 'והארץ־' WHERE id = 9");
        db.close();
        // 1001002 is Genesis 1:2, and its verse tag must stay in front of the marker span.
        hebrew.setPassage(passage("1001002", hebrew.bible.module));
        html = loaded(hebrew);
        assertTrue(html, html.contains("<span class=\"verse\" >2</span><span class=\"marker\">והארץ־</span>"));
    }
}
