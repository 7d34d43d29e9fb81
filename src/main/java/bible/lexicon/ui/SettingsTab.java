/*
 * Defines the full settings screen as groups of rows, each bound to a configuration key with a
 * default. The constructor calls one builder per section in a fixed order. Each builder adds a
 * group header and then its rows through the SettingsBase add methods, so display order follows
 * call order. The builders are protected, so a subclass can replace or empty single sections. The
 * debug section also gives its first row a long-press toggle for Config.isDebug.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;

public class SettingsTab extends SettingsBase {

  public SettingsTab(Context context) { super(context);
    // These overridable builders run inside this constructor, before any subclass constructor
    // body, so an override must not depend on its own class's fields.
    addSettingsGeneral();
    addSettingsFonts();
    addSettingsModules();
    addSettingsBiblereader();
    addSettingsExegeticalstudy();
    addSettingsPassageselector();
    addSettingsDebug();
  }
            
  
  
  protected void       addSettingsGeneral  () {
    addGroup(getStrings(R.string.settingsCategoryGeneral), R.drawable.ic_action_settings);
    addSpinner(getStrings(R.string.settingsLanguage), "settLanguage", "en", R.array.appLanguages, R.array.appLanguagesIds);
    // app UI components
    addCheckbox(getStrings(R.string.settingsAppInTaskBar), getStrings(R.string.settingsAppInTaskBarDesc), "settAppInTaskBar", false);
    addCheckbox(getStrings(R.string.settingsKeepDisplayOn), getStrings(R.string.settingsKeepDisplayOnDesc), "settKeepDisplayOn", false);
    addCheckbox(getStrings(R.string.settingsNightMode), getStrings(R.string.settingsNightModeDesc), "settNightMode",  false);
    // file system
    addFilepicker(getStrings(R.string.settAppBasePath), Config.appDir, "settAppBasePath", "");
    // With an empty default, no entry is preselected unless the value array holds an empty string.
    addSpinner(getStrings(R.string.settingsTranslationLanguage), "settTranslationLanguage", "", R.array.translationLanguages, R.array.translationLanguagesIds);
    
  }
  /**
   * Concordance and exegetical sizes span 6 to 60 sp. The bible reader size spans 18 to 99, with
   * its unit set before setRange so any size applied afterwards is in pixels. The offset row spans
   * 0 to 30 with its example hidden, so its offset of 12 has no visible effect.
   */
  protected void       addSettingsFonts    () {
    addGroup(getStrings(R.string.settingsCategoryFonts), getStrings(R.string.settingsCategoryFontsDesc));
    // concordance
    addSeekbar(getStrings(R.string.settingsConcordanceFontsize), null, "settConcordanceFontsize", Config.SETT_FONTSIZECONCORDANCE_DEF).setRange( 6, 60);
    // bible reader
    addSeekbar(getStrings(R.string.settingsBiblereaderFontsize), null, "settBiblereaderFontsize" , Config.SETT_FONTSIZEBIBLEREADER_DEF).setFontsizeUnit(TypedValue.COMPLEX_UNIT_PX).setRange(18, 99);
    // exegetical study
    addSeekbar(getStrings(R.string.settingsExegeticalstudyFontsize), null, "settExegeticalstudyFontsize", Config.SETT_FONTSIZEEXEGETICALSTUDY_DEF).setRange( 6, 60);
    // offset
    addSeekbar(getStrings(R.string.settingsFontsizeOffset), getStrings(R.string.settingsFontsizeOffsetDesc), "settFontsizeOffset" , Config.SETT_FONTSIZEOFFSET_DEF).setOffset(12).setRange(0, 30).setExampleVisibility(false);
  }
  protected void  addSettingsModules  () {
    addGroup(getStrings(R.string.settingsCategoryModules), R.drawable.ic_action_library);
    addCheckbox(getStrings(R.string.settingsModulesCheckUpdates), getStrings(R.string.settingsModulesCheckUpdatesDesc), "settModulesCheckUpdates", true);
    addCheckbox(getStrings(R.string.settingsModulesOpenOnStart), getStrings(R.string.settingsModulesOpenOnStartDesc), "settModulesOpenOnStart", false);
    addCheckbox(getStrings(R.string.settingsModulesRememberOpened), getStrings(R.string.settingsModulesRememberOpenedDesc), "settModulesRememberOpened", false);
  }
  protected void       addSettingsBiblereader  () {
    addGroup(getStrings(R.string.settingsCategoryBiblereader), R.drawable.ic_action_biblereader);
    // The example is hidden before setRange, so no text size is ever applied to it.
    addSeekbar(getStrings(R.string.settingsBiblereaderPinchzoomSensitivity), getStrings(R.string.settingsBiblereaderPinchzoomSensitivityDesc), "settBiblereaderPinchzoomSensitivity", Config.SETT_PINCHZOOMBIBLEREADER_DEF).setExampleVisibility(false).setRange(5, 30);
    addCheckbox(getStrings(R.string.settingsBiblereaderKeepFontsize),                       getStrings(R.string.settingsBiblereaderKeepFontsizeDesc), "settBiblereaderKeepFontsize",               false);
    addCheckbox(getStrings(R.string.settingsBiblereaderVerseNotes),                         getStrings(R.string.settingsBiblereaderVerseNotesDesc), "settBiblereaderVerseNotes",                   true);
    addCheckbox(getStrings(R.string.settingsBiblereaderVerseNotesInsideText),               getStrings(R.string.settingsBiblereaderVerseNotesInsideTextDesc), "settBiblereaderVerseNotesInsideText",   true);
    addCheckbox(getStrings(R.string.settingsBiblereaderVerseOnNewLine),                     getStrings(R.string.settingsBiblereaderVerseOnNewLineDesc), "settBiblereaderVerseOnNewLine",               false);
    addCheckbox(getStrings(R.string.settingsBiblereaderHebrewVowels),                       getStrings(R.string.settingsBiblereaderHebrewVowelsDesc), "settBiblereaderHebrewVowels",               true);
    addCheckbox(getStrings(R.string.settingsBiblereaderHebrewCantillation),                 getStrings(R.string.settingsBiblereaderHebrewCantillationDesc), "settBiblereaderHebrewCantillation",               true);
    addCheckbox(getStrings(R.string.settingsBiblereaderHideVerseNumbers),                   getStrings(R.string.settingsBiblereaderHideVerseNumbersDesc), "settBiblereaderHideVerseNumbers",      false);
    addCheckbox(getStrings(R.string.settingsBiblereaderShowStrongs),                        getStrings(R.string.settingsBiblereaderShowStrongsDesc), "settBiblereaderShowStrongs",                false);
    addCheckbox(getStrings(R.string.settingsBiblereaderShowMorphology),                     getStrings(R.string.settingsBiblereaderShowMorphologyDesc), "settBiblereaderShowMorphology",               false);
    addCheckbox(getStrings(R.string.settingsBiblereaderShowTransliteration),                getStrings(R.string.settingsBiblereaderShowTransliterationDesc), "settBiblereaderShowTransliteration",    false);
  }
  protected void       addSettingsExegeticalstudy  () {
    addGroup(getStrings(R.string.settingsCategoryExegeticalstudy), R.drawable.ic_action_exegeticalstudy);
    addCheckbox(getStrings(R.string.settingsExegeticalstudyWordPopup), getStrings(R.string.settingsExegeticalstudyWordPopupDesc), "settExegeticalstudyWordPopup", false);
    addCheckbox(getStrings(R.string.settingsExegeticalstudySplitContent), getStrings(R.string.settingsExegeticalstudySplitContentDesc), "settExegeticalstudySplitContent", false);
    addCheckbox(getStrings(R.string.settingsExegeticalstudyBoookicons), getStrings(R.string.settingsExegeticalstudyBoookiconsDesc), "settExegeticalstudyBooksIcons", false);
  }
  protected void       addSettingsPassageselector() {
    addGroup(getStrings(R.string.settingsCategoryPassageselector), R.drawable.ic_action_passagetranslation);
    addCheckbox(getStrings(R.string.settingsPassageselectorVerseSubmit), getStrings(R.string.settingsPassageselectorVerseSubmitDesc), "settPassageselectorVerseSubmit", true);
  }
  protected void       addSettingsDebug    () {
    addGroup(getStrings(R.string.settingsCategoryDebug));
    // setOnLongClickListener returns a SettingsItem, so it is cast back to be passed below as the
    // depender.
    SettingsCheckbox vDebug = (SettingsCheckbox)addCheckbox(getStrings(R.string.settingsDebug), getStrings(R.string.settingsDebugDesc), "settDebug", false).setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
      // The message is chosen from the state before the flip, so it names the new state.
      if (!Config.isDebug) Toast.makeText(MainActivity.hThis, "Developer mode activated", Toast.LENGTH_LONG).show();
      else                 Toast.makeText(MainActivity.hThis, "Developer mode deactivated", Toast.LENGTH_LONG).show();
      Config.isDebug = !Config.isDebug;
      // The flag is stored under settDeveloper, a key separate from the settDebug checkbox this
      // row shows.
      MainActivity.hThis.config.setSetting("settDeveloper", Config.isDebug);
      // Returning false leaves the long press unconsumed, so the row's click handler can also run
      // on release and toggle settDebug.
      return false; }});
    // These rows stay enabled; vDebug is only recorded as their depender.
    addCheckbox(getStrings(R.string.settingsDebugTab), getStrings(R.string.settingsDebugTabDesc), "settDebugTab", false).setEnabled(true, vDebug);
    addCheckbox(getStrings(R.string.settingsDebugConsole), getStrings(R.string.settingsDebugConsoleDesc), "settDebugConsole", false).setEnabled(true, vDebug);
    addCheckbox(getStrings(R.string.settingsDebugExceptionSend), getStrings(R.string.settingsDebugExceptionSendDesc), "settDebugExceptionSend", true);
    addCheckbox(getStrings(R.string.settingsDebugScreenSend), getStrings(R.string.settingsDebugScreenSendDesc), "settDebugScreenSend", false);
  }
}
