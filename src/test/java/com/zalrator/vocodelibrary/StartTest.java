/*
 * Starts the app as Screen does and checks the first screen it shows. The main fragment must sit
 * in the main container with exactly one service connection bound, and the controls must be shown.
 * The drawables must come from the expected resources, the carrier strip must list none, robot and
 * organ in that order, and the ad placeholder must read Ad.
 */
package com.zalrator.vocodelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrator.vocodelibrary.audio.WavDescriptor;
import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.MemSentry;
import com.zalrator.vocodelibrary.views.AudioImageAdapter;
import com.zalrator.vocodelibrary.views.Speedometer;
import com.zalrator.vocodelibrary.views.TimelineGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher shows the record screen with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Returns the resource id the view's drawable was inflated from, read through Robolectric's
	 * shadow; the view must be an ImageView.
	 */
	static int resourceOf(View view, int id) {
		Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void launcherShowsTheRecordScreen() {
		RecordActivity activity = new Screen().activity;

		RecordAndVocodeFragment fragment = (RecordAndVocodeFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(Constants.FRAG_MAIN);
		View root = fragment.getView();
		// The fragment's root is a direct child of R.id.main, matching the add transaction in
		// RecordActivity.
		assertSame(activity.findViewById(R.id.main), root.getParent());
		// Exactly one binding, which is the record screen's link to VocodeService.
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

		for (int id : new int[] {R.id.record_stop_button, R.id.play_pause_button, R.id.reverseBtn,
				R.id.giveway_small}) {
			assertTrue(root.findViewById(id).isShown());
		}
		assertTrue(root.findViewById(R.id.slow_fast_seeker) instanceof Speedometer);

		MemSentry sentry = MemSentry.getInstance();
		// The background is whatever MemSentry reports, not a fixed resource.
		assertEquals(sentry.getBackgroundResource(), resourceOf(root, R.id.background));
		ImageView gears = root.findViewById(R.id.gears);
		assertTrue(gears.getDrawable() instanceof AnimationDrawable);
		RotateDrawable gearsBottom = (RotateDrawable) ((ImageView) root.findViewById(R.id.gears_bottom)).getDrawable();
		assertTrue(gearsBottom.getDrawable() instanceof AnimationDrawable);
		assertTrue(((ImageView) root.findViewById(R.id.pipes)).getDrawable() instanceof AnimationDrawable);
		// The save button's drawable is a state list whose current state is an animation.
		StateListDrawable save = (StateListDrawable) ((ImageView) root.findViewById(R.id.save_send_button)).getDrawable();
		assertTrue(save.getCurrent() instanceof AnimationDrawable);

		TimelineGallery gallery = root.findViewById(R.id.effectGallery);
		AudioImageAdapter adapter = (AudioImageAdapter) gallery.getAdapter();
		// Position 0 has the empty id and means no carrier; its icon is icon_none, and the other
		// icons are icon_ followed by the id.
		String[] carriers = {"", "robot", "organ"};
		assertEquals(carriers.length, adapter.getCount());
		for (int i = 0; i < carriers.length; i++) {
			WavDescriptor item = adapter.getItem(i);
			assertEquals(carriers[i], item.fileId);
			assertEquals(activity.getResources().getIdentifier("icon_" + (i == 0 ? "none" : carriers[i]),
					"drawable", activity.getPackageName()), item.imageId);
		}

		TextView ad = root.findViewById(R.id.adView);
		assertTrue(ad.isShown());
		// The ad slot is a plain TextView reading Ad.
		assertEquals("Ad", ad.getText().toString());
	}
}
