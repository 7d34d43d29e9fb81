/*
 * Opens one module database file, reads its info row into public metadata fields, then derives the
 * type id, known-module flags, language flags, display font and short title from them. After that
 * it loads the books table, or a default book list when the table is missing, checks for a
 * thumbnail table and reads the index state. Lexicon reads hasStrongs, the TDNT, EDNT and BDAG
 * flags and hasFromTransliterationAccented to build its queries. Comparison helpers match
 * identifier and version strings against other modules or downloads; close cancels indexing and
 * releases the database, and clone reopens from the file.
 */
package bible.lexicon.modules;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.widget.ImageView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.db.DBHandler;
import bible.lexicon.db.DBSdCard;
import bible.lexicon.debug.Debug;
import android.util.Base64;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Module loaded from a database file
 */
public class Module
{
	/*
	 * Books in module
	 */
	public ModuleBooks books = null;

	/**
	 * Unique id number
	 */
	public int idUnique = 0;
	
	/**
	 * Unique ID identifier set on loading of module
	 */
	private String id = "";
	
	/**
	 * Display order
	 */
	public int order = 0;
	
	public String type = null;
	public int typeId = 0;	
	public File file;
	public String filename = null;
	/**
	 * Replaced by reloadDB and set to null by close, so holders must check it before use.
	 */
	public DBSdCard db;
	
	public String identifier;
	public String title;
	public String titleShort;
	public String description;
	public int entries;
	public String language;
	public Typeface hFont = null;
	public String font = null;
	
	public boolean hasOt = false;
	public boolean hasApocrypha = false;
	public boolean hasNt = false;
	public boolean hasStrongs = false;
	public boolean hasMorphology = false;	
	public boolean hasNotes = false;
	public boolean isTranslation = false;
	public boolean isOnlyNt = false;
	public boolean isOnlyOt = false;
	public boolean isGreek = false;
	public boolean isHebrew = false;
	public boolean isCzech = false;
	public boolean isEnglish = false;
	public boolean isFrench = false;
	public boolean isArabic = false;
	public boolean isSyriac = false;
	public boolean isLatin = false;
	public boolean isUpToDate = true;
	public boolean isIndexed = false;
	
	public String version;
	public String changelog;
	public String copyright;
	
	public boolean isTR = false;
	public boolean isNA27 = false;
	public boolean isSBL = false;
	public boolean isWH = false;
	public boolean isBYZ = false;
	public boolean isLXX = false;
	public boolean isBHS = false;
	public boolean isALP = false;
	public boolean isWLC = false;
	public boolean isKJV = false;
	public boolean isASV = false;
	public boolean isCSP = false;
	public boolean isBKR = false;
	public boolean isBDB = false;
	public boolean isSTRONGHB = false;
	public boolean isFALCO = false;
	public boolean isTDNT = false;
	public boolean isBDAG = false;
	public boolean isEDNT = false;
	public boolean isABBRIDGEDCS = false;
	public boolean isTICHY = false;
	public boolean isSTRONGGR = false;
	public boolean isUBSLEX = false;
	public boolean hasFromTransliterationAccented = false;	
	
	/**
	 * Created on the first loadThumb and reused by later calls.
	 */
	private ModuleBitmapLoader loader;
	
	public boolean hasThumb = false;
	public ModuleIndexer indexer;	

	public Module()
	{
		// Used without a file: no database, a book list with no module, and the bible type.
		books = new ModuleBooks((Module) null);
		typeId = Config.MODULE_TYPE_BIBLE;
	}
	
