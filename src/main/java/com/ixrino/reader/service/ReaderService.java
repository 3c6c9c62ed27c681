/*
 * Runs as a sticky background service that speaks incoming SMS text aloud through Talker, holding
 * texts back during calls, while speech is busy, or until the phone is shaken. onCreate registers
 * the SMS, screen-off, test, speech-completed, TTS-init and UI receivers plus a call-state
 * listener, and onDestroy unregisters them. Each text goes from onSmsReceived either to a delayed
 * read or into the static unreadMessageList queue, which is drained one entry at a time on speech
 * completion, call idle or shake. The static talker, queue, shake objects and flags are shared
 * with readTest and the status queries, so they exist only once onCreate has run.
 */
package com.ixrino.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.net.forms.ReaderFormData;
import com.ixrino.reader.C;
import com.ixrino.reader.R;
import com.ixrino.reader.activity.MainActivity;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.bo.Actions;
import com.ixrino.reader.bo.ServiceException;
import com.ixrino.reader.listener.IntentReceiver;
import com.ixrino.reader.listener.ShakeListener;
import com.ixrino.reader.listener.SmsListener;
import com.ixrino.reader.util.StatSender;
import com.ixrino.reader.util.Talker;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single callback target for the SMS listener, the shake listener and the
 * IntentReceiver wrappers, so every event path meets in this class.
 */
