/*
 * Captures microphone audio with AudioRecord and serves it as overlapping windows in the frequency
 * domain. The constructor tries mono and stereo, 16 and 8 bit formats, each over candidate sample
 * rates and buffer sizes, keeps the first recorder that initializes and stores its rate in
 * AppState. startRecording sizes a two-slot ring at the recorder's rate. getNextBuffer fills the
 * current slot with read, converts it to windowLength samples at the play rate, copies it into the
 * mix, runs a forward FFT and carries the overlap into the other slot with push.
 */
package com.zalrator.vocodelibrary.audio.providers;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.MultiException;
import com.zalrator.vocodelibrary.utilities.RightLeftIndex;
import com.zalrator.vocodelibrary.utilities.Utils;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;
import java.util.List;

public class RecordBufferProvider implements IBufferProvider {

	public static final String TAG = "RecordBufferProvider";

	AudioRecord recorder;

	public RecordBufferProvider() {
		initAndExamine(AppState.getInstance().getMaxSampleRate());
	}
	
	/**
	 * Tries the four format combinations in order and stops at the first that yields a recorder.
	 * If none does, each error message is handed to Utils.setString with the description of its
	 * attempt, and a MultiException carrying every error is thrown.
	 */
	private void initAndExamine(int preferredSampleRate) {
		initErrors = new ArrayList<Throwable>();
		initStrings = new ArrayList<String>();

		// initialize with sensible default values
		boolean good = false;
		
		if (!good) good = initialize(preferredSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (!good) good = initialize(preferredSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
		if (!good) good = initialize(preferredSampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		if (!good) good = initialize(preferredSampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_8BIT);

		// throw an error if all sensible defaults fail
		if (!good) {
			for (int i = 0; i < initErrors.size(); ++i) {
				Throwable t = initErrors.get(i);
				String msg = t.getMessage();
				if (msg != null) {
					Utils.setString(initStrings.get(i), msg);
				}
			}
			throw new MultiException("Record init error.", initErrors);
		}
	}

	/**
	 * Filled in pairs by the catch block in initializeInner, so entry i of initStrings describes
	 * the attempt that raised entry i of initErrors.
	 */
	List<Throwable> initErrors = null;
	List<String> initStrings = null;

	/**
	 * Builds one AudioRecord whose buffer is the platform minimum times minBufferSizeMultiplier.
	 * Returns null when that minimum is not positive, when construction throws, or when the
	 * recorder does not reach STATE_INITIALIZED, releasing it in that last case.
	 */
	private synchronized AudioRecord initializeInner(int sampleRate, int channelConfig,
			int audioFormat, int minBufferSizeMultiplier) {
		AudioRecord ar = null;
		try {
			if (Log.isV) Log.v(TAG, "Record.initialize(" + sampleRate + ", " + channelConfig
					+ ", " + audioFormat + ", " + minBufferSizeMultiplier + ")");
			final int N = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			if (N <= 0) {
				// handled later
				return null;
			}
			final int bs = N * minBufferSizeMultiplier;
			ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bs);
			// Set before the state check below, so it holds the size of the most recent attempt
			// that constructed a recorder.
			minBufferSize = bs;
			// good so far
		} catch (Throwable e) {
			if (Log.isV) Log.v(TAG, "Error: ", e);
			initErrors.add(e);
			initStrings.add("rate_" + sampleRate + "_cha_" + channelConfig
					+ "_for_" + audioFormat + "_mult_" + minBufferSizeMultiplier);
		}
		if (ar != null && ar.getState() != AudioRecord.STATE_INITIALIZED) {
			ar.release();
			ar = null;
		}
		return ar;
	}

	private synchronized boolean isValid() {
		return isValid(recorder);
	}

	private synchronized boolean isValid(AudioRecord rec) {
		return rec != null && rec.getState() == AudioRecord.STATE_INITIALIZED;
	}

	int minBufferSize;

	/**
	 * Walks candidate rates, guessed from the device's native output rate, in the order
	 * RightLeftIndex yields for the native and preferred rates. For each rate it tries buffer
	 * multipliers 1, 2, 4, 8, 16 and 32, six attempts at most, until a recorder is valid. On
	 * success it saves the rate to AppState and enables noise suppression.
	 */
	private synchronized boolean initialize(int preferredSampleRate, int channelConfig,
			int audioFormat) {

		final int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
		final int sampleRates[] = Utils.getSampleRateGuesses(nativeSampleRate);
		
		RightLeftIndex it = new RightLeftIndex(sampleRates, nativeSampleRate, preferredSampleRate);
		
		AudioRecord rec = null;

		while (it.hasMore() && !isValid(rec)) {
			int i = it.next();
			
			for (int m = 1; m <= 32 && !isValid(rec); m *= 2) {
				rec = initializeInner(sampleRates[i], channelConfig, audioFormat, m);
			}
		}

		recorder = rec;

		if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder = null;
		}

		if (recorder != null) {
			AppState.getInstance().setRecordSampleRate(recorder.getSampleRate());
			enableNoiseSuppression();
			if (Log.isV) Log.v(TAG, "Recorder init: " + recorder + "  sample = "
					+ recorder.getSampleRate() + "  channels = "
					+ recorder.getChannelConfiguration() + "  format = "
					+ recorder.getAudioFormat());
		}

		return recorder != null;
	}

	// Noise Suppression
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private synchronized void enableNoiseSuppression() {
		// Runs only on API 16 and above and only when the platform reports a suppressor available;
		// it attaches to the recorder's audio session, and any failure is logged and leaves
		// recording without suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				if (NoiseSuppressor.isAvailable()) {
					final int sessionId = recorder.getAudioSessionId();
					noiseSuppressor = NoiseSuppressor.create(sessionId);
					if (noiseSuppressor != null) {
						noiseSuppressor.setEnabled(true);
					}
				}
			} catch (Exception e) {
				if (Log.isV) Log.v(TAG, "enableNoiseSuppression failed", e);
			}
		}
	}

	/** Released with the recorder in onDestroy. */
	NoiseSuppressor noiseSuppressor;

	public synchronized boolean is16Bit() {
		return recorder != null
				&& recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT;
	}
	/**
	 * Returns 0 when no initialized recorder exists, for example after onDestroy.
	 */
	public int getSampleRate() {
		if (isValid()) {
			return recorder.getSampleRate();
		} else {
			return 0;
		}
	}

	public int getMinBufferSize() {
		return minBufferSize;
	}

	/**
	 * Restarts capture on the existing recorder without rebuilding the ring, so startRecording
	 * must have run before reads.
	 */
	public synchronized void onResume() {
		if (Log.isV) Log.v(TAG, "onResume");
		recorder.startRecording();
	}

	/**
	 * Reads window length and overlap from AppState and rebuilds the ring, the converted buffer
	 * and the FFT before capture starts, so calling it after a settings change resizes everything.
	 */
	public synchronized void startRecording() {
		if (Log.isV) Log.v(TAG, "startRecording");
		if (recorder == null) {
			throw new RuntimeException("Recorder must not be null");
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new RuntimeException("Cannot record in uninitialized state");
		}
		
		final AppState appState = AppState.getInstance();
		windowLength = appState.getWindowLength();
		windowOverlap = appState.getOverlapPercent();
		// The ring holds one window at the recorder's rate; getNextBuffer converts it to
		// windowLength samples at the play rate.
		final int recordWindowLength = (int)((windowLength * (double) recorder.getSampleRate()
				/ appState.getPlaySampleRate()) + 0.5);
		// Example: windowLength 1024, recorder at 22050 Hz and play rate 44100 Hz give 512 raw
		// samples per slot.
		buffers = new ShortSoundBuffer[] {
				new ShortSoundBuffer(recordWindowLength, recorder.getSampleRate()),
				new ShortSoundBuffer(recordWindowLength, recorder.getSampleRate()) };
		recordedDouble = new DoubleSoundBuffer(windowLength, appState.getPlaySampleRate());
		fft = new DoubleFFT_1D(windowLength);
		
		recorder.startRecording();

	}

	public synchronized void stopRecording() {
		if (Log.isV) Log.v(TAG, "stopRecording");
		if (recorder == null) {
			throw new RuntimeException("Recorder must not be null");
		}
		recorder.stop();
	}

	/**
	 * stop and release are attempted separately, each ignoring IllegalStateException, so a
	 * recorder that never started is still released.
	 */
	public synchronized void onDestroy() {
		if (Log.isV) Log.v(TAG, "onDestroy");
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
			}
			try {
				recorder.release();
			} catch (IllegalStateException e) {
			}
			recorder = null;
		}
		if (noiseSuppressor != null) {
			noiseSuppressor.release();
			noiseSuppressor = null;
		}
	}

	@Override
	public long getLength() {
		// Live microphone input has no fixed length.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Reads raw bytes at idx, asking for minBufferSize bytes or less when the array has less room.
	 * Example: length 10000, idx 9000 and minBufferSize 4096 ask for 1000 bytes and log the
	 * warning. Returns the byte count after stereo frames are reduced to one channel.
	 */
	public synchronized int readIntoBuffer(byte[] buffer, int idx) {
		if (recorder == null) {
			throw new IllegalStateException("Cannot read without recorder.");
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IllegalStateException("Cannot read until initialized.");
		}
		final int rs = Math.min(buffer.length - idx, minBufferSize);
		int br = recorder.read(buffer, idx, rs);
		if (br == AudioRecord.ERROR_BAD_VALUE
				|| br == AudioRecord.ERROR_INVALID_OPERATION) {
			throw new RuntimeException("Error trying to read.  A: br=" + br + " rs=" + rs +
					" idx=" + idx);
		}
		if (rs != minBufferSize) {
			// warning
			if (Log.isW) Log.w(TAG, "Warning: Bad read size could cause frozen read.");
		}
		br = fixBufferIfStereo(buffer, idx, br);
		return br;
	}

	/**
	 * Two-slot ring: index is the slot being filled and samplesRead the mono samples it holds so
	 * far.
	 */
	private ShortSoundBuffer[] buffers;
	int windowLength;
	float windowOverlap;
	int index = 0;
	int samplesRead = 0;
	DoubleFFT_1D fft;
	
	/**
	 * Blocks until the current slot is full; a slot already full on entry is rotated out first, so
	 * filling starts in the next slot from empty.
	 */
	public synchronized void read() {
		if (recorder == null) {
			throw new IllegalStateException("Cannot read without recorder.");
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IllegalStateException("Cannot read until initialized.");
		}
		
		final int length = buffers[index].length();
		
		if (samplesRead >= length) {
			samplesRead = 0;
			index = (index + 1) % buffers.length;
		}
		
		// Loops until the buffer is full, since a read can return fewer samples than asked. Each
		// read's stereo samples are collapsed where they landed, so samplesRead counts mono samples.
		while (length - samplesRead > 0) {
			int br = recorder.read(buffers[index].getBuffer(), samplesRead,
					buffers[index].length() - samplesRead);
			if (br == AudioRecord.ERROR_BAD_VALUE
					|| br == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new RuntimeException("Error trying to read.  B");
			}
			samplesRead += fixBufferIfStereo(buffers[index].getBuffer(), samplesRead, br);
		}
	}
	
	/**
	 * Compacts interleaved stereo in place to its first channel and halves the count: 16-bit
	 * frames of 4 bytes keep their first 2 bytes, 8-bit frames of 2 bytes keep their first byte,
	 * so 8 bytes of 16-bit stereo become 4. Mono passes through unchanged.
	 */
	private synchronized int fixBufferIfStereo(byte[] buffer, int idx, int size) {
		if (recorder.getChannelConfiguration() == AudioFormat.CHANNEL_IN_STEREO) {
			if (recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
				int i = 0, j = 0;
				for (; i < size; i += 4, j += 2) {
					buffer[idx + j] = buffer[idx + i];
					buffer[idx + j + 1] = buffer[idx + i + 1];
				}
				size /= 2;
			} else {
				int i = 0, j = 0;
				for (; i < size; i += 2, j++) {
					buffer[idx + j] = buffer[idx + i];
				}
				size /= 2;
			}
		}
		return size;
	}

	/**
	 * Keeps every second short sample for stereo, so 6 interleaved samples become 3.
	 */
	private synchronized int fixBufferIfStereo(short[] buffer, int idx, int size) {
		if (recorder.getChannelConfiguration() == AudioFormat.CHANNEL_IN_STEREO) {
			int i = 0, j = 0;
			for (; i < size; i += 2, j++) {
				buffer[idx + j] = buffer[idx + i];
			}
			size /= 2;
		}
		return size;
	}

	/**
	 * New samples per window at the play rate: e.g. length 1024 with overlap 0.25 gives 1024 - 256
	 * = 768.
	 */
	@Override
	public int getLastNumberRead() {
		final int overlap = (int)((recordedDouble.length() * windowOverlap) + 0.5);
		return recordedDouble.length() - overlap;
	}

	/**
	 * Copies length samples from position idx of the current slot to the start of the other slot,
	 * then makes that slot current with samplesRead = length, so the next read only appends after
	 * the overlap. Example: a 512-sample slot with overlap 128 calls push(384, 128).
	 */
	public void push(int idx, int length) {
		final int newestIndex = (index + 1) % buffers.length;
		final short[] buffer = buffers[index].getBuffer();
		final short[] newestBuffer = buffers[newestIndex].getBuffer();
		for (int i = 0; i < length; ++i) {
			newestBuffer[i] = buffer[idx + i];
		}
		samplesRead = length;
		index = newestIndex;
	}
	
	public boolean isFilled() {
		return samplesRead >= buffers[index].length();
	}

	/**
	 * Live input never runs out.
	 */
	@Override
	public boolean hasNextBuffer() {
		return true;
	}

	@Override
	public void resetBufferIndex(boolean wasModified) {
	}

	/**
	 * read blocks for a full slot; the mix gets time-domain samples before realForward replaces
	 * them with the spectrum, and push then moves the raw overlap, which the FFT does not touch.
	 */
	@Override
	public DoubleSoundBuffer getNextBuffer(double[] mainAudio, double volume) {
		read();
		buffers[index].convertToDouble(recordedDouble, windowLength);
		recordedDouble.copyTo(mainAudio, volume);
		fft.realForward(recordedDouble.getBuffer());
		// Counted in recorder-rate samples of the raw slot, unlike getLastNumberRead, which counts
		// play-rate samples.
		final int overlap = (int)((buffers[index].length() * windowOverlap) + 0.5);
		push(buffers[index].length() - overlap, overlap);
		return recordedDouble;
	}

	DoubleSoundBuffer recordedDouble;
	
	@Override
	public boolean isVocoded() {
		return false;
	}

	@Override
	public void onPause() {
	}
}
