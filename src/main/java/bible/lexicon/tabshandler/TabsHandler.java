/*
 * Manages a strip of tab views and a container of their content views, keeping one DataTabsHandler
 * slot per tab. Slots sit in data in the order they were added and in orders in the order they
 * were last selected, so closing a tab falls back to the one selected most recently. select hides
 * the previous slot's content and shows the new one through TabBase, and at most the selected tab
 * shows its close button. Adding, closing and the long-press tab list dialog all funnel into
 * select and close, and listeners hear about add-button taps, added tabs and count changes.
 */
package bible.lexicon.tabshandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

public class TabsHandler {
	public  interface  OnAddClickListener  {
		public void onClick(TabsHandler tabsHandler);
	}
	/**
	 * Called near the end of add, after the new slot is selected and before the content's
	 * onTabAdded hook.
	 */
	public interface OnTabAddListener {
		public void onAdd(TabsHandler tabsHandler, DataTabsHandler data);
	}
	public interface OnTabsCountChangeListener {
		public void onCountChange(TabsHandler tabsHandler);
	}

	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * Slots in the order they were added; the tab list dialog, getData(int) and getLastTab use
	 * this order.
	 */
	private final ArrayList<DataTabsHandler> data;
	/**
	 * Slot whose content is shown; null before the first add and after the last tab is closed.
	 */
	private DataTabsHandler selected;

	private final View parent;
	private final HorizontalScrollView tabsScroll;
	private final ViewGroup tabs;
	/**
	 * Not final because setHiddenContentMode switches it between two containers in the parent
	 * view.
	 */
	private ViewGroup content;

	/**
	 * Slots in the order they were last selected, most recent last; select moves a slot to the end
	 * and close picks the last one.
	 */
	private final LinkedList<DataTabsHandler> orders;
	
	/**
	 * When false, add builds no strip view and slot.tab stays null.
	 */
	private boolean tabbedmode;
	/**
	 * When true, selecting a tab hides the previous tab's content; also picks the container, see
	 * setHiddenContentMode.
	 */
	private boolean hiddencontentmode;

	private OnAddClickListener onAddClickListener;
	private OnTabAddListener onTabAddListener;
	private OnTabsCountChangeListener onTabsCountChangeListener;

	/**
	 * Kept as a field so the list's item listener, created before the dialog, can dismiss it.
	 */
	private AlertDialog dlgTablist;

	/**
	 * DataTabsHandler
	 */
	public class DataTabsHandler {
		public String id;
		public String title;
		public String subtitle;
		public Typeface tf;
		/**
		 * Whether close acts on the slot at all and whether its close button may be shown when
		 * selected.
		 */
		public boolean closeable;
		/**
		 * When false the close button is never shown, even for a closeable slot.
		 */
		public boolean bCloseButton;
		/**
		 * Strip view; null when the slot was added with tabbed mode off.
		 */
		public View tab;
		public TabBase content;
		public ImageView btClose;
		public ImageView ivThumb;
		public TextView tvTitle;

		public DataTabsHandler() {
			closeable = true;
			bCloseButton = true;
		}
	}

	/**
	 * TabsHandler constructor
	 * 
	 * @param context
	 * @param view
	 */
	public TabsHandler(Context context, View view) {
		this.context = context;
		this.parent = view;

		data = new ArrayList<DataTabsHandler>();
		selected = null;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tabsScroll = (HorizontalScrollView) view.findViewById(R.id.idTabViewTabsScroll);
		tabs = (ViewGroup) view.findViewById(R.id.idTabViewTabs);
		content = (ViewGroup) view.findViewById(R.id.idTabViewContent);

		orders = new LinkedList<DataTabsHandler>();

		this.tabbedmode = true;
		this.hiddencontentmode = true;

		this.onAddClickListener = null;
		this.onTabAddListener = null;
		this.onTabsCountChangeListener = null;

		iniLayout();
	}

