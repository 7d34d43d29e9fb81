/*
 * Runs a search dialog in which the user types a phrase, picks a module and optionally a passage,
 * and then opens a result tab. The constructor restores the last phrase, module and passage from
 * config, builds the themed dialog, binds the views, sets up the passage selector before the rest
 * of the layout, and shows the dialog. Picking a module saves it and retargets the passage
 * selector. Pressing Search saves the phrase and passage, checks the inputs and adds a concordance
 * or lexicon tab to the main tabs.
 */
package bible.lexicon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

/**
 * Search dialog box
 */
public class Search
{
	/**
	 * The setting keys
	 */
	private final String SETT_LAST_PHRASE = "settSearchLastPhrase";
	private final String SETT_SELECTED_MODULE = "settSearchSelectedModule";
	private final String SETT_LAST_PASSAGE = "settSearchLastPassage";

	/**
	 * View of this Search class
	 */
	private final View content;

	/**
	 * The parent context
	 */
	protected Context context;

	/**
	 * Offset added to the base size 14 used for the dialog's texts.
	 */
	protected int fontSizeOffset;

	/**
	 * The inflater
	 */
	protected LayoutInflater inflater;

	/**
	 * The views
	 */
	private EditText etPhrase;
	private ImageView ivModuleIcon;
	private View btModuleSelector;
	private TextView tvModuleTitle;
	private ImageView ivPassageIcon;
	private View btPassageSelector;
	private TextView tvPassageTitle;

	/**
	 * The modules menu
	 */
	private ModulesMenu menu;

	private PassageSelector psPassage;

	/**
	 * The current module
	 */
	private bible.lexicon.modules.Module module;

	/**
	 * The phrase
	 */
	private String phrase;

	/**
	 * Created once in the constructor; show and hide do nothing while the activity is finishing.
	 */
	private final AlertDialog dialog;

	public Config config;

