/*
 * Shows a themed dialog with a list of menu rows, each a ContextMenuData added through add(), and
 * reports row taps, checkbox selections and removals to optional listeners. The constructor picks
 * one row layout for all rows from its flags, inflates the dialog content and binds a MenuAdapter
 * to the same items list, so add() and the adapter's remove() both change what the list shows. A
 * row tap stores its position and then calls hide(). hide() reports the selected and unselected
 * values to the selection listener and dismisses the dialog, and only after that is the item-click
 * listener called. Items are normally added with add() before show().
 */
package bible.lexicon.ui.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;

import java.util.ArrayList;

public class ContextMenu
{
    //controls
    private MenuAdapter          adapter;
    private ListView             list;
    protected LayoutInflater     inflater;
    private final AlertDialog    dialog;
    private final View           content;
    private final boolean        isWithSelect;
    private final boolean        isWithRemove;
    /**
     * Written only through setSelectedObject and read only through getSelectedObject; the menu
     * itself never uses it.
     */
    protected Object             selectedObject;
    /**
     * Set to the tapped row's index before the dialog closes, so a click listener can read it
     * through getSelectedPosition.
     */
    protected int                selectedPosition;

    //data
    private final int            layoutRow;
    /**
     * Backing list shared with the adapter: row positions in the ListView are indices into this
     * list.
     */
    protected ArrayList<ContextMenuData> items;

    //events
    private OnItemClickListener  onItemClickListener;
    private OnSelectedListener   onSelectedListener;
    private OnRemovedListener    onRemovedListener;
    protected Context            context;

