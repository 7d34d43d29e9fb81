/*
 * Shows a folder browser in a themed dialog and, when OK is pressed, reports the checked entries
 * through a listener. open lists a folder into the entries list, which the adapter wraps directly,
 * so relisting is a clear, a refill and a notify. The selection is a separate list that survives
 * moves between folders. Row clicks navigate, checkbox clicks change the selection, and
 * single-selection mode keeps at most one entry. Without setRoot no folder is listed and the
 * dialog shows an empty list.
 */
package bible.lexicon.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import bible.lexicon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A themed AlertDialog browsing the folders under a root. A row click opens the folder (the ".."
 * row goes one level up, never above the root); the row's checkbox selects it. OK hands the
 * selected entries to the FilePickerListener; an empty list means nothing was chosen.
 */
public class FilePicker
{
    /**
     * The caller's context, used for strings and the adapter; views and the dialog use the themed
     * wrapper.
     */
    private final Context        context;
    private final LayoutInflater inflater;
    private final AlertDialog    dialog;
    private final TextView       tvPath;
    private final EntryAdapter   adapter;
    /**
     * The adapter's backing list, so every change open makes here is what the adapter shows.
     */
    private final ArrayList<File> entries;
    /**
     * Entries checked in any folder, kept in the order they were checked; OK passes a copy of this
     * list.
     */
    private final ArrayList<File> selected;

    /**
     * Kept absolute so it compares equal to the parent folders reached while browsing.
     */
    private File                 root;
    private File                 current;
    private boolean              isSelectMultiple;
    private boolean              isDirectoriesOnly;
    private FilePickerListener   listener;

    public interface FilePickerListener
    {
        void onSelected(ArrayList<File> files);
    }

    public FilePicker(Context context)
    {
        // Themed as ContextMenu does; the rows are inflated in the same theme as the dialog.
        Context themed = new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom);
        this.context  = context;
        this.inflater = LayoutInflater.from(themed);
        this.entries  = new ArrayList<File>();
        this.selected = new ArrayList<File>();
        this.isSelectMultiple = true;

        View content = inflater.inflate(R.layout.control_filepicker, null);
        tvPath = (TextView) content.findViewById(R.id.filepickerSelectedPath);
        ListView list = (ListView) content.findViewById(R.id.filepickerList);
        list.setAdapter(adapter = new EntryAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on a file row does nothing. The ".." entry is the parent folder, so
                // clicking it goes up.
                File file = entries.get(position);
                if (file.isDirectory())
                    open(file);
            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(themed);
        builder.setTitle(context.getString(R.string.filepickerTitle));
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The listener gets a copy, so later checks do not change its list; the selection
                // itself is kept after both OK and cancel.
                if (listener != null)
                    listener.onSelected(new ArrayList<File>(selected));
            }});
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
    }

    public void setRoot(String path)
    {
        // listFiles of an absolute folder gives absolute children, and File.equals compares paths.
        // Making the root absolute lets current.equals(root) hold when ".." leads back to the
        // root, even if a relative path was given.
        root = new File(path).getAbsoluteFile();
        open(root);
    }

    public void setSelectMultiple(boolean isSelectMultiple)
    {
        this.isSelectMultiple = isSelectMultiple;
    }

    public void setDirectoriesOnly()
    {
        isDirectoriesOnly = true;
        // Relists the folder already shown, so the call works either before or after setRoot.
        if (current != null)
            open(current);
    }

    public void setFilePickerListener(FilePickerListener listener)
    {
        this.listener = listener;
    }

    public void show()
    {
        dialog.show();
    }

    /**
     * Lists the folder: first ".." (the parent) unless it is the root, then its folders and, unless
     * directories only, its files, each group sorted by name.
     */
    private void open(File folder)
    {
        current = folder;
        entries.clear();
        // getParentFile is null at the top of the file system, which therefore gets no ".." row
        // either.
        if (!current.equals(root) && current.getParentFile() != null)
            entries.add(current.getParentFile());

        // null for an unreadable folder, which leaves only the ".." row.
        File[] files = current.listFiles();
        if (files != null) {
            // Sorted once and then read twice, so that folders come before files.
            Arrays.sort(files);
            for (File f : files)
                if (f.isDirectory() && !f.isHidden())
                    entries.add(f);
            if (!isDirectoriesOnly)
                for (File f : files)
                    if (f.isFile() && !f.isHidden())
                        entries.add(f);
        }
        tvPath.setText(current.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }

    private boolean isParentRow(File file)
    {
        // The current folder's parent never appears among its own children, so a match here, away
        // from the root, identifies the ".." row.
        return file.equals(current.getParentFile()) && !current.equals(root);
    }

    private class EntryAdapter extends ArrayAdapter<File>
    {
        EntryAdapter()
        {
            super(context, R.layout.control_filepicker_item, entries);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.control_filepicker_item, null);
            File file = entries.get(position);
            boolean isParent = isParentRow(file);

            ((TextView) convertView.findViewById(R.id.idFilepickerItemTitle)).setText(isParent ? ".." : file.getName());
            ImageView thumb = (ImageView) convertView.findViewById(R.id.idFilepickerItemThumb);
            if (file.isDirectory())
                thumb.setImageResource(Config.isNightMode ? R.drawable.folder : R.drawable.folder_in);
            else
                thumb.setImageDrawable(null);

            CheckBox check = (CheckBox) convertView.findViewById(R.id.idFilepickerItemCheck);
            // The tag is reset on every bind so a recycled checkbox selects the entry now shown.
            check.setTag(file);
            // INVISIBLE rather than GONE keeps this row laid out like the others.
            check.setVisibility(isParent ? View.INVISIBLE : View.VISIBLE);
            check.setChecked(selected.contains(file));
            check.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    File tag = (File) v.getTag();
                    boolean isChecked = ((CheckBox) v).isChecked();
                    // In single mode the clear runs before the add: with A checked, checking B
                    // leaves only B, and unchecking B then leaves nothing.
                    if (!isSelectMultiple)
                        selected.clear();
                    selected.remove(tag);
                    if (isChecked)
                        selected.add(tag);
                    // Rebinds the visible rows so that a box whose entry was dropped in single
                    // mode shows as unchecked.
                    notifyDataSetChanged();
                }});
            return convertView;
        }
    }
}
