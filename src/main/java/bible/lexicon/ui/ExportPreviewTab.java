/*
 * Previews an export in a text tab and adds a toolbar button whose menu can send the export by
 * mail. The passage string becomes the tab subtitle once the tab is added and is also passed to
 * the mail export.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.view.View;

import bible.lexicon.Config;
import bible.lexicon.R;
import bible.lexicon.modules.Export;
import bible.lexicon.ui.controls.ContextMenu;
import bible.lexicon.utils.Utils;

import java.io.File;

public class ExportPreviewTab extends TextTab {

	private final Export export;
	private final String passage;

	public ExportPreviewTab(Context context, String title, String passage, Export export) {
		super(context, title);
		this.passage = passage;
		this.export = export;
    	iniLayout();
	}

	@Override
	public void onTabAdded() {
    	super.onTabAdded();
    	setTabSubtitle(passage);
	}

    protected void iniLayout() {
    	vTools.setVisibility(View.VISIBLE);
    	View v=inflater.inflate(R.layout.exportpreview, null); 
    	v.findViewById(R.id.idExportpreviewExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ContextMenu menu=new ContextMenu(context);
				menu.add(1, context.getString(R.string.exportpreviewMenuEmailu));
				menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
					@Override
					public void onClick(ContextMenu menu, int actionId, ContextMenu.ContextMenuData item, Object resultData) {
						// Action id 1 is the only menu item added.
						switch (actionId) {
							case 1:
								// The exports folder in the app directory is deleted before each
								// mail export.
								Utils.deleteDirectory(new File(Config.appDir+"exports"+File.separator));
								export.exportToMail(passage, export.getHtml());
								break;
						}
					}
				});
				menu.show();
			}
		});
    	vTools.addView(v);
    }

	@Override
	protected void iniBackgroundColor() {
		//ponechaj tu
	}

}
