/*
 * Runs a tab that pairs a search browser (NDLBrowser) with a content pane (NDLContent), stacked or
 * side by side according to a saved layout setting. The two panes split the tab by LinearLayout
 * weights. These come from a saved browser share plus a correction from getResizeWeight, and are
 * reapplied on tab add, on orientation change and during seek bar drags. search hands a phrase and
 * paging values to an NDLBrowserSearchTask, which fills the browser's list and reports counts when
 * done, and only one search may run at a time. refreshLayout swaps to the other layout and
 * rebuilds both panes.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Book;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

public class NDLWindow extends TabBase {
  protected static String SETT_LAYOUT = "settPreferredLayout";
  protected NDLContent ndlContent;
  protected NDLBrowser ndlBrowser;
  private NDLBrowserSearchTask task;
  private boolean isAllowEmptyPhrase;
  private boolean isInitialized;

  private boolean isLandscape;
  private SeekBar btResizer;

  private float resizerWidth;

  public NDLWindow(Context context) {
    // getDefaultLayout is static because the super constructor needs the layout before any field
    // of this object is set; it reads the same setting as isLandscape.
    super(context, getDefaultLayout());
    isLandscape = config.getSetting(SETT_LAYOUT, "landscape").equals("landscape");
    isAllowEmptyPhrase = false;
    isInitialized = false;
    // Works out to 43 divided by the display width in pixels, e.g. 1080 pixels gives about 0.0398.
    resizerWidth = (43.f / ((MainActivity.hThis.getWindowManager().getDefaultDisplay().getWidth() / 100.f))) / 100.f;

    bindLayout();
    iniLayout();
  }

  public void onTabAdded() {
    super.onTabAdded();
    // The browser gets the adjusted saved share only when it is visible; otherwise the content
    // pane takes the whole weight.
    float weight = getResizeWeight(config.getSetting("settNDLBrowserWeight", 0.4f));
    if(!ndlBrowser.isHidden()) {
      ndlBrowser.setWeight(weight);
      ndlContent.setWeight(1.0f - weight);
    }
    else {
      ndlContent.setWeight(1.0f);    
    }
    // Turns true only after the first weights are applied.
    isInitialized = true;
  }

  public void onClose() {
    if(task != null)
     task.cancel(true); 
    super.onClose();
  }

  private void bindLayout() {
    btResizer = (SeekBar) content.findViewById(R.id.idNDLBrowserResizer); 
  }

  public void iniLayout() {
    // The listener is registered under the current content view, which refreshLayout removes
    // before inflating a new one. Each orientation change recomputes resizerWidth because the
    // display width changes.
    MainActivity.hThis.orientationDetector.add("NDLWindow", getContent(), () -> {
      resizerWidth = (43.f / ((MainActivity.hThis.getWindowManager().getDefaultDisplay().getWidth() / 100.f))) / 100.f;
      float weight = getResizeWeight(config.getSetting("settNDLBrowserWeight", 0.4f));
      if(!ndlBrowser.isHidden()) {
        ndlBrowser.setWeight(weight);
        ndlContent.setWeight(1.0f - weight);
      }
      else {
        ndlContent.setWeight(1.0f);
      }
    });
    // Both panes are created anew on every call, replacing the previous instances, and each keeps
    // a reference to this window.
    ndlBrowser = new NDLBrowser(this, content.findViewById(R.id.idNDLBrowser), context);
    ndlContent = new NDLContent(this, content.findViewById(R.id.idNDLContent), context);

    if(btResizer != null) {
      btResizer.setMax(100);
      // The seek bar holds the raw share as progress 0 to 100; getResizeWeight is applied on every
      // read and its result is never saved.
      final float resizerWeight = config.getSetting("settNDLBrowserWeight", 0.4f);
      btResizer.setProgress((int)(resizerWeight * 100));
      btResizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          float weight = getResizeWeight(progress / 100.0f);
          ndlBrowser.setWeight(weight);
          ndlContent.setWeight(1.0f - weight);
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Saves only when the drag ends: the raw share for the browser and its complement for
          // the content pane. During the drag the weights change live without being saved.
          float browserWeight = seekBar.getProgress() / 100.0f;
          config.setSetting("settNDLBrowserWeight", browserWeight);
          config.setSetting("settNDLContentWeight", 1.0f - browserWeight);
        }
      });    
      float weight = getResizeWeight(resizerWeight);
      ndlBrowser.setWeight(weight);
      ndlContent.setWeight(1.0f - weight);
    }
  }

  protected boolean search(String phrase, NDLBrowserSearchTask task, int listOffset, int listCount) {
    if(!ndlBrowser.isSearching) {
      // An empty phrase is refused only when empty phrases are not allowed and no list page is
      // asked for; a null phrase passes, which the task treats as listing.
      if(!isAllowEmptyPhrase && listCount == 0 && phrase != null && phrase.equals("")) {
        Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarSearchtextFrameTextNoInput), Toast.LENGTH_SHORT).show();
        return false;
      }
      // The subtitle comes from the browser's search field, not from phrase.
      setTabSubtitle(ndlBrowser.etSearchedText.getText().toString());
      setTabSearching(true);
      this.task = task;
      if(task != null) {
        task.phrase = phrase;
        task.listOffset = listOffset;
        task.listCount = listCount;
        if(ndlBrowser.hasPassageSelector()) {
          // Limits the search to the selected passage's positions when the browser has a passage
          // selector.
          final Book.BookPassage passage = ndlBrowser.getPassage();
          task.positionFrom = passage.getFrom();
          task.positionTo = passage.getTo();
        }
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phrase });
        return true;
      }
    }
    else {
      Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarWait), Toast.LENGTH_SHORT).show();
    }
    return false;
  }

  protected boolean search(String phrase, NDLBrowserSearchTask task) {
    return search(phrase, task, 0, 0);
  }

  public void setAllowEmptyPhrase(boolean isAllowEmptyPhrase) {
    this.isAllowEmptyPhrase = isAllowEmptyPhrase;
  }

  public void cancelSearch() {
    // The canceled toast is shown even when no task was running.
    if(task != null) task.cancel(true);
    ndlBrowser.toggleSearching(false);
    setTabSearching(false);
    Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarCanceled), Toast.LENGTH_SHORT).show();
  }

  public NDLContent getNDLContent() {
    return ndlContent;
  }

  public NDLBrowser getNDLBrowser() {
    return ndlBrowser;
  }

  public static int getDefaultLayout() {
    // Goes through MainActivity.hThis because this runs from the constructor, before the instance
    // config can be used.
    return MainActivity.hThis.config.getSetting(SETT_LAYOUT, "landscape").equals("landscape") ? R.layout.ndl_window : R.layout.ndl_window_portrait;
  }

  public int getLayout() {
    return isLandscape ? R.layout.ndl_window : R.layout.ndl_window_portrait;
  }

  public void toggleLayout() {
    isLandscape = !isLandscape;
  }

  protected void refreshLayout() {
    View oldContent = getContent();
    // The new view is inflated with no parent; tabsHandler.refreshTabContent puts it in place of
    // the old one before the panes are rebuilt on it.
    content = inflater.inflate(getLayout(), null);
    iniBackgroundColor();
    MainActivity.hThis.orientationDetector.remove(oldContent);
    tabsHandler.refreshTabContent(data, oldContent);
    show();
    bindLayout();
    iniLayout();
  }

  public float getResizeWeight(float weight) {
    // Adds a share of resizerWidth that shrinks to zero as weight nears 1, plus a small constant.
    // With resizerWidth 0.0398, a weight of 0.4 gives 0.4 + 0.0239 + 0.00075, about 0.425, and 1.0
    // gives 1.00075.
    return weight + (float)(resizerWidth * Math.abs(weight - 1) + 0.00075);
  }

  public boolean isInitialized() {
    return isInitialized;
  }

  /**
   * Base for browser searches, whose UI-thread hooks manage the browser's list, the counters and
   * the tab's searching state.
   */
  public class NDLBrowserSearchTask extends AsyncTask<String, String, String> {
    public String phrase;
    protected volatile boolean locked;
    protected int current;
    protected int count;
    protected int listOffset = 0;
    protected int listCount = 0;
    protected boolean isListing;
    public int positionFrom;
    public int positionTo;
    protected Object item;
    protected boolean result;

    protected void onPreExecute() {
      super.onPreExecute();
      // Listing mode means a page size with no phrase: it pages through the browser's list instead
      // of matching text.
      isListing = (listCount != 0 && phrase == null);
      count = 0;
      current = 0;
      // clear() keeps the rows while listing, so a listing from its first page empties the list here.
      if(isListing && listOffset == 0) {
        ndlBrowser.lvAdapter.getItems().clear();
        ndlBrowser.lvAdapter.notifyDataSetChanged();
      }
      ndlBrowser.lvAdapter.clear();
      result = false;
      locked = false;
      Utils.hideKeyboard(ndlBrowser.etSearchedText);
      ndlBrowser.toggleSearching(true);
    }

    protected boolean onCycleCheck() {
      // Returns false once the task is cancelled.
      return !isCancelled();
    }

    protected void onProgressUpdate(String... result) {
      // Adds the pending item if one is set, counts it and clears locked; locked is volatile, so
      // the background thread sees the change.
      if(item != null)
        ndlBrowser.lvAdapter.add(item);
      current++;
      locked = false;
    }

    protected void onPostExecute(String result) {
      // Clearing task first lets cancelSearch and onClose skip this finished task.
      task = null;
      if(isListing) {
        // setListingEnd is told the list has ended when this page produced no result. In listing
        // mode count becomes the end of the requested page, e.g. offset 50 and count 50 give 100.
        ndlBrowser.setListingEnd(!this.result);
        count = listOffset + listCount;
      }
      if(ndlBrowser.getResultInfo()) {
        if(this.result) {
          if(ndlBrowser.getResultCountInfo()) {
            // A listing shows no count toast but still appends the count, as " (100x)", to the tab
            // subtitle.
            if(!this.isListing)
              Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarDisplayingResults).replace("{count}", "" + count), Toast.LENGTH_SHORT).show();
            appendTabSubtitle(" (" + count + "x)", "");
          }
        }
        else
          Toast.makeText(context, context.getString(R.string.ndlBrowserSearchBarNoMatches), Toast.LENGTH_SHORT).show();
      }
      ndlBrowser.toggleSearching(false);
      setTabSearching(false);
    }

    @Override
    protected String doInBackground(String... phrase) {
      // Returns null, so onPostExecute takes the outcome from the result field, not from the
      // returned string.
      return null;
    }
  } 
}
