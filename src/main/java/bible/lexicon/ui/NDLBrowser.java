/*
 * Runs the search-and-results panel of a window: it looks up the search bar, result list, resizer
 * and a collapsible advanced-options table in views that are already inflated, and passes user
 * actions to one OnBrowserActionsListener. The panel has two modes that share the isListingMode
 * flag. In listing mode, the clear button and scrolling to the end ask an OnBrowserListingListener
 * for pages of LISTING_COUNT items. A search switches back to search mode, in which clearing the
 * adapter works again. Advanced-option rows are added on demand, and each add reveals the toggle
 * button; the history row also records searches. show, hide and setWeight share the panel's width
 * with window.ndlContent and report the width left over to an OnBrowserResizeListener.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class NDLBrowser {

    /**
     * Page size for every listing request: the clear button asks for offset 0, and reaching the
     * end of the list asks for offset lvAdapter.getCount(). For example, once two pages (40 rows)
     * are loaded, the next request is onList(40, 20).
     */
    public int LISTING_COUNT = 20;

    /**
     * Creating a holder stores it as the row view's tag, so getView can later read it back through
     * view.getTag() and hand it to onListGetRowView.
     */
    public class BrowserListViewHolder {

        public BrowserListViewHolder(View view) {
            ini(view);
        }

        public void ini(View view) {
            view.setTag(this);
        }

    }

    /**
     * items is the same list given to the base ArrayAdapter, so what the base adapter adds or
     * removes shows up in getItem and getItems.
     */
    public class ItemsListAdapter extends ArrayAdapter<Object> {

        private final ArrayList<Object> items;

        public ItemsListAdapter(Activity context, ArrayList<Object> items) {
            // The layout passed here is the value of lvRowLayout when iniList runs. getView
            // inflates from the outer field instead, so a later setListRowLayout still takes
            // effect for new rows.
            super(context, lvRowLayout, items);
            this.items = items;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public void remove(Object item) {
            // The base removal runs first, then an explicit change notice makes the list redraw at
            // once.
            super.remove(item);
            notifyDataSetChanged();
        }

        /**
         * A recycled convertView already has its holder and skips inflation. A new row is inflated
         * from the current lvRowLayout and handed to the listener once, so it can attach its
         * holder. The listener may return a different view, and that view is what the list shows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {

                view = window.inflater.inflate(lvRowLayout, null);

                if (listener != null)
                    listener.onListGetHolderView(view);
            }

            // Padding is set again on every bind because recycled views can come back with other
            // padding. Only the top and bottom values change.
            view.setPadding(
                    view.getPaddingLeft(),
                    (int) context.getResources().getDimension(R.dimen.dimNDLWindowBrowserItemVerticalPadding),
                    view.getPaddingRight(),
                    (int) context.getResources().getDimension(R.dimen.dimNDLWindowBrowserItemVerticalPadding)
            );

            if (listener != null)
                view = listener.onListGetRowView(view, view.getTag(), items.get(position));

            return view;
        }

        public ArrayList<Object> getItems() {
            return items;
        }

        /**
         * While listing mode is on, clear does nothing, so pages gathered through onList are not
         * wiped. After search() turns the mode off, clear empties the list as usual.
         */
        public void clear() {
            if (!isListingMode)
                super.clear();
        }

    }

    /**
     * onListGetHolderView runs once per newly inflated row and onListGetRowView runs on every
     * bind. onSearchClick runs on every search, including one with empty text, and onListItemClick
     * runs on a tap.
     */
    public interface OnBrowserActionsListener {
        public void onListGetHolderView(View view);
        public View onListGetRowView(View view, Object holderTag, Object item);
        public void onSearchClick(View searchedTextView, String searchedText);
        public void onListItemClick(View item, Object itemData);
    }

    public interface OnBrowserResizeListener {
        public void onResize(int width);
    }

    /**
     * offset is the number of rows already in the adapter, and count is LISTING_COUNT.
     */
    public interface OnBrowserListingListener {
        public void onList(int offset, int count);
    }

    private final NDLWindow window;

    /**
     * Root of the browser panel; every control is looked up in it except btResizer, which comes
     * from window.getContent().
     */
    private final View content;

    public SeekBar btResizer;

    public EditText etSearchedText;
    public ImageView btSearchedTextClear;

    public ImageView btSearch;
    public ProgressBar pbSearch;

    public ImageView tbAdvancedOptions;

    public ListView lvItems;

        /**
         * Created once in iniList and kept for the life of the browser; getItems exposes its
         * backing list.
         */
        public ItemsListAdapter lvAdapter;

    public View lAdvancedOptions;

        public TableLayout lAdvancedOptionsTable;

            /**
             * Stays null until addAdvancedOptionPassageSelector runs, which is why several getters
             * below check it first.
             */
            private PassageSelector psPassage;

            /**
             * Either the row's own edit or an edit supplied by the caller; it is set only by
             * addAdvancedOptionPassageSelector.
             */
            public EditText etAdvancedOptionsPassageValue;

            private SpinnerEx spAdvancedOptionsConcordancesSelector;

            private SpinnerEx spAdvancedOptionsLexiconsSelector;

            private SpinnerEx spAdvancedOptionsHistorySelector;

    /**
     * Starts as the platform's one-line list item; it can be changed with setListRowLayout.
     */
    private int lvRowLayout;

    private Animation animAdvancedOptionsIn;
    private Animation animAdvancedOptionsOut;

    /**
     * Set only through toggleSearching. While true, scroll paging is held back.
     */
    public boolean isSearching;
    /**
     * Changed only by toggle(); isHidden() reads the content's real visibility instead.
     */
    private boolean isHidden;
    private boolean isAdvancedOptions;
    private boolean isEnabledAdvancedOptionsToggling;
    /**
     * Goes true when the search field gains focus. It lets focus loss hide the keyboard once.
     */
    public boolean isSearchTextEdited;
    /**
     * This flag and isResultInfo are only stored and returned here, for callers to read.
     */
    private boolean isEnabledResultCountInfo;
    private boolean isResultInfo;

    /**
     * On after setOnBrowserListingListener or the clear button, off after any search().
     */
    private boolean isListingMode;
    /**
     * When true, scroll paging stops; it is set from outside through setListingEnd.
     */
    private boolean isListingEnd;

    private OnBrowserActionsListener listener;
    private OnBrowserResizeListener onBrowserResizeListener;
    private OnBrowserListingListener onBrowserListingListener;

    /**
     * Extra size, read from config, that setTextSizeWithOffset adds to the base text size after
     * passing it through Utils.px2sp.
     */
    protected int fontSizeOffset;

    private final Context context;

    /**
     * bindLayout must run before the ini methods because they use the fields it fills. lvRowLayout
     * is set before iniList so the adapter is built with a valid layout. The flags are set after
     * the ini methods, which is fine because those methods only install listeners that read the
     * flags later.
     */
    public NDLBrowser(NDLWindow window, View content, Context context) {

        this.window = window;
        this.content = content;
        this.context = context;
        this.lvRowLayout = android.R.layout.simple_list_item_1;

        bindLayout();
        iniSearchBar();
        iniList();
        iniAdvancedOptions();

        this.isSearching = false;
        this.isHidden = false;
        this.isAdvancedOptions = false;
        this.isEnabledAdvancedOptionsToggling = true;
        this.isSearchTextEdited = false;
        this.isEnabledResultCountInfo = true;
        this.isResultInfo = true;

        this.isListingMode = false;
        this.isListingEnd = false;

        this.listener = null;
        this.onBrowserResizeListener = null;
        this.onBrowserListingListener = null;

        // The setting is stored as a string. A value that is not a number is logged together with
        // its raw text, and the offset falls back to 0.
        try {
            fontSizeOffset = Integer.valueOf(MainActivity.hThis.config.getSetting(Config.SETT_FONTSIZEOFFSET, Config.SETT_FONTSIZEOFFSET_DEF));
        }
        catch (NumberFormatException e) {
            Debug.exception(this, e, true, MainActivity.hThis.config.getSetting(Config.SETT_FONTSIZEOFFSET, Config.SETT_FONTSIZEOFFSET_DEF), true);
            fontSizeOffset = 0;
        }

    }

    private void bindLayout() {

        // The resizer sits in the window's content rather than in this panel, so it has to be
        // looked up there.
        btResizer = (SeekBar)window.getContent().findViewById(R.id.idNDLBrowserResizer);

        etSearchedText = (EditText)content.findViewById(R.id.idNDLBrowserSearchBarSearchtextFrameText);
        btSearchedTextClear = (ImageView)content.findViewById(R.id.idNDLBrowserSearchBarSearchtextFrameClear);

        btSearch = (ImageView)content.findViewById(R.id.idNDLBrowserSearchButton);
        pbSearch = (ProgressBar)content.findViewById(R.id.idNDLBrowserSearchProgress);

        tbAdvancedOptions = (ImageView)content.findViewById(R.id.idNDLBrowserSearchAdvancedOptions);

        lvItems = (ListView)content.findViewById(R.id.idNDLBrowserList);

        lAdvancedOptions = content.findViewById(R.id.idNDLBrowserAdvancedOptions);

            lAdvancedOptionsTable = (TableLayout)content.findViewById(R.id.idNDLBrowserAdvancedOptionsTable);

    }

    private void iniSearchBar() {

        // The icon choice follows Config.isNightMode at build time only.
        btSearch.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_search : R.drawable.ic_action_search_in));
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                search(etSearchedText.getText().toString());

            }
        });

        etSearchedText.setTextColor(Utils.getTextColorOfMode());
        etSearchedText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is checked, so one Enter press runs one search, not one on
                // key-down and another on key-up. Returning false lets the EditText still handle
                // the key itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER))
                    search(etSearchedText.getText().toString());
                return false;
            }
        });
        etSearchedText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hide check runs before the set, so losing focus hides the keyboard and
                // resets the flag, and gaining focus marks the field as edited.
                if (! hasFocus && isSearchTextEdited) {
                    Utils.hideKeyboard(etSearchedText);
                    isSearchTextEdited = false;
                }
                if (hasFocus)
                    isSearchTextEdited = true;
            }
        });

        btSearchedTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also returns to listing mode and asks for the first page.
                // Because the mode is switched first, a later lvAdapter.clear() has no effect
                // until the next search.
                etSearchedText.setText("");
                isListingMode = true;
                if (onBrowserListingListener != null)
                    onBrowserListingListener.onList(0, LISTING_COUNT);
            }
        });

        // While a search runs, the progress bar sits where the search button was, and tapping it
        // cancels through the window.
        pbSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.cancelSearch();
            }
        });

        tbAdvancedOptions.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_dropdown : R.drawable.ic_action_dropdown_in));
        tbAdvancedOptions.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAdvancedOptions(! isAdvancedOptions);
                }
            }
        );

        // The toggle stays hidden until an add* method appends a row or
        // setAdvancedOptionsToggling(true) is called.
        tbAdvancedOptions.setVisibility(View.GONE);

    }

    private void iniList() {

        // Fast scroll gives a drag thumb for long result lists.
        lvItems.setFastScrollEnabled(true);

        lvAdapter = new ItemsListAdapter((Activity)context, new ArrayList<>());
        lvItems.setAdapter(lvAdapter);

        lvItems.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The item comes from the adapter by position, so it is the same object
                    // onListGetRowView received for that row.
                    if (listener != null)
                        listener.onListItemClick(view, lvAdapter.getItem(position));

                }
            }
        );

    }

    /**
     * The options panel starts hidden. The two fades swap it with the list: fading in shows the
     * panel when it starts and hides the list when it ends, and fading out does the reverse. Each
     * takes 300 ms, and opacity peaks at 0.9.
     */
    private void iniAdvancedOptions() {

        lAdvancedOptions.setVisibility(View.GONE);

        animAdvancedOptionsIn = new AlphaAnimation(0.0f , 0.9f);
        animAdvancedOptionsIn.setDuration(300);
        animAdvancedOptionsIn.setAnimationListener(
                new Animation.AnimationListener() {

                    public void onAnimationStart(Animation a) {
                        lAdvancedOptions.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animation a) {
                        lvItems.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                });

        animAdvancedOptionsOut = new AlphaAnimation(0.9f, 0.0f);
        animAdvancedOptionsOut.setDuration(300);
        animAdvancedOptionsOut.setAnimationListener(
                new Animation.AnimationListener() {

                    public void onAnimationStart(Animation a) {
                        lvItems.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animation a) {
                        lAdvancedOptions.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                });

    }

    private void search(String text) {

        // Listing mode is left first, so scroll paging stops and a clear() from the listener
        // really empties the list.
        isListingMode = false;

        if (listener != null)
            listener.onSearchClick(etSearchedText, text);

        // An open options panel is closed so the results can be seen.
        if (isAdvancedOptions)
            toggleAdvancedOptions(false);

        // Empty text still reaches the listener but is neither written back nor recorded. Writing
        // it back matters when the text comes from the history spinner rather than the field.
        if (text.length() > 0) {

            etSearchedText.setText(text);
            addHistory(text);

        }

    }

    public void toggleSearching(boolean searching) {

        isSearching = searching;

        // INVISIBLE keeps each view's layout space, so the button and progress bar swap places
        // without shifting the bar.
        btSearch.setVisibility(isSearching ? View.INVISIBLE : View.VISIBLE);
        pbSearch.setVisibility(isSearching ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Applies only to rows inflated from now on; rows that are recycled keep their old layout.
     */
    public void setListRowLayout(int layout) {
        lvRowLayout = layout;
    }

    public void setOnBrowserActionsListener(OnBrowserActionsListener listener) {
        this.listener = listener;
    }

    /**
     * isHidden changes only here. Calling hide() or show() directly does not update it.
     */
    public void toggle() {
        isHidden = ! isHidden;
        if (isHidden)
            hide();
        else
            show();
    }

    public void hide() {
        content.setVisibility(View.GONE);
        btResizer.setVisibility(View.GONE);
        // The content pane takes all the weight, and the listener is given the full window width.
        window.ndlContent.setWeight(1.0f);
        window.ndlContent.setBrowserToggler(false);
        if (onBrowserResizeListener != null)
            onBrowserResizeListener.onResize(window.getContent().getWidth());
    }

    public void show() {
        content.setVisibility(View.VISIBLE);
        btResizer.setVisibility(View.VISIBLE);
        // The stored browser weight (0.4 if unset) goes through window.getResizeWeight, and the
        // content gets the rest. For example, a result of 0.4 gives the browser 0.4 and the
        // content 0.6.
        float ndlBrowserWeight = window.getResizeWeight(window.getConfig().getSetting("settNDLBrowserWeight", 0.4f));
        window.ndlBrowser.setWeight(ndlBrowserWeight);
        window.ndlContent.setWeight(1.0f - ndlBrowserWeight);
        window.ndlContent.setBrowserToggler(true);
        if (onBrowserResizeListener != null)
            onBrowserResizeListener.onResize(window.getContent().getWidth() - content.getWidth());
    }

    public boolean isHidden() {
        return content.getVisibility() == View.GONE;
    }

    public void toggleAdvancedOptions(boolean toggle) {

        // When toggling is disabled, the call changes neither the state nor the icon. The fade
        // listeners handle the actual visibility.
        if (isEnabledAdvancedOptionsToggling) {

            isAdvancedOptions = toggle;
            lAdvancedOptions.startAnimation(isAdvancedOptions ? animAdvancedOptionsIn : animAdvancedOptionsOut);

            if (! isAdvancedOptions)
                tbAdvancedOptions.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_dropdown : R.drawable.ic_action_dropdown_in));
            else
                tbAdvancedOptions.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_dropup : R.drawable.ic_action_dropup_in));

        }

    }

    /**
     * Each add* method inflates a row layout and gives its title the mode text color at 14 sp plus
     * the offset. It appends the row to the table, shows the toggle button, and returns the
     * control so the caller can read its value later.
     */
    public CheckBox addAdvancedOptionCheck(String title, boolean checked) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_check, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(title);

        CheckBox ch = (CheckBox)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowCheck);
        ch.setChecked(checked);

        lAdvancedOptionsTable.addView(row);

        // The toggle button shows here even after setAdvancedOptionsToggling(false), though
        // toggleAdvancedOptions stays blocked while that flag is false.
        tbAdvancedOptions.setVisibility(View.VISIBLE);

        return ch;

    }

    public EditText addAdvancedOptionEdit(String title, String text, String hint) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_edit, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(title);

        EditText et = (EditText)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowEdit);
        et.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(et, 14);
        et.setText(text);
        et.setHint(hint);

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

        return et;

    }

    public SeekBar addAdvancedOptionSeek(String title, String value) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_seek, null);

        TextView tvTitle = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tvTitle.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tvTitle, 14);
        tvTitle.setText(title);

        SeekBar sbSeek = (SeekBar)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSeek);
        // The range is 0 to 60. value must parse as an integer, or Integer.valueOf throws
        // NumberFormatException. A number above 60 is clamped by the bar, while the label still
        // shows the raw text until the bar moves.
        sbSeek.setMax(60);
        sbSeek.setProgress(Integer.valueOf(value));

        TextView tvValue = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSeekValue);
        tvValue.setText(value);
        // The value label is kept in the bar's tag, so the listener updates the right label from
        // the seekBar argument.
        sbSeek.setTag(tvValue);
        sbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)seekBar.getTag()).setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

        return sbSeek;

    }

    /**
     * A non-null et takes the place of the row's edit (see below). In both cases the hint and text
     * size go to whichever edit is kept. A new PassageSelector is created on each call and
     * replaces any earlier one.
     */
    public void addAdvancedOptionPassageSelector(Module module, EditText et) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_passageselector, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(context.getString(R.string.ndlBrowserAdvancedOptionsPassageTitle));

        EditText etRow = (EditText)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowEdit);
        etRow.setTextColor(Utils.getTextColorOfMode());
            // An external edit replaces the row's own one, which is then hidden
            if (et != null) {
                etAdvancedOptionsPassageValue = et;
                etRow.setVisibility(View.GONE);
            }
            else
                etAdvancedOptionsPassageValue = etRow;
        etAdvancedOptionsPassageValue.setHint(context.getString(R.string.ndlBrowserAdvancedOptionsPassageHint));

        Button bt = (Button)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSelect);

        setTextSizeWithOffset(etAdvancedOptionsPassageValue, 14);
        setTextSizeWithOffset(bt, 14);

        bt.setText(context.getString(R.string.ndlBrowserAdvancedOptionsPassageSelect));

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

        psPassage = new PassageSelector(context, module);
        psPassage.setOnSubmitListener(
            new PassageSelector.OnSubmitListener() {
                @Override
                public void onClick(String title, Book.BookPassage passage) {
                    // A submitted title is written to the edit only when psPassage.isPassage
                    // accepts it; otherwise the user sees a short toast and the edit is left
                    // unchanged.
                    if (psPassage.isPassage(title))
                        etAdvancedOptionsPassageValue.setText(title);
                    else
                        Toast.makeText(context, context.getResources().getString(R.string.passageselectorInvalidPassageFormat), Toast.LENGTH_SHORT).show();
                }
            }
        );

        bt.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only opens the selector; results arrive through the submit
                    // listener above.
                    psPassage.show();
                }
            }
        );

    }

    public void addAdvancedOptionPassageSelector(Module module) {
        addAdvancedOptionPassageSelector(module, null);
    }

    /**
     * A null item listener means choosing an entry triggers nothing here; callers read the choice
     * through getConcordancesSelector. Calling this again replaces the field, but the earlier row
     * stays in the table.
     */
    public void addAdvancedOptionConcordances(String title, ArrayList<String> concordances) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_spinner, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(title);

        spAdvancedOptionsConcordancesSelector = new SpinnerEx(context, concordances, row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSpinner));
        spAdvancedOptionsConcordancesSelector.setOnItemListener(null);

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

    }

    public void addAdvancedOptionConcordances(ArrayList<String> concordances) {
        addAdvancedOptionConcordances(context.getString(R.string.ndlBrowserAdvancedOptionsConcordancesTitle), concordances);
    }

    /**
     * Works like addAdvancedOptionConcordances; the lexicon choice is read through
     * getLexiconsSelector.
     */
    public void addAdvancedOptionLexicons(String title, ArrayList<String> lexicons) {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_spinner, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(title);

        spAdvancedOptionsLexiconsSelector = new SpinnerEx(context, lexicons, row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSpinner));
        spAdvancedOptionsLexiconsSelector.setOnItemListener(null);

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

    }

    public void addAdvancedOptionLexicons(ArrayList<String> lexicons) {
        addAdvancedOptionLexicons(context.getString(R.string.ndlBrowserAdvancedOptionsLexiconsTitle), lexicons);
    }

    /**
     * The spinner starts with one default entry whose data is an empty string. Picking any entry
     * runs search() with that entry's data, so picking the default entry searches with empty text.
     */
    public void addAdvancedOptionHistory() {

        TableRow row = (TableRow)window.inflater.inflate(R.layout.ndl_window_browser_advancedoptions_row_spinner, null);

        TextView tv = (TextView)row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowTitle);
        tv.setTextColor(Utils.getTextColorOfMode());
        setTextSizeWithOffset(tv, 14);
        tv.setText(context.getString(R.string.ndlBrowserAdvancedOptionsHistoryTitle));

        spAdvancedOptionsHistorySelector = new SpinnerEx(context, row.findViewById(R.id.idNDLBrowserAdvancedOptionsRowSpinner));
        spAdvancedOptionsHistorySelector.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object data) {

                String text = (String)data;
                search(text);

            }
        });
        spAdvancedOptionsHistorySelector.add(context.getString(R.string.ndlBrowserAdvancedOptionsHistoryItemDefaultTitle), "");

        lAdvancedOptionsTable.addView(row);

        tbAdvancedOptions.setVisibility(View.VISIBLE);

    }

    public void addHistory(String item) {

        // Nothing is recorded unless the history row exists. Empty text and text already in the
        // spinner are skipped, so each search term is stored at most once, with the same text as
        // title and data.
        if (spAdvancedOptionsHistorySelector != null)
            if ((item.length() > 0) && (! spAdvancedOptionsHistorySelector.hasItem(item)))
                // Add item
                spAdvancedOptionsHistorySelector.add(item, item, 0, 1);

    }

    /**
     * Titles are joined with ";" from the last entry back to index 1, and index 0 is left out. The
     * method returns null unless the spinner has more than two entries. For example, entries
     * [default, B, C] give "C;B". It requires addAdvancedOptionHistory to have run, because the
     * spinner is used without a null check.
     */
    public String getHistory() {

        ArrayList<SpinnerEx.SpinnerExData> history = spAdvancedOptionsHistorySelector.getItems();
        String historyContent = null;

        if (history.size() > 2) {

            historyContent = "";

            for (int i = history.size() - 1; i >= 1; i--)
                historyContent += (historyContent.length() > 0 ? ";" : "") + history.get(i).title;

        }

        return historyContent;

    }

    public ArrayList<Object> getItems() {
        return lvAdapter.getItems();
    }

    public void setPassageSelectorModule(Module module) {
        psPassage.setModule(module);
    }

    public int getPassageSelectorFromPosition() {
        // Returns 0 when no passage selector has been added, and getPassage returns null in that
        // case.
        return psPassage != null ? psPassage.getFromPosition() : 0;
    }

    public int getPassageSelectorToPosition() {
        return psPassage != null ? psPassage.getToPosition() : 0;
    }

    public Book.BookPassage getPassage() {
        return psPassage != null ? psPassage.getPassage() : null;
    }

    public boolean hasPassageSelector() {
        return psPassage != null;
    }

    public SpinnerEx getConcordancesSelector() {
        return spAdvancedOptionsConcordancesSelector;
    }

    public SpinnerEx getLexiconsSelector() {
        return spAdvancedOptionsLexiconsSelector;
    }

    public void setSearchedText(String text) {
        etSearchedText.setText(text);
    }

    /**
     * A space is added only when the field already has text. For example, "abc" with "def" gives
     * "abc def", and "" with "def" gives "def".
     */
    public void appendSearchedText(String text) {

        String prevText = getSearchedText();
        etSearchedText.setText(prevText + (prevText.length() > 0 ? " " : "") + text);

    }

    public String getSearchedText() {
        return etSearchedText.getText().toString();
    }

    public void setSearchedTextHint(String hint) {

        // Passing null restores the default hint from resources.
        if (hint == null)
            hint = context.getString(R.string.ndlBrowserSearchBarSearchtextFrameTextHint);

        etSearchedText.setHint(hint);

    }

    public void setPassage(Book.BookPassage passage) {

        // Requires the passage row to exist, since the passage edit is used without a check. The
        // selector is also updated when present.
        etAdvancedOptionsPassageValue.setText(passage.getPassageTitle());

        if (psPassage != null)
            psPassage.setPassage(passage);

    }

    public void setAdvancedOptionsToggling(boolean enabled) {
        // Hides the button and blocks toggleAdvancedOptions together, but a later add* call makes
        // the button visible again while the flag stays false.
        tbAdvancedOptions.setVisibility(enabled ? View.VISIBLE : View.GONE);
        isEnabledAdvancedOptionsToggling = enabled;
    }

    public void setResultCountInfo(boolean enabled) {
        isEnabledResultCountInfo = enabled;
    }

    public boolean getResultCountInfo() {
        return isEnabledResultCountInfo;
    }

    public void setResultInfo(boolean enabled) {
        isResultInfo = enabled;
    }

    public boolean getResultInfo() {
        return isResultInfo;
    }

    public void setResizerVisibility(boolean visible) {
        btResizer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnBrowserResizeListener(OnBrowserResizeListener listener) {
        this.onBrowserResizeListener = listener;
    }

    public void setWeight(float weight) {

        (((LinearLayout.LayoutParams)content.getLayoutParams())).weight = weight;
        content.requestLayout();

        // The listener is given 0 here rather than a measured width.
        if (onBrowserResizeListener != null)
            onBrowserResizeListener.onResize(0);

    }

    /**
     * Setting the listener also turns listing mode on and installs the paging scroll listener.
     */
    public void setOnBrowserListingListener(OnBrowserListingListener listener) {

        this.onBrowserListingListener = listener;
        this.isListingMode = true;

        lvItems.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // A page is requested when the window is initialized, listing mode is on, no
                // search is running and the end has not been reached. The last visible row must
                // also be the adapter's last row. An empty list meets that check too (0 + 0 == 0),
                // so it asks for onList(0, 20). The request repeats on each scroll callback at the
                // end until the adapter grows or setListingEnd(true) is called.
                if (window.isInitialized())

                    if (isListingMode && (! isSearching) && (! isListingEnd))

                        if ((firstVisibleItem + visibleItemCount) == totalItemCount)

                            if (onBrowserListingListener != null)
                                onBrowserListingListener.onList(lvAdapter.getCount(), LISTING_COUNT);

            }
        });
    }

    /**
     * Set true when no more pages exist and false to resume paging.
     */
    public void setListingEnd(boolean state) {
        isListingEnd = state;
    }

    public View getContent() {
        return content;
    }

    /**
     * The sp base size gets the configured offset added after Utils.px2sp converts it. setTextSize
     * below applies the base size with no offset.
     */
    public void setTextSizeWithOffset(TextView tv, float textSize) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + Utils.px2sp((float)fontSizeOffset));
    }

    public void setTextSize(TextView tv, float textSize) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

}
