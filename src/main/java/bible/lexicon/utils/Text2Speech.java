/*
 * Reads Bible text aloud with the Android TextToSpeech engine and provides a dialog for language,
 * speed, passage choice and play/pause/stop. ini must be called first. It creates the engine, and
 * once the engine reports ready, builds the dialog and shows it on success. The passage selector
 * fills text with the chosen passage content. play then reapplies the stored language and speed
 * settings and speaks the whole text. Settings are kept in the app Config under the static keys,
 * and an optional OnTTSListener is told when speech starts.
 */
package bible.lexicon.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import bible.lexicon.Config;
import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;
import bible.lexicon.modules.Bible;
import bible.lexicon.modules.Book;
import bible.lexicon.ui.PassageSelector;
import bible.lexicon.ui.controls.SpinnerEx;

import java.util.Locale;

public class Text2Speech {

    /**
     * Config keys: the language is stored as a bare language code and the speed as seek-bar
     * progress.
     */
    public static String SETT_TTS_LANGUAGE = "settTTSLanguage";
    public static String SETT_TTS_SPEED = "settTTSSpeed";
    public static String SETT_TTS_PITCH = "settTTSPitch";
    private final Context context;
    private final Bible bible;
    private final Config config;
    private TextToSpeech tts;
    private boolean paused = true;
    private int position;
    private String text;
    private OnTTSListener listener;
    private PassageSelector psPassage;
    private ImageView btPlay;
    private ImageView btPause;
    private Button btPassage;
    private AlertDialog dlgTTS;

    public Text2Speech(Context context, Bible bible) {
        this.context = context;
        this.listener = null;
        this.dlgTTS = null;
        this.bible = bible;
        // Get app config
        this.config = MainActivity.hThis.config;
        iniPassageSelector();
    }

    /**
     * Without a bible there is no selector, and tapping the passage button does nothing.
     */
    protected void iniPassageSelector() {

        this.psPassage = null;

        if(this.bible != null) {

            this.psPassage = new PassageSelector(this.context, this.bible.module, true);
            final Text2Speech the = this;

            this.psPassage.setMinimalSelectionChapter(true);

            this.psPassage.setOnSubmitListener(new PassageSelector.OnSubmitListener() {
                @Override
                public void onClick(String passageName, Book.BookPassage passageData) {

                    // Validate selection
                    if(!passageName.equals("")) {
                        // Set name
                        the.btPassage.setText(passageName);

                        // A single passage is read as a range from its start to itself.
                        Book.BookPassageContent data = Book.getPassageContent(
                                the.bible.module,
                                passageData.getFrom(),
                                passageData.isRange ? passageData.getTo() : passageData.getFrom()
                        );

                        // Only replaces the text; speech starts when Play is pressed.
                        the.text = data.content;
                    }
                }
            });
        }
    }

    // Life Cycle Callbacks

