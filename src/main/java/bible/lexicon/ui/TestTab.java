/*
 * A test tab that, once added, opens a sample lexicon entry and a Bible reader tab, and logs its
 * lifecycle events. It builds a dummy Word whose module is looked up by the identifier "grstrong"
 * and shows it in a LexiconDetailTab inside ndlContent. It then adds a Bible reader tab to the
 * main activity's tab list. Each lifecycle override calls the superclass first and then logs its
 * own name.
 */
package bible.lexicon.ui;

import android.content.Context;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Lexicon;
import bible.lexicon.modules.Word;

public class TestTab extends NDLWindow{
	
	public TestTab(Context context) {
		super(context);
		
	}
	
	@Override
	public void onTabAdded() {
		super.onTabAdded();
		
		Debug.log("TestTab", "onTabAdded()", true);
		
		Word word = new Word();
		word.wordAccented = "Test word";
		word.from = "test";
		word.toAccented = "Something tested";
		word.occurrences = 0;
		// The same module feeds both this word and the Lexicon built from it below.
		word.module = MainActivity.hThis.modules.getItemByIdentifier("grstrong");
		
		ndlContent.add("Test", new LexiconDetailTab(context, new Lexicon(word.module), word));
		
		// opens a Bible reader tab
		MainActivity.hThis.tabs.add("biblereader", MainActivity.hThis.modules.getTypeName(Config.MODULE_TYPE_BIBLE_READER, true), new BibleReaderTab(MainActivity.hThis, MainActivity.hThis.modules));
	}
	
	@Override
	public void onShow() {
		super.onShow();
		
		Debug.log("TestTab", "onShow()", true);
	}
	
	@Override
	public void onHide() {
		super.onHide();
		
		Debug.log("TestTab", "onHide()", true);
	}
	
	@Override
	public void onClose() {
		super.onClose();
		
		Debug.log("TestTab", "onClose()", true);
	}
	
	@Override
	public void onSelect() {
		super.onSelect();
		
		Debug.log("TestTab", "onSelect()", true);
	}

}
