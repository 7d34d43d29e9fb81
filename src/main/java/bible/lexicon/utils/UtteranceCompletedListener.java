/*
 * Forwards TextToSpeech utterance-completed callbacks to the onDone method of the Text2Speech
 * instance it was given.
 */
package bible.lexicon.utils;

import android.speech.tts.TextToSpeech;

class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

    final Text2Speech text2Speech;

    UtteranceCompletedListener(final Text2Speech text2Speech) {
        this.text2Speech = text2Speech;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        this.text2Speech.onDone();
    }
}
