/*
 * Opens an Android AudioTrack in stream mode by trying channel and encoding combinations across a
 * list of sample rates until one initializes, then stores the chosen playback rate in AppState.
 * Setup collects every failure and throws a MultiException carrying them if no combination works,
 * so a constructed instance has a track until release. The lifecycle methods check the track's
 * state and throw on invalid calls, and write forwards short samples to the track.
 */
package com.zalrator.vocodelibrary.audio.consumers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.MultiException;
import com.zalrator.vocodelibrary.utilities.RightLeftIndex;
import com.zalrator.vocodelibrary.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class AudioTrackConsumer implements IBufferConsumer {

	public static final String TAG = "AudioTrackConsumer";

	AudioTrack audioTrack = null;
	/**
	 * Collects the exception from every failed attempt; it is reset at the start of each setup so
	 * the thrown MultiException lists only the current run's errors.
	 */
	List<Throwable> initErrors = null;
	
	/**
	 * Index into the sample rate array of the last rate that produced an initialized track; it
	 * stays -1 until an attempt succeeds.
	 */
	public int lastValid = -1;
	
	public AudioTrackConsumer(final int audioInSampleRate) {
		init(audioInSampleRate);
	}
	
	private synchronized void init(final int audioInSampleRate) {
		AppState state = AppState.getInstance();

		// The returned rate is ignored here; the track's own playback rate is read instead.
		getBestSampleRateAndSetup(audioInSampleRate);

		if (audioTrack != null)
			state.setPlaySampleRate(audioTrack.getPlaybackRate());				
	}	

	/**
	 * Choke point for initialization.
	 * 
	 * @param maxSampleRate
	 * @throws MultiException if init failed.
	 */
	public synchronized int getBestSampleRateAndSetup(int maxSampleRate) {			
		initErrors = new ArrayList<Throwable>();
		
		// The device's native output rate seeds both the list of rate guesses and the position
		// that RightLeftIndex starts from.
		int preferred = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);	
				
		// Get an array of common sample rates to attempt.
		int[] sampleRates = Utils.getSampleRateGuesses(preferred);
		
		boolean isValid = false;
		
		// The combinations are tried in a fixed order: mono 16-bit, mono 8-bit, stereo 16-bit,
		// stereo 8-bit. Each one runs only if every earlier one failed, so the first success wins.
		if(!isValid) 
			isValid = getBestSampleRate(sampleRates, preferred, maxSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		if(!isValid) 
			isValid = getBestSampleRate(sampleRates, preferred, maxSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
			
		if(!isValid) 
			isValid = getBestSampleRate(sampleRates, preferred, maxSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			
		if(!isValid) 
			isValid = getBestSampleRate(sampleRates, preferred, maxSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

		if (!isValid) { 
			// Releases any partly set up track before throwing, so a failed setup leaves
			// audioTrack null.
			release();
			throw new MultiException("Audio init error.", initErrors);
		}
		
		if (Log.isV)
			Log.v(TAG, "Audio init best sample rate: " + sampleRates[lastValid]);

		return sampleRates[lastValid];		
	}

	/**
	 * Tries to create an AudioTrack with the given configuration, walking the
	 * sample rates outward from the preferred one. Returns whether one could be set up.
	 * 
	 * @param sampleRates
	 * @param preferred Hardware preferred sample rate.
	 * @param maxSampleRate
	 * @param channelConfig
	 * @param audioFormat
	 */
	public synchronized boolean getBestSampleRate(int[] sampleRates, int preferred, int maxSampleRate, int channelConfig, int audioFormat) {
		if(Log.isV){
			Log.v(TAG, "getBestSampleRate: preferred=" + preferred + " maxSampleRate=" + maxSampleRate + " channelConfig=" + channelConfig + " audioFormat=" + audioFormat);
		}

		boolean success = false;

		int i = 0, N = 0;

		// TODO: Replace with some kind of fail fast / fail hard.
		for (RightLeftIndex it = new RightLeftIndex(sampleRates, preferred, maxSampleRate); !success && it.hasMore(); )
			try {
				i = it.next();
				// getMinBufferSize returns a negative error code for an unsupported configuration,
				// so only a positive size leads to creating a track.
				N = AudioTrack.getMinBufferSize(sampleRates[i], channelConfig, audioFormat);

				if (N > 0) {
					// The track's buffer is exactly the minimum size the platform reports for this
					// configuration.
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRates[i], channelConfig, audioFormat, N, AudioTrack.MODE_STREAM);
					
					success = (audioTrack.getState() == AudioTrack.STATE_INITIALIZED);				
					
					if (success) {
						this.lastValid = i;
					} else {
						// A track that was built but did not reach STATE_INITIALIZED is released
						// at once and nulled, and the loop moves on to the next rate.
						audioTrack.release();
						audioTrack = null;
					}
				}
			} catch (Throwable t) {
				if (Log.isV)
					Log.v(TAG, "Error: ", t);
				
				// An exception does not end the search; it is recorded and the loop continues with
				// the next index.
				initErrors.add(t);				
			}
		
		if(Log.isV){
			// Logs the last index tried, whether or not it succeeded.
			Log.v(TAG, "getBestSampleRate: i=" + i);
		}
		
		return success;
	}


	@Override
	public synchronized void play() throws InitializationException {
		if (audioTrack == null) throw new InitializationException();
		
		audioTrack.play();
	}

	@Override
	public synchronized void pause() {
		// Pausing is rejected when there is no track or it is already stopped, and the same guard
		// is used by resume and stop.
		if (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) 
			throw new RuntimeException("Invalid pause state.");
		
		audioTrack.pause();
	}

	@Override
	public synchronized void resume() {
		if (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) 
			throw new RuntimeException("Invalid resume state.");
		
		// Resuming uses play, since AudioTrack has no separate resume call.
		audioTrack.play();
	}

	@Override
	public synchronized void stop() {
		if (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) 
			throw new RuntimeException("Invalid stop state.");
		
		audioTrack.stop();
	}

	@Override
	public synchronized void release() {
		if (audioTrack != null) {
			audioTrack.release();
			// Nulling the field makes later play, write and lifecycle calls throw instead of using
			// a released track.
			audioTrack = null;
		}
	}

	@Override
	public synchronized void write(short[] buffer, int idx, int length) {
		if (audioTrack == null)  
			throw new RuntimeException("Invalid write state.");
			
		audioTrack.write(buffer, idx, length);
	}

}
