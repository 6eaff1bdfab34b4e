/*
 * Drives the save dialog end to end through the Screen helpers: record a tone, open the dialog,
 * press save, then check both the files in the save directory and the dialog's list adapter. start
 * resets the shared AppState and storage before each test, and quietMicrophone clears the fake
 * microphone afterwards. The row and tapRow helpers idle the main looper so that posted work has
 * run before rows are built or checked. Speaker is installed as a shadow, and its static busy flag
 * is shared state that one test sets and resets.
 */
package com.zalrator.vocodelibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.Screen;
import com.zalrator.vocodelibrary.Speaker;
import com.zalrator.vocodelibrary.audio.WavReader;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The save orb's dialog, its save button and the saved files' rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class SaveTest {

	Screen screen;
	File saveDir;

	/**
	 * AppState is a singleton that outlives a single test, so speed and play rate are reset here;
	 * the first test expects the saved file at exactly Screen.RATE.
	 */
	@Before
	public void start() {
		AppState.getInstance().setSpeedFactor(1f);
		AppState.getInstance().setPlaySampleRate(Screen.RATE);
		Screen.storageWithRoom();
		screen = new Screen();
		saveDir = new File(VocodeService.getSavePath(screen.activity));
	}

	@After
	public void quietMicrophone() {
		// Removes the audio source given to ShadowAudioRecord so a tone recorded in one test
		// cannot feed the next.
		ShadowAudioRecord.clearSource();
	}

	SaveOrSeeFragment openDialog() {
		SaveOrSeeFragment dialog = screen.openSaveDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/**
	 * File.list returns null when the directory does not exist yet, so an empty array keeps the
	 * count checks valid before the first save creates it.
	 */
	String[] saved() {
		String[] names = saveDir.list();
		return names == null ? new String[0] : names;
	}

	/**
	 * Idles first so adapter changes posted by the dialog are applied, then builds a fresh row
	 * with a null convertView so it shows current state rather than a recycled view.
	 */
	View row(SaveOrSeeFragment dialog, int position) {
		ShadowLooper.idleMainLooper();
		GridView list = dialog.getView().findViewById(R.id.listview);
		return list.getAdapter().getView(position, null, list);
	}

	void tapRow(SaveOrSeeFragment dialog, int position, int button) {
		row(dialog, position).findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void saveWritesTheVocodedRecordingAtTheTopOfTheList() throws Exception {
		// A file dated one minute back; after the new save it must sit at position 1, so the list
		// is expected newest first.
		File older = new File(saveDir, "None_0101_120000.wav");
		WavReader.saveToFile(new ShortSoundBuffer(new short[10], Screen.RATE), saveDir.getPath(), older.getName());
		older.setLastModified(System.currentTimeMillis() - 60000);

		screen.record(Screen.tone(1, 1));
		screen.pickCarrier(1);
		SaveOrSeeFragment dialog = openDialog();
		Screen.saveNow(dialog);

		assertEquals(2, saved().length);
		File file = (File) dialog.listView.getAdapter().getItem(0);
		// Expected names look like robot_0101_120000.wav: four digits, underscore, six digits.
		assertTrue(file.getName(), file.getName().matches("robot_\\d{4}_\\d{6}\\.wav"));
		assertEquals(older, dialog.listView.getAdapter().getItem(1));
		try (InputStream in = new FileInputStream(file)) {
			ShortSoundBuffer wav = (ShortSoundBuffer) WavReader.readWav(in);
			assertEquals(Screen.RATE, wav.getSamplingRate());
			// More than RATE / 3 samples means over a third of a second of audio; a progress bar
			// at or past its max shows the save ran to completion.
			assertTrue(wav.length() > Screen.RATE / 3);
			assertTrue(dialog.progressBar.getProgress() >= dialog.progressBar.getMax());
		}
	}

	@Test
	public void refusedSavesToastAndWriteNothing() throws InterruptedException {
		// With nothing recorded yet, saving only shows the record_required toast.
		SaveOrSeeFragment dialog = openDialog();
		Screen.saveNow(dialog);
		assertEquals(screen.activity.getString(R.string.record_required), ShadowToast.getTextOfLatestToast());

		screen.record(Screen.tone(1, 1));
		// Each row gives a storage state, a block count used for total, free and available blocks,
		// and the name of the expected string resource. Rows with 100000 blocks are refused for
		// their state alone; the mounted row with 1 block is refused for lack of space.
		String[][] refusals = {
				{Environment.MEDIA_REMOVED, "100000", "no_sd_card_cannot_save"},
				{Environment.MEDIA_MOUNTED_READ_ONLY, "100000", "external_read_only_cannot_save"},
				{Environment.MEDIA_MOUNTED, "1", "not_enough_space"},
		};
		for (String[] refusal : refusals) {
			ShadowEnvironment.setExternalStorageState(refusal[0]);
			int blocks = Integer.parseInt(refusal[1]);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
			Screen.saveNow(dialog);
			int message = screen.activity.getResources().getIdentifier(refusal[2], "string",
					screen.activity.getPackageName());
			assertEquals(screen.activity.getString(message), ShadowToast.getTextOfLatestToast());
		}

		// Room is restored first so the only remaining refusal is the busy Speaker; the finally
		// block clears the static flag so later tests are not affected.
		Screen.storageWithRoom();
		Speaker.busy = true;
		try {
			screen.tap(R.id.play_pause_button);
			dialog.getView().findViewById(R.id.save_now).performClick();
			ShadowLooper.idleMainLooper();
		} finally {
			Speaker.busy = false;
		}
		// Lets the background workers finish before the toast and the empty directory are checked.
		Screen.finishWorkers();
		assertEquals(screen.activity.getString(R.string.cannot_save_while_playing), ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().length);
	}

	@Test
	public void savedRowsPlaySendDeleteAndUndo() throws Exception {
		screen.record(Screen.tone(1, 1));
		SaveOrSeeFragment dialog = openDialog();
		Screen.saveNow(dialog);
		File file = (File) dialog.listView.getAdapter().getItem(0);

		// The first tap fails because ShadowMediaPlayer knows nothing about the path; after
		// MediaInfo (500 ms duration, no preparation delay) is added for the path, play starts.
		tapRow(dialog, 0, R.id.play);
		assertEquals(screen.activity.getString(R.string.cannot_play_file), ShadowToast.getTextOfLatestToast());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		tapRow(dialog, 0, R.id.play);
		assertTrue(dialog.mediaPlayer.isPlaying());

		tapRow(dialog, 0, R.id.send);
		// Send hands the path to the media scanner; the test then calls onScanCompleted itself,
		// and the resulting chooser must wrap an ACTION_SEND carrying audio/wav and the file's
		// Uri.
		assertEquals(file.getAbsolutePath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		Uri uri = Uri.fromFile(file);
		dialog.onScanCompleted(file.getAbsolutePath(), uri);
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/wav", share.getType());
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Delete removes the file at once but keeps the row, showing file_deleted and an undo
		// button; undo brings the file back and hides the button.
		tapRow(dialog, 0, R.id.delete);
		assertFalse(file.exists());
		View deleted = row(dialog, 0);
		assertEquals(screen.activity.getString(R.string.file_deleted),
				((TextView) deleted.findViewById(R.id.time_saved)).getText().toString());
		assertEquals(View.VISIBLE, deleted.findViewById(R.id.undo).getVisibility());
		tapRow(dialog, 0, R.id.undo);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(file.exists());
		assertEquals(View.GONE, row(dialog, 0).findViewById(R.id.undo).getVisibility());

		// Without undo, once five seconds of looper time pass, the row leaves the adapter as well.
		tapRow(dialog, 0, R.id.delete);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(0, saved().length);
		assertEquals(0, dialog.listView.getAdapter().getCount());
	}

	@Test
	public void saveWhileDisconnectedIsIgnoredAndClosingTheDialogUnbinds() throws InterruptedException {
		SaveOrSeeFragment dialog = openDialog();
		ShadowApplication app = shadowOf(screen.activity.getApplication());
		// Opening the dialog leaves two bound service connections. Disconnecting each one makes
		// the next save write nothing, and dismissing the dialog unbinds one, leaving one.
		assertEquals(2, app.getBoundServiceConnections().size());
		for (ServiceConnection connection : app.getBoundServiceConnections()) {
			connection.onServiceDisconnected(new ComponentName(screen.activity, VocodeService.class));
		}
		Screen.saveNow(dialog);
		assertEquals(0, saved().length);

		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals(1, app.getBoundServiceConnections().size());
	}
}
