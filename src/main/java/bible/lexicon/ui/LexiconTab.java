/*
 * Lets the user search a lexicon, or page through it, in a browser list, and opens each picked
 * entry as a LexiconDetailTab inside ndlContent. When the tab is built with a phrase, it searches
 * that phrase once it is added and jumps straight to the entry if exactly one row matches. Without
 * a phrase, it lists entries page by page as the browser asks for them. LexiconSearchTask reads
 * rows on a worker thread and hands them to the list one at a time through publishProgress. The
 * searched phrase and history are saved so the tab can be restored.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Word;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

public class LexiconTab extends NDLWindow {
	/**
	 * Settings key for the exact phrase checkbox. It is saved on each search click and gives the
	 * checkbox its starting state, true by default.
	 */
	public static final String SETT_EXACTPHRASE="settLexiconSearchExactPhrase";
	private final Lexicon lexicon;
	private CheckBox cbExactPhrase;
	/**
	 * Phrase passed to the constructor, or null. onTabAdded is the only place that reads it.
	 */
	private final String iniPhrase;
	/**
	 * Set only by a constructor-phrase search and cleared after its redirect, so the single-match
	 * jump happens at most once.
	 */
	private boolean isFastSearch;

    public LexiconTab(Context context,Lexicon lexicon){
		this(context,lexicon,null);
	}
	public LexiconTab(Context context,Lexicon lexicon,String searchPhrase){
		super(context);
		this.lexicon=lexicon;
		
		isFastSearch=false;
		
		iniBrowser();
		iniPhrase=searchPhrase;
	}
	
	@Override
	public void onTabAdded(){
		super.onTabAdded();
		// With a starting phrase the tab fills the search field and runs a search. Without one it
		// lists in pages, each onList asking for count rows from offset.
		if (iniPhrase!=null){
			isFastSearch=true;
			setTabSubtitle(iniPhrase);
			ndlBrowser.setSearchedText(iniPhrase);
			search(iniPhrase,new LexiconSearchTask());
		}else ndlBrowser.setOnBrowserListingListener(new NDLBrowser.OnBrowserListingListener(){
			@Override
			public void onList(int offset,int count){
				search(null,new LexiconSearchTask(),offset,count);
			}
		});
	}

	@Override
	public void onClose(){
		super.onClose();
		// Closes the lexicon and every detail tab opened from this one.
		Lexicon.close(lexicon);
		ndlContent.closeTabs();
	}

	private void iniBrowser(){
		ndlBrowser.setListRowLayout(R.layout.lexicon_row);
		ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener(){
			@Override
			public void onListItemClick(View v,Object oWord){
				Word word=(Word)oWord;
				ndlContent.add(word.fromAccented,new LexiconDetailTab(context,lexicon,word),word.module.hFont);
			}
			@Override
			public View onListGetRowView(View v,Object vh,Object obj){
				LexiconViewHolder holder=(LexiconViewHolder)vh;
				Word w=(Word)obj;

				holder.tvFrom.setTextColor(Utils.getTextColorOfMode());
				if (w.module.hFont!=null) holder.tvFrom.setTypeface(w.module.hFont);
				setTextSizeWithOffset(holder.tvFrom,15);
				holder.tvFrom.setText(w.fromAccented);

				setTextSizeWithOffset(holder.tvTo,12);
				holder.tvTo.setText(w.parseTranslation(w.toAccented));

				setTextSizeWithOffset(holder.tvOccurrences,10);
				holder.tvOccurrences.setText(w.getOccurrences());

				setTextSizeWithOffset(holder.tvStrong,10);
				holder.tvStrong.setText(w.getStrong());

				return v;
			}
			@Override
			public void onSearchClick(View v, String search){
				// The checkbox state is saved before searching, so it becomes the starting state
				// for later tabs.
				config.setSetting(LexiconTab.SETT_EXACTPHRASE,cbExactPhrase.isChecked());
				search(search,new LexiconSearchTask());
			}
			@Override
			public void onListGetHolderView(View v){
				new LexiconViewHolder(v);
			}
		});
		ndlBrowser.addAdvancedOptionHistory();
		cbExactPhrase=ndlBrowser.addAdvancedOptionCheck(
			context.getString(R.string.concordanceBrowserAdvancedExactPhrase),config.getSetting(SETT_EXACTPHRASE,true)
		);
	}

	@Override
	protected void refreshLayout(){
		super.refreshLayout();
		// Browser setup is applied again after the base refresh.
		iniBrowser();
	}

	// Data save
	@Override
	public TabBase.DataRememberTabSave getRememberTabData(){
		TabBase.DataRememberTabSave data=new TabBase.DataRememberTabSave();

		// Module type, identifier, phrase and history are what a restored tab is rebuilt from.
		data.moduleType=Config.MODULE_TYPE_LEXICON;
		data.moduleIdentifier=lexicon.module.identifier;
		data.phrase=ndlBrowser.getSearchedText();
		data.history=ndlBrowser.getHistory();
		
		return data;
	}
	
	// Browser list view holder
	private class LexiconViewHolder extends NDLBrowser.BrowserListViewHolder {
		public TextView tvFrom,tvTo,tvOccurrences,tvStrong;
		
		public LexiconViewHolder(View v){
			ndlBrowser.super(v);
		}
		@Override
		public void ini(View v){
			tvFrom=(TextView)v.findViewById(R.id.idTabLexiconRowFrom);
			tvTo=(TextView)v.findViewById(R.id.idTabLexiconRowTo);
			tvOccurrences=(TextView)v.findViewById(R.id.idTabLexiconRowOccurrences);
			tvStrong=(TextView)v.findViewById(R.id.idTabLexiconRowStrong);
			// super.ini runs only after the four row fields are set.
			super.ini(v);
		}
	}
	
	// Search task
	private class LexiconSearchTask extends NDLBrowserSearchTask{
		private LexiconSearchTask(){
			super();
		}

		@Override
		protected String doInBackground(String... s){
			super.doInBackground(s);
			Cursor c;
			Lexicon.SearchSettings sett=new Lexicon.SearchSettings();
			sett.bExactPhrase=cbExactPhrase.isChecked();
			// A phrase search uses lexicon.search with the exact phrase flag. Listing instead
			// queries entries whose from column is not "-", sorted by from in ascending order,
			// taking listCount rows from listOffset; offset 50 with count 25 gives rows 51 to 75.
			if (!isListing) c=lexicon.search(phrase,sett);
			else{
				lexicon.module.db.addWhere("`from` != "+lexicon.module.db.q("-"));
				lexicon.module.db.addOrderBy("`from`","ASC");
				lexicon.module.db.setLimit(listCount,listOffset);
				c=lexicon.module.db.getItems("data");
			}
			lexicon.module.db.log();
			if (c!=null){
				count=c.getCount();
				boolean next=true;
				// Rows are handed over one at a time. A new Word is built only while locked is
				// false, and locked is set before publishProgress, so the loop spins until the
				// list takes the current item. onCycleCheck returning false stops the loop early.
				do{
					if (!onCycleCheck()) return null;
					if (!locked){
						locked=true;
						item=new Word(c,lexicon.module);
						publishProgress();
						next=c.moveToNext();
					}
				}while (next);
				c.close();
				result=true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String s){
			if (result){
				// Redirect
				if (ndlBrowser.lvAdapter.getCount()==1 && isFastSearch){
					Word w=(Word)item;
					ndlContent.add(w.fromAccented,new LexiconDetailTab(context,lexicon,w),w.module.hFont);
					isFastSearch=false;
				}
			}
			
			super.onPostExecute(s);
		}
	}
	
}