	public Search(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// load inflator with layout
		content = inflater.inflate(R.layout.search, null);

		config = MainActivity.hThis.config;
		// If no module matches the stored identifier, module stays null: the label shows the
		// generic text and search refuses to run until a module is picked.
		module = MainActivity.hThis.modules.getItemByIdentifier(config.getSetting(SETT_SELECTED_MODULE, ""));
		phrase = config.getSetting(SETT_LAST_PHRASE, "");

		fontSizeOffset = Utils.getFontsizeOffset(this);

		// create dialog box and its properties
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Config.isNightMode ? R.style.DialogBoxesCustomDark : R.style.DialogBoxesCustom));
		builder.setTitle(this.context.getString(R.string.searchDialogTitle));
		builder.setNegativeButton(this.context.getString(R.string.dialogBoxesClose), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				hide();
			}
		});
		// Standard AlertDialog buttons dismiss the dialog after onClick, so it also closes when
		// search only shows a validation toast.
		builder.setPositiveButton(this.context.getString(R.string.searchDialogSearch), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				search();
			}
		});

		// Views are bound first, since iniPassageSelector writes to tvPassageTitle and iniLayout
		// styles every bound view.
		bindLayout();
		iniPassageSelector();
		iniLayout();

		// add content of this Search class, and finally create the dialog
		builder.setView(content);
		dialog = builder.create();

		// display dialog
		show();
	}

	private void bindLayout()
	{
		etPhrase = (EditText)content.findViewById(R.id.idSearchPhrase);
		ivModuleIcon = (ImageView)content.findViewById(R.id.idSearchBooksIcon);
		btModuleSelector = content.findViewById(R.id.idSearchBooks);
		tvModuleTitle = (TextView)content.findViewById(R.id.idSearchBooksTitle);

		ivPassageIcon = (ImageView)content.findViewById(R.id.idSearchPassageIcon);
		btPassageSelector = content.findViewById(R.id.idSearchPassage);
		tvPassageTitle = (TextView)content.findViewById(R.id.idSearchPassageTitle);
	}

	private void iniLayout()
	{
		Utils.setTextSizeWithOffset(etPhrase, 14, fontSizeOffset);
		etPhrase.setTextColor(Utils.getTextColorOfMode());
		etPhrase.setText(phrase);

		ivModuleIcon.setImageBitmap(bible.lexicon.modules.Module.getModuleIcon(R.drawable.ic_action_library));

		Utils.setTextSizeWithOffset(tvModuleTitle, 14, fontSizeOffset);
		if(module != null)
			tvModuleTitle.setText(module.titleShort);
		else
			tvModuleTitle.setText(context.getResources().getString(R.string.searchModule));

		btModuleSelector.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showModulesList();
			}
		});

		ivPassageIcon.setImageBitmap(bible.lexicon.modules.Module.getModuleIcon(R.drawable.ic_action_passagetranslation));

		Utils.setTextSizeWithOffset(tvPassageTitle, 14, fontSizeOffset);
		btPassageSelector.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				psPassage.show();
			}
		});
	}

	private void iniPassageSelector()
	{
		// A missing setting leaves passage null, so the selector keeps its default and the passage
		// label keeps the layout's text.
		String sPassage = config.getSetting(SETT_LAST_PASSAGE, null);
		Book.BookPassage passage = null;

		// if the latest searched passage is known to set it as default
		if(sPassage != null)
			passage = new Book.BookPassage().iniFromPassage(sPassage, module);

		psPassage = new PassageSelector(context, module);

		if(passage != null)
			psPassage.setPassage(passage);

		psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener()
		{
			@Override
			public void onClick(String passagePattern, Book.BookPassage bookPassage)
			{
				if(bookPassage != null)
					tvPassageTitle.setText(bookPassage.getPassageTitleShort());
			}
		});

		if(passage != null)
		{
			// if is an short title
			if(passage.isTitle())
				tvPassageTitle.setText(passage.getPassageTitleShort());

				// if is not a title
			else
				tvPassageTitle.setText(context.getResources().getString(R.string.searchPassage));
		}
	}

	private void showModulesList()
	{
		// The menu is built on first use and then reused for later clicks.
		if(menu == null)
		{
			menu = new ModulesMenu(context, false, true, false);
			menu.setTitle(context.getString(R.string.searchSelectModuleTitle));
			menu.setOnItemsLoadingListener(new ModulesMenu.OnItemsLoadingListener()
			{
				@Override
				public void onLoadData(ModulesMenu menu)
				{
					ArrayList<bible.lexicon.modules.Module> modules = MainActivity.hThis.modules.getItems();
					for(int i = 0; i < modules.size(); i++)
					{
						bible.lexicon.modules.Module m = modules.get(i);
						boolean isSelected = false;

						// The current module decides the selection; the stored identifier is
						// compared only when no module is set, and every module is added either
						// way.
						if(module != null)
							isSelected = module.identifier.equals(m.identifier);
						else
							isSelected = config.getSetting(SETT_SELECTED_MODULE, "").equals(m.identifier);

						menu.add(m);
						if(isSelected)
							menu.setSelectedModule(m);
					}
				}
			});

			menu.setOnItemClickListener(new ModulesMenu.OnItemClickListener()
			{
				@Override
				public void onClick(ModulesMenu modulesMenu, ModulesMenu.ContextMenuData data, bible.lexicon.modules.Module currentModule, Object
						clickedData)
				{
					// The pick is applied to the passage selector and saved to config immediately,
					// before any search runs.
					module = currentModule;

					psPassage.setModule(module);
					tvModuleTitle.setText(currentModule.titleShort);
					config.setSetting(SETT_SELECTED_MODULE, currentModule.identifier);
				}
			});
		}

		menu.show();
	}

	/**
	 * Runs the search
	 */
	private void search()
	{
		// The phrase and passage are saved before validation, so a rejected search still restores
		// them the next time the dialog opens.
		phrase = etPhrase.getText().toString();

		config.setSetting(SETT_LAST_PHRASE, phrase);
		config.setSetting(SETT_LAST_PASSAGE, psPassage.getPassage().getStoreString(true));

		if(phrase.length() == 0)
		{
			Toast.makeText(context, context.getString(R.string.searchRequiredPhrase), Toast.LENGTH_SHORT).show();
		}
		else if(module == null)
		{
			Toast.makeText(context, context.getString(R.string.searchRequiredModule), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// NotesTab remains the tab for module types other than Bible, concordance and lexicon,
			// and it is added like the others.
			NDLWindow tab = new NotesTab(MainActivity.hThis);

			switch(module.typeId)
			{
			case Config.MODULE_TYPE_BIBLE:
			case Config.MODULE_TYPE_CONCORDANCE:
				tab = new ConcordanceTab(context, new Bible(module), phrase, psPassage.getPassage(), true);
				break;

			case Config.MODULE_TYPE_LEXICON:
				tab = new LexiconTab(context, new Lexicon(module), phrase);
				break;

			default:
				break;
			}

			// add the search tab
			MainActivity.hThis.tabs.add(module.identifier, config.getSetting("settModulesShowShortTitles", true) ? module.titleShort :
					this.module.title, tab);

			hide();
		}
	}

	public void setTitle(String title)
	{
		if(dialog != null)
			dialog.setTitle(title);
	}

	/**
	 * Show the dialog box if the app is not finishing yet
	 */
	public void show()
	{
		if(dialog != null && !MainActivity.hThis.isFinishing())
			dialog.show();
	}

	/**
	 * Hide the dialog box
	 */
	public void hide()
	{
		if(dialog != null && !MainActivity.hThis.isFinishing())
			dialog.dismiss();
	}
}
