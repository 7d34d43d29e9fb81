/*
 * Tests for the module library, the catalogue downloads and the startup update check, driven
 * through the real UI of the MainActivity that AppTestBase starts. Library helpers force a measure
 * and layout on the ListView so that every row exists as a child. Download helpers walk the
 * ExpandableListView adapter and bind child views on demand. A dialog is looked up through
 * ShadowDialog.getLatestDialog and its title is checked before a button is pressed. Every tap is
 * followed by idle(), so posted work has run before the next assertion. Sample module files are
 * copied into the app folder before startApp, so the startup scan finds them.
 */
package bible.lexicon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleDownloads;
import bible.lexicon.ui.ModuleDownloadTab;
import bible.lexicon.ui.ModulesMenu;
import bible.lexicon.ui.TextTab;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Downloader;

/** Issue "Modules": the library, the update check, the downloads and the rules they rest on. */
public class ModulesTest extends AppTestBase {

    private File appFolder() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "biblelexicon");
    }

    /** Installs a copy of a sample module as an older version. */
    private void installOlder(String identifier, String version) throws Exception {
        // The file name carries the older version, e.g. tr with 0.8 gives tr_v0.8.db. The info
        // table inside is rewritten to match, so two older tr copies can sit side by side.
        File file = new File(appFolder(), identifier + "_v" + version + ".db");
        appFolder().mkdirs();
        // There is no REPLACE_EXISTING here, so installing the same identifier and version twice
        // throws.
        Files.copy(server().moduleFile(identifier).toPath(), file.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Every info row gets the version; otherwise the file is the server's 1.0 sample
        // unchanged.
        db.execSQL("UPDATE info SET version = ?", new Object[] {version});
        db.close();
    }

    private void waitForCatalogue() {
        // The catalogue counts as loaded once the download list has entries and isDownloading has
        // gone false.
        runUntil(() -> !activity.modules.getDownloads().isEmpty() && !activity.modules.getDownloads().isDownloading(), 30000);
    }

    private AlertDialog dialog(int titleId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title first means a button is never pressed on some other dialog that
        // happened to open last.
        assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * button is an AlertDialog.BUTTON_* constant, such as BUTTON_POSITIVE.
     */
    private void answer(int titleId, int button) {
        dialog(titleId).getButton(button).performClick();
        idle();
    }

    // --- library rows ---

    private ListView library() {
        // Pending list updates are drained first. The list is then measured at 480x3000 and laid
        // out, so each visible module gets a bound child row. Rows beyond 3000 px would not become
        // children.
        idle();
        ListView list = activity.tabModules.getContent().findViewById(R.id.idModuleListList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the library has reloaded its list and shows this many rows. */
    private void waitForRows(int count) {
        ListView list = activity.tabModules.getContent().findViewById(R.id.idModuleListList);
        // Both the view's count and the module collection must match, so a list still showing
        // stale rows during a reload does not pass.
        runUntil(() -> list.getCount() == count && activity.modules.count() == count, 30000);
    }

    private List<String> rows() {
        ListView list = library();
        List<String> rows = new ArrayList<>();
        // Bound child views are read rather than adapter items, so only rows the list actually
        // shows are counted.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), R.id.idListModulesRowTitleShort));
        // The filter count label must equal the number of shown rows, so every rows() call also
        // checks that counter.
        assertEquals(String.valueOf(rows.size()), ((TextView) activity.tabModules.getContent().findViewById(R.id.idModuleListFilterCount)).getText().toString());
        return rows;
    }

    private View row(String titleShort) {
        ListView list = library();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.idListModulesRowTitleShort).equals(titleShort)) return list.getChildAt(i);
        throw new AssertionError("no library row " + titleShort);
    }

    private void option(String titleShort, int itemId) {
        // Opens the row's options dialog, then clicks the ContextMenu item whose title equals the
        // string resource.
        row(titleShort).findViewById(R.id.idListModulesRowOptions).performClick();
        idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.idContextMenuItems);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ContextMenu.ContextMenuData) menu.getAdapter().getItem(i)).title.equals(activity.getString(itemId))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(itemId));
    }

    private List<String> installed() {
        List<String> ids = new ArrayList<>();
        // Each entry is "identifier version", e.g. "tr 1.0", in the collection's own order.
        for (Module module : activity.modules.getItems()) ids.add(module.identifier + " " + module.version);
        return ids;
    }

    // --- download rows ---

    private ExpandableListView downloadList() {
        return activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadList);
    }

    private ModuleDownloadTab.ModuleDownloadAdapter downloadAdapter() {
        return (ModuleDownloadTab.ModuleDownloadAdapter) downloadList().getExpandableListAdapter();
    }

    /** The catalogue rows shown, group by group. */
    private List<String> downloadRows() {
        ModuleDownloadTab.ModuleDownloadAdapter adapter = downloadAdapter();
        List<String> ids = new ArrayList<>();
        // The adapter is walked rather than the view, so children of collapsed groups are listed
        // too.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                ids.add(((ModuleDownloads.ModuleDownload) adapter.getChildItem(g, c)).identifier);
        return ids;
    }

    /** The row view of a catalogue entry, bound as the list binds it. */
    private View downloadRow(String identifier) {
        ModuleDownloadTab.ModuleDownloadAdapter adapter = downloadAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((ModuleDownloads.ModuleDownload) adapter.getChildItem(g, c)).identifier.equals(identifier))
                    return adapter.getChildView(g, c, false, null, downloadList());
        throw new AssertionError("no download row " + identifier);
    }

    private void tapDownload(String identifier) {
        ModuleDownloadTab.ModuleDownloadAdapter adapter = downloadAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((ModuleDownloads.ModuleDownload) adapter.getChildItem(g, c)).identifier.equals(identifier)) {
                    // The group is expanded first so that the child has a flat list position to
                    // click.
                    downloadList().expandGroup(g);
                    // The packed group/child position is converted to a flat position for
                    // performItemClick.
                    downloadList().performItemClick(null, downloadList().getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        }
        throw new AssertionError("no download row " + identifier);
    }

    @Test
    public void libraryListsFiltersShowsInfoIndexesAndDeletes() throws Exception {
        // Three Bibles, two lexicons and a dictionary, whose short titles sort to EBD, GSL, HSL,
        // KJV, TR, WLC.
        installModules("tr", "kjv", "wlc", "grstrong", "hbstrong", "endict");
        startApp();
        waitForCatalogue();
        // Drawer id 1 selects the library tab.
        tapDrawer(1);
        assertSame(activity.tabModules, activity.tabs.getSelected().content);
        assertEquals(Arrays.asList("EBD", "GSL", "HSL", "KJV", "TR", "WLC"), rows());
        View kjv = row("KJV");
        assertEquals("King James Version (sample)", text(kjv, R.id.idListModulesRowTitle));
        // Type, language and version are joined with spaces; the version is shown with a leading
        // v.
        assertEquals("bible english v1.0", text(kjv, R.id.idListModulesRowType) + " " + text(kjv, R.id.idListModulesRowLanguage) + " " + text(kjv, R.id.idListModulesRowVersion));

        // The filter starts at two letters.
        EditText filter = activity.tabModules.getContent().findViewById(R.id.idModuleListFilterText);
        filter.setText("g");
        // A single letter leaves all six rows in place.
        assertEquals(6, rows().size());
        filter.setText("gr");
        // Matching is not limited to short titles, since TR and WLC pass "gr" as well.
        assertEquals(Arrays.asList("GSL", "TR", "WLC"), rows());
        filter.setText("Greek");
        assertEquals(Arrays.asList("GSL", "TR"), rows());
        activity.tabModules.getContent().findViewById(R.id.idModuleListFilterTextClear).performClick();
        assertEquals(6, rows().size());

        // Thumbs rows show the dictionary's cover; simple rows have none.
        activity.tabModules.getContent().findViewById(R.id.idModuleListFilterLayoutThumbs).performClick();
        // In the thumbs layout every row has the thumb view, but a Bible row keeps it GONE.
        assertEquals(View.GONE, row("KJV").findViewById(R.id.idListModulesRowIconThumb).getVisibility());
        // The dictionary cover loads asynchronously, so the test waits until a drawable is set.
        runUntil(() -> ((ImageView) row("EBD").findViewById(R.id.idListModulesRowIconThumb)).getDrawable() != null, 10000);
        assertEquals(View.VISIBLE, row("EBD").findViewById(R.id.idListModulesRowIconThumb).getVisibility());
        activity.tabModules.getContent().findViewById(R.id.idModuleListFilterLayoutSimple).performClick();
        // The simple layout inflates rows without a thumb view at all, so the lookup returns null.
        assertNull(row("EBD").findViewById(R.id.idListModulesRowIconThumb));

        option("EBD", R.string.modulelistItemOptionsInfo);
        TextTab info = (TextTab) activity.tabs.getSelected().content;
        // The info tab renders HTML into a WebView; the shadow records the data of the last
        // loadDataWithBaseURL call.
        String html = shadowOf((WebView) info.getContent().findViewById(R.id.idTabHtmlContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Short English Bible dictionary with twelve entries."));
        assertTrue(html.contains("Public domain"));

        // The dictionary comes without indexes: Index builds them and the button goes.
        tapDrawer(1);
        // Indexing runs in the background; isIndexing turns false when it ends.
        row("EBD").findViewById(R.id.idListModulesRowIndex).performClick();
        Module endict = activity.modules.getItemByIdentifier("endict");
        runUntil(() -> !endict.isIndexing(), 30000);
        idle();
        assertTrue(endict.isIndexed);
        assertEquals(View.GONE, row("EBD").findViewById(R.id.idListModulesRowIndex).getVisibility());
        assertTrue(endict.db.isIndex("from", "data"));

        // The book picker (drawer 32), opened twice, lists the library's own Bibles and leaves them open.
        for (int i = 0; i < 2; i++) {
            tapDrawer(32);
            // Three rows are expected, one for each Bible in the library.
            runUntil(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.idModulesMenuList)).getAdapter().getCount() == 3, 10000);
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Reloaded (refresh, then show, as drawer 32 does) while its first load still runs, a picker lists each Bible once.
        ModulesMenu menu = new ModulesMenu(activity);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1), firstDone = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicInteger loads = new java.util.concurrent.atomic.AtomicInteger();
        menu.setOnItemsLoadingListener(m -> {
            boolean first = loads.incrementAndGet() == 1;
            while (first && release.getCount() > 0) Thread.yield();
            // Type 2 gives the Bibles, the same typeId the catalogue parse assigns to bible
            // entries.
            for (Module bible : activity.modules.getItemsByType(2)) m.add(bible);
            if (first) firstDone.countDown();
        });
        menu.refresh();
        runUntil(() -> loads.get() == 1, 10000);
        menu.show();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.idModulesMenuList);
        runUntil(() -> picker.getAdapter().getCount() == 3, 10000);
        release.countDown();
        firstDone.await(10, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        // Clearing the filter rebuilds the shown rows from the menu's items after both loads have
        // added theirs.
        ShadowDialog.getLatestDialog().findViewById(R.id.idModulesMenuFilterClear).performClick();
        assertEquals(3, picker.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // Deleted from a filtered list, the row goes at once.
        filter.setText("westminster");
        option("WLC", R.string.modulelistItemOptionsDelete);
        answer(R.string.modulelistDeleteModule, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), rows());
        activity.tabModules.getContent().findViewById(R.id.idModuleListFilterTextClear).performClick();
        assertEquals(Arrays.asList("EBD", "GSL", "HSL", "KJV", "TR"), rows());
        // The delete removes the file from disk as well as the row.
        assertFalse(new File(appFolder(), "wlc_v1.0.db").exists());

        // Deleted, it can be downloaded again under the same file name.
        tapDrawer(2);
        tapDownload("wlc");
        // The download counts as finished once the library reloads with six rows.
        waitForRows(6);
        assertEquals(Arrays.asList("EBD", "GSL", "HSL", "KJV", "TR", "WLC"), rows());
    }

    @Test
    public void infoOfAModuleWithoutVersionLinksAnAddressBeforeMarkup() throws Exception {
        installModules("endict");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appFolder(), "endict_v1.0.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE info SET copyright = 'http://example.org/dict'");
        db.close();
        startApp();
        waitForCatalogue();
        // as a device reads a NULL version column (the host's cursor gives "")
        activity.modules.getItemByIdentifier("endict").version = null;
        tapDrawer(1);
        option("EBD", R.string.modulelistItemOptionsInfo);
        String html = shadowOf((WebView) ((TextTab) activity.tabs.getSelected().content).getContent().findViewById(R.id.idTabHtmlContent)).getLastLoadDataWithBaseURL().data;
        // A null version renders as an empty cell, and the bare address becomes an anchor before
        // other markup is applied.
        assertTrue(html.contains("<th>Version</th><td></td>"));
        assertTrue(html.contains("<a href=\"http://example.org/dict\">http://example.org/dict</a></td>"));
    }

    @Test
    public void startFindsUpdatesAndNewerVersionReplacesTheOlderOnes() throws Exception {
        // Current kjv and grstrong sit beside two older tr copies (0.8 and 0.9) and an older wlc.
        installModules("kjv", "grstrong");
        installOlder("tr", "0.8");
        installOlder("tr", "0.9");
        installOlder("wlc", "0.9");
        startApp();
        // The update check runs on its own after startup and ends in the updates-found dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
        dialog(R.string.modulelistUpdatesDownloadFound);
        ListView list = library();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows whose version begins with v0. show the update marker; the v1.0 rows keep it
            // GONE.
            boolean older = text(row, R.id.idListModulesRowVersion).startsWith("v0.");
            assertEquals(older ? View.VISIBLE : View.GONE, row.findViewById(R.id.idListModulesRowUpdate).getVisibility());
        }

        answer(R.string.modulelistUpdatesDownloadFound, AlertDialog.BUTTON_POSITIVE);
        assertSame(activity.tabDownloads, activity.tabs.getSelected().content);
        // Only out-of-date identifiers are offered, with a single row for tr even though two older
        // tr files exist.
        assertEquals(Arrays.asList("tr", "wlc"), downloadRows());

        tapDownload("tr");
        // After the download, a dialog asks whether to delete the older versions; the positive
        // answer removes both tr files.
        runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 30000);
        answer(R.string.moduledownloadDeleteOldModulesTitle, AlertDialog.BUTTON_POSITIVE);
        // Four modules remain: tr 1.0 replaces both older copies, and wlc stays at 0.9 because it
        // was not downloaded.
        waitForRows(4);
        assertEquals(Arrays.asList("grstrong 1.0", "kjv 1.0", "tr 1.0", "wlc 0.9"), installed());
        assertFalse(new File(appFolder(), "tr_v0.8.db").exists());
        assertFalse(new File(appFolder(), "tr_v0.9.db").exists());
        assertEquals("Downloaded", text(downloadRow("tr"), R.id.idListModuleDownloadRowDownloaded));
        assertEquals(View.GONE, row("TR").findViewById(R.id.idListModulesRowUpdate).getVisibility());
        assertEquals(View.VISIBLE, row("WLC").findViewById(R.id.idListModulesRowUpdate).getVisibility());
    }

    @Test
    public void emptyLibraryOpensDownloadsThatFilterDownloadAndCancel() throws Exception {
        startApp();
        waitForCatalogue();
        // With no modules installed, opening the library asks whether to download; the positive
        // answer switches to the downloads tab.
        tapDrawer(1);
        answer(R.string.dialogDownloadQuestionText, AlertDialog.BUTTON_POSITIVE);
        assertSame(activity.tabDownloads, activity.tabs.getSelected().content);
        ModuleDownloadTab.ModuleDownloadAdapter adapter = downloadAdapter();
        String groups = "";
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, true, null, downloadList());
            groups += text(group, R.id.idListModuleDownloadGroupTitle) + " " + text(group, R.id.idListModuleDownloadGroupCount) + "; ";
        }
        // Group counts are 2, 1 and 3, and the rows below follow the same group order.
        assertEquals("Lexicons 2; Dictionaries 1; Bibles 3; ", groups);
        assertEquals(Arrays.asList("grstrong", "hbstrong", "endict", "kjv", "tr", "wlc"), downloadRows());
        assertEquals("hebrew", text(downloadRow("wlc"), R.id.idListModuleDownloadRowLanguage));

        EditText phrase = activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadFilterPhraseText);
        phrase.setText("Strong");
        // "Strong" keeps only grstrong and hbstrong.
        assertEquals(Arrays.asList("grstrong", "hbstrong"), downloadRows());
        activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadFilterPhraseClear).performClick();
        Spinner language = activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadFilterLanguage);
        // The spinner index is looked up in the language ids array, so the test does not depend on
        // the order of that array.
        language.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.moduledownloadOptionsLanguagesIds)).indexOf("hebrew"));
        idle();
        assertEquals(Arrays.asList("hbstrong", "wlc"), downloadRows());
        // Index 0 shows every language again, bringing back all six rows.
        language.setSelection(0);
        idle();
        assertEquals(6, downloadRows().size());

        // A tap downloads, with progress, into identifier_vVERSION.db; the library lists it.
        tapDownload("grstrong");
        waitForRows(1);
        File file = new File(appFolder(), "grstrong_v1.0.db");
        // The saved file is byte for byte the server's sample.
        assertArrayEquals(Files.readAllBytes(server().moduleFile("grstrong").toPath()), Files.readAllBytes(file.toPath()));
        ModuleDownloads.ModuleDownload grstrong = activity.modules.getDownloads().getItemByIdentifier("grstrong");
        // the last progress message was once handled after the library listed the file (CI)
        runUntil(() -> grstrong.percent == 100, 10000);
        // downloaded counts the bytes received, which equals the file length once percent reaches
        // 100.
        assertEquals(file.length(), grstrong.downloaded);
        assertEquals("Downloaded", text(downloadRow("grstrong"), R.id.idListModuleDownloadRowDownloaded));
        tapDownload("grstrong");
        idle();
        // A second tap on a finished download only shows a toast, with {module} replaced by the
        // module title.
        assertEquals(activity.getString(R.string.moduledownloadDownloadAlreadyDownloaded).replace("{module}", grstrong.title), ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadFilterNotDownloaded)).setChecked(true);
        // The not-downloaded filter hides grstrong only.
        assertEquals(Arrays.asList("hbstrong", "endict", "kjv", "tr", "wlc"), downloadRows());
        ((CheckBox) activity.tabDownloads.getContent().findViewById(R.id.idModuleDownloadFilterNotDownloaded)).setChecked(false);

        // A tap on the running download cancels it and removes the file.
        ModuleDownloads.ModuleDownload hbstrong = activity.modules.getDownloads().getItemByIdentifier("hbstrong");
        File partial = new File(appFolder(), "hbstrong_v1.0.db");
        tapDownload("hbstrong");
        while (!hbstrong.isDownloading) shadowOf(Looper.getMainLooper()).runOneTask();
        long end = System.currentTimeMillis() + 10000;
        while (!partial.exists() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(View.VISIBLE, downloadRow("hbstrong").findViewById(R.id.idListModuleDownloadProgressLayout).getVisibility());
        // A second tap while the download is running cancels it.
        tapDownload("hbstrong");
        // The cancel counts as done when the file is gone and the downloader reference has been
        // cleared.
        runUntil(() -> !partial.exists() && hbstrong.downloader == null, 10000);
        // The short sleep and idle let any late background callback post and run, so the checks
        // below see the final state.
        Thread.sleep(200);
        idle();
        assertFalse(partial.exists());
        assertFalse(hbstrong.isDownloaded);
        // Only grstrong is installed; the cancelled file never reached the library.
        assertEquals(Arrays.asList("grstrong 1.0"), installed());

        // With no network, drawer 2 only alerts.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The library is selected first, so the assertion that the tab did not change has
        // something to check against.
        tapDrawer(1);
        tapDrawer(2);
        dialog(R.string.dialogAlertNoConnectionTitle);
        assertSame(activity.tabModules, activity.tabs.getSelected().content);
    }

    @Test
    public void moduleFileFilterAndCatalogueRules() throws Exception {
        installModules("tr", "wlc");
        File folder = appFolder();
        // An upper-case name with an upper-case extension is still loaded as kjv.
        Files.copy(server().moduleFile("kjv").toPath(), new File(folder, "KJV_V1.0.DB").toPath());
        // None of the next four entries ends up in the library: mydata.db, a dot-prefixed file, a
        // .db.txt file and a folder named folder.db. The installed() check below confirms this.
        Files.copy(server().moduleFile("endict").toPath(), new File(folder, "mydata.db").toPath());
        Files.copy(server().moduleFile("grstrong").toPath(), new File(folder, ".grstrong.db").toPath());
        Files.copy(server().moduleFile("hbstrong").toPath(), new File(folder, "hbstrong.db.txt").toPath());
        new File(folder, "folder.db").mkdir();
        startApp();
        waitForCatalogue();
        assertEquals(Arrays.asList("kjv 1.0", "tr 1.0", "wlc 1.0"), installed());
        // A synchronous read of the catalogue succeeds.
        Downloader sync = new Downloader(activity);
        // A separate Downloader reads the catalogue address the test points at the server.
        sync.getStream(Config.downloadUrl, false);
        assertTrue(sync.getResult());

        ModuleDownloads downloads = activity.modules.getDownloads();
        // A single-quoted JSON template for an entry, filled with identifier, title, type and
        // version.
        String item = "{'identifier':'%s','title':'%s','titleshort':'','type':'%s','version':'%s','url':'http://127.0.0.1/x.db','language':'greek','size':1}";
        // The entries are tr 1.1 (newer than installed), kjv 1.0 (the same) and wlc 0.9 (older).
        // They also include an untitled commentary, a dictionary, an entry without size and one
        // development entry.
        downloads.parseDownloadList("{'items':["
                + String.format(item, "tr", "Kappa", "bible", "1.1") + ","
                + String.format(item, "kjv", "Élan", "bible", "1.0") + ","
                + String.format(item, "wlc", "Delta", "bible", "0.9") + ","
                + String.format(item, "web", "", "commentary", "1.0") + ","
                + String.format(item, "dict", "Fig", "dictionary", "1.0") + ","
                + "{'identifier':'nosize','title':'A','titleshort':'','type':'bible','version':'1.0','url':'u','language':'greek'}],"
                + "'development':[" + String.format(item, "dev", "Beta", "bible", "1.0") + "]}");
        List<String> parsed = new ArrayList<>();
        for (ModuleDownloads.ModuleDownload d : downloads.getItems()) parsed.add(d.title + " " + d.typeId + " " + d.isDownloaded);
        // The entry without size and the development entry are left out, and the list is sorted by
        // title with É placed as E. An empty title falls back to the identifier, as web shows.
        // Types map to 2 for bible, 3 for dictionary and 1 for commentary. isDownloaded is true
        // where the installed version is at least the catalogue's: wlc (1.0 against 0.9) and kjv
        // are true, tr (1.0 against 1.1) is false.
        assertEquals(Arrays.asList("Delta 2 true", "Élan 2 true", "Fig 3 false", "Kappa 2 false", "web 1 false"), parsed);
        // Only tr is out of date, because its catalogue entry is newer than the installed copy.
        assertFalse(activity.modules.getItemByIdentifier("tr").isUpToDate);
        assertTrue(activity.modules.getItemByIdentifier("kjv").isUpToDate);
        assertTrue(activity.modules.getItemByIdentifier("wlc").isUpToDate);
        assertEquals(1, activity.modules.getItemsOutOfDate().size());

        downloads.parseDownloadList("{'items':[" + String.format(item, "kjv", "K", "bible", "1.0") + "]}");
        // With wlc missing from the catalogue, checkUpToDate returns false for it, yet its
        // isUpToDate flag stays true.
        assertFalse(downloads.checkUpToDate(activity.modules.getItemByIdentifier("wlc")));
        assertTrue(activity.modules.getItemByIdentifier("wlc").isUpToDate);
        // Unparseable text leaves the download list empty instead of keeping the earlier entries.
        downloads.parseDownloadList("not json");
        assertTrue(downloads.isEmpty());

        // Rules between installed modules: a newer version is not up to date, an excluded one is left out.
        Module tr = activity.modules.getItemByIdentifier("tr"), newer = new Module();
        // A bare Module with only the version set is enough for the comparison: tr 1.0 is not up
        // to date against 1.1.
        newer.version = "1.1";
        assertFalse(tr.isUpToDate(newer));
        // With tr and wlc in the exclusion list, only kjv comes back.
        assertEquals(Arrays.asList(activity.modules.getItemByIdentifier("kjv")), activity.modules.getItemsByTestament(2, tr, new String[] {"tr", "wlc"}));
        // Without a short title, it is made of the title's initials, spaces doubled or not.
        File untitled = new File(folder, "untitled.db");
        Files.copy(server().moduleFile("kjv").toPath(), untitled.toPath());
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(untitled.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The title has a double space; the result is still two initials, KJ, with nothing added
        // for the empty word.
        sql.execSQL("UPDATE info SET titleshort = '', title = 'King  James'");
        sql.close();
        // Opened straight from the file, outside the library, and closed afterwards so the file is
        // not left open.
        Module kj = new Module(untitled);
        assertEquals("KJ", kj.titleShort);
        kj.close();

        // While a reload runs, the list keeps its modules until the new ones are loaded.
        boolean[] done = {false};
        // The listener flips a flag; the loop below idles until it does, checking after each pass
        // that the count stays at 3.
        activity.modules.setOnLoadingDoneListener(() -> done[0] = true);
        activity.modules.refreshAll();
        while (!done[0]) {
            assertEquals(3, activity.modules.count());
            idle();
            Thread.sleep(5);
        }
        // After the reload, untitled.db is listed too, as a second kjv 1.0, which makes four
        // modules.
        assertEquals(Arrays.asList("kjv 1.0", "kjv 1.0", "tr 1.0", "wlc 1.0"), installed());
    }
}
