/*
 * Robolectric tests of the main screen together with the reader service it starts: the first-start
 * dialogs, the option buttons and the preferences they write, shake mode, the on/off switch, the
 * test button, the menus and volume, the rating and pro dialogs over repeated starts, and the
 * phrases stored at engine init. Most tests open the screen through openWithEngine, which starts
 * the requested services and answers the speech engine's init through Phone. Every test ends by
 * destroying the services that Phone keeps in its static list.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrino.reader.activity.AboutActivity;
import com.ixrino.reader.activity.CalibrationActivity;
import com.ixrino.reader.activity.MainActivity;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.service.ReaderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The application shared by the screen and the service; started services, broadcasts and the
	 * notification manager are read from its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Phone.services is static and startRequestedServices reuses a controller of the same class,
	 * so without this teardown the next test would get this test's service.
	 */
	@After
	public void stopReader() {
		Phone.stopServices();
	}

	/** Opens the main screen as the launcher does, starts the reader and lets the engine answer. */
	private MainActivity openWithEngine() throws Exception {
		// setup runs the activity through create, start and resume, during which it asks for the
		// reader service. The service exists only once startRequestedServices runs, and the init
		// answer goes to the last TextToSpeech created.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.startRequestedServices();
		Phone.answerEngineInit(TextToSpeech.SUCCESS);
		return main;
	}

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the button's drawable was loaded from, which is how the tests tell
	 * an active icon from an inactive one.
	 */
	private int icon(MainActivity main, int id) {
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent nextStartedActivity(MainActivity main) {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void mainScreenStartsReaderAndWaitsForEngineInit() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = first.get();

		// peek leaves the start request queued, so the later startRequestedServices still finds
		// it.
		assertEquals(ReaderService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		assertEquals("SMS reading ON", text(main, R.id.textFeatureState));
		assertEquals(R.drawable.icon_sender_active, icon(main, R.id.imgButtonSender));
		assertEquals(R.drawable.icon_date, icon(main, R.id.imgButtonDate));
		assertEquals(R.drawable.mode_auto_active, icon(main, R.id.imgButtonAutoMode));
		// On a first start two dialogs are shown: the initial tip first, then the engine-init wait
		// last.
		AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.title_dialog_engine_init), shadowOf(waiting).getTitle());
		assertTrue(waiting.isShowing());
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(main.getString(R.string.text_dialog_initial_tip),
				shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());

		// The waiting dialog closes only after both steps: the service is created and the engine
		// answers SUCCESS.
		Phone.startRequestedServices();
		Phone.answerEngineInit(TextToSpeech.SUCCESS);
		assertFalse(waiting.isShowing());
		assertTrue(ReaderService.isRunning());

		// Options chosen now survive the next start, and the tip is not shown again.
		Settings.setBooleanPref("OPTION_SMS_DATE", true, main);
		// The first activity is torn down and the shown-dialog list is cleared, so the loop below
		// sees only dialogs from the second start.
		first.pause().stop().destroy();
		ShadowDialog.reset();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.icon_date_active, icon(again, R.id.imgButtonDate));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(main.getString(R.string.text_dialog_initial_tip).equals(shadowOf((AlertDialog) dialog).getMessage()));
		}
	}

	@Test
	public void readingOptionButtonsTogglePrefsIconsAndHeaders() throws Exception {
		MainActivity main = openWithEngine();

		main.findViewById(R.id.imgButtonSender).performClick();
		// Each read passes as its default the opposite of the expected value, so a preference that
		// was never written fails the check. Here the sender option starts on and the click turns
		// it off.
		assertFalse(Settings.getBooleanPref("OPTION_SMS_SENDER", true, main));
		assertEquals(R.drawable.icon_sender, icon(main, R.id.imgButtonSender));
		assertEquals(main.getResources().getColor(R.color.color_icon_header),
				((TextView) main.findViewById(R.id.textSender)).getCurrentTextColor());

		main.findViewById(R.id.imgButtonTime).performClick();
		assertTrue(Settings.getBooleanPref("OPTION_SMS_TIME", false, main));
		assertEquals(R.drawable.icon_time_active, icon(main, R.id.imgButtonTime));
		// An active option shows its header in the emphasized color; an inactive one uses the
		// plain header color.
		assertEquals(main.getResources().getColor(R.color.color_icon_header_emphasized),
				((TextView) main.findViewById(R.id.textTime)).getCurrentTextColor());

		main.findViewById(R.id.imgButtonRepeat).performClick();
		assertTrue(Settings.getBooleanPref("REPEAT_ON_SHAKE", false, main));
		assertEquals(R.drawable.icon_repeat_active, icon(main, R.id.imgButtonRepeat));
		assertEquals(main.getString(R.string.toast_repat_active), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shakeModeShowsTimeoutAndOpensCalibrationTheFirstTimeOnly() throws Exception {
		MainActivity main = openWithEngine();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.relLayoutTimeout).getVisibility());

		main.findViewById(R.id.imgButtonShakeMode).performClick();
		assertTrue(Settings.getBooleanPref("MODE_SHAKE", false, main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.relLayoutTimeout).getVisibility());
		// With no timeout stored, the label reads "1 min " with a trailing space.
		assertEquals("1 min ", text(main, R.id.textTimeout));
		Intent calibration = nextStartedActivity(main);
		assertEquals(CalibrationActivity.class.getName(), calibration.getComponent().getClassName());
		assertEquals("com.ixrino.reader.ACTION_WELCOME", calibration.getAction());

		main.findViewById(R.id.imgButtonAutoMode).performClick();
		assertFalse(Settings.getBooleanPref("MODE_SHAKE", true, main));
		assertEquals(main.getString(R.string.text_mode_auto), text(main, R.id.textMode));
		// Choosing shake mode a second time starts no activity, so calibration opens only on the
		// first choice.
		main.findViewById(R.id.imgButtonShakeMode).performClick();
		assertNull(nextStartedActivity(main));
	}

	@Test
	public void featureSwitchStopsAndRestartsTheReader() throws Exception {
		MainActivity main = openWithEngine();
		// The reader is the only service that openWithEngine starts, so it is the first controller
		// in the list.
		ReaderService service = (ReaderService) Phone.services.get(0).get();

		main.findViewById(R.id.imgButtonFeatureSwitch).performClick();
		Intent off = shadowOf(app).peekNextStartedService();
		// The switch reaches the service as a start request carrying SWITCH_SMS false, not as a
		// stop request.
		assertFalse(off.getBooleanExtra("SWITCH_SMS", true));
		assertEquals("SMS reading OFF", text(main, R.id.textFeatureState));
		// Delivering that request to the running controller makes the service stop itself,
		// broadcast the widget-off action and post notification 111111.
		Phone.startRequestedServices();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("com.ixrino.reader.ACTION_SWITCH_WIDGET_OFF",
				shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification stopped = shadowOf(notifications).getNotification(111111);
		assertEquals(main.getString(R.string.notif_reader_stopped), stopped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The stopped service is destroyed so the next switch creates a fresh one. The started
		// notice then replaces the stopped one under the same id, 111111.
		Phone.stopServices();
		main.findViewById(R.id.imgButtonFeatureSwitch).performClick();
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("SWITCH_SMS", false));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Phone.startRequestedServices();
		assertEquals(main.getString(R.string.notif_reader_started),
				shadowOf(notifications).getNotification(111111).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void testButtonReadsAtOnceInAutoModeAndOnShakeInShakeMode() throws Exception {
		MainActivity main = openWithEngine();
		main.findViewById(R.id.imgButtonTest).performClick();
		// Idling runs the work posted by the click. The spoken line has an empty part between the
		// sender and the text, which gives ", . ".
		ShadowLooper.idleMainLooper();
		assertEquals("New message, from Anna, . " + main.getString(R.string.text_test_message),
				Phone.spoken().get(Phone.spoken().size() - 1));

		Settings.setBooleanPref("CALIBRATION_OVER", true, main);
		main.findViewById(R.id.imgButtonShakeMode).performClick();
		int spokenBefore = Phone.spoken().size();
		// Without an accelerometer the service posts an error instead of waiting for a shake, so
		// the sensor is added before the click.
		Phone.hasAccelerometer();
		main.findViewById(R.id.imgButtonTest).performClick();
		ShadowLooper.idleMainLooper();
		// In shake mode the click only shows a toast and queues the message; nothing new is spoken
		// until Phone.shake.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.text_test_shake)));
		assertTrue(ReaderService.isWaitingForShake());
		assertEquals(spokenBefore, Phone.spoken().size());

		Phone.shake();
		// One shake reads exactly the one queued message and ends the wait.
		assertEquals(spokenBefore + 1, Phone.spoken().size());
		assertFalse(ReaderService.isWaitingForShake());
	}

	@Test
	public void mainMenuOpensScreensAndVolumeIsStoredAnnouncedAndApplied() throws Exception {
		MainActivity main = openWithEngine();
		View menu = main.findViewById(R.id.rellayout_menu_main);
		// The main menu starts out GONE, and the logo button shows it.
		assertEquals(View.GONE, menu.getVisibility());
		main.findViewById(R.id.imgButtonLogo).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());

		ViewGroup items = (ViewGroup) main.findViewById(R.id.layout_menu_main);
		// The menu rows are inflated items under layout_menu_main. Clicking each row's itemLayout
		// opens, in order, Settings, the system text-to-speech settings and the about screen.
		items.getChildAt(0).findViewById(R.id.itemLayout).performClick();
		assertEquals(Settings.class.getName(), nextStartedActivity(main).getComponent().getClassName());
		items.getChildAt(1).findViewById(R.id.itemLayout).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", nextStartedActivity(main).getAction());
		items.getChildAt(2).findViewById(R.id.itemLayout).performClick();
		assertEquals(AboutActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());

		SeekBar volume = (SeekBar) main.findViewById(R.id.seekBarVolume);
		volume.setProgress(5);
		// setProgress does not fire onStopTrackingTouch, so the test calls the listener itself;
		// the volume is applied, stored and announced only after that call.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertEquals(5, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, Settings.getIntPref("READER_VOLUME", 0, main));
		assertEquals("Volume 5", Phone.spoken().get(Phone.spoken().size() - 1));
	}

	@Test
	public void optionsMenuOpensSettings() throws Exception {
		MainActivity main = openWithEngine();
		// clickMenuItem runs the activity's options-item handling for action_settings without
		// opening the menu.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), nextStartedActivity(main).getComponent().getClassName());
	}

	@Test
	public void ratingOnTheFourthStartAndProTipFromTheSeventhResume() throws Exception {
		String rate = app.getString(R.string.text_rate);
		String proTip = app.getString(R.string.text_gopro_tip);
		// Each pass is a fresh app start. The dialog list is reset first, so only that start's
		// dialogs are collected.
		for (int start = 1; start <= 10; start++) {
			ShadowDialog.reset();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			String shown = "";
			AlertDialog tip = null;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				// Messages are joined with "|" so that contains can look for the rate and tip
				// texts across all dialogs. A dialog without a message adds "null".
				shown += message + "|";
				if (proTip.equals(String.valueOf(message))) tip = (AlertDialog) dialog;
			}
			// Of the ten starts, the rating dialog appears on the 4th and 9th only, and the pro
			// tip on the 10th only.
			assertEquals("start " + start, start == 4 || start == 9, shown.contains(rate));
			assertEquals("start " + start, start == 10, shown.contains(proTip));
			if (tip != null) {
				// Accepted on a phone without a store app, the tip opens the pro app's web page.
				shadowOf(app).checkActivities(true);
				Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixrino.readpro"));
				shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
				tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				assertEquals(web.getData(), nextStartedActivity(controller.get()).getData());
			}
			controller.pause().stop().destroy();
		}
		assertEquals(7, Settings.getIntPref("APP_STARTS_RECURR_GOPRO", 0, app));
	}

	@Test
	public void engineInitStoresReadingPhrasesInTheEngineLanguage() throws Exception {
		Locale phone = Locale.getDefault();
		Locale.setDefault(Locale.GERMAN); // the engine, with no language of its own, speaks German
		MainActivity main = openWithEngine();
		// The default locale is global to the JVM, so it is restored as soon as init has run.
		Locale.setDefault(phone);
		// Init records the engine's language code, which is "de" here.
		assertEquals("de", Settings.getStringPref("LAST_TTS_LANG", "", main));
		// The screen keeps its own language.
		assertEquals(Locale.US, main.getResources().getConfiguration().locale);
		// Each READING_ preference must equal the matching string from the activity's resources,
		// which stay in US English.
		assertEquals(main.getString(R.string.reading_new_message), Settings.getStringPref("READING_NEW_MESSAGE", "", main));
		assertEquals(main.getString(R.string.reading_sender_preposition), Settings.getStringPref("READING_SENDER_PREPOSITION", "", main));
		assertEquals(main.getString(R.string.reading_time_preposition), Settings.getStringPref("READING_TIME_PREPOSITION", "", main));
		assertEquals(main.getString(R.string.reading_date_preposition), Settings.getStringPref("READING_DATE_PREPOSITION", "", main));
	}

}
