/*
 * Tests Talker: text queued until the speech engine works, and the sentence built for an incoming
 * SMS from the reading options. Before each test the last engine language is set to English and a
 * fixed morning timestamp is built, and the default locale is restored afterwards because one test
 * switches it. The options helper writes the five flags that decide which parts of a message are
 * spoken.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.util.Talker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TalkerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Locale phoneLocale = Locale.getDefault();
	private long march5;

	@Before
	public void englishEngine() {
		Settings.setStringPref("LAST_TTS_LANG", "en", app);
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 5, 9, 5);
		// Built in the local zone, so the spoken time reads 9:05 whatever zone the machine uses.
		march5 = c.getTimeInMillis();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(phoneLocale);
	}

	private void options(boolean sender, boolean number, boolean date, boolean time, boolean text) {
		Settings.setBooleanPref("OPTION_SMS_SENDER", sender, app);
		Settings.setBooleanPref("OPTION_SMS_NUMBER", number, app);
		Settings.setBooleanPref("OPTION_SMS_DATE", date, app);
		Settings.setBooleanPref("OPTION_SMS_TIME", time, app);
		Settings.setBooleanPref("OPTION_SMS_TEXT", text, app);
	}

	@Test
	public void queuedTextWaitsForAWorkingEngineAndTheMusicVolumeComesBackAfterIt() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Settings.setIntPref("READER_VOLUME", 9, app);
		Talker talker = Talker.getInstanceAndInitialize(app);
		TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The first engine reports failure, and speaking is expected to create a new engine rather
		// than drop the text.
		Phone.answerEngineInit(TextToSpeech.ERROR);
		talker.speak("One");
		talker.speak("Two");
		assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());

		Phone.answerEngineInit(TextToSpeech.SUCCESS);
		// Both queued texts are spoken in order once the later engine succeeds, and the music
		// stream is back at its earlier 3 even though the reader volume is 9.
		assertEquals(Arrays.asList("One", "Two"), Phone.spoken());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		talker.forcedRelease();
	}

	@Test
	public void messageTextFollowsTheReadingOptions() {
		options(true, true, true, true, true);
		assertEquals("New message, from Maria, +421900111222, on 5 March, at 9:05. Hi",
				Talker.getMessageTextToSpeak("Maria", "+421900111222", march5, "Hi", app));
		// Without a contact name the sender is the number, which is then not said twice.
		assertEquals("New message, from +421900111222, on 5 March, at 9:05. Hi",
				Talker.getMessageTextToSpeak("+421900111222", "+421900111222", march5, "Hi", app));

		options(false, true, false, false, false);
		// With only the number option on, the sentence keeps the opening and the number but no
		// preposition and no message text.
		assertEquals("New message, +421900111222, ", Talker.getMessageTextToSpeak("Maria", "+421900111222", march5, "Hi", app));
	}

	@Test
	public void prepositionsAreSaidOnlyInSupportedLanguages() {
		Locale.setDefault(Locale.KOREAN);
		Settings.setStringPref("LAST_TTS_LANG", "ko", app);
		options(true, false, false, true, true);
		// Under Korean the sender and time are kept but said without the from and at words used in
		// English.
		assertEquals("New message, Maria, 9:05. Hi", Talker.getMessageTextToSpeak("Maria", "1", march5, "Hi", app));
	}

	@Test
	public void newMessagePhraseIsCachedAgainAfterALanguageChange() {
		Settings.setStringPref("LAST_TTS_LANG", "sk", app);
		Settings.setStringPref("READING_NEW_MESSAGE", "Nova sprava", app);
		Settings.setStringPref("TEXT_NEW_SMS", "Old phrase", app);
		options(false, false, false, false, true);

		// Only the text option is on, leaving ", . " between phrase and text; the phrase comes
		// from the stored new-message reading, and the language is now recorded as "en".
		assertEquals("Nova sprava, . Hi", Talker.getMessageTextToSpeak("Maria", "1", march5, "Hi", app));
		assertEquals("en", Settings.getStringPref("LAST_TTS_LANG", "", app));
		Settings.setStringPref("READING_NEW_MESSAGE", "Changed", app);
		// Changing the stored phrase afterwards has no effect, as the phrase was kept when the
		// language changed.
		assertEquals("Nova sprava, . Hi", Talker.getMessageTextToSpeak("Maria", "1", march5, "Hi", app));
	}

}
