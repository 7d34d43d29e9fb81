/*
 * Wraps an Android Spinner so callers work with SpinnerExData entries (title, id, value and a
 * 1-based position) instead of raw adapter rows. Every constructor funnels into initialize, which
 * hooks the spinner's selection callback, installs a DataAdapter over an empty list and then loads
 * any given entries. That adapter list is the single store that add, setItems, the lookups and
 * getSelectedItem all read. Selection flows from the Spinner's callback into the cached position
 * and selected entry and then to the registered OnSpinnerExItemSelectedListener, with the first
 * callback after setup swallowed.
 */
package bible.lexicon.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import bible.lexicon.R;

import java.util.ArrayList;

public class SpinnerEx
{
    private Context context;
    private DataAdapter adapter;
    private Spinner spinner;

    /**
     * Last position reported by the selection callback, or the constructor's selectedIndex before
     * any callback arrives; getSelectedPosition asks the Spinner directly instead.
     */
    private int position;
    private OnSpinnerExItemSelectedListener listener;

    private boolean firstCall;       // skips the selection event fired when the adapter is first set

    public SpinnerEx(Context context, View spinnerControl)
    {
        initialize(context, null, spinnerControl, 0);
    }

    public SpinnerEx(Context context, ArrayList<SpinnerExData> items, View spinnerControl, int selectedIndex)
    {
        initialize(context, items, spinnerControl, selectedIndex);
    }

    public SpinnerEx(Context context, String[] stringlist, View spinnerControl)
    {
        ArrayList<SpinnerExData> items = new ArrayList<SpinnerExData>();
        for (int t=0; t<stringlist.length;t++)
        {
            SpinnerExData item = new SpinnerExData();
            // Positions are 1-based, so the first string gets 1, and setPositionByValue later
            // subtracts one to turn a position back into an adapter index.
            item.position = t + 1;
            item.title = stringlist[t];

            items.add(item);
        }

        initialize(context, items, spinnerControl, 0);
    }

    public SpinnerEx(Context context, ArrayList<String> stringlist, View spinnerControl)
    {
        // A null list leaves items null, which initialize treats as no entries, giving an empty
        // spinner.
        ArrayList<SpinnerExData> items = null;

        if (stringlist != null)
        {
            items = new ArrayList<SpinnerExData>();
            for (int t=0; t<stringlist.size();t++)
            {
                SpinnerExData item = new SpinnerExData();
                item.position = t + 1;
                item.title = stringlist.get(t);

                items.add(item);
            }
        }

        initialize(context, items, spinnerControl, 0);
    }

