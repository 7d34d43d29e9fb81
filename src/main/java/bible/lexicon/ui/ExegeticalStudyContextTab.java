/*
 * Shows the study tab's passage in a Bible reader that has its own Bible and a menu for switching
 * among the study tab's Bibles. The constructor copies the Bibles and the current book from the
 * study tab, registers listeners that follow later passage and Bible-list changes, and runs the
 * first search. onClose clears the copies, removes both listeners and closes the sub-tab unless
 * all tabs are being closed.
 */
package bible.lexicon.ui;

import android.view.View;

import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;

import java.util.ArrayList;

public class ExegeticalStudyContextTab extends BibleReaderBookTab
{
	private final ExegeticalStudyTextTab studyTab;

    private ArrayList<Bible> bibles;

    private final ExegeticalStudyTextTab.OnPassageChangeListener onPassageChangeListener;
    private final ExegeticalStudyTextTab.OnBooksChangeListener onBooksChangeListener;

	public ExegeticalStudyContextTab(final ExegeticalStudyTextTab textTab)
	{
		super(textTab.getContext(), null);

		studyTab = textTab;

		// The passage always comes from the study tab, so the reader's own last-passage setting is
		// turned off.
		disableLastPassageSetting(true);

        bibles = Bible.clone(textTab.getBooks());
		// Copies owned by this tab; bibles is cleared in onClose and bible is closed before being
		// replaced from the menu.
		this.bible = Bible.clone(textTab.getBook());
		this.iniPassage = textTab.getPassageSelector().getPassage();

        onPassageChangeListener = new ExegeticalStudyTextTab.OnPassageChangeListener()
		{
			@Override
			public void onPassageChange(PassageSelector passageSelector, Book.BookPassage passage)
			{
				tvPassageText.setText(passage.getPassageTitle());
				
				search(passage, false);
			}
		};
        textTab.addOnPassageChangeListener(onPassageChangeListener);

        onBooksChangeListener = new ExegeticalStudyTextTab.OnBooksChangeListener()
		{
			@Override
			public void onBooksChange(ArrayList<Bible> books)
			{
				// Replaces the list and rebuilds the menu; the menu's load listener reads bibles
				// when it fills, so it lists whatever was last stored here.
				bibles = books;

                iniBooksMenu();
			}
		};
        textTab.addOnBooksChangeListener(onBooksChangeListener);

		// layout
        setBible(bible);

        tvPassageText.setText(iniPassage.getPassageTitleFrom());

        search(iniPassage, false);

        // Animation stays off while the tab is built and is turned on in onTabAdded.
        isAnimation = false;

        iniBooksMenu();
	}

    @Override
	public void hide(boolean hiddenContentMode)
	{
		if(hiddenContentMode)
		{
			// Only hidden content mode goes through the base hide. Otherwise the content is just
			// set to GONE.
			super.hide(hiddenContentMode);
		}
		else
		{
			content.setVisibility(View.GONE);
		}
	}

    @Override
    public void onShow()
    {
        super.onShow();

        // Asks the owning study tab to resize with 0 whenever this tab becomes visible.
        studyTab.getExegeticalStudyTab().resize(0);
    }

	@Override
	public void onClose()
	{
		super.onClose();

		Bible.clear(bibles);

		studyTab.removeOnBooksChangeListener(onBooksChangeListener);
		studyTab.removeOnPassageChangeListener(onPassageChangeListener);

		//close tab
		if(!studyTab.getExegeticalStudyTab().getNDLContent().isCloseTabs())
		{
			studyTab.getExegeticalStudyTab().closeSubTab(this, ExegeticalStudyTab.SETT_OPENED_CONTEXT);
		}
	}

	@Override
	public void onTabAdded()
	{
		isAnimation = true;
	}

	protected void iniLayout()
	{
		super.iniLayout();

		// Shows the more button and hides close in the base layout.
		btMore.setVisibility(View.VISIBLE);
		btClose.setVisibility(View.GONE);
    }

    @Override
    protected void iniPassageSelector() { }

	private void iniBooksMenu()
	{
		// Stays null when there is no Bible list, so no menu is offered.
		menuModules = null;

		if(bibles != null)
        {
            menuModules = new ModulesMenu(context);

			menuModules.setTitle(context.getString(R.string.exegeticalstudyTextTabSelectBooks));
			menuModules
					.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener()
					{
						@Override
						public void onLoadData(ModulesMenu parent)
						{
							for (int i = 0; i < bibles.size(); i++)
							{
                                parent.add(bibles.get(i).module);
							}
						}
					});
			menuModules
					.setOnItemClickListener(new ModulesMenu.OnItemClickListener()
					{
						@Override
						public void onClick(ModulesMenu parent,
                                            ModulesMenu.ContextMenuData item, Module module,
                                            Object data)
						{
                            // Closes the current Bible before replacing it, then searches the
                            // study tab's current passage rather than the one the tab started
                            // with.
                            Bible.close(bible);
                            setBible(new Bible(module));

                            search(studyTab.getPassageSelector().getPassage(), false);
						}
					});
		}
	}

    @Override
    protected void iniContent() {
        super.iniContent();

        // no custom touch handling on the content view
        wvContent.setOnTouchListener(null);
    }

	public void setSearching(boolean value)
	{
		// Updates the base indicator and the tab's searching state together.
		super.setSearching(value);

		setTabSearching(value);
	}
}
