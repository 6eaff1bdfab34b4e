package com.zalrator.vocodelibrary.persist;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalrator.vocodelibrary.fragments.ErrorFragment;
import com.zalrator.vocodelibrary.utilities.Log;

/**
 * Process-wide singleton holding the audio settings and the last recorded error.
 */
public class AppState {

	public static final String TAG = "AppState"; //$NON-NLS-1$

	private static final String FRAGMENT_ERROR_TAG = "fragment_error_tag"; //$NON-NLS-1$

	static AppState state = new AppState();

	/**
	 * Integer.MAX_VALUE means no cap.
	 */
	private int maxSampleRate = Integer.MAX_VALUE;

	private int recordSampleRate = 44100;

	private int playSampleRate = 44100;

	private float windowOverlapPercent = 0.5f;

	private int windowDownsample = 12;

	/**
	 * A fraction of the window length, not a count. See getBandCountFromWindow.
	 */
	private float bandCount = 0.05f;

	private float speedFactor = 1.0f;

	private Throwable lastError;

	private String errorDetails;

	private AppState() {
	}

	public static AppState getInstance() {
		return state;
	}

	/**
	 * Set the max sample rate.
	 * Pass in {@link Integer}.MAX_VALUE or some other absurd value to get the actual max possible.
	 * 
	 * @param maxSampleRate
	 *            The max sample rate, should be a number like 44100 or 24000.
	 */
	public void setMaxSampleRate(int maxSampleRate) {
		if (Log.isV) {
			Log.v(TAG, "Setting max sample rate to: " + maxSampleRate); //$NON-NLS-1$
		}
		this.maxSampleRate = maxSampleRate;
	}

	/**
	 * Get the max sample rate that this device supports.
	 * 
	 * @return The max sample rate.
	 */
	public int getMaxSampleRate() {
		return maxSampleRate;
	}

	/**
	 * Get the sample rate we should record at.
	 * 
	 * @return The record sample rate.
	 */
	public int getRecordSampleRate() {
		return recordSampleRate;
	}

	/**
	 * Set the sample rate we should try to record at. This is usually a constant like 44100 or
	 * 24000.
	 * 
	 * @param recordSampleRate
	 *            The sample rate we want to record at.
	 */
	public void setRecordSampleRate(int recordSampleRate) {
		this.recordSampleRate = recordSampleRate;
	}

	/**
	 * Get the sample rate we should play back the samples.
	 * 
	 * @return The recommended playback sample rate.
	 */
	public int getPlaySampleRate() {
		return playSampleRate;
	}

	/**
	 * Set the sample rate for playback.
	 * 
	 * @param playSampleRate
	 *            The sample rate
	 */
	public void setPlaySampleRate(int playSampleRate) {
		this.playSampleRate = playSampleRate;
	}

	public float getOverlapPercent() {
		return windowOverlapPercent;
	}

	public void setWindowOverlap(float windowOverlap) {
		this.windowOverlapPercent = windowOverlap;
	}

	/**
	 * Integer division. With the defaults, 44100 / 12 = 3675 samples. A downsample of 0 throws
	 * ArithmeticException.
	 */
	public int getWindowLength() {
		return playSampleRate / windowDownsample;
	}

	public void setWindowLengthDownsample(int windowDownsample) {
		if (Log.isV) {
			Log.v(TAG, "Setting window downsample to: " + windowDownsample); //$NON-NLS-1$
		}
		this.windowDownsample = windowDownsample;
	}

	/**
	 * Set the percentage of the window size that should be band passed.
	 * 
	 * If 0.5, for instance, then the window has 1024 samples, then 512 bands
	 * 
	 * @param bandCount
	 */
	public void setBandCount(float bandCount) {
		if (Log.isV) {
			Log.v(TAG, "Setting band count to: " + bandCount); //$NON-NLS-1$
		}
		this.bandCount = bandCount;
	}

	public float getBandCount() {
		return bandCount;
	}

	/**
	 * Convenience method to multiply bandCount by windowLength when determining the number of
	 * bands to process.
	 * 
	 * @return The number of bands to process
	 */
	public int getBandCountFromWindow() {
		// With the defaults, (int)(3675 * 0.05f) = (int)183.75 = 183 bands. The fraction is
		// truncated, not rounded.
		return (int)(state.getWindowLength() * state.getBandCount());
	}

	public void setSpeedFactor(float factor) {
		if (Log.isS) {
			Log.v(TAG, "Setting speed factor to: " + factor); //$NON-NLS-1$
		}
		this.speedFactor = factor;
	}

	public float getSpeedFactor() {
		return speedFactor;
	}

	public void setError(Throwable lastError, String message) {
		this.lastError = lastError;
		this.errorDetails = message;
	}

	/**
	 * The fragment is created fresh and shown under a fixed tag. It is not handed the error; the
	 * error stays in this state.
	 */
	public void showLastError(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		ErrorFragment fragment = new ErrorFragment();
		fragment.show(fm, FRAGMENT_ERROR_TAG);
	}

	public void setErrorAndShow(FragmentActivity activity, Throwable t, String msg) {
		setError(t, msg);
		showLastError(activity);
	}

	public Throwable getError() {
		return lastError;
	}

	public String getErrorDetails() {
		return errorDetails;
	}
}
