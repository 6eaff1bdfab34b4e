/*
 * Drives the record screen through Screen's taps, a fake microphone and the Speaker shadow, then
 * checks what reached the speaker. The tests cover recording that stops on a tap or a full buffer,
 * play that needs a recording, carriers that change the sound, speed that shortens the output, and
 * reverse that flips it. Every test starts from a speed factor of 1 and a fresh Screen, and clears
 * the microphone source afterwards.
 */
package com.zalrator.vocodelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.zalrator.vocodelibrary.audio.providers.RecordBufferProvider;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Record, carrier, play, speed and reverse, from the record screen's buttons and strip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class RecordAndPlayTest {

	Screen screen;

	RecordActivity activity;

	@Before
	public void start() {
		// AppState is a singleton that outlives each test, so the speed of 2 set in the speed test
		// would otherwise carry over into later tests.
		AppState.getInstance().setSpeedFactor(1f);
		screen = new Screen();
		activity = screen.activity;
	}

	@After
	public void quietMicrophone() {
		// Each Microphone registers itself with ShadowAudioRecord, and an endless one would keep
		// feeding later tests if it were not cleared.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Besides collecting the output, this checks that the play button is no longer selected once
	 * the workers have finished.
	 */
	short[] play() throws InterruptedException {
		short[] out = screen.play();
		assertFalse(activity.findViewById(R.id.play_pause_button).isSelected());
		return out;
	}

	/**
	 * Sum of squares over [from, to) in double: a single 12000 sample squared is 144 million, so
	 * about fifteen of them would overflow an int.
	 */
	static double energy(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return sum;
	}

	/**
	 * Counts neighbours on opposite sides of zero, with zero counted as non-negative; a 400 Hz
	 * tone crosses about 800 times a second.
	 */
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
		screen.record(Screen.tone(1, 1));
		assertFalse(activity.findViewById(R.id.record_stop_button).isSelected());
		assertTrue(activity.findViewById(R.id.play_pause_button).isEnabled());

		// An endless microphone never runs dry, so this second recording ends only when the buffer
		// is full, and the max-length toast arrives once the workers end.
		new Screen.Microphone(Screen.tone(1, 1), true);
		screen.tap(R.id.record_stop_button);
		assertFalse(activity.findViewById(R.id.play_pause_button).isEnabled());
		Screen.finishWorkers();
		assertEquals(activity.getString(R.string.max_length_reached), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.record_stop_button).isSelected());
		assertTrue(activity.findViewById(R.id.play_pause_button).isEnabled());
	}

	@Test
	public void tapsWhileTheServiceIsDisconnectedAreIgnored() {
		// Every bound connection is told that the service is gone, and after that no button may
		// turn selected.
		for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(new ComponentName(activity, VocodeService.class));
		}
		for (int id : new int[] {R.id.record_stop_button, R.id.play_pause_button, R.id.reverseBtn}) {
			screen.tap(id);
			assertFalse(activity.findViewById(id).isSelected());
		}
	}

	@Test
	public void recordProviderHandsOutOverlappingMicrophoneWindows() {
		// The window length follows the play rate, so the rate is set before the provider is
		// built.
		AppState.getInstance().setPlaySampleRate(Screen.RATE);
		short[] tone = Screen.tone(1, 1);
		new Screen.Microphone(tone, true);
		RecordBufferProvider provider = new RecordBufferProvider();
		provider.startRecording();

		int window = AppState.getInstance().getWindowLength();
		// New samples per window are the window minus the rounded overlap; for 666 samples at 0.5
		// that is 666 − 333 = 333.
		int fresh = window - (int) (window * AppState.getInstance().getOverlapPercent() + 0.5);
		double[] heard = new double[window];
		for (int w = 0; w < 2; w++) {
			provider.getNextBuffer(heard, 1d);
			assertEquals(fresh, provider.getLastNumberRead());
			for (int i = 0; i < window; i++) {
				// Window w starts w·fresh samples in, so neighbouring windows share window − fresh
				// samples, each scaled to [-1, 1] by 32767.
				assertEquals(tone[w * fresh + i] / 32767d, heard[i], 1e-9);
			}
		}
		provider.onDestroy();
	}

	@Test
	public void eightBitPeakIsTheLoudestSampleOverFullScale() {
		byte[] audio = new byte[100];
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) (i % 2 == 0 ? 50 : -50);
		}
		audio[80] = 100;
		// The peak is the largest magnitude, 100, over full scale: 100 / 127, with the ±50 samples
		// ignored.
		assertEquals(100 / 127d, Utils.max(audio, audio.length, false), 1e-9);
	}

	@Test
	public void shortRecordingAfterAFullOnePlaysNothingOfTheFullOne() throws InterruptedException {
		// A full recording followed by half a second of zeros must leave nothing of the first
		// take, even through the robot carrier.
		new Screen.Microphone(Screen.tone(1, 1), true);
		screen.tap(R.id.record_stop_button);
		Screen.finishWorkers();
		screen.record(new short[Screen.RATE / 2]);
		screen.pickCarrier(1);
		for (short sample : play()) {
			assertEquals(0, sample);
		}
	}

	@Test
	public void recordedTonePlaysEvenWhenMuted() throws InterruptedException {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Volume is at zero, yet playback must still run and only show a toast.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		short[] recorded = Screen.tone(1, 1);
		screen.record(recorded);

		short[] out = play();
		assertEquals(activity.getString(R.string.volume_muted), ShadowToast.getTextOfLatestToast());
		int window = AppState.getInstance().getWindowLength();
		// The output holds the whole recording plus at most one window of padding.
		assertTrue(out.length >= recorded.length && out.length <= recorded.length + window);
		// 400 Hz crosses zero 800 times a second; the output's first hop is the window's lead-in
		// silence, and the tone fills the rest.
		int hop = window - (int) (window * AppState.getInstance().getOverlapPercent() + 0.5);
		assertEquals(800.0 * (out.length - hop) / Screen.RATE, signChanges(out), 20);
	}

	@Test
	public void playBeforeRecordingToastsAndPlaysNothing() throws InterruptedException {
		// With nothing recorded, play writes no samples at all.
		assertEquals(0, play().length);
		assertEquals(activity.getString(R.string.record_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carrierChangesTheSoundAndNoneClearsIt() throws InterruptedException {
		screen.record(Screen.tone(1, 1));
		short[] plain = play();

		screen.pickCarrier(1);
		short[] robot = play();
		double difference = 0;
		for (int i = 0; i < Math.min(plain.length, robot.length); i++) {
			difference += Math.abs(plain[i] - robot[i]);
		}
		// The sum of |plain| is at most sqrt(energy·n) by Cauchy–Schwarz, so this asks the carrier
		// to change a large share of the signal.
		assertTrue(difference > 0.5 * Math.sqrt(energy(plain, 0, plain.length) * plain.length));

		// Position 0 has the empty id, so with no carrier the output must equal the plain run
		// sample for sample.
		screen.pickCarrier(0);
		assertArrayEquals(plain, play());
	}

	@Test
	public void speedTwoHalvesTheOutput() throws InterruptedException {
		screen.record(Screen.tone(1, 1));
		int normal = play().length;

		SeekBar speed = activity.findViewById(R.id.slow_fast_seeker);
		// Full progress on the seeker maps to a speed factor of 2; the length check allows 2% of
		// slack.
		speed.setProgress(speed.getMax());
		assertEquals(2f, AppState.getInstance().getSpeedFactor(), 1e-6);
		assertEquals(normal / 2.0, play().length, normal * 0.02);
	}

	@Test
	public void reversePlaysTheRecordingBackToFrontUntilPressedAgain() throws InterruptedException {
		// The loudness rises from 0.1 to full, so the loud part is at the end when played forward
		// and at the start when reversed.
		screen.record(Screen.tone(0.1, 1));

		screen.tap(R.id.reverseBtn);
		Screen.finishWorkers();
		short[] reversed = play();
		assertTrue(energy(reversed, 0, 2000) > 2 * energy(reversed, 2000, 4000));

		screen.tap(R.id.reverseBtn);
		Screen.finishWorkers();
		short[] forward = play();
		assertTrue(energy(forward, 2000, 4000) > 2 * energy(forward, 0, 2000));
	}
}
