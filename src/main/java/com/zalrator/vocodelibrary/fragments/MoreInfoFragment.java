/*
 * Shows a dialog whose two buttons either open the attributions dialog or start an email to the
 * makers with the app name as subject and an empty body. The fragment registers itself as the
 * click listener of both buttons when its view is built and dispatches on the view id. sendEmail
 * is static and needs no fragment instance: it builds a send intent, can append a throwable's
 * stack trace, and shows a long toast when the chooser cannot be started.
 */
package com.zalrator.vocodelibrary.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.utilities.Constants;

/**
 * Dialog with the attributions and an email to the makers.
 */
public class MoreInfoFragment extends DialogFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style is set in onCreate, before the dialog is built, so the animated dialog style
		// applies to it.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_more_info_dialog, container, false);
		view.findViewById(R.id.attribution_btn).setOnClickListener(this);
		view.findViewById(R.id.email_btn).setOnClickListener(this);
		return view;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.attribution_btn:
				new AttributionsFragment().show(getFragmentManager(), Constants.FRAG_ATTRIBUTIONS);
				break;
			case R.id.email_btn:
				sendEmail(getActivity(), getString(R.string.app_name), "", null);
				break;
		}
	}

	/**
	 * Opens a chooser for an email with the subject and the body, plus the throwable's stack trace
	 * when there is one.
	 */
	public static void sendEmail(Activity activity, String subject, String body, Throwable t) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, t == null ? body : body + "\n" + Log.getStackTraceString(t));
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException e) {
			// When starting the chooser throws ActivityNotFoundException, the user sees this toast
			// instead of the app crashing.
			Toast.makeText(activity, R.string.no_email_clients, Toast.LENGTH_LONG).show();
		}
	}
}
