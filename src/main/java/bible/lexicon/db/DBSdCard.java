/*
 * Opens an SQLite database file in a given folder, optionally creating it first as an empty file,
 * and can share one open handle among all instances that name the same absolute path. Sharing
 * works through a static list of DbFile entries, each holding the handle and a use count.
 * Construction opens or joins a handle and records the outcome in bInitialized. close() lowers the
 * count and closes the handle only when it reaches zero. Callers should check isInitialized()
 * before using the database and call close() once per instance.
 */
package bible.lexicon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bible.lexicon.Config;
import bible.lexicon.debug.Debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DBSdCard extends DBHandler {
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean USE_SAME_FILES = true;
    /**
     * Stays false on every failed path of ini and becomes true only after a handle is opened or
     * joined.
     */
    private boolean bInitialized;
    private File dbpath;
    private File dbfile;

    // Databases shared between instances, matched by file path and reference-counted
    private static ArrayList<DbFile> opened;

    /**
     * Never creates a missing file and opens it read-write.
     */
    public DBSdCard(Context context, File dbpath, String strDBName) {
        ini(context, dbpath, strDBName, false, false, USE_SAME_FILES);
    }

    public DBSdCard(Context context, File dbpath, String strDBName, boolean createIfMissing) {
        ini(context, dbpath, strDBName, createIfMissing, false, USE_SAME_FILES);
    }

    public DBSdCard(Context context, File dbpath, String strDBName, boolean createIfMissing, boolean readOnly) {
        ini(context, dbpath, strDBName, createIfMissing, readOnly, USE_SAME_FILES);
    }

    /**
     * With sameFiles false the instance opens its own handle and never adds it to the shared list.
     */
    public DBSdCard(Context context, File dbpath, String strDBName, boolean createIfMissing, boolean readOnly, boolean sameFiles) {
        ini(context, dbpath, strDBName, createIfMissing, readOnly, sameFiles);
    }

    /**
     * Returns whether setup succeeded, but the constructors discard the result, so isInitialized()
     * is the only way callers can see a failure.
     */
    private boolean ini(Context context, File dbpath, String strDBName, boolean createIfMissing, boolean readOnly, boolean sameFiles) {
        if (sameFiles) {
            // The list is created lazily, so getOpened must also cope with it still being null.
            if (opened == null)
                opened = new ArrayList<>();
        }

        this.dbpath = dbpath;
        this.strDBPath = dbpath.getAbsolutePath();
        this.strDBName = strDBName;
        this.dbfile = new File(strDBPath + File.separator + strDBName);

        if (!this.dbfile.exists()) {
            if (!createIfMissing) {
                Debug.log("DBSdCard", "Database file `" + this.dbfile.getAbsolutePath() + "` was not found.", true);
                bInitialized = false;
                return false;
            } else {
                // ini calls this only when the file is missing. SQLite treats the resulting
                // zero-length file as a new, empty database.
                if (!createDBFile(this.dbfile.getAbsolutePath())) {
                    Debug.log("DBSdCard", "Database file `" + this.dbfile.getAbsolutePath() + "` could not be created.", true);
                    bInitialized = false;
                    return false;
                }
            }
        }

        try {
            DbFile f = getOpened(this.dbfile);

            // Reuses the handle already opened for this file and counts this instance as one more
            // user, ignoring readOnly.
            if (sameFiles && f != null) {
                db = f.db;
                ++(f.used);

                Debug.log("DBSdCard", "db `" + this.dbfile.getAbsolutePath() + "` opened, used=" + f.used, true);

            } else {
                try {
                    if (readOnly)
                        db = SQLiteDatabase.openDatabase(this.dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    else
                        db = SQLiteDatabase.openDatabase(this.dbfile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (Exception e) {
                    Debug.exception(this, e, true);
                    bInitialized = false;
                    return false;
                }

                // Registered only after a successful open. DbFile starts its count at 1 for this
                // first user.
                if (sameFiles)
                    opened.add(new DbFile(db, this.dbfile));
            }
        } catch (Exception e) {
            Debug.exception(this.getClass().toString(), e.getMessage(), true);
            bInitialized = false;
            return false;
        }

        bInitialized = true;

        return true;
    }

    /**
     * FileWriter creates the file, or truncates it if it already exists, and closing it leaves it
     * zero-length. Returns false on IOException.
     */
    public boolean createDBFile(String file) {
        boolean status = true;
        try {
            FileWriter fr = new FileWriter(file);
            fr.close();
        } catch (IOException e) {
            status = false;
            Debug.exception(this, e, true, null, Config.isDebug);
        }

        return status;
    }

    public String getDBFolder() {
        return (dbpath.getPath());
    }

    public String getDBFilePath() {
        return (this.dbfile.getAbsolutePath());
    }

    public File getDBFile() {
        return (this.dbfile);
    }

    public boolean isInitialized() {
        return (bInitialized);
    }

    /**
     * Returns 0 when the file is not shared. For example, two sharing instances on one file give
     * 2, and after one close() it gives 1.
     */
    public static int getOpenedCount(File file) {
        DbFile f = getOpened(file);
        if (f != null)
            return(f.used);
        return(0);
    }

    /**
     * A linear search by absolute path. Returns null if the list was never created.
     */
    private static DbFile getOpened(File file) {
        if (opened != null) {
            for (int i = 0; i < opened.size(); ++i) {
                // Matches on the whole path, so the same name in two different folders keeps
                // two entries.
                if (opened.get(i).file.getAbsolutePath().equals(file.getAbsolutePath())) {
                    return (opened.get(i));
                }
            }
        }

        return(null);
    }

    @Override
    public void close() {
        DbFile f = getOpened(this.dbfile);
        if (f == null) {
            // not shared: nothing to count
            super.close();
            return;
        }
        // For example, with used at 2 this drops it to 1 and the handle stays open for the
        // remaining user.
        --f.used;
        // The shared handle is closed only when the last user releases it; earlier callers just
        // drop their count. Its entry goes too, so the next instance on that file opens anew.
        if (f.used == 0) {
            super.close();
            opened.remove(f);
        }

        Debug.log("DBSdCard", "db `" + this.dbfile.getAbsolutePath() + "` closed, used=" + f.used, true);
    }

    /**
     * Being an inner class, its constructor logs the enclosing instance's dbfile, which is the
     * same file ini passes in.
     */
    private class DbFile {
        public SQLiteDatabase db;
        public File file;
        public int used;

        public DbFile(SQLiteDatabase db, File file) {
            this.db = db;
            this.file = file;
            used = 1;

            Debug.log("DBSdCard", "db `" + dbfile.getAbsolutePath() + "` opened, used=1", true);
        }
    }
}
