/*
 * Holds the outcome of a shake calibration and turns it into text for the user. It has three
 * failure flags (orientation, power, speed), which can be set but never cleared, and two measured
 * percentages. A result counts as a success only when no flag is set. The text builders pull their
 * labels from string resources.
 */
package com.ixrino.reader.bo;

import android.content.Context;

import com.ixrino.reader.R;

public class CalibrationResult {
	
	/**
	 * The boxed flags stay null until their setter runs, and the getters read null as false.
	 */
	private Boolean badOrientation;
	private Boolean lowPower;
	private Boolean lowSpeed;
	private float speedPercent;
	private float powerPercent;
	
	public boolean isBadOrientation() {
		return badOrientation == null ? false : badOrientation;
	}
	public void setBadOrientation() {
		this.badOrientation = true;
	}
	public boolean isLowPower() {
		return lowPower == null ? false : lowPower;
	}
	public void setLowPower() {
		this.lowPower = true;
	}
	public boolean isLowSpeed() {
		return lowSpeed == null ? false : lowSpeed;
	}
	public void setLowSpeed() {
		this.lowSpeed = true;
	}
	/**
	 * Rounds to the nearest whole number before formatting, so 62.5 gives "63" and 62.4 gives
	 * "62".
	 */
	public String getSpeedPercent() {
		return Long.toString(Math.round(speedPercent));
	}
	public void setSpeedPercent(float speedPercent) {
		this.speedPercent = speedPercent;
	}
	public String getPowerPercent() {
		return Long.toString(Math.round(powerPercent));
	}
	public void setPowerPercent(float powerPercent) {
		this.powerPercent = powerPercent;
	}
	
	public boolean isSuccess() {
		return (!isLowPower() && !isBadOrientation() && !isLowSpeed());
	}
	/**
	 * Adds one line for each set flag, in the order speed, power, orientation, with a newline only
	 * before a line that follows an earlier one, and always ends with a blank line; with no flags
	 * set it returns just two newlines.
	 */
	public String getSpeedAndPowerText(Context ctx) {
		String result = "";
		result += (isLowSpeed() ? (ctx.getString(R.string.text_calib_speed) + " " + getSpeedPercent() + "%") : "");
		result += (isLowPower() ? ((isLowSpeed() ? "\n" : "") + ctx.getString(R.string.text_calib_power) + " " + getPowerPercent() + "%") : "");
		result += (isBadOrientation() ? ((isLowSpeed() || isLowPower() ? "\n" : "") + ctx.getString(R.string.text_calib_orientation)) : "");
		result += "\n\n";
		return result;
	}
	/**
	 * Unlike getSpeedAndPowerText, this puts no space between the label and the number.
	 */
	public String getSpeedText(Context ctx) {
		return isLowSpeed() ? (ctx.getString(R.string.text_calib_speed) + getSpeedPercent() + "%") : ""; 
	}
	public String getPowerText(Context ctx) {
		return isLowPower() ? (ctx.getString(R.string.text_calib_power) + getPowerPercent() + "%") : ""; 
	}
	@Override
	public String toString() {
		// Prints the raw float percentages rather than the rounded strings.
		String st = "Result: " + (isSuccess() ? "SUCCESS" : "FAILED");
		st += (isSuccess() ? "" : (", " + 
				(isLowPower()? " low power! %  " + powerPercent : "") +
				(isLowSpeed()? " low speed! %  " + speedPercent : "") +
				(isBadOrientation() ? " bad orientation! " : "" )
				));
		return st;
	}

}