	/**
	 * iniLayout
	 */
	private void iniLayout() {
		// Setup the tab button
		final ImageView ibTabAdd = (ImageView) parent.findViewById(R.id.idTabViewTabsAdd);
		// The add button may be absent from the parent layout; a tap calls the add listener and a
		// long press opens the tab list.
		if (ibTabAdd != null) {
			ibTabAdd.setImageBitmap(bible.lexicon.modules.Module.getModuleIcon(R.drawable.ic_action_library));
			ibTabAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onAddClickListener != null) {
						onAddClickListener.onClick(TabsHandler.this);
					}
 				}
			});

			ibTabAdd.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					displayTabList();
					return true;
				}
			});

		}
	}

	/**
	 * add
	 * 
	 * @param id
	 * @param title
	 * @param bitmap
	 * @param content
	 * @param tf
	 * @param closeable
	 * @param bCloseButton
	 * @return
	 */
	public DataTabsHandler add(String id, String title, Bitmap bitmap, TabBase content, Typeface tf, boolean closeable, boolean bCloseButton) {
		DataTabsHandler slot = new DataTabsHandler();

		slot.content = content;
		// The content is linked to its slot and to this handler before anything below calls into
		// it, because select, show and setTabTitle read these links.
		slot.content.data = slot;
		slot.content.tabsHandler = this;

		slot.id = id;
		slot.title = title;
		slot.tf = tf;
		slot.closeable = closeable;
		slot.bCloseButton = bCloseButton;

		// Typed child views are cached on the slot so setCloseable can reach them without lookups.
		if (tabbedmode) {
			slot.tab = createTabView(slot);
			tabs.addView(slot.tab);

			slot.tvTitle = (TextView) slot.tab.findViewById(R.id.tabviewTitle);
			slot.btClose = (ImageView) slot.tab.findViewById(R.id.tabviewClose);
			
			slot.btClose.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_delete : R.drawable.ic_action_delete_in));
				
			slot.ivThumb = (ImageView) slot.tab.findViewById(R.id.tabviewThumb);
			slot.ivThumb.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
			if (bitmap != null) {
				slot.ivThumb.setImageBitmap(bitmap);
			}
			
			// Sets the new slot's button; select below sets it again and hides the previous tab's
			// button.
			setCloseable(slot, slot.closeable);
		} else {
			slot.tab = null;
		}

		// Content goes into whichever container setHiddenContentMode chose last.
		this.content.addView(slot.content.getContent());
		this.data.add(slot);
		this.orders.add(slot);

		// Hides the previous tab's content and shows this one's before any listener is told about
		// the new tab.
		select(slot);
		slot.content.setTabTitle(slot.title);
		
		Debug.log("TabsHandler", "Tab " + title + " added", true);

		if (this.onTabsCountChangeListener != null) {
			this.onTabsCountChangeListener.onCountChange(this);
		}

		// Posted so the scroll runs after the new tab is laid out and the strip's width includes
		// it.
		tabsScroll.post(new RunnableParams() {
			public void run() {
				tabsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});

		if (this.onTabAddListener != null) {
			this.onTabAddListener.onAdd(TabsHandler.this, slot);
		}

		// The content's own hook runs last, after both listeners.
		slot.content.onTabAdded();

		return slot;
	}

	/**
	 * add
	 * 
	 * @param id
	 * @param title
	 * @param content
	 * @return
	 */
	public DataTabsHandler add(String id, String title, TabBase content) {
		// These shorter overloads pass no id, thumbnail or typeface where not given, and default
		// to closeable with a close button.
		return add(id, title, null, content, null, true, true);
	}

	/**
	 * add
	 * 
	 * @param id
	 * @param title
	 * @param bitmap
	 * @param content
	 * @return
	 */
	public DataTabsHandler add(String id, String title, Bitmap bitmap, TabBase content) {
		return add(id, title, bitmap, content, null, true, true);
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param bitmap
	 * @param content
	 * @return
	 */
	public DataTabsHandler add(String title, Bitmap bitmap, TabBase content) {
		return add(null, title, bitmap, content, null, true, true);
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param content
	 * @param tf
	 * @return
	 */
	public DataTabsHandler add(String title, TabBase content, Typeface tf) {
		return add(null, title, null, content, tf, true, true);
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param content
	 * @return
	 */
	public DataTabsHandler add(String title, TabBase content) {
		return add(null, title, null, content, null, true, true);
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param content
	 * @param closeable
	 * @param bCloseButton
	 * @return
	 */
	public DataTabsHandler add(String title, TabBase content, boolean closeable, boolean bCloseButton) {
		return add(null, title, null, content, null, closeable, bCloseButton);
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param content
	 * @param closeable
	 * @param bCloseButton
	 * @param tf
	 * @return
	 */
	public DataTabsHandler add(String title, TabBase content, boolean closeable, boolean bCloseButton, Typeface tf) {
		return add(null, title, null, content, tf, closeable, bCloseButton);
	}

	/**
	 * addView
	 * 
	 * @param view
	 */
	public void addView(View view) {
		// Adds a view to the strip without a slot, so this class never counts, selects or closes
		// it.
		tabs.addView(view);
	}

	/**
	 * createTabView
	 * 
	 * @param slot
	 */
	private View createTabView(DataTabsHandler slot) {
		final View tabView = inflater.inflate(R.layout.activity_tabview_tab, null);

		((TextView)tabView.findViewById(R.id.tabviewTitle)).setTextColor(Utils.getTextColorOfMode(R.color.tabtext_color_night, R.color.tabtext_color));
		((TextView)tabView.findViewById(R.id.tabviewSubtitle)).setTextColor(Utils.getTextColorOfMode(R.color.tabtext_color_night, R.color.tabtext_color));

		
		// The slot rides in the tag so the tap listener reaches it without searching data.
		tabView.setTag(slot);
		// A tap goes through TabBase.select, so the content's onSelect hook runs after the
		// handler's select.
		tabView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((DataTabsHandler) v.getTag()).content.select();
			}
		});
		// Long presses on a tab are consumed and do nothing.
		tabView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		final View tabViewClose = tabView.findViewById(R.id.tabviewClose);
		// The tag holds the tab view; close(View) then finds the slot in data by identity.
		tabViewClose.setTag(tabView);
		tabViewClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close((View) v.getTag());
			}
		});
		// Starts visible; setCloseable in add and select decides its final state.
		tabViewClose.setVisibility(View.VISIBLE);

		return tabView;
	}

	/**
	 * select
	 * 
	 * @param slot
	 */
	public void select(DataTabsHandler slot) {
		// The previous tab is unmarked, loses its close button, and its content gets onHide and
		// then hide, which does nothing when hiddencontentmode is off.
		if (this.selected != null) {
			if (this.selected.tab != null) {
				this.selected.tab.setSelected(false);
				setCloseable(this.selected, false);
			}
			this.selected.content.onHide();
			this.selected.content.hide(hiddencontentmode);
		}

		// Keeps the most recently selected slot last in orders, which close relies on to choose
		// the next tab.
		orders.remove(slot);
		orders.add(slot);
		this.selected = slot;
 		
		if (this.selected != null) {
			if (this.selected.tab != null) {
				this.selected.tab.setSelected(true);
				if (this.selected.closeable) setCloseable(this.selected, true);
			}

			// Scrolls the strip to its right end only when the new selection is the last slot
			// added.
			DataTabsHandler lastSlot = data.size() > 0 ? data.get(data.size() - 1) : null;
			if (lastSlot != null) {
				if (this.selected == lastSlot) {
					tabsScroll.post(new RunnableParams() {
						public void run() {
							tabsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}

			// Also runs when slot was already selected, so reselecting hides and then shows the
			// same content.
			this.selected.content.show();
		}
	}

	/**
	 * select
	 * 
	 * @param content
	 */
	public void select(TabBase content) {
		// These lookups pass null on when nothing matches; getData(int) throws for an index out of
		// range.
		select(getData(content));
	}

	/**
	 * select
	 * 
	 * @param tabView
	 */
	public void select(View tabView) {
		select(getData(tabView));
	}

	/**
	 * select
	 * 
	 * @param index
	 */
	public void select(int index) {
		select(getData(index));
	}

	/**
	 * close
	 * 
	 * @param slot
	 * @param remove
	 */
	public void close(DataTabsHandler slot, boolean remove) {
		// Slots that are not closeable are ignored entirely, with no count change reported.
		if (slot.closeable) {
			// Tasks are stopped and the onClose hook runs before the views are taken out.
			slot.content.stopTasks();
			slot.content.onClose();
			content.removeView(slot.content.getContent());
			tabs.removeView(slot.tab);

			// With remove false, as closeTabs uses, the slot stays in both lists, so closeTabs'
			// iteration over data is not disturbed.
			if (remove) data.remove(slot);
			if (remove) orders.remove(slot);

			// Selects the most recently selected slot left in orders. If the closed tab was not
			// selected, that slot is the current one, which is hidden and shown again. With remove
			// false the lists still hold closed tabs, so none is selected.
			if (remove && data.size() > 0) {
				select(orders.getLast());
			} else {
				selected = null;
			}

			if (this.onTabsCountChangeListener != null) {
				this.onTabsCountChangeListener.onCountChange(this);
			}
		}
	}

	public void close(DataTabsHandler slot) {
		close(slot, true);
	}


	/**
	 * close
	 * 
	 * @param tabView
	 */
	public void close(View tabView) {
		close(getData(tabView), true);
	}

	/**
	 * close
	 * 
	 * @param content
	 */
	public void close(TabBase content) {
		close(getData(content), true);
	}


	/**
	 * closeTabs
	 */
	public void closeTabs() {
		// Each closeable slot is closed without removing it, which keeps the loop over data valid;
		// each such close also sets selected to null.
		try {
			for(DataTabsHandler d : data) {
				close(d, false);
			}
		} catch (Exception ex) {
			Debug.exception("TabsHandler" , ex, true);
		}
		// Lists are cleared even if a close threw, and the listener is told once more here, on top
		// of the call from each close.
		data.clear();
		orders.clear();

		if (this.onTabsCountChangeListener != null) {
			this.onTabsCountChangeListener.onCountChange(this);
		}
	}


	/**
	 * refreshTabContent
	 * 
	 * @param slot
	 * @param view
	 */
	public void refreshTabContent(DataTabsHandler slot, View view) {
		// Removes the given view from the content container and appends the slot's content view at
		// its end.
		content.removeView(view);
		content.addView(slot.content.getContent());
	}

	/**
	 * getData
	 * 
	 * @param content
	 * @return
	 */
	public DataTabsHandler getData(TabBase content) {
		for (DataTabsHandler slot : data) {
			// First slot whose content equals the argument; getData(View) below compares by
			// identity instead.
			if (slot.content.equals(content)) return slot;
		}
		return null;
	}

	/**
	 * getData
	 * 
	 * @param tabView
	 * @return
	 */
	public DataTabsHandler getData(View tabView) {
		for (DataTabsHandler slot : data) {
			if (tabView == slot.tab) return slot;
		}
		return null;
	}

	/**
	 * getData
	 * 
	 * @param id
	 * @return
	 */
	public DataTabsHandler getData(String id) {
		for (DataTabsHandler slot : data) {
			// Tabs added without an id have a null id
			if (slot.id != null && slot.id.equals(id)) return slot;
		}
		return null;
	}

	/**
	 * getData
	 * 
	 * @param index
	 * @return
	 */
	public DataTabsHandler getData(int index) {
		return data.get(index);
	}

	/**
	 * getByTitle
	 * 
	 * @param title
	 * @return
	 */
	public TabBase getByTitle(String title) {
		for (DataTabsHandler slot : data) {
			// First slot in adding order whose title equals the argument.
			if (slot.title.equals(title)) return slot.content;
		}
		return null;
	}
	/**
	 * getLastTab
	 * 
	 * @return
	 */
	public TabBase getLastTab() {
		// Last in adding order, not the most recently selected.
		return data.size() > 0 ? data.get(data.size() - 1).content : null;
	}
	
	/**
	 * getSelected
	 * 
	 * @return
	 */
	public DataTabsHandler getSelected() {
		return selected;
	}

	/**
	 * displayTabList
	 */
	public void displayTabList() {
		final String title = context.getString(R.string.tabviewTabManagerTitle);

		final AlertDialog.Builder dlgTablistBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
		dlgTablistBuilder.setNegativeButton(R.string.dialogBoxesCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		final ListView listView = (ListView) inflater.inflate(R.layout.activity_tabview_tablist, null);
		listView.setFastScrollEnabled(true);
		// The adapter wraps data itself, so rows show the live slots in adding order and a row
		// position indexes data directly.
		listView.setAdapter(new TablistAdapter(data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(data.get(position));
				dlgTablist.dismiss();
			}
		});

		dlgTablistBuilder.setView(listView);
		dlgTablistBuilder.setTitle(title);

		dlgTablist = dlgTablistBuilder.create();
		// Shown only while the activity is not finishing; a failure to show is logged.
		try {
			if(!MainActivity.hThis.isFinishing())
				dlgTablist.show();
		} catch (Exception ex) {
			Debug.exception(this, ex, true);
		}
	}

	/**
	 * getCount
	 * 
	 * @return
	 */
	public int getCount() {
		return data.size();
	}

	/**
	 * setTabbedMode
	 * 
	 * @param tabbedmode
	 */
	public void setTabbedMode(boolean tabbedmode) {
		// Read only by add, so it affects tabs added afterwards.
		this.tabbedmode = tabbedmode;
	}

	/**
	 * setHiddenContentMode
	 * 
	 * @param hiddencontentmode
	 */
	public void setHiddenContentMode(boolean hiddencontentmode) {
		this.hiddencontentmode = hiddencontentmode;

		// Only later adds and refreshTabContent use the new container; content views already added
		// stay where they are.
		if (hiddencontentmode) {
			this.content = (ViewGroup) parent.findViewById(R.id.idTabViewContent);
		} else {
			this.content = (ViewGroup) parent.findViewById(R.id.idTabViewContentLinear);
		}
	}

	/**
	 * getHiddenContentMode
	 * 
	 * @return
	 */
	public boolean getHiddenContentMode() {
		return this.hiddencontentmode;
	}

	/**
	 * setCloseable
	 * 
	 * @param slot
	 * @param closeable
	 */
	public void setCloseable(DataTabsHandler slot, boolean closeable) {
		// Uses tvTitle and btClose, which only slots with a strip view have; closeable with
		// bCloseButton shows the button and sets the title's right padding from px2dp(3f), while
		// closeable without bCloseButton changes nothing.
		if (closeable) {
			if (slot.bCloseButton) {
				slot.tvTitle.setPadding(slot.tvTitle.getPaddingLeft(), slot.tvTitle.getPaddingTop(), (int) Utils.px2dp(3f), slot.tvTitle.getPaddingBottom());
				slot.btClose.setVisibility(View.VISIBLE);
			}
		} else {
			// Not closeable: the button is hidden and a larger right padding, from px2dp(6f),
			// takes its place.
			slot.tvTitle.setPadding(slot.tvTitle.getPaddingLeft(), slot.tvTitle.getPaddingTop(), (int) Utils.px2dp(6f), slot.tvTitle.getPaddingBottom());
			slot.btClose.setVisibility(View.GONE);
		}
	}

	/**
	 * setOnAddClickListener
	 * 
	 * @param l
	 */
	public void setOnAddClickListener(OnAddClickListener l) {
		this.onAddClickListener = l;
	}

	/**
	 * setOnTabAddListener
	 * 
	 * @param l
	 */
	public void setOnTabAddListener(OnTabAddListener l) {
		this.onTabAddListener = l;
	}

	/**
	 * setOnTabsCountChangeListener
	 * 
	 * @param l
	 */
	public void setOnTabsCountChangeListener(OnTabsCountChangeListener l) {
		this.onTabsCountChangeListener = l;
	}

	/**
	 * TablistAdapter
	 */
	private class TablistAdapter extends ArrayAdapter<DataTabsHandler> {
		private final ArrayList<DataTabsHandler> items;

		public TablistAdapter(ArrayList<DataTabsHandler> items) {
			// The handler passes its own data list here, so the rows follow that list as it
			// changes.
			super(MainActivity.hThis, R.layout.activity_tabview_tablist, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled convertView keeps its old contents, so every field below is set again on
			// each call.
			if (view == null) {
				view = inflater.inflate(R.layout.activity_tabview_tablist_item, null);
			}

			DataTabsHandler data = items.get(position);

			// Row text is the title, then " - " and the subtitle when one is set, as in "Genesis -
			// 1:1".
			if (data != null) {
				((TextView) view.findViewById(R.id.idTabsviewTablistItemTitle)).setText(data.title + (data.subtitle != null ? " - " + data.subtitle : ""));
				
				final ImageView deleteButton = (ImageView)view.findViewById(R.id.idTabsviewTablistItemDelete);
				if (deleteButton != null) {
					deleteButton.setImageDrawable(context.getResources().getDrawable( Config.isNightMode ? R.drawable.ic_action_delete : R.drawable.ic_action_delete_in));
					
					// The item position is kept in the view's tag; the id stays, so a recycled
					// row is found and re-bound
					deleteButton.setTag(position);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Looks up the item by the position stored in the tag, then closes
							// its slot, which has no tab view while tabbed mode was off. items is
							// data itself, so the list is refreshed afterwards.
							DataTabsHandler data = items.get((Integer) v.getTag());

							close(data);

							notifyDataSetChanged();
						}
					});
				}

			}
			return view;
		}

		public DataTabsHandler getItem(int position) {
			return items.get(position);
		}
	}

}
