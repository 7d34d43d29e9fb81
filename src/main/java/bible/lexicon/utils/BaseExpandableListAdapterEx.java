/*
 * Supplies a base for expandable list adapters: it inflates group and child rows from two layout
 * resources and leaves the data and the binding to overridable hooks. The group count comes from
 * the items list, while child counts, child and group items, holder setup and row binding come
 * from methods that return 0, null or the unchanged view here. Rows are inflated with an inflater
 * taken from MainActivity.hThis. The child holder hook runs only when a row is first inflated, so
 * binding has to work on recycled rows too.
 */
package bible.lexicon.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import bible.lexicon.MainActivity;

import java.util.ArrayList;

public class BaseExpandableListAdapterEx extends BaseExpandableListAdapter {

    protected LayoutInflater inflater;

    /**
     * Group data. While it is null the adapter reports no groups, and getGroup and getChild return
     * null. Only its size is read here, so what each element holds is up to the subclass.
     */
    protected ArrayList<Object> items;
    protected int groupLayout, childLayout;

    public BaseExpandableListAdapterEx(Context context, int groupLayout, int childLayout) {

        this.groupLayout = groupLayout;
        this.childLayout = childLayout;

        inflater = (LayoutInflater) MainActivity.hThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        //Get the child ID
        return(0);

    }

    @Override
    public long getGroupId(int groupPosition) {

        //Get the group ID
        return(groupPosition);

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Only a freshly inflated view gets a holder. A recycled convertView already carries the
        // holder attached the first time, so getChildLayout has to rebind every field.
        if(convertView == null) {
            // Create a view
            convertView = inflater.inflate(childLayout, null);

            // Create the holders
            getChildHolderView(convertView);
        }

        // Runs for both new and recycled rows, and the list shows whatever view the hook returns.
        convertView = getChildLayout(convertView, groupPosition, childPosition);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if(convertView == null) {
            // Create a view
            convertView = inflater.inflate(groupLayout, null);

            convertView = getGroupLayout(convertView, groupPosition);
        } else {
            convertView = getGroupLayout(convertView, groupPosition);
        }

        return(convertView);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return(true);
    }

    /**
     * The framework calls getChildrenCount, which forwards to getChildCount. A subclass therefore
     * sets child counts by overriding getChildCount; the 0 returned here leaves every group empty.
     */
    public int getChildrenCount(int groupPosition) {

        return(getChildCount(groupPosition));

    }

    public int getChildCount(int groupPosition) {

        return(0);

    }

    public Object getChild(int groupPosition, int childPosition) {

        if(items != null) {
            return(getChildItem(groupPosition, childPosition));
        } else {
            return(null);
        }

    }

    public Object getGroup(int position) {

        if(items != null) {
            return getGroupItem(position);
        } else {
            return(null);
        }

    }

    public int getGroupCount() {

        // Example: a list of 3 items shows 3 groups, and a null list shows none.
        if(items != null) {
            return(items.size());
        } else {
            return(0);
        }

    }

    public Object getChildItem(int groupPosition, int childPosition) {

        return(null);

    }

    public Object getGroupItem(int position) {

        return(null);

    }

    public void getChildHolderView(View convertView) {

    }

    public View getChildLayout(View convertView, int groupPosition, int childPosition) {

        return(convertView);

    }

    public View getGroupLayout(View convertView, int groupPosition) {

        return(convertView);

    }

    /**
     * Tags the row view with itself on construction, so a binding hook can get it back through
     * getTag instead of searching the view tree again.
     */
    public static class BaseExpandableListAdapterViewHolder {

        public BaseExpandableListAdapterViewHolder(View v) {

            ini(v);
        }

        public void ini(View v) {
            // Store this as a tag for the view
            v.setTag(this);
        }

    }

}
