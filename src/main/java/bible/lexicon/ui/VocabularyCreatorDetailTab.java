/*
 * Shows, in a tab, the vocabulary entries the caller passes in, and lets the user mark each one
 * learned or delete it. The caller's list backs the tab and its adapter alike, so both read and
 * remove from the same entries. Tapping a row opens a word-options popup that stores the row's
 * position. The popup's custom option listener reads that position back, drops the entry and, for
 * "learned", records it in the shared vocabulary table. The constructor builds the list before it
 * registers the options, and the subtitle shows the entry count when the tab is added.
 */
package bible.lexicon.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.VocabularyCreatorTab.VocabularyConfig;
import bible.lexicon.ui.VocabularyCreatorTab.VocabularyData;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class VocabularyCreatorDetailTab extends TabBase {

	/**
	 * Display settings, such as whether to show Strong numbers or occurrence counts, and the
	 * language flag used when a learned row is saved.
	 */
	private final VocabularyConfig vcConfig;
	private final Module module;
	private final ArrayList<VocabularyData> items;
	private final String passage;
	private final WordOptions wordOptions;
	
	private ListView list;
	private VocabularyAdapter listAdapter;
	
	public VocabularyCreatorDetailTab(Context context, ArrayList<VocabularyData> items, Module mod, VocabularyConfig vcConfig, String passage) {
		super(context, R.layout.vocabularycreator_detail);
		
		this.items = items;
		this.module = mod;
		this.vcConfig = vcConfig;
		// One popup instance serves every row; its stored value is the position of the row that
		// opened it.
		this.wordOptions = new WordOptions();
		this.passage = passage;
		
		iniList();
		iniLayout();
	}

	@Override
	protected void iniBackgroundColor() {
	}
	
	public void onTabAdded() {
		super.onTabAdded();
		
		// The subtitle is the number of entries at the moment the tab is added.
		setTabSubtitle(items.size() + "");
	}
	
	private void iniList() {
		list = (ListView) content.findViewById(R.id.idTabVocabularyCreatorDetailList);
		list.setFastScrollEnabled(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	        	VocabularyData item = items.get(position);
	        	
	        	wordOptions.setModule(module);
				// The listener at onOptionSelect reads this position back to find which entry was
				// acted on.
				wordOptions.setValue(position);
				wordOptions.show(item.wWord, true, true, true, false, false);
	        }
		});
		listAdapter = new VocabularyAdapter((Activity) context);
		list.setAdapter(listAdapter);
	}
	
	public void iniLayout() {
		// The ids 101 and 102 are matched again in onOptionSelect.
		wordOptions.addCustomOption(101, context.getString(R.string.vocabularyCreatorDetailItemActionLearned));
		wordOptions.addCustomOption(102, context.getString(R.string.vocabularyCreatorDetailItemActionDelete));
		wordOptions.setOnCustomOptionListener(new WordOptions.OnCustomOptionListener() {
			@Override
			public void onOptionSelect(int id, Word word) {
				// The value was boxed from the int position in onItemClick, so the cast to Integer
				// holds.
				int position = (Integer) wordOptions.getValue();
				VocabularyData item = items.get(position);
				
				if (id == 101) {
					addLearned(item);
				}
				
				// Both options take the entry off the list; only 101 first saves it as learned.
				if (id == 101 || id == 102) {
					items.remove(position);
					listAdapter.remove(item);
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public ArrayList<VocabularyData> getItems() {
		return items;
	}
	
	public VocabularyConfig getVcConfig() {
		return vcConfig;
	}
	
	public String getPassage() {
		return passage;
	}
	
	public Module getModule() {
		return module;
	}
	
	/**
	 * Adds a learned row to the vocabulary table unless a matching one is found. The conditions
	 * pile up on the shared Config.dbData and are used by the next getItems call. For a Greek
	 * entry with strong 3056 they are "strong = 3056", "learned = 1" and "isgreek = 1". The insert
	 * runs only when that lookup returns null.
	 */
	public void addLearned(VocabularyData item) {
		Config.dbData.addWhere("strong = " + item.strong);
		Config.dbData.addWhere("learned = 1");
		Config.dbData.addWhere("isgreek = " + (vcConfig.isGreek ? 1 : 0));
		Cursor cur = Config.dbData.getItems("vocabulary");
		if (cur == null) {
			// Values collect the same way as the conditions and are written together by insert.
			Config.dbData.addValue("strong", item.strong);
			Config.dbData.addValue("learned", 1);
			Config.dbData.addValue("isgreek",  vcConfig.isGreek ? 1 : 0);
			Config.dbData.addValue("selected",  0);
			Config.dbData.insert("vocabulary");
		}
	}
	
	/**
	 * Adapter over the tab's own items list, so each row matches the item at the same index in
	 * items.
	 */
	private class VocabularyAdapter extends ArrayAdapter<VocabularyData> {
		private LayoutInflater inflater = null; 
 
		public VocabularyAdapter(Activity activity) {
			// ArrayAdapter keeps the list it is given as its backing store, so adapter and tab
			// share one list.
			super(activity, R.layout.vocabularycreator_detail_row, items);
			
			inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public VocabularyData getItem(int index) {
			return items.get(index);
		}
 
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			
			// A fresh row gets a ViewHolder, whose constructor stores itself as the row's tag; a
			// recycled row gets its holder back from that tag.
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
				// If the module has no font, the word keeps the row's default typeface.
				if (module.hFont != null) {
					holder.tvWord.setTypeface(module.hFont);
				}
				
				setTextSizeWithOffset(holder.tvWord, 18.0f);
				setTextSizeWithOffset(holder.tvTranslation, 14.0f);
				setTextSizeWithOffset(holder.tvStrong, 12.0f);
				setTextSizeWithOffset(holder.tvOccurrences, 12.0f);
				
				holder.tvWord.setText(data.word);
				holder.tvTranslation.setText(data.translation);
				if (vcConfig.bShowStrong) {
					// The prefix comes from the module's language. For example, Greek entry 3056
					// shows as "G3056".
					holder.tvStrong.setText((module.isGreek ? "G" : "H") + data.strong);
				} else {
					// Hidden views are not made visible again in this method, so a recycled row
					// stays hidden.
					holder.tvStrong.setVisibility(View.GONE);
				}
				if (vcConfig.bShowOccurrences) {
					holder.tvOccurrences.setText(data.occurrences + "x");
				} else {
					holder.tvOccurrences.setVisibility(View.GONE);
				}
			}
			return vi;
		}
		
		/**
		 * Caches the four text views of a row so that recycled rows skip the findViewById lookups.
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
