package com.iflytek.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Stand-in for the online speech service, which can't be had here: the same calls, spoken by
 * Android's own TextToSpeech. Text asked for before the engine is ready is spoken once it is.
 */
public class TtsOnline implements TextToSpeech.OnInitListener {
	private static TtsOnline instance;
	private final TextToSpeech tts;
	private String pending;

	private TtsOnline(Context context) {
		tts = new TextToSpeech(context.getApplicationContext(), this);
	}

	public static synchronized TtsOnline getInstance(Context context) {
		if (instance == null) {
			instance = new TtsOnline(context);
		}
		return instance;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && pending != null) {
			tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "TtsOnline");
		}
		pending = null;
	}

	public void playTts(String text) {
		if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TtsOnline") != TextToSpeech.SUCCESS) {
			pending = text;
		}
	}

	public void stopSpeaking() {
		pending = null;
		tts.stop();
	}
}
