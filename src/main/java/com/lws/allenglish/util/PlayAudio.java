/*
 * Wraps one TextToSpeech engine that is bound to the application context rather than to an
 * activity.
 */
package com.lws.allenglish.util;

import android.speech.tts.TextToSpeech;

import com.calrirex.listen.BaseApplication;

import java.util.Locale;

/**
 * Speaks words with the system's TextToSpeech (English); killTTS() shuts the engine down.
 */
public class PlayAudio {
    private TextToSpeech tts;

    public PlayAudio() {
        // Engine setup runs asynchronously, so play() can be called before onInit has set the
        // language.
        tts = new TextToSpeech(BaseApplication.getInstance(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The language is switched to US English only when the engine reports a successful
                // start.
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }

    public void play(String word) {
        // QUEUE_FLUSH cuts off whatever is still being spoken; the word itself also serves as the
        // utterance id.
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, word);
    }

    /**
     * stop() comes before shutdown(); after shutdown this object cannot speak again.
     */
    public void killTTS() {
        tts.stop();
        tts.shutdown();
    }
}
