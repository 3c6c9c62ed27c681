/*
 * Robolectric tests of the reader service on its own. Each test starts it, answers the speech
 * engine's init, sends SMS broadcasts built by Phone, and moves the main looper's clock. It then
 * checks what the engine was asked to speak, along with toasts, notifications and the shake wait.
 * A stub contacts provider supplies one known name, and the settings each test writes decide
 * between reading at once and waiting for a shake.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.service.ReaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The phone's contacts, holding one person. */
	public static class Contacts extends ContentProvider {
		/**
		 * Answers any contacts query with one row {1, "Maria"} for +421900111222 and an empty
		 * cursor for every other number, so an unknown sender is read out as its number.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's columns. The two-value row fits only a two-column
			// projection, since MatrixCursor rejects rows of any other length.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getLastPathSegment().equals("+421900111222")) {
				cursor.addRow(new Object[] {1, "Maria"});
			}
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void startReader() throws Exception {
		// Registered under the contacts authority so that the service's contact lookups reach this
		// stub.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		app.startService(new Intent(app, ReaderService.class));
		Phone.startRequestedServices();
		Phone.answerEngineInit(TextToSpeech.SUCCESS);
	}

	@After
	public void stopReader() {
		Phone.stopServices();
	}

	/**
	 * Builds a one-part SMS stamped with the current time. Idling runs the receiver but not the
	 * delayed reading.
	 */
	private void smsArrives(String sender, String text) throws Exception {
		app.sendBroadcast(Phone.smsReceived(sender, System.currentTimeMillis(), text));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sets the call state on the telephony shadow and idles, so the change is handled before the
	 * test goes on.
	 */
	private void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void smsIsReadAloudWithTheContactNameAfterTwoAndAHalfSeconds() throws Exception {
		smsArrives("+421900111222", "Lunch at noon?");
		// Nothing has been spoken at 2.4 s and the message has been by 2.6 s, which places the
		// reading delay between the two.
		ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
		assertEquals(Collections.emptyList(), Phone.spoken());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("New message, from Maria, . Lunch at noon?"), Phone.spoken());

		smsArrives("+421900999888", "Unknown here");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The second number is not in the stub, so the number itself is read.
		assertEquals("New message, from +421900999888, . Unknown here", Phone.spoken().get(1));
	}

	@Test
	public void silentRingerShowsTheMutedToastOnly() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		smsArrives("+421900111222", "Psst");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.notif_reader_muted), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), Phone.spoken());
	}

	@Test
	public void smsDuringACallIsReadWhenTheCallEnds() throws Exception {
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		smsArrives("+421900333444", "First");
		smsArrives("+421900333444", "Second");
		// Ten seconds of the call pass with nothing spoken, and ending the call reads both queued
		// messages in arrival order.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(Collections.emptyList(), Phone.spoken());

		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList("New message, from +421900333444, . First", "New message, from +421900333444, . Second"),
				Phone.spoken());
	}

	@Test
	public void shakeModeReadsOnShakeAndRereadsWithRepeatOn() throws Exception {
		Settings.setBooleanPref("MODE_SHAKE", true, app);
		Settings.setBooleanPref("REPEAT_ON_SHAKE", true, app);
		Phone.hasAccelerometer();
		smsArrives("+421900333444", "Shake me");
		assertTrue(ReaderService.isWaitingForShake());
		assertEquals(Collections.emptyList(), Phone.spoken());

		Phone.shake();
		assertEquals(Arrays.asList("New message, from +421900333444, . Shake me"), Phone.spoken());
		// With repeat on, the service keeps waiting after it reads, so a later shake can read the
		// message again.
		assertTrue(ReaderService.isWaitingForShake());

		Thread.sleep(3100); // a shake is followed by three seconds in which none is taken
		Phone.shake();
		assertEquals(2, Phone.spoken().size());
		assertEquals(Phone.spoken().get(0), Phone.spoken().get(1));
	}

	@Test
	public void shakeModeTakesTheStoredSensitivityAgainWhenTheScreenGoesOff() throws Exception {
		Settings.setBooleanPref("MODE_SHAKE", true, app);
		Phone.hasAccelerometer();
		smsArrives("+421900333444", "In my pocket");
		// The sensitivity is changed after the wait has begun. The screen-off broadcast makes the
		// service use the stored value, and four readings, a third of what shake sends, are then
		// enough.
		Settings.setStringPref(R.string.SHAKE_SENSITIVITY, "4", app);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();

		Phone.accelerometer(30, -30, 30, -30);
		assertEquals(Arrays.asList("New message, from +421900333444, . In my pocket"), Phone.spoken());
	}

	@Test
	public void shakeModeDropsTheQueueWhenTheTimeoutRunsOut() throws Exception {
		Settings.setBooleanPref("MODE_SHAKE", true, app);
		// The timeout is stored as a string of milliseconds: 30000 gives 30 s, so the wait is
		// still on at 29 s and over at 31 s.
		Settings.setStringPref(R.string.SHAKE_TIMEOUT, "30000", app);
		Phone.hasAccelerometer();
		smsArrives("+421900333444", "Too late");
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertTrue(ReaderService.isWaitingForShake());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(ReaderService.isWaitingForShake());

		// Once the queue is dropped, a shake reads nothing.
		Phone.shake();
		assertEquals(Collections.emptyList(), Phone.spoken());
	}

	@Test
	public void shakeModeWithoutAccelerometerNotifiesTheError() throws Exception {
		Settings.setBooleanPref("MODE_SHAKE", true, app);
		// Without an accelerometer the service does not wait. Notification 111111 carries the
		// shake error title, with the exception message as its text.
		smsArrives("+421900333444", "No sensor");
		assertFalse(ReaderService.isWaitingForShake());
		Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111111);
		assertEquals(app.getString(R.string.notif_error_shake), error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.exc_acceleration_sensor_not_supported),
				error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

}
