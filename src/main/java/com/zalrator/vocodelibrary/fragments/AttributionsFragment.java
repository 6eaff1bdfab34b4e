/*
 * Shows the attributions screen as a titled dialog whose bottom text view has clickable links.
 */
package com.zalrator.vocodelibrary.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;

public class AttributionsFragment extends DialogFragment {

	public final static String TAG = "AttributionsFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style goes in onCreate because setStyle must be called before the dialog is built,
		// so the AnimDialog style applies to it.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.attributions_thanks);
		
		View view = inflater.inflate(R.layout.frag_attribs, container, false);
		
		TextView tv = (TextView) view.findViewById(R.id.about_text_id_bottom);
		// Without LinkMovementMethod, links in this text would show but would not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}
}