	public Module(File path)
	{
		file = path;
		filename = file.getName();
		// Opens Config.appDir plus the file name only, so the folder of the given path is not
		// used.
		reloadDB();
		
		if (db.isInitialized())
		{
			// Exceptions are switched off only around the info read and switched back on whether
			// or not it throws.
			db.setEnabledExceptions(false);
			Cursor c = null;
			try
			{
				c = db.getItems("info");
			}
			catch (Exception e)
			{
				if (Config.isDebug) Debug.exception(this, e, true, "Module: " + filename + ", in: " + file.getAbsolutePath(), false);
			}
			db.setEnabledExceptions(true);
		
			if (c != null)
			{
				if (c.moveToFirst())
				{
					// Numbers come from a global counter and are taken only when an info row
					// exists; modules without one keep 0.
					idUnique = Config.MODULE_ID_COUNTER++;
					identifier = DBHandler.getString(c, "identifier", "");
					type = DBHandler.getString(c, "type", "");
					title = DBHandler.getString(c, "title", "");
					titleShort = DBHandler.getString(c, "titleshort", "");
					description = DBHandler.getString(c, "description", "");
					entries = DBHandler.getInt(c, "entries");
					language = DBHandler.getString(c, "language", "");
					hasOt = DBHandler.getBoolean(c, "hasot");
					hasApocrypha = DBHandler.getBoolean(c, "hasapocrypha");
					hasNt = DBHandler.getBoolean(c, "hasnt");
					hasStrongs = DBHandler.getBoolean(c, "hasstrongs");
					hasMorphology = DBHandler.getBoolean(c, "hasmorphology");
					hasNotes = DBHandler.getBoolean(c, "hasnotes");
					isTranslation = DBHandler.getBoolean(c, "istranslation");
					version = DBHandler.getString(c, "version", "");
					changelog = DBHandler.getString(c, "changelog", "");
					copyright = DBHandler.getString(c, "copyright", "");	
					// Decides whether Lexicon also searches the accented transliteration column.
					hasFromTransliterationAccented = db.hasColumn("fromtransliteration_accented");
					
					// Built before the fallback short title below, so a module whose titleshort is
					// empty gets an id with no title letters, only the millisecond clock and a
					// number 0 to 99.
					id = getUniqueId();
					
					// Must follow the info read, as both identify calls use identifier and
					// language.
					resolveTypeId();
					
					identifyModule();
					identifyLanguage();
					
					// Only one language flag can be set, so at most one font is chosen; Arabic
					// gets none, which leaves hFont null.
					if (isGreek || isHebrew || isArabic || isSyriac)
					{
						if (isGreek) font = "sbl-greek.ttf";
						if (isHebrew) font = "sil-hebrew-ezra.ttf";
						if (isArabic) font = null;
						if (isSyriac) font = "sbl-syriac-spedessa.ttf";
					
						if (font != null)
						{
							hFont = Typeface.createFromAsset(MainActivity.hThis.getAssets(), "fonts/"+ font);
						}
						else
						{
							hFont = null;
						}
					}
					
					// isOnlyNt is true only with NT and no OT, and isOnlyOt only the reverse.
					if (hasNt)
					{
						isOnlyNt = hasOt ? false : true;
					}
					if (hasOt)
					{
						isOnlyOt = hasNt ? false : true;
					}
					// Falls back to the first letters of the title words in upper case, e.g. "King
					// James Version" gives "KJV".
					if (titleShort.length() == 0)
					{
						titleShort = "";
						String[] titleWords = title.split(" ");
						
						for (int i = 0; i < titleWords.length; i++)
						{
							// An empty title or a double space leaves empty words, which give no letter.
							if (titleWords[i].length() > 0) titleShort += titleWords[i].toUpperCase().charAt(0);
						}
					}
					// This module is treated as having no Strong's numbers whatever the info row
					// says.
					if (isALP)
					{
						hasStrongs = false;
					}
					if (changelog.length() > 0)
					{
						// Replaces the text sequence backslash-r backslash-n, not real line
						// breaks, with a break tag.
						changelog = changelog.replaceAll("\\\\r\\\\n{1,}", "<br />");
					}
				}
				
				// Closed whether or not a row was found.
				c.close();
				Debug.log("Module", "Module `"+ titleShort +"` ("+ id +") opened", true);	
			}
			else
			{
				Debug.log("Module " + filename, "Cannot load info", true);	
			}
			
			db.setEnabledExceptions(false);
			boolean tableExists = false;
			try
			{
				// Without a books table the module builds a default book list from itself; if the
				// query returns no cursor, books stays null.
				tableExists = db.isTable("books");
			}
			catch (Exception e)
			{
				Debug.exception(this, e, true, "Module: " + filename + ", in: " + file.getAbsolutePath(), Config.isDebug);
			}
			db.setEnabledExceptions(true);
			
			if (tableExists)
			{
				c = db.getItems("books");

				if (c != null)
				{
					books = new ModuleBooks(c);
				}
				else
				{
					books = null;
					Debug.log("Module " + filename, "Cannot load books", true);	
				}
			}
			else
			{
				books = new ModuleBooks(this);			
			}
			
			try
			{
				// A thumbnail is assumed only when an images table exists.
				hasThumb = db.isTable("images");
			}
			catch (Exception e)
			{
				hasThumb = false;
				Debug.exception(this, e, true, "Module: " + filename + ", in: " + file.getAbsolutePath(), Config.isDebug);				
			}
			// Created once the database is open, since it reads the index state from it.
			indexer = new ModuleIndexer(this);
			try
			{
				isIndexed = indexer.isIndexed();
			}
			catch (Exception e)
			{
				isIndexed = false;
				Debug.exception(this, e, true, "Module: " + filename + ", in: " + file.getAbsolutePath(), Config.isDebug);
			}
		}
		else
		{
			// When the file can't be opened all metadata stays at its defaults and books stays
			// null.
			Debug.log("Module " + filename, "Cannot open database", true);	
		}
	}
	
