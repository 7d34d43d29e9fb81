/*
 * Lists the distinct words of a chosen passage in a chosen Bible module, each with how often it
 * occurs, most frequent first. search runs a background task that walks the database cursor and
 * hands one Word at a time to the UI thread, where the adapter merges repeated words into counts.
 * The book comes from the modules passed in and is switched through a module menu. The passage
 * comes from a PassageSelector and is stored in settings, and tapping a row opens the word dialog
 * for that word.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Module;
import bible.lexicon.modules.Word;
import bible.lexicon.modules.WordOptions;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExegeticalStudyWordsTab extends ExegeticalStudyTabBase {
	//konstanty
	private final String SETT_LASTPASSAGE = "settExegeticalStudyWordsLastPassage";
	
	//data
	private final ArrayList<Bible> bibles; //moduly zoznamu kníh
	private final WordOptions wordOptions; //dialog s informaciami o slove
	/**
	 * The active book may be null, and search does nothing then. It is closed when replaced and on
	 * close.
	 */
	private Bible bible; //zoznam kníh
	
	//pripoznanky
	private ListView list;
	private WordsAdapter lvAdapter;
	private ProgressBar pbProgress;
	private TextView tvBook;
	private View tvBookSelect;
	private TextView tvPassage;
	private View tvPassageSelect;
	
	//ostatne
	private ModulesMenu menuBookList;
	private PassageSelector psPassage;
	
	
	public ExegeticalStudyWordsTab(ExegeticalStudyTextTab tab, ArrayList<Module> books) {
		super(tab, R.layout.exegeticalstudy_words);
		//data
		bibles=new ArrayList<Bible>();
		wordOptions=new WordOptions();
		// If the study tab's book gives no copy, the first module from the list is used below.
		bible=Bible.clone(tab.getBook());
		//casti
		bindLayout();
		iniLayout();
		iniList();
		// The order matters: iniPassageSelector reads bible for the stored passage, and psPassage
		// must exist before setModule below.
		iniPassageSelector();
		
		// With an empty module list and no copied book, bible stays null and search shows nothing.
		if (books.size()>0) {
			for (int i=0;i<books.size();i++) bibles.add(new Bible(books.get(i)));
			if (bible==null) bible=bibles.get(0);
			psPassage.setModule(bible.module);
			tvBook.setText(bible.module.titleShort);
		}
		
		iniBookList();
		search();
	}

	@Override
    public void onClose() {
    	super.onClose(); 
    	Bible.close(bible);
    	Bible.clear(bibles);
	}
	
	//previazanie
	private void bindLayout() {
		list=(ListView)content.findViewById(R.id.idTabExegeticalstudyWordsList);
		tvBook=(TextView)content.findViewById(R.id.idTabExegeticalstudyWordsBook);
		tvBookSelect=content.findViewById(R.id.idTabExegeticalstudyWordsBookSelect);
		tvPassage=(TextView)content.findViewById(R.id.idTabExegeticalstudyWordsPassage);
		tvPassageSelect=content.findViewById(R.id.idTabExegeticalstudyWordsPassageSelect);
		pbProgress=(ProgressBar)content.findViewById(R.id.idTabExegeticalstudyWordsProgress);
	}
	
	private void iniLayout() {
		((ImageView)content.findViewById(R.id.idTabExegeticalstudyWordsBookIcon)).setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_library));
		if (bible != null) tvBook.setText(bible.module.titleShort);
		tvBookSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuBookList.show();
			}
		});
		((ImageView)content.findViewById(R.id.idTabExegeticalstudyWordsPassageIcon)).setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_passagetranslation));
		tvPassageSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psPassage.show();
			}
		});
	}
	
	//typy
	public class WordData { int count; Word word; };
	
	//list
	private void iniList() {
		list.setFastScrollEnabled(true);
		lvAdapter=new WordsAdapter(context, new ArrayList<WordData>());
		list.setAdapter(lvAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onWordClick(position);
			}
		});
	}
	
	private void iniPassageSelector() {
		psPassage=new PassageSelector(context, null, true);
		psPassage.setMinimalSelectionChapter(true);
		psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
			@Override
			public void onClick(String str, Book.BookPassage passage) {
				tvPassage.setText(str);
				config.setSetting(SETT_LASTPASSAGE, passage.getStoreString(true));
				search();
			}
		});
		// When no passage is stored, the default New Testament position setting is used.
		Book.BookPassage passage=new Book.BookPassage().iniFromPassage( config.getSetting(SETT_LASTPASSAGE, String.valueOf(Config.NT_DEF_POSITION_JOHN)), bible != null ? bible.module : null);
		psPassage.setPassage(passage);
		tvPassage.setText(passage.getPassageTitle());
	}
	
	private void iniBookList() {
		menuBookList=new ModulesMenu(context);
		menuBookList.setTitle(context.getString(R.string.exegeticalstudyTextTabSelectBooks));
		menuBookList.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener() {
			@Override
			public void onLoadData(ModulesMenu menu) {
				if (bibles==null) return;
				for (int i=0;i<bibles.size();i++) {
					Bible bible=bibles.get(i);
					menuBookList.add(bible.module);
				}
			}
		});
		if (bibles!=null) {
			menuBookList.setOnItemClickListener(new ModulesMenu.OnItemClickListener() {
				@Override
				public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module m, Object value) {
					// Closes the old book before replacing it. A running search reads the book, so
					// it is stopped first and started again on the new one. Otherwise the word list
					// is not refreshed here; it changes on the next passage submit.
					boolean searching=!isTasksEmpty();
					stopTasks();
					Bible.close(bible);
					bible=new Bible(m);
					psPassage.setModule(bible.module);
					tvBook.setText(bible.module.titleShort);
					if (searching) search();
				}
			});
		}
	}
	
	//vyhladavanie
	public void search() {
		if (bible==null) return;
		// Stopping the old task first means no late word arrives after the list is emptied; the
		// notify is needed because this adapter's clear does not notify.
		stopTasks();
		lvAdapter.clear();
		lvAdapter.notifyDataSetChanged();
		// The word dialog uses the same module as the words listed.
		wordOptions.setModule(bible.module);
		setSearching(true);
		WordsSearchTask task=new WordsSearchTask();
		Book.BookPassage passage=psPassage.getPassage();
		task.from=passage.getFrom();
		task.to=passage.getTo();
		addTask(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	//tasks
	public class WordsSearchTask extends AsyncTask<String, String, String> {
		public int from;
		public int to;
		//premenne locku
		protected int count;
		protected int current;
		/**
		 * Used as a handshake: the background thread sets it before publishing one word and the UI
		 * thread clears it after adding that word. The loop spins until then, so item is not
		 * overwritten before it is read. It is volatile so each thread sees the other's write.
		 */
		protected volatile boolean locked;
		//pomocne
		private Word item;
		protected boolean result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.count=0;
			this.current=0;
			this.result=false;
			this.locked=false;
		}
		@Override
		protected String doInBackground(String... params) {
			Cursor cursor=bible.search(null, from, to);
			bible.module.db.log();
			if (cursor!=null) {
				this.count=cursor.getCount();
				boolean hasNext=true;
				do {
					// Cancellation is checked on every pass, including while waiting for the lock,
					// so a stopped task leaves the loop.
					if (isCancelled()) break;
					if (!locked) {
						this.locked=true;
						item=new Word(cursor, bible.module);
						publishProgress();
						// The current row is read before the cursor moves, so the row the cursor
						// is on when returned is the first word taken.
						hasNext=cursor.moveToNext();
					}
				} while (hasNext);
				cursor.close();
				// result is true only when a cursor came back, and onPostExecute sorts only then.
				result=true;
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// A stopped task's last word may still arrive after the list was cleared for the next.
			if (item!=null && !isCancelled()) lvAdapter.addWord(item);
			current++;
			this.locked=false;
		}
		@Override
		protected void onPostExecute(String result) {
			if (this.result) lvAdapter.sort();
			removeTask(this);
			setSearching(false);
		}
	};
    
	/**
	 * The words are kept in its own list, not the base class storage, so getCount and getView read
	 * that list.
	 */
	private class WordsAdapter extends ArrayAdapter<WordData> {
        private final ArrayList<WordData> items;
        
        public WordsAdapter(Context context, ArrayList<WordData> items) {
            super(context, R.layout.exegeticalstudy_words_row);
            this.items = items;
        }
        
        public WordData getWord(int index) { return items.get(index); }
        
        public void addWord(Word word) {
        	word.clearInterpunction();
        	for (int i=0; i<items.size(); i++) {
        		WordData wd=items.get(i);
        		// Words are merged by Strong's number when the module has one, and by accented
        		// form otherwise; for example, three hits with one number become one row with
        		// count 3. Each new word scans the whole list.
        		if (bible.module.hasStrongs ? wd.word.strong == word.strong : wd.word.wordAccented.equals(word.wordAccented)) {
        			wd.count++;
        			notifyDataSetChanged();
        			return;
        		}
        	}
    		WordData wd=new WordData();
    		wd.word=word;
    		wd.count=1;
    		items.add(wd);
        	notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row gets a ViewHolder, which stores itself as the view's tag; recycled rows
            // get it back from that tag below.
            if (view==null) {
                view=inflater.inflate(R.layout.exegeticalstudy_words_row, null);
                holder=new ViewHolder(view);
            }
            
            WordData wordData = items.get(position);
            if (wordData!=null) {
                holder=(ViewHolder)view.getTag();
                setTextSizeWithOffset(holder.tvWord, 13);
                setTextSizeWithOffset(holder.tvCount, 12);
        		if (bible.module.hFont != null) holder.tvWord.setTypeface(bible.module.hFont);
        		holder.tvWord.setTextColor(Utils.getTextColorOfMode());
                // The wordbase is shown when it is not empty, otherwise the accented form.
                holder.tvWord.setText((wordData.word.wordbase!=null && wordData.word.wordbase.length()>0) ? wordData.word.wordbase : wordData.word.wordAccented);
                holder.tvCount.setText(wordData.count+"x");
            }
            return view;
        }
        
        @Override
        public int getCount() {
        	return this.items.size();
        }

        private class ViewHolder {
        	public TextView tvWord, tvCount;
        	ViewHolder(View view) {
        		this.tvWord=(TextView)view.findViewById(R.id.idTabExegeticalstudyWordsRowWord);
        		this.tvCount=(TextView)view.findViewById(R.id.idTabExegeticalstudyWordsRowCount);
        		view.setTag(this);
        	}
        }
        
		/**
		 * Sorts by count, highest first. Collections.sort is stable, so rows with equal counts
		 * keep the order they were found: counts 1, 5, 5, 2 become 5, 5, 2, 1.
		 */
		public void sort() {
			Collections.sort(items, new Comparator<WordData>() {
				@Override
				public int compare(WordData o1, WordData o2) {
					if (o1.count==o2.count)
						return 0;
					else
						return o1.count>o2.count ? -1 : 1;
				}
			});
		}

		@Override
		public void clear() {
			items.clear();
		}

    }
	
	private void onWordClick(int index) {
		// The row position indexes the backing list directly, since getView shows rows in list
		// order.
		Word word=lvAdapter.getWord(index).word;
		wordOptions.show(word, true, true, true, false, false);
	}
	
    public void setSearching(boolean value) {
    	// INVISIBLE rather than GONE keeps the progress bar's space, so the layout does not shift.
    	pbProgress.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		setTabSearching(value);
    }

}
