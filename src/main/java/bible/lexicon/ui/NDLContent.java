/*
 * Builds the toolbar and tab area of the content pane inside an NDLWindow. The constructor creates
 * a TabsHandler on the pane's view, finds the toolbar buttons and wires them to window actions
 * (fullscreen, share, layout rotation, browser toggle) and to an overflow ContextMenu. Callers
 * then add tabs, extra toolbar views and overflow items, and receive overflow clicks through
 * OnMoreItemListener. The pane shares the window's space with the window's ndlBrowser through
 * layout weights, which show, hide and setWeight adjust together.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

public class NDLContent {
  private NDLWindow window;
  private ImageView btFullscreen;
  private ImageView btRotation;
  private ImageView btMore;
  private ImageView btShare;
  private ImageView btBrowserToggler;
  private View vTabBar;
  public View content;
  private boolean bMenuFirstDisplay;
  private TabsHandler tabs;  
  private Context context;
  private LinearLayout lvToolbar;
  private ContextMenu menu;
  private OnMoreItemListener onMoreItemListener;
  private boolean bCloseTabs;

  /**
   * Order matters: tabs is created on the same content view first, then bindLayout must find the
   * views before iniLayout sets icons and listeners on them.
   */
  public NDLContent(final NDLWindow window, View content, Context context) {
    this.window = window;
    this.content = content;
    this.context = context;
    bMenuFirstDisplay = true;
    bCloseTabs = false;
    tabs = new TabsHandler(context, this.content);
    bindLayout();
    iniLayout();
  }

  private void bindLayout() {
    vTabBar = content.findViewById(R.id.idTabViewTabslayout);
    lvToolbar = (LinearLayout)content.findViewById(R.id.idNDLContentTabsListToolbar);
    btFullscreen = (ImageView) content.findViewById(R.id.idNDLContentTabsListToolbarFullscreen);
    btShare = (ImageView) content.findViewById(R.id.idNDLContentTabsListToolbarShare);
    btRotation = (ImageView) content.findViewById(R.id.idNDLContentTabsListToolbarBrowserRotation);
    btBrowserToggler = (ImageView) content.findViewById(R.id.idNDLContentTabsListToolbarBrowserToggler);
    btMore = (ImageView) content.findViewById(R.id.idNDLContentTabsListToolbarMore);
  }

  private void iniLayout() {
    // Icons follow Config.isNightMode only when they are set: the plain drawable is used in night
    // mode and the "_in" variant otherwise.
    btFullscreen.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_fullscreen : R.drawable.ic_action_fullscreen_in));
    btFullscreen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.toggleFullscreen();
      }
    });

    btShare.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_share : R.drawable.ic_action_share_in));
    btShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        share();
      }
    });

    btRotation.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_layoutrotation : R.drawable.ic_action_layoutrotation_in));
    // Any running search is cancelled first, then the layout flag is flipped before refreshLayout,
    // so the refresh inflates the other layout.
    btRotation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        window.cancelSearch();
        window.toggleLayout();
        window.refreshLayout();
      }
    });

    // The starting icon is the same one setBrowserToggler picks for an open browser.
    btBrowserToggler.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_browser_off : R.drawable.ic_action_browser_off_in));
    btBrowserToggler.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        window.ndlBrowser.toggle();
      }
    });

    iniMore();
  }

  /**
   * The menu is built here and the button starts hidden, so the button appears only once
   * addMoreItem adds the first entry.
   */
  public void iniMore() {
    btMore.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_more : R.drawable.ic_action_more_in));
    btMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(bMenuFirstDisplay) {
          bMenuFirstDisplay = false;
        }
        // Shows a short toast instead of an empty menu.
        if(menu.hasItems()) {
          menu.show();
        }
        else {
          Toast.makeText(context, context.getString(R.string.ndlContentNoMoreItems), Toast.LENGTH_SHORT).show();
        }
      }
    });
    menu = new ContextMenu(MainActivity.hThis);
    menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
      @Override
      public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData data, Object object) {
        // Menu id 10999 is handled here by toggling fullscreen and is never forwarded to
        // onMoreItemListener; other ids are dropped when no listener is set.
        if(id == 10999)
          Utils.toggleFullscreen();
        else if(onMoreItemListener != null)
          onMoreItemListener.onMoreItemClick(menu, id, data, object);
      }
    });
    btMore.setVisibility(View.GONE);
  }

  public TabsHandler.DataTabsHandler add(String title, TabBase content) {
    return add(title, content, true, true, null);
  }

  public TabsHandler.DataTabsHandler add(String title, TabBase content, Typeface typeface) {
    return add(title, content, true, true, typeface);
  }

  public TabsHandler.DataTabsHandler add(String title, TabBase content, boolean isCloseable, boolean isSelectAfterAdd) {
    return add(title, content, isCloseable, isSelectAfterAdd, null);
  }

  public TabsHandler.DataTabsHandler add(String title, TabBase content, boolean isCloseable, boolean isSelectAfterAdd, Typeface typeface) {
    return tabs.add(title, content, isCloseable, isSelectAfterAdd, typeface);
  }

  public void close(TabBase content) {
    tabs.close(content);
  }

  public void closeTabs() {
    // bCloseTabs is true only while this loop runs, and isCloseTabs reports it to any code reached
    // from each tab's close. Each tab closes through its own content.close() rather than through
    // tabs.close.
    bCloseTabs = true;
    // Backwards, as each close removes its tab.
    for(int i = tabs.getCount() - 1; i >= 0; i--) {
      tabs.getData(i).content.close();
    }
    bCloseTabs = false;
  }

  public boolean isCloseTabs() {
    return bCloseTabs;
  }

  private void share() {
    new ShareContext(context, Utils.takeScreenshot(window.getContent()));
  }

  public void addToolItem(View item) {
    // Index 0 puts the view before the toolbar's existing buttons; addToolItemLast appends after
    // them.
    lvToolbar.addView(item, 0);
  }

  public void addToolItemLast(View item) {
    lvToolbar.addView(item);
  }

  public ContextMenu.ContextMenuData addMoreItem(int id, String title, Object value, boolean isHasData, boolean isChecked, String image) {
    // The check runs before the add, so only the first item makes the button visible.
    if(!menu.hasItems()) {
      btMore.setVisibility(View.VISIBLE);
    }
    return menu.add(id, title, value, isHasData, isChecked, null, image);  
  }

  public ContextMenu.ContextMenuData addMoreItem(int id, String title, Object value) {
    return addMoreItem(id, title, value, false, false, null);  
  }

  public TabsHandler getTabs() {
    return tabs;
  }

  public View getContent() {
    return content;
  }

  public void setOnMoreItemListener(OnMoreItemListener onMoreItemListener) {
    this.onMoreItemListener = onMoreItemListener;
  }

  public void hide() {
    // With the pane gone, the browser gets weight 1.0 to fill the space, and its resizer is hidden
    // since there is nothing to resize against.
    content.setVisibility(View.GONE);
    window.ndlBrowser.setResizerVisibility(false);
    window.ndlBrowser.setWeight(1.0f);
  }

  public void show() {
    content.setVisibility(View.VISIBLE);
    window.ndlBrowser.setResizerVisibility(true);
    // Uses the saved browser share (0.4 by default) adjusted by getResizeWeight, and the pane
    // takes the rest; e.g. 0.4 becomes about 0.425 on a 1080-pixel-wide display, leaving the pane
    // about 0.575.
    float weight = window.getResizeWeight(window.getConfig().getSetting("settNDLBrowserWeight", 0.4f));
    window.ndlBrowser.setWeight(weight);
    window.ndlContent.setWeight(1.0f - weight);
  }

  public void enableBrowserToggler(boolean isEnable) {
    // Also shows or hides the window's browser itself, not only the button.
    if(isEnable) {
      btBrowserToggler.setVisibility(View.VISIBLE);
      window.ndlBrowser.show();
    }
    else {
      btBrowserToggler.setVisibility(View.GONE);
      window.ndlBrowser.hide();
    }
  }

  public void enableRotationToggler(boolean isEnable) {
    btRotation.setVisibility(isEnable ? View.VISIBLE : View.GONE);
  }

  public void setTabBarVisibility(boolean isVisible) {
    vTabBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }
  
  public void toggleTabBarVisibility() {
    // Anything other than GONE, including INVISIBLE, becomes GONE.
    vTabBar.setVisibility(vTabBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
  }

  public void setWeight(float weight) {
    ((LinearLayout.LayoutParams)content.getLayoutParams()).weight = weight;
    content.requestLayout();
  }

  public void setBrowserToggler(boolean isOpen) {
    // An open browser shows the "off" icon and a closed one the "on" icon, each with its
    // night-mode variant.
    btBrowserToggler.setImageDrawable(context.getResources().getDrawable(isOpen ? (Config.isNightMode ? R.drawable.ic_action_browser_off : R.drawable.ic_action_browser_off_in) : (Config.isNightMode ? R.drawable.ic_action_browser_on : R.drawable.ic_action_browser_on_in)));
  }

  /**
   * Receives overflow-menu clicks other than id 10999, with the menu, item id, item data and value
   * passed through unchanged.
   */
  public interface OnMoreItemListener {
    void onMoreItemClick(ContextMenu contextMenu, int id, ContextMenu.ContextMenuData menuData, Object value);
  }
}
