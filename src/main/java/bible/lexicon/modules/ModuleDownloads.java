/*
 * Holds the catalogue of modules offered for download, parsed from a JSON document, and matches it
 * against the installed modules of a ModuleList. parseDownloadList replaces the catalogue through
 * addDownloadModule, which marks entries whose installed counterpart is up to date as downloaded,
 * then sorts by accent-insensitive title. Callers filter the list by type, language and
 * identifier, reset flags after deletes and cancel running downloaders through close. The
 * isDownloading flag is only stored here for callers to set and read.
 */
package bible.lexicon.modules;

import bible.lexicon.Config;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.Downloader;
import bible.lexicon.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDownloads {
    /**
     * The catalogue: parseDownloadList clears and refills it, and getItems() hands out this same
     * list, so callers see later changes.
     */
    private final ArrayList<ModuleDownload> items;
    /**
     * Installed modules, consulted as each catalogue entry is added to decide isDownloaded.
     */
    private final ModuleList modules;
    private boolean isDownloading;
    
    public ModuleDownloads(ModuleList all) {
      this.modules = all;
      this.items = new ArrayList<>();
      this.isDownloading = false;
    }

    public boolean isEmpty() {
      return this.items.isEmpty();
    }

    public int count() {
      return this.items.size();
    }

    public ModuleDownload getItemByPosition(int position) {
      return this.items.get(position);
    }

    /**
     * Linear search by exact identifier; a null identifier or no match returns null.
     */
    public ModuleDownload getItemByIdentifier(String identifier) {
      ModuleDownload download;
      if (identifier != null) {
        for (int i = 0; i < this.items.size(); i++) {
          download = this.items.get(i);
          if (download.identifier.equals(identifier)) {
            return download;
          }
        }
      }
      return null;
    }

    public ArrayList<ModuleDownload> getItems() {
      return items;
    }

    /**
     * Keeps catalogue order, not include order, and adds an item once even if include lists it
     * twice; include must be non-null whenever the catalogue is not empty.
     */
    public ArrayList<ModuleDownload> getItems(String[] include) {
      ArrayList<ModuleDownload> items = new ArrayList<>();
      for (int i = 0; i < this.items.size(); i++) {
        ModuleDownload item = this.items.get(i);
        for (int x = 0; x < include.length; x++) {
          if (include[x].equals(item.identifier)) {
            items.add(item);
            break;
          }
        }
      }
      return items;
    }

    /**
     * Returns only items of the type whose identifier is in include. A null include gives an empty
     * list.
     */
    public ArrayList<ModuleDownload> getItemsByTypeInclude(int typeId, String language, String[] include) {
      ArrayList<ModuleDownload> items = new ArrayList<>();
      ModuleDownload download;
      for (int i = 0; i < this.items.size(); i++) {
        download = this.items.get(i);
        if (download.typeId == typeId) {
          if (language != null) {
            language.equals(download.language);
          }
          if (include != null) {
            for (int x = 0; x < include.length; x++) {
              if (include[x].equals(download.identifier)) {
                items.add(download);
                break;
              }
            }
          }
        }
      }
      return items;
    }

    /**
     * languages and exclude may each be null, which skips that filter.
     */
    public ArrayList<ModuleDownload> getItemsByType(int typeId, String[] languages, String[] exclude) {
      // Type 9 is looked up as type 2
      if (typeId == Config.MODULE_TYPE_CONCORDANCE) typeId = Config.MODULE_TYPE_BIBLE;
      ArrayList<ModuleDownload> items = new ArrayList<>();
      ModuleDownload download;
      boolean add;
      for (int i = 0; i < this.items.size(); i++) {
        download = this.items.get(i);
        if (download.typeId == typeId) {
          add = true;
          // With languages {"en","de"}, only entries whose language Utils.inArray finds in that
          // array are kept.
          if ((languages != null) && (!Utils.inArray(download.language, languages))) add = false;
          if (exclude != null) {
            // Testing add in the loop condition skips the exclude scan once the language filter
            // has rejected the entry.
            for (int x = 0; add && x < exclude.length; x++) {
              if (exclude[x].equals(download.identifier)) {
                add = false;
                break;
              }
            }
          }
          if (add) items.add(download);
        }
      }
      return items;
    }

    public ArrayList<ModuleDownload> getItemsByType(int typeId) {
      return this.getItemsByType(typeId, null, null);
    }

    public ArrayList<ModuleDownload> getItemsByType(int typeId, String language) {
      // Even a single language is wrapped in an array, so the language filter is always applied.
      return this.getItemsByType(typeId, new String[]{ language }, null);
    }

    public ArrayList<ModuleDownload> getItemsByType(int typeId, String[] languages) {
      return this.getItemsByType(typeId, languages, null);
    }

    public void sort() {
      this.sort(null);
    }

    /**
     * Sorts in place; a null argument sorts the catalogue itself.
     */
    public void sort(ArrayList<ModuleDownload> data) {
      if (data == null) data = this.items;
      Collections.sort(data, new Comparator<ModuleDownload>() {
        @Override
        public int compare(final ModuleDownload left, ModuleDownload right) {
          // Titles are compared after NFD decomposition with combining marks removed, so "Éden"
          // sorts as "Eden", still case-sensitively; ties fall back to a lexical version compare,
          // where "10" sorts before "9".
          int compare = Normalizer.normalize(left.title, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").compareTo(Normalizer.normalize(right.title, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", ""));
          if (compare == 0) compare = left.version.compareTo(right.version);
          return compare;
        }
      });
    }

    /**
     * Maps the catalogue's type string; "bible" and "dictionary" get their own ids, and anything
     * else, including null, counts as a lexicon.
     */
    public int getTypeId(String type) {
      int typeId = Config.MODULE_TYPE_LEXICON;
      if (type != null) {
        if (type.equals("bible")) {
          typeId = Config.MODULE_TYPE_BIBLE;
        } else if (type.equals("dictionary")) {
          typeId = Config.MODULE_TYPE_DICTIONARY;
        }
      }
      return (typeId);
    }

    public ArrayList<ModuleDownload> parseDownloadList(String data) {
      // Cleared first, so a null, blank or malformed document leaves an empty catalogue.
      this.items.clear();
      if ((data != null) && (data.trim().length() > 0)) {

        JSONObject json = null;
        try {
          json = new JSONObject(data);
        } catch (JSONException e) {
          // A parse failure is logged, and the method returns the now-empty list.
          Debug.exception(this, e, true, data, Config.isDebug);
        }
        if (json != null) {
          try {
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) this.addDownloadModule(items.getJSONObject(i));
            // Entries under "development" are added only in debug builds; a missing key throws,
            // and entries already added stay.
            if (Config.isDebug) {
              JSONArray development = json.getJSONArray("development");
              for (int d = 0; d < development.length(); d++) this.addDownloadModule(development.getJSONObject(d));
            }
          } catch (JSONException e) {
            Debug.exception(this, e, true);
          }
          // Sorting is skipped for zero or one entry.
          if ((this.items != null) && (this.items.size() > 1)) this.sort(this.items);
        }
      }
      return (this.items);
    }

    /**
     * An entry missing any required key is logged and skipped, so one bad entry does not drop the
     * rest.
     */
    private void addDownloadModule(JSONObject item) {
      ModuleDownload download = new ModuleDownload();
      try {
        download.identifier = item.getString("identifier");
        download.title = item.getString("title");
        download.titleShort = item.getString("titleshort");
        download.typeId = this.getTypeId(item.getString("type"));
        download.version = item.getString("version");
        download.url = item.getString("url");
        download.language = item.getString("language");
        download.size = item.getLong("size");
        // An empty title falls back to the identifier so the entry still has a sort key.
        if ((download.title != null) && (download.title.length() == 0)) download.title = download.identifier;
        Module module;
        // Each installed module with the same identifier gets its isUpToDate updated as a side
        // effect; the entry counts as downloaded if any of them is up to date.
        for (int i = 0; i < modules.count(); i++) {
          module = modules.getItemByPosition(i);
          if (module.isSameIdentifierAs(download)) {
            module.isUpToDate = module.isUpToDate(download);
            if (module.isUpToDate) download.isDownloaded = true;
          }
        }
        this.items.add(download);
      } catch (JSONException e) {
        Debug.exception(this, e, true);
      }
    }

    /**
     * Uses the first catalogue entry with the same identifier; a module absent from the catalogue
     * returns false and keeps its previous isUpToDate.
     */
    public boolean checkUpToDate(Module local) {
      ModuleDownload remote;
      for (int i = 0; i < this.items.size(); i++) {
        remote = this.items.get(i);
        if (local.isSameIdentifierAs(remote)) {
          local.isUpToDate = local.isUpToDate(remote);
          return (local.isUpToDate);
        }
      }
      return false;
    }

    public boolean isDownloading() {
      return this.isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
      this.isDownloading = isDownloading;
    }

    public void clear() {
      this.items.clear();
    }

    /**
     * Clears isDownloaded on every entry matching both the module and its version.
     */
    public void delete(Module module) {
      ModuleDownload download;
      for (int i = 0; i < this.items.size(); i++) {
        download = this.items.get(i);
        if (module.isSameModuleAs(download) && module.isSameVersionAs(download)) download.isDownloaded = false;
      }
    }

    /**
     * Cancels each entry's active downloader but keeps the catalogue.
     */
    public void close() {
      ModuleDownload item;
      for (int i = 0; i < this.items.size(); i++) {
        item = this.items.get(i);
        if (item.downloader != null) item.downloader.cancel();
      }
    }

    /**
     * One catalogue entry: the fields up to size come from the catalogue, while downloader,
     * downloaded and percent keep their defaults in this class.
     */
    public class ModuleDownload {
        public String url = null;
        public String identifier = null;
        public int typeId = 0;
        public String title = null;
        public String titleShort = null;
        public String version = null;
        public long size = 0L;
        public String language = null;
        public boolean isDevelopment = false;
        public boolean isDownloaded = false;
        public boolean isDownloading = false;
        public Downloader downloader = null;
        public long downloaded = 0L;
        public int percent = 0;
    }
}
