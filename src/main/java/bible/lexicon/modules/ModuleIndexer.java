/*
 * Creates missing database indexes on a module's data table, one column at a time, each in its own
 * AsyncTask. makeIndexes opens a separate connection to the module file, queues every listed
 * column that exists but has no index, and starts the chain. Each task's onPostExecute starts the
 * next one, and once the queue is empty the connection is closed and the listener's onDone is
 * called. isIndexed checks the same columns on the module's own connection.
 */
package bible.lexicon.modules;

import android.os.AsyncTask;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.db.DBSdCard;
import bible.lexicon.debug.Debug;
import bible.lexicon.utils.RunnableParams;

import java.io.File;
import java.util.ArrayList;

public class ModuleIndexer {
	@SuppressWarnings("FieldCanBeLocal")
	private final String[] indexes = new String[] { "strong", "position", "word", "word_accented", "wordbase", "transliteration", "transliterationbase", "morphology", "from", "fromtransliteration", "fromtransliteration_accented", "from_accented" };
	/**
	 * Separate connection used for index creation, closed when the queue runs out.
	 */
	private DBSdCard db;
	private OnIndexingListener listener = null;
	/**
	 * Columns still waiting; the task that indexes a column removes it.
	 */
	private final ArrayList<String> indexqueue;
	private IndexTask task = null;
	private final Module module;
	
	public ModuleIndexer(Module module) {
		this.module = module;
		this.indexqueue = new ArrayList<>();
	}
	
	public void makeIndexes() {
		// A run already in progress is not restarted.
		if (this.task != null) return;
		// A connection left open by an earlier run is closed before a fresh one is opened.
		if (this.db != null) {
			this.db.closeForced();
			this.db = null;
		}
		this.db = new DBSdCard(MainActivity.hThis, new File(Config.appDir), this.module.filename, false, false, false);
		String item;
		for (int i = 0; i < this.indexes.length; i++) {
			item = this.indexes[i];
			if (this.db.isColumn(item, "data")) {
				if (!this.db.isIndex(item, "data")) this.indexqueue.add(item);
			}
		}
		// With nothing to index, this closes the connection and calls onDone at once.
		this.nextIndexInQueue();
	}

	private void nextIndexInQueue() {
		if (!this.indexqueue.isEmpty()) {
			String indexname = this.indexqueue.get(0);
			// Only the head is started; its task removes it, and onPostExecute moves on to the
			// next.
			if (indexname != null) this.createIndex(indexname);
		} else {
			this.db.closeForced();
			if (this.listener != null) this.listener.onDone();
		}
	}
	
	private void createIndex(String indexName) {
		this.cancel();
		this.task = new IndexTask();
		this.task.execute(indexName);
	}

	public boolean isIndexing() {
		return this.task != null;
	}

	/**
	 * Returns false as soon as an existing column lacks an index; columns absent from the table
	 * count as indexed.
	 */
	public boolean isIndexed() {
		String item;
    for (int i = 0; i < this.indexes.length; i++) {
      item = this.indexes[i];
      if (this.module.db.isColumn(item, "data")) {
        if (!this.module.db.isIndex(item, "data")) return false;
      }
    }
		return true;
	}

	private class IndexTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Removed by value, so the queue shrinks by one per task.
			ModuleIndexer.this.indexqueue.remove(params[0]);
			try {
				ModuleIndexer.this.db.createIndex(params[0], "data");
			} catch (final Exception e) {
        // A failure is logged on the UI thread, and the chain still continues with the next
        // column.
        MainActivity.hThis.runOnUiThread(new RunnableParams(e) {
          @Override
          public void run() {
            Exception e = (Exception)this.params;
            Debug.exception(ModuleIndexer.this, e, Config.isDebug);
          }
        });
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before nextIndexInQueue so isIndexing reports false once the queue ends.
			ModuleIndexer.this.task = null;
			// Marked before nextIndexInQueue, whose onDone on an empty queue reads it.
			if (ModuleIndexer.this.indexqueue.isEmpty()) {
				ModuleIndexer.this.module.isIndexed = true;
      }
			ModuleIndexer.this.nextIndexInQueue();
		}
	}
	

	/**
	 * Cancelling the AsyncTask skips its onPostExecute, so with the queue cleared onDone is not
	 * called for this run; the connection stays open until the next makeIndexes closes it.
	 */
	public void cancel() {
    if (this.task != null) {
      this.task.cancel(true);
      this.task = null;
      this.indexqueue.clear();
    }
	}
	
	public interface OnIndexingListener {
		void onDone();
	}

	/**
	 * Only one listener is kept; a new call replaces the previous one.
	 */
	public void setIndexingListener(OnIndexingListener listener) {
		this.listener = listener;
	}
}
