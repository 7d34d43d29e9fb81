/*
 * Shows saved verse notes as a searchable, paged list, with a toolbar item that creates a note and
 * a per-row delete button. Typed searches and paging both run a NotesSearchTask, which queries the
 * "versenotes" table newest first and hands rows to the list one NoteItem at a time. Clicking a
 * row or the plus item opens a NotesDetailTab in the content pane and passes this tab along with
 * it. refresh and remove let other code reload the list or drop a single note.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.utils.Utils;

public class NotesTab extends NDLWindow {

	public NotesTab(Context c){
		super(c);
		iniBrowser();
		iniContent();
	}

	@Override
	public void onTabAdded(){
		super.onTabAdded();
	}

	private void iniBrowser(){

		ndlBrowser.setListRowLayout(R.layout.notes_row);

		// An empty phrase is allowed, so an empty search lists every note.
		setAllowEmptyPhrase(true);

		ndlBrowser.setSearchedTextHint(context.getString(R.string.notesSearchHint));

		ndlBrowser.setResultInfo(false);

		ndlBrowser.setOnBrowserActionsListener(new NDLBrowser.OnBrowserActionsListener() {
			@Override
			public void onSearchClick(final View v, String phrase) {
				// A typed search passes its phrase, so the task filters rows by it.
				search(phrase, new NotesSearchTask());
			}

			@Override
			public void onListGetHolderView(View v) {
				new NotesViewHolder(v);
			}

			@Override
			public View onListGetRowView(View v, Object holderObj, Object data) {
				NotesViewHolder vh = (NotesViewHolder)holderObj;
				NoteItem note = (NoteItem)data;

				// The title is sized one step above the date, passage and notes fields.
				setTextSizeWithOffset(vh.tvTitle, 13);
				setTextSizeWithOffset(vh.tvDate, 12);
				setTextSizeWithOffset(vh.tvPassage, 12);
				setTextSizeWithOffset(vh.tvNotes, 12);

				vh.tvTitle.setTextColor(Utils.getTextColorOfMode());
				vh.tvNotes.setTextColor(Utils.getTextColorOfMode());

				vh.tvTitle.setText(note.title);
				vh.tvPassage.setText(note.passage);
				vh.tvDate.setText(note.created);

				vh.tvNotes.setText(note.notes);

				// The row layout may lack a delete button. The tag carries this row's note, so a
				// recycled view always deletes the note it currently shows.
				if (vh.btDelete != null){
					vh.btDelete.setTag(data);
					vh.btDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							remove((NoteItem) view.getTag());
						}
					});
				}

				return v;
			}

			@Override
			public void onListItemClick(View v, Object data) {
				NoteItem note = (NoteItem)data;
    			// The note's title becomes the label of the new content tab.
    			ndlContent.add(note.title, new NotesDetailTab(context, note, NotesTab.this));
			}
		});

		ndlBrowser.setOnBrowserListingListener(new NDLBrowser.OnBrowserListingListener() {
			@Override
			public void onList(int offset, int limit) {
				// Paging passes a null phrase with offset and limit, so loading more rows drops
				// any search filter.
				search(null, new NotesSearchTask(), offset, limit);
			}
		});
	}

	private void iniContent(){
		final LinearLayout ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.notes_plus, null);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               	// A fresh NoteItem has id 0 and empty strings, and its tab is labelled "New".
               	ndlContent.add("New", new NotesDetailTab(context, new NoteItem(), NotesTab.this));				
			}
		});
		ndlContent.addToolItem(ll);
	}
	
	private class NotesViewHolder extends NDLBrowser.BrowserListViewHolder
	{
		public NotesViewHolder(View v){
			// the holder base class is an inner class of the browser
			NotesTab.this.ndlBrowser.super(v);
		}
		public TextView tvTitle;
		public TextView tvDate;
		public TextView tvPassage;
		public TextView tvNotes;
		public ImageView btDelete;
		@Override
		public void ini(View v){
			tvTitle = (TextView) v.findViewById(R.id.idTabNotesRowTitle);
			tvDate = (TextView) v.findViewById(R.id.idTabNotesRowDate);
			tvPassage = (TextView) v.findViewById(R.id.idTabNotesRowPassage);
			tvNotes = (TextView) v.findViewById(R.id.idTabNotesRowNotes);
			btDelete = (ImageView) v.findViewById(R.id.idTabNotesRowDelete);
			super.ini(v);
		}
	}

	private class NotesSearchTask extends NDLWindow.NDLBrowserSearchTask {
		@Override
		protected String doInBackground(String... params){
			super.doInBackground(params);

			// When listing, only the limit is applied and the phrase filter is skipped.
			if (isListing){
				Config.dbData.setLimit(listCount, listOffset);
			}
			else if (phrase != null && phrase.length() > 0){
				// The three LIKE clauses are joined by OR. The opening parenthesis here and the
				// closing one on the notes clause make them a single group.
				Config.dbData.addWhere("(passage LIKE " + Config.dbData.q(phrase, true, true));
				Config.dbData.addWhere("title LIKE " + Config.dbData.q(phrase, true, true), "OR");
				Config.dbData.addWhere("notes LIKE " + Config.dbData.q(phrase, true, true) + ")", "OR");
			}

			Config.dbData.addOrderBy("t_created", "DESC");
			final Cursor cur = Config.dbData.getItems("versenotes");
			Config.dbData.log();

			if (cur != null){
				// count is set before any row is published.
				count = cur.getCount();
				boolean noMoreRows = false;
				// wait until the previous row has been consumed before publishing the next one; a
				// cancelled search gets no more progress, so it stops here
				while (!noMoreRows && onCycleCheck()) {
					// locked is set here and must be cleared elsewhere before the next row is
					// built. Until then the loop keeps checking onCycleCheck.
					if (!locked){
						locked = true;
						final NoteItem note = new NoteItem();
						note.id = DBHandler.getInt(cur, "id");
						note.created = Utils.getDate(DBHandler.getLong(cur, "t_created"));
						note.notes = DBHandler.getString(cur, "notes");
						note.from = DBHandler.getInt(cur, "from");
						note.to = DBHandler.getInt(cur, "to");
						note.title = DBHandler.getString(cur, "title");
						note.passage = DBHandler.getString(cur, "passage");

						item = note;
						publishProgress();
						// The next row is tested only after publishing, so the last row is still
						// published before the loop ends.
						noMoreRows = !cur.moveToNext();
					}
				}
				// The cursor is closed and result set to true whether the loop ran out of rows or
				// was stopped.
				cur.close();
				result = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String s){
			super.onPostExecute(s);
		}
	}

	public void refresh(){
		// Reloads from offset 0 with the browser's standard page size.
		search(null, new NotesSearchTask(), 0, ndlBrowser.LISTING_COUNT);
	}

	public void remove(NoteItem item){
		// Deletes the row by id and then drops the same object from the adapter without querying
		// again.
		Config.dbData.removeById(item.id, "versenotes");
		ndlBrowser.lvAdapter.remove(item);
	}

	public static class NoteItem {
		public int id = 0;
		public int from = 0;
		public int to = 0;
		public String passage = "";
		public String created = "";
		public String title = "";
		public String notes = "";
	}

	@Override
	public TabBase.DataRememberTabSave getRememberTabData(){
		final TabBase.DataRememberTabSave data = new TabBase.DataRememberTabSave();
		// Only the module type is saved, so a restored tab starts without a phrase or list
		// position.
		data.moduleType = Config.MODULE_TYPE_NOTES;
		return data;
	}

}
