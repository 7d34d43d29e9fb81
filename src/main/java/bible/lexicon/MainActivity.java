/*
 * Runs the app's startup and top-level navigation. onCreate picks the theme from Config, inflates
 * the layout, shows the splash screen and loads the database. When loading finishes, LoadingTask
 * builds the tabs and the drawer and starts loading the module list. When the modules are loaded,
 * the fixed tabs are added, remembered tabs can be reopened through LoadingRememberedTabsTask, and
 * onLoadingDone removes the splash. exitApp saves the reopenable tabs under the "lastTabs" setting
 * in the JSON form that the restore task reads back. Actions that need the notification permission
 * wait in a queue until the system answers the request.
 */
package bible.lexicon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import bible.lexicon.debug.Debug;
import bible.lexicon.debug.DebugActivity;
import bible.lexicon.debug.DebugConsole;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.ModuleList;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.tabshandler.TabsHandler;
import bible.lexicon.ui.AboutTab;
import bible.lexicon.ui.HelpTab;
import bible.lexicon.ui.ModuleDownloadTab;
import bible.lexicon.ui.ModuleListTab;
import bible.lexicon.ui.ModulesMenu;
import bible.lexicon.ui.Search;
import bible.lexicon.ui.SettingsInitialsTab;
import bible.lexicon.ui.SettingsTab;
import bible.lexicon.ui.WelcomeTab;
import bible.lexicon.ui.controls.NavigationDrawer;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.OrientationDetector;
import bible.lexicon.utils.SplashScreen;
import bible.lexicon.utils.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the
	 * notification permission request.
	 */
	private static final int REQUEST_POST_NOTIFICATIONS = 1001;
	/**
	 * Set to the newest instance in onCreate; other code reaches the activity through it, and so
	 * do this class's own callbacks (onLoadingDone, finish in exitApp).
	 */
	public static MainActivity hThis;
	public View content;

	public TabsHandler tabs = null;
	public ModuleList modules = null;
	public DebugActivity tabDebug = null;
	public DebugConsole tabDebugConsole = null;
	public ModuleListTab tabModules = null;
	public ModuleDownloadTab tabDownloads = null;
	public WelcomeTab tabWelcome = null;
	public Config config = null;
	public boolean isSplashScreen;
	private SplashScreen splashScreen;
	public OrientationDetector orientationDetector;
	private OnBackInvokedCallback backCallback;
	private Search search;
	private ModulesMenu modulesMenu = null;
	public NavigationDrawer drawer = null;
	/**
	 * Actions waiting for POST_NOTIFICATIONS: all run when it is granted, and dropped when it is
	 * denied or the activity is destroyed.
	 */
	private final ArrayList<Runnable> pendingNotificationActions = new ArrayList<>();
	/**
	 * Stops a second caller from starting another system request while one is pending; that
	 * caller's action just joins the queue.
	 */
	private boolean notificationPermissionRequestInFlight = false;

	public MainActivity getInstance() {
		return hThis;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first so that anything reached during startup can already use hThis.
		hThis = this;
		// Registered before anything else so back handling works from the start on API 33 and
		// later; older releases go through onBackPressed.
		registerBackNavigationCallback();
		/* Hide the Action Bar */
		if (getActionBar() != null)
			getActionBar().hide();


		/* Load the main view */
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Devices that support the navigation drawer get the drawer layout; others get the older
		// layout.
		int layoutViewId = NavigationDrawer.isCompatible() ? R.layout.activity_tabview : R.layout.activity_tabview_older;
		tabDebug = null;
		tabDebugConsole = null;
		tabModules = null;
		tabDownloads = null;
		tabWelcome = null;
		/* Create the initial configuration object */
		new Config(true);

		/* Select the active theme for the program */
		if(Config.isNightMode)
			setTheme(android.R.style.Theme_Holo);
		else
			setTheme(R.style.AppTheme);
		// Inflated after the language and theme are set, so the view uses both, and before
		// TabsHandler is built, because the handler and the drawer work on this view.
		content = layoutInflater.inflate(layoutViewId, null);


		/* Show the Splash Screen */
		splashScreen = new SplashScreen();
		// Shown before the database load starts and stays up until onLoadingDone runs at the end
		// of the loading chain.
		splashScreen.show();

		/* Create the configuration object */
		this.config = new Config();

		/* Initialize the app */
		this.ini();

		/* Create tab handler */
		tabs = new TabsHandler(this, content);
		
		/* Create the orientation change detector */
		this.orientationDetector = new OrientationDetector();

		/* Show the main view */
		setContentView(content);
		// Must follow setContentView, because findViewById searches the activity's content view;
		// called earlier, every lookup would be null and the helpers would return without doing
		// anything.
		applySystemBarInsets();

		/* Set the background colors */
		iniBackgroundColor();

	}

	/**
	 * The two tab bars are pushed below the status bar, and the debug console and drawer list are
	 * padded above the navigation bar; an id missing from the inflated layout is skipped.
	 */
	private void applySystemBarInsets() {
		applyTopInsetToBar(R.id.idTabViewTabslayout);
		applyTopInsetToBar(R.id.idDrawerTabslayout);
		applyBottomInsetToPadding(R.id.idDebugConsole);
		applyBottomInsetToPadding(R.id.idDrawerList);
	}

	private void applyTopInsetToBar(int viewId) {
		View view = findViewById(viewId);
		if(view == null)
			return;

		// The base height and padding are read once, outside the listener, so each dispatch adds
		// the inset to the original values. Example: a 48px bar with a 24px inset becomes 72px on
		// every pass, not 96px on the second.
		int baseHeight = view.getLayoutParams() != null ? view.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT;
		int basePaddingTop = view.getPaddingTop();
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public android.view.WindowInsets onApplyWindowInsets(View targetView, android.view.WindowInsets insets) {
				int topInset = insets.getSystemWindowInsetTop();
				targetView.setPadding(targetView.getPaddingLeft(), basePaddingTop + topInset,
						targetView.getPaddingRight(), targetView.getPaddingBottom());

				ViewGroup.LayoutParams params = targetView.getLayoutParams();
				// Only a fixed height is positive; WRAP_CONTENT (-2) and MATCH_PARENT (-1) are
				// negative, so in those cases only the padding grows and the view sizes itself
				// around it.
				if(params != null && baseHeight > 0) {
					params.height = baseHeight + topInset;
					targetView.setLayoutParams(params);
				}
				// The insets are passed on unconsumed so the other views registered here still
				// receive them.
				return insets;
			}
		});
		// Asks for a new dispatch because the first insets pass may have happened before this
		// listener was set.
		view.requestApplyInsets();
	}

	private void applyBottomInsetToPadding(int viewId) {
		View view = findViewById(viewId);
		if(view == null)
			return;

		// Same captured-base rule as the top inset, so the bottom padding never adds up over
		// repeated dispatches.
		int basePaddingBottom = view.getPaddingBottom();
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public android.view.WindowInsets onApplyWindowInsets(View targetView, android.view.WindowInsets insets) {
				int bottomInset = insets.getSystemWindowInsetBottom();
				targetView.setPadding(targetView.getPaddingLeft(), targetView.getPaddingTop(),
						targetView.getPaddingRight(), basePaddingBottom + bottomInset);
				return insets;
			}
		});
		view.requestApplyInsets();
	}
	
	/**
	 * The listener is set before loadDatabase is called so the completion callback has somewhere
	 * to go.
	 */
	private void ini()
	{
		/* Initialize task handler */
		Config.OnLoadingDBTaskListener onLoadingDBTaskListener = new Config.OnLoadingDBTaskListener() {
			
			@Override
			public void onLoaded() {
				// LoadingTask does no background work; it only runs the next startup steps in its
				// onPostExecute on the UI thread.
				new LoadingTask().execute();
			}
		};
		this.config.setOnLoadingDBTaskListener(onLoadingDBTaskListener);
		/* Load database */
		this.config.loadDatabase();
	}
	
	private void iniTabs()
	{
		// The debug tab is added only when both settDebug and settDebugTab are true.
		if(config.settings.getBoolean("settDebug", false))
		{
			if(config.settings.getBoolean("settDebugTab", false))
			{
				tabs.add("Debug", tabDebug = new DebugActivity(this), false, false);
			}
		}
		/* Set handler */
		TabsHandler.OnAddClickListener onClickListener = new TabsHandler.OnAddClickListener()
		{
			@Override
			public void onClick(TabsHandler sender)
			{
				// tabModules stays null until the module list has loaded, so before then the add
				// button does nothing.
				if(MainActivity.this.tabModules != null)					
					MainActivity.this.tabModules.select();
			}
		};
		tabs.setOnAddClickListener(onClickListener);
	}
	
	/* Load the database for the main tab */
	private void iniModules()
	{
		modules = new ModuleList();

		modules.setOnLoadingDoneListener(new ModuleList.OnLoadingDoneListener()
		{
			
			@Override
			public void onLoadingDone()
			{
				// The listener is removed first so that a later refreshAll does not run the
				// startup steps again.
				modules.setOnLoadingDoneListener(null);
				iniAfterLoaded();
				// When remembering is on, the task's onPostExecute calls onLoadingDone, so the
				// splash stays up until every saved tab has been reopened.
				if(config.getSetting("settModulesRememberOpened", false))
					new LoadingRememberedTabsTask().execute();
				else
					MainActivity.hThis.onLoadingDone();
			}
		});
		splashScreen.setLoadingText(getString(R.string.modulesDlgLoadingText));
		/* Start loading */
		modules.refreshAll();
	}
	
	private void iniAfterLoaded()
	{
		/* Add some tabs */
		tabs.setTabbedMode(false);
		// The fixed tabs are added while tabbed mode is off, using the four-argument add with both
		// flags false.
		tabModules = new ModuleListTab(this);
		tabs.add(getString(R.string.menulibrary), tabModules, false, false);		
		tabDownloads = new ModuleDownloadTab(this);
		tabs.add(getString(R.string.moduledownloadTitle), tabDownloads, false, false);
		// On a normal start the welcome tab is one of the fixed tabs. On the first start it is
		// added later, after tabbed mode is back on, together with the initial settings tab, using
		// the two-argument add.
		if(!Config.isFirstStart)
		{
			tabWelcome = new WelcomeTab(this);
			tabs.add(getString(R.string.welcomeTabTitle), tabWelcome, false, false);
		}
		tabs.setTabbedMode(true);
		if(config.settings.getBoolean("settDebug", false))
		{
			if(config.settings.getBoolean("settDebugConsole", false))
				tabDebugConsole = new DebugConsole(this);
		}
		if(Config.isFirstStart)
		{
			tabWelcome = new WelcomeTab(this);
			tabs.add(getString(R.string.welcomeTabTitle), tabWelcome);
			tabs.add(getString(R.string.settingsTitleInitial), new SettingsInitialsTab(this));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/* The menu key toggles the navigation drawer */
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawer != null) {
				if (!drawer.isOpen())
					drawer.show();
				else
					drawer.hide();
			}
			// The menu key is consumed even when the drawer has not been created yet.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void registerBackNavigationCallback()
	{
		// On-back callbacks exist only from API 33 (TIRAMISU); earlier versions get no callback
		// and rely on onBackPressed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return;
		backCallback = new OnBackInvokedCallback()
		{
			@Override
			public void onBackInvoked()
			{
				handleBackPressedCompat();
			}
		};
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
	}

	private void handleBackPressedCompat()
	{
		// Both back paths end here with true; the drawer's exit item passes false to the same
		// dialog.
		DialogBoxes.exit(true);
	}

	@Override
	public void onBackPressed()
	{
		handleBackPressedCompat();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The language is applied again because a configuration change can reset the locale used
		// for resources.
		config.iniLanguage();
		
		/* Handle change */
		orientationDetector.notifyChange();
	}	

	private void iniDrawer()
	{
		// Built on the already inflated content view; the menu key and drawer item handling only
		// work once this has run from LoadingTask.
		drawer = new NavigationDrawer(content);
		drawer.setOnItemClickListener((NavigationDrawer.DrawerMenuData item, int position, int menuId) -> 
		{
			onDrawerMenuItemSelected(item, position, menuId);
		});		
	}
	
	private void onDrawerMenuItemSelected(NavigationDrawer.DrawerMenuData item, int position, int menuId)
	{
		switch (menuId) {
		case Config.ID_DRAWERMENU_LIBRARY:
			if(this.tabModules != null)
			{
				this.tabModules.select();
			}
			break;
		case Config.ID_DRAWERMENU_DOWNLOADER:
			// The downloader tab opens only when there is a connection; otherwise a dialog is
			// shown and no tab changes.
			if (Utils.checkInternetConnection() == true) {
				this.tabDownloads.select();
			} else {
				DialogBoxes.box(
						getString(R.string.dialogAlertNoConnectionTitle),
						getString(R.string.dialogAlertNoConnectionText),
						this);
			}
			break;
		case Config.ID_DRAWERMENU_SEARCH:
			/* Show the search dialog */
			showSearch();
			break;
		case Config.ID_DRAWERMENU_STUDYTOOLS_BIBLEREADER:
			this.tabModules.openModule(Config.MODULE_TYPE_BIBLE_READER);
			break;
		case Config.ID_DRAWERMENU_STUDYTOOLS_CONCORDANCE:
			/* Let the user pick a book and open it in the reader */
			if(this.modulesMenu == null)
			{
				// The menu and its listeners are created on the first use only; later uses reuse
				// the same instance.
				this.modulesMenu = new ModulesMenu(this);
				this.modulesMenu.setTitle(getString(R.string.biblereaderSelectBook));
				ModulesMenu.OnItemsLoadingListener onItemsLoadingListener = (ModulesMenu sender) -> {
					// Lists only the Bible-type modules; the one the user picks is opened as a
					// concordance.
					java.util.ArrayList<Module> items = this.modules.getItemsByType(Config.MODULE_TYPE_BIBLE);
					for(int i = 0; i < items.size(); i++)
					{
						sender.add(items.get(i));
					}
				};
				this.modulesMenu.setOnItemsLoadingListener(onItemsLoadingListener);
				ModulesMenu.OnItemClickListener onItemClickListener = (ModulesMenu sender, ModulesMenu.ContextMenuData data, Module module, Object userData) -> {
					this.tabModules.openModule(module, Config.MODULE_TYPE_CONCORDANCE);
				};
				this.modulesMenu.setOnItemClickListener(onItemClickListener);
			}
			// Refreshed on every opening so the list includes modules added since the last time.
			this.modulesMenu.refresh();
			this.modulesMenu.show();
			break;
		case Config.ID_DRAWERMENU_STUDYTOOLS_EXEGETICALSTUDY:
			this.tabModules.openModule(Config.MODULE_TYPE_EXEGETICAL_STUDY);
			break;
		case Config.ID_DRAWERMENU_STUDYTOOLS_PASSAGETRANSLATION:
			this.tabModules.openModule(Config.MODULE_TYPE_PASSAGE_TRANSLATION);
			break;				
		case Config.ID_DRAWERMENU_TOOLS_VOCABULARYCREATOR:
			this.tabModules.openModule(Config.MODULE_TYPE_VOCABULARY_CREATOR);
			break;				
		case Config.ID_DRAWERMENU_TOOLS_NOTES:
			this.tabModules.openModule(Config.MODULE_TYPE_NOTES);
			break;
		case Config.ID_DRAWERMENU_TOOLS_BOOKMARKS:
			this.tabModules.openModule(Config.MODULE_TYPE_BOOKMARKS);
			break;
		case Config.ID_DRAWERMENU_EXIT:
			DialogBoxes.exit(false);
			break;
		case Config.ID_DRAWERMENU_FULLSCREEN:
			Utils.toggleFullscreen();
			break;
		case Config.ID_DRAWERMENU_REQUESTFEATURE:
			Utils.sendMail("feedback@mail.example", "Request feature " + Utils.getDateTime(), null);
			break;
		case Config.ID_DRAWERMENU_SETTINGS:
		{
			this.tabs.add("settings", getString(R.string.settingsTitle), Module.getModuleIcon(R.drawable.ic_action_settings), new SettingsTab(MainActivity.hThis));
		}
		break;
		case Config.ID_DRAWERMENU_HELP:
		{
			this.tabs.add("help", getString(R.string.helpTabTitle), Module.getModuleIcon(R.drawable.ic_action_help), new HelpTab(this));
		}
		break;
		case Config.ID_DRAWERMENU_ABOUT:
		{
			// The About tab takes its title from the clicked drawer item, unlike the others, which
			// use string resources.
			this.tabs.add("about", item.title, Module.getModuleIcon(R.drawable.ic_action_about), new AboutTab(this));
		}
		break;
		case Config.ID_DRAWERMENU_STUDYTOOLS_LEXICONS:
		{
			this.tabModules.openModule(Config.MODULE_TYPE_LEXICONS);
		}
		break;
		case Config.ID_DRAWERMENU_RATING:
		{
			showRating();
		}
		break;
		case Config.ID_DRAWERMENU_DONATION:
		{
			Intent donateIntent = new Intent(Intent.ACTION_VIEW);
			donateIntent.setData(Uri.parse("https://project.example/donations"));
			startActivity(donateIntent);
		}
		break;
		}
	}
	
	/**
	 * The tabs are saved before closeTabs runs, because after closing there would be nothing left
	 * to read.
	 */
	public void exitApp()
	{
		/* Save the last opened tabs */
		if(this.config != null)
		{
			/* Check is remember setting on*/
			if(this.config.getSetting("settModulesRememberOpened", false))
			{
				/* Get the data in json format and save it */
				Gson gson = new Gson();
				// Each tab is serialised on its own, then the array of those strings is serialised
				// again. Example: two tabs give a JSON array of two JSON-encoded strings, which
				// LoadingRememberedTabsTask decodes in the same two steps.
				java.util.ArrayList<String> savedTabs = new java.util.ArrayList<String>();
				for(int i = 0; i < this.tabs.getCount(); i++)
				{
					TabsHandler.DataTabsHandler data = this.tabs.getData(i);
					/* Skip the fixed tabs */
					if((data.content != tabDebug) && (data.content != tabModules) && (data.content != tabWelcome))
					{
						TabBase.DataRememberTabSave dataSave = data.content.getRememberTabData();
						if(dataSave != null)
							savedTabs.add(gson.toJson(dataSave));
					}
				}
				// An empty list is stored as "" so the restore task's length check skips it
				// entirely.
				if(savedTabs.size() > 0)
				{
					String[] items = new String[savedTabs.size()];
					for(int i = 0; i < savedTabs.size(); i++)
						items[i] = savedTabs.get(i);
					String tabsJson = gson.toJson(items);
					Debug.log("LastTabs save", tabsJson, true);
					config.setSetting("lastTabs", tabsJson);
				}
				else
					config.setSetting("lastTabs", "");
			}
			else
				config.setSetting("lastTabs", "");
		}
		/* Clear tabs */
		if(this.tabs != null)
			this.tabs.closeTabs();
		/* Close Modules */
		if(this.modules != null)
			this.modules.close();
		/* Fire turn on screen */
		Utils.toggleScreenTurnOn(false);
		/* Turn off the notification in the taskbar */
		Utils.toggleAppInTaskBar(false);
		/* Finish activity */
		MainActivity.hThis.finish();
	}
	
	private void iniBackgroundColor()
	{
		// Each of the three areas gets its night or day background, following Config.isNightMode.
		this.content.findViewById(R.id.idTabViewTabslayout).setBackgroundResource(Config.isNightMode ? R.color.search_layout_bg_night : R.color.search_layout_bg);
		this.content.findViewById(R.id.idTabViewContent).setBackgroundResource(Config.isNightMode ? R.color.content_layout_bg_night : R.color.content_layout_bg);
		this.content.findViewById(R.id.idTabViewDropshadow).setBackgroundResource(Config.isNightMode ? R.drawable.dropshadow_night : R.drawable.dropshadow);
	}

	public class LoadingTask extends AsyncTask<String, String, String>
	{
		
		@Override
		protected String doInBackground(String... params) {
			return null;

		}
		
		@Override
		protected void onPostExecute(String result) {
			/* Load tabs */
			iniTabs();
			/* Load drawer menu */
			iniDrawer();
			/* Load the modules */			
			iniModules();			
		}
		
	}

	/**
	 * Reopens the saved tabs one at a time: the worker thread decodes each entry, and the UI
	 * thread opens it.
	 */
	public class LoadingRememberedTabsTask extends AsyncTask<String, String, String>
	{
		private TabBase.DataRememberTabLoad item;
		/**
		 * Volatile because onProgressUpdate clears it on the UI thread while the worker loop reads
		 * it.
		 */
		private volatile boolean locked;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			splashScreen.setLoadingText(getString(R.string.modulesDlgLoadingRemeberedTabsText));
		}

		@Override
		protected String doInBackground(String... params) {
			locked = false;
			String tabsJson = config.getSetting("lastTabs", "");
			Debug.log("LastTabs load", tabsJson, true);
			if(tabsJson.length() > 0)
			{
				Gson gson = new Gson();
				java.lang.String[] items = gson.fromJson(tabsJson, String[].class);
				/* Wait until the previous tab has been opened before going on */
				for(int i = 0; i < items.length; )
				{
					// The loop spins without sleeping while locked. i only moves on after an entry
					// has been handed over, so item is never overwritten before onProgressUpdate
					// has opened it.
					if(!locked)
					{
						locked = true;
						TabBase.DataRememberTabSave dataSave = gson.fromJson(items[i], TabBase.DataRememberTabSave.class);
						/* Tab opening should be done in the UI thread */
						this.item = new TabBase.DataRememberTabLoad();
						this.item.module = MainActivity.this.modules.getItemByIdentifier(dataSave.moduleIdentifier);
						this.item.moduleType = dataSave.moduleType;
						this.item.moduleIdentifier = dataSave.moduleIdentifier;
						this.item.phrase = dataSave.phrase;
						this.item.history = dataSave.history;
						// An empty or "0" passage means there are no passages. Otherwise it is
						// split on '#', so "a#b" gives two BookPassage objects, each parsed
						// against the tab's module.
						if((dataSave.passage != null) && (dataSave.passage.length() > 0) && (!dataSave.passage.equals("0")))
						{
							String[] passages = dataSave.passage.split("#");
							this.item.parsedPassages = new Book.BookPassage[passages.length];
							for(int j = 0; j < passages.length; j++)
								this.item.parsedPassages[j] = new Book.BookPassage().iniFromPassage(passages[j], this.item.module);
						}
						else
							this.item.parsedPassages = null;
						// Hands item to onProgressUpdate on the UI thread, where tabs may be
						// created.
						publishProgress("");
						i++;
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			/* Open the module and get the reference of the tab */
			MainActivity.this.tabModules.openModule(this.item);
			/* Unlock the progress */
			locked = false;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs after the worker loop ends, so the splash is removed only after the last saved
			// tab has opened.
			MainActivity.hThis.onLoadingDone();
		}
		
	}
	
	private void onLoadingDone()
	{
		// Installed only now, so restoring tabs at startup does not turn fullscreen off; later
		// added tabs do.
		tabs.setOnTabAddListener(new TabsHandler.OnTabAddListener() {

			@Override
			public void onAdd(TabsHandler sender, TabsHandler.DataTabsHandler item) {
				/* Turn off the fullscreen when a new tab is added */
				if(Config.isFullscreen)
					Utils.toggleFullscreen(false);
			}
		});
		/* Open modules in Module Tab */
		if(config.getSetting("settModulesOpenOnStart", false))
			if(tabModules != null)
				tabModules.select();
		/* Destroy the splash screen*/
		splashScreen.destroy();
	}
	
	public boolean isWriteStoragePermissionGranted()
	{
		return false;
	}

	/**
	 * Below API 33 no runtime permission is needed, so the action runs at once. A null action is
	 * allowed and only triggers the request.
	 */
	public void runWithNotificationPermission(Runnable action)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			if(action != null)
				action.run();
			return;
		}
		if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED)
		{
			if(action != null)
				action.run();
			return;
		}
		if(action != null)
			pendingNotificationActions.add(action);
		if(!notificationPermissionRequestInFlight)
		{
			notificationPermissionRequestInFlight = true;
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
		}
	}

	private void runPendingNotificationActions()
	{
		// The queue is copied and cleared before running, so an action that calls
		// runWithNotificationPermission again adds to a fresh list instead of the one being looped
		// over.
		ArrayList<Runnable> actions = new ArrayList<>(pendingNotificationActions);
		pendingNotificationActions.clear();
		for(int i = 0; i < actions.size(); i++)
		{
			Runnable action = actions.get(i);
			if(action != null)
				action.run();
		}
	}

	private void clearPendingNotificationActions()
	{
		pendingNotificationActions.clear();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == REQUEST_POST_NOTIFICATIONS)
		{
			notificationPermissionRequestInFlight = false;
			// An empty result array, which the system gives when the request is cancelled, counts
			// as a denial and drops the queued actions.
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				runPendingNotificationActions();
			else
				clearPendingNotificationActions();
			return;
		}
		// Other request codes go to the default handling.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void saveTabs()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the back callback registered in onCreate, on the same API levels.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
		{
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
			backCallback = null;
		}
		clearPendingNotificationActions();
		super.onDestroy();
	}
	
	public void showSearch()
	{
		// The first call only constructs Search; later calls show the existing instance again.
		if(search == null)
			search = new Search(this);
		else
			search.show();
	}
	
	private void showRating()
	{
		DialogBoxes.question(getString(R.string.ratingTitle), getString(R.string.ratingText), new DialogBoxes.OnQuestionListener() {
			
			@Override
			public void onYesClick() {
				// Opens the store page for this package; if no app can handle the URI, a dialog is
				// shown and the exception is logged.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (Exception e) {
					DialogBoxes.box(getString(R.string.ratingTitle), getString(R.string.ratingGooglePlayMissing));
					Debug.exception(this, e, true, "Unable to find market app", false);
				}				
			}
			
			@Override
			public void onNoClick() {
				
			}
		}, this, getString(R.string.dialogBoxesContinue), getString(R.string.dialogBoxesCancel));
	}
	
}
