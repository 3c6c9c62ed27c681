/*
 * Tests shake calibration and shake detection under Robolectric, feeding accelerometer readings
 * through the Phone test helper. The calibration tests walk the screen's states by pressing its
 * single next button and shaking, then check the title, the report, the sensitivity spinner and
 * the saved preferences. One test drives ShakeListener directly to pin down how strong readings, a
 * level reading and a gap count toward a shake. The last builds a CalibrationResult by hand to
 * check its report lines.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrino.reader.activity.CalibrationActivity;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.bo.CalibrationResult;
import com.ixrino.reader.listener.ShakeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShakeCalibrationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String text(CalibrationActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private CalibrationActivity openOnAPhoneWithAccelerometer() {
		// Called first, before setup() runs the activity's lifecycle.
		Phone.hasAccelerometer();
		return Robolectric.buildActivity(CalibrationActivity.class, new Intent(app, CalibrationActivity.class)).setup().get();
	}

	@Test
	public void twoGoodShakesSaveTheCalibratedAmplitude() throws Exception {
		CalibrationActivity screen = openOnAPhoneWithAccelerometer();
		Button button = (Button) screen.findViewById(R.id.button_feature_next);
		assertEquals(app.getString(R.string.title_calib_state_prepare), text(screen, R.id.textTitle));

		// Each button press starts a run and each shake completes it, so the title moves from
		// prepare to first success to success.
		button.performClick();
		Phone.shake();
		assertEquals(app.getString(R.string.title_calib_state_first_success), text(screen, R.id.textTitle));
		button.performClick();
		Phone.shake();
		assertEquals(app.getString(R.string.title_calib_state_success), text(screen, R.id.textTitle));
		assertEquals(app.getString(R.string.button_calib_finish), button.getText().toString());

		button.performClick();
		assertTrue(screen.isFinishing());
		assertTrue(Settings.getBooleanPref("CALIBRATION_OVER", false, app));
		// Each run halves toward its readings (30 * 255/256); the saved value halves the runs again.
		float run = 30f * 255 / 256;
		// Worked: run is about 29.88 and run / 2 about 14.94, so the saved amplitude is about
		// (29.88 + 14.94) / 2 = 22.41, checked to 0.01.
		assertEquals((run + run / 2) / 2, Settings.getFloatPref(R.string.SHAKE_AMPLITUDE, 0, app), 0.01);
	}

	@Test
	public void failedRunsReportSpeedAndPowerAndOfferTheSensitivity() throws Exception {
		CalibrationActivity screen = openOnAPhoneWithAccelerometer();
		Button button = (Button) screen.findViewById(R.id.button_feature_next);
		Spinner sensitivity = (Spinner) screen.findViewById(R.id.spinnerSensitivity);

		button.performClick();
		Phone.accelerometer(30, 30, 30, 30, 30);
		// Sleeping past SHAKE_TIMEOUT puts a gap between the batches, so the readings do not join
		// into one run.
		Thread.sleep(ShakeListener.SHAKE_TIMEOUT + 80);
		Phone.accelerometer(1, 30);
		Thread.sleep(ShakeListener.SHAKE_TIMEOUT + 80);
		Phone.accelerometer(30);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.title_calib_state_fail), text(screen, R.id.textTitle));
		String report = text(screen, R.id.textContent);
		// Speed depends on real timing, so any digits are accepted, while power is fixed at 63%;
		// the spinner stays hidden after this first failure.
		assertTrue(report, report.matches("Shake speed [0-9]+%\nShake power 63%\n\n"));
		assertEquals(View.GONE, sensitivity.getVisibility());

		button.performClick();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// A second run with no readings reports 0% power plus the failure hint, and only now is
		// the sensitivity spinner shown.
		assertEquals("Shake power 0%\n\n" + app.getString(R.string.text_calib_fail), text(screen, R.id.textContent));
		assertEquals(View.VISIBLE, sensitivity.getVisibility());
		sensitivity.setSelection(4);
		ShadowLooper.idleMainLooper();
		// Picking position 4 in the spinner stores the matching list value "12" as the
		// sensitivity.
		assertEquals("12", Settings.getStringPref(R.string.SHAKE_SENSITIVITY, "", app));
	}

	@Test
	public void shakeNeedsAmplitudeCountStrongReadingsWithoutAGap() throws Exception {
		Phone.hasAccelerometer();
		final int[] shakes = {0};
		ShakeListener listener = new ShakeListener(app);
		listener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				shakes[0]++;
			}
		});
		listener.listen();
		Phone.accelerometer(30, 30, 22, 30, 30, 30, 30, 30);
		assertEquals(0, shakes[0]); // a reading at the level itself neither counts nor breaks the run
		Thread.sleep(ShakeListener.SHAKE_TIMEOUT + 30);
		Phone.accelerometer(30, 30);
		assertEquals(0, shakes[0]); // the gap dropped the seven, and the reading after it
		// One of the two readings after the gap was kept, so these seven make eight strong
		// readings and fire exactly one shake, where seven at the start did not.
		Phone.accelerometer(30, 30, 30, 30, 30, 30, 30);
		assertEquals(1, shakes[0]);
	}

	@Test
	public void calibrationReportNamesEachFailure() {
		CalibrationResult result = new CalibrationResult();
		assertTrue(result.isSuccess());
		assertEquals("\n\n", result.getSpeedAndPowerText(app));
		result.setBadOrientation();
		assertEquals(app.getString(R.string.text_calib_orientation) + "\n\n", result.getSpeedAndPowerText(app));
		result.setLowPower();
		// Report lines come out as speed, power, orientation whatever order the flags were set in,
		// and 87.6 is rounded to 88%.
		result.setPowerPercent(87.6f);
		assertEquals("Shake power 88%\n" + app.getString(R.string.text_calib_orientation) + "\n\n", result.getSpeedAndPowerText(app));
		result.setLowSpeed();
		result.setSpeedPercent(50f);
		assertEquals("Shake speed 50%\nShake power 88%\n" + app.getString(R.string.text_calib_orientation) + "\n\n",
				result.getSpeedAndPowerText(app));
		assertFalse(result.isSuccess());
	}

}
