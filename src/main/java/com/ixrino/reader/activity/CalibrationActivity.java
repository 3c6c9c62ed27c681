/*
 * Guides the user through shake calibration as a small state machine. The single button either
 * advances the screen or starts a timed run on a fresh ShakeListener, which calls back into
 * onShakeDetected and onCalibrationFinished. Each successful run adds its amplitude to
 * calibrationValues, and a run must succeed at least twice before the finish button appears. On
 * finish, every collected amplitude goes to the listener and the calibration-over flag is stored.
 * A ten-second CountDownTimer only animates the progress bar, and leaving the screen finishes the
 * activity.
 */
package com.ixrino.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrino.reader.C;
import com.ixrino.reader.R;
import com.ixrino.reader.bo.Actions;
import com.ixrino.reader.bo.CalibrationResult;
import com.ixrino.reader.bo.ServiceException;
import com.ixrino.reader.listener.ShakeListener;

import java.util.ArrayList;
import java.util.List;

public class CalibrationActivity extends Activity implements
		ShakeListener.Calibration {

	private static final int STATE_PREPARE = 2;
	private static final String LOG_TAG = "com.ixrino.calrec.activity.CalibrationActivity";
	private ShakeListener shakeListener;
	private static final int CALIBRATION_TIMEOUT = 10000;
	private static final int STATE_FIRST_SUCCESS = 3;
	private static final int STATE_SUCCESS = 4;
	private static final int STATE_FAILED = 5;
	private static final int STATE_WELCOME = 1;
	private static final int STATE_PREPARE_FIRSTRUN = 22; 
	/**
	 * Holds the last value passed to setUIState, and the button handler switches on it.
	 * STATE_PREPARE_FIRSTRUN has no case there, so a click in that state does nothing.
	 */
	private int state = STATE_WELCOME;
	private Button buttonCalibrate;
	private TextView text;
	private TextView textTitle;
	private Vibrator vibe;
	/**
	 * A vibration pattern of no delay followed by 300 ms on, played once because the repeat index
	 * is -1.
	 */
	private long[] VIBE_SUCCESS = new long[] {0, 300};
	/**
	 * Only used to tell the first success from later ones. The first success asks for another run,
	 * and the second reaches STATE_SUCCESS.
	 */
	private int successCount = 0;
	/**
	 * Once this exceeds 1, the failure screen adds extra text and shows the sensitivity spinner.
	 */
	private int failCount = 0;
	/**
	 * Collects one amplitude per successful run and is never cleared, so retries after a failure
	 * keep the earlier successes.
	 */
	private List<Float> calibrationValues = new ArrayList<Float>();
	private CountDownTimer finishTimer;
	private ProgressBar progressBar;
	private TextView textInfo;
	private ViewFlipper flipper;
	private Spinner sensitivitySpinner;
	private CalibrationResult calibrationResult;
	private boolean firstRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_calibration);
		setUiContent();
		String action = getIntent().getAction();
		// A null action counts as not being the first run.
		firstRun = action != null ? action.equals(Actions.WELCOME) : false;  
		// A first-run launch starts at the welcome screen, and any other launch goes straight to
		// the prepare screen.
		setUIState(firstRun ? STATE_WELCOME : STATE_PREPARE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing in onPause and onStop means a run is never resumed, and the next launch starts
		// the flow again from a fresh instance.
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setUiContent() {
		buttonCalibrate = (Button) findViewById(R.id.button_feature_next);
		textTitle = (TextView) findViewById(R.id.textTitle);
		text = (TextView) findViewById(R.id.textContent);
		textInfo = (TextView) findViewById(R.id.textInfo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_calibration);
		sensitivitySpinner = (Spinner) findViewById(R.id.spinnerSensitivity);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);		
		
		buttonCalibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (state) {
				case STATE_WELCOME:
					// From the welcome screen, prepare switches the UI and the run then starts at
					// once, in a single click.
					prepare();
					startCalibration();
					break;
				case STATE_PREPARE:
					startCalibration();
					break;
				case STATE_FIRST_SUCCESS:
					startCalibration();
					break;
				case STATE_SUCCESS:
					success();
					break;
				case STATE_FAILED:
					startCalibration();
					break;

				}

			}
		});
		progressBar.setMax(CALIBRATION_TIMEOUT);
		// The timer only drives the progress bar. The run's end comes from onCalibrationFinished,
		// which cancels the timer.
		finishTimer = new CountDownTimer(CALIBRATION_TIMEOUT, 100) {

			int prog; 
			@Override
			public void onTick(long millisUntilFinished) { 
				// Converts remaining time to elapsed time on the bar's 0..10000 scale. For
				// example, 7500 ms left gives a progress of 2500.
				prog = CALIBRATION_TIMEOUT - Integer.valueOf(""+millisUntilFinished);
				progressBar.setProgress(prog);
			}
			
			@Override
			public void onFinish() {
				progressBar.setProgress(CALIBRATION_TIMEOUT);
			}
		};
		
		// Loads 72 animation frames named triple_shake_00 to triple_shake_71 into the flipper.
		// Indexes below 10 get a leading zero, so i = 5 gives "triple_shake_05".
		for (int i = 0; i < 72; i++) {  
			ImageView img = new ImageView(this);
			img.setImageResource(getResources().getIdentifier("triple_shake_"+(i<10 ? "0" : "")+i, "drawable", getPackageName()));
			flipper.addView(img);
		}
		flipper.setAutoStart(true);
		sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Maps the spinner position to the value at that index in shakeSensitivityValues
				// and saves it under SHAKE_SENSITIVITY, so the spinner order must match that
				// array.
				String value = Settings.getListPreferenceValue(R.array.shakeSensitivityValues, position, getBaseContext());
				Settings.setStringPref(R.string.SHAKE_SENSITIVITY, value, getBaseContext());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Set using the saved preferences
		int sensSelection = Settings.getCurrentListPreferenceIdx(R.array.shakeSensitivityValues, R.string.SHAKE_SENSITIVITY, this);
		// The lookup returns -1 when the stored value is missing or not found in the array.
		sensitivitySpinner.setSelection(sensSelection);
	}

	protected void prepare() {
		setUIState(firstRun ? STATE_PREPARE_FIRSTRUN : STATE_PREPARE);
	}

	protected void success() {
		// Passes every amplitude gathered across the successful runs, not just the last one.
		shakeListener.saveCalibratedAmplitude(calibrationValues);
		Settings.setBooleanPref(C.PrefKey.CALIBRATION_OVER, true, getBaseContext());
		finish();
	}

	protected void startCalibration() {
		// The vibrator is first obtained here, so onShakeDetected and onCalibrationFinished depend
		// on a run having started.
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Each run gets a new listener, so saveCalibratedAmplitude in success() uses the listener
		// from the latest run.
		shakeListener = new ShakeListener(getApplicationContext());
		shakeListener.setOnCalibrationFinishListener(this);
		try {
			shakeListener.startCalibration(CALIBRATION_TIMEOUT);
		} catch (ServiceException e) {
			Log.e(LOG_TAG, "Exception while calibrating:"+e.getMessage());
			e.printStackTrace();
			// If the listener cannot start, the method returns before the button is disabled or
			// the timer starts, and the screen stays usable.
			return;
			
		}
		buttonCalibrate.setEnabled(false);
		// The button stays disabled for the whole run. It is hidden only when firstRun is set and
		// the current state is STATE_PREPARE.
		buttonCalibrate.setVisibility(firstRun && state == STATE_PREPARE ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		textInfo.setVisibility(View.GONE);
		finishTimer.start();
	}

	@Override
	public void onCalibrationFinished(float calibratedAmplitude, CalibrationResult calibrationResult) {
		// Must be stored before setUIState, because the failure screen reads its speed-and-power
		// text from this result.
		this.calibrationResult = calibrationResult;
		if (calibrationResult.isSuccess()) {
			successCount++;
			vibe.vibrate(VIBE_SUCCESS, -1);
			calibrationValues.add(calibratedAmplitude);
			// The first success asks for another run, and later successes allow finishing.
			if (successCount == 1) {
				setUIState(STATE_FIRST_SUCCESS);
			} else {
				setUIState(STATE_SUCCESS);
			} 
		} else {
			failCount++;
			setUIState(STATE_FAILED);
		}
		buttonCalibrate.setEnabled(true);
		// Stops the bar animation and resets it, so the next run starts the bar from zero.
		finishTimer.cancel();
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);
	}

	private void setUIState(int state) {
		switch (state) {
		case STATE_PREPARE:
			textTitle.setText(getString(R.string.title_calib_state_prepare));
			flipper.setVisibility(View.VISIBLE);
			text.setText(R.string.text_calib_prepare);
			textInfo.setVisibility(View.VISIBLE);
			textInfo.setText(R.string.text_calib_prepare_explanation);
			buttonCalibrate.setText(R.string.button_calib_start_now);
			break;
		case STATE_PREPARE_FIRSTRUN:
			textTitle.setText(getString(R.string.title_calib_state_prepare_firstrun));
			flipper.setVisibility(View.VISIBLE);
			text.setText(R.string.text_calib_prepare);
			textInfo.setVisibility(View.VISIBLE);
			textInfo.setText(R.string.text_calib_prepare_explanation);
			buttonCalibrate.setVisibility(View.GONE);
			break;
		case STATE_FIRST_SUCCESS:
			textTitle.setText(R.string.title_calib_state_first_success);
			flipper.setVisibility(View.GONE);
			text.setText(getString(R.string.text_calib_first_success));
			textInfo.setVisibility(View.GONE);
			buttonCalibrate.setText(R.string.button_calib_start_now);
			buttonCalibrate.setVisibility(View.VISIBLE);
			sensitivitySpinner.setVisibility(View.GONE);
			break;
		case STATE_FAILED:
			textTitle.setText(R.string.title_calib_state_fail);
			flipper.setVisibility(View.GONE);
			text.setText(calibrationResult.getSpeedAndPowerText(this));
			textInfo.setVisibility(View.GONE);
			buttonCalibrate.setText(R.string.button_calib_start_now);
			progressBar.setVisibility(View.GONE);
			
			if(failCount > 1) {
				// From the second failure on, the extra hint is appended after the result text and
				// the sensitivity choice is offered.
				text.setText(text.getText()+getString(R.string.text_calib_fail));
				sensitivitySpinner.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_SUCCESS:
			textTitle.setText(R.string.title_calib_state_success);
			flipper.setVisibility(View.GONE);
			text.setText(getString(R.string.text_calib_success));
			textInfo.setVisibility(View.GONE);
			buttonCalibrate.setText(R.string.button_calib_finish);
			progressBar.setVisibility(View.GONE);
			sensitivitySpinner.setVisibility(View.GONE);
			break;
		}
		// The new state is recorded after the views change, so the next click acts on the screen
		// now shown.
		this.state = state;
	}

	@Override
	public void onShakeDetected() {
		vibe.vibrate(70);
	}
}
