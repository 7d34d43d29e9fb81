/*
 * Runs one SQL statement typed into a form against a database chosen in a spinner, and renders the
 * result as an escaped HTML table in a WebView. The spinner is filled once, at construction, with
 * data.dat and the module files found at that moment. Both the button and a non-blank statement
 * passed to the constructor call run. run opens a private handle for a module file and closes it
 * when done, while data.dat uses the shared Config.dbData, which it leaves open.
 */
package bible.lexicon.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Debug tab: runs the SQL typed by the user, as given, against data.dat (Config.dbData) or one of
 * the module files in Config.appDir, and shows the rows as an HTML table between DBViewerHeader
 * and DBViewerFooter. Errors are shown in the same place.
 */
public class DBViewer extends TabBase {

    /**
     * Caps only the rendered rows; the summary still reports the cursor's full count.
     */
    private static final int MAX_ROWS = 1000;
    private static final String DATA_DB = "data.dat";

    private final EditText etSql;
    private final Spinner  spDatabases;
    private final WebView  wvContent;

    public DBViewer(Context context) {
        this(context, null);
    }

    /**
     * Pre-fills the statement and runs it against data.dat. Text that is not SQL only shows the
     * error; empty text leaves the form empty.
     */
    public DBViewer(Context context, String sql) {
        super(context, R.layout.dbviewer);

        etSql       = content.findViewById(R.id.idDBViewerSearchText);
        spDatabases = content.findViewById(R.id.idDBViewerSearchDatabases);
        wvContent   = content.findViewById(R.id.idDBViewerContentLayout);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getDatabaseNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDatabases.setAdapter(adapter);

        content.findViewById(R.id.idDBViewerSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run();
            }
        });

        // Null or whitespace-only text leaves the form empty and runs nothing.
        if (sql != null && sql.trim().length() > 0) {
            etSql.setText(sql);
            run();
        }
    }

    /**
     * data.dat first, then the *.db files of Config.appDir by name.
     */
    private static ArrayList<String> getDatabaseNames() {
        ArrayList<String> names = new ArrayList<String>();
        names.add(DATA_DB);
        // listFiles returns null when the folder is missing or unreadable, which leaves data.dat
        // as the only choice; the list is not refreshed later.
        File[] files = new File(Config.appDir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                if (f.isFile() && f.getName().toLowerCase().endsWith(".db"))
                    names.add(f.getName());
        }
        return names;
    }

    /**
     * Runs the statement on the selected database. A module file is opened with its own handle
     * (not shared with the modules) and closed with closeForced, so the shared use counts of
     * DBSdCard are not touched; data.dat is Config.dbData and stays open.
     */
    private void run() {
        String sql = etSql.getText().toString().trim();
        if (sql.length() == 0)
            return;

        String name = (String) spDatabases.getSelectedItem();
        boolean isData = DATA_DB.equals(name);
        StringBuilder html = new StringBuilder(context.getString(R.string.DBViewerHeader));
        DBSdCard database = null;
        Cursor cursor = null;
        try {
            database = isData ? Config.dbData : new DBSdCard(context, new File(Config.appDir), name, false, false, false);
            // Raised as an exception so that it lands in the catch and shows as the error row,
            // like a SQL error.
            if (database == null || database.db == null || !database.db.isOpen())
                throw new IllegalStateException("Database `" + name + "` is not open.");

            cursor = database.db.rawQuery(sql, null);
            // Taken before the loop so the summary can tell how many rows were left out.
            int count = cursor.getCount();
            int columns = cursor.getColumnCount();

            html.append("<tr>");
            for (int i = 0; i < columns; i++)
                html.append("<th>").append(TextUtils.htmlEncode(cursor.getColumnName(i))).append("</th>");
            html.append("</tr>");

            // moveToNext runs first, so the row at position 1000, the 1001st, is read but not
            // rendered: 1500 rows show 1000 rows and "First 1000 of 1500 rows", while 4 rows show
            // "4 rows".
            while (cursor.moveToNext() && cursor.getPosition() < MAX_ROWS) {
                html.append("<tr>");
                for (int i = 0; i < columns; i++)
                    html.append("<td>").append(TextUtils.htmlEncode(getValue(cursor, i))).append("</td>");
                html.append("</tr>");
            }
            html.append(row(count > MAX_ROWS ? "First " + MAX_ROWS + " of " + count + " rows" : count + " rows", columns));
        } catch (Exception e) {
            // The column count is unknown here, so the error row spans a single cell.
            html.append(row(e.getClass().getSimpleName() + ": " + e.getMessage(), 1));
        } finally {
            if (cursor != null)
                cursor.close();
            // Only a private module handle is closed; Config.dbData stays open for the rest of the
            // app.
            if (database != null && !isData)
                database.closeForced();
        }
        html.append(context.getString(R.string.DBViewerFooter));
        wvContent.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    private static String row(String text, int columns) {
        // A statement with no result columns gives 0, which is raised to 1 so the colspan stays
        // valid.
        return "<tr><td colspan=" + Math.max(columns, 1) + "><i>" + TextUtils.htmlEncode(text) + "</i></td></tr>";
    }

    private static String getValue(Cursor cursor, int column) {
        // NULL shows as the text NULL and a blob only as its byte count; integers, floats and text
        // go through getString.
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return "NULL";
            case Cursor.FIELD_TYPE_BLOB:
                return "[blob " + cursor.getBlob(column).length + " bytes]";
            default:
                return cursor.getString(column);
        }
    }
}
