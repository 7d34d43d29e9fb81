/*
 * Base for the optional exegetical study sub-tabs. It binds each one to the text sub-tab, resizes
 * the study window when shown, removes its passage and book listeners on close and clears its
 * opened setting through the window.
 */
package bible.lexicon.ui;

import android.view.View;

import bible.lexicon.tabshandler.TabBase;

public class ExegeticalStudyTabBase extends TabBase {
	private String openedSettingName;

	protected ExegeticalStudyTextTab studyTab;
	private ExegeticalStudyTextTab.OnPassageChangeListener onPassageChangeListener;
	private ExegeticalStudyTextTab.OnSelectedBookChangeListener onSelectedBookChangeListener;

	/**
	 * Animation stays off until the tab has been added; onTabAdded switches it on.
	 */
	public ExegeticalStudyTabBase(ExegeticalStudyTextTab studyTab, int id)
	{
		super(studyTab.getContext(), id);
		this.studyTab = studyTab;
		isAnimation = false;
	}

	@Override
	public void hide(boolean hiddenContentMode) {
		if (hiddenContentMode) {
			super.hide(hiddenContentMode);
			return;
		}

		// Outside hidden content mode the tab is hidden immediately.
		content.setVisibility(View.GONE);
	}

	@Override
	public void onShow() {
		super.onShow();
		studyTab.getExegeticalStudyTab().resize(0);
	}

	@Override
	public void onClose() {
		super.onClose();

		if (onSelectedBookChangeListener!=null) studyTab.removeOnSelectedBookChangeListener(onSelectedBookChangeListener);
		if (onPassageChangeListener!=null) studyTab.removeOnPassageChangeListener(onPassageChangeListener);

		// Skipped while the content reports isCloseTabs, so a bulk close through the content
		// leaves the opened flag set.
		if (!studyTab.getExegeticalStudyTab().getNDLContent().isCloseTabs())
			studyTab.getExegeticalStudyTab().closeSubTab(this, openedSettingName);
	}

	@Override
	public void onTabAdded()
	{
		super.onTabAdded();
		isAnimation = true;
	}

	/**
	 * Only the last listener passed in is remembered, and that is the one removed in onClose.
	 */
	protected void addPassageListener(ExegeticalStudyTextTab.OnPassageChangeListener onPassageChangeListener)
	{
		this.onPassageChangeListener = onPassageChangeListener;
		studyTab.addOnPassageChangeListener(onPassageChangeListener);
	}

	protected void addSelectedBookListener(ExegeticalStudyTextTab.OnSelectedBookChangeListener onSelectedBookChangeListener)
	{
		this.onSelectedBookChangeListener = onSelectedBookChangeListener;
		studyTab.addOnSelectedBookChangeListener(onSelectedBookChangeListener);
	}

	public void setOpenedSettingName(String sett)
	{
		openedSettingName = sett;
	}
}