    private void initialize(Context context, ArrayList<SpinnerExData> items, View spinnerControl, int selectedIndex)
    {
        this.context = context;

        // Set default values
        spinner = (Spinner) spinnerControl;
        adapter = null;
        selected = null;
        position = selectedIndex;
        listener = null;

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // The flag is armed just before the adapter is installed, so the first callback
                // the Spinner delivers after setup is dropped and neither the cache nor the
                // listener sees it; every later callback gets through.
                if (firstCall)
                    firstCall = false;    // avoid to launch onItemSelection more than once
                else
                {
                    SpinnerEx.this.position = position;
                    // Re-reads the entry from the spinner's own selection, so selected matches the
                    // position just stored.
                    selected = getSelectedItem();

                    // launch listener if not null
                    if (listener != null)
                        listener.onItemSelected(position, selected.value);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do here
            }
        });

        firstCall = true;

        // Starts from an empty list and fills it through setItems, so the adapter keeps one list
        // object for its whole life.
        adapter = new DataAdapter(this.context, new ArrayList<SpinnerExData>());
        this.spinner.setAdapter(adapter);

        if (items != null)
            setItems(items);

        // Index 0 is the Spinner's default, so only other indices need an explicit selection call.
        if (selectedIndex != 0)
            spinner.setSelection(selectedIndex);
    }

    public interface OnSpinnerExItemSelectedListener
    {
        void onItemSelected(int position, Object value);
    }

    /**
     * Lets setPositionByValue test entry values with caller-defined equality, since value is an
     * untyped Object.
     */
    public interface SpinnerExValueComparator
    {
        boolean match(Object itemValue, Object value);
    }

    public static class SpinnerExData
    {
        /**
         * 1-based place given when the entry was built; it defaults to 1 and nothing here updates
         * it when entries are inserted or removed.
         */
        public int position;
        public int id;
        public String title;
        public Object value;

        public SpinnerExData()
        {
            this.position = 1;
            this.id = 0;
            this.title  = null;
            this.value = null;
        }
    }

    private SpinnerExData selected;

    private class DataAdapter extends ArrayAdapter<SpinnerExData>
    {
        private final int itemLayout;
        /**
         * The same list handed to ArrayAdapter, so super.add, insert and clear change what
         * getCount, getItem and getItems read here.
         */
        public ArrayList<SpinnerExData> items;
        private LayoutInflater inflater = null;

        public DataAdapter(Context context, ArrayList<SpinnerExData> items, int resourceItemLayout)
        {
            super(context, resourceItemLayout, items);
            this.itemLayout = resourceItemLayout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        public DataAdapter(Context context, ArrayList<SpinnerExData> items)
        {
            this(context, items, R.layout.control_spinnerex_select);
        }


        @Override
        public void add(SpinnerExData item)
        {
            this.add(item, -1, false);
        }

        /**
         * A non-negative index inserts through super.insert, appending through super.add; both
         * notify on their own while notify-on-change is on (the default). An index beyond the size
         * throws IndexOutOfBoundsException.
         */
        public void add(SpinnerExData item, int index, boolean notify)
        {
            if (index > -1)
                super.insert(item, index);
            else
                super.add(item);

            // notify if needed
            if (notify)
                this.notifyDataSetChanged();
        }

        /**
         * Clears, then appends each entry without its own notify, and ends with a single
         * notifyDataSetChanged; a null list throws NullPointerException after the clear.
         */
        public void setItems(ArrayList<SpinnerExData> items)
        {
            this.clear();

            for (int t=0; t<items.size(); t++)
            {
                SpinnerExData entry = items.get(t);
                this.add(entry, -1, false);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            if (this.items == null)
                return(0);

            return this.items.size();
        }

        @Override
        public SpinnerExData getItem(int position)
        {
            if (this.items == null)
                return(null);

            return this.items.get(position);
        }

        public ArrayList<SpinnerExData> getItems()
        {
            return this.items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row on every call and ignores convertView; the closed spinner uses
            // itemLayout while getDropDownView uses the dropdown item layout, and both fill only
            // the text1 TextView with the title.
            View view = inflater.inflate(this.itemLayout, null);
            SpinnerExData item = this.items.get(position);

            if (item != null)
            {
                // my layout file just constains a textview
                TextView tv = view.findViewById(R.id.text1);
                tv.setText(item.title);
            }

            return(view);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View view = inflater.inflate(R.layout.control_spinnerex_item, null);
            SpinnerExData item = this.items.get(position);

            if (item != null)
            {
                // my layout file just constains a textview
                TextView tv = view.findViewById(R.id.text1);
                tv.setText(item.title);
            }

            return(view);
        }
    }

    public void add(String title, Object value, int id, int position)
    {
        SpinnerExData item = new SpinnerExData();
        // The new entry's 1-based position is the count plus one even when it is inserted at an
        // index: with two entries it gets 3 wherever it lands. The position parameter is an
        // adapter index, and -1 appends.
        item.position = this.adapter.getCount()+1;
        item.id = id;
        item.title = title;
        item.value = value;

        this.adapter.add(item, position, false);
    }

    public void add(String title, Object value)
    {
        this.add(title, value, 0, -1);
    }

    public void add(String title, Object value, int id)
    {
        this.add(title, value, id, -1);
    }

    public void setItems(ArrayList<SpinnerExData> items)
    {
        this.adapter.setItems(items);
    }

    public void setItemsFromStringList(ArrayList<String> items)
    {
        // add data to spinner list
        for (int t=0; t<items.size(); t++)
        {
            SpinnerExData item = new SpinnerExData();
            item.title = items.get(t);

            // Entries built here keep the defaults, position 1 and id 0, and are appended after
            // any existing ones rather than replacing them.
            this.adapter.add(item, -1, false);
        }
        this.adapter.notifyDataSetChanged();
    }

    public boolean hasItem(String title)
    {
        // Returns on the first entry whose title equals the given one exactly, case included.
        int itemcount = this.adapter.getCount();
        for (int t=0; t<itemcount; t++)
            if (this.adapter.getItem(t).title.equals(title))
                return(true);

        return(false);
    }

    public void clear()
    {
        this.adapter.clear();
    }


    public void setPosition(int position)
    {
        this.spinner.setSelection(position);
    }

    public void setPositionById(int id)
    {
        // Selects the first entry with a matching id by its adapter index; with no match the
        // selection stays as it was.
        for (int t=0; t<this.adapter.getCount();t++)
        {
            SpinnerExData entry = this.adapter.getItem(t);
            if (entry.id == id)
            {
                this.setPosition(t);
                return;
            }

        }
    }

    public void setPositionByValue(Object value, SpinnerExValueComparator comparator)
    {
        for (int t=0; t<this.adapter.getCount();t++)
        {
            SpinnerExData entry = this.adapter.getItem(t);
            if (comparator.match(entry.value, value))
            {
                // Uses the entry's stored 1-based position, not the loop index: an entry built
                // from the third string has position 3 and selects index 2.
                this.setPosition(entry.position-1);
                return;
            }
        }
    }

    public ArrayList<SpinnerExData> getItems()
    {
        return this.adapter.getItems();
    }

    /**
     * Reads the spinner's current selection, which can differ from the cached position until the
     * selection event has run. An empty spinner reports position -1 and gives null.
     */
    public SpinnerExData getSelectedItem()
    {
        return this.getSelectedPosition() < 0 ? null : this.adapter.getItems().get(this.getSelectedPosition());
    }

    public int getSelectedPosition()
    {
        return this.spinner.getSelectedItemPosition();
    }

    /**
     * Replaces any earlier listener; passing null silences callbacks while the cached position and
     * entry still update.
     */
    public void setOnItemListener(OnSpinnerExItemSelectedListener listener)
    {
        this.listener = listener;
    }

    public View getView()
    {
        return this.spinner;
    }
}
