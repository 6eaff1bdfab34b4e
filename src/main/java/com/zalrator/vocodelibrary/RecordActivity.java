/*
 * Launches the app's one screen: it inflates the activity layout and, on a fresh start only, adds
 * the record-and-vocode fragment into the main container under its tag.
 */
package com.zalrator.vocodelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.utilities.Constants;

/**
 * The launcher: shows the record screen.
 */
public class RecordActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// A saved state means the fragment manager restores the fragment itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main, new RecordAndVocodeFragment(), Constants.FRAG_MAIN).commit();
		}
	}
}
