/*
 * Shows an error dialog built from the error and details held in the shared AppState, and logs and
 * reports that error to Google Analytics as the dialog is created. The user must pick a button:
 * the negative one closes the host activity, and the positive one sends an error email through
 * MoreInfoFragment and then also closes the activity.
 */
package com.zalrator.vocodelibrary.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.Utils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class ErrorFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = "ErrorFragment";
	AppState state = AppState.getInstance();
	
	public ErrorFragment() {
        // Back presses and outside touches cannot dismiss the dialog, so the user has to choose
        // one of the two buttons.
        setCancelable(false);
    }
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		String errorMsg = getString(R.string.error_message);
		// With null details and an error whose message is "Disk full", the text gets "Error
		// details: Disk full" appended; with neither details nor an error, nothing follows the
		// label.
		errorMsg += "\n\nError details: " + getShortTitle();
		
		Throwable error = state.getError();
		if (error != null) {
			Utils.logException(error);
		}
		
		Tracker gaTracker = GoogleAnalytics.getInstance(getActivity()).
				getTracker(getResources().getString(R.string.ga_trackingId));
		Utils.trackException(gaTracker, errorMsg);
		if (Log.isE) {Log.e(TAG, errorMsg, state.getError());}
		
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error_title)
				.setMessage(errorMsg)
				.setNegativeButton(R.string.close_app, this)
				.setPositiveButton(R.string.email, this)
				.setCancelable(false)
				.create();
	}
	
	private String getShortTitle() {
		String details = state.getErrorDetails();
		if (details == null) {
			Throwable err = state.getError();
			details = err != null ? err.getMessage() : "";
		}
		return details;
	}
	
	@Override
	public void onClick (DialogInterface dialog, int which) {
		Activity activity  = getActivity();
		// A click that arrives after the fragment is detached has no activity and is ignored.
		if (activity != null) {
			if (which == Dialog.BUTTON_NEGATIVE) {
				activity.finish();
			} else if (which == Dialog.BUTTON_POSITIVE) {
				sendErrorEmail(activity, state.getErrorDetails(), state.getError());
			}
		}
	}
	
	private void sendErrorEmail(Activity activity, String extraDetails, Throwable e) {
		String errorTitle = this.getResources().getString(R.string.error_title_caught);
		// The body names the device and app version, and the AppState details and throwable are
		// added after it.
		String emailBody = replaceModelAndCarrier(activity);
		MoreInfoFragment.sendEmail(activity, errorTitle, emailBody + "\n\n" + extraDetails + "\n", e);
		activity.finish();
	}

	private String replaceModelAndCarrier(Context context) {
		String app_ver = "";
		try {
			// If the package lookup fails, the version stays empty and the email is still built.
			app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		String infos = Build.MANUFACTURER + " - " + Build.MODEL;
		return this.getResources().getString(R.string.error_email_body, infos, app_ver);
	}
}
