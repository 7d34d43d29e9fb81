/*
 * Builds the app's side menu from a JSON string resource. It shows the menu either through a
 * DrawerLayout with an ActionBarDrawerToggle or, on the older-device path, by switching the drawer
 * view's visibility. The constructor finds the views, fills a DrawerMenuAdapter from the JSON,
 * hooks a tab button to show() and wires the chosen open and close mechanism. A tap on a row
 * checks it, closes the drawer and passes the row's data, position and menu id to the registered
 * listener. MainActivity.hThis and its content view must exist before construction.
 */
package bible.lexicon.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawer
{
    private DrawerLayout            drawerLayout;
    private ActionBarDrawerToggle   toggle;
    private final View              vDrawer;
    private final ListView          lvList;
    private final DrawerMenuAdapter lvAdapter;
    private boolean                 bInitialized = false;
    /**
     * Fixed at construction from isCompatible(). show, hide, isOpen and syncState branch on it,
     * choosing either the DrawerLayout or plain visibility.
     */
    private final boolean           isOlderDevice;
    private final LayoutInflater    inflater;

    /*------------------------------------------------------------------------------------------------------------------------------------------*/
    private OnItemClickListener     onItemClickListener;

    public interface OnItemClickListener
    {
        void onClick(DrawerMenuData item, int position, int menuID);
    }
    public void setOnItemClickListener(OnItemClickListener onItemClick)
    {
        this.onItemClickListener = onItemClick;
    }
    public NavigationDrawer(View content)
    {
        // isCompatible() returns true, so the DrawerLayout branch is the one taken.
        this.isOlderDevice = !isCompatible();
        this.onItemClickListener = null;
        this.inflater = (LayoutInflater) MainActivity.hThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(!isOlderDevice)
            this.drawerLayout = (DrawerLayout)content.findViewById(R.id.drawer_layout);
        this.vDrawer      = content.findViewById(R.id.idDrawer);
        this.lvList       = (ListView)content.findViewById(R.id.idDrawerList);
        this.lvAdapter    = new DrawerMenuAdapter(MainActivity.hThis, new ArrayList<DrawerMenuData>());

        this.lvList.setAdapter(lvAdapter);
        this.lvList.setOnItemClickListener(new DrawerItemClickListener());


        if(isOlderDevice)
        {
            vDrawer.setVisibility(View.GONE);
            MainActivity.hThis.content.findViewById(R.id.idDrawerTabsClose).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            hide();
                        }
                    }
            );
        }
        else
        {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // Invalidating the options menu on open and close lets the activity rebuild its action
            // bar items for the new drawer state.
            drawerLayout.setDrawerListener(toggle = new ActionBarDrawerToggle(MainActivity.hThis, drawerLayout, R.string.drawer_open, R.string.drawer_close)
            {
                public void onDrawerClosed(View drawerView)
                {
                    MainActivity.hThis.invalidateOptionsMenu();
                }
                public void onDrawerOpened(View drawerView)
                {
                    MainActivity.hThis.invalidateOptionsMenu();
                }
            });

        }
        // This tab button opens the drawer on both paths.
        MainActivity.hThis.content.findViewById(R.id.idTabViewTabsDrawer).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        show();
                    }
                }
        );

        bInitialized = true;

    }

    /**
     * Passes a menu selection to the toggle, which handles the home button that opens or closes
     * the drawer; returns whether the toggle used it.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return this.toggle.onOptionsItemSelected(item);
    }

    public boolean isOpen()
    {
        // On the older-device path, "open" means the drawer view is not GONE.
        return (isOlderDevice) ? (vDrawer.getVisibility() != View.GONE) : this.drawerLayout.isDrawerOpen(this.vDrawer);
    }
    public void syncState()
    {
        if(!isOlderDevice)
            this.toggle.syncState();
    }
    /**
     * Disabling locks the drawer open rather than closed; enabling unlocks it.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.drawerLayout.setDrawerLockMode((isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_OPEN));
    }
    public void show()
    {
        if(isOlderDevice)
            vDrawer.setVisibility(View.VISIBLE);
        else
            this.drawerLayout.openDrawer(Gravity.LEFT);
    }
    public void hide()
    {
        if(isOlderDevice)
            vDrawer.setVisibility(View.GONE);
        else
            this.drawerLayout.closeDrawer(vDrawer);
    }
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            DrawerMenuData item;

            item = lvAdapter.getItem(position);
            // Marks the row as checked before closing, so the current choice stays highlighted in
            // the list.
            lvList.setItemChecked(position, true);
            hide();
            if(onItemClickListener != null)
                onItemClickListener.onClick(item, position, item.id);
        }
    }

    //<editor-fold desc="Adapter">
    public static class DrawerMenuData
    {
        public int id;
        public int icon;
        public int layout;
        public boolean isGroup;
        public boolean isSubitem;
        public String title;

        /**
         * For rows with their own layout resource; getView inflates that layout instead of
         * choosing one by group.
         */
        public DrawerMenuData(int layout)
        {
            this.isGroup = this.isSubitem = false;
            this.layout = layout;
        }
        /**
         * The keys id, icon and title are read with getInt and getString, which throw when a key
         * is missing. The exception is logged, and fields not yet set keep their defaults.
         */
        public DrawerMenuData(JSONObject item, boolean isGroup, boolean isSubitem)
        {
            try {
                String s;
                int nId;

                this.id   = item.getInt("id");
                this.icon  = 0;
                // An empty icon name, or one that matches no drawable, leaves icon at 0, and
                // getView then makes the thumbnail invisible.
                if((s = item.getString("icon")) != null && s.length() > 0)
                {
                    nId = MainActivity.hThis.getResources().getIdentifier(s, "drawable", MainActivity.hThis.getPackageName());
                    if(nId != 0)
                        this.icon = nId;
                }
                this.title = item.getString("title");
                // A title that names a string resource is replaced by that resource's text;
                // otherwise the text is shown as written.
                if(this.title != null && this.title.length() > 0)
                {
                    nId = MainActivity.hThis.getResources().getIdentifier(this.title, "string", MainActivity.hThis.getPackageName());
                    if(nId != 0)
                        this.title = MainActivity.hThis.getResources().getString(nId);
                }
                this.isGroup   = isGroup;
                this.isSubitem = isSubitem;
            }
            catch(JSONException je) {

                Debug.exception(this, je, true);
            }
        }
    }
    private class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuData>
    {
        /**
         * The same list passed to super. The overrides below read and change it directly and
         * refresh the view after each change.
         */
        private final ArrayList<DrawerMenuData> items;
        public DrawerMenuAdapter(Activity activity, ArrayList<DrawerMenuData> list)
        {
            super(activity, R.layout.drawer_list_item, list);

            JSONArray jMenu;
            JSONArray jSubMenu;
            JSONObject jItem;

            this.items = list;
            try
            {
                // Each top-level entry with an items array becomes a group row, followed by its
                // children as subitems, in JSON order.
                jMenu = new JSONArray(MainActivity.hThis.getResources().getString(R.string.drawerMenu));
                for(int i = 0; i < jMenu.length(); i++)
                {
                    jItem = jMenu.getJSONObject(i);
                    add(new DrawerMenuData(jItem, !jItem.isNull("items"), false));
                    if(!jItem.isNull("items"))
                    {
                        jSubMenu = jItem.getJSONArray("items");
                        for(int ii = 0; ii < jSubMenu.length(); ii++)
                        {
                            jItem = jSubMenu.getJSONObject(ii);
                            // Only subitems are filtered: the donation entry is dropped unless
                            // Config.isDonations is set.
                            if(Config.isDonations || jItem.getInt("id") != Config.ID_DRAWERMENU_DONATION)
                                add(new DrawerMenuData(jItem, false, true));
                        }
                    }
                }
            }
            catch(JSONException je) {

                Debug.exception(this, je, true);
            }
        }
        public DrawerMenuData getItem(int item)
        {
            // Reads the shared list directly, so positions from the click listener map straight
            // onto added items.
            return this.items.get(item);
        }
        public void add(DrawerMenuData item)
        {
            this.items.add(item);
            this.notifyDataSetChanged();
        }
        public int getCount()
        {
            return this.items.size();
        }

        public void remove(DrawerMenuData item)
        {
            this.items.remove(item);
            this.notifyDataSetChanged();
        }

        /**
         * A new view is inflated for every row instead of reusing convertView, since rows can need
         * different layouts.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            TextView tv;
            ImageView im;
            DrawerMenuData item;

            item = items.get(position);
            // A layout set on the item wins; otherwise group rows and plain rows get their own
            // layouts.
            if(item != null && item.layout != 0)
                v = inflater.inflate(item.layout, null);
            else
            if(item.isGroup)
                v = inflater.inflate(R.layout.drawer_list_group, null);
            else
                v = inflater.inflate(R.layout.drawer_list_item, null);

            if(item != null)
            {
                im = (ImageView)v.findViewById(R.id.idDrawerItemThumb);
                if(im != null && item.icon != 0)
                    im.setImageDrawable(MainActivity.hThis.getResources().getDrawable(item.icon));
                else
                if(im != null)
                    im.setVisibility(View.INVISIBLE);
                tv = (TextView) v.findViewById(R.id.idDrawerItemTitle);
                if(tv != null)
                    tv.setText((item.isGroup ? item.title.toUpperCase() : item.title));
            }
            return v;
        }
    }
    //</editor-fold>

    public static boolean isCompatible()
    {
        return true;
    }
}
