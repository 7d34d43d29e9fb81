/*
 * Base for the content of one tab: it inflates the given layout into a content view and holds the
 * tab's slot and owning TabsHandler, both set by TabsHandler.add. Selecting and closing go through
 * the handler, which calls back show, hide and the empty on... hooks here. Showing and hiding
 * either run a fade animation, whose listeners change visibility and fire the hooks, or change
 * visibility at once when isAnimation is off. The tab also tracks its running AsyncTasks so
 * closing can cancel them, and a debounced timer resizes the progress view in its strip tab.
 */
package bible.lexicon.tabshandler;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Book;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.TimerTaskParams;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;

public class TabBase {

	/**
	 * Set by TabsHandler.add, not by the constructor; select, close and the title methods
	 * dereference these, so the tab must be added before they are called.
	 */
	public TabsHandler tabsHandler;
	public TabsHandler.DataTabsHandler data;

	protected Context context;
	public LayoutInflater inflater;
	protected View content;
	protected Config config;
	/**
	 * Computed once at construction; the text size helpers reuse this value rather than reading it
	 * again.
	 */
	protected int fontSizeOffset;

	/**
	 * Makes close() tear the tab down only once; nothing resets it.
	 */
	private boolean isClosing;
	private Animation animIn;
	private Animation animOut;
	/**
	 * Each is false while its fade runs; the animation listeners set and clear these and animLink.
	 */
	private boolean animInDone;
	private boolean animOutDone;
	private boolean animLink;

	protected boolean isRemember;
	protected boolean isAnimation;
	/**
	 * AsyncTasks registered through addTask; stopTasks cancels all of them when the tab closes.
	 */
	private final ArrayList<AsyncTask> tasks;

	/**
	 * Pending debounce timer for changeTabViewSize; null when nothing is scheduled.
	 */
	private Timer timerTabWidth;

	/**
	 * DataRememberTabSave
	 */
	public static class DataRememberTabSave {
		public int moduleType = -1;
		public String moduleIdentifier = null;
		public String phrase = null;
		public String passage = null;
		public String extra = null;
		public String history = null;
	}

	/**
	 * DataRememberTabLoad
	 */
	public static class DataRememberTabLoad {
		public int moduleType = -1;
		public String moduleIdentifier = null;
		public String phrase = null;
		public String extra = null;
		public String history = null;
		/**
		 * Unlike the save form, which keeps the passage as a string, the load form carries it
		 * already parsed, along with the module object.
		 */
		public Book.BookPassage[] parsedPassages = null;
		public bible.lexicon.modules.Module module = null;
	}

	/**
	 * TabBase constructor
	 * 
	 * @param context
	 * @param idLayout
	 */
	public TabBase(Context context, int idLayout) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		isClosing = false;

		isRemember = true;
		isAnimation = true;
		tasks = new ArrayList<AsyncTask>();
		timerTabWidth = null;

		// Inflated without a parent; TabsHandler.add attaches it to its content container.
		content = inflater.inflate(idLayout, null);
		// Taken from the activity's static instance, which must already exist when any tab is
		// constructed.
		config = MainActivity.hThis.config;

		// Runs after inflation because it looks up views inside content.
		iniBackgroundColor();
		fontSizeOffset = Utils.getFontsizeOffset(this);

