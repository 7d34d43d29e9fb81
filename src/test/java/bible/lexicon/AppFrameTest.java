/*
 * Robolectric tests of the app's frame. Each test starts the activity, drives it with taps on
 * drawer entries, rows, buttons and dialog buttons, and calls idle before reading results. They
 * cover the tab bar and its manager dialog, the welcome page's links, the first-run and main
 * settings and when each is applied, the folder picker, help and rating, the debug tab, console
 * and database viewer, remembered tabs across a restart, and the cleaning of stored settings.
 * Helpers at the end find views by type, settings rows by title and log entries by name, and read
 * the HTML last loaded into a WebView. Static state such as Config.isDebug and the checkActivities
 * switch is put back in finally blocks, because later tests share the host.
 */
package bible.lexicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bible.lexicon.debug.DebugActivity;
import bible.lexicon.modules.Book;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.BibleAloneTab;
import bible.lexicon.ui.HelpTab;
import bible.lexicon.ui.NDLBrowser;
import bible.lexicon.ui.NDLWindow;
import bible.lexicon.ui.NotesTab;
import bible.lexicon.ui.SettingsInitialsTab;
import bible.lexicon.ui.SettingsTab;

/** Issue "App frame": tabs, settings, welcome, help, about, exit and restore, notifications, debug. */
public class AppFrameTest extends AppTestBase {

