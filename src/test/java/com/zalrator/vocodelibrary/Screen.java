package com.zalrator.vocodelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.zalrator.vocodelibrary.fragments.SaveOrSeeFragment;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.ErrorTrackingThread;
import com.zalrator.vocodelibrary.views.TimelineGallery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app started as the system would start it, with VocodeService bound to whoever binds it, and
 * the record screen's buttons and strip used as a person uses them.
 */
public class Screen {

	/** Robolectric's microphone reports no native rate, so the service records at 8000 Hz. */
	public static final int RATE = 8000;

	public final RecordActivity activity;

	public Screen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, VocodeService.class);
		VocodeService service = Robolectric.buildService(VocodeService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VocodeService.class), service.onBind(intent));
		activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the service's worker threads to end, then delivers their messages. */
	public static void finishWorkers() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ErrorTrackingThread) {
				thread.join(20000);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Half a second of a 400 Hz tone whose loudness follows the envelope from start to end. */
	public static short[] tone(double start, double end) {
		short[] samples = new short[RATE / 2];
		for (int i = 0; i < samples.length; i++) {
			double gain = start + (end - start) * i / samples.length;
			samples[i] = (short) (gain * 12000 * Math.sin(2 * Math.PI * 400 * i / RATE));
		}
		return samples;
	}

	/** A microphone that hears the samples once, then silence, or the samples again and again. */
	public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final byte[] bytes;
		final boolean endless;
		volatile int heard;

		public Microphone(short[] samples, boolean endless) {
			bytes = new byte[samples.length * 2];
			for (int i = 0; i < samples.length; i++) {
				bytes[2 * i] = (byte) samples[i];
				bytes[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			this.endless = endless;
			ShadowAudioRecord.setSourceProvider(record -> this);
		}

		@Override
		public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
			int n = endless ? size : Math.min(size, bytes.length - heard);
			for (int i = 0; i < n; i++) {
				data[offset + i] = bytes[(heard + i) % bytes.length];
			}
			heard += n;
			return n;
		}

		@Override
		public synchronized int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			int n = endless ? size : Math.min(size, (bytes.length - heard) / 2);
			for (int i = 0; i < n; i++) {
				int at = (heard + 2 * i) % bytes.length;
				data[offset + i] = (short) (bytes[at + 1] << 8 | bytes[at] & 0xff);
			}
			heard += 2 * n;
			return n;
		}
	}

	public void tap(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	public void record(short[] samples) throws InterruptedException {
		Microphone microphone = new Microphone(samples, false);
		tap(R.id.record_stop_button);
		for (int i = 0; i < 2000 && microphone.heard < microphone.bytes.length; i++) {
			Thread.sleep(5);
		}
		tap(R.id.record_stop_button);
		finishWorkers();
	}

	/** Taps play and returns what reached the speaker by the end. */
	public short[] play() throws InterruptedException {
		Speaker.played.clear();
		tap(R.id.play_pause_button);
		finishWorkers();
		short[] out = new short[Speaker.played.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Speaker.played.get(i);
		}
		return out;
	}

	public void pickCarrier(int position) throws InterruptedException {
		TimelineGallery gallery = activity.findViewById(R.id.effectGallery);
		gallery.setSelection(position);
		ShadowLooper.idleMainLooper();
		finishWorkers();
	}

	/** Mounted storage with room to save. */
	public static void storageWithRoom() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** Taps the save orb and returns the dialog it opens. */
	public SaveOrSeeFragment openSaveDialog() {
		tap(R.id.save_send_button);
		return (SaveOrSeeFragment) activity.getSupportFragmentManager().findFragmentByTag("progress_dialog");
	}

	/** Taps the dialog's save button and waits for the save to end. */
	public static void saveNow(SaveOrSeeFragment dialog) throws InterruptedException {
		dialog.getView().findViewById(R.id.save_now).performClick();
		finishWorkers();
	}
}