	/**
	 * @return Base64 encoded thumbnail or null
	 */
	public String getThumb()
	{
		// Reads the stream column of row 1 in the images table, or returns null when there is no
		// thumbnail or the database is closed.
		String thumb = null;
		
		if (hasThumb && db != null)
		{
			Cursor c = db.getItemById(1, "images");
			
			if (c != null)
			{
				thumb = DBHandler.getString(c, "stream", null);
				c.close();
			}
		}
		
		return thumb;
	}
	
	/**
	 * @param width target width, 0 keeps the original size
	 * @param height target height, 0 keeps the original size
	 */
	public Bitmap getThumbBitmap(int width, int height)
	{
		// Width and height resize only when both are non-zero; an empty stored thumbnail clears
		// hasThumb so later calls skip the database.
		if (hasThumb)
		{
			String thumb = getThumb();
	
			if (thumb != null && thumb.length() > 0)
			{					
				byte[] img = Base64.decode(thumb.getBytes(), Base64.DEFAULT);
				
				if (img != null)
				{
					Bitmap bm = BitmapFactory.decodeByteArray(img, 0, img.length);
					
					if (width != 0 && height != 0) bm = Utils.getResizedBitmap(bm, width, height, true);
					
					return bm;
				}
			}
			else
			{
				hasThumb = false;
			}
		}

		return null;
	}
	
	public Bitmap getThumbBitmap()
	{
		return this.getThumbBitmap(0, 0);
	}	
	
	public void loadThumb(ImageView image, int width, int height)
	{
		if (loader == null) loader = new ModuleBitmapLoader(this);
		loader.loadBitmap(image, width, height);
	}
	
	public void loadThumb(ImageView image)
	{
		this.loadThumb(image, 0, 0);
	}
	
	public static Bitmap getModuleIcon(int resId)
	{
		// Tints the resource bitmap with the highlighted_text color.
		return Utils.changeBitmapColor(BitmapFactory.decodeResource(MainActivity.hThis.getResources(), resId), MainActivity.hThis.getResources().getColor(R.color.hightlighted_text));
	}
	
	/**
	 * @return first letters of the title words in upper case
	 */
	public static String getShortTitle(String title)
	{
		// Same rule as the constructor's fallback, but upper-cases the joined letters at the end,
		// e.g. "new testament" gives "NT".
		String[] titleWords = title.split(" ");
		String titleShort = "";
		
		for (int i = 0; i < titleWords.length; i++)
		{
			if (titleWords[i].length() > 0) titleShort += titleWords[i].charAt(0);
		}	
		
		return titleShort.toUpperCase();
	}
	
	private void resolveTypeId()
	{
		// An unknown type string leaves typeId unchanged; only null selects the lexicon type.
		if (type != null)
		{
			if (type.equals("lexicon"))
			{
				typeId = Config.MODULE_TYPE_LEXICON;
			}
			else if (type.equals("bible"))
			{
				typeId = Config.MODULE_TYPE_BIBLE;
			}
			else if (type.equals("dictionary"))
			{
				typeId = Config.MODULE_TYPE_DICTIONARY;
			}
		}
		else
		{
			typeId = Config.MODULE_TYPE_LEXICON;
		}
	}	
	
	public boolean isDeprecated()
	{
		if ((typeId == Config.MODULE_TYPE_LEXICON || typeId == Config.MODULE_TYPE_BIBLE || typeId == Config.MODULE_TYPE_DICTIONARY))
		{
			// True for a version of "1." plus exactly one digit, e.g. "1.5"; "1.10" and "2.0" give
			// false.
			return version.matches("1\\.[0-9]{1}") ? true : false;
		}
		
		return false;		
	}	
	
	public boolean isNewerThen(Module module)
	{
		// Plain string comparison where equal counts as newer, e.g. "2.10" against "2.9" compares
		// '1' with '9' and gives false.
		return (this.version.compareTo(module.version) >= 0);
	}
	
	public boolean isNewerThen(ModuleDownloads.ModuleDownload module)
	{
		return (this.version.compareTo(module.version) >= 0);
	}	
	
	public boolean isUpToDate(Module module)
	{
		// Same result as isNewerThen: true when this version is equal or sorts after the other.
		if (this.version.compareTo(module.version) == 0) return true;
		return (this.version.compareTo(module.version) > 0);
	}
	
	public boolean isUpToDate(ModuleDownloads.ModuleDownload module)
	{
		if (this.version.compareTo(module.version) == 0) return true;
		return (this.version.compareTo(module.version) > 0);
	}	
	
	public boolean isIndexing()
	{
		return indexer != null && indexer.isIndexing();
	}	
	
	public boolean isSameIdentifierAs(Module module)
	{
		return this.identifier.equals(module.identifier);
	}
	
	public boolean isSameIdentifierAs(ModuleDownloads.ModuleDownload module)
	{
		return this.identifier.equals(module.identifier);
	}	
	
