/*
 * Shows the installed modules as a filterable list, opens a chosen module or tool in a new tab,
 * and offers actions on each module for info, updates, indexing and deletion. The constructor
 * takes the shared config and module list from MainActivity.hThis, then builds the list, its
 * adapter and the filter bar in that order. The adapter draws whatever the items field points to,
 * so filtering, deleting and switching layouts replace or edit that list and then notify the
 * adapter, which also refreshes the count label. The openModule variants map a module type id to a
 * tab view, tab id, title and icon, and hand them to MainActivity.hThis.tabs. When the tab is
 * added, checkUpdates fetches the download list and offers to open the downloads tab for
 * out-of-date modules.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleIndexer;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Downloader;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class ModuleListTab extends TabBase {

	/**
	 * Value stored under SETT_LIST_LAYOUT for the one-line row layout. getLayout also falls back
	 * to it for any stored value other than LIST_LAYOUT_THUMBS.
	 */
	private final int LIST_LAYOUT_SIMPLE = 1;

	/**
	 * Value stored under SETT_LIST_LAYOUT for the row layout with thumbnails.
	 */
	private final int LIST_LAYOUT_THUMBS = 2;

    private final String SETT_LIST_LAYOUT = "settModuleListLayout";

    private final Config config;

	/**
	 * Layout resource id (not one of the LIST_LAYOUT_* values) that the adapter inflates for each
	 * row. It is set through getLayout before every new adapter is built.
	 */
	private int listLayout;

	private final ModuleList modules;

	/**
	 * Modules currently shown. This is either the list returned by modules.getItems() or a
	 * filtered copy built in afterTextChanged. getCount and getView read it directly, so replacing
	 * it and calling notifyDataSetChanged is all a redraw needs.
	 */
	private ArrayList<Module> items;

	private ListView list;

	private EditText etFilterText;

    /**
     * Count label that the adapter's notifyDataSetChanged writes to. It is only assigned at the
     * end of iniFilter, so notifications must not happen before the constructor has finished.
     */
    private TextView tvCount;

	private ModuleListAdapter adapter;

    private String filterText;

    /**
     * Module picked for deletion in the context menu, kept in a field so the later dialog callback
     * can read it.
     */
    private Module selectedCMenuModule;

	public ModuleListTab (Context context) {
		super(context, R.layout.modules);

        config = MainActivity.hThis.config;
		modules = MainActivity.hThis.modules;

		// The order matters: iniList needs items for its click handler and builds the adapter, and
		// iniFilter wires controls that notify that adapter.
		iniItems(modules.getItems());
		iniList();
		iniFilter();
	}

	@Override
	protected void iniBackgroundColor () {

	}

	@Override
	public void onTabAdded () {
		super.onTabAdded();
		// The check runs from here, so adding the tab starts the update check. checkUpdates itself
		// skips the work while a download is running or once the session flag is set.
		checkUpdates();
	}

	@Override
	public void onSelect() {
		super.onSelect();

        // With no installed modules the user is offered a download before the (empty) list is
        // redrawn.
        if (modules.isEmpty()) {
            DialogBoxes.downloadQuestion(MainActivity.hThis);
        }

		refresh();
	}

	/**
	 * Sets the shown list and normalises each module's description in place. Because the Module
	 * objects are the shared ones, the change reaches every other user of them. Running it again
	 * changes nothing once no backslashes are left.
	 */
	private void iniItems (ArrayList<Module> items) {
		this.items = items;
		// ------------------
		// strip description
		// ------------------
		Module mod;
		for (int i=0; i<this.items.size(); i++) {
			mod = this.items.get(i);
			// The regex matches a literal backslash followed by n or r, the two-character escape
			// text, not real line breaks. A stored "a\nb" becomes "a b", and any other backslash
			// is then dropped.
			mod.description = mod.description.replaceAll("(\\\\n|\\\\r)", " ").replace("\\", "");
		}
	}

	public void iniList () {
		// The saved setting holds a LIST_LAYOUT_* value, defaulting to simple. getLayout turns it
		// into the row layout resource the adapter inflates.
		this.listLayout = getLayout(this.config.getSetting(SETT_LIST_LAYOUT, LIST_LAYOUT_SIMPLE));

		this.list = (ListView) this.content.findViewById(R.id.idModuleListList);
		iniListAdapter();
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
				// The position indexes items, the list that is currently shown, so a click in a
				// filtered list opens the filtered module.
				Module mod = items.get(position);
				openModule(mod, mod.typeId);
			}

		});
	}

	private void iniListAdapter () {
		// A fresh adapter is made whenever the layout changes, because the adapter is built with
		// listLayout and reads its night-mode icon once.
		this.adapter = new ModuleListAdapter((Activity) this.context);
		this.list.setAdapter(this.adapter);
	}

	private void iniFilter () {
		this.etFilterText = (EditText) this.content.findViewById(R.id.idModuleListFilterText);

		this.etFilterText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged (Editable s) {

				// The filter is case-insensitive for title, short title and description, which are
				// lowercased before the contains test. Language and identifier are compared as
				// stored.
				String str = etFilterText.getText().toString().toLowerCase();

				// A single character does not filter. For example "g" shows every module, while
				// "gr" keeps only modules whose fields contain "gr". Clearing back to one or zero
				// characters restores the full list.
				if (str.length() > 1) {
					filterText = str;
					// The filter builds a new list, so later removals from it leave
					// modules.getItems() untouched.
					items = new ArrayList<Module>();

					for (int i=0; i<modules.count(); i++) {
						Module mod = modules.getItemByPosition(i);
						if (
                            mod.title.toLowerCase().contains(str) ||
                            mod.titleShort.toLowerCase().contains(str) ||
                            mod.description.toLowerCase().contains(str) ||
                            mod.language.contains(str) ||
                            mod.identifier.contains(str)
                        ) {
							items.add(mod);
						}
					}

					// Filtered modules go through iniItems again. Their descriptions were already
					// normalised, so only the items assignment has an effect.
					iniItems(items);
				} else {
					iniItems(modules.getItems());
				}

				adapter.notifyDataSetChanged();
			}

			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged	(CharSequence s, int start, int before, int count) {
			}
		});

		this.content.findViewById(R.id.idModuleListFilterTextClear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {

				// setText("") also triggers afterTextChanged, which already restores the full
				// list. The next two lines repeat that result.
				etFilterText.setText("");
				items = modules.getItems();
				adapter.notifyDataSetChanged();
			}
		});

		this.content.findViewById(R.id.idModuleListFilterLayoutSimple).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				// Saving the choice makes the constructor use the same layout next time. The
				// adapter is rebuilt so every row is inflated from the new layout.
				listLayout = getLayout(LIST_LAYOUT_SIMPLE);
				config.setSetting(SETT_LIST_LAYOUT, LIST_LAYOUT_SIMPLE);
				iniListAdapter();
			}
		});

		this.content.findViewById(R.id.idModuleListFilterLayoutThumbs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View view) {
				listLayout = getLayout(LIST_LAYOUT_THUMBS);
				config.setSetting(SETT_LIST_LAYOUT, LIST_LAYOUT_THUMBS);
				iniListAdapter();
			}
		});

        this.tvCount = (TextView) this.content.findViewById(R.id.idModuleListFilterCount);
	}

	/**
	 * Display module info dialog
	 *
	 * @param mod
	 */
	public void displayModuleInfoDialog (Module mod) {
		String chUtf8 = "ěščřžýáíéúůďťňĚŠČŘŽÝÁÍÉÚŮĎŤŇ";
		// Matches http or https links with an optional www, a dotted host, an optional path that
		// may include the accented letters in chUtf8, and an optional query. Group 1 is the whole
		// URL, reused as both link target and link text.
		String urlPatern = "(https?://w{0,3}\\.{0,1}[a-zA-Z0-9/\\-\\.]+\\.[a-zA-Z]{2,3}/{0,1}["+chUtf8+"a-zA-Z0-9/_\\-]{0,}/{0,1}\\?{0,1}[a-zA-Z0-9&;=]{0,})";
        String content = context.getResources().getString(R.string.modulelistModuleInfo)
			.replace("{title}", TextUtils.htmlEncode(mod.title))
			.replace("{titleshort}", TextUtils.htmlEncode(mod.titleShort))
			.replace("{identifier}", TextUtils.htmlEncode(mod.identifier))
			.replace("{version}", TextUtils.htmlEncode(mod.version != null ? mod.version : ""))
			.replace("{type}", TextUtils.htmlEncode(mod.type))
			.replace("{language}", TextUtils.htmlEncode(mod.language))
			.replace("{entries}", mod.entries + "")
			.replace("{hasot}", mod.hasOt ? "true" : "false")
			.replace("{hasnt}", mod.hasNt ? "true" : "false")
			.replace("{hasstrongs}", mod.hasStrongs ? "true" : "false")
			.replace("{hasmorphology}", mod.hasMorphology ? "true" : "false")
			.replace("{hasnotes}", mod.hasNotes ? "true" : "false")
			.replace("{copyright}", TextUtils.htmlEncode(mod.copyright))
			.replace("<td>true", "<td class=\"green\">true")
			.replace("<td>false", "<td class=\"red\">false")
			.replace("{changelog}", TextUtils.htmlEncode(mod.changelog))
			.replace("{content}",
                TextUtils.htmlEncode(mod.description.replace("\\\"", "\""))
				.replaceAll("\\\\r\\\\n{1,}", "<br />")
				.replaceAll("\\\\n{1,}", "<br />")
		);

        content = content.replaceAll(urlPatern, "<a href=\"$1\">$1</a>");

        if (mod.hasThumb) {
            // The string from getThumb is placed directly after the base64 PNG prefix, so it must
            // already be base64-encoded image data.
            content = content.replace("{image}", "<image src=\"data:image/png;base64," + mod.getThumb() + "\" />" );
        } else {
            content = content.replace("{image}", "");
        }

        // ---------------------
		// open module info tab
		// ---------------------
		TextTab tab = new TextTab(MainActivity.hThis, content);
		String moduleInformations = context.getResources().getString(R.string.modulelistModuleInformations);
		MainActivity.hThis.tabs.add(moduleInformations, tab);
        // The subtitle is set after the tab is added to MainActivity.hThis.tabs.
        tab.setTabSubtitle(mod.title);
    }

	/**
	 * Opens a module picked from the list as a new tab. Bible, concordance and the default lexicon
	 * case are built from the module itself and use its identifier as tab id and short title as
	 * title. The tool types (passage translation, vocabulary creator, exegetical study, bible
	 * reader, notes, bookmarks, lexicons) get a fixed tab id and the type name from modules. Any
	 * type id not listed is opened as a single lexicon. The tab icon is always the module's own
	 * thumbnail.
	 */
	public void openModule (Module module, int typeId) {

		TabBase contentView = null;

        String tabId = "";
		String title = "";

		switch (typeId) {
			case Config.MODULE_TYPE_BIBLE: {
				// bible
				Bible bible = new Bible(module);
				contentView = new BibleAloneTab(MainActivity.hThis, null, bible);
                tabId = module.identifier;
				title = module.titleShort;
				break;
			}
			case Config.MODULE_TYPE_PASSAGE_TRANSLATION: {
				contentView = new PassageTranslationTab(MainActivity.hThis, modules);
                tabId = "passagetranslation";
				title = modules.getTypeName(Config.MODULE_TYPE_PASSAGE_TRANSLATION, true);
				break;
			}
			case Config.MODULE_TYPE_VOCABULARY_CREATOR: {
				contentView = new VocabularyCreatorTab(MainActivity.hThis, modules);
                tabId = "vocabularycreator";
				title = modules.getTypeName(Config.MODULE_TYPE_VOCABULARY_CREATOR, true);
				break;
			}
			case Config.MODULE_TYPE_EXEGETICAL_STUDY: {
				contentView = new ExegeticalStudyTab(MainActivity.hThis, modules);
                tabId = "exegeticalstudy";
				title = modules.getTypeName(Config.MODULE_TYPE_EXEGETICAL_STUDY, true);
				break;
            }
			case Config.MODULE_TYPE_CONCORDANCE: {
				// concordance
				contentView = new ConcordanceTab(MainActivity.hThis, new Bible(module));
                tabId = module.identifier;
				title = module.titleShort;
				break;
			}
			case Config.MODULE_TYPE_BIBLE_READER: {
				contentView = new BibleReaderTab(MainActivity.hThis, modules);
                tabId = "biblereader";
				title = modules.getTypeName(Config.MODULE_TYPE_BIBLE_READER, true);
				break;
			}
			case Config.MODULE_TYPE_NOTES: {
				contentView = new NotesTab(MainActivity.hThis);
                tabId = "notes";
				// Notes and bookmarks call the single-argument getTypeName here, while the other
				// tool types pass true.
				title = modules.getTypeName(Config.MODULE_TYPE_NOTES);
				break;
			}
			case Config.MODULE_TYPE_BOOKMARKS: {
				contentView = new BookmarksTab(MainActivity.hThis);
                tabId = "bookmarks";
				title = modules.getTypeName(Config.MODULE_TYPE_BOOKMARKS);
				break;
			}
			case Config.MODULE_TYPE_LEXICONS: {
				contentView = new LexiconsTab(MainActivity.hThis, modules);
                tabId = "lexicons";
				title = modules.getTypeName(Config.MODULE_TYPE_LEXICONS, true);
				break;
			}
			default: {
				Lexicon lexicon = new Lexicon(module);
				contentView = new LexiconTab(MainActivity.hThis, lexicon);
                tabId = module.identifier;
				title = module.titleShort;
				break;
			}
		}

		// The icon height is 1.72 times the width, applied before the dp2px conversion. For
		// example, a dimension of 20 gives dp2px(20) wide and dp2px(34.4) tall, each cast down to
		// an int.
		MainActivity.hThis.tabs.add(tabId, title,
            module.getThumbBitmap(
                (int)Utils.dp2px(this.content.getResources().getDimension(R.dimen.dimTabViewTabsIconCloseWidth)),
                (int)Utils.dp2px((float)(this.content.getResources().getDimension(R.dimen.dimTabViewTabsIconCloseWidth) * 1.72))
            ),
		contentView);
	}

	/**
	 * Shortcut that opens a module using its own type id.
	 */
	private void openModule (Module module) {
		openModule(module, module.typeId);
	}

	/**
	 * Open module by type id
	 *
	 * @param typeId
	 */
	public void openModule (int typeId) {

        TabBase contentView = null;

        String title = "";
        String tabId = "";
        Bitmap bitmap = null;

		switch (typeId) {
            case Config.MODULE_TYPE_PASSAGE_TRANSLATION:
                contentView = new PassageTranslationTab(MainActivity.hThis, this.modules);
                title = this.modules.getTypeName(Config.MODULE_TYPE_PASSAGE_TRANSLATION, true);
                tabId = "passagetranslation";
                bitmap = Module.getModuleIcon(R.drawable.ic_action_passagetranslation);
                break;
 			case Config.MODULE_TYPE_VOCABULARY_CREATOR:
				contentView = new VocabularyCreatorTab(MainActivity.hThis, this.modules);
				title = this.modules.getTypeName(Config.MODULE_TYPE_VOCABULARY_CREATOR, true);
				tabId = "vocabularycreator";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_vocabularycreator);
				break;
			case Config.MODULE_TYPE_EXEGETICAL_STUDY:
				contentView = new ExegeticalStudyTab(MainActivity.hThis, this.modules);
				title = this.modules.getTypeName(Config.MODULE_TYPE_EXEGETICAL_STUDY, true);
				tabId = "exegeticalstudy";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_exegeticalstudy);
				break;
			case Config.MODULE_TYPE_BIBLE_READER:
				contentView = new BibleReaderTab(MainActivity.hThis, this.modules);
				title = this.modules.getTypeName(Config.MODULE_TYPE_BIBLE_READER, true);
				tabId = "biblereader";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_biblereader);
				break;
			case Config.MODULE_TYPE_NOTES:
				contentView = new NotesTab(MainActivity.hThis);
				title = this.modules.getTypeName(Config.MODULE_TYPE_NOTES);
				tabId = "notes";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_notes);
				break;
			case Config.MODULE_TYPE_BOOKMARKS:
				contentView = new BookmarksTab(MainActivity.hThis);
				title = this.modules.getTypeName(Config.MODULE_TYPE_BOOKMARKS);
				tabId = "bookmarks";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_bookmarks);
				break;
			case Config.MODULE_TYPE_LEXICONS:
				contentView = new LexiconsTab(MainActivity.hThis, this.modules);
				title = this.modules.getTypeName(Config.MODULE_TYPE_LEXICONS, true);
				tabId = "lexicons";
				bitmap = Module.getModuleIcon(R.drawable.ic_action_lexicons);
				break;
		}

		if (contentView != null) {
			MainActivity.hThis.tabs.add(tabId, title, bitmap, contentView);
		}
	}

	/**
	 * Open module
	 *
	 * @param tab
	 */
	public void openModule (DataRememberTabLoad tab) {

		TabBase contentView = null;

        String tabId = "";
        String title = "";

		// The module thumbnail is the default icon. The tool types below replace it with their
		// drawable, while module-backed types keep it.
		Bitmap bitmap = tab.module != null ? tab.module.getThumbBitmap() : null;

		// Only the first saved passage is passed to single-passage views. The bible reader gets
		// the whole array.
		Book.BookPassage passage = tab.parsedPassages != null ? tab.parsedPassages[0] : null;

        switch (tab.moduleType) {
            case Config.MODULE_TYPE_BIBLE: {
                // bible
                if (tab.module != null) {
                    Bible bible = new Bible(tab.module);
                    contentView = new BibleAloneTab(MainActivity.hThis, passage, bible);
                    tabId = tab.module.identifier;
                    title = tab.module.titleShort;
                }
                break;
            }
            case Config.MODULE_TYPE_PASSAGE_TRANSLATION: {
                contentView = new PassageTranslationTab(MainActivity.hThis, this.modules, passage, null);
                tabId = "passagetranslation";
                // Passage translation, notes and bookmarks pass false to getTypeName here, unlike
                // openModule(Module, int), which passes true or nothing.
                title = this.modules.getTypeName(Config.MODULE_TYPE_PASSAGE_TRANSLATION, false);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_passagetranslation);
                break;
            }
            case Config.MODULE_TYPE_VOCABULARY_CREATOR: {
                contentView = new VocabularyCreatorTab(MainActivity.hThis, this.modules, passage);
                tabId = "vocabularycreator";
                title = this.modules.getTypeName(Config.MODULE_TYPE_VOCABULARY_CREATOR, true);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_vocabularycreator);
                break;
            }
            case Config.MODULE_TYPE_CONCORDANCE: {
                // concordance
                if (tab.module != null) {
                    contentView = new ConcordanceTab(MainActivity.hThis, new Bible(tab.module),
                        tab.phrase, passage, false);
                    tabId = tab.module.identifier;
                    title = tab.module.titleShort;
                }
                break;
            }
            case Config.MODULE_TYPE_LEXICONS: {
                contentView = new LexiconsTab(MainActivity.hThis, this.modules, tab.phrase);
                tabId = "lexicons";
                title = this.modules.getTypeName(Config.MODULE_TYPE_LEXICONS, true);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_lexicons);
                break;
            }
            case Config.MODULE_TYPE_EXEGETICAL_STUDY: {
                contentView = new ExegeticalStudyTab(MainActivity.hThis, this.modules);
                tabId = "exegeticalstudy";
                title = this.modules.getTypeName(Config.MODULE_TYPE_EXEGETICAL_STUDY, true);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_exegeticalstudy);
                break;
            }
            case Config.MODULE_TYPE_BIBLE_READER: {
                Bible[] bibles = null;

                // For the bible reader the phrase holds a comma-separated list of module
                // identifiers. For example "A,B" gives two entries, looked up in order. An
                // identifier that is not installed leaves a null slot at its position, and an
                // empty phrase still yields one empty identifier.
                String[] modulesIds = tab.phrase.split(",");
                if (modulesIds.length > 0) {
                    bibles = new Bible[modulesIds.length];
                    for (int i=0; i<modulesIds.length; i++) {
                        Module module = this.modules.getItemByIdentifier(modulesIds[i]);
                        bibles[i] = module != null ? new Bible(module) : null;
                    }
                }

                contentView = new BibleReaderTab(MainActivity.hThis, this.modules, null, bibles, tab.parsedPassages);
                tabId = "biblereader";
                title = this.modules.getTypeName(Config.MODULE_TYPE_BIBLE_READER, true);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_biblereader);
                break;
            }
            case Config.MODULE_TYPE_NOTES: {
                contentView = new NotesTab(MainActivity.hThis);
                tabId = "notes";
                title = this.modules.getTypeName(Config.MODULE_TYPE_NOTES, false);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_notes);
                break;
            }
            case Config.MODULE_TYPE_BOOKMARKS: {
                contentView = new BookmarksTab(MainActivity.hThis);
                tabId = "bookmarks";
                title = this.modules.getTypeName(Config.MODULE_TYPE_BOOKMARKS, false);
                bitmap = Module.getModuleIcon(R.drawable.ic_action_bookmarks);
                break;
            }
		    default: {
			    if (tab.module != null) {
				    Lexicon lexicon = new Lexicon(tab.module);
				    contentView = new LexiconTab(MainActivity.hThis, lexicon, tab.phrase);
				    tabId = tab.module.identifier;
				    title = tab.module.titleShort;
			    }
			    break;
		    }
        }

        if (contentView != null) {
            // Saved history is a semicolon-separated list of entries, replayed in order into the
            // view's NDL browser. It is restored only for views that implement NDLWindow.
            if (tab.history != null && contentView instanceof NDLWindow) {
                String[] arHistory = tab.history.split(";");
                for (int i=0; i<arHistory.length; i++) {
                    ((NDLWindow)contentView).getNDLBrowser().addHistory(arHistory[i]);
                }
            }
            MainActivity.hThis.tabs.add(tabId, title, bitmap, contentView);
        } else {
            Debug.log("Open module", "Module `" + tab.moduleIdentifier + "` not found", true);
        }
	}

	/**
	 * The null check allows this to be called before the adapter exists. The adapter's
	 * notifyDataSetChanged also updates the count label.
	 */
	public void refresh () {
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Set options icon (listener)
	 *
	 * @param vOptions
	 * @param mod
	 */
	private void setOptions (View vOptions, final Module mod) {

		ImageView vOptionsImage = (ImageView) vOptions;
		vOptionsImage.setImageDrawable(this.context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_more : R.drawable.ic_action_more_in));
		vOptions.setTag(mod);
		vOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {

				ContextMenu cMenu = new ContextMenu(context);

				Module mod = (Module) v.getTag();
				cMenu.setTitle(mod.title);
				cMenu.add(1, context.getString(R.string.modulelistItemOptionsInfo), null);
				cMenu.add(2, context.getString(R.string.modulelistItemOptionsCheck4Updates), null);
				cMenu.add(3, context.getString(R.string.modulelistItemOptionsCreateIndexes), null);
				cMenu.add(4, context.getString(R.string.modulelistItemOptionsDelete), null);

				cMenu.setSelectedObject(mod);
				cMenu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {

					@Override
					public void onClick (ContextMenu cmenu, int id, ContextMenu.ContextMenuData data, Object obj) {
						final Module module = (Module) cmenu.getSelectedObject();
						switch (id) {
							case 1: {
								displayModuleInfoDialog(module);
								break;
							}
							case 2: {
								// check update - open download
								// filter on selected module and open dloads tab
								MainActivity.hThis.tabDownloads.clearFilters();
								MainActivity.hThis.tabDownloads.addFilterModule(module);
								MainActivity.hThis.tabDownloads.select();
								break;
							}
							case 3: {
								// Create indexes
								module.indexer.makeIndexes();
								break;
							}
							case 4: {
								// delete module
                                selectedCMenuModule = module;
								DialogBoxes.question(context.getString(R.string.modulelistDeleteModule), new DialogBoxes.OnQuestionListener() {

									@Override
									public void onYesClick () {
										// The module is deleted through the shared list before the
										// row is taken from items. When items is the list from
										// getItems, the second removal may find nothing left to
										// remove.
										MainActivity.hThis.modules.delete(selectedCMenuModule);
										// A filtered list is the tab's own copy and loses the row as well.
										items.remove(selectedCMenuModule);
										adapter.notifyDataSetChanged();
									}

									@Override
									public void onNoClick () {}
								});
								break;
							}
						}
					}
				});

				cMenu.show();
			}
		});
	}


    /**
     * Check updates
     */
	public void checkUpdates () {

        if (!this.modules.getDownloads().isDownloading() &&
			this.config.getSetting("settModulesCheckUpdates", true) &&
			!MainActivity.hThis.config.bCheckUpdatesDone
		) {

			MainActivity.hThis.config.bCheckUpdatesDone = true;

			Downloader downloader = new Downloader(MainActivity.hThis);
			downloader.setIsErrorShow(false);
			downloader.setNotificationTitle(Config.downloadUrl);
			downloader.setDownloaderListener(new Downloader.DownloaderListener() {

				@Override
				public void onStart (Downloader downloader) {

					Toast.makeText(context, context.getString(R.string.modulelistUpdatesChecking4), Toast.LENGTH_SHORT).show();
					modules.getDownloads().setDownloading(true);
				}

				@Override
				public void onDownloadDone (Downloader downloader, boolean success, String content) {

					if (success) {
						// Only a successful response is parsed. A failed one leaves the previous
						// download list and out-of-date state as they were.
						modules.getDownloads().parseDownloadList(content);
					}
				}

				@Override
				public void onProgress (Downloader downloader, int progress, long bytesDownloaded, long bytesTotal) {

				}

				@Override
				public void onFinish (Downloader downloader, boolean success, String content) {

					// Cleared on every finish, success or not, so later downloads are not blocked
					// by this check.
					modules.getDownloads().setDownloading(false);

					if (!modules.getItemsOutOfDate().isEmpty()) {
						DialogBoxes.question(context.getString(R.string.modulelistUpdatesDownloadFound), new DialogBoxes.OnQuestionListener() {

							@Override
							public void onYesClick () {
								MainActivity.hThis.tabDownloads.clearFilters();
								MainActivity.hThis.tabDownloads.addFilterModules(modules.getItemsOutOfDate());
								MainActivity.hThis.tabDownloads.select();
							}

							@Override
							public void onNoClick () {}
						});
					}

					// The redraw runs whether or not updates were found, so update buttons follow
					// the new isUpToDate values.
					refresh();
				}

				@Override
				public void onError (int error) {

				}

			});
			// The notification title and the request both use Config.downloadUrl.
			downloader.getStream(Config.downloadUrl, true);
		}
	}


	/**
	 * Get layout file by layout type
	 *
	 * @param int type
	 * @return int layout
	 */
	private int getLayout (int type) {
		switch (type) {
			case LIST_LAYOUT_THUMBS: return R.layout.modules_row_thumbs;
			default: return R.layout.modules_row_simple;
		}
	}

	/**
	 * Adapter that draws rows from the outer items field and ignores its own ArrayAdapter storage.
	 * getCount and getView both read items, and the overridden notifyDataSetChanged keeps the
	 * count label in step.
	 */
	private class ModuleListAdapter extends ArrayAdapter<Module> {

		private final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Night mode is read once when the adapter is built. A later change shows up only after a
		 * new adapter is created, for example on a layout switch.
		 */
		private final int iconBookResource = Config.isNightMode ? R.drawable.ic_action_book : R.drawable.ic_action_book_in;

		public ModuleListAdapter (Activity activity) {

			super(activity, listLayout);
		}

		@Override
		public View getView (int i, View view, ViewGroup viewGroup) {
			View rowView = view;
			if (rowView == null) {
				// A new row creates a ViewHolder that stores itself as the row's tag. A recycled
				// row already carries one, so the result is not kept here.
				rowView = inflater.inflate(listLayout, null);
				new ViewHolder(rowView);
			}

			Module module = items.get(i);
			if (module != null) {
				ViewHolder hHolder = (ViewHolder) rowView.getTag();

				// Layouts without a thumbnail view leave ivThumb null and skip the icon logic.
				if (hHolder.ivThumb != null) {
					if (module.hasThumb) {
						module.loadThumb(hHolder.ivThumb, 0, 0);
						hHolder.ivThumb.setVisibility(View.VISIBLE);
						hHolder.vIcon.setVisibility(View.INVISIBLE);
					} else {
						hHolder.ivThumb.setVisibility(View.GONE);
						hHolder.ivThumbDefault.setImageDrawable(context.getResources().getDrawable(this.iconBookResource));
						hHolder.vIcon.setVisibility(View.VISIBLE);
					}
				}

                // text attributes
                setTextSizeWithOffset(hHolder.tvTitleShort, 15);
				if (hHolder.tvType != null) {
                    setTextSizeWithOffset(hHolder.tvType, 12);
                }
                setTextSizeWithOffset(hHolder.tvTitle, 15);
                if (hHolder.tvDescription != null) {
                    setTextSizeWithOffset(hHolder.tvDescription, 12);
                }
                setTextSizeWithOffset(hHolder.tvVersion, 12);
				if (hHolder.tvLanguage != null) {
                    setTextSizeWithOffset(hHolder.tvLanguage, 12);
                }

				hHolder.tvTitleShort.setText(module.titleShort);
				if (hHolder.tvType != null) {
                    hHolder.tvType.setText(module.type);
                }
				hHolder.tvTitle.setText(module.title);
                if (hHolder.tvDescription != null) {
				    hHolder.tvDescription.setText(module.description);
                }
				// A null version shows as empty text instead of "vnull".
				hHolder.tvVersion.setText(module.version != null ? "v"+module.version : "");
				if (hHolder.tvLanguage != null) {
                    hHolder.tvLanguage.setText(module.language);
                }

                // show "update" button if module is not up to date
				if (!module.isUpToDate) {
                    setTextSizeWithOffset(hHolder.btUpdate, 13);
                    hHolder.btUpdate.setTag(module);
                    hHolder.btUpdate.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick (View v) {
                            // check update - open download
                            // filter on selected module and open dloads tab
                            MainActivity.hThis.tabDownloads.clearFilters();
                            MainActivity.hThis.tabDownloads.addFilterModule((Module) v.getTag());
                            MainActivity.hThis.tabDownloads.select();
                        }
                    });
                    hHolder.btUpdate.setVisibility(View.VISIBLE);
                } else {
                    hHolder.btUpdate.setVisibility(View.GONE);
                }

				// show "is indexing" message during the indexation
				if (module.isIndexing()) {
                    setTextSizeWithOffset(hHolder.tvIndexingText, 11);
                    hHolder.vIndexing.setVisibility(View.VISIBLE);
                } else {
                    hHolder.vIndexing.setVisibility(View.GONE);
                }

				// show "indexing" button if module has not been indexed yet, is not being indexed and is up to date
				if (!module.isIndexed && !module.isIndexing() && module.isUpToDate) {
                    setTextSizeWithOffset(hHolder.btIndex, 13);
                    hHolder.btIndex.setTag(module);
					hHolder.btIndex.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick (View v) {
							// indexing process
							Module module = (Module) v.getTag();

							// refresh the list when indexing is done
							module.indexer.setIndexingListener(new ModuleIndexer.OnIndexingListener() {

								public void onDone () {
									adapter.notifyDataSetChanged();
								}
							});
							module.indexer.makeIndexes();
							// Redraws at once so the row switches to the indexing message and
							// hides this button while indexing runs.
							adapter.notifyDataSetChanged();
						}
					});
                    hHolder.btIndex.setVisibility(View.VISIBLE);
				}
                else {
                    hHolder.btIndex.setVisibility(View.GONE);
                }

                setOptions(hHolder.vOptions, module);
            }

			return rowView;
		}

		@Override
		public int getCount () {

			// The count follows items, not the ArrayAdapter's own list, which is never filled.
			return items.size();
		}

        @Override
        public void notifyDataSetChanged () {
            super.notifyDataSetChanged();
            // Every notification, whether from filtering, deleting, indexing or refresh, also
            // updates the shown module count.
            tvCount.setText("" + items.size());
        }

		// advanced ViewHolder pattern
		private class ViewHolder {
			public View vIcon;
			public ImageView ivThumbDefault;
			public ImageView ivThumb;
			public TextView tvTitleShort;
			public TextView tvType;
			public TextView tvTitle;
			public TextView tvDescription;
			public TextView tvLanguage;
			public TextView tvVersion;
			public Button btUpdate;
			public Button btIndex;
			public View vIndexing;
			public TextView tvIndexingText;
			public View vOptionsLayout;
			public View vOptions;

			/**
			 * Looks up every row view once per inflated row. Views missing from the chosen layout
			 * come back null, which is why getView checks the thumbnail, type, description and
			 * language views before use.
			 */
			ViewHolder (View view) {

				this.vIcon = view.findViewById(R.id.idListModulesRowIcon);
				this.ivThumbDefault = (ImageView) view.findViewById(R.id.idListModulesRowIconThumbDefault);
				this.ivThumb = (ImageView) view.findViewById(R.id.idListModulesRowIconThumb);
				this.tvTitleShort = (TextView) view.findViewById(R.id.idListModulesRowTitleShort);
				this.tvType = (TextView) view.findViewById(R.id.idListModulesRowType);
				this.tvTitle = (TextView) view.findViewById(R.id.idListModulesRowTitle);
				this.tvDescription = (TextView) view.findViewById(R.id.idListModulesRowDescription);
				this.tvLanguage = (TextView) view.findViewById(R.id.idListModulesRowLanguage);
				this.tvVersion = (TextView) view.findViewById(R.id.idListModulesRowVersion);
				this.btUpdate = (Button) view.findViewById(R.id.idListModulesRowUpdate);
				this.btIndex = (Button) view.findViewById(R.id.idListModulesRowIndex);
				this.vIndexing = view.findViewById(R.id.idListModulesRowIndexing);
				this.tvIndexingText = (TextView) view.findViewById(R.id.idListModulesRowIndexingText);
				this.vOptionsLayout = view.findViewById(R.id.idListModulesRowOptionsLayout);
				this.vOptions = view.findViewById(R.id.idListModulesRowOptions);

				// store "this" holder to row view
				view.setTag(this);
			}
		}
	}

}
