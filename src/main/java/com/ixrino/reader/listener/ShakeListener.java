/*
 * Detects shakes from acceleration readings. Each reading's amplitude is the sum of its absolute
 * axis values, and a shake is a run of AMPLITUDE_COUNT amplitudes above the level, each arriving
 * within SHAKE_TIMEOUT ms of the one before. The mode decides the outcome: detection calls
 * OnShakeListener, analysis vibrates, and calibration records the largest gap, the largest count
 * and orientation resets, then reports a CalibrationResult on success or when its timeout ends.
 * While the device is turned into the 150–240 degree range, the orientation callback blocks
 * amplitudes for BAD_ORIENTATION_DELAY. Set a listener or call a start method first, since that
 * fixes the mode, then listen(); stopListening() undoes registration.
 */
package com.ixrino.reader.listener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.OrientationEventListener;

import com.ixrino.reader.R;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.bo.CalibrationResult;
import com.ixrino.reader.bo.ServiceException;

import java.util.List;

public class ShakeListener implements SensorEventListener, IntentReceiver.OnIntentReceiver {
	
	private static final String LOG_TAG = "com.ixrino.reader.service.ShakeListener";
	
	private static final int ORIENTATION_CHANGE_TOLERANCE = 80;
	/**
	 * Largest gap in ms allowed between consecutive above-level amplitudes; a longer gap restarts
	 * the count.
	 */
	public static int SHAKE_TIMEOUT = 218;
	public static int SHAKE_DURATION = 3000; // time after detected shake when no other shake detected
	public static int AMPLITUDE_COUNT = 8; // number of subsequent shakes to trigger detection
	/**
	 * Static, and overwritten by every listen() call, so all instances share the last value
	 * loaded.
	 */
	private static float SHAKE_AMPLITUDE_LEVEL = Settings.SHAKE_AMPLITUDE_DEFAULT; // (absolute) amplitude above which shake is detected
	private static final int BAD_ORIENTATION_DELAY = 1000;
	
	/**
	 * Reasons passed to resetDetector; only calibration mode records anything for them.
	 */
	private static final int RESET_ON_SUCCESS = 1;
	private static final int RESET_AMPS_DISTANT = 2;
	private static final int RESET_AMPS_TIMEOUT = 3;
	private static final int RESET_BAD_ORIENT = 4;
	
	private static final int MODE_DETECTION = 1;
	private static final int MODE_CALIBRATION = 2;
	private static final int MODE_ANALYSIS = 3;
	
	/**
	 * Changed by the listener setters and start methods; finishCalibration puts it back to
	 * detection.
	 */
	private int listenerMode = MODE_DETECTION;
	
	private boolean listening = false;
	
	/**
	 * When false, listen() leaves the orientation listener disabled, so orientation never blocks
	 * amplitudes.
	 */
	private boolean handlingOrientation = true;
	
	private SensorManager sensorManager;
	private Sensor accelSensor;
	private OrientationEventListener orientationListener;
	
	private OnShakeListener shakeListener;
	private Calibration calibrator;
	private CountDownTimer durationTimer;
	private Context context;
	private Vibrator vibe;

	private int ampCount = 0;
	/**
	 * Millisecond times from System.currentTimeMillis; lastShake starts at 0, so the first shake
	 * is not held back by SHAKE_DURATION.
	 */
	private long lastShake;
	private long lastAmp;
	private long now;
	private int lastOrientation = 0;
	private boolean countingAmps = false;
	private float maxAmpDistance;
	private int maxAmpCount;
	private long badOrientationTime = 0;
	private int badOrientationCount;
	private Amp amp;
	/**
	 * Cleared on a successful finish, so the timeout timer then skips a second finishCalibration.
	 */
	private boolean calibrationOngoing = false;
	/**
	 * Running value built by amplitudeDetected during calibration and handed to the callback.
	 */
	private float calibratedAmplitude = 0;

	
	public ShakeListener(Context context){
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_GAME){
			@Override
			public void onOrientationChanged(int orientation) {
				handleOrientationChanged(orientation);
			} 
		};
		
		vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
	}
	
	public void setOnShakeListener(OnShakeListener listener){
		shakeListener = listener;
		listenerMode = MODE_DETECTION;
	}
	
	public void setOnCalibrationFinishListener(Calibration listener){
		calibrator = listener;
		listenerMode = MODE_CALIBRATION;
	}
	
	public void listen() throws ServiceException{
		boolean acc = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		switch (listenerMode) {
		case MODE_CALIBRATION:
			// Calibration always starts from the resource default level, so a level saved earlier
			// does not affect it.
			SHAKE_AMPLITUDE_LEVEL = context.getResources().getInteger(R.integer.SHAKE_AMPLITUDE_DEFAULT);
			break;
		case MODE_DETECTION:
			SHAKE_AMPLITUDE_LEVEL = Settings.getFloatPref(R.string.SHAKE_AMPLITUDE, 
					context.getResources().getInteger(R.integer.SHAKE_AMPLITUDE_DEFAULT), context);
			break;
		default: 
			SHAKE_AMPLITUDE_LEVEL = context.getResources().getInteger(R.integer.SHAKE_AMPLITUDE_DEFAULT);
			break;
		}
		String sensitivity = Settings.getStringPref(R.string.SHAKE_SENSITIVITY, R.string.SHAKE_SENSITIVITY_DEFAULT, context);
		// The sensitivity preference is stored as a string; a non-numeric value makes parseInt
		// throw NumberFormatException.
		AMPLITUDE_COUNT = Integer.parseInt(sensitivity);
		if (!acc) {
			throw new ServiceException(context.getString(R.string.exc_acceleration_sensor_not_supported), 0);
		} else {
			registerAccelerationSensor();
			if (orientationListener.canDetectOrientation() && handlingOrientation)
				orientationListener.enable();
			
			listening = true;
			// Created here but started only in shaked(); its callbacks are empty, and the pause
			// after a shake comes from comparing with lastShake.
			durationTimer = new CountDownTimer(SHAKE_DURATION, 500) {

				public void onFinish() {
				}

				public void onTick(long millisUntilFinished) {
				}
			};
		}
	}
	private void registerAccelerationSensor() throws ServiceException{
		// Prefers linear acceleration and falls back to the raw accelerometer only if registering
		// the first sensor fails.
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (!sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME)) {
			accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (!sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME)) 
				throw new ServiceException(context.getString(R.string.exc_acceleration_sensor_unavailable), 0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION || 
				event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			switch (listenerMode) {
			case MODE_DETECTION:
			case MODE_CALIBRATION:
			case MODE_ANALYSIS:
				shakeDetection(event);
				break;
			default:
				break;
			}
		}
	}

	protected void handleOrientationChanged(int orientation) {
		// Only a turn into 150–240 degrees counts, and only when the rise from the last reading is
		// under 80: going from 100 to 170 (70) counts, 50 to 170 (120) does not, and any fall in
		// degrees counts.
		if (orientation > 150 && orientation <= 240) {
			if (orientation - lastOrientation < ORIENTATION_CHANGE_TOLERANCE){
				// Blocks amplitudes for BAD_ORIENTATION_DELAY ms from now and drops any run in
				// progress.
				badOrientationTime = System.currentTimeMillis();
				if (countingAmps)
					resetDetector(RESET_BAD_ORIENT);
			}
		}
		lastOrientation = orientation;
	}
	
	private void resetDetector(int why){
		// In calibration, records why a run ended: the longest gap, the highest count reached
		// before a timeout, or how many orientation resets occurred.
		if (listenerMode == MODE_CALIBRATION) {
			switch (why) {
			case RESET_AMPS_DISTANT:
				if (now - lastAmp > maxAmpDistance)
					maxAmpDistance = (now - lastAmp);
				break;
			case RESET_AMPS_TIMEOUT:
				if (ampCount > maxAmpCount)
					maxAmpCount = ampCount;
				break;
			case RESET_BAD_ORIENT:
				badOrientationCount++;
				break;
			default:
				break;
			}
		}
		
		// Every reason, success included, clears the run.
		ampCount = 0;
		countingAmps = false;
	}

	public void shakeDetection(SensorEvent event) {
		now = System.currentTimeMillis();
		amp = new Amp(getAmplitude(event), now, event);
		// A reading counts only if it is above the level, at least SHAKE_DURATION has passed since
		// the last shake, and at least BAD_ORIENTATION_DELAY since the last bad orientation.
		if ( (amp.value > SHAKE_AMPLITUDE_LEVEL)
				&& (now - lastShake > SHAKE_DURATION) 
				&& now - badOrientationTime > BAD_ORIENTATION_DELAY) {
			// During a run, a qualifying amplitude 218 ms or more after the last one ends the run
			// without being counted; lastAmp still moves to now, and the next qualifying reading
			// starts a new run at 1.
			if (now - lastAmp >= SHAKE_TIMEOUT && countingAmps) {
				resetDetector(RESET_AMPS_DISTANT);
			} else {
				amplitudeDetected(amp);
				ampCount++;
				// With a count of 8, the eighth amplitude in a run triggers the shake; setting
				// lastShake then blocks amplitudes for SHAKE_DURATION.
				if (ampCount == AMPLITUDE_COUNT) {
					shaked();
					resetDetector(RESET_ON_SUCCESS);
					lastShake = System.currentTimeMillis();
				} else {
					countingAmps = true;
				}
			}
			lastAmp = now;
		} else if (countingAmps && lastAmp + SHAKE_TIMEOUT < now) {
			resetDetector(RESET_AMPS_TIMEOUT);
		}
	}
	
	private void amplitudeDetected(Amp amplitude) {
		switch (listenerMode) {
		case MODE_CALIBRATION:
			// Each new value carries half the weight: starting from 0, values 20 then 30 give 10
			// then 20.
			calibratedAmplitude = (calibratedAmplitude + amplitude.value) / 2;
			break;
		default:
			break;
		}
	}
	
	/**
	 * In calibration mode a completed shake ends the calibration as a success.
	 */
	private void shaked() {
		durationTimer.start();
		switch (listenerMode) {
		case MODE_DETECTION:
			shakeListener.onShake();
			break;
		case MODE_CALIBRATION:
			finishCalibration(true);
			break;
		case MODE_ANALYSIS:
			vibe.vibrate(100);
			break;
		default:
			break;
		}
	}

	public void stopListening(){
		// Does nothing unless listen() got as far as registering; unregisters this listener from
		// every sensor.
		if (listening) { 
			sensorManager.unregisterListener(this);
			orientationListener.disable();
			listening = false;
		}
	}
	
	public boolean isListening(){
		return listening;
	}
	
	private void finishCalibration(boolean success) {
		calibrationOngoing  = false;
		// Sensors stop and the mode returns to detection before the callback runs.
		stopListening();
		listenerMode = MODE_DETECTION;
		
		CalibrationResult result = new CalibrationResult();
		
		// On success the result has no flags, so isSuccess() is true; the flags are filled only on
		// timeout.
		if (!success) {
			if (badOrientationCount > 0)
				result.setBadOrientation();
			if (maxAmpDistance > SHAKE_TIMEOUT) {
				result.setLowSpeed();
				// With SHAKE_TIMEOUT 218 and a longest gap of 327, (327 - 218) / 218 = 0.5, which
				// gives 50%.
				result.setSpeedPercent(100 - ((maxAmpDistance - SHAKE_TIMEOUT) / Float.valueOf(SHAKE_TIMEOUT)) * 100);
			}
			if (maxAmpCount < AMPLITUDE_COUNT) {
				result.setLowPower();
				// A best run of 6 amplitudes against a count of 8 gives 6 / 8 * 100 = 75%.
				result.setPowerPercent(maxAmpCount / Float.valueOf(AMPLITUDE_COUNT) * 100);
			}
		}
		
		calibrator.onCalibrationFinished(calibratedAmplitude, result);
		
	}

	public void startCalibration(long timeout) throws ServiceException {
		// Statistics are reset before listen(); calibrator must already be set, since
		// finishCalibration calls it.
		calibrationOngoing = true;
		maxAmpDistance = 0;
		maxAmpCount = 0;
		badOrientationCount = 0;
		listenerMode = MODE_CALIBRATION;
		listen();
		
		CountDownTimer calibrationFinishTimer = new CountDownTimer(timeout, 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				// If a shake already finished the calibration, the flag is false and the timeout
				// does nothing.
				if (calibrationOngoing){
					finishCalibration(false);
				}
			}
		};
		calibrationFinishTimer.start();
	}

	public interface OnShakeListener {
		public void onShake();
	}

	public interface Calibration {
		public void onShakeDetected();
		public void onCalibrationFinished(float amplitude, CalibrationResult result); 
	}

	/**
	 * Only the amplitude is kept; the time and event arguments are not stored.
	 */
	private class Amp {
		
		float value = 0;
		
		public Amp(float amp, long time, SensorEvent event){
			this.value = amp;
		}
	}
	
	
	/**
	 * Sum of absolute axis values in m/s²: (3, -4, 1) gives 8. With the raw accelerometer, gravity
	 * is included even at rest.
	 */
	private float getAmplitude(SensorEvent event){
		float result = 0f;
		result += Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]);
		return result;
	}

	public void startAnalysis() throws ServiceException {
		listenerMode = MODE_ANALYSIS;
		listen();
	}
	
	public void endAnalysis(){
		stopListening();
	}

	public void saveCalibratedAmplitude(List<Float> amps) {
		float averageAmp = 0;
		// Uses the same halving average as amplitudeDetected; an empty list saves 0.
		for (Float amp : amps) {
			averageAmp = (amp + averageAmp) / 2;
		}
		// If the value stays above the current level after losing a tenth, a twelfth is taken off:
		// with level 10 and 24, 21.6 > 10, so 22 is saved.
		if (averageAmp - averageAmp / 10 > SHAKE_AMPLITUDE_LEVEL) {
			averageAmp -= averageAmp/12;
		}
		Settings.setFloatPref(R.string.SHAKE_AMPLITUDE, averageAmp, context);
		
	}

	public boolean isHandlingOrientation() {
		return handlingOrientation;
	}

	public void setHandlingOrientation(boolean handleRotation) {
		// Takes effect only at the next listen(), when the orientation listener is enabled or not.
		handlingOrientation = handleRotation;

	}

	@Override
	public void onReceiveIntent(Intent intent) {
		// When the screen turns off, sensors that were registered are unregistered and registered
		// again; a failure is only printed.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			if (isListening()) {
				stopListening();
				try {
					listen();
				} catch (ServiceException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
		
}
