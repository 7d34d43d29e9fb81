/*
 * Builds pop-up context menus for a selected word and turns the chosen entry into a new tab or a
 * dialog. The seven-flag show picks its entries from the word's fields, the caller's flags and the
 * flags of the current module, while each show* variant offers one lexicon search and one
 * concordance search for a single field. A lexicon or concordance choice opens a second menu,
 * built by menuForModule, that lists lexicon or Bible modules; the module picked there opens a
 * LexiconTab or ConcordanceTab with the search text. The module, the concordance passage, the
 * custom options and the custom listener are instance state read when menus are built and again
 * when entries are clicked, so they should be set before a menu is shown.
 */
package bible.lexicon.modules;

import android.graphics.drawable.Drawable;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.ui.BibleAloneTab;
import bible.lexicon.ui.ConcordanceTab;
import bible.lexicon.ui.LexiconTab;
import bible.lexicon.ui.ModulesMenu;
import bible.lexicon.ui.PassageTranslationTab;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.DialogBoxes;
import bible.lexicon.utils.Utils;

import java.util.ArrayList;

public class WordOptions
{
	//ids
	private final int OPTION_LEXICON_STRONG = 1;
	/**
	 * Lexicon ids are 1 to 5, concordance ids are 11 to 15, and the other actions use 20, 30, 40
	 * and 50. The click switch in show sends any other id to the custom listener, so custom option
	 * ids must avoid all of these values or they will run a built-in action instead.
	 */
	private final int OPTION_LEXICON_TRANSLITERATION = 2;
	private final int OPTION_LEXICON_TRANSLITERATIONBASE = 5;
	private final int OPTION_LEXICON_WORDBASE = 3;
	private final int OPTION_LEXICON_WORD = 4;
	private final int OPTION_CONCORDANCE_STRONG = 11;
	private final int OPTION_CONCORDANCE_TRANSLITERATION = 12;
	private final int OPTION_CONCORDANCE_WORDBASE = 13;
	private final int OPTION_CONCORDANCE_WORD = 14;
	private final int OPTION_CONCORDANCE_TRANSLITERATIONBASE = 15;
	private final int OPTION_MORPHOLOGY = 20;
	private final int OPTION_INFO = 30;
	private final int OPTION_PASSAGETRANSLATOR = 40;
	private final int OPTION_BIBLEREADER = 50;

	/**
	 * Module whose flags decide which entries show offers and whose language filters the module
	 * lists. It is null after the no-argument constructor, so setModule must run before any show
	 * call dereferences it.
	 */
	private Module module;
	/**
	 * Caller-owned object kept only so that getValue can return it unchanged.
	 */
	private Object value = null;
	/**
	 * Passage handed to every ConcordanceTab; it is null until setPassage runs, and it is read
	 * when a module is picked, not when the menu is built.
	 */
	private Book.BookPassage passage = null;
	private OnCustomOptionListener onCustomOptionListener;
	/**
	 * Extra entries in insertion order, placed only into menus built by the seven-flag show.
	 * Nothing removes them, so every addCustomOption call adds one more entry to every later menu.
	 */
	private final ArrayList<WordInfoCustomOptionData> customOptions = new ArrayList<WordInfoCustomOptionData>();

	/**
	 * Leaves module null; call setModule before showing any menu.
	 */
	public WordOptions()
	{
	}

	public WordOptions(final Module module)
	{
		this.module = module;
	}

	//Public
	public void show(final Word word)
	{
		// Default menu: the Strong and word-form searches plus the info entry, with
		// transliteration, word base, morphology, passage translator and Bible reader turned off.
		// Custom options are still included.
		show(word, false, false, false, false, false, true);
	}

	public void show(final Word word, final boolean showTransliteration, final boolean showWordbase, final boolean showMorphology, final boolean showBiblereader, final boolean showInfo)
	{
		// the morphology flag also controls the passage translator option
		show(word, showTransliteration, showWordbase, showMorphology, showMorphology, showBiblereader, showInfo);
	}

	/**
	 * Entries are added in this order: top custom options, Strong, word forms, word base,
	 * transliteration, morphology, info, passage translator, Bible reader, then bottom custom
	 * options.
	 */
	public void show(final Word word, final boolean showTransliteration, final boolean showWordbase, final boolean showMorphology, final boolean showPassage, final boolean showBiblereader, final boolean showInfo)
	{
		// clearInterpunction changes the passed word itself, and it runs before any field is read
		// for the title or the labels.
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);

