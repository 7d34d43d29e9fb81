/*
 * Builds and shows a dialog that saves a bookmark for a passage of a module, optionally linked to
 * bookmark groups. The constructor creates the alert dialog, loads the group menu from
 * bookmarks_groups, sets up the passage selector and the views, shows the dialog and then starts a
 * background task that fills the text preview. Choosing another passage reruns that task, and
 * picking a group from the menu adds a removable row to the group stack and to selectedGroups.
 * Saving writes one bookmarks row and then one bookmarks_2_groups row per selected group, linked
 * by the id the first insert returns.
 */
package bible.lexicon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.modules.Book;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class BookmarksAddDialog {

	protected Context context;
	protected LayoutInflater inflater;
	private final bible.lexicon.modules.Module module;
	private final View content;
	private final AlertDialog dialog;
	private EditText etPassage;
	private Button btSelectPassage;
	private ViewGroup vGroups;
	private EditText etGroupName;
	private Button btSelectGroup;
	private ImageView btNewGroup;
	private EditText etGroupsBg;
	private TextView tvText;
	private View vProgress;
	private PassageSelector psPassage;
	private Book.BookPassage passage;
	private final ArrayList<Group> selectedGroups;
	private ContextMenu menuGroups;
	private TextTask task;
	private final int fontSizeOffset;


	public BookmarksAddDialog(Context context, bible.lexicon.modules.Module module, Book.BookPassage passage)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.content = inflater.inflate(R.layout.bookmarks_add, null);
		this.passage = passage;
		this.module = module;
		// Computed once and applied to the text size of both selector buttons.
		fontSizeOffset = Utils.getFontsizeOffset(this);
		selectedGroups = new ArrayList<>();

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
		// Save writes the bookmark and its group links first, then dismisses the dialog.
		builder.setPositiveButton(this.context.getString(R.string.dialogBoxesSave), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				save();
				hide();
			}
		});
		builder.setNegativeButton(this.context.getString(R.string.dialogBoxesClose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				hide();
			}
		});
		builder.setTitle(this.context.getString(R.string.bookmarksAddTitle));
		builder.setView(content);

		dialog = builder.create();

		// Order matters: iniGroups and iniPassageSelector create menuGroups and psPassage before
		// iniLayout registers click handlers that use them. iniLayout must also run before
		// iniText, because the task's onPreExecute uses vProgress, which iniLayout assigns.
		iniGroups();
		iniPassageSelector();
		iniLayout();

		show();
		iniText();
	}

	private void iniLayout()
	{
		etPassage = (EditText) content.findViewById(R.id.idBookmarksAddPassage);
		btSelectPassage = (Button) content.findViewById(R.id.idBookmarksAddPassageSelector);

		etPassage.setText(passage.getPassageTitle());
		Utils.setTextSizeWithOffset(btSelectPassage, 12, fontSizeOffset);
		btSelectPassage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				psPassage.show();
			}
		});

		etGroupsBg = (EditText) content.findViewById(R.id.idBookmarksAddGroupsStackBg);
		vGroups = (ViewGroup) content.findViewById(R.id.idBookmarksAddGroupsStack);
		btSelectGroup = (Button) content.findViewById(R.id.idBookmarksAddGroupsSelect);
		btNewGroup = (ImageView) content.findViewById(R.id.idBookmarksAddGroupsNew);

		Utils.setTextSizeWithOffset(btSelectGroup, 12, fontSizeOffset);
		btSelectGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuGroups.show();
			}
		});

		// Opens a second, smaller dialog. Its save handler inserts a group row with the typed
		// title and rebuilds the menu through iniGroups, so the new group can be picked at once.
		// etGroupName is reassigned on every open, so the handler reads the field of the dialog
		// most recently inflated.
		btNewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
				builder.setPositiveButton(context.getString(R.string.dialogBoxesSave), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Config.dbData.addValue("title", etGroupName.getText().toString());
						Config.dbData.insert("bookmarks_groups");
						dialog.dismiss();

						iniGroups();
					}
				});
				builder.setNegativeButton(context.getString(R.string.dialogBoxesClose), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				View v = inflater.inflate(R.layout.bookmarks_add_group_new, null);
				etGroupName = (EditText) v.findViewById(R.id.idBookmarksAddGroupNewTitle);

				builder.setView(v);

				AlertDialog addDialog = builder.create();
				addDialog.show();
			}
		});

		tvText = (TextView) content.findViewById(R.id.idBookmarksAddText);
		vProgress = content.findViewById(R.id.idBookmarksAddTextProgress);

		// Stays hidden until a TextTask's onPreExecute shows it.
		vProgress.setVisibility(View.GONE);
		if (module.hFont!=null) tvText.setTypeface(module.hFont);
		tvText.setTextColor(Utils.getTextColorOfMode());

		if (module.isGreek || module.isArabic || module.isHebrew) { }
	}

	protected void iniPassageSelector()
	{
		psPassage = new PassageSelector(context, module, true);
		psPassage.setPassage(this.passage);
		// A submitted passage replaces the dialog's passage and the title field, and the preview
		// text is reloaded.
		psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
			@Override
			public void onClick(String passageTitle, Book.BookPassage bookPassage) {
				passage = bookPassage;
				etPassage.setText(passageTitle);
				iniText();
			}
		});
	}

	private void iniText()
	{
		// Cancelling with AsyncTask means the older task's onPostExecute is not run, so a slow
		// earlier load cannot overwrite the preview for the newly chosen passage.
		if (task!=null) task.cancel(true);
		task = new TextTask();
		// The passage is handed to the task when it starts, so later changes to the dialog's field
		// do not affect a load already running.
		task.passage = passage;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void iniGroups()
	{
		// Rebuilds the menu from scratch, both at construction and after a new group is created.
		// Each item carries the group id as its parameter, which the handlers below cast back to
		// Integer.
		menuGroups = new ContextMenu(MainActivity.hThis, false, true);

		// The ordering is set on the shared Config.dbData right before the query so groups are
		// listed alphabetically by title.
		Config.dbData.addOrderBy("title", "ASC");

		Cursor c = Config.dbData.getItems("bookmarks_groups");

		if (c!=null) do {

			menuGroups.add(DBHandler.getInt(c, "id", 0), DBHandler.getString(c, "title", ""),
					DBHandler.getInt(c, "id", 0));

		} while (c.moveToNext());

		menuGroups.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
			@Override
			public void onClick(ContextMenu source, int tag, ContextMenu.ContextMenuData item, Object parameters) {
				addGroup((Integer) parameters);
			}
		});

		// Removing a group from the menu deletes it from the database, not just from this dialog.
		menuGroups.setOnRemovedListener(new ContextMenu.OnRemovedListener() {
			@Override
			public void onRemoved(ContextMenu source, int tag, ContextMenu.ContextMenuData item, Object parameters) {
				removeGroup((Integer) parameters);
			}
		});
	}

	/**
	 * Values collected with addValue are written by the following insert. The passage title and
	 * positions come from psPassage rather than the passage field. Choosing the same group twice
	 * leaves it twice in selectedGroups, so two link rows are written for it.
	 */
	private void save()
	{
		Config.dbData.addValue("passage", psPassage.getPassageTitle());
		Config.dbData.addValue("from", psPassage.getFromPosition());
		Config.dbData.addValue("to", psPassage.getToPosition());
		Config.dbData.addValue("module", module.identifier);
		Config.dbData.addValue("t_created", System.currentTimeMillis());

		int id = Config.dbData.insert("bookmarks");

		// With no group selected, only the bookmarks row is written.
		if (selectedGroups.size()>0) {
			for (int i = 0; i < selectedGroups.size(); i++) {
				Config.dbData.addValue("id_bookmarks", id);
				Config.dbData.addValue("id_groups", selectedGroups.get(i).id);
				Config.dbData.insert("bookmarks_2_groups");
			}
		}

	}

	/**
	 * Pairs a group id with its row view so the remove button can drop both the view and the list
	 * entry.
	 */
	private class Group
	{
		int id;
		View v;
	}

	/**
	 * Looks the group up by id for its title. If no cursor comes back, nothing is added.
	 */
	private void addGroup(int groupId)
	{
		etGroupsBg.setText(" ");

		Cursor c = Config.dbData.getItemById(groupId, "bookmarks_groups");

		if (c!=null) {
			Group g = new Group();

			g.id = groupId;
			g.v = inflater.inflate(R.layout.bookmarks_add_group, null);

			TextView tv = (TextView) g.v.findViewById(R.id.idBookmarksAddGroupTitle);
			tv.setText(DBHandler.getString(c, "title", ""));

			ImageView btRemove = (ImageView) g.v.findViewById(R.id.idBookmarksAddGroupDelete);

			// The tag holds this Group instance, and since Group does not override equals,
			// selectedGroups.remove removes exactly this entry.
			btRemove.setTag(g);
			btRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Group g = (Group) view.getTag();
					vGroups.removeView(g.v);

					selectedGroups.remove(g);
				}
			});

			selectedGroups.add(g);
			vGroups.addView(g.v);
		}

	}

	/**
	 * Deletes the group row and every link of any bookmark to it. Rows already shown in the group
	 * stack and entries in selectedGroups are left untouched.
	 */
	private void removeGroup(int groupId)
	{
		Config.dbData.removeById(groupId, "bookmarks_groups");
		Config.dbData.removeByCondition("id_groups = " + groupId, "bookmarks_2_groups");
	}

	/**
	 * Loads the passage content off the UI thread, while onPreExecute and onPostExecute run on the
	 * UI thread to show the progress view and then fill tvText.
	 */
	public class TextTask extends AsyncTask<String, String, String>
	{
		public Book.BookPassage passage;
		private Book.BookPassageContent content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			vProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... strings) {

			// The range is read from the passage copied in at start, from its from and to
			// positions.
			this.content = Book.getPassageContent(module, passage.getFrom(), passage.getTo());

			return null;
		}

		@Override
		protected void onPostExecute(String value) {
			tvText.setText(this.content.content);
			vProgress.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title)
	{
		dialog.setTitle(title);
	}

	public void show()
	{
		dialog.show();
	}

	public void hide()
	{
		dialog.dismiss();
	}
}
