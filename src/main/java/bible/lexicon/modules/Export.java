/*
 * Builds an HTML table from header columns and rows of name/value cells, renders it into the
 * exportHtml string resource, and shows it in a preview tab or writes given HTML to a file under
 * the exports folder in Config.appDir and mails it. Callers add header columns, fill rows from
 * getRow with addValue, add them with addRow, then call getHtml or show; reset, run by the
 * constructor, starts a new table. Font and font size are substituted into the template, and
 * setHtml replaces the generated markup.
 */
package bible.lexicon.modules;

import android.os.Environment;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.ui.ExportPreviewTab;
import bible.lexicon.utils.NameValueData;
import bible.lexicon.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class Export
{
	/**
	 * Header cell texts, written as one <th> row before the data rows, and only when the list is
	 * not empty.
	 */
	private ArrayList<String> header;
	private ArrayList<ArrayList<NameValueData>> values;
	/**
	 * Markup given through setHtml, which getHtml then returns unchanged; reset clears it.
	 */
	private String html;
	/**
	 * Kept as text but must parse as an integer, because getHtml adds 7 to it for the word size.
	 */
	private String fontsize = "12";
	private String font = "";
	
	public Export()
	{
		reset();
	}
	
	/**
	 * @return a new empty row
	 */
	public ArrayList<NameValueData> getRow()
	{
		return new ArrayList<NameValueData>(4);
	}

	public void addHeaderColumn(String column)
	{
		header.add(column);
	}
	
	public void addValue(ArrayList<NameValueData> row, String column, String value)
	{
		row.add(new NameValueData(column, value));
	}
	
	public void addRow(ArrayList<NameValueData> row)
	{
		values.add(row);
	}
	
	public void reset()
	{
		header = new ArrayList<String>();
		values = new ArrayList<ArrayList<NameValueData>>();
		html = null;
	}
	
	public void exportToMail(String title, String html)
	{					
		// Writes only when external storage is mounted; otherwise nothing is written or mailed.
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	    	File exportDir = new File(Config.appDir +"exports" + File.separator);
	        // mkdir creates only the last folder, so the check below skips the export if it could
	        // not be made.
	        if (!exportDir.exists()) exportDir.mkdir();
	        
	        if (exportDir.exists())
	        {
		        try
		        {
		        	if (exportDir.canWrite())
		        	{
		        		// Each asterisk in the title becomes a hyphen in the file name, e.g.
		        		// "Word*List" gives "Word-List.html".
		        		String filename = title.replaceAll("(\\*)", "-");
		        		File file = new File(exportDir, filename + ".html");
		        		// A file with the same name is overwritten, so it holds this html alone.
		        		FileWriter fileWriter = new FileWriter(file);
		        		BufferedWriter out = new BufferedWriter(fileWriter);
		        		out.write(html);
		        		out.close();
		        		// Sent with an empty recipient and the title as subject, after the writer
		        		// is closed so the file is complete.
		        		Utils.sendMail("", title, file);
		        	}
		        }
		        catch (Exception e)
		        {
		        	// A failed write is logged and no mail is sent.
		        	Debug.exception(this, e, true);
		        }
	        }
	    }
	}
	
	public void exportToPDF(String title, String html)
	{
		
	}
	
	public void setFontSize(String size)
	{
		fontsize = size;
	}

	public void setFont(String font)
	{
		this.font  = font;
	}
	
	public String getHtml()
	{
		// Unless setHtml gave markup, the table is rebuilt on every call; the result is not stored
		// in the field.
		String html = this.html;
		if (html == null)
		{
			String template = MainActivity.hThis.getString(R.string.exportHtml);
			template = template.replace("{fontSize}", fontsize);
			// Word size is the base plus 7, e.g. "12" gives "19"; a non-numeric fontsize throws
			// NumberFormatException here.
			template = template.replace("{fontSizeWord}", "" + (Integer.valueOf(fontsize) + 7));
			template = template.replace("{font}", font);
			
			StringBuilder out = new StringBuilder();
			
			if (header.size() > 0)
			{
				out.append("<tr>");
				for (int x = 0; x < header.size(); x++)
				{
					out.append("<th>" + header.get(x) + "</th>");
				}
				out.append("</tr>");
			}
			
			for (int r = 0; r < values.size(); r++)
			{
				ArrayList<NameValueData> data = values.get(r);
				out.append("<tr>");
				for (int c = 0; c < data.size(); c++)
				{
					NameValueData cdata = data.get(c);
					// Each cell takes its column name as CSS class, so the template's styles can
					// target single columns.
					out.append("<td class='" + cdata.name() + "'>" + cdata.value() + "</td>");
				}
				out.append("</tr>");
			}
			
			template = template.replace("{content}", out.toString());		
			
			html = template;
		}
		return html;
	}
	
	public void show(String title)
	{
		MainActivity.hThis.tabs.add(MainActivity.hThis.getString(R.string.vocabularyCreatorExportPreview), new ExportPreviewTab(MainActivity.hThis, getHtml(), title, this));
	}

	/**
	 * @param html the html to set
	 */
	public void setHtml(String html)
	{
		this.html = html;
	}
}
