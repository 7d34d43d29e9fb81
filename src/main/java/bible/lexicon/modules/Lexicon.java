/*
 * Searches a lexicon module's data table by adding OR conditions and a sort on the module's
 * database helper and returning the resulting cursor. Each Lexicon opens its own Module from the
 * given module's file, so closing it leaves the source module open. The static helpers close,
 * clear and clone lexicons and do nothing on null.
 */
package bible.lexicon.modules;

import android.database.Cursor;

import bible.lexicon.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lexicon utilities for Strong and other dictionaries
 */
public class Lexicon
{
	/**
	 * Module with the lexicon data
	 */
	public Module module;
	
	public Lexicon(Module module)
	{
		this.module = new Module(module.file);
	}
	
	/**
	 * Search module
	 */
	public Cursor search(String str, SearchSettings settings)
	{
		// Numeric input on a module with Strong's numbers matches only the strong column, e.g.
		// "3056"; other input is matched against the word columns.
		if (Utils.isNumeric(str) && module.hasStrongs)
		{
			module.db.addWhere("`strong` = " + str, "OR");
		}
		else
		{
			// With null settings the search uses LIKE with % on both sides, e.g. "logos" becomes
			// '%logos%'; exact mode uses = without wildcards.
			String operator = settings != null && settings.bExactPhrase ? "=" : "LIKE";
			String wildcard = settings != null && settings.bExactPhrase ? "" : "%";
			
			String phrase = str;
			str = module.db.q(wildcard + str + wildcard);
			module.db.addWhere("`from` " + operator + " " + str, "OR");
			module.db.addWhere("`fromtransliteration` " + operator + " " + str, "OR");
			module.db.addWhere("`to` " + operator + " " + str, "OR");
			
			if (module.hasFromTransliterationAccented)
			{
				module.db.addWhere("`fromtransliteration_accented` " + operator +" " + str, "OR");
			}
			
			if (module.isTDNT || module.isEDNT || module.isBDAG)
			{
				// For these three modules the text column is always matched as a substring, so in
				// exact mode the unquoted phrase kept above is wrapped in % again.
				if (settings != null && settings.bExactPhrase) str = module.db.q("%"+ phrase + "%");
				module.db.addWhere("`text` LIKE " + str, "OR");
			}
		}		
		module.db.addOrderBy("`from`", "ASC");
		
		return module.db.getItems("data");
	}
	
	/**
	 * Search module
	 */
	public Cursor search(String str)
	{
		return search(str, null);
	}	
	
	/**
	 * Clear modules from memory
	 */
	public static void clear(ArrayList<Lexicon> lexicons)
	{
		if (lexicons != null)
		{
			Iterator<Lexicon> it = lexicons.iterator();

			while (it.hasNext())
			{
				it.next().module.close();
			}
			
			// Each module is closed before the list is emptied.
			lexicons.clear();
		}		
	}
	
	/**
	 * Close module
	 */
	public static void close(Lexicon lexicon)
	{
		if (lexicon != null)
		{
			lexicon.module.close();
		}	
	}
	
	/**
	 * Clone modules
	 */
	public static ArrayList<Lexicon> clone(ArrayList<Lexicon> lexicons)
	{
		if (lexicons != null)
		{
			ArrayList<Lexicon> clone = new ArrayList<Lexicon>();
			Iterator<Lexicon> it = lexicons.iterator();
	
			while (it.hasNext())
			{
				// Each copy reopens the module file with its own database.
				clone.add(new Lexicon(it.next().module));
			}	
	
			return clone;
		}
		
		return null;
	}
	
	/**
	 * Clone module
	 */
	public static Lexicon clone(Lexicon lexicon)
	{
		if (lexicon != null)
		{
			return new Lexicon(lexicon.module);
		}
		
		return null;
	}
	
	public static class SearchSettings
	{
		/**
		 * Exact matching is the default whenever settings are passed.
		 */
		public boolean bExactPhrase = true;
	}
}
