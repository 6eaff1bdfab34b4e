/*
 * Checks the error dialog that a failing save thread raises and the more-info dialog reached from
 * the giveway button. A save is made to fail by placing a plain file where the save folder should
 * be, which must lead to the error dialog with the worker's detail in its message. The send button
 * must open an email chooser carrying the device, version, message and stack trace, and both
 * buttons end the activity. The more-info test follows the attributions button to a dialog with
 * links and the email button to a chooser, leaving the activity running.
 */
package com.zalrator.vocodelibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.Screen;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Constants;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** The error dialog, the more-info dialog and the attributions. */
@RunWith(RobolectricTestRunner.class)
public class ErrorAndMoreInfoTest {

	Screen screen;

	@After
	public void quietMicrophone() {
		// An endless microphone left registered would keep feeding later tests.
		ShadowAudioRecord.clearSource();
	}

	/** A save where a file stands in the save folder's place: the save thread's error reaches the screen. */
	AlertDialog failSave() throws IOException, InterruptedException {
		// AppState's stored error is shared across tests, so any earlier one is cleared before
		// this save.
		AppState.getInstance().setError(null, null);
		// Mounted storage with room to save, so storage state is not what makes the save fail.
		Screen.storageWithRoom();
		screen = new Screen();
		File saveDir = new File(VocodeService.getSavePath(screen.activity));
		saveDir.getParentFile().mkdirs();
		// The parent folders exist, so the file is created and now stands where the save folder
		// belongs.
		assertTrue(saveDir.createNewFile());

		screen.record(Screen.tone(1, 1));
		Screen.saveNow(screen.openSaveDialog());

		FragmentManager fm = screen.activity.getSupportFragmentManager();
		ErrorFragment error = (ErrorFragment) fm.findFragmentByTag("fragment_error_tag");
		AlertDialog dialog = (AlertDialog) error.getDialog();
		assertEquals(screen.activity.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
		// The message is the generic error text followed by the worker's error detail.
		assertEquals(screen.activity.getString(R.string.error_message) + "\n\nError details: Save io exception.",
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void workerErrorShowsTheErrorDialogWhoseEmailCarriesTheDetails() throws Exception {
		AlertDialog dialog = failSave();
		// The positive button sends the report by email.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(screen.activity.getString(R.string.error_title_caught), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body must name the device, the app version, the error message and the exception
		// class.
		assertTrue(body, body.contains(Build.MANUFACTURER + " - " + Build.MODEL));
		assertTrue(body, body.contains("Version: 2.0.8"));
		assertTrue(body, body.contains("\n\nSave io exception.\n"));
		assertTrue(body, body.contains("java.io.IOException"));
		// Sending the report also ends the activity.
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void errorDialogCloseEndsTheActivity() throws Exception {
		AlertDialog dialog = failSave();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Close starts no other activity.
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void givewayOpensMoreInfoWithAttributionsAndEmail() {
		screen = new Screen();
		screen.tap(R.id.giveway_small);
		FragmentManager fm = screen.activity.getSupportFragmentManager();
		MoreInfoFragment moreInfo = (MoreInfoFragment) fm.findFragmentByTag(Constants.FRAG_MORE_INFO);

		moreInfo.getView().findViewById(R.id.attribution_btn).performClick();
		// Idling lets the attributions dialog's show transaction take effect, so the fragment can
		// be found by its tag.
		ShadowLooper.idleMainLooper();
		AttributionsFragment attributions = (AttributionsFragment) fm.findFragmentByTag(Constants.FRAG_ATTRIBUTIONS);
		assertEquals(screen.activity.getString(R.string.attributions_thanks),
				shadowOf(attributions.getDialog()).getTitle().toString());
		TextView about = attributions.getView().findViewById(R.id.about_text_id_bottom);
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) about.getText();
		// At least one URL span shows that the about text carries clickable links.
		assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);

		moreInfo.getView().findViewById(R.id.email_btn).performClick();
		// sendEmail starts the chooser at once, so no idling is needed here.
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// Unlike the error dialog, sending email from more-info leaves the activity running.
		assertFalse(screen.activity.isFinishing());
	}
}
