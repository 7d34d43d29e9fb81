/*
 * A reduced settings screen: it keeps SettingsTab's construction order but overrides the section
 * builders, so only the language spinner and three font-size seekbars remain. On close it reloads
 * the configuration, then refreshes and selects the welcome tab.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.util.TypedValue;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;

public class SettingsInitialsTab extends SettingsTab {

  public SettingsInitialsTab(Context context) { super(context);
  }
            
  @Override public void     onClose             () { super.onClose();
    // This runs after the base reload, so the welcome text is rebuilt from the reloaded settings.
    MainActivity.hThis.tabWelcome.iniText();
    MainActivity.hThis.tabWelcome.select();
  }
              
  
  
  @Override protected void  addSettingsGeneral  () {
    addGroup(getStrings(R.string.settingsCategoryGeneral), R.drawable.ic_action_settings);
    addSpinner(getStrings(R.string.settingsLanguage), "settLanguage", "en", R.array.appLanguages, R.array.appLanguagesIds);
  }
  /**
   * These empty overrides drop whole sections. The fonts section here also leaves out the offset
   * seekbar.
   */
  @Override protected void  addSettingsModules  () {}
  @Override protected void  addSettingsFonts    () {
    addGroup(getStrings(R.string.settingsCategoryFonts), getStrings(R.string.settingsCategoryFontsDesc));
    // concordance
    addSeekbar(getStrings(R.string.settingsConcordanceFontsize), null, "settConcordanceFontsize", Config.SETT_FONTSIZECONCORDANCE_DEF).setRange( 6, 60);
    // bible reader
    addSeekbar(getStrings(R.string.settingsBiblereaderFontsize), null, "settBiblereaderFontsize" , Config.SETT_FONTSIZEBIBLEREADER_DEF).setFontsizeUnit(TypedValue.COMPLEX_UNIT_PX).setRange(18, 99);
    // exegetical study
    addSeekbar(getStrings(R.string.settingsExegeticalstudyFontsize), null, "settExegeticalstudyFontsize", Config.SETT_FONTSIZEEXEGETICALSTUDY_DEF).setRange( 6, 60);
  }
  @Override protected void  addSettingsBiblereader () {}
  @Override protected void  addSettingsExegeticalstudy()  {}
  @Override protected void  addSettingsPassageselector() {}
  @Override protected void  addSettingsDebug    () {}
}
