/*
 * Builds a debug tab that lists log entries and has buttons to mail the log, open the log file,
 * open the database viewer and clear the log. The constructor inflates the layout through TabBase,
 * wires up the list and the buttons, then calls Debug.deviceInfo and Debug.scanRootFolder; these
 * can route entries back through add when MainActivity's tabDebug points to this tab. add may be
 * called from any thread and posts list changes to the UI thread. Each entry is a DebugData
 * holding a time, a source name and a description, and tapping an entry opens a menu to run its
 * description in the DB viewer or mail it.
 */
package bible.lexicon.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBViewer;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class DebugActivity extends TabBase {

    /**
     * Created in iniList. add checks it for null because entries can be posted at any time, while
     * clear assumes it is already set.
     */
    private TabDebugListAdapter listAdapter = null;
    private ListView            list        = null;

    public DebugActivity(Context context) {
        super(context, R.layout.debug);
        // iniList runs before the Debug calls below, so the adapter exists if those calls lead
        // back to add.
        iniList();
        iniButtons();
        Debug.deviceInfo();
        Debug.scanRootFolder();
    }

    private void iniList() {
        list = content.findViewById(R.id.idTabDebugList);
        // Always-scroll transcript mode keeps the newest entry in view, since add appends entries
        // at the end of the list.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped entry is passed as the extra of both menu items, and the click
                // handler gets it back by casting extra.
                final DebugData data = listAdapter.getItem(position);
                ContextMenu menu = new ContextMenu(context, false);
                menu.setTitle("Select action");
                menu.add(1, "Perform SQL", data);
                menu.add(2, "Send by mail", data);
                menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
                    @Override
                    public void onClick(ContextMenu menu, int actionId, ContextMenu.ContextMenuData data, Object extra) {
                        DebugData debugData = (DebugData) extra;
                        switch (actionId) {
                            case 1:
                                // This is the Perform SQL action: it opens a new DB viewer tab and
                                // passes it the entry's description.
                                MainActivity.hThis.tabs.add("DB viewer", new DBViewer(MainActivity.hThis, debugData.desc));
                                break;
                            case 2:
                                // The mail body is the entry formatted by DebugData.toString:
                                // date-time, title and description.
                                Utils.sendMail("support@mail.example", "Log item", debugData.toString(), null, null);
                                break;
                        }
                    }
                });
                menu.show();
            }
        });
        // The adapter starts from a new empty list. Its getItem and getView read this same list,
        // which ArrayAdapter's add and clear also change.
        listAdapter = new TabDebugListAdapter((Activity) context, new ArrayList<DebugData>());
        list.setAdapter(listAdapter);
    }

    private void iniButtons() {
        content.findViewById(R.id.idTabDebugActionEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Debug.sendDebugLog(true);
            }
        });

        content.findViewById(R.id.idTabDebugActionViewLogfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is opened only when external storage is mounted and the app directory
                // exists. A missing directory does nothing, and a missing file shows a toast.
                if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                    File folder = new File(Config.appDir);
                    if (folder.exists()) {
                        File file = new File(folder, "log.txt");
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The file is shared through a URI from Utils, with read permission
                            // added, so the viewer chosen for ACTION_VIEW can open it.
                            Uri contentUri = Utils.getShareableUri(file);
                            intent.setDataAndType(contentUri, "text/*");
                            Utils.addReadPermission(intent, contentUri);
                            MainActivity.hThis.startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.hThis, "Log file not found.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        content.findViewById(R.id.idTabDebugActionViewDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hThis.tabs.add("DB viewer", Utils.getBitmap(R.drawable.ic_action_debug_db), new DBViewer(MainActivity.hThis));
            }
        });

        content.findViewById(R.id.idTabDebugActionClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first. On yes, log.txt is deleted when storage is
                // mounted and the folder exists, and the on-screen list is emptied in every case.
                DialogBoxes.question("Do you really want to clear debug log?", new DialogBoxes.OnQuestionListener() {
                    @Override
                    public void onYesClick() {
                        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                            File folder = new File(Config.appDir);
                            if (folder.exists()) {
                                File file = new File(folder, "log.txt");
                                file.delete();
                                Toast.makeText(MainActivity.hThis, "Log file deleted.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        DebugActivity.this.clear();
                    }

                    @Override
                    public void onNoClick() {
                    }
                });
            }
        });
    }

    /**
     * Builds the entry and stamps it with the current time on the calling thread, then posts the
     * adapter update to the UI thread, because adapters must be changed there. RunnableParams
     * carries the entry into the runnable as params.
     */
    public void add(String source, String desc) {
        final DebugData data = new DebugData();
        data.name = source;
        data.desc = desc;
        data.time = System.currentTimeMillis();
        MainActivity.hThis.runOnUiThread(new RunnableParams(data) {
            @Override
            public void run() {
                if (listAdapter != null) {
                    DebugData data = (DebugData) params;
                    if (data != null) {
                        listAdapter.add(data);
                    }
                    // The list is refreshed even when the posted entry is null.
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Unlike add, this changes the adapter on the calling thread, so it must be called from the UI
     * thread.
     */
    public void clear() {
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void iniBackgroundColor() {
        // Overrides the TabBase hook to colour the action bar with the night or day search
        // background, chosen by Config.isNightMode.
        content.findViewById(R.id.idTabDebugActionLayout)
            .setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
    }

    //----------------------------------------------------------------------------------------------
    public static class DebugData {

        /**
         * Epoch milliseconds from System.currentTimeMillis. name holds the log source and desc
         * holds the message; add fills all three.
         */
        public long   time = 0;
        public String name = null;
        public String desc = null;

        @Override
        public String toString() {
            // Used as the body of a mailed log item: a date-time line, a title line, a blank line,
            // then the description.
            return "Time: " + Utils.getDateTime(time) + "\nTitle: " + name + "\n\n" + desc;
        }

    }

    /**
     * List adapter that keeps its own reference to the backing list, so getItem and getView index
     * it directly while ArrayAdapter's add and clear change the same list.
     */
    private class TabDebugListAdapter extends ArrayAdapter<DebugData> {

        private final ArrayList<DebugData> items;
        private LayoutInflater inflater = null;

        public TabDebugListAdapter(Activity activity, ArrayList<DebugData> items) {
            super(activity, R.layout.debug_row, items);
            this.items = items;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public DebugData getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when one is given and inflates debug_row only otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.debug_row, null);
            }

            DebugData data = items.get(position);
            // For a null entry, a recycled row keeps the text it already showed.
            if (data != null) {
                ((TextView) view.findViewById(R.id.idTabDebugTime)).setText(Utils.getTime(data.time));
                ((TextView) view.findViewById(R.id.idTabDebugName)).setText(data.name);
                ((TextView) view.findViewById(R.id.idTabDebugDesc)).setText(data.desc);
                ((TextView) view.findViewById(R.id.idTabDebugDesc)).setTextColor(Utils.getTextColorOfMode());
            }
            return view;
        }
    }

}