		// dictionary words are looked up by their source form
		String selWord = word.word;
		String selWordAccented = word.wordAccented;
		// When the word belongs to a lexicon module, the from and fromAccented fields stand in for
		// word and wordAccented in the title and labels. The click handlers repeat the same choice
		// when they build the search text.
		if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
		{
			selWord = word.from;
			selWordAccented = word.fromAccented;
		}

		menu.setTitle(selWord);
		// The word is stored on the menu and read back in the click listener, so each handler
		// receives this same instance after its punctuation has been cleared.
		menu.setSelectedObject(word);

		//custom insert
		for (int i = 0; i < customOptions.size(); i++)
		{
			WordInfoCustomOptionData op = customOptions.get(i);
			if (op.top)
				menu.add(op.id, op.title, op.icon);
		}

		//top
		//strong
		if (module.hasStrongs && word.strong != 0)
		{
			menu.add(OPTION_LEXICON_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconStrong).replace("{word}", word.getStrong()));
			menu.add(OPTION_CONCORDANCE_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceStrong).replace("{word}", word.getStrong()));
		}
		//word
		if (module.isNA27)
			selWordAccented = selWord;

		// The plain-form pair is added whatever the flags are.
		menu.add(OPTION_LEXICON_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconForm).replace("{word}", selWord));
		menu.add(OPTION_CONCORDANCE_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceForm).replace("{word}", selWord));
		// A different accented form adds a second labelled pair. For example, a plain form and a
		// differing accented form give four word entries, while equal forms give two.
		if (!selWord.equals(selWordAccented))
		{
			menu.add(OPTION_LEXICON_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconForm).replace("{word}", selWordAccented));
			menu.add(OPTION_CONCORDANCE_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceForm).replace("{word}", selWordAccented));
		}

		//bottom
		//wordbase
		if (showWordbase)
		{
			// Word base entries need a non-null, non-empty wordbase. The lexicon search is offered
			// only for Greek or Hebrew modules, while the concordance search is offered for any
			// module.
			if (word.wordbase != null && word.wordbase.length() > 0)
			{
				if (module.isGreek || module.isHebrew)
					menu.add(OPTION_LEXICON_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconWordbase).replace("{word}", word.wordbase));
				menu.add(OPTION_CONCORDANCE_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceWordbase).replace("{word}", word.wordbase));
			}
		}
		//transliteration
		if (showTransliteration)
		{
			// Transliteration follows the same rule as the word base: it must be non-empty, and
			// the lexicon search is offered only for Greek or Hebrew modules.
			if (word.transliteration != null && word.transliteration.length() > 0)
			{
				if (module.isGreek || module.isHebrew)
					menu.add(OPTION_LEXICON_TRANSLITERATION, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconTransliteration).replace("{word}", word.transliteration));
				menu.add(OPTION_CONCORDANCE_TRANSLITERATION, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceTransliteration).replace("{word}", word.transliteration));
			}
		}

		//morphology and info
		if (module.hasMorphology && showMorphology)
			if (word.morphology != null && word.morphology.length() > 0)
				menu.add(OPTION_MORPHOLOGY, MainActivity.hThis.getString(R.string.wordinfoDisplayMorphology));

		if (showInfo)
			menu.add(OPTION_INFO, MainActivity.hThis.getString(R.string.wordinfoDisplayInfo));

		// The passage translator is offered only for modules that are not translations, only when
		// the caller asks for it, and only when the word has a passage title, which also fills the
		// label.
		if (!module.isTranslation && showPassage)
			if (word.getPassageTitle() != null)
				menu.add(OPTION_PASSAGETRANSLATOR, MainActivity.hThis.getString(R.string.wordinfoDisplayPassageTranslator).replace("{word}", word.getPassageTitle()));

		// Like the passage translator, it is skipped when the word has no passage title.
		if (showBiblereader && word.getPassageTitle() != null)
			menu.add(OPTION_BIBLEREADER, MainActivity.hThis.getString(R.string.wordinfoDisplayInBibleReader).replace("{word}", word.getPassageTitle()));

		//custom
		for (int i = 0; i < customOptions.size(); i++)
		{
			WordInfoCustomOptionData op = customOptions.get(i);
			if (!op.top)
				menu.add(op.id, op.title, op.icon);
		}

		// One listener serves the built-in and the custom entries. Known ids go to the private
		// handlers; any other id reaches onCustomOptionListener with the selected word, and if no
		// listener is set such a click does nothing.
		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				// Cast back from the object given to setSelectedObject; it shadows the outer
				// parameter but is the same word instance.
				Word word = (Word)menu.getSelectedObject();

				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_STRONG:
						onOptionLexiconStrong(word);
						break;
					case OPTION_LEXICON_TRANSLITERATION:
						onOptionLexiconTransliteration(word);
						break;
					case OPTION_LEXICON_WORDBASE:
						onOptionLexiconWordbase(word);
						break;
					case OPTION_LEXICON_WORD:
						onOptionLexiconWord(word);
						break;
					//concordance
					case OPTION_CONCORDANCE_STRONG:
						onOptionConcordanceStrong(word);
						break;
					case OPTION_CONCORDANCE_TRANSLITERATION:
						onOptionConcordanceTransliteration(word);
						break;
					case OPTION_CONCORDANCE_WORDBASE:
						onOptionConcordanceWordbase(word);
						break;
					case OPTION_CONCORDANCE_WORD:
						onOptionConcordanceWord(word);
						break;
					//rest
					case OPTION_MORPHOLOGY:
						onMorphologyClick(word);
						break;
					case OPTION_INFO:
						onInfoClick(word);
						break;
					case OPTION_PASSAGETRANSLATOR:
						onTranslationClick(word);
						break;
					case OPTION_BIBLEREADER:
						onBiblereaderClick(word);
						break;
					default: if (onCustomOptionListener != null) onCustomOptionListener.onOptionSelect(id, word); break;
				}
			}
		});
		menu.show();
	}

	/**
	 * Menu for the accented form alone. Here the word base ids serve only as item keys: they lead
	 * to the accented-word handlers, and no custom options are added.
	 */
	public void showWordAccented(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.wordAccented);
		menu.setSelectedObject(word);
		menu.add(OPTION_LEXICON_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.wordAccented));
		menu.add(OPTION_CONCORDANCE_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.wordAccented));

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_WORDBASE:
						onOptionLexiconWordAccented((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_WORDBASE:
						onOptionConcordanceWordAccented((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * Same as showWordAccented but for the plain form. Its entries call the handlers that show's
	 * word-form entries use, which switch to from/fromAccented for words from lexicon modules.
	 */
	public void showWord(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.word);
		menu.setSelectedObject(word);
		menu.add(OPTION_LEXICON_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.word));
		menu.add(OPTION_CONCORDANCE_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.word));

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_WORDBASE:
						onOptionLexiconWord((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_WORDBASE:
						onOptionConcordanceWord((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * The title is the accented form, or fromAccented for a lexicon-module word, while both
	 * entries search by Strong number. Unlike show, this method does not check hasStrongs or
	 * whether the number is non-zero.
	 */
	public void showStrong(Word word)
	{
		word.clearInterpunction();

		String selWord = word.word;
		String selWordAccented = word.wordAccented;
		if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
		{
			selWord = word.from;
			selWordAccented = word.fromAccented;

		}

		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(selWordAccented);
		menu.setSelectedObject(word);
		menu.add(OPTION_LEXICON_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.getStrong()));
		menu.add(OPTION_CONCORDANCE_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.getStrong()));

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_STRONG:
						onOptionLexiconStrong((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_STRONG:
						onOptionConcordanceStrong((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * The caller must pass a word with a non-null transliteration, because String.replace throws
	 * NullPointerException on a null replacement.
	 */
	public void showTransliteration(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.transliteration);
		menu.setSelectedObject(word);
		menu.add(OPTION_LEXICON_TRANSLITERATION, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.transliteration));
		menu.add(OPTION_CONCORDANCE_TRANSLITERATION, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.transliteration));

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_TRANSLITERATION:
						onOptionLexiconTransliteration((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_TRANSLITERATION:
						onOptionConcordanceTransliteration((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * When wordbase is null the menu is still shown, but it has no entries.
	 */
	public void showWordbase(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.wordbase);
		menu.setSelectedObject(word);
		if (word.wordbase != null)
		{
			menu.add(OPTION_LEXICON_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.wordbase));
			menu.add(OPTION_CONCORDANCE_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.wordbase));
		}

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_WORDBASE:
						onOptionLexiconWordbase((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_WORDBASE:
						onOptionConcordanceWordbase((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * Unlike showWordbase there is no null guard, so wordbaseAccented must be set, because
	 * String.replace rejects a null replacement.
	 */
	public void showWordbaseAccented(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.wordbaseAccented);
		menu.setSelectedObject(word);
		menu.add(OPTION_LEXICON_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.wordbaseAccented));
		menu.add(OPTION_CONCORDANCE_WORDBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.wordbaseAccented));

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_WORDBASE:
						onOptionLexiconWordbaseAccented((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_WORDBASE:
						onOptionConcordanceWordbaseAccented((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * Uses its own ids, 5 and 15, so both the label and the search take transliterationBase; with
	 * a null value the menu has no entries.
	 */
	public void showTransliterationBase(Word word)
	{
		word.clearInterpunction();
		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(word.transliterationBase);
		menu.setSelectedObject(word);
		if (word.transliterationBase != null)
		{
			menu.add(OPTION_LEXICON_TRANSLITERATIONBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.transliterationBase));
			menu.add(OPTION_CONCORDANCE_TRANSLITERATIONBASE, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.transliterationBase));
		}

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_TRANSLITERATIONBASE:
						onOptionLexiconTransliterationBase((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_TRANSLITERATIONBASE:
						onOptionConcordanceTransliterationBase((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	/**
	 * Wraps a bare string in a new Word bound to the current module and offers either Strong or
	 * word-form searches. Custom options and the other actions are not included.
	 */
	public void showForString(String str)
	{
		Word word = new Word();
		// "3056" sets strong to 3056 and gives the Strong entries, while "logos" sets from and
		// gives the word-form entries. A numeric "0" leaves strong at 0 and so also falls to the
		// word-form branch.
		if (Utils.isNumeric(str))
			word.strong = Integer.parseInt(str);
		else
			word.from = str;
		// The handlers test word.module.typeId, so the word has to carry a module before any entry
		// is clicked.
		word.module = module;

		ContextMenu menu = new ContextMenu(MainActivity.hThis);
		menu.setTitle(str);
		menu.setSelectedObject(word);
		if (word.strong != 0)
		{
			menu.add(OPTION_LEXICON_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInLexicon).replace("{word}", word.getStrong()));
			menu.add(OPTION_CONCORDANCE_STRONG, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordance).replace("{word}", word.getStrong()));
		}
		else
		{
			menu.add(OPTION_LEXICON_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInLexiconForm).replace("{word}", str));
			menu.add(OPTION_CONCORDANCE_WORD, MainActivity.hThis.getString(R.string.wordinfoSearchInConcordanceForm).replace("{word}", str));
		}

		menu.setOnItemClickListener(new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ContextMenu menu, int id, ContextMenu.ContextMenuData item, Object obj)
			{
				switch (id)
				{
					//lexicon
					case OPTION_LEXICON_STRONG:
						onOptionLexiconStrong((Word)menu.getSelectedObject());
						break;
					case OPTION_LEXICON_WORD:
						onOptionLexiconWord((Word)menu.getSelectedObject());
						break;
					//concordance
					case OPTION_CONCORDANCE_STRONG:
						onOptionConcordanceStrong((Word)menu.getSelectedObject());
						break;
					case OPTION_CONCORDANCE_WORD:
						onOptionConcordanceWord((Word)menu.getSelectedObject());
						break;
				}
			}
		});
		menu.show();
	}

	//Lexicon
	private void onOptionLexiconStrong(Word word)
	{
		// For KJV modules every lexicon module is offered; for other modules only lexicons in
		// their language are offered. The list comes from the module field as it stands when this
		// handler runs.
		ArrayList<Module> modules = (module.isKJV) ? MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON) : MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language);
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), modules, new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				// The module parameter is the one picked in the module menu and shadows the field;
				// obj is the word passed to menuForModule.
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;
				// The Strong number becomes the search string by concatenation, so 3056 is
				// searched as "3056".
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, "" + word.strong));
			}
		}, word);
	}

	private void onOptionLexiconTransliteration(Word word)
	{
		// Unlike the Strong search, transliteration searches always filter lexicons by the current
		// module's language, KJV included.
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, word.transliteration));
			}
		}, word);
	}

	private void onOptionLexiconTransliterationBase(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, word.transliterationBase));
			}
		}, word);
	}

	private void onOptionLexiconWordbase(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, word.wordbase));
			}
		}, word);
	}

	private void onOptionLexiconWordbaseAccented(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, word.wordbaseAccented));
			}
		}, word);
	}

	private void onOptionLexiconWord(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;

				String selWord = word.word;
				String selWordAccented = word.wordAccented;
				if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
				{
					selWord = word.from;
					selWordAccented = word.fromAccented;

				}

				// The plain form is preferred; when it is the empty string, the accented form is
				// searched instead.
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, (selWord.equals("")) ? selWordAccented : selWord));
			}
		}, word);
	}

	private void onOptionLexiconWordAccented(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectLexiconTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_LEXICON, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Lexicon dict = new Lexicon(module);
				Word word = (Word)obj;

				String selWordAccented = word.wordAccented;
				if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
					selWordAccented = word.fromAccented;

				// Searches only the accented form, taking fromAccented for lexicon-module words.
				MainActivity.hThis.tabs.add(dict.module.titleShort, dict.module.getThumbBitmap(), new LexiconTab(MainActivity.hThis, dict, selWordAccented));
			}
		}, word);
	}

	//Concordance
	private void onOptionConcordanceStrong(Word word)
	{
		// Concordance searches list Bible modules in the current module's language; unlike the
		// lexicon Strong search, KJV gets no exception here.
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;
				// The Strong number is passed as text along with the passage field as it stands at
				// click time.
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, "" + word.strong, passage));
			}
		}, word);
	}

	private void onOptionConcordanceTransliteration(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, word.transliteration, passage));
			}
		}, word);
	}

	private void onOptionConcordanceTransliterationBase(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, word.transliterationBase, passage));
			}
		}, word);
	}

	private void onOptionConcordanceWordbase(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, word.wordbase, passage));
			}
		}, word);
	}

	private void onOptionConcordanceWordbaseAccented(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, word.wordbaseAccented, passage));
			}
		}, word);
	}

	private void onOptionConcordanceWordAccented(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;

				String selWordAccented = word.wordAccented;
				if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
					selWordAccented = word.fromAccented;

				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, selWordAccented, passage));
			}
		}, word);
	}

	private void onOptionConcordanceWord(Word word)
	{
		menuForModule(MainActivity.hThis.getString(R.string.wordinfoSelectConcordanceTitle), MainActivity.hThis.modules.getItemsByType(Config.MODULE_TYPE_BIBLE, module.language), new ModulesMenu.OnItemClickListener()
		{
			@Override
			public void onClick(ModulesMenu menu, ModulesMenu.ContextMenuData item, Module module, Object obj)
			{
				Bible bible = new Bible(module);
				Word word = (Word)obj;

				String selWord = word.word;
				String selWordAccented = word.wordAccented;
				if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
				{
					selWord = word.from;
					selWordAccented = word.fromAccented;

				}

				// Same fallback as the lexicon word search: an empty plain form is replaced by the
				// accented form.
				MainActivity.hThis.tabs.add(bible.module.titleShort, bible.module.getThumbBitmap(), new ConcordanceTab(MainActivity.hThis, bible, (selWord.equals("")) ? selWordAccented : selWord, passage));
			}
		}, word);
	}

	/**
	 * Modules are not added to the menu at once. They are added in onLoadData when ModulesMenu
	 * asks for its items, each paired with the word, which then comes back as obj in the click
	 * listener. An empty module list gives a menu with no choices.
	 */
	private void menuForModule(String title, ArrayList<Module> modules, ModulesMenu.OnItemClickListener listener, Word word)
	{
		ModulesMenu menu = new ModulesMenu(MainActivity.hThis);
		// The modules and the word go through the constructor because the anonymous subclass reads
		// them back as this.modules and this.item.
		menu.setOnItemsLoadingListener(new ModulesMenuOnItemsLoadingListener(modules, word)
		{
			@Override
			public void onLoadData(ModulesMenu menu)
			{
				for (int i = 0; i < this.modules.size(); i++)
					menu.add(this.modules.get(i), this.item);
			}
		});
		menu.setTitle(title);
		menu.setOnItemClickListener(listener);
		menu.show();
	}

	private void onMorphologyClick(Word word)
	{
		// The morphology dialog title always uses wordAccented, even for lexicon-module words,
		// unlike the info dialog.
		DialogBoxes.box(MainActivity.hThis.getString(R.string.wordinfoMorphologyTitle).replace("{word}", word.wordAccented), word.getMorphologyString(), MainActivity.hThis);
	}

	private void onInfoClick(Word word)
	{
		// For lexicon-module words the dialog title uses fromAccented, matching the menu labels.
		String selWordAccented = word.wordAccented;
		if (word.module.typeId == Config.MODULE_TYPE_LEXICON)
			selWordAccented = word.fromAccented;

		DialogBoxes.box(MainActivity.hThis.getString(R.string.wordinfoInfoTitle).replace("{word}", selWordAccented), word.getWordInfoStr(), MainActivity.hThis);
	}

	private void onTranslationClick(Word word)
	{
		// Opens a passage translation tab on the word's passage, with a Bible built from the
		// current module field. The tab's title text comes from the modules' type name for passage
		// translation.
		MainActivity.hThis.tabs.add("passagetranslation", MainActivity.hThis.modules.getTypeName(Config.MODULE_TYPE_PASSAGE_TRANSLATION, true), Module.getModuleIcon(R.drawable.ic_action_passagetranslation), new PassageTranslationTab(MainActivity.hThis, MainActivity.hThis.modules, word.getPassage(), new Bible(module)));
	}

	public void onBiblereaderClick(Word word)
	{
		// Opens the word's passage in a Bible reader tab titled with the current module's short
		// title. Unlike the other handlers this method is public.
		MainActivity.hThis.tabs.add(module.titleShort, module.getThumbBitmap(), new BibleAloneTab(MainActivity.hThis, word.getPassage(), new Bible(module)));
	}

	/**
	 * One caller-defined entry; top decides whether it goes before the Strong entries or after the
	 * Bible reader entry.
	 */
	private class WordInfoCustomOptionData
	{
		public int id;
		public String title;
		public Drawable icon;
		public boolean top;

		WordInfoCustomOptionData(int id, String title)
		{
			// The short form has no icon and places the entry at the top.
			this(id, title, null, true);
		}

		WordInfoCustomOptionData(int id, String title, Drawable icon, boolean top)
		{
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.top = top;
		}
	}

	//Public custom
	public void addCustomOption(int id, String title)
	{
		// Each call appends a new entry; duplicate ids and titles are kept as they are.
		customOptions.add(new WordInfoCustomOptionData(id, title));
	}

	public void addCustomOption(int id, String title, Drawable icon)
	{
		customOptions.add(new WordInfoCustomOptionData(id, title, icon, true));
	}

	public void addCustomOption(int id, String title, Drawable icon, boolean top)
	{
		// Passing false for top places the entry after all built-in entries.
		customOptions.add(new WordInfoCustomOptionData(id, title, icon, top));
	}

	/**
	 * Affects menus built afterwards, and also the module lists of later clicks in menus already
	 * shown, because the handlers read this field when they run.
	 */
	public void setModule(Module module)
	{
		this.module = module;
	}

	/**
	 * Called only from menus built by show, and only for ids that match no built-in option; null
	 * turns custom clicks into no-ops.
	 */
	public void setOnCustomOptionListener(OnCustomOptionListener value)
	{
		this.onCustomOptionListener = value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Sets the passage that later concordance tabs receive; it can be changed while a menu is open
	 * because it is read at click time.
	 */
	public void setPassage(Book.BookPassage value)
	{
		passage = value;
	}

	/**
	 * Receives the custom option id and the selected word after its punctuation has been cleared.
	 */
	public interface OnCustomOptionListener
	{
		void onOptionSelect(int id, Word word);
	}

	/**
	 * Carries the module list and the word into the loading callback. Its own onLoadData adds
	 * nothing, so menuForModule overrides it to fill the menu.
	 */
	public class ModulesMenuOnItemsLoadingListener implements ModulesMenu.OnItemsLoadingListener
	{
		public ArrayList<Module> modules;
		public Word item;

		public ModulesMenuOnItemsLoadingListener(ArrayList<Module> modules, Word item)
		{
			this.modules = modules;
			this.item = item;
		}

		public void onLoadData(ModulesMenu menu)
		{
		}
	}
}
