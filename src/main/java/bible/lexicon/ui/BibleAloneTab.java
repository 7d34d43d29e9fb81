/*
 * Shows a single bible in a book reader tab with the fullscreen and more buttons visible and the
 * close button and book selector hidden. Each searched passage also becomes the tab subtitle, and
 * the bible and passage are saved so the tab can be restored.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.view.View;

import bible.lexicon.Config;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.tabshandler.TabBase;

public class BibleAloneTab extends BibleReaderBookTab {

    public BibleAloneTab(final Context context, Book.BookPassage bookPassage, final Bible bible) {
        super(context, null, bible, bookPassage);
    }

    @Override
    protected void iniLayout() {
        super.iniLayout();
        btFullscreen.setVisibility(View.VISIBLE);
        btMore.setVisibility(View.VISIBLE);
        btClose.setVisibility(View.GONE);
        tvBookSelect.setVisibility(View.GONE);
    }

    @Override protected boolean search(Book.BookPassage bp, boolean ignoreHistory) {
        // The subtitle is set before the search runs, so it changes even when super.search returns
        // false.
        setTabSubtitle(bp.getPassageTitleShort());
        return super.search(bp, ignoreHistory);
    }

    @Override public TabBase.DataRememberTabSave getRememberTabData() {
        // Only the module type, the bible's module identifier and the current passage's store
        // string are filled in; the phrase is left unset.
        TabBase.DataRememberTabSave rememberData = new TabBase.DataRememberTabSave();
        rememberData.moduleType = Config.MODULE_TYPE_BIBLE;
        rememberData.moduleIdentifier = this.bible.module.identifier;
        rememberData.passage=psPassage.getPassage().getStoreString(false);
        return rememberData;
    }

}