	public boolean isSameVersionAs(Module module)
	{
		return this.version.equals(module.version);
	}
	
	public boolean isSameVersionAs(ModuleDownloads.ModuleDownload module)
	{
		return this.version.equals(module.version);
	}	
	
	public boolean isSameModuleAs(Module module)
	{
		return this.identifier.equals(module.identifier) && this.version.equals(module.version);
	}
	
	public boolean isSameModuleAs(ModuleDownloads.ModuleDownload module)
	{
		return this.identifier.equals(module.identifier) && this.version.equals(module.version);
	}	
	
	/**
	 * Sets the flag of the known module matching the identifier; checking stops at the first match
	 */
	public void identifyModule()
	{
		// Each test assigns its flag and the || chain stops at the first match, so flags after it
		// keep their values; the empty body means only the assignments matter.
		if (
				(isTR = identifier.equals("tr"))
			||	(isNA27 = identifier.equals("na27"))
			||	(isSBL = identifier.equals("sbl"))
			||	(isWH = identifier.equals("wh"))
			||	(isBYZ = identifier.equals("byz"))
			||  (isLXX = identifier.equals("lxx"))
			||	(isBHS = identifier.equals("bhs"))
			||	(isALP = identifier.equals("alp"))
			||	(isWLC = identifier.equals("wlc"))
			||	(isKJV = identifier.equals("kjv"))
			||	(isASV = identifier.equals("asv"))
			||	(isCSP = identifier.equals("csp"))
			||  (isBKR = identifier.equals("bkr"))
			||	(isBDB = (identifier.equals("hbbdb") || identifier.equals("bdb")))
			||	(isSTRONGHB = identifier.equals("hbstrong"))
			||	(isFALCO = identifier.equals("hbfalco"))
			||	(isTDNT = identifier.equals("grtdnt"))
			||	(isEDNT = identifier.equals("grednt"))
			||	(isBDAG = identifier.equals("grbdag"))
			||	(isABBRIDGEDCS = identifier.equals("grabridgedcs"))
			||	(isTICHY = identifier.equals("grtichy"))
			||	(isSTRONGGR = identifier.equals("grstrong"))
			||	(isUBSLEX = identifier.equals("grubs"))
		)
		{
		}
	}
	
	public void identifyLanguage()
	{
		// Sets flags only to true and never clears them, so repeated calls add flags.
		if (language.equals("greek")) isGreek = true;
		if (language.equals("hebrew")) isHebrew = true;
		if (language.equals("czech")) isCzech = true;
		if (language.equals("english")) isEnglish = true;
		if (language.equals("french")) isFrench = true;
		if (language.equals("arabic")) isArabic = true;
		if (language.equals("latin")) isLatin = true;
		if (language.equals("syriac")) isSyriac = true;
	}	
	
	public void reloadDB()
	{
		if (this.db != null && this.db.isInitialized())
		{
	 		// Stops any indexing before the old connection is closed.
	 		if (this.indexer != null) this.indexer.cancel();
			this.db.close();
		}
		
		this.db = new DBSdCard(MainActivity.hThis, new File(Config.appDir), this.filename, false, true);		
	}	
	
	public void close()
	{
		if (this.indexer != null) this.indexer.cancel();
		if (this.db != null) this.db.close();
		// Left null so getThumb and reloadDB see the module as closed.
		this.db = null;
		Debug.log("Module", "Module `"+ this.titleShort +"` ("+ id +") closed", true);
	}	
	
	public static void clear(ArrayList<Module> modules)
	{
		if (modules != null)
		{
			Iterator<Module> it = modules.iterator();

			while (it.hasNext())
			{
				// Each module is closed before the list is emptied.
				it.next().close();
			}
			
			modules.clear();
		}		
	}
	
	public static ArrayList<Module> clone(ArrayList<Module> modules)
	{
		if (modules != null)
		{
			ArrayList<Module> clone = new ArrayList<Module>();
			Iterator<Module> it = modules.iterator();
	
			while (it.hasNext())
			{
				// Each copy reopens the file, so it gets its own database, idUnique and id.
				clone.add(new Module(it.next().file));
			}	
	
			return clone;
		}
		
		return null;
	}
	
	public static Module clone(Module module)
	{
		if (module != null)
		{
			return new Module(module.file);
		}
		
		return null;
	}
	
	private String getUniqueId()
	{
		// Combines the short title, the millisecond clock and a random number 0 to 99, e.g. "KJV"
		// followed by the clock and 42.
		return this.titleShort + System.currentTimeMillis() + new Random().nextInt(100);
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public boolean isSameId(String id)
	{
		return this.id.equals(id);
	}	
	
	public boolean isSameId(Module module)
	{
		// Ids are made at each open, so two modules opened separately from the same file are not
		// the same here.
		return id.equals(module.getId());
	}
}
