/*
 * Keeps the app's list of installed module databases and answers queries over it. A LoadingTask
 * scans the app directory on a worker thread, builds Module objects into its own list, and swaps
 * them into items on the UI thread in onPostExecute. isRefreshing guards against a second load
 * while one is running. It is cleared only in onPostExecute, so refresh, LoadingTask and the
 * listener must run in that order. Once loading is done, the filter and lookup methods walk items
 * in its sorted order, and delete and sort change it in place.
 */
package bible.lexicon.modules;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleList {

    /**
     * Built in the constructor with a reference back to this list; it is used for up-to-date
     * checks and when a module is deleted.
     */
    private final ModuleDownloads downloads;
    /**
     * Called once a load finishes, and also straight away when storage is not mounted, so callers
     * waiting on a load are not left hanging.
     */
    private OnLoadingDoneListener listener = null;

    /**
     * The live, sorted list of loaded modules; only onPostExecute replaces its contents after a
     * load.
     */
    private final ArrayList<Module> items = new ArrayList<>();

    /**
     * Set just before a task is started and reset in onPostExecute; while it is true, refreshAll,
     * refreshNew and refresh do nothing.
     */
    private boolean isRefreshing = false;


    public interface OnLoadingDoneListener {
        void onLoadingDone();
    }

    /**
     * Runs one directory scan, either a full reload or an add-new-files pass, off the UI thread,
     * then publishes the result on the UI thread.
     */
    public class LoadingTask extends AsyncTask<String, String, String> {

        public LoadingTask() { }

        /**
         * When true the task only appends modules for files not yet in items; refreshNew sets it
         * and also pre-fills loaded with the current items.
         */
        public boolean isNew = false;

        /**
         * Filled by the worker; onPostExecute puts it into the module list on the UI thread, which
         * reads that list meanwhile.
         */
        private final ArrayList<Module> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and returns null, because the result travels through the loaded
         * field rather than the return value.
         */
        @Override
        protected String doInBackground(String... params) {
            if(isNew)
                loadNewModules(loaded);
            else
                loadAllModules(loaded);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the UI thread, so items is only rewritten there; clearing
            // first means modules missing from loaded drop out of the list.
            items.clear();
            items.addAll(loaded);

            // An empty result, such as a missing app directory or no usable .db files, is logged
            // and shown to the user as a long toast.
            if(items.size() == 0) {
                Debug.log("ModuleList", MainActivity.hThis.getString(R.string.modulelistModulesNoFound), true);
                Toast.makeText(MainActivity.hThis, MainActivity.hThis.getString(R.string.modulelistModulesNoFound), Toast.LENGTH_LONG).show();
            }

            if(MainActivity.hThis.tabModules != null)
                MainActivity.hThis.tabModules.refresh();

            // Reset before the listener runs, so a listener may start another refresh at once.
            isRefreshing = false;
            DialogBoxes.loadingHide();

            if(listener != null)
                listener.onLoadingDone();
        }
    }

    /**
     * Parses the books JSON string resource into Config.books before creating the module books; a
     * parse error is only logged, and downloads is still created.
     */
    public ModuleList() {
        try {
            Config.books = new JSONObject(MainActivity.hThis.getString(R.string.books));
            Config.book = new ModuleBooks();
        } catch (JSONException e) {
            Debug.exception(this, e, true);
        }
        downloads = new ModuleDownloads(this);
    }

    /**
     * When storage is not mounted, the task is never started and isRefreshing stays false, so a
     * later call can try again.
     */
    private void refresh(LoadingTask loadTask) {
        if(!isRefreshing) {
            String stateExternal = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(stateExternal)) {
                if(listener != null) listener.onLoadingDone();
                Debug.log("ModuleList.refresh()", "No storage found", true);
                Toast toast = Toast.makeText(MainActivity.hThis, MainActivity.hThis.getString(R.string.modulesNoStorageFound), Toast.LENGTH_LONG);
                toast.show();
            } else {
                isRefreshing = true;

                // The blocking loading dialog appears only for a full reload outside the splash
                // screen; onPostExecute hides it in every case.
                if (!MainActivity.hThis.isSplashScreen && loadTask.isNew == false)
                    DialogBoxes.loadingShow(MainActivity.hThis.getString(R.string.modulesDlgLoadingText));

                // Uses the thread-pool executor, so this task does not wait behind other
                // AsyncTasks on the default serial executor.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void refreshAll() {
        if(!isRefreshing)
            refresh(new LoadingTask());
    }

    /**
     * loaded is seeded with the current items, so loadNewModules appends to them; after the swap,
     * items holds the old modules plus the new ones, sorted together.
     */
    public void refreshNew() {
        if(!isRefreshing) {
            LoadingTask loadTask = new LoadingTask();
            loadTask.isNew = true;
            loadTask.loaded.addAll(items);
            refresh(loadTask);
        }
    }

    /**
     * Rebuilds list from scratch: it creates the directory if needed, deletes journals and corrupt
     * pairs, then opens every accepted file.
     */
    private void loadAllModules(ArrayList<Module> list) {

        list.clear();
        File fileDir = new File(Config.appDir);

        // mkdir is tried once; if the directory still does not exist, list stays empty and the UI
        // later reports that no modules were found.
        if(!fileDir.exists()) fileDir.mkdir();
        if(!fileDir.exists()) {
            Debug.log("ModuleList", MainActivity.hThis.getString(R.string.modulelistModulesNoDirFound).replace("{dir}", fileDir.getAbsolutePath()), true);
            return;
        }

        // Clear journals:
        clearJournals();

        // Clear corrupted:
        clearCorrupted();

        // Fill them again:
        File[] files = fileDir.listFiles(new ModuleFileFilter());
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // folder.
        if (files != null && files.length > 0) {
            for(int i = 0; i < files.length; i++) {
                try {
                    // A file whose Module constructor throws, or that yields a null or empty
                    // identifier, is skipped, so every module in items has a non-empty identifier.
                    Module module = new Module(files[i]);
                    if(module.identifier != null && module.identifier.length() > 0)
                        list.add(module);
                } catch(Exception e) {
                    Debug.exception(this, e, true);
                }
            }

            if(!list.isEmpty()) {
                // Sorting and up-to-date checks run on the worker thread before the list is
                // published.
                sort(list);

                checkAllUpToDate(list);
            }
        }
    }

    /**
     * Unlike loadAllModules, it keeps the list's existing entries and does not delete journal
     * files; it only adds files whose names no loaded module uses.
     */
    private void loadNewModules(ArrayList<Module> list) {

        File fileDir = new File(Config.appDir);

        if(!fileDir.exists()) fileDir.mkdir();
        if(!fileDir.exists()) {
            Debug.log("ModuleList", MainActivity.hThis.getString(R.string.modulelistModulesNoDirFound).replace("{dir}", fileDir.getAbsolutePath()), true);
            return;
        }

        // Clear corrupted:
        clearCorrupted();

        // Fill them again:
        File[] files = fileDir.listFiles(new ModuleFileFilter());
        if (files != null && files.length > 0) {
            for(int i = 0; i < files.length; i++) {
                // Matches on file name against items, which the UI thread owns; a file already
                // listed is not reopened.
                if(!isModuleLoaded(files[i])) {
                    try {
                        Module module = new Module(files[i]);
                        if(module.identifier != null && module.identifier.length() > 0)
                            list.add(module);
                    } catch(Exception e) {
                        Debug.exception(this, e, true);
                    }
                }
            }

            if(!list.isEmpty()) {
                sort(list);

                checkAllUpToDate(list);
            }
        }
    }

    /**
     * Deletes every file ending in "-journal", for example "kjv.db-journal"; it runs only during a
     * full reload, before modules are opened.
     */
    private void clearJournals() {
        // Clear journals:
        File[] filesJournals = new File(Config.appDir).listFiles(new ModuleFileFilterJournals());
        if (filesJournals != null && filesJournals.length > 0) {
            for(int i = 0; i < filesJournals.length; i++) {
                filesJournals[i].delete();
            }
        }
    }

    /**
     * Each "X.corrupt" marker removes both the file "X" and the marker itself, so a module flagged
     * as corrupt is gone before the scan.
     */
    private void clearCorrupted() {
        // Clear corrupted:
        File[] filesCorrupt = new File(Config.appDir).listFiles(new ModuleFileFilterCorrupted());
        if (filesCorrupt != null && filesCorrupt.length > 0) {
            for(int i = 0; i < filesCorrupt.length; i++) {
                String filename = filesCorrupt[i].getName();
                // replace drops every ".corrupt" in the name, so "a.db.corrupt" maps to "a.db".
                filename = filename.replace(".corrupt", "");
                File originalFile = new File(Config.appDir + "/" + filename);
                originalFile.delete();
                filesCorrupt[i].delete();
            }
        }
    }

    /**
     * A linear scan comparing Module.filename with the bare file name, so files in different
     * folders with the same name count as loaded.
     */
    private boolean isModuleLoaded(File file) {
        for(int i = 0; i < items.size(); i++) {
            Module m = items.get(i);
            if(m.filename.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    public ModuleDownloads getDownloads() {
        return this.downloads;
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public int count() {
        return this.items.size();
    }

    /**
     * The static lookups below do a linear search over the given list and return the first match,
     * or null if nothing matches.
     */
    public static Module getModuleByModule(ArrayList<Module> modules, Module module) {
        for (int i = 0; i < modules.size(); i++) {
            Module m = modules.get(i);
            if (m.isSameIdentifierAs(module)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Loaded modules always have a non-null identifier, so equals is safe here; a null identifier
     * argument simply finds nothing.
     */
    public static Module getModuleByIdentifier(ArrayList<Module> collectionList, String identifier) {
        for (int i = 0; i < collectionList.size(); i++) {
            Module m = collectionList.get(i);
            if (m.identifier.equals(identifier))
                return m;
        }
        return null;
    }

    public static Bible getBibleByBible(ArrayList<Bible> modules, Bible bible) {
        for (int i = 0; i < modules.size(); i++) {
            Bible m = modules.get(i);
            if (m.module.isSameIdentifierAs(bible.module)) {
                return m;
            }
        }
        return null;
    }

    public static Bible getBibleByModule(ArrayList<Bible> bibles, Module module) {
        for (int i = 0; i < bibles.size(); i++) {
            Bible b = bibles.get(i);
            if (b.module.isSameIdentifierAs(module)) {
                return b;
            }
        }
        return null;
    }

    public static Bible getBibleByIdentifier(ArrayList<Bible> collectionList, String identifier) {
        for(int i = 0; i < collectionList.size(); i++) {
            Bible b = collectionList.get(i);
            if(b.module.identifier.equals(identifier))
                return b;
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 to count() - 1.
     */
    public Module getItemByPosition(int position) {
        return items.get(position);
    }

    public Module getItemById(String id) {
        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);
            if (m.isSameId(id)) {
                return m;
            }
        }
        return null;
    }

    public Module getItemByIdentifier(String identifier) {
        if(identifier != null) {
            for (int i = 0; i < items.size(); i++) {
                Module m = items.get(i);
                if (m.identifier.equals(identifier))
                    return m;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so changes made by the caller change this ModuleList.
     */
    public ArrayList<Module> getItems() {
        return items;
    }

    /**
     * Result order follows the module list, not identifiers, and a repeated identifier adds the
     * module only once.
     */
    public ArrayList<Module> getItems(String[] identifiers) {
        ArrayList<Module> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);
            for (int j = 0; j < identifiers.length; j++) {
                if (identifiers[j].equals(m.identifier)) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The result holds modules of typeId whose identifier appears in includeIdentifiers, in list
     * order; a null includeIdentifiers gives an empty list.
     */
    public ArrayList<Module> getItemsByTypeInclude(
            int typeId, String language, String testament, String[] includeIdentifiers) {

        ArrayList<Module> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);

            if(m.typeId == typeId) {
                if (language != null && language.equals(m.language));
                if (testament != null) {
                    if (testament.equals("ot") && m.hasNt && m.hasOt);
                    if (testament.equals("nt") && m.hasOt && m.hasNt);
                }
                if (includeIdentifiers != null) {
                    for (int j = 0; j < includeIdentifiers.length; j++) {
                        if (includeIdentifiers[j].equals(m.identifier)) {
                            result.add(m);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public ArrayList<Module> getItemsByType(
            int typeId, String[] languages, String testament, String[] exclude) {

        // Concordance requests are answered with Bible modules, for example a concordance picker
        // lists the installed Bibles.
        if(typeId == Config.MODULE_TYPE_CONCORDANCE) typeId = Config.MODULE_TYPE_BIBLE;
        ArrayList<Module> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);

            if(m.typeId == typeId) {

                boolean add = true;

                // A null languages array accepts every language.
                if(languages != null && !Utils.inArray(m.language, languages))
                    add = false;

                // "ot" rejects only modules that have the NT but no OT, so a full Bible passes
                // either way; for example hasOt=false and hasNt=true is dropped for "ot" but kept
                // for "nt".
                if (testament != null) {
                    if (testament.equals("ot") && m.hasNt && !m.hasOt)
                        add = false;
                    if (testament.equals("nt") && m.hasOt && !m.hasNt)
                        add = false;
                }
                // Exclusion is by exact identifier and runs after the other checks, so an excluded
                // module is never added.
                if(exclude != null) {
                    for(int j = 0; j < exclude.length; j++) {
                        if(exclude[j].equals(m.identifier)) {
                            add = false;
                            break;
                        }
                    }
                }

                if (add)
                    result.add(m);
            }
        }
        return result;
    }

    public ArrayList<Module> getItemsByType(int typeId) {
        return getItemsByType(typeId, null, null, null);
    }

    public ArrayList<Module> getItemsByType(int typeId, String language) {
        // Wraps the single language in a one-element array, so these overloads filter on exactly
        // that language.
        return getItemsByType(typeId, new String[]{language}, null, null);
    }

    public ArrayList<Module> getItemsByType(int typeId, String language, String testament) {
        return getItemsByType(typeId, new String[]{language}, testament, null);
    }

    public ArrayList<Module> getItemsByType(int typeId, String[] languages) {
        return getItemsByType(typeId, languages, null, null);
    }

    /**
     * Picks the testament from the reference Bible: an NT-only Bible asks for "nt", an OT-only
     * Bible for "ot", and any other Bible applies no testament filter.
     */
    public ArrayList<Module> getItemsByTestament(int typeId, Module modBible, String[] exclude) {
        String testament = null;
        if(modBible.isOnlyNt) testament = "nt";
        else if(modBible.isOnlyOt) testament = "ot";
        return getItemsByType(typeId, null, testament, exclude);
    }

    public ArrayList<Module> getItemsByTestament(int typeId, Module modBible) {
        return getItemsByTestament(typeId, modBible, null);
    }

    public ArrayList<Module> getItemsByIsTranslation(int typeId, boolean isTranslation, String[] include) {
        if(typeId == Config.MODULE_TYPE_CONCORDANCE) typeId = Config.MODULE_TYPE_BIBLE;
        ArrayList<Module> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);

            if(m.typeId == typeId) {
                // skip starts true when the flag differs; for example, asking for translations
                // skips a non-translation unless include lists its identifier.
                boolean skip = m.isTranslation != isTranslation;

                // A listed identifier is always added
                if(include != null) {
                    for(int j = 0; j < include.length; j++) {
                        if(include[j].equals(m.identifier)) {
                            skip = false;
                            break;
                        }
                    }
                }

                if (!skip)
                    result.add(m);
            }
        }
        return result;
    }

    public ArrayList<Module> getItemsByIsTranslation(int typeId, boolean isTranslation) {
        return getItemsByIsTranslation(typeId, isTranslation, null);
    }

    public ArrayList<Module> getItemsByHasStrongs(int typeId) {
        ArrayList<Module> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Module m = items.get(i);
            if(m.typeId == typeId && m.hasStrongs) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Collects modules whose isUpToDate flag is false, in list order.
     */
    public ArrayList<Module> getItemsOutOfDate() {
        ArrayList<Module> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if(!items.get(i).isUpToDate) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    public void sort() {
        sort(null);
    }

    /**
     * Passing null sorts items in place; loads pass their own list so the sort happens before
     * publishing.
     */
    public void sort(ArrayList<Module> itemsToSort) {

        if(itemsToSort == null)
            itemsToSort = items;

        Collections.sort(itemsToSort, new Comparator<Module>(){
            public int compare(Module mod1, Module mod2) {
                String left = mod1.title;
                String right = mod2.title;
                // NFD splits accented letters and the regex removes the combining marks, so
                // "Žalmy" compares as "Zalmy"; the comparison is case-sensitive, so "Zeta" sorts
                // before "alpha".
                int compare = Normalizer.normalize(left, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .compareTo(Normalizer.normalize(right, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", ""));
                // Titles that are equal after stripping are ordered by comparing their version
                // strings.
                if(compare == 0)
                    return mod1.version.compareTo(mod2.version);
                else
                    return compare;
            }
        });
    }

    /**
     * The download entry is removed first, then the database is closed and its file deleted, then
     * the list entry.
     */
    public void delete(Module mod) {
        downloads.delete(mod);
        File file = mod.db.getDBFile();
        mod.close();
        file.delete();
        items.remove(mod);
        Debug.log("Module `" + file.getAbsolutePath() + "` deleted.", true);
    }

    public void checkAllUpToDate() {
        checkAllUpToDate(items);
    }

    /**
     * Asks downloads to check each module in turn; during loads this runs on the worker thread.
     */
    public void checkAllUpToDate(ArrayList<Module> list) {
        for (int i = 0; i < list.size(); i++) {
            downloads.checkUpToDate(list.get(i));
        }
    }

    /**
     * Only "bible" and "dictionary" are recognised; null or any other string maps to the lexicon
     * type.
     */
    public int getTypeId(String type) {

        if(type != null) {
            if(type.equals("bible"))    return Config.MODULE_TYPE_BIBLE;
            if(type.equals("dictionary")) return Config.MODULE_TYPE_DICTIONARY;
        }

        return Config.MODULE_TYPE_LEXICON;
    }

    /**
     * Bibles use a fixed string resource; other types use the Config.moduleTypesStr entry as a
     * string resource name when it resolves, and otherwise the raw name. An unknown typeId gives
     * an empty string.
     */
    public String getTypeName(int typeId, boolean getPlural) {

        String result = "";
        for(int i = 0; i < Config.moduleTypes.length; i++) {
            if(Config.moduleTypes[i] == typeId) {
                if(typeId == Config.MODULE_TYPE_BIBLE) {
                    result = MainActivity.hThis.getString(R.string.modulesNameBible);
                } else {
                    result = Config.moduleTypesStr[i];

                    if(result != null && result.length() > 0) {
                        // getIdentifier returns 0 when no string resource has that name, and the
                        // raw entry is kept in that case.
                        int res = MainActivity.hThis.getResources().getIdentifier(result, "string", MainActivity.hThis.getPackageName());

                        if(res != 0) {
                            result = MainActivity.hThis.getResources().getString(res);
                        }
                    }
                }
            }
        }

        return result;
    }

    public String getTypeName(int typeId) {
        return getTypeName(typeId, false);
    }

    /**
     * Returns display names in Config.moduleTypes order, leaving out any type listed in exclude.
     */
    public ArrayList<String> getTypeNames(int[] exclude) {
        ArrayList<String> names = new ArrayList<>();

        for(int i = 0; i < Config.moduleTypes.length; i++) {

            boolean add = true;
            if(exclude != null) {
                for(int j = 0; j < exclude.length; j++) {
                    if(exclude[j] == Config.moduleTypes[i]) {
                        add = false;
                        break;
                    }
                }
            }

            if(add) {

                String result;
                if(Config.moduleTypes[i] == Config.MODULE_TYPE_BIBLE) {
                    result = MainActivity.hThis.getString(R.string.modulesNamesBibles);
                } else {
                    result = Config.moduleTypesStr[i];

                    if(result != null && result.length() > 0) {
                        int res = MainActivity.hThis.getResources().getIdentifier(result, "string", MainActivity.hThis.getPackageName());

                        if(res != 0) {
                            result = MainActivity.hThis.getResources().getString(res);
                        }
                    }
                }

                names.add(result);
            }
        }

        return names;
    }

    public ArrayList<String> getTypeNames() {
        return getTypeNames(null);
    }

    /**
     * Maps a value to the entry at the same index in the parallel tutorial arrays, or null when no
     * index matches.
     */
    public String getModuleTutorialLink(int index) {
        for(int i = 0; i < Config.moduleTutorials.length; i++) {
            if(index == Config.moduleTutorials[i])
                return Config.moduleTutorialsLinks[i];
        }
        return null;
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off.
     */
    public void setOnLoadingDoneListener(OnLoadingDoneListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the whole live list to Module.clear.
     */
    public void close() {
        Module.clear(items);
    }

    /**
     * Accepts visible, non-directory files ending in ".db" in any case, unless the name contains
     * "data" in lower case; for example "Kjv.DB" is accepted and "userdata.db" is not.
     */
    private class ModuleFileFilter implements FileFilter {
        private final String[] extensions = new String[] { ".db" };

        @Override
        public boolean accept(File pathname) {
            if (!pathname.isDirectory() && !pathname.isHidden()) {
                for (String ext : extensions) {
                    if (pathname.getName().toLowerCase().endsWith(ext)
                            && !pathname.getName().contains("data")) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Matches rollback journals by a case-insensitive "-journal" suffix, for clearJournals.
     */
    private class ModuleFileFilterJournals implements FileFilter {
        private final String[] extensions = new String[] { "-journal" };

        @Override
        public boolean accept(File pathname) {
            if (!pathname.isDirectory() && !pathname.isHidden()) {
                for (String ext : extensions) {
                    if (pathname.getName().toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Matches corruption markers by a case-insensitive ".corrupt" suffix, for clearCorrupted.
     */
    private class ModuleFileFilterCorrupted implements FileFilter {
        private final String[] extensions = new String[] { ".corrupt" };

        @Override
        public boolean accept(File pathname) {
            if (!pathname.isDirectory() && !pathname.isHidden()) {
                for (String ext : extensions) {
                    if (pathname.getName().toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
