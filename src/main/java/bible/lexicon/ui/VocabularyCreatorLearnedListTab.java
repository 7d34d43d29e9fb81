/*
 * Lists the words marked learned in the vocabulary table for the lexicon's language, and lets the
 * user delete them. When the tab is added, a background task queries the learned rows and looks up
 * each Strong number in the lexicon's data table to fill in word, translation and occurrence
 * count. Items pass one at a time to the UI thread through publishProgress. A volatile flag holds
 * the worker until the previous item has been added. A tap menu deletes a row from both the
 * database and the adapter, and onClose closes the lexicon instance obtained in the constructor.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.VocabularyCreatorTab.VocabularyData;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class VocabularyCreatorLearnedListTab extends TabBase {

	private final Lexicon lexicon;
	private VocabularyAdapter lvAdapter;
	
	private ListView lvList;
	private ProgressBar pbProgress;
	
	public VocabularyCreatorLearnedListTab(Context context, Lexicon mod) {
		super(context, R.layout.vocabularycreator_detail);
		
		// The lexicon used by this tab is the one from clone, and that is the instance
		// Lexicon.close receives in onClose.
		this.lexicon = Lexicon.clone(mod);
		
		bindLayout();
		iniList();
	}

	@Override
	protected void iniBackgroundColor() {
	}
	
	public void onTabAdded() {
		super.onTabAdded();
		
		// Each call to onTabAdded starts a new loading task.
		ListTask task = new ListTask();
		// Registered so that closing the tab cancels it before onClose closes the lexicon.
		addTask(task);
		task.execute();
	}
	
	public void onClose() {
		super.onClose();
		
		Lexicon.close(lexicon);
	}
	
	private void bindLayout() {
		pbProgress = (ProgressBar) content.findViewById(R.id.idTabVocabularyCreatorDetailProgress);
		lvList = (ListView) content.findViewById(R.id.idTabVocabularyCreatorDetailList);
	}
	
	private void iniList() {
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	        	ContextMenu menu = new ContextMenu(context, false);
				// The row position is passed as the menu item's value, and the click handler reads
				// it back as an Integer.
				menu.add(1, context.getString(R.string.vocabularyCreatorLearnedListItemActionDelete), position);
				menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
					@Override
					public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData data, Object value) {
						VocabularyData item = lvAdapter.getItem((Integer) value);
						switch (id) {
						case 1:
							remove(item);
							break;
						}
					}
				});
				menu.show();
	        }
		});
		lvAdapter = new VocabularyAdapter((Activity) context);
		lvList.setAdapter(lvAdapter);
	}
	
	/**
	 * Deletes by the id column read from the vocabulary row, then takes the item out of the
	 * adapter, which refreshes the list.
	 */
	public void remove(VocabularyData item) {
		Config.dbData.removeById(item.id, "vocabulary");
		
		lvAdapter.remove(item);
	}
	
	public void setSearching(boolean isSearching) {
		pbProgress.setVisibility((isSearching ? View.VISIBLE : View.INVISIBLE));
		
		setTabSearching(isSearching);
	}
	
	/**
	 * Loads the learned words off the UI thread. The field item is shared between the threads:
	 * doInBackground writes it and onProgressUpdate reads it.
	 */
	private class ListTask extends AsyncTask<String, String, String> {
		protected int count;
		protected int current;
		private VocabularyData item;
		/**
		 * Volatile because the worker thread spins on it while the UI thread clears it.
		 */
		protected volatile boolean locked;
		private boolean result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			count = 0;
			current = 0;
			result = false;
			locked = false;
			
			setSearching(true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The conditions collect on the shared Config.dbData until getItems uses them, so
			// nothing else may add conditions in between.
			Config.dbData.addWhere("learned = 1");
			Config.dbData.addWhere("isgreek = " + (lexicon.module.isGreek ? 1 : 0));
			Cursor data = Config.dbData.getItems("vocabulary");
			Config.dbData.log();
			Word word = new Word();
			
			if (data != null) {
				// The loop reads the current row before moving on, so it relies on getItems
				// returning a cursor already on its first row.
				count = data.getCount();
				boolean hasNext = true;
				// Only advance once the UI thread has taken the previous item
				do {
					// A cancelled task publishes nothing more, so it must not wait for the unlock.
					if (isCancelled()) break;
					// While locked, the loop spins without doing work until onProgressUpdate
					// clears the flag or the task is cancelled.
					if (locked == false) {
						// Set before item is replaced, so the UI thread does not read the field
						// while a new item is being built.
						locked = true;
						item = new VocabularyData();
						item.id = DBHandler.getInt(data, "id", 0);
						item.strong = DBHandler.getInt(data, "strong", 0);
						
						Cursor entry = lexicon.module.db.getItemById(item.strong, "strong", "data");
						// With no matching entry, the item is still published with only its id and
						// Strong number set.
						if (entry != null) {
							item.occurrences = DBHandler.getInt(entry, "occurrences", 0);
							item.word = DBHandler.getString(entry, "from_accented", "");
							item.translation = DBHandler.getString(entry, "to_accented", "");
							// The raw to_accented text goes through the module's translation
							// parser before it is displayed.
							item.translation = word.parseTranslation(lexicon.module, item.translation);
							entry.close();
						}
						publishProgress();
						// Runs only after an item has been published. A false result ends the loop
						// once the last row has been handled.
						hasNext = data.moveToNext();
					}
				} while (hasNext);
				data.close();

				result = true;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String ... progress) {
			if (item != null) {
				// Adding through the adapter refreshes the list on each item, so rows appear as
				// they load.
				lvAdapter.add(item);
			}
			current++;
			// Clearing the flag lets the worker build the next item.
			locked = false;
		}
		
		@Override
		protected void onPostExecute(String result) {
			setSearching(false);
			
			// Runs after the loop ends, so the subtitle shows the number of rows loaded.
			setTabSubtitle(lvAdapter.getCount() + "");
		}
	}
	
	/**
	 * Keeps its own list instead of ArrayAdapter's storage. getItem, add, remove and getCount are
	 * overridden so that every access goes through this list.
	 */
	private class VocabularyAdapter extends ArrayAdapter<VocabularyData> {
		private LayoutInflater inflater = null; 
		private ArrayList<VocabularyData> items = null;
		
		public VocabularyAdapter(Activity activity) {
			// Has no list argument, so the base class's own storage stays unused.
			super(activity, R.layout.vocabularycreator_detail_row);
			items = new ArrayList<VocabularyData>();
			
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public VocabularyData getItem(int index) {
			return items.get(index);
		}
		
		@Override
		public void add(VocabularyData item) {
			items.add(item);
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public void remove(VocabularyData item) {
			items.remove(item);
			
			notifyDataSetChanged();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			
			if (convertView == null) {
				vi = inflater.inflate(R.layout.vocabularycreator_detail_row, null);
				holder = new ViewHolder(vi);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			 
			final VocabularyData data = items.get(position);
			if (data != null) {
				holder = (ViewHolder) vi.getTag();
				holder.tvWord.setTextColor(Utils.getTextColorOfMode());
				holder.tvTranslation.setTextColor(Utils.getTextColorOfMode());
				if (lexicon.module.hFont != null) {
					holder.tvWord.setTypeface(lexicon.module.hFont);
				}
				
				setTextSizeWithOffset(holder.tvWord, 18.0f);
				setTextSizeWithOffset(holder.tvTranslation, 14.0f);
				setTextSizeWithOffset(holder.tvStrong, 12.0f);
				setTextSizeWithOffset(holder.tvOccurrences, 12.0f);
				
				holder.tvWord.setText(data.word);
				holder.tvTranslation.setText(data.translation);
				// Unlike the detail tab, this tab always shows the Strong number and the
				// occurrence count.
				holder.tvStrong.setText((lexicon.module.isGreek ? "G" : "H") + data.strong);
				holder.tvOccurrences.setText(data.occurrences + "x");
			}
			return vi;
		}
		
		/**
		 * Caches the row's text views and stores itself as the row's tag so that recycled rows can
		 * reuse it.
		 */
		private class ViewHolder {
			public TextView tvWord;
			public TextView tvTranslation;
			public TextView tvStrong;
			public TextView tvOccurrences;
			
			ViewHolder(View rootView) {
				tvWord = (TextView) rootView.findViewById(R.id.idTabVocabularyCreatorDetailListWord);
				tvTranslation = (TextView) rootView.findViewById(R.id.idTabVocabularyCreatorDetailListTranslation);
				tvStrong = (TextView) rootView.findViewById(R.id.idTabVocabularyCreatorDetailListStrong);
				tvOccurrences = (TextView) rootView.findViewById(R.id.idTabVocabularyCreatorDetailListOccurrences);
				
				rootView.setTag(this);
			}
		}
	}
}
