/*
 * Holds the app-wide settings and static state: fixed menu and module type ids, preference keys
 * with their defaults, the storage directory and the shared data database. The full constructor
 * reads the first-start flags, writes default font sizes once, then calls loadConfig, which
 * applies the language, resolves and creates the app directory, toggles screen, taskbar and debug
 * options and cleans the stored font sizes. All preference reads and writes go through the typed
 * getSetting and setSetting overloads. loadDatabase is a separate later step that builds the data
 * database tables on a background thread and then calls a listener; it reads appDir, so loadConfig
 * must have run first.
 */
package bible.lexicon;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import bible.lexicon.db.DBSdCard;
import bible.lexicon.debug.Debug;
import bible.lexicon.debug.DebugActivity;
import bible.lexicon.debug.DebugConsole;
import bible.lexicon.modules.ModuleBooks;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class Config {

    public static final String appIdentifier = "biblelexicon";

    public static final String appAuthor = "John Doe";
    public static final String appDeveloper = "John Doe";
    public static final String appEmail = "app@mail.example";
    public static final String appYear = "2014";
    public static final String appVersion = "4.2.0";
    public static final String appWeb = "https://app.example";
    public static String wikipediaUrl = "https://{language}.wikipedia.org/wiki/Special:Search?search={phrase}";
    public static String downloadUrl = "https://drive.google.com/uc?export=download&id=1eQURhDdFZVbeFQCJOqwQHaxOUtsBv02z";
    public static String translateUrl = "https://translate.google.com/translate_a/t";

    /**
     * Shared flags read by other code through the class; isNightMode is filled from the
     * settNightMode preference by both constructors.
     */
    public static boolean isNightMode = false;
    public static boolean isFullscreen = false;
    public static boolean isActionBarAllowed;
    public static boolean isDonations = true;
    /**
     * Only ever set to true in loadConfig when the developer setting is on; it also chooses
     * moduleTypesDebug in iniAllowedModules and turns on logging in logSetting.
     */
    public static boolean isDebug;

    /**
     * Overwritten in the full constructor with the stored first-start flag, so the initial true
     * holds only until a Config is built.
     */
    public static boolean isFirstStart = true;
    public static boolean isRefreshTables = true; // rebuild tables after installing new version
    public static boolean isFirstUpdateStart = true; // app start after update

    public static String tutorialDownloadUrl = "https://www.youtube.com/watch?v=5-DE3Y25Gqw";
    /**
     * The drawer ids below fall into separate ranges (1 to 4, 31 to 34, 41 to 43, 51 to 59 and
     * this one), so no two constants share a value.
     */
    public static final int ID_DRAWERMENU_SEARCH = 999999;

    // dialog menu
    public static final int ID_DRAWERMENU_LIBRARY = 1; // APP: module showing
    public static final int ID_DRAWERMENU_DOWNLOADER = 2; // APP: module downloader
    public static final int ID_DRAWERMENU_STUDYTOOLS = 3; // APP: Study tools
    public static final int ID_DRAWERMENU_TOOLS = 4; // APP: Tools
    public static final int ID_DRAWERMENU_SETTINGS = 51; // APP: settings
    public static final int ID_DRAWERMENU_FULLSCREEN = 52; // APP: fullscreen
    public static final int ID_DRAWERMENU_HELP = 53; // APP: help
    public static final int ID_DRAWERMENU_REQUESTFEATURE = 54; // APP: request feature
    public static final int ID_DRAWERMENU_ABOUT = 55; // APP: about
    public static final int ID_DRAWERMENU_EXIT = 56; // APP: exit
    public static final int ID_DRAWERMENU_DONATION = 57; // APP: donations
    public static final int ID_DRAWERMENU_STUDYTOOLS_LEXICONS = 58; // APP: Lexicons search
    public static final int ID_DRAWERMENU_RATING = 59; // APP: rating

    // menu - study tools
    public static final int ID_DRAWERMENU_STUDYTOOLS_BIBLEREADER = 31; // APP: Bible reader
    public static final int ID_DRAWERMENU_STUDYTOOLS_CONCORDANCE = 32; // APP: Concordance
    public static final int ID_DRAWERMENU_STUDYTOOLS_EXEGETICALSTUDY = 33; // APP: Exegetical study
    public static final int ID_DRAWERMENU_STUDYTOOLS_PASSAGETRANSLATION = 34; // APP: Passage translation

    // menu - tools
    public static final int ID_DRAWERMENU_TOOLS_VOCABULARYCREATOR = 41; // APP: vocabulary creator
    public static final int ID_DRAWERMENU_TOOLS_NOTES = 42; // APP: notes
    public static final int ID_DRAWERMENU_TOOLS_BOOKMARKS = 43; // APP: bookmarks

    // module types
    public static final int MODULE_TYPE_OTHER = 0;
    public static final int MODULE_TYPE_LEXICON = 1;
    public static final int MODULE_TYPE_BIBLE = 2;
    public static final int MODULE_TYPE_DICTIONARY = 3;
    public static final int MODULE_TYPE_PASSAGE_TRANSLATION = 5;
    public static final int MODULE_TYPE_EXEGETICAL_STUDY = 7;
    public static final int MODULE_TYPE_BIBLE_READER = 8;
    public static final int MODULE_TYPE_CONCORDANCE = 9;
    public static final int MODULE_TYPE_VOCABULARY_CREATOR = 6;
    public static final int MODULE_TYPE_NOTES = 10;
    public static final int MODULE_TYPE_BOOKMARKS = 11;
    public static final int MODULE_TYPE_LEXICONS = 12;

    // allowed module types
    public static int[] moduleTypes;

    // first module id
    public static int MODULE_ID_COUNTER = 1;

    // modules types
    public static String[] moduleTypesStr = new String[]{
            "modulesNameLexicon",
            "modulesNameDictionary",
            "modulesNameBible",
            "modulesNameBibleReader",
            "modulesNameConcordance",
            "modulesNameExegeticalStudy",
            "modulesNamePassageTranslation",
            "modulesNameLexiconsSearch",
            "modulesNameVocabularyCreator",
            "modulesNameNotes",
            "modulesNameBookmarks"
    };
    /**
     * Filled by the full constructor by appending "Desc" to each entry of moduleTypesStr at the
     * same index; it stays null if only the language-only constructor has run.
     */
    public static String[] moduleTypesStrDesc;

    // modules types ids for releases
    public static int[] moduleTypesRelease = new int[]{
            MODULE_TYPE_LEXICON,
            MODULE_TYPE_DICTIONARY,
            MODULE_TYPE_BIBLE,
            MODULE_TYPE_BIBLE_READER,
            MODULE_TYPE_CONCORDANCE,
            MODULE_TYPE_EXEGETICAL_STUDY,
            MODULE_TYPE_PASSAGE_TRANSLATION,
            MODULE_TYPE_LEXICONS,
            MODULE_TYPE_VOCABULARY_CREATOR,
            MODULE_TYPE_NOTES,
            MODULE_TYPE_BOOKMARKS
    };
    /**
     * Chosen instead of moduleTypesRelease by iniAllowedModules when isDebug is true.
     */
    public static int[] moduleTypesDebug = new int[]{
            MODULE_TYPE_LEXICON,
            MODULE_TYPE_DICTIONARY,
            MODULE_TYPE_BIBLE,
            MODULE_TYPE_BIBLE_READER,
            MODULE_TYPE_CONCORDANCE,
            MODULE_TYPE_EXEGETICAL_STUDY,
            MODULE_TYPE_PASSAGE_TRANSLATION,
            MODULE_TYPE_LEXICONS,
            MODULE_TYPE_VOCABULARY_CREATOR,
            MODULE_TYPE_NOTES,
            MODULE_TYPE_BOOKMARKS
    };

    // modules with tutorials
    public static int[] moduleTutorials = new int[]{
            MODULE_TYPE_LEXICON,
            MODULE_TYPE_CONCORDANCE,
            MODULE_TYPE_BIBLE_READER,
            MODULE_TYPE_PASSAGE_TRANSLATION,
            MODULE_TYPE_VOCABULARY_CREATOR
    };
    public static String[] moduleTutorialsLinks = new String[]{
            "https://www.youtube.com/watch?v=FR9lSVViXIQ",
            "https://www.youtube.com/watch?v=pjKs1BHYUCk",
            "https://www.youtube.com/watch?v=EnDQa8GWbnw",
            "https://www.youtube.com/watch?v=s6n_fxTi7y8",
            "https://www.youtube.com/watch?v=qu_oVaDxaZY"
    };

    // important positions in modules
    public static int NT_DEF_POSITION_JOHN = 43001018;
    public static int NT_DEF_POSITION = 40001000;
    public static int OT_DEF_POSITION = 1001000;

    // settings variables
    public static final String SETT_LANGUAGE = "settLanguage";
    public static final String SETT_LANGUAGE_DEF = "en";
    public static final String SETT_FIRSTSTART = "settFirstStart";
    /**
     * Stored per key, so a key that has never been written reads as the default true once and is
     * then set to false by the constructor.
     */
    public static final String SETT_FIRSTUPDATESTART = "settFirstUpdateStart4.2.0";
    public static final String SETT_FONTSIZEOFFSET = "settFontsizeOffset";
    public static final String SETT_FONTSIZECONCORDANCE = "settConcordanceFontsize";
    public static final String SETT_FONTSIZEBIBLEREADER = "settBiblereaderFontsize";
    public static final String SETT_PINCHZOOMBIBLEREADER = "settBiblereaderPinchzoomSensitivity";
    public static final String SETT_FONTSIZEEXEGETICALSTUDY = "settExegeticalstudyFontsize";

    /**
     * Stays null until iniLanguage runs; after it, holds the stored language code with "zh_TE"
     * already mapped to "zh_TW".
     */
    public static String language = null;

    // defaults
    public static String SETT_FONTSIZEOFFSET_DEF = "0";
    public static String SETT_FONTSIZECONCORDANCE_DEF = "15";
    /**
     * Computed once when the class is first loaded, so MainActivity.hThis must already be set by
     * then or class initialization fails. The value is 15 times scaledDensity, truncated to an
     * int; with a scaledDensity of 2.625 that is 39.375, stored as "39".
     */
    public static String SETT_FONTSIZEBIBLEREADER_DEF = "" + (int) (Integer.valueOf(SETT_FONTSIZECONCORDANCE_DEF) * MainActivity.hThis.getResources().getDisplayMetrics().scaledDensity);
    public static String SETT_PINCHZOOMBIBLEREADER_DEF = "10";
    public static String SETT_FONTSIZEEXEGETICALSTUDY_DEF = "15";

    // system dir
    public static String appDirDef = "";// directory config
    /**
     * Set by loadConfig to the resolved, existing storage directory; iniDataDB opens data.dat
     * inside it.
     */
    public static String appDir = "";// directory config
    public static String appName = ""; // app name

    // shared settings
    public SharedPreferences settings;

    // database variables
    public static final String DBNAME_VOCABULARY = "vocabulary";
    public static final String DBNAME_VERSENOTES = "versenotes";
    public static final String DBNAME_BOOKMARKS = "bookmarks";
    public static final String DBNAME_HIGHLIGHTS = "highlights";
    public static final String DBNAME_BOOKMARKS_GROUPS = "bookmarks_groups";
    public static final String DBNAME_BOOKMARKS_2_GROUPS = "bookmarks_2_groups";
    /**
     * Replaced with a new instance each time iniDataDB runs, that is on each loadDatabase call.
     */
    public static DBSdCard dbData;
    public boolean bCheckUpdatesDone;
    /**
     * Read on the main thread in LoadingTask.onPostExecute, so it only needs to be set before the
     * background work finishes, not before loadDatabase is called.
     */
    private OnLoadingDBTaskListener onLoadingDBTaskListener = null;


    // modules
    public static ModuleBooks book; // active book
    public static JSONObject books = null; // list of books

    // only reads the night mode and applies the language; the rest stays unloaded
    public Config(boolean languageOnly) {
        settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.hThis);
        isNightMode = getSetting("settNightMode", false);
        iniLanguage();
    }

    /**
     * The preferences object must be assigned first, because every getSetting and setSetting call
     * below reads it.
     */
    public Config() {
        settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.hThis);

        // create modules types description
        moduleTypesStrDesc = new String[moduleTypesStr.length];
        // For example "modulesNameLexicon" becomes "modulesNameLexiconDesc".
        for (int i = 0; i < moduleTypesStr.length; i++) {
            moduleTypesStrDesc[i] = moduleTypesStr[i] + "Desc";
        }


        // get base system directories
        appName = MainActivity.hThis.getString(R.string.appName);
        appDirDef = Utils.getDefaultStorageDirectory().getAbsolutePath() + File.separator;// directory config

        File fAppDirDef = new File(appDirDef);
        // A failed mkdirs is only logged; the constructor goes on, and loadConfig later decides
        // the final directory on its own.
        if (!fAppDirDef.exists() && !fAppDirDef.mkdirs()) {
            Debug.log("Config", "Base path `" + appDirDef + "` can not be created.", true);
        }

        // tablets support
        if (Utils.isTablet()) {
            SETT_FONTSIZEOFFSET_DEF = "5";
        }

        // is first start and first update start
        isFirstStart = getSetting(SETT_FIRSTSTART, true);
        // Reading the flag and then storing false means only the first run of the app sees true;
        // later constructors read the stored false.
        if (isFirstStart) {
            setSetting(SETT_FIRSTSTART, false); // set it to false for another start
        }
        isFirstUpdateStart = getSetting(SETT_FIRSTUPDATESTART, true);
        if (isFirstUpdateStart) {
            setSetting(SETT_FIRSTUPDATESTART, false); // set it to false for another start
        }

        // set default settings
        if (isFirstStart) {
            setSetting(SETT_FONTSIZEOFFSET, SETT_FONTSIZEOFFSET_DEF);
            setSetting(SETT_FONTSIZEBIBLEREADER, SETT_FONTSIZEBIBLEREADER_DEF);
            setSetting(SETT_FONTSIZECONCORDANCE, SETT_FONTSIZECONCORDANCE_DEF);
            setSetting(SETT_FONTSIZEEXEGETICALSTUDY, SETT_FONTSIZEEXEGETICALSTUDY_DEF);
        }

        // get actual settings
        isNightMode = getSetting("settNightMode", false);

        loadConfig(); // load config

        // notice about developer mode if switched on
        if (getSetting("settDeveloper", false)) {
            Toast.makeText(MainActivity.hThis, "Developer mode on", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadConfig() {
        // There is no else branch, so a developer setting switched off does not reset isDebug to
        // false within the same run.
        if (getSetting("settDeveloper", false)) {
            isDebug = true;
        }

        iniLanguage();

        // base paths
        String appDirDefNew = Utils.getDefaultStorageDirectory().getAbsolutePath() + File.separator;// directory config

        // get app dir
        String prefDirSaved = getSetting("settAppBasePath", appDirDef);
        if (prefDirSaved.length() == 0) prefDirSaved = appDirDefNew;
        if (!prefDirSaved.startsWith(appDirDefNew)) {
            setSetting("settAppBasePath", appDirDefNew);
            prefDirSaved = appDirDefNew;
        }
        File prefDirPrivate = new File(prefDirSaved);
        // If the chosen directory cannot be created, the current default is used for this run
        // only; the stored setting is left unchanged.
        if (!prefDirPrivate.exists() && !prefDirPrivate.mkdirs()) {
            prefDirSaved = appDirDefNew;
        }
        // This must compare before appDir is reassigned below, and refresh after, since the
        // refresh reads appDir. Modules are refreshed only when they already exist and the
        // directory actually changed.
        boolean isAppDirChanged = MainActivity.hThis.modules != null && !Config.appDir.equals(prefDirSaved);
        appDir = prefDirSaved;
        if (isAppDirChanged) {
            MainActivity.hThis.modules.refreshAll(); // refresh the modules if required
        }

        // keep screen on checkbox
        Utils.toggleScreenTurnOn(getSetting("settKeepDisplayOn", false));

        // application visible in app taskbar
        Utils.toggleAppInTaskBar(getSetting("settAppInTaskBar", false));

        // toggle special debug tabs
        if (MainActivity.hThis.tabs != null) {
            if (getSetting("settDebug", false) && getSetting("settDebugTab", false)) {
                if (MainActivity.hThis.tabDebug == null) { // not open
                    // The debug tab is created and added in a single expression, so tabDebug is
                    // set at the moment the tab is added; device info and a root folder scan are
                    // logged only when it is first opened.
                    MainActivity.hThis.tabs.add("Debug", MainActivity.hThis.tabDebug = new DebugActivity(MainActivity.hThis), false, false);
                    Debug.deviceInfo();
                    Debug.scanRootFolder(); // sd-card root
                }
            } else {
                if (MainActivity.hThis.tabDebug != null) { // is open
                    MainActivity.hThis.tabDebug.close();
                    MainActivity.hThis.tabDebug = null;
                }
            }

            if (getSetting("settDebug", false) && getSetting("settDebugConsole", false)) {
                if (MainActivity.hThis.tabDebugConsole == null) { // not open
                    MainActivity.hThis.tabDebugConsole = new DebugConsole(MainActivity.hThis);
                }
            } else {
                if (MainActivity.hThis.tabDebugConsole != null) { // is open
                    MainActivity.hThis.tabDebugConsole.close();
                    MainActivity.hThis.tabDebugConsole = null;
                }
            }
        }

        // check fonts size definitions
        String fontsizeOffset = getSetting(SETT_FONTSIZEOFFSET, SETT_FONTSIZEOFFSET_DEF);
        fontsizeOffset = fontsizeOffset.replaceAll("[a-zA-Zěščřžýáíé\\s\\n]", ""); // remove letters and whitespace
        if (fontsizeOffset.length() == 0) fontsizeOffset = SETT_FONTSIZEOFFSET_DEF;

        String fontsizeConcordance = getSetting(SETT_FONTSIZECONCORDANCE, SETT_FONTSIZECONCORDANCE_DEF);
        fontsizeConcordance = fontsizeConcordance.replaceAll("[a-zA-Zěščřžýáíé\\s\\n]", ""); // remove letters and whitespace
        if (fontsizeConcordance.length() == 0) fontsizeConcordance = SETT_FONTSIZECONCORDANCE_DEF;

        String fontsizeBiblereader = getSetting(SETT_FONTSIZEBIBLEREADER, SETT_FONTSIZEBIBLEREADER_DEF);
        fontsizeBiblereader = fontsizeBiblereader.replaceAll("[a-zA-Zěščřžýáíé\\s\\n]", ""); // remove letters and whitespace
        if (fontsizeBiblereader.length() == 0) fontsizeBiblereader = SETT_FONTSIZEBIBLEREADER_DEF;

        String fontsizeExegeticalstudy = getSetting(SETT_FONTSIZEEXEGETICALSTUDY, SETT_FONTSIZEEXEGETICALSTUDY_DEF);
        fontsizeExegeticalstudy = fontsizeExegeticalstudy.replaceAll("[a-zA-Zěščřžýáíé\\s\\n]", ""); // remove letters and whitespace
        if (fontsizeExegeticalstudy.length() == 0)
            fontsizeExegeticalstudy = SETT_FONTSIZEEXEGETICALSTUDY_DEF;

        // The cleaned values are written back, so later readers of these keys get the stripped
        // text, not the raw input.
        setSetting(SETT_FONTSIZEOFFSET, fontsizeOffset);
        setSetting(SETT_FONTSIZECONCORDANCE, fontsizeConcordance);
        setSetting(SETT_FONTSIZEBIBLEREADER, fontsizeBiblereader);
        setSetting(SETT_FONTSIZEEXEGETICALSTUDY, fontsizeExegeticalstudy);

        // callback on change settings
        MainActivity.hThis.invalidateOptionsMenu(); // redraw the action bar

        // This must follow the isDebug update above, because the choice of allowed module types
        // depends on it.
        iniAllowedModules(); // list for dialog menu

        Debug.log("Config loaded", false);
    }

    // method for loading database
    public void loadDatabase() {
        // Each call builds and runs a new task, since an AsyncTask instance can be executed only
        // once.
        LoadingTask loadingTask = new LoadingTask();
        loadingTask.execute();
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; that result is passed
     * on only to the debug log.
     */
    public void setSetting(String variable, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(variable, value);
        logSetting(variable, String.valueOf(value), editor.commit());
    }

    public void setSetting(String variable, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(variable, value);
        logSetting(variable, String.valueOf(value), editor.commit());
    }

    public void setSetting(String variable, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(variable, value);
        logSetting(variable, String.valueOf(value), editor.commit());
    }

    public void setSetting(String variable, float value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(variable, value);
        logSetting(variable, String.valueOf(value), editor.commit());
    }

    public void setSetting(String variable, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(variable, value);
        logSetting(variable, String.valueOf(value), editor.commit());
    }

    /**
     * Logs only when isDebug is true, so setting writes are silent in normal use.
     */
    private void logSetting(String variable, String value, boolean result) {
        if (isDebug) Debug.log("Config change", variable + ": " + value + " (result: " + result + ")", true);
    }

    /**
     * SharedPreferences throws a ClassCastException when a key holds a value of another type, for
     * example a font size stored as a String read through the int overload. That exception is
     * caught and logged, and the default is returned. The other getSetting overloads below follow
     * the same pattern.
     */
    public boolean getSetting(String variable, boolean defaultValue) {
        boolean value;
        try {
            value = settings.getBoolean(variable, defaultValue);
        } catch (Exception e) {
            Debug.exception(this, e, true, variable, isDebug);
            value = defaultValue;
        }
        return value;
    }

    public int getSetting(String variable, int defaultValue) {
        int value;
        try {
            value = settings.getInt(variable, defaultValue);
        } catch (Exception e) {
            Debug.exception(this, e, true, variable, isDebug);
            value = defaultValue;
        }
        return value;
    }

    public long getSetting(String variable, long defaultValue) {
        long value;
        try {
            value = settings.getLong(variable, defaultValue);
        } catch (Exception e) {
            Debug.exception(this, e, true, variable, isDebug);
            value = defaultValue;
        }
        return value;
    }

    public float getSetting(String variable, float defaultValue) {
        float value;
        try {
            value = settings.getFloat(variable, defaultValue);
        } catch (Exception e) {
            Debug.exception(this, e, true, variable, isDebug);
            value = defaultValue;
        }
        return value;
    }

    public String getSetting(String variable, String defaultValue) {
        String value;
        try {
            value = settings.getString(variable, defaultValue);
        } catch (Exception e) {
            Debug.exception(this, e, true, variable, isDebug);
            value = defaultValue;
        }
        return value;
    }

    private void iniAllowedModules() {
        // Uses isDebug as it stands at call time; loadConfig calls this after updating isDebug.
        moduleTypes = isDebug ? moduleTypesDebug : moduleTypesRelease;
    }

    public void setOnLoadingDBTaskListener(OnLoadingDBTaskListener onLoadingDBTaskListener) {
        this.onLoadingDBTaskListener = onLoadingDBTaskListener;
    }

    /**
     * Runs on the LoadingTask background thread and opens data.dat in appDir, so appDir must
     * already hold its final value.
     */
    private void iniDataDB() {
        // initialize data database
        dbData = new DBSdCard(MainActivity.hThis, new File(appDir), "data.dat", true);
        // On the first start after an update, the create and index calls below run for every table
        // even if it already exists; otherwise only missing tables are created.
        isRefreshTables = isFirstUpdateStart;
        // One try wraps every table, so an exception on one table is logged and the tables after
        // it are skipped.
        try {
            //////// vocabulary database
            if (!dbData.isTable(DBNAME_VOCABULARY) || isRefreshTables) {
                dbData.create(DBNAME_VOCABULARY, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`strong` INTEGER,`isgreek` INTEGER,`learned` INTEGER,`selected` INTEGER");
                dbData.createIndex("strong", DBNAME_VOCABULARY);
                dbData.createIndex("isgreek", DBNAME_VOCABULARY);
                dbData.createIndex("learned", DBNAME_VOCABULARY);
                dbData.createIndex("selected", DBNAME_VOCABULARY);
            }

            //////// note database
            if (!dbData.isTable(DBNAME_VERSENOTES) || isRefreshTables) {
                dbData.create(DBNAME_VERSENOTES, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`from` INTEGER,`to` INTEGER,`passage` TEXT,`title` TEXT,`notes` TEXT,`t_created` TEXT,`t_updated` TEXT");
                dbData.createIndex("from", DBNAME_VERSENOTES);
                dbData.createIndex("to", DBNAME_VERSENOTES);
                dbData.createIndex("t_created", DBNAME_VERSENOTES);
            }

            ////// bookmark database
            if (!dbData.isTable(DBNAME_BOOKMARKS) || isRefreshTables) {
                // Bookmarks are linked to groups through bookmarks_2_groups, which stores pairs of
                // bookmark and group ids.
                dbData.create(DBNAME_BOOKMARKS, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`from` INTEGER,`to` INTEGER,`module` TEXT,`passage` TEXT,`t_created` TEXT");
                dbData.createIndex("from", DBNAME_BOOKMARKS);
                dbData.createIndex("to", DBNAME_BOOKMARKS);
                dbData.createIndex("t_created", DBNAME_BOOKMARKS);
            }

            ////// bookmark groups
            if (!dbData.isTable(DBNAME_BOOKMARKS_GROUPS) || isRefreshTables) {
                dbData.create(DBNAME_BOOKMARKS_GROUPS, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`title` TEXT");
            }

            ////// bookmarks to groups - link table
            if (!dbData.isTable(DBNAME_BOOKMARKS_2_GROUPS) || isRefreshTables) {
                dbData.create(DBNAME_BOOKMARKS_2_GROUPS, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`id_bookmarks` INTEGER,`id_groups` INTEGER");
            }

            ////// highlighter db
            if (!dbData.isTable(DBNAME_HIGHLIGHTS) || isRefreshTables) {
                dbData.create(DBNAME_HIGHLIGHTS, "`id` INTEGER PRIMARY KEY AUTOINCREMENT,`id_word` INTEGER,`moduleidentifier` TEXT,`color` INT,`t_updated` TEXT");
                dbData.createIndex("id_word", DBNAME_HIGHLIGHTS);
                dbData.createIndex("moduleidentifier", DBNAME_HIGHLIGHTS);
            }
        } catch (Exception e) {
            Debug.exception(this, e, true);
        }
    }

    public void iniLanguage() {
        try {
            // language
            language = getSetting(SETT_LANGUAGE, SETT_LANGUAGE_DEF);
            // The code "zh_TE" is treated as "zh_TW" and gets the traditional Chinese locale
            // below.
            if ("zh_TE".equals(language)) {
                language = "zh_TW";
            }
            Locale locale;
            // The two Chinese codes use the predefined locales with a country; any other value is
            // passed whole to new Locale as the language, for example "en".
            if (language.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (language.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(language);
            }
            // Changes the main activity's resource configuration in place and pushes it back, so
            // strings loaded after this call use the new locale.
            Configuration config = MainActivity.hThis.getResources().getConfiguration();
            config.locale = locale;
            MainActivity.hThis.getResources().updateConfiguration(config, MainActivity.hThis.getResources().getDisplayMetrics());

            Debug.log("Language", language, true);
        } catch (Exception e) {
            // A failure is logged together with the language value, and the current resource
            // locale is left as it was.
            Debug.exception(this, e, true, "Language: " + language, true);
        }
    }

    /**
     * An inner, non-static class, so it calls the enclosing instance's iniDataDB and reads its
     * listener.
     */
    public class LoadingTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... text) {
            iniDataDB(); // load data database
            return null;
        }

        @Override
        protected void onPostExecute(String text) {
            // Runs on the main thread after doInBackground returns, even if iniDataDB caught and
            // logged an exception.
            Debug.log("Database `data.dat` loaded", false);
            if (onLoadingDBTaskListener != null) {
                onLoadingDBTaskListener.onLoaded();
            }
        }
    }

    /**
     * Called once per completed loadDatabase run, on the main thread, and only if a listener has
     * been set.
     */
    public interface OnLoadingDBTaskListener {
        void onLoaded();
    }
}
