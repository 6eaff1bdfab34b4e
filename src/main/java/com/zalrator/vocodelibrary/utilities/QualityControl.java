/*
 * Measures how many samples per second are processed against a goal rate, and splits elapsed time
 * among named sections. start resets the sample count and clocks, tick adds samples, tag charges
 * the time since the last tag, resetTag or start to a name, and log prints the rate and each
 * section's share.
 */
package com.zalrator.vocodelibrary.utilities;

import java.text.DecimalFormat;
import java.util.HashMap;

public class QualityControl {

	public static final String TAG = "QualityControl"; //$NON-NLS-1$
	
	final String tag;

	long startTime;

	int goalSampleRate;

	long samples;

	HashMap<String, Long> times = new HashMap<String, Long>();

	DecimalFormat decimalFormat;

	long lastTagTime = 0;

	public QualityControl(String tag) {
		this.tag = tag;
		decimalFormat = new DecimalFormat();
	}

	public void start(int goalSampleRate) {
		this.goalSampleRate = goalSampleRate;
		this.samples = 0;
		this.startTime = System.currentTimeMillis();
		lastTagTime = startTime;
	}

	public void stop() {
		log();
	}

	public void tick(int numSamples) {
		samples += numSamples;
	}

	public void log() {
		if (Log.isS) {
			long time = System.currentTimeMillis();
			long dt = time - startTime;
			// For example, 88200 samples in 2000 ms gives 44100 per second, a ratio of 1.0 at a
			// goal of 44100.
			float fps = 1000f * samples / dt;
			float perc = (fps) / goalSampleRate;
			Log.i(TAG, "FPS (" + tag + "): " + fps + "/" + goalSampleRate + " = " + perc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			long total = 0;
			for (String key : times.keySet()) {
				total += times.get(key);
			}

			for (String key : times.keySet()) {
				// This section's share of all tagged time.
				float cost = ((float)times.get(key)) / total;

				decimalFormat.setMaximumFractionDigits(2);
				Log.v(TAG, "DT (" + tag + "):  [" + decimalFormat.format(100f * cost) + "%] " + key); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

		}
	}

	/**
	 * Moves the mark forward so that time before this call is charged to no section.
	 */
	public void resetTag() {
		lastTagTime = System.currentTimeMillis();
	}

	public void tag(String tag) {
		long t = System.currentTimeMillis();
		long dt = t - lastTagTime;
		lastTagTime = t;

		if (!times.containsKey(tag)) {
			times.put(tag, 0L);
		}
		// Totals build up across calls, and start does not clear the map.
		times.put(tag, times.get(tag) + dt);
	}

	public void fpsCheck(long timeTaken) {

	}
}