public class ReaderService extends Service implements SmsListener.OnSmsReceivedListener,
													  ShakeListener.OnShakeListener,
													  IntentReceiver.OnIntentReceiver {

	private static final String LOG_TAG = ReaderService.class.getName();
	
	/**
	 * Keeps the most recently started delayed read so that onDestroy can cancel it before it
	 * fires.
	 */
	private CountDownTimer readTimer;
	/**
	 * Static so that the static stopWaitingForShake, which is reachable from readTest, can cancel
	 * it.
	 */
	private static CountDownTimer waitForShakeTimer;
	private static ShakeListener shakeListener;
	
	private SmsListener smsListener;
	private IntentReceiver testRequestReceiver;
	private IntentReceiver readingCompletedListener;
	private IntentReceiver ttsInitReceiver;
	private IntentReceiver uiActionsReceiver;
	private IntentReceiver screenOffReceiver;
	
	private NotificationManager notifManager;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	
	/**
	 * Mirrors the last state reported to the phone state listener; onSmsReceived checks it to
	 * queue texts that arrive during a ringing or active call.
	 */
	private int currentPhoneState = TelephonyManager.CALL_STATE_IDLE;
	private AudioManager audioManager;
	
	private static Talker talker;
	/**
	 * First-in, first-out queue of formatted texts: entries are appended at the end and read from
	 * index 0.
	 */
	private static List<String> unreadMessageList;
	
	private static final int NOTIF_ID_STARTSTOP = 111111;
	private static final int EVENT_READER_ACTIVATED = 108;
	private static final int EVENT_READER_STOPPED = 109;
	private static final int EVENT_ERROR_SHAKE = 110;
	
	private static boolean isRunning = false;
	private static boolean waitingForShake = false;
	private static boolean repeatOnShake = false;
	private Vibrator vibe;
	/**
	 * Vibrator pattern of alternating off and on times in milliseconds, starting with a 100 ms
	 * pause; it is played with repeat index -1, so it plays once.
	 */
	private static final long[] VIBE_ON_SHAKE = {100, 80, 50, 80};
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		// Register SMS receiver
		smsListener = new SmsListener();
		smsListener.setOnSmsReceivedListener(this);
		registerReceiver(smsListener, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		
		// Add shake listener (do not start it yet)
		shakeListener = new ShakeListener(getBaseContext());
		shakeListener.setOnShakeListener(this);
		shakeListener.setHandlingOrientation(false);
		// Screen-off broadcasts are routed to the shake listener rather than to this service.
		screenOffReceiver = new IntentReceiver(shakeListener);
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// Register test msg receiver
		testRequestReceiver = new IntentReceiver(this);
		registerReceiver(testRequestReceiver, new IntentFilter(Actions.TEST_REQUEST));		
		// TTS callback
		readingCompletedListener = new IntentReceiver(this);
		registerReceiver(readingCompletedListener, new IntentFilter(Actions.SPEECH_COMPLETED));
		// TTS init result
		ttsInitReceiver = new IntentReceiver(this);
		registerReceiver(ttsInitReceiver, new IntentFilter(Actions.TTS_ENGINE_INIT));
		// UI actions
		uiActionsReceiver = new IntentReceiver(this);
		registerReceiver(uiActionsReceiver, new IntentFilter(Actions.UI));
		
		notifManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Set here as well as in onStartCommand so that readTest and isRunning() report an active
		// reader as soon as the service is created.
		isRunning = true;
		talker = Talker.getInstanceAndInitialize(getBaseContext());
		unreadMessageList = new ArrayList<String>();
		
		initPhoneStateListener();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		sendBroadcast(new Intent(Actions.SWITCH_WIDGET_ON));
		
	}
	
	
	/**
	 * Sends the form data on a new thread so the main thread is not blocked. Once sendOnce
	 * returns, the given preference key is stored as true, which stops the TTS_ENGINE_INIT handler
	 * from sending again.
	 */
	private void sendStats(final String sentFlagPrefKey) {
		Thread sendThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				ReaderFormData readerData = new ReaderFormData();
				readerData.setContext(getBaseContext());
				StatSender.getInstance().sendOnce(readerData.getFormUrl(), readerData.getFormData());
				
				// Store flag in prefs
				Settings.setBooleanPref(sentFlagPrefKey, true, getBaseContext());

				Looper.loop();
			}
		});
		sendThread.start();
	}
	
	
	private void initPhoneStateListener() {

		phoneStateListener = new PhoneStateListener() {
			
			public void onCallStateChanged(int state, String incomingNumber) {
				
				currentPhoneState = state;
				
				switch (state) {
				
					case TelephonyManager.CALL_STATE_IDLE:
						// When a call ends in shake mode with texts pending, waiting for a shake
						// resumes. Otherwise the next queued text is read at once; this does
						// nothing if the queue is empty.
						if (inShakeMode() && !unreadMessageList.isEmpty())
							waitForShake();
						else
							// Read unread messages
							readUnreadMessages();
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						// A text cut off by a call is appended to the end of the queue, after any
						// texts already waiting, before speech is stopped.
						if (Talker.isReading()) {
							// Add message back to unread msgs queue
							unreadMessageList.add(talker.getCurrentSpeech());
							// Stop reading current message
							talker.stopReading();
						}
						if (waitingForShake)
							stopWaitingForShake();
						break;
						
					default:
						break;
				
				}
				
			}
			
		};
				
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}

	
	/**
	 * A null intent, as on a sticky restart, only marks the service as running. SWITCH_SMS false
	 * posts the stopped notice, releases Talker and calls stopSelf; onDestroy follows, clears
	 * isRunning and repeats the release.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
						
		if (intent != null) {
			
			// Retrieve notification status from intent extras
			if (intent.hasExtra(Actions.Extras.SWITCH_SMS)) {
							
				// Turn on/off
				if (intent.getBooleanExtra(Actions.Extras.SWITCH_SMS, false)) {
					
					talker = Talker.getInstanceAndInitialize(getBaseContext());
					showStatusNotification(EVENT_READER_ACTIVATED, null);
					sendBroadcast(new Intent(Actions.SWITCH_WIDGET_ON));
				
				} else {
					
					showStatusNotification(EVENT_READER_STOPPED, null);
					talker.forcedRelease();
					sendBroadcast(new Intent(Actions.SWITCH_WIDGET_OFF));
					stopSelf();
					
				}
			
			} else if (intent.hasExtra(Actions.Extras.RESET_LANG)) {
				
				talker = Talker.getInstanceAndInitialize(getBaseContext());
				
			}
		
		}
		
		isRunning = true;
		return START_STICKY;
		
	}
	
	
	/**
	 * The preference is stored as a string and parsed as a millisecond count for the shake timer,
	 * so "30000" gives a 30 s wait. A non-numeric value throws NumberFormatException.
	 */
	private long getShakeTimeout() {		
		return Integer.parseInt(Settings.getStringPref(R.string.SHAKE_TIMEOUT, getString(R.string.SHAKE_TIMEOUT_DEFAULT), this));
	}
	
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	public static boolean isWaitingForShake() {
		return waitingForShake;
	}	
	
	
	private boolean inShakeMode() {		
		return Settings.getBooleanPref(C.PrefKey.MODE_SHAKE, false, getBaseContext());		
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	
	@Override
	public void onDestroy() {
		
		isRunning = false;
		showStatusNotification(EVENT_READER_STOPPED, null);
		unregisterReceiver(smsListener);
		unregisterReceiver(testRequestReceiver);
		unregisterReceiver(readingCompletedListener);
		unregisterReceiver(ttsInitReceiver);
		unregisterReceiver(uiActionsReceiver);
		unregisterReceiver(screenOffReceiver);
		
		// Call-state updates are stopped before Talker is released, so a late call event cannot
		// reach a released Talker.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (readTimer != null)
			readTimer.cancel();
		talker.forcedRelease();
		if (waitingForShake)
			stopWaitingForShake();		
		
		super.onDestroy();
		
	}
	
	
	/**
	 * In silent or vibrate mode the text is dropped with only a toast and is never queued.
	 * Otherwise the parts are joined in array order, so the parts "Hel" and "lo" become "Hello",
	 * with the sender and time taken from the first part. The text is queued during a call, while
	 * speaking or while waiting for a shake, and is also queued in shake mode, where a new shake
	 * wait starts. In every other case it is read after 2.5 s.
	 */
	@Override
	public void onSmsReceived(SmsMessage[] sms) {

		if (isPhoneSilent()) {
			
			Toast.makeText(getBaseContext(), getString(R.string.notif_reader_muted), Toast.LENGTH_LONG).show();
			
		} else {

			String fullMessage = "";
			
			if (sms.length < 1) {
			
				Log.e(LOG_TAG, "Nothing to read, message object empty");
			
			} else {
				
				if (sms.length > 1) {
					
					for (int i = 0; i < sms.length; i++) {
						fullMessage += sms[i].getMessageBody();
					}
					
				} else {
					
					fullMessage = sms[0].getMessageBody();
									
				}
					
				String messageText = Talker.getMessageTextToSpeak(sms[0].getOriginatingAddress(), sms[0].getTimestampMillis(), fullMessage, getBaseContext());
				
				if (currentPhoneState == TelephonyManager.CALL_STATE_OFFHOOK ||
					currentPhoneState == TelephonyManager.CALL_STATE_RINGING) {
	
					unreadMessageList.add(messageText);
					
				} else if (Talker.isReading() || waitingForShake) { // Speech engine is busy or the app is waiting for shake
					
					unreadMessageList.add(messageText);
					
				} else {
	
					if (inShakeMode()) {
						// Add message to unread msgs queue and start waiting for shake
						unreadMessageList.add(messageText);								
						waitForShake();
	
					} else {
						
						readMessageWithDelay(messageText);
						
					}
	
				}
			
			}
			
		}

	}
	
	
	private boolean isPhoneSilent() {

		boolean result = false;
		
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				result = true;
				break;
		}
		
		return result;
			
	}
	
	
	/**
	 * If the timeout passes without a shake, the whole queue is discarded. waitingForShake turns
	 * true only after listen() succeeds; on ServiceException an error notice is posted, the flag
	 * stays false and the queue is kept.
	 */
	private void waitForShake() {
		
		waitForShakeTimer = new CountDownTimer(getShakeTimeout(), 1000) {

			@Override
			public void onFinish() {
				// Stop listening for shake
				waitingForShake = false;
				shakeListener.stopListening();
				// Clear any unread msgs
				unreadMessageList.clear();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Nothing to do here
			}
			
		};
		
		try {
			shakeListener.listen();
			waitingForShake = true;
			waitForShakeTimer.start();
		} catch (ServiceException e) {
			showStatusNotification(EVENT_ERROR_SHAKE, e.getUserMessage());
		}
		
	}


	/**
	 * Vibrates on every shake, but reads only when a wait is active and texts are pending. Only
	 * the first text is read here; the rest follow through SPEECH_COMPLETED.
	 */
	@Override
	public void onShake() {
		vibe.vibrate(VIBE_ON_SHAKE, -1);
		
		if (waitingForShake && !unreadMessageList.isEmpty()) {
			stopWaitingForShake();
			readUnreadMessages();			
		}
		
	}
	
	
	/**
	 * Callers check waitingForShake first, which is true only after waitForShakeTimer has been
	 * assigned, so the timer is never null here.
	 */
	private static void stopWaitingForShake() {
		waitingForShake = false;
		waitForShakeTimer.cancel();
		shakeListener.stopListening();
	}

	
	private void readMessage(String message) {
		// Read again before each reading, so a changed setting takes effect on the next
		// SPEECH_COMPLETED.
		repeatOnShake = Settings.getBooleanPref(R.string.REPEAT_ON_SHAKE, R.bool.REPEAT_ON_SHAKE_DEFAULT, getBaseContext());
		talker.speak(message);
	}

	
	private void readMessageWithDelay(final String message) {
		
		// The interval equals the total time, so the text is spoken once, 2.5 s after arrival.
		readTimer = new CountDownTimer(2500, 2500) {

			@Override
			public void onFinish() {
				readMessage(message);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Nothing to do here
			}
			
		};
		
		readTimer.start();
		
	}
	
	
	/**
	 * Speaks at once and ignores the call state and the queue, but only while the service is
	 * created, since talker and the queue are set in onCreate. In a shake wait the queue is
	 * cleared first.
	 */
	public static void readTest(String message, Context context) {
		
		// Read message now
		repeatOnShake = Settings.getBooleanPref(R.string.REPEAT_ON_SHAKE, R.bool.REPEAT_ON_SHAKE_DEFAULT, context);

		if (isRunning) {
			
			if (waitingForShake) {
			
				// Reader active, stop waiting, clear messages queue and read current message
				stopWaitingForShake();
				unreadMessageList.clear();
			
			}
			
			talker.speak(message);
			
		}
		
	}
	
	
	public static boolean isReading() {
		
		return (talker != null) ? Talker.isReading() : false;
		
	}
	
	
	/**
	 * Both event types share one notification id, so each notice replaces the last. An unknown
	 * event id returns before anything is posted.
	 */
	private void showStatusNotification(int eventId, String info) {

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 64);
		String notifText = "";
				
		Notification notif = null;
		int notifId = 0;
		
		switch (eventId) {
			
			case EVENT_READER_ACTIVATED:
			case EVENT_READER_STOPPED:
				
				notifText = (eventId == EVENT_READER_ACTIVATED) ? getString(R.string.notif_reader_started) : getString(R.string.notif_reader_stopped);
				notif = new Notification(R.drawable.notif_default, notifText, System.currentTimeMillis());
				notif.setLatestEventInfo(getBaseContext(), notifText, notifText, pendingIntent);
				notifId = NOTIF_ID_STARTSTOP;
				break;
				
			case EVENT_ERROR_SHAKE:
				
				notifText = getString(R.string.notif_error_shake);
				notif = new Notification(R.drawable.notif_default, notifText, System.currentTimeMillis());
				notif.setLatestEventInfo(getBaseContext(), notifText, info, pendingIntent);
				notifId = NOTIF_ID_STARTSTOP;
				break;
				
			default:
				
				return;
			
		}
		
		// The removal timer starts just before notify and cancels the same id 3 s later, so each
		// status notice shows for about 3 s.
		waitAndRemoveNotification(NOTIF_ID_STARTSTOP);
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notifManager.notify(notifId, notif);
		
	}
	
	
	private void waitAndRemoveNotification(final int id) {
		
		CountDownTimer removeNotifTimer = new CountDownTimer(3000, 3000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Nothing to do here
			}
			
			@Override
			public void onFinish() {
				notifManager.cancel(id);
			}
			
		};
	
		removeNotifTimer.start();
		
	}
	
	
	/**
	 * Reads the head of the queue and returns true if reading started; for example [A, B] reads A
	 * and leaves [B]. The SPEECH_COMPLETED handler uses the result to choose between reading on
	 * and waiting for a shake.
	 */
	private boolean readUnreadMessages() {
		
		boolean result = false;
		
		if (!unreadMessageList.isEmpty()) {
			readMessage(unreadMessageList.get(0));
			unreadMessageList.remove(0);
			result = true;			
		}
		
		return result;
		
	}
	
	
	/**
	 * In shake mode a test request replaces the queue with the test text and waits for a shake;
	 * outside shake mode it only ends any current wait. Each SPEECH_COMPLETED reads the next
	 * queued text. When none is left and repeat is on, the stored last reading ("error" if unset)
	 * is queued for a shake. A failed TTS init shows a toast, and stats are sent once. A UI
	 * RESET_LANG intent goes through onStartCommand to reinitialise Talker.
	 */
	@Override
	public void onReceiveIntent(Intent intent) {
		
		// Intent sent by IntentReceiver
		if (intent != null) {

			// Test msg (from UI)
			if (intent.getAction().equals(Actions.TEST_REQUEST)) {

				if (waitingForShake) {
					// Stop waiting for shake
					stopWaitingForShake();
				}					

				boolean shakeMode = Settings.getBooleanPref(C.PrefKey.MODE_SHAKE, false, this);

				if (shakeMode && intent.hasExtra(Actions.Extras.TEST_MESSAGE_TEXT)) {
					unreadMessageList.clear();
					unreadMessageList.add(intent.getStringExtra(Actions.Extras.TEST_MESSAGE_TEXT));
					waitForShake();
				}

			}

			// SPEECH_COMPLETED from Talker
			else if (intent.getAction().equals(Actions.SPEECH_COMPLETED)) {

				// Instead of always starting to wait for next shake, check first if there are unread msgs

				if (!readUnreadMessages() && repeatOnShake) {
					// Nothing left to read; wait for shake to repeat the last reading
					unreadMessageList.add(Settings.getStringPref(R.string.LAST_READING_TEXT, "error", this));
					waitForShake();						
				}

			}

			// Result of TTS engine init
			else if (intent.getAction().equals(Actions.TTS_ENGINE_INIT)) {

				boolean ttsInitResult = intent.getBooleanExtra(Actions.Extras.TTS_ENGINE_INIT_RESULT, false);
				boolean firstStatsSent = Settings.getBooleanPref(C.PrefKey.STATS_FIRST_SENT, false, this.getBaseContext());

				// TTS engine was not initialized, show error
				if (!ttsInitResult)
					Toast.makeText(this.getBaseContext(), this.getString(R.string.error_tts_init), Toast.LENGTH_LONG).show();

				// Send stats
				if (!firstStatsSent)
					sendStats(C.PrefKey.STATS_FIRST_SENT);

			}

			// UI actions
			else if (intent.getAction().equals(Actions.UI)) {

				if (intent.hasExtra(Actions.Extras.RESET_LANG))
					onStartCommand(intent, 0, 0);

			}
			
		}
		
	}
	
}
