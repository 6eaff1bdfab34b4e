package com.zalrator.vocodelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.views.TimelineGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 6, from the record screen's buttons and strip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class RecordAndPlayTest {

	/** Robolectric's microphone reports no native rate, so the service records at 8000 Hz. */
	static final int RATE = 8000;

	RecordActivity activity;

	@Before
	public void start() {
		AppState.getInstance().setSpeedFactor(1f);
		activity = Launch.start();
	}

	@After
	public void quietMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	/** Half a second of a 400 Hz tone whose loudness follows the envelope from start to end. */
	static short[] tone(double start, double end) {
		short[] samples = new short[RATE / 2];
		for (int i = 0; i < samples.length; i++) {
			double gain = start + (end - start) * i / samples.length;
			samples[i] = (short) (gain * 12000 * Math.sin(2 * Math.PI * 400 * i / RATE));
		}
		return samples;
	}

	/** A microphone that hears the samples once, then silence, or the samples again and again. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final byte[] bytes;
		final boolean endless;
		volatile int heard;

		Microphone(short[] samples, boolean endless) {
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
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	void record(short[] samples) throws InterruptedException {
		Microphone microphone = new Microphone(samples, false);
		tap(R.id.record_stop_button);
		for (int i = 0; i < 2000 && microphone.heard < microphone.bytes.length; i++) {
			Thread.sleep(5);
		}
		tap(R.id.record_stop_button);
		Launch.finishWorkers();
	}

	short[] play() throws InterruptedException {
		Speaker.played.clear();
		tap(R.id.play_pause_button);
		Launch.finishWorkers();
		assertFalse(activity.findViewById(R.id.play_pause_button).isSelected());
		short[] out = new short[Speaker.played.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Speaker.played.get(i);
		}
		return out;
	}

	void pickCarrier(int position) throws InterruptedException {
		TimelineGallery gallery = activity.findViewById(R.id.effectGallery);
		gallery.setSelection(position);
		ShadowLooper.idleMainLooper();
		Launch.finishWorkers();
	}

	static double energy(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return sum;
	}

	static int signChanges(short[] samples) {
		int changes = 0;
		for (int i = 1; i < samples.length; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0)) {
				changes++;
			}
		}
		return changes;
	}


	@Test
	public void recordStopsOnTapOrWhenTheBufferIsFull() throws InterruptedException {
		record(tone(1, 1));
		assertFalse(activity.findViewById(R.id.record_stop_button).isSelected());
		assertTrue(activity.findViewById(R.id.play_pause_button).isEnabled());

		new Microphone(tone(1, 1), true);
		tap(R.id.record_stop_button);
		assertFalse(activity.findViewById(R.id.play_pause_button).isEnabled());
		Launch.finishWorkers();
		assertEquals(activity.getString(R.string.max_length_reached), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.record_stop_button).isSelected());
		assertTrue(activity.findViewById(R.id.play_pause_button).isEnabled());
	}

	@Test
	public void recordedTonePlaysEvenWhenMuted() throws InterruptedException {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		short[] recorded = tone(1, 1);
		record(recorded);

		short[] out = play();
		assertEquals(activity.getString(R.string.volume_muted), ShadowToast.getTextOfLatestToast());
		int window = AppState.getInstance().getWindowLength();
		assertTrue(out.length >= recorded.length && out.length <= recorded.length + window);
		// 400 Hz for half a second crosses zero about 400 times.
		assertEquals(400, signChanges(out), 20);
	}

	@Test
	public void playBeforeRecordingToastsAndPlaysNothing() throws InterruptedException {
		assertEquals(0, play().length);
		assertEquals(activity.getString(R.string.record_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carrierChangesTheSoundAndNoneClearsIt() throws InterruptedException {
		record(tone(1, 1));
		short[] plain = play();

		pickCarrier(1);
		short[] robot = play();
		double difference = 0;
		for (int i = 0; i < Math.min(plain.length, robot.length); i++) {
			difference += Math.abs(plain[i] - robot[i]);
		}
		assertTrue(difference > 0.5 * Math.sqrt(energy(plain, 0, plain.length) * plain.length));

		pickCarrier(0);
		assertArrayEquals(plain, play());
	}

	@Test
	public void speedTwoHalvesTheOutput() throws InterruptedException {
		record(tone(1, 1));
		int normal = play().length;

		SeekBar speed = activity.findViewById(R.id.slow_fast_seeker);
		speed.setProgress(speed.getMax());
		assertEquals(2f, AppState.getInstance().getSpeedFactor(), 1e-6);
		assertEquals(normal / 2.0, play().length, normal * 0.02);
	}

	@Test
	public void reversePlaysTheRecordingBackToFrontUntilPressedAgain() throws InterruptedException {
		record(tone(0.1, 1));

		tap(R.id.reverseBtn);
		Launch.finishWorkers();
		short[] reversed = play();
		assertTrue(energy(reversed, 0, 2000) > 2 * energy(reversed, 2000, 4000));

		tap(R.id.reverseBtn);
		Launch.finishWorkers();
		short[] forward = play();
		assertTrue(energy(forward, 2000, 4000) > 2 * energy(forward, 0, 2000));
	}
}
