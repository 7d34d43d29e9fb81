/*
 * Shows a list of modules in an alert dialog, where rows can be picked, ticked, dragged to
 * reorder, swiped away and filtered by language and type. Rows are added through add, either
 * directly on the UI thread or, when the list is empty at show or refresh, from an AddItemsTask
 * that calls the loading listener in the background and publishes the collected rows in
 * onPostExecute. The adapter never shows items directly: each notifyDataSetChanged rebuilds its
 * filtered list from items and the current spinner filters. Closing the dialog, by the button or
 * by a row click, reports every row whose selected flag is set to the selection listener.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Module;
import bible.lexicon.ui.controls.DragAndDropListView;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class ModulesMenu
{
    /**
     * Called after the dialog has been dismissed, with the clicked row and its module and value
     * fields passed separately.
     */
    public interface OnItemClickListener
    {
        public void onClick(ModulesMenu menu, ContextMenuData cm, Module module, Object value);
    }

    /**
     * Receives the whole items list, including rows hidden by a filter; after a drop only the
     * order fields change, not the list positions.
     */
    public interface OnDragedListener
    {
        public void onDraged(ModulesMenu menu, ArrayList<ContextMenuData> items);
    }

    /**
     * Receives the modules of rows whose selected field is true when the menu hides, in items
     * order, and an empty list when none are.
     */
    public interface OnSelectedListener
    {
        public void onSelect(ModulesMenu menu, ArrayList<Module> modules);
    }

    /**
     * onLoadData runs on a background thread, and add calls made from it collect in the task and
     * appear together when it finishes.
     */
    public interface OnItemsLoadingListener
    {
        public void onLoadData(ModulesMenu menu);
    }

    protected Context context = null;
    protected LayoutInflater inflater = null;
    private final View content;
    /**
     * Every added row in add order; the adapter displays a filtered copy of this list.
     */
    protected ArrayList<ContextMenuData> items;
    private MenuAdapter adapter = null;
    private final AlertDialog dialog;
    private final boolean isWithSelects;
    private final boolean isWithChecks;
    private final boolean isWithDrags;
    private OnItemClickListener onItemClickListener = null;
    private OnSelectedListener onSelectedListener = null;
    private OnDragedListener onDragedListener = null;
    private OnItemsLoadingListener onItemsLoadingListener = null;
    private DragAndDropListView list = null;
    private ProgressBar pbLoading = null;
    protected int selectedPosition = 0;
    /**
     * Drives the row highlight and checkmark in getView by module comparison; a click sets it only
     * when the menu was built with checks.
     */
    protected Module selectedModule = null;
    protected Object selectedValue = null;
    /**
     * Non-null while a load task runs, which makes add skip its adapter refresh until
     * onPostExecute.
     */
    private AddItemsTask task = null;
    // The load task whose doInBackground runs on the current thread, if any.
    private final ThreadLocal<AddItemsTask> loadingTask = new ThreadLocal<AddItemsTask>();

    private RelativeLayout lFilter = null;
    private boolean isFilter = true;
    private SpinnerEx spLanguage = null;
    private SpinnerEx spType = null;
    private ImageView btClear = null;
    private String filterType = null;
    private String filterLanguage = null;
    /**
     * Rewritten by every notifyDataSetChanged: false while a filter is active, so drag handles are
     * hidden on filtered lists.
     */
    private boolean bShowDrags = true;

    /**
     * The three flags fix for the menu's lifetime whether rows show a select box, a checkmark for
     * the selected module, and whether the list can be dragged and swiped.
     */
    public ModulesMenu(Context context, boolean withSelects, boolean withChecks, boolean withDrags)
    {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        content = inflater.inflate(R.layout.modules_menu, null);
        task = null;
        isFilter = true;

        isWithSelects = withSelects;
        isWithChecks = withChecks;
        isWithDrags = withDrags;

        filterType = null;
        filterLanguage = null;
        bShowDrags = true;
        onItemClickListener = null;
        onSelectedListener = null;
        onDragedListener = null;
        onItemsLoadingListener = null;

        // The theme is chosen once here from the night mode setting, so a later mode change does
        // not restyle this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, (Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom)));
        builder.setNegativeButton(this.context.getString(R.string.dialogBoxesClose), new DialogInterface.OnClickListener()
        {
            // Going through hide rather than only dismissing lets the selection listener report
            // the final ticks.
            public void onClick(DialogInterface dialog, int whichButton)
            {
                hide();
            }
        });
        builder.setView(content);
        dialog = builder.create();
        // items and the adapter must exist before iniFilter, because its spinner and clear button
        // listeners call adapter.notifyDataSetChanged, which reads items.
        items = new ArrayList<ContextMenuData>();
        iniLayout();
        iniList();
        iniFilter();
    }

    public ModulesMenu(Context context)
    {
        this(context, false, false, false);
    }

    private void iniLayout()
    {
        pbLoading = (ProgressBar) content.findViewById(R.id.idModulesMenuProgress);
    }

    private void iniList()
    {
        list = (DragAndDropListView) content.findViewById(R.id.idModulesMenuList);
        // The context is cast to Activity here, so building the menu with any other Context fails
        // with a ClassCastException.
        adapter = new MenuAdapter((Activity) context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ContextMenuData cm = adapter.getItem(position);
                selectedPosition = position;
                // Hiding first means the selection listener runs before the click listener.
                if (isWithChecks) selectedModule = cm.module;

                hide();
                if (onItemClickListener != null)
                    onItemClickListener.onClick(ModulesMenu.this, cm, cm.module, cm.value);
            }
        });
        // The list is disabled when the menu was built without drags.
        list.setEnabled(isWithDrags);
        if (isWithDrags)
        {
            list.setDropListener(new DragAndDropListView.DropListener()
            {
                @Override
                public void onDrop(int from, int to)
                {
                    adapter.onDrop(from, to);
                    // invalidateViews only redraws, leaving the reordered filtered list in place;
                    // notifyDataSetChanged would rebuild it from items.
                    list.invalidateViews();
                    // update order
                    if (onDragedListener != null)
                    {
                        onDragedListener.onDraged(ModulesMenu.this, items);
                    }
                }
            });
            list.setRemoveListener(new DragAndDropListView.RemoveListener()
            {
                @Override
                public void onRemove(int which)
                {
                    adapter.onRemove(which);
                    list.invalidateViews();
                }
            });
            list.setDragListener(new DragAndDropListView.DragListener()
            {
                // ARGB colour put behind the dragged row; the row's previous colour is saved in
                // onStartDrag and restored in onStopDrag.
                final int backgroundColor = 0x50079DD0;
                int defaultBackgroundColor;

                public void onStartDrag(View itemView)
                {
                    itemView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                }

                public void onStopDrag(View itemView)
                {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                }

                public void onDrag(int x, int y, ListView listView)
                {
                }
            });
        }
    }

    private void iniFilter()
    {
        lFilter = (RelativeLayout) content.findViewById(R.id.idModulesMenuFilter);
        spLanguage = new SpinnerEx(context, content.findViewById(R.id.idModulesMenuFilterLanguage));
        String[] arr = context.getResources().getStringArray(R.array.moduledownloadOptionsLanguages);
        String[] arrIds = context.getResources().getStringArray(R.array.moduledownloadOptionsLanguagesIds);
        for (int i = 0; i < arr.length; i++)
        {
            // A label without a matching id gets an empty id, which the listener turns into null,
            // meaning no language filter.
            spLanguage.add(arr[i], (i < arrIds.length ? arrIds[i] : ""));
        }
        spLanguage.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position, Object value)
            {
                filterLanguage = (String) value;
                // An empty value clears the filter, so the first entry acts as "all".
                if (filterLanguage.length() == 0) filterLanguage = null;

                adapter.notifyDataSetChanged();
            }
        });

        spType = new SpinnerEx(context, content.findViewById(R.id.idModulesMenuFilterType));
        arr = context.getResources().getStringArray(R.array.moduledownloadOptionsType);
        for (int i = 0; i < arr.length; i++)
        {
            // The first type entry gets an empty id meaning no type filter; each other id is the
            // lowercased label, so a label "Bible" filters on module type "bible" by exact match.
            String id = (i == 0 ? "" : arr[i].toLowerCase());
            spType.add(arr[i], id);
        }
        spType.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position, Object value)
            {
                filterType = (String) value;
                if (filterType.length() == 0) filterType = null;

                adapter.notifyDataSetChanged();
            }
        });

        btClear = (ImageView) content.findViewById(R.id.idModulesMenuFilterClear);
        btClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both spinners go back to their first, empty-id entries and both filters are
                // cleared directly before the list is rebuilt.
                spLanguage.setPosition(0);
                spType.setPosition(0);
                filterLanguage = null;
                filterType = null;

                adapter.notifyDataSetChanged();
            }
        });

        spLanguage.setPosition(0);
        spType.setPosition(0);
        filterLanguage = null;
        filterType = null;
        // The filter bar stays hidden until a second row is added.
        lFilter.setVisibility(View.GONE);
    }

    public ContextMenuData add(Module module)
    {
        return add(module, false, null, null, null);
    }

    public ContextMenuData add(Module module, Object value)
    {
        return add(module, false, value, null, null);
    }

    public ContextMenuData add(Module module, boolean selected)
    {
        return add(module, selected, null, null, null);
    }

    public ContextMenuData add(Module module, boolean selected, Object value)
    {
        return add(module, selected, value, null, null);
    }

    /**
     * order is the row's 1-based position at add time: the third row added to items gets order 3.
     */
    public ContextMenuData add(Module module, boolean selected, Object value, Drawable icon, String note)
    {
        ContextMenuData cm = new ContextMenuData();

        cm.icon = icon;
        cm.note = note;
        cm.module = module;
        cm.selected = selected;
        cm.value = value;
        // Called from a load task's doInBackground, off the UI thread, the item goes into that
        // task's own list, which its onPostExecute moves into items on the UI thread; a cancelled
        // task's items are never shown.
        AddItemsTask loading = loadingTask.get();
        if (loading != null)
        {
            // Numbering restarts from 1 inside the task's list, which matches items since
            // onPreExecute cleared it.
            cm.order = loading.loaded.size() + 1;
            loading.loaded.add(cm);
            return cm;
        }
        cm.order = items.size() + 1;

        items.add(cm);

        // While a load task runs, the adapter is left alone; onPostExecute refreshes once on the
        // UI thread.
        if (task == null)
        {
            adapter.notifyDataSetChanged();

            // With a single row the filter bar would have nothing to narrow, so it is shown only
            // from the second row on.
            if (items.size() > 1) lFilter.setVisibility(View.VISIBLE);
        }

        return cm;
    }

    public void setTitle(String title)
    {
        dialog.setTitle(title);
    }

    /**
     * Rows are loaded only when the list is empty; showing an already filled menu again keeps its
     * rows and skips the loading listener.
     */
    public void show()
    {
        dialog.show();
        if (items.size() == 0)
        {
            // A still-running earlier load is cancelled so that its rows never land after the new
            // ones.
            if (task != null) task.cancel(true);
            task = new AddItemsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Builds the selection from the selected field of every row, including those hidden by the
     * filter, before dismissing.
     */
    public void hide()
    {
        ArrayList<Module> modules = null;
        if (onSelectedListener != null)
        {
            modules = new ArrayList<Module>();
            for (int i = 0; i < items.size(); i++)
            {
                ContextMenuData cm = items.get(i);
                // The plain field is read here, not isSelected, so rows backed by a config setting
                // report their field value.
                if (cm.selected) modules.add(cm.module);
            }
            onSelectedListener.onSelect(this, modules);
        }
        dialog.dismiss();
    }

    /**
     * Always starts a new load task, cancelling one that is still running.
     */
    public void refresh()
    {
        // The menu holds the library's own modules: it drops them without closing, then reloads
        // through the loading listener.
        items.clear();

        if (items.size() == 0)
        {
            if (task != null) task.cancel(true);
            task = new AddItemsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    public void setOnItemClickListener(ModulesMenu.OnItemClickListener listener)
    {
        onItemClickListener = listener;
    }

    public void setOnSelectedListener(ModulesMenu.OnSelectedListener listener)
    {
        onSelectedListener = listener;
    }

    public void setOnDragedListener(ModulesMenu.OnDragedListener listener)
    {
        onDragedListener = listener;
    }

    public void setOnItemsLoadingListener(ModulesMenu.OnItemsLoadingListener listener)
    {
        onItemsLoadingListener = listener;
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    public void setSelectedModule(Module module)
    {
        selectedModule = module;
    }

    public void setSelectedValue(Object value)
    {
        selectedValue = value;
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public Module getSelectedModule()
    {
        return selectedModule;
    }

    public Object getSelectedObject()
    {
        return selectedValue;
    }

    public void setEnableFilter(boolean enable)
    {
        isFilter = enable;
    }

    /**
     * Sets the field on every row, filtered out or not; rows backed by a setting still show the
     * setting's value in their select box.
     */
    public void setAllSelected(boolean selected)
    {
        for (int i = 0; i < items.size(); i++)
        {
            items.get(i).selected = selected;
        }
        adapter.notifyDataSetChanged();
    }

    public boolean hasItems()
    {
        return !items.isEmpty();
    }

    /**
     * One row of the menu; order is its 1-based position, renumbered by drops.
     */
    public class ContextMenuData
    {
        public Module module;
        public Drawable icon;
        public Object value;
        public String note;
        public boolean selected = false;
        public boolean visible = true;
        public String setting = null;
        public boolean settingDef = false;
        public int order = 0;

        public boolean isSelected()
        {
            // With a setting name the state comes from the app config, defaulting to settingDef;
            // without one it is the row's own selected field.
            return (setting != null ? MainActivity.hThis.config.getSetting(setting, settingDef) : selected);
        }

        public void setSelectedSetting(String setting, boolean defValue)
        {
            this.setting = setting;
            settingDef = defValue;
        }
    }

    /**
     * Clears items, calls the loading listener in the background, then moves the loaded items into
     * items and refreshes the list and filter bar on the UI thread.
     */
    private class AddItemsTask extends AsyncTask<String, String, String>
    {
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private final ArrayList<ContextMenuData> loaded = new ArrayList<ContextMenuData>();

        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread, so items is empty before onPostExecute refills it with what
            // onLoadData added in the background.
            items.clear();
            toggleSearching(true);
        }

        protected String doInBackground(String... params)
        {
            // Marks this thread so that add calls made from the listener go into loaded instead of
            // items.
            loadingTask.set(this);
            if (onItemsLoadingListener != null)
                onItemsLoadingListener.onLoadData(ModulesMenu.this);
            // Unmarks the pooled thread so that later work on it adds straight to items.
            loadingTask.remove();

            return null;
        }

        protected void onPostExecute(String strResult)
        {
            // Cleared first so that add calls from now on refresh the adapter themselves.
            task = null;
            items.addAll(loaded);
            adapter.notifyDataSetChanged();

            // The same filter bar rule as in add, applied once for the whole batch.
            if (items.size() > 1) lFilter.setVisibility(View.VISIBLE);
            toggleSearching(false);
        }
    }

    /**
     * Displays filtered, a subset or copy of items, instead of the ArrayAdapter's own storage, by
     * overriding getItem and getCount.
     */
    private class MenuAdapter extends ArrayAdapter<ContextMenuData>
    {
        /**
         * Replaced wholesale on each notifyDataSetChanged; drag and swipe positions index into
         * this list.
         */
        private ArrayList<ContextMenuData> filtered = new ArrayList<ContextMenuData>();

        public MenuAdapter(Activity context)
        {
            super(context, R.layout.modules_menu_row);
        }

        /**
         * Reuses convertView when given; the ViewHolder created with a new row is stored as its
         * tag, so both new and recycled rows read it back below.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder;
            if (row == null)
            {
                row = inflater.inflate(R.layout.modules_menu_row, null);
                holder = new ViewHolder(row);
            }

            ContextMenuData cm = getItem(position);
            if (cm == null)
            {
                return row;
            }

            // A row counts as selected when its module matches selectedModule, which can highlight
            // several rows with the same module.
            boolean isSelected = ((selectedModule != null) && selectedModule.isSameModuleAs(cm.module));
            holder = (ViewHolder) row.getTag();

            holder.tvTitle.setText(cm.module.title);
            holder.tvTitleShort.setText(cm.module.titleShort);

            // Handles show only for a drag-enabled menu with no filter active.
            holder.btHandle.setVisibility(isWithDrags && bShowDrags ? View.VISIBLE : View.GONE);

            if (cm.note != null)
            {
                holder.tvNote.setText(cm.note);
                holder.tvNote.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tvNote.setVisibility(View.GONE);
            }

            if (isWithChecks && holder.ivCheck != null)
            {
                if (isSelected)
                {
                    // The checkmark drawable follows night mode, and the row data is kept on the
                    // icon as its tag.
                    holder.ivCheck.setImageDrawable(context.getResources().getDrawable((Config.isNightMode ? R.drawable.ic_action_checked : R.drawable.ic_action_checked_in)));
                    holder.ivCheck.setVisibility(View.VISIBLE);
                    holder.ivCheck.setTag(cm);
                }
                else
                {
                    holder.ivCheck.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.ivCheck.setVisibility(View.GONE);
            }

            if (cm.module.hasThumb)
            {
                cm.module.loadThumb(holder.ivIcon, Utils.dp2px(30), (int) Utils.dp2px(51.6f));
            }
            else
            {
                holder.ivIcon.setImageDrawable(context.getResources().getDrawable((Config.isNightMode ? R.drawable.ic_action_book : R.drawable.ic_action_book_in)));
            }

            if (isWithSelects)
            {
                holder.cbSelect.setTag(cm);
                // The listener reads the row from the box's tag, so a recycled box toggles the row
                // it currently shows.
                holder.cbSelect.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ContextMenuData item = (ContextMenuData) view.getTag();
                        // Only the field flips; a row backed by a setting keeps showing the
                        // setting's value next time it binds.
                        item.selected = !item.selected;
                    }
                });
                holder.cbSelect.setVisibility(View.VISIBLE);
                // Set from isSelected on every bind so a recycled box does not keep the previous
                // row's tick.
                holder.cbSelect.setChecked(cm.isSelected());
            }
            else
            {
                holder.cbSelect.setVisibility(View.GONE);
            }

            if (isSelected)
            {
                // Adding 0x20000000 to 0x079DD0 gives 0x20079DD0, the same RGB as the drag colour
                // with a lower alpha byte.
                row.setBackgroundColor(Integer.parseInt("079dd0", 16) + 0x20000000);
            }
            else
            {
                row.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            return row;
        }

        /**
         * which is a position in filtered, so a swipe on a filtered list removes the matching row
         * from items too.
         */
        public void onRemove(int which)
        {
            if (which < 0 || which > this.getCount()) return;
            // The row leaves items as well, or the next notifyDataSetChanged would bring it back.
            items.remove(filtered.remove(which));
        }

        /**
         * Moves the row within filtered, then gives each items row whose module shares an
         * identifier with the entry at filtered index j the order j + 1; dropping index 0 onto 2
         * in [A, B, C] yields B=1, C=2, A=3.
         */
        public void onDrop(int from, int to)
        {
            ContextMenuData data = filtered.get(from);
            filtered.remove(from);
            filtered.add(to, data);

            for (int j = 0; j < filtered.size(); j++)
            {
                data = filtered.get(j);

                for (int i = 0; i < items.size(); i++)
                {
                    ContextMenuData cm = items.get(i);
                    if (cm.module.isSameIdentifierAs(data.module)) cm.order = j + 1;
                }
            }
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Both filters must match when both are set; module type and language are compared by
            // exact equals.
            boolean isFiltering = (filterLanguage != null || filterType != null);
            filtered.clear();
            if (isFiltering)
            {
                bShowDrags = false;
                ArrayList<ContextMenuData> arr = new ArrayList<ContextMenuData>();
                for (int i = 0; i < items.size(); i++)
                {
                    ContextMenuData cm = items.get(i);
                    if ((filterType == null || cm.module.type.equals(filterType)) && (filterLanguage == null || cm.module.language.equals(filterLanguage))) arr.add(cm);
                }
                filtered = arr;
            }
            else
            {
                bShowDrags = true;
                // A shallow copy: rows are shared with items, but moves in filtered leave items'
                // positions alone.
                filtered = (ArrayList<ContextMenuData>) items.clone();
            }
            super.notifyDataSetChanged();
        }

        @Override
        public ContextMenuData getItem(int position)
        {
            return filtered.get(position);
        }

        @Override
        public int getCount()
        {
            return filtered.size();
        }

        /**
         * Looks up the row's child views once per inflated row and keeps them on the row as its
         * tag.
         */
        private class ViewHolder
        {
            public ImageView btHandle;
            public TextView tvTitle, tvTitleShort, tvNote;
            public ImageView ivCheck, ivIcon;
            public CheckBox cbSelect;

            ViewHolder(View row)
            {
                btHandle = (ImageView) row.findViewById(R.id.idModulesMenuRowDragHandle);
                tvTitle = (TextView) row.findViewById(R.id.idModulesMenuRowTitle);
                tvTitleShort = (TextView) row.findViewById(R.id.idModulesMenuRowTitleShort);
                tvNote = (TextView) row.findViewById(R.id.idModulesMenuRowNote);
                ivCheck = (ImageView) row.findViewById(R.id.idModulesMenuRowIconCheck);
                ivIcon = (ImageView) row.findViewById(R.id.idModulesMenuRowIcon);
                cbSelect = (CheckBox) row.findViewById(R.id.idModulesMenuRowSelect);
                row.setTag(this);
            }
        }
    }

    /**
     * INVISIBLE keeps the progress bar's space in the layout, so the list does not shift when
     * loading ends.
     */
    public void toggleSearching(boolean isSearching)
    {
        pbLoading.setVisibility(isSearching ? View.VISIBLE : View.INVISIBLE);
    }
}
