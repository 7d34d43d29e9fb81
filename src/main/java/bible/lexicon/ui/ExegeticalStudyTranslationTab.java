/*
 * Shows the translation detail of the passage selected in an exegetical study text tab, using a
 * lexicon module the user picks and the app stores in settings. The constructor restores the saved
 * lexicon, takes its start position from the study tab's passage selector and copies the study
 * tab's book. It then registers two listeners on the study tab, so a passage change or a book
 * change moves the position and runs search again. onClose removes both listeners and asks the
 * parent study tab to close this sub tab.
 */
package bible.lexicon.ui;

import android.view.View;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;

import java.util.ArrayList;

public class ExegeticalStudyTranslationTab extends PassageTranslationDetailTab {
	private final ExegeticalStudyTextTab studyTab;
	private final String SETT_LEXICON = "settExegeticalStudyTranslationLexicon";
    private final ExegeticalStudyTextTab.OnPassageChangeListener onPassageChangeListener;
    private final ExegeticalStudyTextTab.OnSelectedBookChangeListener onSelectedBookChangeListener;

    private ModulesMenu menu;
	
	public ExegeticalStudyTranslationTab(ExegeticalStudyTextTab tab) {
		super(tab.getContext(), null, null, 0);
		studyTab=tab;
		//lexicon modul
    	Module m=MainActivity.hThis.modules.getItemByIdentifier(config.getSetting(SETT_LEXICON, null));
    	lexicon=m!=null ? new Lexicon(m) : null;
    	if (lexicon!=null) tvLexiconsTitle.setText(lexicon.module.titleShort+"\u2026");
    	//position
    	setPosition(tab.getPassageSelector().getFromPosition());
    	//preklad textu
        bibleCopy = Bible.clone(tab.getBook());
		//obsluha ExegeticalStudyTextTab
        menu=null;
        onPassageChangeListener=new ExegeticalStudyTextTab.OnPassageChangeListener() {
			@Override
			public void onPassageChange(PassageSelector passageSelector, Book.BookPassage passage) {
				setPosition(passageSelector.getFromPosition());
				search();
			}
		};
		// The listener stays registered until onClose removes it; until then every passage change
		// in the study tab re-runs search here.
		studyTab.addOnPassageChangeListener(onPassageChangeListener);
		onSelectedBookChangeListener = new ExegeticalStudyTextTab.OnSelectedBookChangeListener() {
			@Override
			public void onSelectedBookChange(Bible bible) {
				// A book without a module is ignored and the previous one is kept, but the search
				// still runs. A replaced copy is closed.
				if ((bible != null) && (bible.module != null)) {
					Bible.close(bibleCopy);
					ExegeticalStudyTranslationTab.this.bibleCopy = bible;
				}
				search();
			}
		};
		studyTab.addOnSelectedBookChangeListener(onSelectedBookChangeListener);
        // Animation stays off while the tab is being built and first searched; onTabAdded switches
        // it on.
        isAnimation=false;
		iniLexiconsMenu();
		search();
	}
	
	@Override
	public void hide(boolean hiddenContentMode) {
    	if (hiddenContentMode)
    		super.hide(hiddenContentMode);
    	else
    		content.setVisibility(View.GONE);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Each time this tab is shown, the parent exegetical study tab is asked to resize with 0.
		studyTab.getExegeticalStudyTab().resize(0);
	}
	
	@Override
	public void onClose() {
		super.onClose();
		studyTab.removeOnSelectedBookChangeListener(onSelectedBookChangeListener);
		studyTab.removeOnPassageChangeListener(onPassageChangeListener);
		// When the whole content is closing its tabs, the sub tab is not closed here; otherwise
		// the parent closes it under its opened-translation setting.
		if (!studyTab.getExegeticalStudyTab().getNDLContent().isCloseTabs())
			studyTab.getExegeticalStudyTab().closeSubTab(this, ExegeticalStudyTab.SETT_OPENED_TRANSLATION);
	}
	
	@Override
	public void onTabAdded() {
    	super.onTabAdded();
        isAnimation=true;
	}

    @Override
    protected void iniLayout() {
    	super.iniLayout();
    	//potlacim some vyskakujucce pohady
    	pbVerseProgress.setVisibility(View.GONE);
        tvVerse.setVisibility(View.GONE);
        vLexicons.setVisibility(View.VISIBLE);
        vLexicons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.show();
			}
		});
    }
    
	private void iniLexiconsMenu() {
		menu=new ModulesMenu(context);
		menu.setTitle(context.getString(R.string.exegeticalstudyTranslationTabSelectLexicons));
		menu.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
			@Override
			public void onLoadData(ModulesMenu menu) {
				// Only lexicon modules are offered.
				ArrayList<Module> items = MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON);
				for (int i = 0; i < items.size(); i++)
					menu.add(items.get(i));
			}
		});
		menu.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module m, Object value) {
				// The old lexicon is closed before the new one replaces it. Its identifier is
				// saved so the next tab built restores it, and the position is read again from the
				// study tab before searching.
				Lexicon.close(lexicon);
				lexicon = new Lexicon(m);
				config.setSetting(SETT_LEXICON, lexicon.module.identifier);
				tvLexiconsTitle.setText(lexicon.module.titleShort+"\u2026");
				setPosition(studyTab.getPassageSelector().getFromPosition());
				search();
			}
		});
	}
    
}