    public void ini() {

        final Text2Speech the = this;

        // The engine starts asynchronously, so the dialog and its buttons exist only after onInit
        // runs.
        this.tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // The dialog is built even when initialization fails, but it is shown only on
                // success.
                the.iniConfigDialog();

                // If TTS was successfully innitialized OK was returned.
                if (status == TextToSpeech.SUCCESS) {
                    Debug.log("TTS", "Inicialization successfull", true);
                    the.show();
                } else {
                    Debug.log("TTS", "Inicialization failed", true);

                }
            }
        });

        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

                // Forwards the start of each utterance to the optional listener.
                the.onPlay();
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {

            }
        });
    }

    /**
     * Uses this.tts to test languages, so it must run after the engine is created, as it does from
     * onInit.
     */
    private void iniConfigDialog() {

        final Text2Speech the = this;

        //#region Create dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this.context,
                        (Config.isNightMode ?
                                R.style.DialogBoxesCustomDark :
                                R.style.DialogBoxesCustom)
                )
        );

        builder.setNegativeButton(MainActivity.hThis.getString(R.string.dialogBoxesCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        //#endregion Create dialog

        //#region Create view

        LayoutInflater inflater = (LayoutInflater)MainActivity.hThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tts, null);

        //#endregion Create view

        //#region Fill data

        // Fill languages

        Locale[] locales = Locale.getAvailableLocales();
        String selectedLocale = this.config.getSetting(SETT_TTS_LANGUAGE, Locale.getDefault().getLanguage());
        int selectedLangIndex = 0;

        SpinnerEx sLang = new SpinnerEx(this.context, view.findViewById(R.id.idTTSLanguageValue));
        // Only locales for which the engine answers exactly LANG_AVAILABLE are listed; the more
        // specific country-level answers are skipped. The selected index is the last listed locale
        // whose language matches the stored code, or 0 if none matches.
        for(int i = 0; i < locales.length; i++) {
            int result = this.tts.isLanguageAvailable(locales[i]);
            if(result == TextToSpeech.LANG_AVAILABLE) {
                // Add locale
                sLang.add(locales[i].getDisplayName(), locales[i]);
                // Get selected index
                if(locales[i].getLanguage().equals(selectedLocale))
                    selectedLangIndex = sLang.getItems().size() - 1;
            }
        }

        sLang.setPosition(selectedLangIndex);

        sLang.setOnItemListener(new SpinnerEx.OnSpinnerExItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object data) {
                Locale locale = (Locale) data;
                // Only the language code is saved, so the country part of the chosen locale is
                // dropped and applied on the next play.
                the.config.setSetting(SETT_TTS_LANGUAGE, locale.getLanguage());
            }
        });

        // Set speed

        SeekBar sbSpeed = (SeekBar) view.findViewById(R.id.idTTSSpeedValue);
        // Progress runs from 0 to 20 and iniTTS divides by 10. The default 10 gives rate 1.0, and
        // 15 gives 1.5.
        sbSpeed.setMax(20);
        sbSpeed.setProgress(this.config.getSetting(SETT_TTS_SPEED, 10));

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every change, and takes effect the next time play calls iniTTS.
                the.config.setSetting(SETT_TTS_SPEED, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Select passage

        this.btPassage = (Button) view.findViewById(R.id.idTTSPassageValue);
        view.findViewById(R.id.idTTSPassageValue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(the.psPassage != null)
                    the.psPassage.show();
            }
        });

        // Player

        // Play

        this.btPlay = (ImageView)view.findViewById(R.id.idTTSPlayerPlay);
        this.btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                the.play();
            }
        });

        // Pause

        this.btPause = (ImageView)view.findViewById(R.id.idTTSPlayerPause);
        this.btPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                the.pause();
            }
        });
        // Only one of Play and Pause is visible at a time; Play starts visible.
        this.btPause.setVisibility(View.INVISIBLE);

        // Stop

        view.findViewById(R.id.idTTSPlayerStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                the.stop();
            }
        });

        //#endregion Fill data

        //#region Show dialog

        builder.setView(view);
        builder.setTitle(this.context.getString(R.string.ttsTitle));
        // Created but not shown; show() displays it.
        this.dlgTTS = builder.create();

        //#endregion Show dialog
    }

    /**
     * Reapplies the saved language and speed before each play. It returns false when the language
     * has no data or is unsupported.
     */
    private boolean iniTTS() {

        // Get selected language
        String selectedLang = this.config.getSetting(SETT_TTS_LANGUAGE, Locale.getDefault().getLanguage());

        // Built from the language code alone, matching what the dialog stores.
        Locale locale = new Locale(selectedLang);
        int result = this.tts.setLanguage(locale);

        // A failed language change aborts play with the buttons left as they were.
        if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
            // Language not supported
            Debug.log("TTS", "Language is not supported", true);
            return false;
        }

        // Speed
        int speed = this.config.getSetting(SETT_TTS_SPEED, 10);
        float spd = speed / 10f;
        Debug.log("TTS", "speed: " + spd, true);
        this.tts.setSpeechRate(spd);

        return true;
    }

    public void show() {

        // Throws until onInit has created the dialog.
        this.dlgTTS.show();
    }

    /**
     * Replaces the text and starts reading it from the beginning.
     */
    public void read(String text) {

        this.text = text;
        play();
    }

    public void play() {

        if(this.tts != null) {

            if(!iniTTS())
                return;

            this.btPlay.setVisibility(View.INVISIBLE);
            this.btPause.setVisibility(View.VISIBLE);
            this.paused = false;
            // QUEUE_FLUSH drops anything still speaking or queued, so each play restarts the
            // current text from its start.
            this.tts.speak(this.text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public void pause() {

        if(this.tts != null) {

            this.btPlay.setVisibility(View.VISIBLE);
            this.btPause.setVisibility(View.INVISIBLE);
            this.paused = true;
            // The engine is stopped rather than paused, so the next play begins from the start of
            // the text again.
            this.tts.stop();
        }
    }

    /**
     * Behaves the same as pause for both the buttons and the engine.
     */
    public void stop() {

        if(this.tts != null) {

            this.btPlay.setVisibility(View.VISIBLE);
            this.btPause.setVisibility(View.INVISIBLE);
            this.paused = true;
            this.tts.stop();
        }
    }

    public void close() {

        // Speech is stopped before shutdown releases the engine.
        this.stop();

        if(this.tts != null)
            this.tts.shutdown();
    }

    public void setPosition() {
    }

    public void setListener(OnTTSListener handler) {
        this.listener = handler;
    }

    /**
     * Called by UtteranceCompletedListener when an utterance finishes; it currently does nothing.
     */
    final void onDone() {
    }

    private void onConfigDone() {
        if(this.listener != null)
            this.listener.onConfigDone();
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onPlay() {
        if(this.listener != null)
            this.listener.onPlay();
    }

    public interface OnTTSListener {
        void onTextGrab();
        void onConfigDone();
        void onPlay();
        void onPause(boolean paused);
        void onStop();
        void onDone();
    }
}
