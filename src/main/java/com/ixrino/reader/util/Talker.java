/*
 * Speaks text through one shared TextToSpeech engine and queues requests while the engine is being
 * created or is already talking. speak either hands text straight to speakText or adds it to
 * waitingSpeechList and starts init. onInit and onUtteranceCompleted then take the queue head one
 * text at a time. While a text plays, the music stream is set to the reader volume and put back
 * afterwards. Once the queue is empty, releaseTimer shuts the engine down after its timeout, and
 * the next speak builds a new one.
 */
package com.ixrino.reader.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.reader.C;
import com.ixrino.reader.R;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.bo.Actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Talker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private final static String LOG_TAG = "com.ixrino.readpro.util.Talker";
	private static TextToSpeech tts;
	private static Context context;
	private static AudioManager audioManager;
	private float pitch, rate;
	private static boolean initialized = false;
	private static boolean initializing = false;
	private static String currentSpeech = "";
	private static Locale ttsLocale;
	private static int currentVolume;
	/**
	 * Texts waiting for the engine, oldest first; the synchronized wrapper makes each single add,
	 * get and remove atomic.
	 */
	private static List<String> waitingSpeechList = Collections.synchronizedList(new ArrayList<String>());
	private static Talker talker;

	/**
	 * One-shot timer: when it runs out it releases the engine only if nothing is queued and
	 * nothing is playing, otherwise it restarts itself for another full timeout.
	 */
	private static CountDownTimer releaseTimer = new CountDownTimer(
			C.DefValue.TALKER_RELEASE_TIMEOUT, C.DefValue.TALKER_RELEASE_TIMEOUT) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if (waitingSpeechList.isEmpty() && !isReading()) {
				release();
			} else {
				releaseTimer.start();
			}
		}

	};

	public static Talker getInstance(Context contextToSet) {
		return getInstance(contextToSet, false);
	}

	public static Talker getInstanceAndInitialize(Context contextToSet) {
		return getInstance(contextToSet, true);
	}

	/**
	 * The context is replaced on every call, so toasts, broadcasts and preferences use whichever
	 * context was passed last; init runs only when asked for.
	 */
	private static Talker getInstance(Context contextToSet, boolean init) {
		context = contextToSet;
		if (talker == null) {
			talker = new Talker();
		}
		if (init) {
			init();
		}
		return talker;
	}

	/**
	 * Creates the engine only when there is none. Speech waits in the queue until onInit reports
	 * success.
	 */
	protected static void init() {
		if (tts == null) {
			initializing = true;
			tts = new TextToSpeech(context, talker);
		}
		// The listener and audio manager are set again even when the engine already exists.
		tts.setOnUtteranceCompletedListener(talker);
		audioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * After this tts is null, so isReading returns false and the next speak queues its text and
	 * calls init to build a fresh engine.
	 */
	private static void release() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		tts = null;
		initialized = false;
	}

	/**
	 * Only SUCCESS marks the engine initialized; any other status releases the engine, so the next
	 * speak creates a new one. The init broadcast goes out for every status and carries whether it
	 * succeeded.
	 */
	@Override
	public void onInit(int status) {
		Intent initIntent = new Intent(Actions.TTS_ENGINE_INIT);
		switch (status) {
		case TextToSpeech.LANG_NOT_SUPPORTED:
			Toast.makeText(context,
					"Error - language not supported. Please go to TTS settings and change language.", Toast.LENGTH_LONG)
					.show();
			break;
		case TextToSpeech.LANG_MISSING_DATA:
			Toast.makeText(context,
					"Error - missing language data. Please go to TTS settings and install language.",
					Toast.LENGTH_LONG).show();
			break;
		case TextToSpeech.SUCCESS:
			if (tts != null) {
				ttsLocale = tts.getLanguage();
			}
			// Uses the engine's language when it reported one and the device default otherwise,
			// e.g. an engine set to German gives de.
			String language = ttsLocale != null ? tts.getLanguage()
					.getLanguage() : Locale.getDefault().getLanguage();
			initIntent.putExtra(Actions.Extras.TTS_LANGUAGE_CODE, language);
			Settings.setStringPref(C.PrefKey.LAST_TTS_LANG, language, context);
			// This runs before initialized is set, which works because speakText uses tts
			// directly; with nothing queued the release timer starts so an idle engine is shut
			// down later.
			if (!processWaitingSpeech()) {
				releaseTimer.start();
			}
			initialized = true;
		}

		initializing = false;
		if (!initialized) {
			release();
		}

		initIntent.putExtra(Actions.Extras.TTS_ENGINE_INIT_RESULT, initialized);
		context.sendBroadcast(new Intent(initIntent));
	}

	/**
	 * Speaks the oldest queued text and then removes it, returning false on an empty queue so
	 * callers start the release timer instead.
	 */
	private boolean processWaitingSpeech() {
		boolean result = false;
		if (!waitingSpeechList.isEmpty()) {
			this.speakText(waitingSpeechList.get(0));
			waitingSpeechList.remove(0);
			result = true;
		}
		return result;
	}

	public void speak(String textToSpeak) {
		// Text goes straight to the engine only when it is ready and silent. init creates an
		// engine only when tts is null, so a call during initialization does not start a second
		// one.
		if (initialized && !initializing && !isReading()) {
			releaseTimer.cancel();
			this.speakText(textToSpeak);
		} else {
			waitingSpeechList.add(textToSpeak);
			if (!initialized) {
				init();
			}
		}
	}

	private void speakText(String textToSpeak) {
		// Pitch and rate are parsed from string preferences on every text, so a changed setting
		// applies to the next one.
		pitch = Float.parseFloat(Settings.getStringPref(R.string.SPEECH_PITCH,
				R.string.SPEECH_PITCH_DEFAULT, context));

		rate = Float.parseFloat(Settings.getStringPref(R.string.SPEECH_RATE,
				R.string.SPEECH_RATE_DEFAULT, context));

		try {
			currentSpeech = textToSpeak;
			HashMap<String, String> params = new HashMap<String, String>(1);
			// An utterance id is required for onUtteranceCompleted to be called; its value is not
			// checked there.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "108");

			tts.setOnUtteranceCompletedListener(this);
			tts.setPitch(pitch);

			tts.setSpeechRate(rate);

			// Saves the current music volume before overriding it; returnVolumeSetting puts it
			// back on completion, stop or error.
			setReadingVolume();

			// QUEUE_FLUSH drops anything the engine still held, so only waitingSpeechList decides
			// the order of texts.
			tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while speaking.. " + e.getMessage());
			e.printStackTrace();
			Toast.makeText(context, "cannot speak.." + e.getMessage(),
					Toast.LENGTH_LONG).show();
			returnVolumeSetting();
		}
		// Stored even when speaking failed.
		Settings.setStringPref(R.string.LAST_READING_TEXT, textToSpeak, context);

	}

	public void stopReading() {
		// Does nothing when there is no engine or it is silent, so the volume is restored only for
		// a text that was playing.
		if (tts != null && tts.isSpeaking()) {
			tts.stop();
			returnVolumeSetting();
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// The volume is restored after each text, so the next queued text saves the user's volume
		// again. The release timer starts only after the last queued text has been spoken.
		returnVolumeSetting();
		if (!processWaitingSpeech()) {
			currentSpeech = "";
			Intent speechCompletedIntent = new Intent(
					Actions.SPEECH_COMPLETED);
			context.sendBroadcast(speechCompletedIntent);
			releaseTimer.start();
		}
	}

	public static boolean isReading() {
		return tts != null ? tts.isSpeaking() : false;
	}

	public String getCurrentSpeech() {
		return currentSpeech;
	}

	/**
	 * The reader volume defaults to half the stream maximum by integer division, e.g. a maximum of
	 * 15 gives 7.
	 */
	private static void setReadingVolume() {
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volume = Settings
				.getIntPref(
						C.PrefKey.READER_VOLUME,
						Math.round(audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2),
						context);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	private static void returnVolumeSetting() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
				0);
	}

	/**
	 * Returns true and writes the current language when it differs from the stored last language;
	 * getMessageTextToSpeak uses this to refresh its cached intro.
	 */
	public static boolean checkTTSLangChange(Context ctx) {
		boolean result = false;
		String lang = getCurrentLang();
		String lastTTSEngineLang = Settings.getStringPref(
				R.string.LAST_TTS_LANG, "", ctx);
		if (!lang.equals(lastTTSEngineLang)) {
			Settings.setStringPref(C.PrefKey.LAST_TTS_LANG, lang, ctx);
			result = true;
		}
		return result;
	}

	public static Locale getEngineLocale() {
		return ttsLocale != null ? ttsLocale : Locale.getDefault();
	}

	/**
	 * The language comes from the engine locale of the last successful init, or from the device
	 * default before one.
	 */
	public static String getCurrentLang() {
		return getEngineLocale() != null ? getEngineLocale().getLanguage(): Locale.getDefault().getLanguage();
	}

	public static String getMessageTextToSpeak(String senderNumber, long time,
			String text, Context ctx) {
		String sender = "";

		boolean speakSender = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_SENDER,
				true, ctx);
		// With sender speaking on, the contact name is looked up and the raw number is used when
		// there is none; with it off, sender stays empty.
		if (speakSender) {
			sender = Utils.getContactDisplayNameByNumber(senderNumber, ctx);
			if (sender == null || sender.isEmpty()) {
				sender = senderNumber;
			}
		}
		return getMessageTextToSpeak(sender, senderNumber, time, text, ctx);
	}

	/**
	 * Builds the phrase in a fixed order: intro, sender, number, date, time, then the text after a
	 * period. Prepositions are added only for languages in the Utils list. For example, with
	 * sender, number and text on, contact Anna, number +421 and a supported language, the result
	 * is the intro, the sender preposition with Anna, then +421, then a period and the text.
	 */
	public static String getMessageTextToSpeak(String sender, String number,
			long time, String text, Context ctx) {
		StringBuffer toSpeak = new StringBuffer();
		boolean speakSender = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_SENDER,
				true, ctx);

		boolean speakNumber = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_NUMBER,
				false, ctx);

		boolean speakDate = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_DATE, false,
				ctx);
		boolean speakTime = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_TIME, false,
				ctx);
		boolean speakText = Settings.getBooleanPref(C.PrefKey.OPTION_SMS_TEXT, true,
				ctx);

		String lang = getCurrentLang();
		boolean isLangSupported = Utils.isLanguageSupported(lang);

		// On a language change the intro is read again from READING_NEW_MESSAGE and cached in
		// TEXT_NEW_SMS; otherwise the cached value or the resource default is used.
		if (Talker.checkTTSLangChange(ctx)) {
			String newMsg = Settings.getStringPref(
					C.PrefKey.READING_NEW_MESSAGE,
					R.string.reading_new_message, ctx);
			toSpeak.append(newMsg + ", ");
			Settings.setStringPref(C.PrefKey.TEXT_NEW_SMS, newMsg, ctx);
		} else {
			toSpeak.append(Settings.getStringPref(C.PrefKey.TEXT_NEW_SMS,
					R.string.reading_new_message, ctx) + ", ");
		}

		if (speakSender) {
			if (isLangSupported) {
				toSpeak.append(Settings.getStringPref(
						C.PrefKey.READING_SENDER_PREPOSITION,
						R.string.reading_sender_preposition, ctx)
						+ " ");
			}
			toSpeak.append(sender + ", ");
		}
		if (speakNumber) {
			if (speakSender) {
				// The number is skipped when it equals the sender, which happens when no contact
				// name was found.
				if (!sender.equals(number)) {
					toSpeak.append(number + ", ");
				}
			} else {
				toSpeak.append(number + ", ");
			}
		}
		if (speakDate) {
			if (isLangSupported) {
				toSpeak.append(Settings.getStringPref(
						C.PrefKey.READING_DATE_PREPOSITION,
						R.string.reading_date_preposition, ctx)
						+ " ");
			}
			toSpeak.append(Utils.getDateText(time, ctx,
					Talker.getEngineLocale()) + ", ");
		}
		if (speakTime) {
			if (isLangSupported) {
				toSpeak.append(Settings.getStringPref(
						C.PrefKey.READING_TIME_PREPOSITION,
						R.string.reading_time_preposition, ctx)
						+ " ");
			}
			toSpeak.append(Utils.getTimeText(time, ctx));
		}
		if (speakText) {
			// The intro is always appended first, so the buffer is never empty here and the text
			// always follows a period.
			toSpeak.append(toSpeak.length() > 0 ? ". " : "");
			toSpeak.append(text);

		}
		return toSpeak.toString();
	}

	public void forcedRelease() {
		release();
	}

	/**
	 * Puts a space before every digit and keeps other characters as they are, e.g. +12 becomes + 1
	 * 2.
	 */
	private static String convertNumberToReadable(String number) {
		String readable = "";
		if (number == null || number.isEmpty()) {
			return readable;
		}
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c)) {
				readable += " " + c;
			} else {
				readable += c;
			}
		}
		return readable;
	}

}
