/*
 * Hosts several bible book tabs side by side in one window, giving each an equal share of the
 * content width. Bibles come either from the constructor arguments or from a module menu opened by
 * the plus button. Every opened book tab's scroll events are routed to syncScroll, and
 * syncPassages copies a passage from one child to the others; both only act while the pinned-books
 * setting is on. A more-menu toggles shared display settings and refreshes every book tab after
 * each change, and the remembered-tab data joins the module identifiers with commas and the
 * passages with '#'.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.ui.controls.WebViewEx;

import java.util.ArrayList;

public class BibleReaderTab extends NDLWindow {

    /** false */
    private final String SETT_FIXEDBOOKS = "settBiblereaderFixedBooks";
    /** true */
    private final String SETT_HEBREWVOWELS = "settBiblereaderHebrewVowels";
    /** true */
    private final String SETT_HEBREWCANTILLATION = "settBiblereaderHebrewCantillation";
    /** false */
    private final String SETT_HEBREWDECORATED = "settBiblereaderHebrewDecorated";
    /** false */
    private final String SETT_STRONGS = "settBiblereaderShowStrongs";
    /** false */
    private final String SETT_MORPHOLOGY = "settBiblereaderShowMorphology";

    /**
     * Source of the bible modules listed in the module menu.
     */
    private final ModuleList modules;

    /**
     * Set only while syncPassages pushes a passage to the other tabs, so a nested call made during
     * setPassage returns at once instead of looping.
     */
    private boolean isSyncing;

    /**
     * Module picker that the plus button shows; it is built in iniMenu, so add() must not run
     * before construction finishes.
     */
    private ModulesMenu menu;

    public BibleReaderTab(Context context, ModuleList modules) {
        this(context,modules,null,null,null);
    }
    public BibleReaderTab(Context context, ModuleList modules, Book.BookPassage startPassage, Bible[] bibles, Book.BookPassage[] passages) {
        super(context);
        this.modules = modules;
        isSyncing = false;
        // The content and tab listeners are set up before any book is opened, so openBook's tabs
        // exist and the count listener already resizes the columns.
        bindLayout();
        iniContent();
        iniContentMenu();
        // The detector entry is keyed on this window's content view and is removed with that view
        // in onClose; on rotation the columns are resized to the new width.
        MainActivity.hThis.orientationDetector.add("BibleReaderTab", getContent(), () -> {
            resize(ndlContent.getTabs());
        });

        if (bibles!=null) {
            for (int i = 0; i < bibles.length; i++) {
                // A book uses its own entry in passages when there is one and otherwise falls back
                // to startPassage. For example, with three bibles and one passage, bible 0 opens
                // at passages[0] and bibles 1 and 2 open at startPassage.
                Book.BookPassage passage = (passages==null || i>=passages.length) ? startPassage : passages[i];
                Bible bible = bibles[i];
                // Null bibles are skipped, but their passage index is still consumed, so later
                // bibles keep their matching passages.
                if (bible == null) continue;
                openBook(bible,passage);
            }
        }

        iniMenu();
        ndlBrowser.hide();
        ndlContent.enableBrowserToggler(false);
    }

    @Override
    public void onTabAdded() {
        super.onTabAdded();
    }
    @Override public void onShowed() {
        super.onShowed();
        // Column widths are recomputed from the content's current width each time the window is
        // shown.
        resize(ndlContent.getTabs());
    }

    @Override public void onClose() {
        super.onClose();
        MainActivity.hThis.orientationDetector.remove(getContent());
        // The detector is removed first, so a rotation can no longer trigger a resize of tabs that
        // are being closed.
        ndlContent.closeTabs();
    }
    @Override protected void refreshLayout() {
    }

    private void bindLayout() {
    }

    private void iniContent() {
        final TabsHandler tabs = ndlContent.getTabs();
        ndlContent.enableRotationToggler(false);

        tabs.setHiddenContentMode(false);
        // Opening or closing a book tab changes the count, and every column width is then
        // recalculated.
        tabs.setOnTabsCountChangeListener(new TabsHandler.OnTabsCountChangeListener() {
            @Override public void onCountChange(TabsHandler tabs) {
                resize(tabs);
            }
        });

        // PIN fixed books
        final LinearLayout tabToolItem = (LinearLayout) getLayoutInflater().inflate(R.layout.biblereader_fixbooks, null);
        final ImageView imView = (ImageView) tabToolItem.findViewById(R.id.idTabBibleReaderFixbooks);
        // Night mode selects a different icon drawable for the pin button.
        imView.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_fixed : R.drawable.ic_action_fixed_in));
        tabToolItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Each click flips the stored pinned-books flag and recolours the button to match.
                // syncPassages and syncScroll read the same flag on every call, so the change
                // applies immediately.
                boolean isOn = !config.getSetting(SETT_FIXEDBOOKS,false);
                config.setSetting(SETT_FIXEDBOOKS,isOn);
                if (isOn) {
                    tabToolItem.setBackgroundColor(getContext().getResources().getColor(R.color.actived_button));
                }
                else
                    tabToolItem.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
        });
        // The button's starting colour reflects the saved flag, so a pin left on from an earlier
        // session appears highlighted.
        if (config.getSetting(SETT_FIXEDBOOKS,false))
            tabToolItem.setBackgroundColor(getContext().getResources().getColor(R.color.actived_button));
        ndlContent.addToolItem(tabToolItem);

        // PLUS
        // utility button that opens the book selection
        final View plusV = getLayoutInflater().inflate(R.layout.biblereader_plus, null);
        plusV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
        // The plus view is added straight into the tabs container instead of as a book tab.
        tabs.addView(plusV);
    }

    private void iniContentMenu() {
        // Each item's initial check state is read with the same key and default that its click
        // branch uses, so the displayed state and the stored setting agree.
        ndlContent.addMoreItem(1, context.getString(R.string.settingsBiblereaderVerseNotes), null, config.getSetting("settBiblereaderVerseNotes", true), true, null);
        ndlContent.addMoreItem(2, context.getString(R.string.settingsBiblereaderVerseOnNewLine), null, config.getSetting("settBiblereaderVerseOnNewLine", false), true, null);
        ndlContent.addMoreItem(31, context.getString(R.string.settingsBiblereaderHebrewVowels), null, config.getSetting(SETT_HEBREWVOWELS, true), true, null);
        ndlContent.addMoreItem(32, context.getString(R.string.settingsBiblereaderHebrewCantillation), null, config.getSetting(SETT_HEBREWCANTILLATION, true), true, null);
        if (Config.isDebug) ndlContent.addMoreItem(33, context.getString(R.string.settingsBiblereaderHebrewDecorated), null, config.getSetting(SETT_HEBREWDECORATED, false), true, null);
        ndlContent.addMoreItem(4, context.getString(R.string.settingsBiblereaderHideVerseNumbers), null, config.getSetting("settBiblereaderHideVerseNumbers", false), true, null);
        ndlContent.addMoreItem(6, context.getString(R.string.settingsBiblereaderShowStrongs), null, config.getSetting(SETT_STRONGS, false), true, null);
        ndlContent.addMoreItem(7, context.getString(R.string.settingsBiblereaderShowMorphology), null, config.getSetting(SETT_MORPHOLOGY, false), true, null);
        ndlContent.addMoreItem(5, context.getString(R.string.settingsBiblereaderShowTransliteration), null, config.getSetting("settBiblereaderShowTransliteration", false), true, null);

        ndlContent.setOnMoreItemListener(new NDLContent.OnMoreItemListener() {
            @Override
            public void onMoreItemClick(ContextMenu menu, int id, ContextMenu.ContextMenuData data, Object passData) {
                switch (id) {

                    // Each case reads the current value, stores its negation, and writes the same
                    // value into data.selected so the menu's check mark follows the setting.
                    case 1: config.setSetting("settBiblereaderVerseNotes", data.selected = !config.getSetting("settBiblereaderVerseNotes", true)); break;
                    case 2: config.setSetting("settBiblereaderVerseOnNewLine", data.selected = !config.getSetting("settBiblereaderVerseOnNewLine", false)); break;
                    case 31: config.setSetting(SETT_HEBREWVOWELS, data.selected = !config.getSetting(SETT_HEBREWVOWELS, true)); break;
                    case 32: config.setSetting(SETT_HEBREWCANTILLATION, data.selected = !config.getSetting(SETT_HEBREWCANTILLATION, true)); break;
                    case 4: config.setSetting("settBiblereaderHideVerseNumbers", data.selected = !config.getSetting("settBiblereaderHideVerseNumbers", false)); break;
                    case 6: config.setSetting(SETT_STRONGS, data.selected = !config.getSetting(SETT_STRONGS, false)); break;
                    case 7: config.setSetting(SETT_MORPHOLOGY, data.selected = !config.getSetting(SETT_MORPHOLOGY, false)); break;
                    case 5: config.setSetting("settBiblereaderShowTransliteration", data.selected = !config.getSetting("settBiblereaderShowTransliteration", false)); break;
                }
                // Every open book tab is refreshed after any click so it re-renders with the new
                // settings; each tab's content is cast to BibleReaderBookTab.
                for (int i = 0; i < ndlContent.getTabs().getCount(); i++) {
                    ((BibleReaderBookTab)ndlContent.getTabs().getData(i).content).refresh();
                }
            }
        });
    }

    private void iniMenu() {
        menu = new ModulesMenu(context);
        menu.setTitle(context.getString(R.string.biblereaderSelectBook));
        menu.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
            @Override public void onLoadData(ModulesMenu menu) {
                // The bible modules are fetched from the module list each time the menu loads its
                // data.
                ArrayList<bible.lexicon.modules.Module> modules = BibleReaderTab.this.modules.getItemsByType(Config.MODULE_TYPE_BIBLE);
                for (int i = 0; i < modules.size(); i++) menu.add(modules.get(i));
            }
        });
        menu.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
            @Override
            public void onClick(ModulesMenu mm, ModulesMenu.ContextMenuData item, bible.lexicon.modules.Module module, Object passData) {
                // The chosen module is wrapped in a new Bible and opened without a start passage.
                openBook(new Bible(module), null);
            }
        });
    }

    private void add() {
        menu.show();
    }


    public void openBook(Bible bible, Book.BookPassage startPassage ) {
        ndlContent.getTabs().setTabbedMode(false);
        BibleReaderBookTab tab = new BibleReaderBookTab(context,this, bible, startPassage);
        // The listener passes the scrolled web view to syncScroll so that view itself is skipped
        // when the others are scrolled.
        tab.getWebView().setOnScrollListener(new WebViewEx.OnScrollListener() {
            @Override public void onScroll(WebViewEx webView, int x, int y) {
                syncScroll(y, webView);
            }
        });
        ndlContent.add("", tab);
        ndlContent.getTabs().setTabbedMode(true);
    }

    private void resize(TabsHandler tabs) {
        // Integer division can leave a remainder. For example, a width of 1000 with 3 tabs gives
        // 333 pixels each, leaving 1 pixel unused. With no tabs, nothing is changed.
        int w = ndlContent.getContent().getWidth();
        if (tabs.getCount() > 0) {
            w = w / tabs.getCount();
            for (int j = 0; j < tabs.getCount(); j++) {
                TabsHandler.DataTabsHandler tabData = tabs.getData(j);
                tabData.content.getContent().getLayoutParams().width = w;
                tabData.content.getContent().requestLayout();
            }
        }
    }


    public void syncPassages(BibleReaderBookTab inputingChild, Book.BookPassage passage) {
        // Does nothing unless books are pinned, or while a sync is already running.
        if (!config.getSetting(SETT_FIXEDBOOKS,false) || isSyncing) return;
        isSyncing = true;
        for (int i = 0; i < ndlContent.getTabs().getCount(); i++) {
            BibleReaderBookTab child = (BibleReaderBookTab) ndlContent.getTabs().getData(i).content;
            if (child == inputingChild) continue;
            // Every tab except the one that supplied the passage is moved to it.
            child.setPassage(passage);
        }
        isSyncing = false;
    }

    public void syncScroll(int y, WebViewEx inputingChild) {
        // Example: when one view scrolls to y=420, each other view receives scrollTo(0, 420), so
        // horizontal scroll is reset to 0.
        if (!config.getSetting(SETT_FIXEDBOOKS,false)) return;
        for (int i = 0; i < ndlContent.getTabs().getCount(); i++) {
            WebViewEx child = ((BibleReaderBookTab)ndlContent.getTabs().getData(i).content).getWebView();
            if (child == inputingChild) continue;
            child.scrollTo(0, y);
        }
    }

    @Override public TabBase.DataRememberTabSave getRememberTabData() {
        TabBase.DataRememberTabSave rememberData = new TabBase.DataRememberTabSave();
        rememberData.moduleType = Config.MODULE_TYPE_BIBLE_READER;
        rememberData.phrase="";
        rememberData.passage="";
        for (int i = 0; i < ndlContent.getTabs().getCount(); i++) {
            // Only tabs whose remember flag is set are saved. For two remembered tabs, the phrase
            // becomes "X,Y" from their module identifiers and the passage becomes "p#q" from their
            // store strings, in tab order.
            if (ndlContent.getTabs().getData(i).content.getRemember()) {
                BibleReaderBookTab bookTab = ((BibleReaderBookTab) ndlContent.getTabs().getData(i).content);
                rememberData.phrase += (i!=0?",":"")+(bookTab.bible).module.identifier;
                rememberData.passage += (i!=0?"#":"")+(bookTab.getPassage()).getStoreString(false);
            }
        }
        return rememberData;
    }

}
