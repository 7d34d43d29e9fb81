/*
 * Builds a small debug console panel inside MainActivity's idDebugConsole container. It shows log
 * entries the same way as the debug tab, plus a memory readout. The constructor sizes the
 * container first, then inflates the console layout into it, wires the list, and starts a timer
 * that refreshes memory usage every 1.5 seconds. add can be called from any thread, posts list
 * changes to the UI thread and reuses DebugActivity.DebugData for entries. close stops the memory
 * timer, removes the views and collapses the container to zero height.
 */
package bible.lexicon.debug;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBViewer;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.RunnableParams;
import bible.lexicon.utils.TimerTaskParams;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;

public class DebugConsole {

    /**
     * The context must be an Activity, because iniList casts it for the adapter.
     */
    private final Context          context;
    /**
     * parent is the host container found in MainActivity's content. content is the console layout
     * inflated into it, and close removes it again.
     */
    private final RelativeLayout   parent;
    private final RelativeLayout   content;

    private       TabDebugListAdapter listAdapter   = null;
    private       ListView            list          = null;
    private       TextView            tvMemory      = null;
    /**
     * timer drives the memory readout until close cancels it. heightTimer keeps retrying to size
     * the container and clears itself once the container has a height.
     */
    private       Timer               timer         = null;
    private       Timer               heightTimer   = null;

    public DebugConsole(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parent = MainActivity.hThis.content.findViewById(R.id.idDebugConsole);
        // Sizing is started before the layout is inflated. Its timer retries every 500 ms on the
        // UI thread, so it can take effect once MainActivity's content has been measured.
        iniHeight();

        // The layout is inflated without a parent and then added to the host container explicitly.
        content = (RelativeLayout) inflater.inflate(R.layout.debug_console, null);
        parent.addView(content);
        iniList();
        iniLayout();
    }

    private void iniList() {
        list = content.findViewById(R.id.idDebugConsoleList);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped entry goes in as each menu item's extra and is cast back in onClick.
                final DebugActivity.DebugData data = listAdapter.getItem(position);
                ContextMenu menu = new ContextMenu(context, false);
                menu.setTitle("Select action");
                menu.add(1, "Perform SQL", data);
                menu.add(2, "Send by mail", data);
                menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
                    @Override
                    public void onClick(ContextMenu menu, int actionId, ContextMenu.ContextMenuData data, Object extra) {
                        DebugActivity.DebugData debugData = (DebugActivity.DebugData) extra;
                        switch (actionId) {
                            case 1:
                                // This is the Perform SQL action: it opens a DB viewer tab given
                                // the entry's description.
                                MainActivity.hThis.tabs.add("DB viewer", new DBViewer(MainActivity.hThis, debugData.desc));
                                break;
                            case 2:
                                Utils.sendMail("support@mail.example", "Log item", debugData.toString(), null, null);
                                break;
                        }
                    }
                });
                menu.show();
            }
        });
        // The adapter owns a new empty list, which is shared with ArrayAdapter's add and clear.
        listAdapter = new TabDebugListAdapter((Activity) context, new ArrayList<DebugActivity.DebugData>());
        list.setAdapter(listAdapter);
    }

    private void iniLayout() {
        content.findViewById(R.id.idDebugConsoleActionsEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Debug.sendDebugLog(true);
            }
        });

        content.findViewById(R.id.idDebugConsoleActionsDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hThis.tabs.add("DB viewer", Utils.getBitmap(R.drawable.ic_action_debug_db), new DBViewer(MainActivity.hThis));
            }
        });

        tvMemory = content.findViewById(R.id.idDebugConsoleMemory);
        timer = new Timer();
        // TimerTask ticks run on a background thread, so each tick posts the text change to the UI
        // thread. The first tick runs at once, then one follows every 1500 ms.
        timer.schedule(new TimerTaskParams() {
            @Override
            public void run() {
                MainActivity.hThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The value from Utils.getMemoryUsage is shown with an MB suffix.
                        tvMemory.setText(Utils.getMemoryUsage() + " MB");
                    }
                });
            }
        }, 0, 1500);
    }

    /**
     * Stamps the entry with the current time on the calling thread, then posts the adapter change
     * to the UI thread through RunnableParams.
     */
    public void add(String source, String desc) {
        final DebugActivity.DebugData data = new DebugActivity.DebugData();
        data.name = source;
        data.desc = desc;
        data.time = System.currentTimeMillis();
        MainActivity.hThis.runOnUiThread(new RunnableParams(data) {
            @Override
            public void run() {
                if (listAdapter != null) {
                    DebugActivity.DebugData data = (DebugActivity.DebugData) params;
                    if (data != null) {
                        listAdapter.add(data);
                    }
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Changes the adapter on the calling thread, so it must be called from the UI thread.
     */
    public void clear() {
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the memory timer, empties the host container and sets its height to zero.
     * requestLayout makes the new height take effect.
     */
    public void close() {
        timer.cancel();
        parent.removeAllViews();
        parent.getLayoutParams().height = 0;
        parent.requestLayout();
    }

    /**
     * Cancels any earlier sizing timer so that only one runs. On the UI thread, each tick either
     * stops the timer once the container reports a positive height, or sets the height to one
     * eighth of MainActivity's content height and requests layout. For example, content 1600 px
     * tall gives a 200 px console. While the content is still unmeasured, 0 / 8 gives 0 and the
     * next tick tries again.
     */
    private void iniHeight() {
        if (heightTimer != null) {
            heightTimer.cancel();
        }
        heightTimer = new Timer();
        heightTimer.schedule(new TimerTaskParams() {
            @Override
            public void run() {
                MainActivity.hThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check guards against a tick that was posted before an earlier
                        // tick cancelled and cleared the timer.
                        if (parent.getHeight() > 0 && heightTimer != null) {
                            heightTimer.cancel();
                            heightTimer = null;
                        } else {
                            parent.getLayoutParams().height = (MainActivity.hThis.content.getHeight() / 8);
                            parent.requestLayout();
                        }
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * Same adapter as in DebugActivity. It keeps the backing list so getItem and getView can index
     * it directly.
     */
    private class TabDebugListAdapter extends ArrayAdapter<DebugActivity.DebugData> {

        private final ArrayList<DebugActivity.DebugData> items;
        private LayoutInflater inflater = null;

        public TabDebugListAdapter(Activity activity, ArrayList<DebugActivity.DebugData> items) {
            super(activity, R.layout.debug_row, items);
            this.items = items;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public DebugActivity.DebugData getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when given one and inflates debug_row only otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.debug_row, null);
            }

            DebugActivity.DebugData data = items.get(position);
            // For a null entry, a recycled row keeps its previous text.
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
