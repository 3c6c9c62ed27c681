package com.ixrino.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The phone's side, as Robolectric plays it: SMS from the network, services started as Android
 * starts them, and the speech engine's answer to its init. No app logic lives here.
 */
public class Phone {

	/** Controllers of the services started so far, so tests can destroy them. */
	public static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** SMS_RECEIVED as the network delivers it: one GSM deliver PDU a part, 7-bit text. */
	public static Intent smsReceived(String sender, long timeMilis, String... parts) throws Exception {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0x00); // no service centre address
			pdu.write(parts.length > 1 ? 0x44 : 0x04); // SMS-DELIVER, user data header if concatenated
			String digits = sender.replace("+", "");
			pdu.write(digits.length());
			pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
			writeSemiOctets(pdu, digits);
			pdu.write(0x00); // protocol id
			pdu.write(0x00); // GSM 7-bit alphabet
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(timeMilis);
			writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
			byte[] header = {0x00, 0x03, 0x2a, (byte) parts.length, (byte) (i + 1)};
			pdu.write(parts.length > 1 ? GsmAlphabet.stringToGsm7BitPackedWithHeader(parts[i], header)
					: GsmAlphabet.stringToGsm7BitPacked(parts[i]));
			pdus[i] = pdu.toByteArray();
		}
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		return intent;
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
			out.write(high << 4 | low);
		}
	}

	/** Creates and starts each service the app asked for, with the intent it gave. */
	@SuppressWarnings("unchecked")
	public static void startRequestedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> running = null;
			for (ServiceController<? extends Service> controller : services) {
				if (controller.get().getClass() == type) running = controller;
			}
			if (running == null) {
				running = Robolectric.buildService(type, intent).create();
				services.add(running);
			}
			running.withIntent(intent).startCommand(0, services.size());
			ShadowLooper.idleMainLooper();
		}
	}

	/** Stops every service started so far, as Android does when the app is gone. */
	public static void stopServices() {
		for (ServiceController<? extends Service> controller : services) {
			controller.destroy();
		}
		services.clear();
	}

	/** The speech engine reports its init with the given status through the app's listener. */
	public static void answerEngineInit(int status) {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(status);
		ShadowLooper.idleMainLooper();
	}

	/** Every text the speech engine was asked to speak, oldest first. */
	public static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
	}

	/** The phone has an accelerometer, as most phones do. */
	public static void hasAccelerometer() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The accelerometer reports the given readings, one right after the other. */
	public static void accelerometer(float... amplitudes) {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float amplitude : amplitudes) {
			shadowOf(sensors()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sensor, new float[] {amplitude, 0, 0}).build());
		}
		ShadowLooper.idleMainLooper();
	}

	/** A quick, strong shake: twelve readings well above the detection level. */
	public static void shake() {
		accelerometer(30, -30, 30, -30, 30, -30, 30, -30, 30, -30, 30, -30);
	}

}
