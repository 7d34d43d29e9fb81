/*
 * Edits one note. The fields are filled from a NotesTab.NoteItem, and a PassageSelector updates
 * the item's passage and positions. save writes the item to the versenotes table through
 * Config.dbData, inserting when the item has no id yet and updating it otherwise. After saving,
 * the owning NotesTab is refreshed and the detail tab closes.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Book;
import bible.lexicon.tabshandler.TabBase;

public class NotesDetailTab extends TabBase {
  private final NotesTab tab;
  protected EditText etPassage;
  protected EditText etTitle;
  protected EditText etNotes;
  protected ImageView btBack;
  protected NotesTab.NoteItem item;
  protected PassageSelector psPassage;

  public NotesDetailTab(Context context, NotesTab.NoteItem item, NotesTab tab) {
    super(context, R.layout.notes_detail);
    this.item = item;
    this.tab = tab;
    // bindLayout runs first because the selector's submit callback writes into etPassage and
    // iniLayout's click shows psPassage; iniPassageSelector also reads item.from and item.to.
    bindLayout();
    iniPassageSelector();
    iniLayout();
  }

  public void onTabAdded() {
    super.onTabAdded();
  }

  // The detail tab keeps the layout's own background.
  protected void iniBackgroundColor() {
  }

  protected void bindLayout() {
    etPassage = (EditText) content.findViewById(R.id.idTabNotesDetailPassage); 
    etTitle = (EditText) content.findViewById(R.id.idTabNotesDetailTitle); 
    etNotes = (EditText) content.findViewById(R.id.idTabNotesDetailNotes); 
  }

  protected void iniLayout() {
    if(item != null) {
      etPassage.setText(item.passage);
      etTitle.setText(item.title);
      etNotes.setText(item.notes);
    }

    content.findViewById(R.id.idTabNotesDetailPassageSelector).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        psPassage.show();
      }
    }); 

    btBack = (ImageView) content.findViewById(R.id.idTabNotesDetailBack); 
    btBack.setImageDrawable(content.getResources().getDrawable(!Config.isNightMode ? R.drawable.ic_action_prev : R.drawable.ic_action_prev_in));
    // Only the icon is set; the back button stays hidden and gets no click listener.
    btBack.setVisibility(View.GONE);

    ImageView btSave = (ImageView) content.findViewById(R.id.idTabNotesDetailSave); 
    btSave.setImageDrawable(context.getResources().getDrawable(Config.isNightMode ? R.drawable.ic_action_save : R.drawable.ic_action_save_in));
    btSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
        // The tab closes only when it has an owning NotesTab; without one it stays open after
        // saving.
        if(tab != null) {
          close();
        }
      }
    });
  }

  protected void iniPassageSelector() {
    psPassage = new PassageSelector(context, null, true);
    psPassage.setPassage(new Book.BookPassage().iniFromPassage(item.from, item.to, null));
    psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
      @Override
      public void onClick(String passage, Book.BookPassage bookPassage) {
        // A chosen passage updates the item at once, but nothing reaches the database until save.
        etPassage.setText(bookPassage.getPassageTitle());
        item.passage = bookPassage.getPassageTitle();
        item.from = psPassage.getFromPosition();
        item.to = psPassage.getToPosition();
      } 
    });
  }


  protected void save() {
    item.title = etTitle.getText().toString();
    item.notes = etNotes.getText().toString();
    // Every column is added before the insert or update call, and both paths send the same five
    // columns plus one timestamp.
    Config.dbData.addValue("passage", item.passage);
    Config.dbData.addValue("from", item.from);
    Config.dbData.addValue("to", item.to);
    Config.dbData.addValue("title", item.title);
    Config.dbData.addValue("notes", item.notes);
    // An id of 0 marks a note not yet stored. The id returned by insert is kept, so a later save
    // of the same item updates that row instead of inserting again.
    if(item.id == 0) {
      Config.dbData.addValue("t_created", System.currentTimeMillis());
      item.id = Config.dbData.insert("versenotes");
    }
    else {
      Config.dbData.addValue("t_updated", System.currentTimeMillis());
      Config.dbData.update(item.id, "versenotes");
    }
    if(tab != null) 
      tab.refresh();
  }
}