    /**
     * Covers tab selection, closing a tab along with its tasks, the manager dialog's delete
     * buttons (including recycled rows and a tab without a header) and closing all tabs.
     */
    @Test
    public void tabBarSelectsClosesAndManagesTabs() throws Exception {
        startApp();
        // Eight drawer taps alternate between two entries. The resulting count of 12 is what every
        // later step in this test is measured from.
        for (int i = 0; i < 8; i++) tapDrawer(i % 2 == 0 ? 53 : 55);
        int count = activity.tabs.getCount();
        assertEquals(12, count);

        // a tap on a header selects its tab
        TabsHandler.DataTabsHandler help = activity.tabs.getData(4);
        help.tab.performClick();
        assertEquals(help, activity.tabs.getSelected());
        assertEquals(View.VISIBLE, help.btClose.getVisibility());

        // its close button closes it and stops its tasks
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... v) {
                try { Thread.sleep(3000); } catch (InterruptedException e) { }
                return null;
            }
        };
        // The task sleeps 3 s so it is still running when the tab closes; because it is registered
        // through addTask, it must come out cancelled.
        help.content.addTask(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        help.btClose.performClick();
        idle();
        assertEquals(count - 1, activity.tabs.getCount());
        // Looking up the closed tab by its content gives null once the tab is removed.
        assertNull(activity.tabs.getData(help.content));
        assertTrue(task.isCancelled());

        // a long press on "+" lists every tab; a delete button closes its own row's tab, also after scrolling
        View add = activity.findViewById(R.id.idTabViewTabsAdd);
        assertTrue(add.performLongClick());
        idle();
        // The manager shows count - 1 rows, one for each tab still open after the close above.
        Dialog manager = ShadowDialog.getLatestDialog();
        ListView list = findList(manager);
        assertEquals(count - 1, list.getAdapter().getCount());
        // Scrolling to the end makes the list reuse row views, and the assertion below proves it
        // did. The delete must therefore act on the tab the row shows now, not the one the row
        // view was first made for.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        // The row just above the last visible one; its child index is its position minus the first
        // visible position.
        int position = list.getLastVisiblePosition() - 1;
        assertTrue("rows recycled", list.getFirstVisiblePosition() > 0);
        TabsHandler.DataTabsHandler target = (TabsHandler.DataTabsHandler) list.getAdapter().getItem(position);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.idTabsviewTablistItemDelete).performClick();
        idle();
        assertEquals(count - 2, activity.tabs.getCount());
        assertNull(activity.tabs.getData(target.content));
        // the library has no close: its delete button leaves it
        list.setSelection(0);
        idle();
        list.getChildAt(0).findViewById(R.id.idTabsviewTablistItemDelete).performClick();
        idle();
        assertEquals(count - 2, activity.tabs.getCount());
        manager.dismiss();

        // "+" selects the library
        add.performClick();
        assertEquals(activity.tabModules, activity.tabs.getSelected().content);

        // a tab added while tabbed mode is off has no header; its delete button closes it, not the first such tab
        activity.tabs.setTabbedMode(false);
        TabsHandler.DataTabsHandler plain = activity.tabs.add("Help", new HelpTab(activity));
        activity.tabs.setTabbedMode(true);
        assertTrue(add.performLongClick());
        idle();
        list = findList(ShadowDialog.getLatestDialog());
        // getView with a null convertView builds a fresh row for that position, independent of
        // what is laid out on screen.
        list.getAdapter().getView(count - 2, null, list).findViewById(R.id.idTabsviewTablistItemDelete).performClick();
        idle();
        assertNull(activity.tabs.getData(plain.content));
        ShadowDialog.getLatestDialog().dismiss();

        // closing all tabs leaves none selected and tells the count listener
        int[] counted = {-1};
        // The one-element array lets the lambda write the value; its start value of -1 shows
        // whether the listener ran at all.
        activity.tabs.setOnTabsCountChangeListener(tabs -> counted[0] = tabs.getCount());
        activity.tabs.closeTabs();
        assertNull(activity.tabs.getSelected());
        assertEquals(0, counted[0]);
    }

    /**
     * The data of the last loadDataWithBaseURL call, read from the view's shadow; the app's tabs
     * put their HTML there.
     */
    private static String html(View web) {
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
    }

    /** The chooser's mail intent, or the started intent itself. */
    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * The app handles every welcome link itself (shouldOverrideUrlLoading returns true), and each
     * link starts a mail, a view intent or a help tab.
     */
    @Test
    public void welcomeLinksOpenMailUrlsAndHelp() throws Exception {
        startApp();
        WebView web = activity.tabWelcome.getContent().findViewById(R.id.idTabHtmlContent);
        String page = html(web);
        // All five links must appear in the page as app links before any of them is followed.
        for (String link : new String[] {"email", "tutorial", "translation", "help", "facebook"})
            assertTrue(link, page.contains("href=\"app://welcome/" + link + "\""));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/email"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bible Lexicon 4.2.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/tutorial"));
        assertEquals(Config.tutorialDownloadUrl, nextStarted().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/translation"));
        assertEquals(activity.getString(R.string.welcomeTabTranslationEmailSubject), nextStarted().getStringExtra(Intent.EXTRA_SUBJECT));

        // The help link opens a tab rather than an activity: there is one more tab, and a HelpTab
        // is selected.
        int count = activity.tabs.getCount();
        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/help"));
        assertEquals(count + 1, activity.tabs.getCount());
        assertTrue(activity.tabs.getSelected().content instanceof HelpTab);

        // no Facebook app here: the page opens in the browser
        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/facebook"));
        assertEquals("https://www.facebook.com/examplepage/", nextStarted().getDataString());

        // an unknown app link is swallowed; a web link opens outside
        assertTrue(client.shouldOverrideUrlLoading(web, "app://welcome/unknown"));
        // "Swallowed" means nothing was started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.example/"));
        assertEquals("https://app.example/", nextStarted().getDataString());
    }

    /**
     * The first-run settings tab stores each choice at once but applies the language only when the
     * tab closes.
     */
    @Test
    public void firstSettingsApplyLanguageAndFontSizes() throws Exception {
        startApp();
        TabsHandler.DataTabsHandler initial = activity.tabs.getSelected();
        assertTrue(initial.content instanceof SettingsInitialsTab);
        Spinner language = initial.content.getContent().findViewById(R.id.idSettingsSpinner);
        // Position 1 is German, as the stored "de" shows.
        language.setSelection(1);
        idle();
        assertEquals("de", activity.config.getSetting(Config.SETT_LANGUAGE, ""));

        List<SeekBar> seeks = views(initial.content.getContent(), SeekBar.class);
        assertEquals(3, seeks.size());
        // The stored sizes are not the raw progress: 14 is stored as 20 and 12 as 30, so the two
        // bars map progress differently.
        slide(seeks.get(0), 14);
        slide(seeks.get(1), 12);
        slide(seeks.get(2), -5); // below the range: the minimum is kept
        assertEquals("20", activity.config.getSetting(Config.SETT_FONTSIZECONCORDANCE, ""));
        assertEquals("30", activity.config.getSetting(Config.SETT_FONTSIZEBIBLEREADER, ""));
        assertEquals("6", activity.config.getSetting(Config.SETT_FONTSIZEEXEGETICALSTUDY, ""));
        // The interface is still English while the tab is open: the language is stored but not yet
        // applied.
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());

        initial.btClose.performClick();
        idle();
        // Closing the tab applies the language, selects the welcome tab (which then shows its
        // German text) and removes the first-run tab.
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(activity.tabWelcome, activity.tabs.getSelected().content);
        WebView welcome = activity.tabWelcome.getContent().findViewById(R.id.idTabHtmlContent);
        assertTrue(shadowOf(welcome).getLastLoadDataWithBaseURL().data.contains("Willkommen bei Bible Lexicon"));
        assertNull(activity.tabs.getData(initial.content));
    }

    /**
     * Settings stored before start must shape the first layout: a German drawer title and a dark
     * drawer background.
     */
    @Test
    public void savedLanguageAndNightModeApplyToTheMainLayout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(Config.SETT_LANGUAGE, "de").putBoolean("settNightMode", true).commit();
        startApp();
        assertEquals("Menü", ((TextView) activity.findViewById(R.id.idDrawerTabslayout)).getText().toString());
        // The expected colour is resolved from the dark Holo theme's colorBackground rather than
        // written as a number.
        int dark = new android.view.ContextThemeWrapper(activity, android.R.style.Theme_Holo)
            .obtainStyledAttributes(new int[] {android.R.attr.colorBackground}).getColor(0, 0);
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.idDrawer).getBackground()).getColor());
    }

    /** The settings row whose title is this string. */
    private View row(TabBase settings, int title) {
        for (TextView text : views(settings.getContent(), TextView.class))
            if (text.getId() == R.id.idSettingsItemTitle && text.getText().toString().equals(activity.getString(title))) {
                // Climbs from the title up to the direct child of idSettingsContent, so a click
                // lands on the whole row and its own handler.
                View row = text;
                while (((View) row.getParent()).getId() != R.id.idSettingsContent) row = (View) row.getParent();
                return row;
            }
        throw new AssertionError("no settings row " + activity.getString(title));
    }

    /**
     * Opens settings from the drawer; the cast fails if some other tab ends up selected.
     */
    private SettingsTab openSettings() {
        tapDrawer(51);
        return (SettingsTab) activity.tabs.getSelected().content;
    }

    private void closeSelected() {
        activity.tabs.getSelected().btClose.performClick();
        idle();
    }

    /**
     * Settings rows store their value as soon as it changes. Their effects (the window flag, the
     * locale and the ongoing notification) follow only when the settings tab closes.
     */
    @Test
    public void settingsRowsWriteAtOnceAndApplyOnClose() throws Exception {
        startApp();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        SettingsTab settings = openSettings();
        // Both a row click and a click on the row's checkbox toggle the setting.
        row(settings, R.string.settingsKeepDisplayOn).performClick();
        row(settings, R.string.settingsAppInTaskBar).findViewById(R.id.idSettingsCheckbox).performClick();
        ((Spinner) row(settings, R.string.settingsLanguage).findViewById(R.id.idSettingsSpinner)).setSelection(1);
        idle();
        slide(row(settings, R.string.settingsFontsizeOffset).findViewById(R.id.idSettingsSeekbar), 4);
        assertTrue(activity.config.getSetting("settKeepDisplayOn", false));
        assertTrue(activity.config.getSetting("settAppInTaskBar", false));
        assertEquals("de", activity.config.getSetting(Config.SETT_LANGUAGE, ""));
        assertEquals("4", activity.config.getSetting(Config.SETT_FONTSIZEOFFSET, ""));
        int flags = activity.getWindow().getAttributes().flags;
        // The flag is not set yet, although its setting already is.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // closing applies them; the notification waits for the permission, which is refused first
        closeSelected();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered through the activity's permission callback; with the permission
        // denied, no notification is posted.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(notifications).size());

        // Once the permission is granted, opening and closing settings again posts the ongoing
        // notification. Tapping it opens NotificationActivity, which finishes right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openSettings();
        closeSelected();
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).create().get().isFinishing());

        // Turning both settings off and closing removes the notification and clears the flag.
        settings = openSettings();
        row(settings, R.string.settingsAppInTaskBar).performClick();
        row(settings, R.string.settingsKeepDisplayOn).findViewById(R.id.idSettingsCheckbox).performClick();
        closeSelected();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // the storage folder: the picker lists the app folder's folders; the chosen one is stored and the library reloads from it
        File more = new File(Config.appDir, "more");
        // Two folders under the app folder, with the kjv module file copied only into "more", so
        // the library finds that module only after switching there.
        more.mkdirs();
        new File(Config.appDir, "other").mkdirs();
        File kjv = server().moduleFile("kjv");
        Files.copy(kjv.toPath(), new File(more, kjv.getName()).toPath());
        assertNull(activity.modules.getItemByIdentifier("kjv"));
        settings = openSettings();
        row(settings, R.string.settAppBasePath).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = findList(picker);
        // Only the two folders show, sorted, and there is no ".." row at the picker's root.
        assertEquals(Arrays.asList("more", "other"), titles(folders, R.id.idFilepickerItemTitle));
        // a tap on a folder opens it, ".." goes back; OK with nothing chosen keeps the setting
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        idle();
        // Inside "more" only ".." shows even though the module file is there, so this picker lists
        // folders only.
        assertEquals(Arrays.asList(".."), titles(folders, R.id.idFilepickerItemTitle));
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        idle();
        // OK with nothing checked hands over an empty list, and the folder stays at the default.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Config.appDirDef, Config.appDir);
        row(settings, R.string.settAppBasePath).performClick();
        idle();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        folders = findList(picker);
        // Checks the first row, "more", and then confirms.
        folders.getChildAt(0).findViewById(R.id.idFilepickerItemCheck).performClick();
        idle();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The folder is stored and applied with a trailing separator; the library then reloads
        // from it, polled for up to 20 s.
        assertEquals(more.getAbsolutePath() + File.separator, activity.config.getSetting("settAppBasePath", ""));
        assertEquals(more.getAbsolutePath() + File.separator, Config.appDir);
        runUntil(() -> activity.modules.getItemByIdentifier("kjv") != null, 20000);
    }

    /**
     * Reads only the children that are laid out, which is enough for the short lists here.
     */
    private static List<String> titles(ListView list, int id) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return titles;
    }

    /**
     * Help and about pages carry their links and version, the feature and donation entries open
     * outside the app, and rating asks first and copes with a missing market app.
     */
    @Test
    public void helpAboutFeatureRatingAndDonation() throws Exception {
        startApp();
        tapDrawer(53);
        String help = html(activity.tabs.getSelected().content.getContent().findViewById(R.id.idTabHtmlContent));
        assertTrue(help.contains("mailto:support@app-help.example") && help.contains("href=\"https://app-help.example\""));
        // No unreplaced {name} token may remain; (?s) lets the dot match across line breaks.
        assertFalse(help.matches("(?s).*\\{[a-z]+}.*"));
        tapDrawer(55);
        String about = html(activity.tabs.getSelected().content.getContent().findViewById(R.id.idTabHtmlContent));
        assertTrue(about.contains("4.2.0") && about.contains("https://reader-app.example"));

        tapDrawer(54);
        Intent feature = nextStarted();
        assertEquals("feedback@mail.example", feature.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feature.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Request feature "));

        tapDrawer(57);
        assertEquals("https://project.example/donations", nextStarted().getDataString());

        // rating asks first: "cancel" opens nothing, "continue" opens the market
        tapDrawer(59);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ratingText), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapDrawer(59);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=bible.lexicon", nextStarted().getDataString());
        // without a market app the user is told
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses activities that no installed app handles.
        // The market intent therefore fails, and the app must show its own message.
        try {
            tapDrawer(59);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(activity.getString(R.string.ratingGooglePlayMissing), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // the host keeps it for later tests
        }
    }

    /**
     * Turns on debugging, then checks the log, the console and the database viewer, and finally
     * developer mode's exception report for a broken module.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp-xxhdpi") // a phone: the console, an eighth of the window, has room for rows
    public void debugTabAndConsoleLogAndViewTheDatabase() throws Exception {
        // Installed before start so the viewer's spinner lists its file after data.dat.
        installModules("kjv");
        startApp();
        // the host has no memory figures of a process: the console's readout gets another process only
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "system";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
        SettingsTab settings = openSettings();
        // These three rows turn on debugging, the debug tab and the console; they take effect when
        // settings close.
        row(settings, R.string.settingsDebug).performClick();
        row(settings, R.string.settingsDebugTab).performClick();
        row(settings, R.string.settingsDebugConsole).performClick();
        closeSelected();
        DebugActivity debug = activity.tabDebug;
        assertNotNull(debug);
        assertNotNull(activity.tabDebugConsole);
        ListView log = debug.getContent().findViewById(R.id.idTabDebugList);
        tapDrawer(42); // the notes list logs its query
        // Entries named "SQL data.dat" match the tag DBHandler logs under for the data database,
        // so this waits up to 20 s for the notes list's query to appear.
        runUntil(() -> position(log, "SQL data.dat") >= 0, 20000);

        // the console shows rows, and keeps its height when a bottom inset arrives: it pads instead
        View console = activity.findViewById(R.id.idDebugConsole);
        ListView consoleList = console.findViewById(R.id.idDebugConsoleList);
        runUntil(() -> console.getHeight() > 0 && consoleList.getChildCount() > 0, 10000);
        int height = console.getHeight();
        // A 48-pixel bottom inset becomes 48 of bottom padding, while the height stays as measured
        // before.
        console.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 48)).build());
        idle();
        assertEquals(48, console.getPaddingBottom());
        assertEquals(height, console.getHeight());

        debug.select();
        debug.getContent().findViewById(R.id.idTabDebugActionEmail).performClick();
        Intent mail = nextStarted();
        // The log mail attaches log.txt as a stream; the view action opens it through the app's
        // file provider with read permission granted.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/log.txt"));
        debug.getContent().findViewById(R.id.idTabDebugActionViewLogfile).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://bible.lexicon.fileprovider/app_external/biblelexicon/log.txt", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // view database: data.dat and the module files; list the tables, run a query, show rows
        debug.getContent().findViewById(R.id.idTabDebugActionViewDatabase).performClick();
        View viewer = activity.tabs.getSelected().content.getContent();
        Spinner databases = viewer.findViewById(R.id.idDBViewerSearchDatabases);
        // data.dat plus the one installed module file.
        assertEquals(2, databases.getAdapter().getCount());
        assertEquals("kjv_v1.0.db", databases.getAdapter().getItem(1));
        // Each helper call types, runs and returns the whole page, so the checks look for complete
        // table cells.
        String tables = query(viewer, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        assertTrue(tables.contains("<td>bookmarks</td>") && tables.contains("<td>versenotes</td>"));
        // The misspelt statement fails in SQLite, and the viewer shows the exception's simple
        // class name in its error row.
        assertTrue(query(viewer, "SELEC name FROM sqlite_master").contains("SQLiteException"));
        databases.setSelection(1);
        // On the module file, four words of the verse come back as consecutive rows, followed by
        // the "4 rows" summary.
        String words = query(viewer, "SELECT word FROM data WHERE book = 43 AND verse = 1 ORDER BY id LIMIT 4");
        assertTrue(words, words.contains("<td>In</td></tr><tr><td>the</td>") && words.contains("4 rows"));

        // a logged SQL entry: "perform SQL" runs it in a new viewer on data.dat
        debug.select();
        int sql = position(log, "SQL data.dat");
        // Clicking a log entry offers actions. The first opens a new viewer filled with the
        // entry's SQL, which runs at once on data.dat and here returns no rows.
        log.performItemClick(null, sql, sql);
        idle();
        ListView actions = findList(ShadowDialog.getLatestDialog());
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        idle();
        View performed = activity.tabs.getSelected().content.getContent();
        assertEquals(((DebugActivity.DebugData) log.getAdapter().getItem(sql)).desc, ((EditText) performed.findViewById(R.id.idDBViewerSearchText)).getText().toString());
        assertTrue(html(performed.findViewById(R.id.idDBViewerContentLayout)).contains("0 rows"));

        // clear asks first
        debug.select();
        // The negative button keeps the log; the positive one empties the list and deletes
        // log.txt.
        debug.getContent().findViewById(R.id.idTabDebugActionClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(log.getAdapter().getCount() > 0);
        debug.getContent().findViewById(R.id.idTabDebugActionClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, log.getAdapter().getCount());
        assertFalse(new File(Config.appDir, "log.txt").exists());

        // developer mode (a long press on the debug row) with "send exception info": a broken module offers the report mail
        try {
            settings = openSettings();
            // A long press on the debug row turns on developer mode; clicking the console row then
            // turns the console off, which removes it.
            row(settings, R.string.settingsDebug).performLongClick();
            row(settings, R.string.settingsDebugConsole).performClick();
            closeSelected();
            assertNull(activity.tabDebugConsole); // off: the console and its timer are gone
            controller.pause().stop().destroy();
            // A .db file with text content. On the next start it makes the app offer to mail an
            // exception report.
            Files.write(new File(Config.appDir, "broken.db").toPath(), "not a database".repeat(100).getBytes());
            startApp();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.debugSendExceptionInfo), shadowOf(offer).getMessage().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Bible Lexicon 4.2.0 - exception report", nextStarted().getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            Config.isDebug = false;
            if (activity.tabDebugConsole != null) activity.tabDebugConsole.close(); // its timer would outlive the test
        }
    }

    /** Types a phrase into a search window and taps its search button. */
    private static void search(TabBase window, String phrase) {
        NDLBrowser browser = ((NDLWindow) window).getNDLBrowser();
        browser.etSearchedText.setText(phrase);
        browser.btSearch.performClick();
        idle();
    }

    /**
     * Open tabs and their state are remembered on exit only when the exit dialog's checkbox is
     * ticked, and they reopen in order on the next start.
     */
    @Test
    public void exitRemembersTabsAndTheNextStartReopensThem() throws Exception {
        installModules("kjv", "grstrong");
        startApp();
        ListView library = activity.tabModules.getContent().findViewById(R.id.idModuleListList);
        for (int i = 0; i < 2; i++) { // GSL, then KJV
            // The library is reselected on each turn because opening a module moves the selection
            // to the new tab.
            activity.tabModules.select();
            idle();
            library.performItemClick(library.getChildAt(i), i, i);
            idle();
        }
        tapDrawer(42);
        tapDrawer(58);
        TabBase lexicon = activity.tabs.getData(4).content, bible = activity.tabs.getData(5).content;
        search(lexicon, "word");
        ((BibleAloneTab) bible).setPassage(new Book.BookPassage().iniFromPassage("43001001", activity.modules.getItemByIdentifier("kjv")));
        search(activity.tabs.getData(7).content, "logos");
        runUntil(() -> lexicon.isTasksEmpty(), 10000);

        // back: the dialog asks ("no" stays), and its checkbox turns remembering on
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Ticking the checkbox stores the remember setting at once, before OK is pressed.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) exit.findViewById(R.id.idExitRememberTabs)).setChecked(true);
        assertTrue(activity.config.getSetting("settModulesRememberOpened", false));
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // lastTabs now holds the saved tabs, which the restart below reads back.
        assertFalse(activity.config.getSetting("lastTabs", "").isEmpty());

        controller.pause().stop().destroy();
        startApp();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.tabs.getCount(); i++) titles.add(activity.tabs.getData(i).title);
        // The restored tabs sit one place earlier than before exit: GSL at 3, KJV at 4 and the
        // search at 6, instead of 4, 5 and 7.
        assertEquals(Arrays.asList("Library", "Download modules", "Welcome", "GSL", "KJV", "Notes", "Lexicons search"), titles);
        assertEquals("word", ((NDLWindow) activity.tabs.getData(3).content).getNDLBrowser().getSearchedText());
        assertEquals("43001001", ((BibleAloneTab) activity.tabs.getData(4).content).getPassage().getStoreString(false));
        assertTrue(activity.tabs.getData(5).content instanceof NotesTab);
        assertEquals("logos", ((NDLWindow) activity.tabs.getData(6).content).getNDLBrowser().getSearchedText());
    }

    /**
     * Hand-written saved entries must restore and then serialize back to exactly the same JSON.
     */
    @Test
    public void rememberedTabsRoundTripThroughTheirJson() throws Exception {
        installModules("kjv", "grstrong");
        String[] saved = {
            "{\"moduleType\":8,\"phrase\":\"kjv\",\"passage\":\"43001001\"}",
            "{\"moduleType\":1,\"moduleIdentifier\":\"gone\",\"phrase\":\"x\"}", // its module was deleted: skipped
            "{\"moduleType\":1,\"moduleIdentifier\":\"grstrong\",\"phrase\":\"word\",\"history\":\"spirit;word\"}",
            "{\"moduleType\":10}"};
        // Gson turns the array into a JSON array of strings, each string holding one escaped JSON
        // object, which is the form lastTabs stores.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("settModulesRememberOpened", true).putString("lastTabs", new Gson().toJson(saved)).commit();
        startApp();
        // Four tabs come before the restored ones, and three entries are restored; the "gone"
        // entry is the one skipped.
        assertEquals(7, activity.tabs.getCount());
        int[] restored = {0, 2, 3};
        // The JSON strings are compared as text, so field order must match the saved text too.
        for (int i = 0; i < restored.length; i++)
            assertEquals(saved[restored[i]], new Gson().toJson(activity.tabs.getData(4 + i).content.getRememberTabData()));
        // the restored history shows in its selector, under the default entry
        assertEquals(3, views(activity.tabs.getData(5).content.getContent(), Spinner.class).get(0).getCount());
    }

    /**
     * loadConfig cleans the stored font sizes and checks the storage folder setting.
     */
    @Test
    public void configCleansFontSizesAndChecksTheStorageFolder() throws Exception {
        startApp();
        Config config = activity.config;
        config.setSetting(Config.SETT_FONTSIZECONCORDANCE, "17 px");
        config.setSetting(Config.SETT_FONTSIZEBIBLEREADER, "velké");
        config.setSetting(Config.SETT_FONTSIZEEXEGETICALSTUDY, " 21\n");
        config.setSetting(Config.SETT_FONTSIZEOFFSET, "");
        // A sibling of the default folder, which lies outside the app's storage.
        String outside = new File(Config.appDirDef).getParent() + "/old/";
        config.setSetting("settAppBasePath", outside);
        config.loadConfig();
        // "17 px" keeps its leading number and " 21\n" is trimmed, while "velké" and "" fall back
        // to their defaults.
        assertEquals("17", config.getSetting(Config.SETT_FONTSIZECONCORDANCE, ""));
        assertEquals(Config.SETT_FONTSIZEBIBLEREADER_DEF, config.getSetting(Config.SETT_FONTSIZEBIBLEREADER, ""));
        assertEquals("21", config.getSetting(Config.SETT_FONTSIZEEXEGETICALSTUDY, ""));
        assertEquals(Config.SETT_FONTSIZEOFFSET_DEF, config.getSetting(Config.SETT_FONTSIZEOFFSET, ""));
        // a folder outside the app's storage is reset, and the reset is stored
        assertEquals(Config.appDirDef, Config.appDir);
        assertEquals(Config.appDirDef, config.getSetting("settAppBasePath", ""));
        assertFalse(new File(outside).exists());

        // a folder inside that cannot be made is skipped for this session only; an empty one means the default
        new File(Config.appDirDef, "file").createNewFile();
        // A plain file named "file" makes file/sub/ impossible to create.
        String blocked = Config.appDirDef + "file/sub/";
        config.setSetting("settAppBasePath", blocked);
        config.loadConfig();
        assertEquals(Config.appDirDef, Config.appDir);
        // The setting is kept as stored, but this session runs on the default folder.
        assertEquals(blocked, config.getSetting("settAppBasePath", ""));
        config.setSetting("settAppBasePath", Config.appDirDef + "sub/");
        config.loadConfig();
        // A folder inside that can be created is made and used.
        assertEquals(Config.appDirDef + "sub/", Config.appDir);
        assertTrue(new File(Config.appDir).isDirectory());
        config.setSetting("settAppBasePath", "");
        config.loadConfig();
        assertEquals(Config.appDirDef, Config.appDir);
    }

    /** Types the SQL into the viewer, taps Run, and gives the HTML shown. */
    private static String query(View viewer, String sql) {
        ((EditText) viewer.findViewById(R.id.idDBViewerSearchText)).setText(sql);
        viewer.findViewById(R.id.idDBViewerSearchButton).performClick();
        return html(viewer.findViewById(R.id.idDBViewerContentLayout));
    }

    /** The position of the first log entry with this name, or -1. */
    private static int position(ListView log, String name) {
        for (int i = 0; i < log.getAdapter().getCount(); i++)
            if (name.equals(((DebugActivity.DebugData) log.getAdapter().getItem(i)).name)) return i;
        return -1;
    }

    /** Moves a seek bar as a finger does: the progress changes, then the touch ends. */
    private static void slide(SeekBar seek, int progress) {
        // setProgress alone reaches only the progress callback; the stop call ends the touch, and
        // the tests read the settings after it.
        seek.setProgress(progress);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first in child order, with the view itself first, so findList's get(0) is the
        // first ListView in the dialog's tree.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static ListView findList(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), ListView.class).get(0);
    }
}
