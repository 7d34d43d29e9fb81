/*
 * Lists each word found at the study tab's current position and, for each one, the places inside a
 * separately chosen passage range where the same word occurs. Matching uses the word's `strong`
 * value when the module has them and the value is non-zero, and the accented form otherwise. The
 * study tab's listeners update position and currentBible, while this tab's own PassageSelector
 * supplies the range and remembers it in a setting. search() stops earlier tasks, clears the list
 * and starts a WordsSearchTask, which hands words one at a time to the adapter on the UI thread.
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

public class ExegeticalStudyContextAnalysisTab extends ExegeticalStudyTabBase
{

	//Passage
    private final String SETT_LASTPASSAGE = "settExegeticalStudyContextAnalysisLastPassage";
    /**
     * Shows details for a clicked word; search() points it at currentBible's module and each click
     * sets its passage to the selected range.
     */
    private final WordOptions wordOptions;
    private PassageSelector psPassage;
    private TextView tvBook;
    private TextView tvPassage;
    private View tvPassageSelect;

    /**
     * Start position of the study tab's passage; the listed words are the ones the base search
     * returns for this single position.
     */
    private int position;
    /**
     * This tab's own copy of the study tab's book, closed in onClose or when the selected book
     * changes; while it is null, search() does nothing.
     */
    private Bible currentBible;

    private ProgressBar pbProgress;
    private ListView list;

    private WordsAdapter lvAdapter;

    public ExegeticalStudyContextAnalysisTab(ExegeticalStudyTextTab studyTab)
    {
        super(studyTab, R.layout.exegeticalstudy_contextanalysis);

        wordOptions = new WordOptions();
        position = studyTab.getPassageSelector().getFromPosition();

        currentBible = Bible.clone(studyTab.getBook());

		// layout;
        bindLayout();
        iniLayout();
        iniList();
        iniPassageSelector();

        // A passage change in the study tab moves only position, the source of the listed words;
        // the range searched for occurrences stays the one chosen in psPassage.
        addPassageListener(new ExegeticalStudyTextTab.OnPassageChangeListener()
		{
			@Override
			public void onPassageChange(PassageSelector passageSelector, Book.BookPassage passage)
			{
                position = passageSelector.getFromPosition();
                search();
			}
		});

        addSelectedBookListener(new ExegeticalStudyTextTab.OnSelectedBookChangeListener()
		{
			@Override
			public void onSelectedBookChange(Bible book)
			{
                // Replaces and closes the copy held so far; a null book leaves the labels and
                // selector unchanged. A running analysis is stopped first, as it reads currentBible,
                // and started again on the new book.
                boolean searching = !isTasksEmpty();
                stopTasks();
                Bible.close(currentBible);
                currentBible = book;

				//set displayed book and passageSelector to it
                if(currentBible != null)
				{
                    psPassage.setModule(currentBible.module);
                    tvBook.setText(currentBible.module.titleShort);
                }
                if(searching)
                    search();
			}
		});
        // First run, so the list is filled as soon as the tab is built.
        search();
    }

	public void onClose()
	{
		super.onClose();

        Bible.close(currentBible);
	}

    // Layout
	private void bindLayout()
	{
        list = (ListView) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisList);
        tvBook = (TextView) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisBook);
        tvPassage = (TextView) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisPassage);
        tvPassageSelect = content.findViewById(R.id.idTabExegeticalstudyContextAnalysisPassageSelect);
        pbProgress = (ProgressBar) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisProgress);
    }

    private void iniLayout()
	{
        // image
		((ImageView) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisBookIcon)).
                setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_book));

        if(currentBible != null)
			tvBook.setText(currentBible.module.titleShort);

        ((ImageView) content.findViewById(R.id.idTabExegeticalstudyContextAnalysisPassageIcon)).
                setImageBitmap(Module.getModuleIcon(R.drawable.ic_action_passagetranslation));

        tvPassageSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                psPassage.show();
            }
        });
    }

    private void iniList()
	{
        list.setFastScrollEnabled(true);

        lvAdapter = new WordsAdapter(context, new ArrayList<WordData>());
        list.setAdapter(lvAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
                onWordClick(position);
            }
        });
    }

	private void iniPassageSelector()
	{
        psPassage = new PassageSelector(context, currentBible != null ? currentBible.module : null, true);
        psPassage.setMinimalSelectionBook(true);
        psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener()
		{
			@Override
			public void onClick(String passageString, Book.BookPassage passage)
			{
                tvPassage.setText(passageString);

                // The stored string is what the next construction of this tab reads back as its
                // starting range.
                config.setSetting(SETT_LASTPASSAGE, passage.getStoreString(true));

				search();
			}
		});

        // Restores the last submitted range; when nothing was stored, the default is
        // Config.NT_DEF_POSITION_JOHN turned into a string.
        Book.BookPassage passageSelect = new Book.BookPassage()
                .iniFromPassage(config.getSetting(SETT_LASTPASSAGE, String.valueOf(Config.NT_DEF_POSITION_JOHN)), currentBible.module);

        psPassage.setPassage(passageSelect);

        tvPassage.setText(passageSelect.getPassageTitle());
    }

	// Search
	public class WordsSearchTask extends AsyncTask<String, String, String>
	{
		protected boolean result;
		/**
		 * Handshake with the UI thread: set before an item is published and cleared in
		 * onProgressUpdate, so the background loop builds the next item only after the previous
		 * one was added. Volatile because two threads read and write it.
		 */
		protected volatile boolean locked;
		protected int count;
		protected int current;

		public int from;
		public int to;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			count = 0;
			current = 0;
			result = false;
			locked = false;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Passing position as both bounds limits the base cursor to the words at that one
			// position.
			Cursor baseData = currentBible.search(null, position, position);

            currentBible.module.db.log();

            if (baseData != null)
			{
				count = baseData.getCount();

				// The range is read once per run; a new submit starts a fresh search rather than
				// changing this one.
				Book.BookPassage passage = psPassage.getPassage();
				from = passage.getFrom();
				to = passage.getTo();

				do
				{
					if(isCancelled())
						break;
					// While locked, the loop repeats without moving the cursor, waiting for the UI
					// thread to take the current item.
					if(!locked)
					{
						locked = true;

						item = new WordData();
						item.word = new Word(baseData, currentBible.module);
						item.passages = new ArrayList<String>();

						// create where
                        currentBible.module.db.addWhere("(`position` >= " + from);
                        currentBible.module.db.addWhere("`position` <= " + to + ")");

						// A strong value of 0 counts as none, so such words fall back to matching
						// by accented form.
						if(currentBible.module.hasStrongs && item.word.strong != 0)
						{
                            currentBible.module.db.addWhere("`strong` = " + item.word.strong);
						}
						else
						{
                            currentBible.module.db.addWhere("`word_accented` = " + currentBible.module.db.q(item.word.wordAccented));
						}

						// run query
                        Cursor cursor = currentBible.module.db.getItems("data");

                        currentBible.module.db.log();

						// cursor
						if(cursor != null)
						{
							// Occurrences are listed only when there are fewer than 100; at 100 or
							// more, passages stays empty and the row shows "-" with no count.
							if(cursor.getCount() < 100)
							{
								do
								{
                                    Word w = new Word(cursor, currentBible.module);
                                    item.passages.add(w.getPassageTitleShort());
                                }
                                while (cursor.moveToNext());
							}
                            cursor.close();
                        }

						// Hands the item to onProgressUpdate on the UI thread; because of the
						// lock, the shared item field is not replaced before it has been added.
						publishProgress();

                        // Ends the loop after the last base word.
                        if(!baseData.moveToNext())
							break;
					}
                }
				while (true);

                baseData.close();
                // result is set only when the base cursor was non-null.
                result = true;
            }

            return null;
        }

        /**
         * Shared between the background loop, which fills it, and onProgressUpdate, which adds it
         * to the list.
         */
        private WordData item;

		@Override
		protected void onProgressUpdate(String... values)
		{
			// A stopped task's last item may still arrive after the list was cleared for the next.
			if(item != null && !isCancelled())
			{
                lvAdapter.addWord(item);
            }

            current++;
            // Releases the background loop to build the next word.
            locked = false;
        }

        @Override
        protected void onPostExecute(String result)
		{
			// A run that finishes normally unregisters itself and hides the progress indicator.
			removeTask(this);

            setSearching(false);
        }
    }

    public void search()
	{
        // Returns without clearing the list when there is no book or the selected passage has an
        // empty title.
        if (currentBible == null || psPassage.getPassage().getPassageTitle().length() == 0)
			return;

        // Earlier tasks are stopped before the list is cleared so their words don't end up in the
        // new list.
        stopTasks();

        lvAdapter.clear();

        if(currentBible != null)
		{
            wordOptions.setModule(currentBible.module);
        }

		setSearching(true);

		WordsSearchTask task = new WordsSearchTask();

		addTask(task);

		// Runs on the shared thread pool instead of the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onWordClick(int position)
	{
        WordData item = lvAdapter.getWord(position);

        Word word = item.word;

        wordOptions.setPassage(psPassage.getPassage());
        wordOptions.show(word, true, true, true, false, false);
    }

    // Container
    public class WordData
	{
		public Word word;
		public ArrayList<String> passages;
    }

    private class WordsAdapter extends ArrayAdapter<WordData>
	{
		/**
		 * The adapter's real storage; the base ArrayAdapter is given no list, which is why
		 * getCount and clear are overridden to use this one.
		 */
		private final ArrayList<WordData> items;

		public WordsAdapter(Context context, ArrayList<WordData> arrayList)
		{
			super(context, R.layout.exegeticalstudy_words_row);

			items = arrayList;
        }

        public WordData getWord(int index)
		{
			return items.get(index);
		}

		public void addWord(WordData data)
		{
			// Punctuation is removed from the word before it is stored, so rows show the bare
			// word.
			data.word.clearInterpunction();
			
			items.add(data);
			
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;

			if(rowView == null)
			{
				rowView = inflater.inflate(R.layout.exegeticalstudy_contextanalysis_row, null);

				// The holder attaches itself as the row's tag, which is read back below when the
				// row is filled.
				new ViewHolder(rowView);
			}

            WordData wordData = items.get(position);

            if(wordData != null)
			{
				ViewHolder holder = (ViewHolder) rowView.getTag();

				// style
				setTextSizeWithOffset(holder.tvWord, 13);
				setTextSizeWithOffset(holder.tvPassages, 12);
				setTextSizeWithOffset(holder.tvCount, 10);


                if(currentBible.module.hFont != null)
				{
                    holder.tvWord.setTypeface(currentBible.module.hFont);
                }

                holder.tvWord.setTextColor(Utils.getTextColorOfMode());


				if(wordData.word != null)
				{
					// Shows wordbase when it is non-null and non-empty, otherwise the accented
					// form.
					holder.tvWord.setText(wordData.word.wordbase != null && wordData.word.wordbase.length() > 0 ? wordData.word.wordbase : wordData.word.wordAccented);
				}

				// An empty list means either no occurrences or 100 and more, which the search
				// leaves unlisted.
				if(wordData.passages.size() > 0)
				{
                    holder.tvCount.setVisibility(View.VISIBLE);
					holder.tvCount.setText(wordData.passages.size() + "x");

					String passages = "";
					
					for (int i = 0; i < wordData.passages.size(); i++)
					{
						// Joins the titles with "; ", e.g. three entries give "a; b; c" next to a
						// count of "3x".
						passages += (i == 0 ? "" : "; ") + wordData.passages.get(i);
                    }
                    holder.tvPassages.setText(passages);
				}
				else
				{
                    holder.tvCount.setVisibility(View.GONE);
                    holder.tvPassages.setText("-");
				}
			}

			return rowView;
		}

		private class ViewHolder
		{
            public TextView tvWord;
			public TextView tvPassages;
			public TextView tvCount;

			ViewHolder(View view)
			{
                tvWord = (TextView) view.findViewById(R.id.idTabExegeticalstudyContextAnalysisRowWord);
                tvPassages = (TextView) view.findViewById(R.id.idTabExegeticalstudyContextAnalysisRowPassages);
                tvCount = (TextView) view.findViewById(R.id.idTabExegeticalstudyContextAnalysisRowCount);

				view.setTag(this);
			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public void clear()
		{
			// Clears the base storage and items together so getCount and the rows stay in step.
			super.clear();
			
			items.clear();
			
			notifyDataSetChanged();
		}
	}

    public void setSearching(boolean value)
	{
        // INVISIBLE rather than GONE keeps the bar's space in the layout when it is hidden.
        pbProgress.setVisibility(value ? View.VISIBLE : View.INVISIBLE);

		setTabSearching(value);
	}
}
