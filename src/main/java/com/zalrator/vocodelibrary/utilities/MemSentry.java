/*
 * Chooses a background downsample and an animation strip level so that the estimated bitmap memory
 * fits within the app's memory class minus Utils.getInitialDrain. The background is degraded
 * first, halving from 1 to 2 to 4, then the strip level rises from 1 to 3, until the estimate fits
 * or nothing is left to lower. The getters map the chosen levels to drawable resources, and the
 * final values are also recorded with Crashlytics. It is a singleton that starts at full quality
 * until calculateQuality runs.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.ActivityManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.zalrator.vocodelibrary.R;

import java.text.DecimalFormat;

/** Crude class that tries to determine if we should reduce the quality of animations. */
public class MemSentry {

	public static final String TAG = "MemSentry"; //$NON-NLS-1$

	private static final MemSentry memSentry = new MemSentry();

	/**
	 * 1 uses every frame, 2 about half of them and 3 a single frame, as getTotalAnims counts them.
	 */
	public int stripLevel;

	public int backgroundDownsample;

	/**
	 * densityMult and densityDiv together form the ratio that adjust applies to density-dependent
	 * byte counts.
	 */
	public int densityMult;

	public int densityDiv;

	protected MemSentry() {
		backgroundDownsample = 1;
		stripLevel = 1;
	}

	public static final MemSentry getInstance() {
		return memSentry;
	}

	public void calculateQuality(Context context) {
		densityMult = context.getResources().getInteger(R.integer.resource_bucket_mult);
		densityDiv = context.getResources().getInteger(R.integer.resource_bucket_div);

		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();

		// The memory class is in megabytes, so for example 32 gives 33554432 bytes before the
		// drain is subtracted.
		long totalMemory = memoryClass * 1024 * 1024 - Utils.getInitialDrain();

		long cost;
		boolean done = false;

		if (Log.isV) {
			Log.v(TAG, "Memory Class: " + memoryClass); //$NON-NLS-1$
		}

		backgroundDownsample = 1;
		stripLevel = 1;
		cost = calculateCost();
		// Each pass lowers one setting and recalculates, so there are at most four passes
		// (downsample 2 and 4, then strip levels 2 and 3).
		while (totalMemory - cost <= 0 && !done) {
			if (Log.isV) {
				DecimalFormat decimalFormat = new DecimalFormat();
				decimalFormat.setMaximumFractionDigits(2);
				float costMB = (float)cost / 1024f / 1024f;
				Log.v(TAG, "Calculated cost: (" + decimalFormat.format(costMB) + "): bgr_ds=" + backgroundDownsample //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ " stripLevel=" + stripLevel); //$NON-NLS-1$
			}

			if (backgroundDownsample < 4) {
				backgroundDownsample *= 2;
			} else if (stripLevel < 3) {
				stripLevel++;
			} else {
				done = true;
				// Sets done, which ends the loop with the cost of the lowest settings still above
				// the budget.
				continue;
			}
			cost = calculateCost();
		}

		if (Log.isV) {
			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setMaximumFractionDigits(2);
			float costMB = (float)cost / 1024f / 1024f;
			Log.v(TAG, "Quality levels(" + decimalFormat.format(costMB) + "): bgr_ds=" + backgroundDownsample //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " stripLevel=" + stripLevel); //$NON-NLS-1$
		}

		Crashlytics.setInt("memory_class", memoryClass); //$NON-NLS-1$
		Crashlytics.setInt("background_downsample", backgroundDownsample); //$NON-NLS-1$
		Crashlytics.setInt("strip_level", stripLevel); //$NON-NLS-1$
	}

	private long calculateCost() {
		// At downsample 2 this is 1024 x 1024 x 4 = 4194304 bytes.
		int background_width = 2048 / backgroundDownsample;
		int background_height = 2048 / backgroundDownsample;
		int background_size = (background_width * background_height * 4);

		// Each constant is multiplied by the frame count for the current strip level, which is 16,
		// 8 or 1 here.
		int gear_size = 172800 * getTotalAnims(16);
		int pipe_size = 172800 * getTotalAnims(16);
		// At strip level 2, this gives 66048 x ((9 + 1) / 2 + 1) = 66048 x 6.
		int save_size = 66048 * (getTotalAnims(9) + 1);

		long totalMemory = 0;
		totalMemory += background_size;
		totalMemory += adjust(1105800);
		totalMemory += adjust(gear_size);
		totalMemory += adjust(pipe_size);

		// plus a base RAM usage of about 5MB
		return totalMemory + adjust(4253904 + save_size + 30084 + 3104512 + 629136) + 5242880;
	}

	private int getTotalAnims(int total) {
		if (stripLevel == 1) {
			return total;
		} else if (stripLevel == 2) {
			// Rounds up, so 16 gives 8 and 9 gives 5.
			return (total + 1) / 2;
		} else {
			return 1;
		}
	}

	private long adjust(long i) {
		// Multiplies before dividing to keep precision in integer math; with mult 3 and div 2,
		// 1000 becomes 1500.
		return (densityMult * i) / densityDiv;
	}

	public int getBackgroundResource() {
		// Any downsample other than 1 or 2 selects the quarter-size background.
		return backgroundDownsample == 1 ? R.drawable.background : backgroundDownsample == 2 ? R.drawable.background_half
				: R.drawable.background_quarter;
	}

	public int getPipesDrawable() {
		return (stripLevel == 1 ? R.drawable.anim_pipes : (stripLevel == 2 ? R.drawable.anim_pipes_med
				: R.drawable.anim_pipes_low));
	}

	public int getGearsDrawable() {
		return (stripLevel == 1 ? R.drawable.anim_gears : (stripLevel == 2 ? R.drawable.anim_gears_med
				: R.drawable.anim_gears_low));
	}

	public int getRotatableGearsDrawable() {
		return (stripLevel == 1 ? R.drawable.anim_gears_90
				: (stripLevel == 2 ? R.drawable.anim_gears_med_90 : R.drawable.anim_gears_low_90));
	}

	public int getSaveDrawable() {
		return (stripLevel == 1 ? R.drawable.selector_save
				: (stripLevel == 2 ? R.drawable.selector_save_med : R.drawable.selector_save_low));
	}
}