		// Both fades count as finished until one starts.
		animInDone = true;
		animOutDone = true;
		animLink = false;
		iniAnimations();
	}

	/**
	 * select
	 */
	public void select() {
		// Goes through the handler so the previous tab is hidden and this one shown before the
		// onSelect hook runs.
		tabsHandler.select(data);
		onSelect();
	}

	/**
	 * show
	 */
	public void show() {
		// With animation, animIn's start listener makes the view visible and calls onShow, and its
		// end listener calls onShowed; without animation onShow runs at once and onShowed is not
		// called.
		if(isAnimation){
			content.startAnimation(animIn);
		}else{
			content.setVisibility(View.VISIBLE);
			onShow();
		}
	}

	/**
	 * hide
	 * @param hide
	 */
	public void hide(boolean hide) {
		// Only acts when hide is true; TabsHandler passes its hiddencontentmode here, so with that
		// mode off the previous content stays visible.
		if(hide){
			if(isAnimation){
				content.startAnimation(animOut);
			}else{
				content.setVisibility(View.GONE);
				onHide();
			}
		}
	}

	/**
	 * close
	 */
	public void close() {
		// The flag turns repeated calls into no-ops, and setting closeable before calling the
		// handler lets its close, which ignores slots that are not closeable, remove even a tab
		// added as non-closeable.
		if(!isClosing){
			isClosing = true;
			data.closeable = true;
			stopTasks();
			content.setVisibility(View.GONE);
			tabsHandler.close(data);
			onClose();
		}
	}

	/**
	 * onSelect
	 */
	public void onSelect() {
	}

	/**
	 * onShow
	 */
	public void onShow() {
	}

	/**
	 * onShowed
	 */
	public void onShowed() {
	}

	/**
	 * onHide
	 */
	public void onHide() {
	}

	/**
	 * onClose
	 */
	public void onClose() {
	}

	/**
	 * onTabAdded
	 */
	public void onTabAdded() {
	}

	/**
	 * iniAnimations
	 */
	private void iniAnimations() {
		// Fade in over 300 ms; the start listener makes the view visible so the fade can be seen.
		animIn = new AlphaAnimation(0.0f, 1.0f);
		animIn.setDuration(300);
		animIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				content.setVisibility(View.VISIBLE);
				animInDone = false;
				onShow();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animInDone = true;
				animLink = false;
				onShowed();
			}
		});

		// Fade out over 350 ms; the view is set GONE only in the end listener, so it stays visible
		// while fading.
		animOut = new AlphaAnimation(1.0f, 0.0f);
		animOut.setDuration(350);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animOutDone = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				content.setVisibility(View.GONE);
				animOutDone = true;
				animLink = false;
				onHide();
			}
		});
	}

	/**
	 * setTabTitle
	 * @param title
	 */
	public void setTabTitle(String title) {
		// Only acts when the slot has a strip view, which it has only if it was added in tabbed
		// mode; otherwise data.title is left as it was.
		if (data.tab != null) {
			data.title = title;
			TextView viewTitle = (TextView) data.tab.findViewById(R.id.tabviewTitle);
			viewTitle.setText(data.title);

			if (data.tf != null) {
				viewTitle.setTypeface(data.tf);
			}
		}
	}

	/**
	 * getTabTitle
	 */
	public String getTabTitle() {
		return data.title;
	}

	/**
	 * setTabSubtitle
	 * @param subtitle
	 */
	public void setTabSubtitle(String subtitle) {
		if (data.tab != null) {
			data.subtitle = subtitle;
			// The subtitle is stored even when empty, but the text view and width change only for
			// a non-empty one, so an empty subtitle leaves the previous text on screen.
			if (data.subtitle != null && data.subtitle.length() > 0) {
				((TextView) data.tab.findViewById(R.id.tabviewSubtitle)).setText(subtitle);
				changeTabViewSize();
			}
		}
	}

	/**
	 * appendTabSubtitle
	 * @param subtitle
	 * @param separator
	 */
	public void appendTabSubtitle(String subtitle, String separator) {
		// With subtitle "Gen 1" and the default separator, appending "Gen 2" sets "Gen 1, Gen 2".
		setTabSubtitle(data.subtitle + separator + subtitle);
	}

	/**
	 * appendTabSubtitle
	 * @param subtitle
	 */
	public void appendTabSubtitle(String subtitle) {
		appendTabSubtitle(subtitle, ", ");
	}

	/**
	 * setTabSearching
	 * @param isSearching
	 */
	public void setTabSearching(boolean isSearching) {
		// Shows or hides the progress view in the strip tab, then stretches it to the tab width.
		if (data != null && data.tab != null) {
			data.tab.findViewById(R.id.tabviewProgress).setVisibility(isSearching ? View.VISIBLE : View.GONE);
			changeTabViewSize();
		}
	}

	/**
	 * changeTabViewSize
	 */
	private void changeTabViewSize() {
		// Debounce: each call cancels the pending timer and schedules a new one 30 ms out, so a
		// burst of calls ends in a single resize.
		try {
			if (timerTabWidth != null) {
				timerTabWidth.cancel();
				timerTabWidth = null;
			}

			timerTabWidth = new Timer();
			// The task cancels its own timer on its first run, so the 1 ms period never repeats;
			// the view change is posted to the UI thread because Timer runs tasks on its own
			// thread.
			timerTabWidth.schedule(new TimerTaskParams() {
				public void run() {
					if (timerTabWidth != null) {
						timerTabWidth.cancel();
						timerTabWidth = null;
					}

					MainActivity.hThis.runOnUiThread(new RunnableParams() {
						public void run() {
							// Width is copied from the tab view at run time, so the progress view
							// spans the whole tab as laid out then.
							final View viewProgress = data.tab.findViewById(R.id.tabviewProgress);
							viewProgress.getLayoutParams().width = data.tab.getWidth();
							viewProgress.requestLayout();
						}
					});
				}
			}, 30, 1);

		} catch (Exception ex) {
			Debug.exception(this, ex, false, null, false);
		}
	}

	/**
	 * iniBackgroundColor
	 */
	protected void iniBackgroundColor() {
		// Apply the background
		if (content.findViewById(R.id.idNDLBrowserSearchBar) != null) {
			// A layout that has the search bar is taken to hold the advanced options view too.
			content.findViewById(R.id.idNDLBrowserSearchBar).setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
			content.findViewById(R.id.idNDLBrowserAdvancedOptions).setBackgroundResource(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg);
		}

		// Apply the background
		if (content.findViewById(R.id.idTabViewTabslayout) != null) {
			content.findViewById(R.id.idTabViewTabslayout).setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
		}

	}

	/**
	 * getLayoutInflater
	 * @return
	 */
	public LayoutInflater getLayoutInflater() {
		return inflater;
	}

	/**
	 * getContext
	 * @return
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * getContent
	 * @return
	 */
	public View getContent() {
		return content;
	}

	/**
	 * getConfig
	 * @return
	 */
	public Config getConfig() {
		return config;
	}

	/**
	 * setTextSizeWithOffset
	 * @param view
	 * @param fontSize
	 */
	public void setTextSizeWithOffset(View view, float fontSize) {
		Utils.setTextSizeWithOffset(view, fontSize, fontSizeOffset);
	}

	/**
	 * setTextSize
	 * @param view
	 * @param fontSize
	 */
	public void setTextSize(View view, float fontSize) {
		Utils.setTextSize(view, fontSize);
	}

	/**
	 * getTextSizeWithOffset
	 * @param fontSize
	 */
	public float getTextSizeWithOffset(float fontSize) {
		return Utils.getTextSizeWithOffset(fontSize, fontSizeOffset);
	}

	/**
	 * getRemember
	 * @return
	 */
	public boolean getRemember() {
		return isRemember;
	}

	/**
	 * getRememberTabData
	 * @return
	 */
	public DataRememberTabSave getRememberTabData() {
		// Returns null in this class; a subclass can override it to supply the state in
		// DataRememberTabSave.
		return null;
	}

	/**
	 * isTasksEmpty
	 * @return
	 */
	public boolean isTasksEmpty() {
		return tasks.isEmpty();
	}

	/**
	 * addTask
	 * @param task
	 */
	public void addTask(AsyncTask task) {
		tasks.add(task);
	}

	/**
	 * removeTask
	 * @param task
	 */
	public void removeTask(AsyncTask task) {
		tasks.remove(task);
	}

	/**
	 * stopTask
	 * @param task
	 */
	public void stopTask(AsyncTask task) {
		// Cancels with interruption allowed and drops the task from the list.
		task.cancel(true);
		tasks.remove(task);
	}

	/**
	 * stopTasks
	 */
	public void stopTasks() {
		// Each task is cancelled with interruption allowed; the list is cleared only after the
		// loop, so indices stay valid while it runs.
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).cancel(true);
		}
		tasks.clear();
	}

}
