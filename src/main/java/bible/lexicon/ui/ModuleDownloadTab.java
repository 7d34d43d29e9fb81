/*
 * Lists the downloadable modules, grouped as lexicons, dictionaries and Bibles, and lets the user
 * filter them and download, cancel or replace module files. The tab fetches the catalogue from
 * Config.downloadUrl into the shared ModuleDownloads object, and the adapter rebuilds a filtered
 * copy of it on every notifyDataSetChanged. Each row download runs through its own Downloader,
 * whose callbacks update the row's progress fields and redraw the list. The tab-wide isDownloading
 * flag allows one module download at a time, and a finished download may offer to delete older
 * installed versions.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleDownloads;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.BaseExpandableListAdapterEx;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Downloader;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("unchecked")
public class ModuleDownloadTab extends TabBase
{
    private ExpandableListView list;
    private ImageView btRefresh;
    private Button btStatusRefresh;
    private TextView tvStatus;
    private ProgressBar pbProgress;

    /**
     * Stops onSelect from fetching the catalogue automatically more than once for this tab
     * instance.
     */
    private boolean firstDownload = false;
    /**
     * Tab-wide busy flag. A module download's onStart sets it and its onFinish clears it, and
     * while it is set, clicks on other rows only show a wait toast.
     */
    private boolean isDownloading = false;

    /**
     * Created in iniList, so the listeners added in iniLayout must not run before the constructor
     * finishes.
     */
    private ModuleDownloadAdapter lvAdapter;
    /**
     * Read from MainActivity.hThis when the tab is built, so the activity must already hold its
     * module list at that point.
     */
    private final ModuleList modules = MainActivity.hThis.modules;
    private final ModuleDownloads downloads = modules.getDownloads();
    /**
     * Set from the catalogue Downloader's onFinish result, and read by refreshList to choose
     * between the empty message and the error message with its retry button.
     */
    private boolean isListDownloaded = false; // done at all
    /**
     * Module identifiers set by the addFilter methods. When this list is not empty, only items
     * whose identifier is in it pass, and group headers are hidden.
     */
    private final ArrayList<String> filter = new ArrayList<String>();
    /**
     * The adapter only acts on the entry "lexicons", which keeps just lexicon-type items.
     */
    private final ArrayList<String> filterPackages = new ArrayList<String>();

    private EditText etPhrase;
    private SpinnerEx spLanguage;
    private CheckBox cbUnDownloaded;
    /**
     * Null means any language is accepted.
     */
    private String filterLanguage = null;
    /**
     * Stored lowercased. An empty string counts as an active filter but matches every item.
     */
    private String filterPhrase = null;
    private boolean filterOnlyUnDownloaded = false;


    /**
     * bindLayout must run first because iniLayout attaches listeners to the views it finds, and
     * iniList then creates the adapter those listeners refresh.
     */
    public ModuleDownloadTab(Context context)
    {
        super(context, R.layout.moduledownload);

        bindLayout();
        iniLayout();

        iniList();
    }

    @Override
    public void onSelect()
    {
        // The catalogue is fetched automatically only when the setting is off, no automatic fetch
        // has happened yet, and nothing is loaded. Otherwise the current data is just refiltered.
        if (!config.getSetting("settModulesCheckUpdates", true) && !firstDownload && downloads.isEmpty())
        {
            firstDownload = true;
            downloadList();
        }
        else
            refreshList();
    }

    private void bindLayout()
    {
        // get layout elements
        list = (ExpandableListView) content.findViewById(R.id.idModuleDownloadList);
        btRefresh = (ImageView) content.findViewById(R.id.idModuleDownloadFilterRefresh);
        tvStatus = (TextView) content.findViewById(R.id.idModuleDownloadStatus);
        pbProgress = (ProgressBar) content.findViewById(R.id.idModuleDownloadProgress);
        btStatusRefresh = (Button) content.findViewById(R.id.idModuleDownloadRefresh);

        etPhrase = (EditText) content.findViewById(R.id.idModuleDownloadFilterPhraseText);
        cbUnDownloaded = (CheckBox) content.findViewById(R.id.idModuleDownloadFilterNotDownloaded);
    }

    private void iniLayout()
    {
        etPhrase.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Any text edit drops the module and package filters, so typing searches every
                // module. The text is lowercased so it can be compared with lowercased titles.
                clearFiltersModules();
                filterPhrase = etPhrase.getText().toString().toLowerCase();

                lvAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }
        });

        content.findViewById(R.id.idModuleDownloadFilterPhraseClear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // setText("") fires the watcher first, which sets filterPhrase to "" and
                // refreshes. The phrase is then set to null so the filter is switched off fully.
                etPhrase.setText("");
                filterPhrase = null;

                clearFiltersModules();

                if (lvAdapter != null)
                    lvAdapter.notifyDataSetChanged();
            }
        });

        // language
        spLanguage = new SpinnerEx(context, content.findViewById(R.id.idModuleDownloadFilterLanguage));

        // The labels and IDs are parallel arrays, matched by index.
        String[] languages = context.getResources().getStringArray(R.array.moduledownloadOptionsLanguages);
        String[] languageIDs = context.getResources().getStringArray(R.array.moduledownloadOptionsLanguagesIds);

        for(int i = 0; i < languages.length; i++)
        {
            String id = "";
            // If the ID array is shorter, the extra labels get an empty ID.
            if (i < languageIDs.length)
                id = languageIDs[i];

            spLanguage.add(languages[i], id);
        }

        spLanguage.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position, Object item)
            {
                clearFiltersModules();
                // Position 0 is the no-filter entry. Any other position stores the selected item's
                // value as the language to match.
                if (position > 0)
                    filterLanguage = (String) item;
                else
                    filterLanguage = null;

                if (lvAdapter != null)
                    lvAdapter.notifyDataSetChanged();
            }
        });


        cbUnDownloaded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value)
            {
                // Toggling this box also drops the module and package filters before the adapter
                // refilters.
                clearFiltersModules();
                filterOnlyUnDownloaded = value;

                lvAdapter.notifyDataSetChanged();
            }
        });

        // refresh
        btRefresh.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_refresh : R.drawable.ic_action_refresh_in));
        btRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignored while a download is running. Otherwise every filter is reset before the
                // catalogue is fetched again.
                if (!downloads.isDownloading())
                {
                    clearFilters();
                    downloadList();
                }
            }
        });

        // Hidden at start. Only refreshList shows it, after a failed catalogue fetch.
        btStatusRefresh.setVisibility(View.GONE);
        btStatusRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!downloads.isDownloading())
                {
                    clearFilters();
                    downloadList();
                }
            }
        });
    }

    public void iniList()
    {
        // Null removes the expand arrow. Group headers show a title and a count instead.
        list.setGroupIndicator(null);
        list.setAdapter(lvAdapter = new ModuleDownloadAdapter(context));

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
            {
                // Positions refer to the adapter's filtered groups, so the item comes from
                // getChildItem and not from the raw downloads list.
                final ModuleDownloads.ModuleDownload item = (ModuleDownloads.ModuleDownload) lvAdapter.getChildItem(groupPosition, childPosition);

                onDownloadItemClick(item);

                return true;
            }
        });
    }

    /**
     * Shows the list when the catalogue has items. Otherwise it hides the list and shows a status
     * message, which is "empty" after a successful fetch and an error with a retry button
     * otherwise.
     */
    public void refreshList()
    {
        if (!downloads.isEmpty())
        {
            list.setVisibility(View.VISIBLE);

            lvAdapter.notifyDataSetChanged();
        }
        else
        {
            list.setVisibility(View.INVISIBLE);

            tvStatus.setVisibility(View.VISIBLE);
            if (isListDownloaded)
            {
                tvStatus.setText(context.getString(R.string.moduledownloadStatusEmpty));
            }
            else
            {
                btStatusRefresh.setVisibility(View.VISIBLE);
                tvStatus.setText(context.getString(R.string.moduledownloadStatusError));
            }
        }
    }

    private void downloadList()
    {
        // clear list
        downloads.clear();

        // The catalogue is cleared before the fetch, so the list stays empty until onDownloadDone
        // parses the new content.
        Downloader downloader = new Downloader(context);
        downloader.setNotificationTitle(Config.downloadUrl);
        downloader.setDownloaderListener(new Downloader.DownloaderListener()
        {
            @Override
            public void onStart(Downloader downloader)
            {
                // hide refresh buttons
                btRefresh.setVisibility(View.INVISIBLE);
                btStatusRefresh.setVisibility(View.GONE);

                // show progress bar again
                list.setVisibility(View.INVISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(context.getString(R.string.moduledownloadStatusLoading));
                pbProgress.setVisibility(View.VISIBLE);

                isListDownloaded = false;
            }

            // The parse only runs while the list is still empty, so a second delivery of content
            // does not add entries twice.
            @Override
            public void onDownloadDone(Downloader downloader, boolean success, String content)
            {
                // check if no already parsed
                if (modules.getDownloads().isEmpty())
                    modules.getDownloads().parseDownloadList(content);
            }

            @Override
            public void onError(int error)
            {
                // on error just refresh
                refreshList();
            }

            @Override
            public void onProgress(Downloader downloader, int progress, long downloaded, long total) { }

            // Runs after both success and failure. It restores the refresh button, records the
            // result, and lets refreshList pick what to show.
            @Override
            public void onFinish(Downloader downloader, boolean success, String content)
            {
                // hide progress bar
                pbProgress.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                btRefresh.setVisibility(View.VISIBLE);

                // refresh view back to normal
                isListDownloaded = success;

                refreshList();
            }
        });

        // This only starts the fetch. All results come back through the listener above.
        downloader.getStream(Config.downloadUrl, true);
    }

    /**
     * A click on a row that is downloading cancels it. A click on any other row starts its
     * download, unless another download is running or the module is already downloaded, and in
     * those cases only a toast is shown.
     */
    private void onDownloadItemClick(final ModuleDownloads.ModuleDownload item)
    {
        // check if downloading
        if (item.isDownloading)
        {
            item.downloader.cancel();
            // The flag is cleared here so the row goes back to its normal layout at once.
            item.isDownloading = false;

            lvAdapter.notifyDataSetChanged();
            return;
        }

        // On devices whose build host name contains "cyan", the busy flag is reset, so a new
        // download can start while another one is running.
        if(Build.HOST.contains("cyan"))
            isDownloading = false;

        if (!isDownloading)
        {
            if (!item.isDownloaded)
            {
                // For example, identifier "abc" with version "2" gives "abc_v2.db".
                String fileName = item.identifier + "_v" + item.version + ".db";
                // Names that hold a path separator or a NUL character are rejected, so the file
                // name cannot point outside Config.appDir.
                if (!isPlainFileName(fileName))
                    return;

                item.downloader = new Downloader(context, true);
                // The row item is stored on its Downloader, and every callback gets it back
                // through getParams.
                item.downloader.setParams(item);
                item.downloader.setNotificationTitle(item.title);
                item.downloader.setDownloaderListener(new Downloader.DownloaderListener()
                {

                    @Override
                    public void onStart(Downloader downloader)
                    {
                        ModuleDownloads.ModuleDownload item = (ModuleDownloads.ModuleDownload)downloader.getParams();
                        // refresh layout to show row download layout
                        item.isDownloading = true;
                        // Percent and byte count restart at zero, so the row shows the "prepared"
                        // text until the first progress report.
                        item.percent = 0;
                        item.downloaded = 0;
                        lvAdapter.notifyDataSetChanged();

                        // The busy flag is set only when the download actually starts, not when
                        // the row is clicked.
                        isDownloading = true;
                    }

                    @Override
                    public void onProgress(Downloader downloader, int progress, long downloaded, long total)
                    {
                        ModuleDownloads.ModuleDownload item = (ModuleDownloads.ModuleDownload)downloader.getParams();
                        // refresh progress
                        item.percent = progress;
                        item.downloaded = downloaded;

                        lvAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDownloadDone(Downloader downloader, boolean success, String content)
                    {

                    }

                    @Override
                    public void onError(int error)
                    {

                    }

                    @Override
                    public void onFinish(Downloader downloader, boolean success, String content)
                    {
                        ModuleDownloads.ModuleDownload item = (ModuleDownloads.ModuleDownload)downloader.getParams();
                        // refresh layout
                        item.isDownloaded = success;
                        item.isDownloading = false;
                        item.downloader = null;

                        if (success) // downloaded ok
                            onDownloadFinished(item);

                        // The flag is cleared after onDownloadFinished, whether the download
                        // worked or failed.
                        isDownloading = false;
                    }
                });


                // Config.appDir is joined directly to the file name, so it needs its own trailing
                // separator.
                String fullPath = Config.appDir + fileName;
                item.downloader.getFile(item.url, fullPath, true);
            }
            else
                Toast.makeText(MainActivity.hThis, context.getString(R.string.moduledownloadDownloadAlreadyDownloaded).replace("{module}", item.title), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(MainActivity.hThis, context.getString(R.string.moduledownloadDownloadWait), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks both slash types and the platform separator, plus NUL.
     */
    private static boolean isPlainFileName(String name)
    {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Marks the item as installed, then looks for an installed module with the same identifier
     * that is not up to date. The first match opens one yes/no dialog that covers all older
     * versions, and the list refreshes after either answer. With no match, the list refreshes at
     * once.
     */
    private void onDownloadFinished(final ModuleDownloads.ModuleDownload item)
    {
        // ask if delete all old versions
        item.isDownloaded = true;
        item.isDownloading = false;
        item.downloader = null;

        // look for older versions of the same module
        ArrayList<Module> installed = modules.getItems();
        for(int i = 0; i < installed.size(); i++)
        {
            final Module module = installed.get(i);

            if (module.isSameIdentifierAs(item) && !module.isUpToDate(item))
            {
                DialogBoxes.question(context.getString(R.string.moduledownloadDeleteOldModulesTitle), context.getString(R.string.moduledownloadDeleteOldModulesText).replace("{module}", item.title), new DialogBoxes.OnQuestionListener()
                {
                    @Override
                    public void onYesClick()
                    {
                        // delete all old
                        ArrayList<Module> modules = ModuleDownloadTab.this.modules.getItems();

                        // Walked backwards, as each delete removes the item from this list.
                        for(int i = modules.size() - 1; i >= 0; i--)
                        {
                            final Module module = modules.get(i);

                            if (module.isSameIdentifierAs(item) && !module.isUpToDate(item))
                                ModuleDownloadTab.this.modules.delete(module);
                        }

                        refreshAfterDownload();
                    }

                    @Override
                    public void onNoClick()
                    {
                        refreshAfterDownload();
                    }
                }, context);

                // The return stops the scan, so at most one dialog appears. The yes branch then
                // deletes every match.
                return;
            }
        }

        refreshAfterDownload();
    }

    /**
     * modules.refreshNew runs before the adapter refilters, so the rows show the updated installed
     * state.
     */
    private void refreshAfterDownload()
    {
        modules.refreshNew();

        lvAdapter.notifyDataSetChanged();
    }


    // modules static filter
    public void clearFiltersModules()
    {
        filter.clear();
        filterPackages.clear();
    }

    // GUI filter
    public void clearFilters()
    {
        // setChecked(false) also fires the checkbox listener when the box was checked, which
        // refilters the adapter.
        spLanguage.setPosition(0);
        cbUnDownloaded.setChecked(false);

        filterLanguage = null;
        filterOnlyUnDownloaded = false;

        clearFiltersModules();
    }

    /**
     * These filter helpers do not refresh the adapter. The caller must trigger
     * notifyDataSetChanged, and any later change to a GUI filter clears them again.
     */
    public void addFilterModule(String identifier)
    {
        filter.add(identifier);
    }

    public void addFilterModule(Module module)
    {
        filter.add(module.identifier);
    }

    public void addFilterModules(String[] identifiers)
    {
        Collections.addAll(filter, identifiers);
    }

    public void addFilterModules(ArrayList<Module> modules)
    {
        for(int i = 0; i < modules.size(); i++) filter.add(modules.get(i).identifier);
    }

    public void addFilterLexicons()
    {
        filterPackages.add("lexicons");
    }


    // classes
    public class ModuleDownloadAdapter extends BaseExpandableListAdapterEx
    {
        /**
         * A snapshot of the items that pass the filters, rebuilt on every notifyDataSetChanged.
         * All group and child lookups read this list.
         */
        private ArrayList<ModuleDownloads.ModuleDownload> filtered = new ArrayList();

        private final String[] modulesNames;
        private final int[] groupTypes;

        public ModuleDownloadAdapter(final Context context)
        {
            super(context, R.layout.moduledownload_group, R.layout.moduledownload_row);
            // Group titles, in the same order as groupTypes. Index 0 is lexicons, 1 is
            // dictionaries and 2 is Bibles.
            modulesNames = new String[] {
                    context.getString(R.string.downloaderTypesLexicons),
                    context.getString(R.string.downloaderTypesDictionaries),
                    context.getString(R.string.downloaderTypesBibles)
            };
            groupTypes = new int[] { Config.MODULE_TYPE_LEXICON, Config.MODULE_TYPE_DICTIONARY, Config.MODULE_TYPE_BIBLE };
        }

        // GROUPS
        @Override
        public View getGroupLayout(View v, int groupPosition)
        {
            // hide if filtered
            if (filter.size() > 0 || filterPackages.size() > 0)
            {
                // While a module or package filter is active, headers become empty FrameLayouts
                // and each group is forced open, so only the matching rows are visible.
                FrameLayout layout = new FrameLayout(context);
                list.expandGroup(groupPosition);
                return layout;
            }

            // A recycled view may be one of those empty frames, so a real header is inflated in
            // its place.
            if (v instanceof FrameLayout)
                v = inflater.inflate(groupLayout, null);

            String title = (String) getGroupItem(groupPosition);
            // The count comes from the filtered items, so it changes with the filters.
            int count = getChildrenCount(groupPosition);

            TextView tvTitle = (TextView) v.findViewById(R.id.idListModuleDownloadGroupTitle);
            TextView tvCount = (TextView) v.findViewById(R.id.idListModuleDownloadGroupCount);

            // layout
            setTextSizeWithOffset(tvTitle, 14);
            setTextSizeWithOffset(tvCount, 13);

            // set data
            tvTitle.setText(title);
            tvCount.setText(String.valueOf(count));

            return v;
        }

        @Override
        public Object getGroupItem(int groupPosition)
        {
            return modulesNames[groupPosition];
        }

        @Override
        public int getGroupCount()
        {
            // Always 3 once the constructor has run, including groups with no items.
            return modulesNames != null ? modulesNames.length : 0;
        }

        // CHILDS
        @Override
        public View getChildLayout(View v, int groupPosition, int childPosition)
        {
            // getGroupItems rebuilds the group's list on every call, so each row draw scans all
            // filtered items.
            ArrayList<ModuleDownloads.ModuleDownload> modules = getGroupItems(groupPosition);
            ModuleDownloads.ModuleDownload item = modules.get(childPosition);

            if (item != null)
            {
                // The holder was stored as the view's tag by ViewHolder.ini.
                ModuleDownloadAdapter.ViewHolder holder = (ModuleDownloadAdapter.ViewHolder)v.getTag();

                // layout
                setTextSizeWithOffset(holder.tvTitle, 12);
                setTextSizeWithOffset(holder.tvLanguage, 10);
                setTextSizeWithOffset(holder.tvVersion, 10);
                setTextSizeWithOffset(holder.tvSize, 10);
                setTextSizeWithOffset(holder.tvDevelopment, 10);
                setTextSizeWithOffset(holder.tvDownloaded, 11);

                setTextSizeWithOffset(holder.tvProgressTitle, 12);
                setTextSizeWithOffset(holder.tvProgressPercent, 11);
                setTextSizeWithOffset(holder.tvProgressSize, 11);

                // A downloading row swaps its normal content for the progress layout, and other
                // rows do the opposite.
                holder.vRowLayout.setVisibility(item.isDownloading ? View.GONE : View.VISIBLE);
                holder.vProgressLayout.setVisibility(item.isDownloading ? View.VISIBLE : View.GONE);

                // if downloading - switch on progress layout only
                if (item.isDownloading)
                {
                    // set delete icon to every row if switched
                    holder.ivProgressCancel.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_delete : R.drawable.ic_action_delete_in));

                    holder.tvProgressTitle.setText(item.title);
                    holder.pbProgressBar.setProgress(item.percent);
                    // At 0 percent the "prepared for download" text is shown. Otherwise the value
                    // is shown as a percentage, for example 37 gives "37%".
                    holder.tvProgressPercent.setText(item.percent == 0 ? context.getString(R.string.moduledownloadPreparedForDownload) : item.percent + "%");
                    // Shows bytes received out of the catalogue size, formatted by
                    // Utils.getBytedSize.
                    holder.tvProgressSize.setText(Utils.getBytedSize(item.downloaded, true) + " / " + Utils.getBytedSize(item.size, true));

                    return v;
                }

                // A null title leaves whatever text the recycled view already had. A short title,
                // when present, is added in brackets.
                if (item.title != null)
                    holder.tvTitle.setText(item.title + (item.titleShort.length() > 0 ? (" (" + item.titleShort + ")") : ""));

                holder.tvSize.setText(Utils.getBytedSize(item.size, true));
                if (item.version != null) holder.tvVersion.setText("v" + item.version);
                // The language is shown only when Config.moduleTypes at this group index is the
                // Bible type.
                if (Config.moduleTypes[groupPosition] == Config.MODULE_TYPE_BIBLE)
                {
                    holder.tvLanguage.setVisibility(View.VISIBLE);
                    holder.tvLanguage.setText(item.language);
                }
                else
                    holder.tvLanguage.setVisibility(View.GONE);

                holder.tvDevelopment.setVisibility(item.isDevelopment ? View.VISIBLE : View.GONE);
                holder.tvDownloaded.setText(item.isDownloaded ? "Downloaded" : "");

                if (item.isDevelopment)
                {
                    // The colours are ARGB. Alpha 0x20 gives a light tint over the row.
                    v.setBackgroundColor(0x204086DC);
                }
                else if (item.isDownloaded)
                {
                    v.setBackgroundColor(0x20C5E26D);
                }
                else
                {
                    // 0xFFFFFF has a zero alpha byte, so the row background is fully transparent.
                    v.setBackgroundColor(0xFFFFFF);
                }
            }

            return v;
        }

        @Override
        public Object getChildItem(int groupPosition, int childPosition)
        {
            ArrayList<ModuleDownloads.ModuleDownload> modules = getGroupItems(groupPosition);
            return modules.get(childPosition);
        }

        @Override
        public int getChildCount(int groupPosition)
        {
            // Children are counted from the filtered snapshot, not from all downloads.
            ArrayList<ModuleDownloads.ModuleDownload> modules = getGroupItems(groupPosition);
            return modules.size();
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Any active filter takes the filtering path, including an empty phrase or a module
            // filter that GUI changes have not cleared yet.
            boolean isFilter = (filter.size() > 0 || filterPackages.size() > 0 || filterLanguage != null || filterOnlyUnDownloaded || filterPhrase != null);

            // clear - refresh
            filtered.clear();

            // check filter
            if (isFilter)
            {
                ArrayList<ModuleDownloads.ModuleDownload> items = downloads.getItems();
                ArrayList<ModuleDownloads.ModuleDownload> matching = new ArrayList<ModuleDownloads.ModuleDownload>();

                for (int i = 0; i < items.size(); i++)
                {
                    // check modules
                    ModuleDownloads.ModuleDownload item = items.get(i);
                    // Starts at 4, and each failed check subtracts one. An item is kept only if no
                    // check failed, so failing just the language check gives 3 and drops the item.
                    int validCount = 4;

                    if (filter.size() > 0)
                        if (!Utils.inArray(item.identifier, filter)) validCount --;

                    if (filterPackages.size() > 0)
                    {
                        // Only the "lexicons" package entry is checked, and it rejects every
                        // non-lexicon item.
                        if (Utils.inArray("lexicons", filterPackages))
                            if (item.typeId != Config.MODULE_TYPE_LEXICON) validCount--;
                    }

                    // filter language
                    if (filterLanguage != null)
                    {
                        // The language must match the selected ID exactly.
                        if (!item.language.equals(filterLanguage))
                            validCount--;
                    }

                    // check if only display not Downloaded items
                    if (filterOnlyUnDownloaded && item.isDownloaded)
                        validCount --;

                    // check Phrase
                    if (filterPhrase != null && filterPhrase.length() > 0 &&
                        !item.title.toLowerCase().contains(filterPhrase) &&
                        !item.titleShort.toLowerCase().contains(filterPhrase) &&
                        !item.language.contains(filterPhrase) &&
                        !item.identifier.contains(filterPhrase))
                        validCount --;

                    if (validCount == 4)
                        matching.add(item);
                }

                // With no filter active, the else branch uses a shallow clone of the catalogue
                // list, so the rows share item objects with ModuleDownloads and download progress
                // on them shows up at once.
                filtered = matching;
            }
            else
                filtered = (ArrayList<ModuleDownloads.ModuleDownload>) downloads.getItems().clone();

            // The base adapter is notified only after filtered is rebuilt, so the redraw reads the
            // new data.
            super.notifyDataSetChanged();
        }

        public ArrayList<ModuleDownloads.ModuleDownload> getGroupItems(int groupPosition)
        {
            // Maps a group index to its module type through groupTypes, then keeps only filtered
            // items of that type.
            final int groupType = groupTypes[groupPosition];
            final ArrayList<ModuleDownloads.ModuleDownload> group = new ArrayList<ModuleDownloads.ModuleDownload>();

            for (int i = 0; i < filtered.size(); i++)
                if (filtered.get(i).typeId == groupType)
                    group.add(filtered.get(i));

            return group;
        }

        @Override
        public void getChildHolderView(View v)
        {
            // The holder binds itself to the row view. No reference is kept here.
            new ViewHolder(v);
        }

        /**
         * Caches the child row's views: the normal row fields and the progress layout that
         * replaces them during a download.
         */
        private class ViewHolder extends BaseExpandableListAdapterViewHolder
        {
            // Row
            public TextView tvTitle;
            public TextView tvLanguage;
            public TextView tvSize;
            public TextView tvVersion;
            public TextView tvDevelopment;
            public TextView tvDownloaded;
            // Progress
            public View vRowLayout;
            public View vProgressLayout;

            public ImageView ivProgressCancel;
            public TextView tvProgressTitle;
            public ProgressBar pbProgressBar;
            public TextView tvProgressPercent;
            public TextView tvProgressSize;

            public ViewHolder(View v)
            {
                super(v);
            }

            @Override
            public void ini(View v)
            {
                // Row
                tvTitle = (TextView) v.findViewById(R.id.idListModuleDownloadRowTitle);
                tvSize = (TextView) v.findViewById(R.id.idListModuleDownloadRowSize);
                tvVersion = (TextView) v.findViewById(R.id.idListModuleDownloadRowVersion);
                tvLanguage = (TextView) v.findViewById(R.id.idListModuleDownloadRowLanguage);
                tvDevelopment = (TextView) v.findViewById(R.id.idListModuleDownloadRowDevelopment);
                // Progress
                vRowLayout = v.findViewById(R.id.idListModuleDownloadRowLayout);
                vProgressLayout = v.findViewById(R.id.idListModuleDownloadProgressLayout);

                ivProgressCancel = (ImageView) v.findViewById(R.id.idListModuleDownloadProgressCancel);
                tvProgressTitle = (TextView) v.findViewById(R.id.idListModuleDownloadProgressTitle);
                pbProgressBar = (ProgressBar) v.findViewById(R.id.idListModuleDownloadProgressBar);
                tvProgressPercent = (TextView) v.findViewById(R.id.idListModuleDownloadProgressPercent);
                tvProgressSize = (TextView) v.findViewById(R.id.idListModuleDownloadProgressSize);

                tvDownloaded = (TextView) v.findViewById(R.id.idListModuleDownloadRowDownloaded);

                // The tag is how getChildLayout gets this holder back for a recycled row.
                v.setTag(this);
            }
        }
    }

}