    public ContextMenu(Context ctx)
    {
        this(ctx, false, false);
    }
    public ContextMenu(Context ctx, boolean isWithSelect)
    {
        this(ctx, isWithSelect, false);
    }
    /**
     * The context must be an Activity, because iniList casts it to one when building the adapter.
     */
    public ContextMenu(Context ctx, boolean isWithSelect, boolean isWithRemove)
    {
        int nightMode, dayMode;

        this.context           = ctx;
        this.inflater          = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.content           = inflater.inflate(R.layout.control_context_menu, null);
        this.onRemovedListener = null;
        this.onItemClickListener = null;
        this.onSelectedListener  = null;
        this.isWithSelect = isWithSelect;
        this.isWithRemove = isWithRemove;


        // When both flags are true the select row layout is chosen, because isWithSelect is tested
        // first.
        if(isWithSelect)
            layoutRow = R.layout.control_context_menu_row_selects;
        else
        if(isWithRemove)
            layoutRow = R.layout.control_context_menu_row_removes;
        else
            layoutRow = R.layout.control_context_menu_row;

        nightMode = R.style.DialogBoxesCustomDark;
        dayMode   = R.style.DialogBoxesCustom;

        // The theme is fixed when the dialog is built, so a later change of Config.isNightMode
        // does not restyle this menu.
        AlertDialog.Builder bxContext = new AlertDialog.Builder(new ContextThemeWrapper(context, (Config.isNightMode ? nightMode : dayMode)));
        // Closing with this button goes through hide(), so the selection listener also fires on a
        // plain close, not only after a row tap.
        bxContext.setNegativeButton(context.getString(R.string.dialogBoxesClose),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        hide();
                    }
                }
                );
        bxContext.setView(content);
        this.dialog = bxContext.create();


        this.items = new ArrayList<ContextMenuData>();
        iniList();
    }



    private void iniList()
    {
        list = (ListView)content.findViewById(R.id.idContextMenuItems);
        // The adapter is built over items itself, so adding to or removing from that list shows up
        // once notifyDataSetChanged runs.
        list.setAdapter(adapter = new MenuAdapter((Activity)context, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ContextMenuData item;

                    selectedPosition = position;
                    item = items.get(position);
                    // hide() runs before the click listener. A selection listener therefore sees
                    // the final checkbox state first, and the dialog is already dismissed when
                    // onClick runs.
                    hide();
                    if(onItemClickListener != null)
                        onItemClickListener.onClick(ContextMenu.this, item.id, item, item.value);
                }
                }
                );

    }
    public ContextMenuData add(int id, String title)
    {
        return add(id, title, null, false, false, null, null);
    }
    public ContextMenuData add(int id, String title, Drawable icon)
    {
        return add(id, title, null, false, false, icon, null);
    }
    public ContextMenuData add(int id, String title, Object value)
    {
        return add(id, title, value, false, false, null, null);
    }
    public ContextMenuData add(int id, String title, Object value, boolean isSelected)
    {
        return add(id, title, value, isSelected, false, null, null);
    }
    public ContextMenuData add(int id, String title, Object value, boolean isSelected, boolean hasCheck)
    {
        return add(id, title, value, isSelected, hasCheck, null, null);
    }
    /**
     * Each shorter add overload ends here with the missing arguments as false or null.
     */
    public ContextMenuData add(int id, String title, Object value, boolean isSelected, boolean hasCheck, Drawable icon, String note)
    {
        ContextMenuData item = new ContextMenuData();
        item.id       = id;
        item.icon     = icon;
        item.title    = title;
        item.note     = note;
        item.value    = value;
        item.selected = isSelected;
        item.hasCheck = hasCheck;
        this.items.add(item);
        // The adapter is refreshed at once, so items added while the dialog is visible appear
        // immediately.
        adapter.notifyDataSetChanged();
        return item;
    }
    public void setTitle(String title)
    {
        this.dialog.setTitle(title);
    }
    public void show()
    {
        this.dialog.show();
    }
    /**
     * Values are split on each item's raw selected field, not on isSelected(). Example: three
     * items with selected true, false, true give selects [v0, v2] and not_selects [v1], in list
     * order; with no listener the dialog is only dismissed.
     */
    public void hide()
    {
        if(onSelectedListener != null)
        {
            int i;
            ArrayList<Object> notSelected;
            ArrayList<Object> selected;
            ContextMenuData item;

            notSelected = new ArrayList<Object>();
            selected    = new ArrayList<Object>();
            for(i=0; i<items.size(); i++) {
                item = items.get(i);
                if(item.selected)
                    selected.add(item.value);
                else
                    notSelected.add(item.value);
            }
            onSelectedListener.onSelect(this, notSelected, selected);
        }
        this.dialog.dismiss();
    }
    public void setOnItemClickListener(OnItemClickListener onItemClick)
    {
        this.onItemClickListener = onItemClick;
    }
    public void setOnSelectedListener(OnSelectedListener onSelect)
    {
        this.onSelectedListener = onSelect;
    }
    public void setOnRemovedListener(OnRemovedListener onRemove)
    {
        this.onRemovedListener = onRemove;
    }

    public  void setSelectedPosition(int pos)   {this.selectedPosition = pos;}
    public  void setSelectedObject(Object item) {this.selectedObject = item;}
    public  int  getSelectedPosition()          {return this.selectedPosition;}
    public  Object getSelectedObject()          {return this.selectedObject;}

    /**
     * Sets only the selected fields. Rows whose isSelected() reads a setting keep showing that
     * setting's value after the refresh.
     */
    public void setAllSelected(boolean isSelected)
    {
        for(int i=0; i<items.size(); i++)
            items.get(i).selected = isSelected;
        adapter.notifyDataSetChanged();
    }
    public static interface OnSelectedListener
    {
        public void onSelect(ContextMenu menu, ArrayList<Object> not_selects, ArrayList<Object> selects);
    }

    public static interface OnRemovedListener
    {
        public void onRemoved(ContextMenu menu, int id, ContextMenuData item, Object value);
    }

    public static interface OnItemClickListener
    {
        public void onClick(ContextMenu menu, int id, ContextMenuData item, Object value);
    }
    private class MenuAdapter extends ArrayAdapter<ContextMenuData>
    {
        public MenuAdapter(Activity context, ArrayList<ContextMenuData> menu)
        {
            // Every row uses layoutRow, which the ContextMenu constructor fixes before iniList
            // creates this adapter.
            super(context, layoutRow, menu);
        }

        /**
         * Removing through the adapter also removes the item from the shared items list, because
         * the adapter was built over it.
         */
        public void remove(ContextMenuData data)
        {
            super.remove(data);
            this.notifyDataSetChanged();
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            TextView tv;
            ImageView im;
            ContextMenuData menuItem;

            // A recycled row keeps its old views, so the code below rewrites or hides each part
            // for the current item.
            if(convertView == null)
                convertView = inflater.inflate(layoutRow, null);
            menuItem = items.get(position);
            if(menuItem != null)
            {
                if(menuItem.title != null)
                {
                    tv = (TextView)convertView.findViewById(R.id.idContextMenuItemsRowTitle);
                    tv.setText(menuItem.title);
                }
                tv = (TextView)convertView.findViewById(R.id.idContextMenuItemsRowNote);
                if(menuItem.note != null)
                {
                    tv.setText(menuItem.note);
                    tv.setVisibility(View.VISIBLE);
                }
                else
                    tv.setVisibility(View.GONE);

                // Only some row layouts contain the check icon, hence the null test. The icon
                // shows only when hasCheck is set and isSelected() is true.
                im = (ImageView)convertView.findViewById(R.id.idContextMenuItemsRowIconCheck);
                if(im != null)
                {
                    if(menuItem.hasCheck && menuItem.isSelected())
                    {
                        // The check drawable depends on night mode, read each time a row is drawn.
                        im.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_checked : R.drawable.ic_action_checked_in));
                        im.setVisibility(View.VISIBLE);
                        im.setTag(menuItem);
                    }
                    else
                        im.setVisibility(View.GONE);
                }


                im = (ImageView)convertView.findViewById(R.id.idContextMenuItemsRowIcon);
                if(menuItem.icon != null)
                {
                    im.setImageDrawable(menuItem.icon);
                    im.setVisibility(View.VISIBLE);
                }
                else
                    im.setVisibility(View.GONE);

                if(isWithSelect)
                {
                    v = convertView.findViewById(R.id.idContextMenuItemsRowSelect);
                    // The item is kept in the view's tag so the click handler acts on whatever
                    // item the recycled row shows now.
                    v.setTag(menuItem);
                    v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ContextMenuData tag = (ContextMenuData)v.getTag();
                                    // The toggle changes only the field and does not refresh the
                                    // adapter; hide() later reads this field to build the selected
                                    // list.
                                    tag.selected = !tag.selected;
                                }}
                            );
                    ((CheckBox)v).setChecked(menuItem.isSelected());
                }
                // The remove listener is told before the item leaves the list, so it can still
                // read the item's id and value.
                if(isWithRemove)
                {
                    v = convertView.findViewById(R.id.idContextMenuItemsRowRemove);
                    v.setTag(menuItem);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContextMenuData tag = (ContextMenuData)v.getTag();
                            if(onRemovedListener != null)
                                onRemovedListener.onRemoved(ContextMenu.this, tag.id, tag, tag.value);
                            // Calls the adapter's own remove, which also refreshes the list so the
                            // row disappears.
                            remove(tag);
                        }}
                    );
                }
            }
            return convertView;
        }
    }
    /**
     * Non-static inner class, so each instance belongs to a ContextMenu, as add() creates it.
     */
    public class ContextMenuData
    {
        public  int           id;
        public  String        title;
        public  String        note;
        public  Object        value;
        public  Drawable      icon;
        public  boolean       selected = false;
        public  boolean       hasCheck = false;
        public  String        setting = null;
        public  boolean       settingDef = false;
        /**
         * When a setting name is attached, the checked state comes from the app config, with
         * settingDef as the fallback, and the selected field is ignored.
         */
        public  boolean isSelected()
        {
            return (setting != null) ? MainActivity.hThis.config.getSetting(setting, settingDef) : selected;
        }
        public  void setSelectedSetting(String settingName, boolean defaultValue)
        {
            setting = settingName;
            settingDef = defaultValue;
        }
    }
    public boolean hasItems()
    {
        return !items.isEmpty();
    }
}
