/*
 * Builds a settings screen from rows, each binding one widget to a named configuration key.
 * Subclasses call the add methods in display order. Each row reads its value from config when
 * built, inflates its layout and is appended to one LinearLayout through addItem. Rows write user
 * changes back with config.setSetting, and closing the tab calls config.loadConfig. addItem and
 * addGroup share the isGroupLast flag, so borders appear only between two consecutive rows and
 * never next to a group header.
 */
package bible.lexicon.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.tabshandler.TabBase;
import bible.lexicon.ui.controls.FilePicker;
import bible.lexicon.ui.controls.SpinnerEx;
import bible.lexicon.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class SettingsBase extends TabBase {
  private final LinearLayout  vContent;
  /**
   * True when nothing has been added yet or the last view added was a group header. addItem reads
   * it to decide whether a border goes first. It starts true, so the first view gets no border.
   */
  private boolean             isGroupLast  = true;

  public SettingsBase(Context context) { super(context, R.layout.settings);
    this.vContent           = (LinearLayout)content.findViewById(R.id.idSettingsContent);
             
  }
              
  @Override public void     onClose       () {
    // The rows have already written their values with config.setSetting as they changed, so
    // nothing is saved here; the configuration is only reloaded.
    config.loadConfig();
  }
  
  
  
  /**
   * Resolves the string through the static MainActivity.hThis rather than this tab's context, so
   * that activity instance must exist.
   */
  public String       getStrings          (int id) { return MainActivity.hThis.getString(id); }
  
  // ---------- additional methods ----------
  
  private void              addItem               (View vItem) {
    // Example: adding row, row, group, row gives row, border, row, group, row.
    if (!isGroupLast) {
      View vBorder = inflater.inflate(R.layout.settings_border, null);
      vContent.addView(vBorder);
    }
    vContent.addView(vItem);
    isGroupLast = false;
  }
  
  /**
   * The title is upper-cased, so it must not be null. A null description hides its view, and a
   * null icon leaves the icon view as the layout defines it.
   */
  public void               addGroup              (String title, String description, Bitmap icon) {
    View vGroup = inflater.inflate(R.layout.settings_group, null); {
      TextView tvGroupTitle       = (TextView)vGroup.findViewById(R.id.idSettingsGroupTitle);
      tvGroupTitle.setText(title.toUpperCase());
      TextView tvGroupDescription = (TextView)vGroup.findViewById(R.id.idSettingsGroupDescription);
      if (description != null) tvGroupDescription.setText(description);
      else                     tvGroupDescription.setVisibility(View.GONE);
      if (icon != null) {
        ImageView ivGroupIcon     = (ImageView)vGroup.findViewById(R.id.idSettingsGroupIcon);
        ivGroupIcon.setImageBitmap(icon);
        ivGroupIcon.setVisibility(View.VISIBLE);
      }
      // This is set before addItem so no border goes above the header. It is set again after
      // addItem, because addItem clears it, which keeps the first row under the header
      // border-free.
      isGroupLast = true;
    }
    addItem(vGroup);
    isGroupLast = true;
  }
  public void               addGroup              (String title, String description) {
    addGroup(title, description, null);
  }
  public void               addGroup              (String title, int icon) {
    addGroup(title, null, Utils.changeDrawableColor(icon, R.color.hightlighted_text));
  }
  public void               addGroup              (String title) {
    addGroup(title, null, null);
  }
  
  /**
   * isExample shows a sample text sized by the value, and isValue shows the number. The returned
   * row lets callers chain setRange, setOffset and the other setters.
   */
  public SettingsSeekbar    addSeekbar            (String title, String description, String name, String defValue, boolean isExample, boolean isValue) {
    SettingsSeekbar seekbar = new SettingsSeekbar(name, defValue);
    seekbar.setTitle(title);                      // set title (ignored if null)
    seekbar.setDescription(description);          // set description (ignored if null)
    seekbar.setExampleVisibility(isExample);      // if set, shows example with seekbar value
    seekbar.setValueVisibility(isValue);          // if set, shows value
    addItem(seekbar.getView());
    return seekbar;
  }
  public SettingsSeekbar    addSeekbar            (String title, String description, String name, String defValue) {
    return addSeekbar(title, description, name, defValue, true, true);
  }
  public SettingsSeekbar    addSeekbar            (String name, String defValue) {
    return addSeekbar(null, null, name, defValue, true, true);
  }
  
  public SettingsCheckbox   addCheckbox           (String title, String description, String name, boolean defValue) {
    SettingsCheckbox checkbox = new SettingsCheckbox(name, defValue);
    checkbox.setTitle(title);                     // set title (ignored if null)
    checkbox.setDescription(description);         // set description (ignored if null)
    addItem(checkbox.getView());
    return checkbox;
  }
  public SettingsCheckbox   addCheckbox           (String title, String name, boolean defValue) {
    return addCheckbox(title, null, name, defValue);
  }
  public SettingsCheckbox   addCheckbox           (String name, boolean defValue) {
    return addCheckbox(null, null, name, defValue);
  }
  
  /**
   * Labels and stored values are paired by index, so values needs at least as many entries as
   * items.
   */
  public SettingsSpinner    addSpinner            (String title, String description, String name, String defValue, String[] items, String[] values) {
    SettingsSpinner spinner = new SettingsSpinner(name, defValue, items, values);
    spinner.setTitle(title);                      // set title (ignored if null)
    spinner.setDescription(description);          // set description (ignored if null)
    addItem(spinner.getView());
    return spinner;
  }
  public SettingsSpinner    addSpinner            (String title, String name, String defValue, int itemsId, int valuesId) {
    return addSpinner(title, null, name, defValue, MainActivity.hThis.getResources().getStringArray(itemsId), MainActivity.hThis.getResources().getStringArray(valuesId));
  }
  public SettingsSpinner    addSpinner            (String name, String defValue, int itemsId, int valuesId) {
    return addSpinner(null, null, name, defValue, MainActivity.hThis.getResources().getStringArray(itemsId), MainActivity.hThis.getResources().getStringArray(valuesId));
  }
  
  public SettingsFilepicker addFilepicker         (String title, String description, String name, String defValue) {
    SettingsFilepicker filepicker = new SettingsFilepicker(name, defValue);
    filepicker.setTitle(title);
    filepicker.setDescription(description);
    addItem(filepicker.getView());
    return filepicker;
  }
  public SettingsFilepicker addFilepicker         (String title, String name, String defValue) {
    return addFilepicker(title, null, name, defValue);
  }
  
  
  //
  // -------------------------------------------------------------------------------------------
  //
  
  public class SettingsItem {
    protected String          name;
    protected SettingsItem    depender;
    protected boolean         enabled;
    /**
     * Holds what config.getSetting returned at construction. The getValue methods cast it, so
     * callers must use the getter that matches the default type the row was built with.
     */
    protected Object          value;
    protected Object          defValue;
    
    private   TextView        tvTitle;
    private   TextView        tvDescription;
    protected View            content;
    
    /**
     * The constructors differ only in the default's type, which selects the matching
     * config.getSetting overload before ini inflates the layout.
     */
    SettingsItem      (int layout, String name, String defValue) {
      this.defValue   = defValue;
      this.value      = config.getSetting(name, defValue);
      ini(layout, name);
    }
    SettingsItem      (int layout, String name, int defValue) {
      this.defValue   = defValue;
      this.value      = config.getSetting(name, defValue);
      ini(layout, name);
    }
    SettingsItem      (int layout, String name, boolean defValue) {
      this.defValue   = defValue;
      this.value      = config.getSetting(name, defValue);
      ini(layout, name);
    }
    /**
     * Every row layout must contain these title and description ids. The description stays hidden
     * until setDescription gets a non-null text.
     */
    private void              ini               (int layout, String name) {
      this.name       = name;
      this.content    = inflater.inflate(layout, null);
      this.enabled    = true;
      this.depender   = null;
      this.tvTitle    = (TextView)content.findViewById(R.id.idSettingsItemTitle);
      this.tvDescription= (TextView)content.findViewById(R.id.idSettingsItemDescription);
      this.tvTitle.setTextColor(Utils.getTextColorOfMode());
      this.tvDescription.setTextColor(Utils.getTextColorOfMode());
      tvDescription.setVisibility(View.GONE);
    }
    public SettingsItem       setTitle          (String title) {
      if (title != null) this.tvTitle.setText(title);
      return this;
    }
    public SettingsItem       setDescription    (String description) {
      if (description != null) {
        this.tvDescription.setText(description);
        tvDescription.setVisibility(View.VISIBLE);
      }
      return this;
    }
    
    /**
     * Here this only greys out the texts. Subclasses override it to disable their input widget
     * too.
     */
    public SettingsItem       setEnabled        (boolean enabled, SettingsItem depender) { this.enabled = enabled; this.depender = depender; 
      tvTitle.setEnabled(enabled);
      tvDescription.setEnabled(enabled);
      return this; 
    }
    public SettingsItem       setEnabled        (boolean enabled) { return setEnabled(enabled, depender); }
    public SettingsItem       setOnLongClickListener(View.OnLongClickListener onLongClick) {
      content.setOnLongClickListener(onLongClick);
      return this; 
    }
    
    public View               getView           () { return content; }
    
    public String             getValueString    () { return (String)value; }
    /**
     * Falls back to parsing defValue, which must then be a numeric string. For example, a stored
     * "abc" with default "14" gives 14.
     */
    public Integer            getValueInteger   () { if (Utils.isNumeric((String)value)) return Integer.valueOf((String)value); return Integer.valueOf((String)defValue); }
    public boolean            getValueBoolean   () { return (boolean)value; }
    
    public SettingsItem       setOnClickListener() { return this; };
  }
  
  /**
   * Progress runs from 0 to max and stands for progress + min. The example's text size is that
   * value plus offset, in fontsizeUnit.
   */
  public class SettingsSeekbar  extends SettingsItem {
    private int               fontsizeUnit  = TypedValue.COMPLEX_UNIT_SP;// unit of the example's font size
    private int               offset        = 0;                        // 0 = seekbar value = fontsize; 12 = seekbar value + 12 = fontsize
    private int               min           = 0;                        // minimum value
    /**
     * After setRange this holds max minus min, which is the seekbar's own maximum, not the largest
     * setting value.
     */
    private int               max           = 100;                      // maximum value
    private boolean           isExample     = false;                    // specifies if seekbar has an example or not
    private final SeekBar     seek;
    private final TextView    tvExample;
    private final TextView    tvValue;
    SettingsSeekbar           (String name, String defValue) {
      super(R.layout.settings_seekbar, name, defValue);
      this.seek       = (SeekBar)content.findViewById(R.id.idSettingsSeekbar);
      this.tvExample  = (TextView)content.findViewById(R.id.idSettingsSeekbarExample);
      this.tvValue    = (TextView)content.findViewById(R.id.idSettingsSeekbarValue);
      //
      this.tvExample.setTextColor(Utils.getTextColorOfMode());
      // ---------- logic ------------
      int value = getValueInteger();
      tvValue.setText(value + "");
      // min is still 0 here, so progress is the raw stored value; setRange rebases it later.
      seek.setProgress(value);
      seek.setMax(max);
      seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStopTrackingTouch (SeekBar seekBar) { // updates config value
          // This runs only when a touch ends, so a drag stores just its final position.
          // Programmatic setProgress calls never store anything.
          int value = seek.getProgress() + min;
          config.setSetting(name, String.valueOf(value));
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onProgressChanged   (SeekBar seekBar, int progress, boolean fromUser) { // updates displayed text
          // Example: with min 6 and offset 0, progress 8 shows 14 and sizes the example at 14.
          // With min 0 and offset 12, progress 5 shows 5 and sizes it at 17.
          int value = progress + min;
          tvValue.setText(value + "");
          value += offset;
          if (isExample) tvExample.setTextSize(fontsizeUnit, value);
        }
      });
    }
    /**
     * Applies the new offset at once instead of waiting for the next progress change.
     */
    public SettingsSeekbar    setOffset         (int offset) { this.offset = offset;
      int value = seek.getProgress() + min;
      tvValue.setText(value + "");
      value += this.offset;
      if (isExample) tvExample.setTextSize(fontsizeUnit, value);
      return this;
    }
    /**
     * Example: setRange(18, 99) makes the seekbar max 81 and turns a stored 30 into progress 12.
     * Progress is recomputed from the stored value, not from the current progress, which was set
     * without min.
     */
    public SettingsSeekbar    setRange          (int min, int max) { this.min = min; this.max = max - this.min;
      int val = getValueInteger() - this.min;
      seek.setProgress(val);
      seek.setMax(this.max);
      return this;
    }
    public SettingsSeekbar    setExampleVisibility(boolean visible) { this.isExample = visible;
      // Uses the default sp unit and the raw stored value. Later calls to setOffset or
      // setFontsizeUnit apply the size again with the minimum, offset and unit.
      if (isExample) tvExample.setTextSize((int)getValueInteger());
      tvExample.setVisibility(isExample ? View.VISIBLE : View.GONE);
      return this;
    }
    public SettingsSeekbar    setValueVisibility(boolean visible) {
      tvValue.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      return this;
    }
    public SettingsSeekbar    setFontsizeUnit   (int unit) { this.fontsizeUnit = unit; 
      int value = seek.getProgress() + min + offset;
      if (isExample) tvExample.setTextSize(fontsizeUnit, value);
      return this;
    }
    
  }
  
  public class SettingsCheckbox extends SettingsItem {
    private final CheckBox check;
    SettingsCheckbox    (String name, boolean defValue) {
      super(R.layout.settings_checkbox, name, defValue);
      this.check      = (CheckBox)content.findViewById(R.id.idSettingsCheckbox);
      check.setChecked(getValueBoolean());
      check.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The CheckBox has already toggled itself when onClick runs, so its new state is stored
          // as is.
          if (enabled)
          config.setSetting(name, check.isChecked());
        }});
      content.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (enabled) {
            // Taps elsewhere on the row toggle the box by hand. The enabled check keeps a disabled
            // row from changing its setting.
            check.setChecked(!check.isChecked());
            config.setSetting(name, check.isChecked());
          }
        }});
    }
    /**
     * Also disables the CheckBox itself, since its click handler and the row's both rely on
     * this.enabled otherwise.
     */
    @Override public SettingsItem setEnabled        (boolean enabled, SettingsItem depender) { check.setEnabled(enabled);
    return super.setEnabled(enabled, depender);
  }  
  }
  
  public class SettingsSpinner  extends SettingsItem {
    private final SpinnerEx   spinner;
    SettingsSpinner      (String name, String defValue, String[] items, String[] values) {
      super(R.layout.settings_spinner, name, defValue);
      this.spinner    = new SpinnerEx(context, content.findViewById(R.id.idSettingsSpinner));
      // ---------- logic ------------
      for (int i = 0; i < items.length; i++) {
        // If several values equal the stored one, the last match is selected. If none match, no
        // position is set here.
        spinner.add(items[i], values[i]);
        if (values[i].equals(getValueString())) spinner.setPosition(i);
      }
      spinner.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {
        @Override public void onItemSelected   (int position, Object value) {
          // The chosen entry's value, not its label, is stored.
          config.setSetting(name, (String)value);
        }});
      
    };
    @Override public SettingsItem setEnabled        (boolean enabled, SettingsItem depender) { spinner.getView().setEnabled(enabled);
      return super.setEnabled(enabled, depender);
    }
  }
  
  public class SettingsFilepicker extends SettingsItem {
    SettingsFilepicker    (String name, String defValue) {
      super(R.layout.settings_custom, name, defValue);
      //
      content.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          FilePicker filepicker = new FilePicker(context);
          filepicker.setRoot(Config.appDir);
          filepicker.setSelectMultiple(false);
          filepicker.setDirectoriesOnly();
          filepicker.setFilePickerListener(new FilePicker.FilePickerListener() {
            @Override public void onSelected(ArrayList<File> files) {
              File selectedFile = files.size() > 0 ? files.get(0) : null;
              if (selectedFile == null) return;
              // Stores the absolute path with a trailing separator, e.g. /storage/lexicon becomes
              // /storage/lexicon/, then reloads the configuration at once instead of waiting for
              // onClose.
              config.setSetting(name, selectedFile.getAbsolutePath() + File.separator);
              config.loadConfig();
            }});
          filepicker.show();
        }});
    }
  }
}
