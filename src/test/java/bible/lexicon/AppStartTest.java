/*
 * Robolectric tests of app startup through the inherited startApp, tapDrawer, activity and
 * controller. One test compares the tab list after a first start with the list after a destroy and
 * a second start. The other taps drawer rows and checks which tab is selected or what the activity
 * does. Both tests read state through activity.tabs.
 */
package bible.lexicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.AboutTab;
import bible.lexicon.ui.HelpTab;
import bible.lexicon.ui.SettingsInitialsTab;
import bible.lexicon.ui.SettingsTab;
import bible.lexicon.ui.WelcomeTab;

/** Issue "Resources and start": the startup chain, a second start, and the drawer's routing. */
public class AppStartTest extends AppTestBase {

    /**
     * Collects tab titles in index order, so equality checks pin both which tabs exist and their
     * order.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.tabs.getCount(); i++) titles.add(activity.tabs.getData(i).title);
        return titles;
    }

    @Test
    public void firstStartThenSecondStart() throws Exception {
        startApp();
        // On a first start "First settings" is present and selected.
        assertEquals(Arrays.asList("Library", "Download modules", "Welcome", "First settings"), titles());
        assertTrue(activity.tabs.getSelected().content instanceof SettingsInitialsTab);
        assertFalse(activity.tabs.getData(0).closeable);
        ListView drawer = activity.findViewById(R.id.idDrawerList);
        assertEquals(22, drawer.getAdapter().getCount());
        // The first start must also create data.dat and every listed table in Config.dbData.
        assertTrue(new File(Config.appDir, "data.dat").exists());
        for (String table : new String[] {"vocabulary", "versenotes", "bookmarks", "bookmarks_groups", "bookmarks_2_groups", "highlights"})
            assertTrue(table, Config.dbData.isTable(table));

        // Destroying the activity and starting again stands in for a second launch. Without "First
        // settings" the list has three tabs and Welcome sits at index 2.
        controller.pause().stop().destroy();
        startApp();
        assertEquals(Arrays.asList("Library", "Download modules", "Welcome"), titles());
        assertTrue(activity.tabs.getData(2).content instanceof WelcomeTab);
        assertFalse(activity.tabs.getData(2).closeable);
    }

    /**
     * Returns the HTML string last passed to the tab's WebView through loadDataWithBaseURL, read
     * from the Robolectric shadow rather than rendered.
     */
    private String html(TabBase tab) {
        WebView web = tab.getContent().findViewById(R.id.idTabHtmlContent);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void drawerRowsOpenTheirTabs() throws Exception {
        startApp();
        tapDrawer(51);
        assertTrue(activity.tabs.getSelected().content instanceof SettingsTab);
        tapDrawer(53);
        TabsHandler.DataTabsHandler help = activity.tabs.getSelected();
        assertTrue(help.content instanceof HelpTab);
        assertTrue(html(help.content).contains("4.2.0"));
        tapDrawer(55);
        TabsHandler.DataTabsHandler about = activity.tabs.getSelected();
        assertTrue(about.content instanceof AboutTab);
        assertEquals("About", about.title);
        // The About page must have its "{web}" placeholder replaced before loading.
        assertFalse(html(about.content).contains("{web}"));
        tapDrawer(52);
        // This row hides the tab strip rather than opening a tab.
        assertEquals(View.GONE, activity.findViewById(R.id.idTabViewTabslayout).getVisibility());
        tapDrawer(56);
        assertTrue(activity.isFinishing());
    }
}
