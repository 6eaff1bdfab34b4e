/*
 * Turns a StreamLoader's audio into overlapping windows at the play sample rate, each left in the
 * frequency domain. prepare reads window length, rate and overlap from AppState, reopens the
 * stream and sizes the buffers. Subclasses parse the stream in onStreamLoaded, report its native
 * rate and fill raw samples. getNextBuffer appends new samples after the carried-over overlap,
 * converts them, copies the time-domain samples into the caller's mix, transforms in place and
 * shifts the tail forward. streamLock guards the stream between reads and closing.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamBufferProvider implements IBufferProvider {

	private static final String TAG = "InputStreamBufferProvider";
	
	double preAverage = 0;
	boolean isVocoded = false;
	DoubleSoundBuffer doubleBuffer;
	ShortSoundBuffer shortBuffer;

	StreamLoader streamLoader;
	InputStream stream;
	DoubleFFT_1D fft;
		
	int windowLength;
	int outSampleRate;
	float overlapPercent;
	
	double sampleRateRatio;
	int overlap;
	
	int lastNumberRead = 0;
	
	/**
	 * Set once a window has been read; resetBufferIndex re-prepares only when it is set, and
	 * prepare clears it.
	 */
	boolean usedStream = true;
	
	Object streamLock = new Object();
	
	public InputStreamBufferProvider(StreamLoader streamLoader) {
		this.streamLoader = streamLoader;
	}

	public InputStreamBufferProvider prepare() throws IOException {
		final AppState appState = AppState.getInstance();
		
		windowLength = appState.getWindowLength();
		outSampleRate = appState.getPlaySampleRate();
		overlapPercent = appState.getOverlapPercent();
		
		// Closing first lets prepare rewind a provider that was already reading.
		closeStream();

		stream = streamLoader.loadStream();
		
		onStreamLoaded(stream);
		
		final int inputSampleRate = getNativeSampleRate();
		
		// Example: input 22050 Hz, play 44100 Hz and windowLength 1024 give ratio 0.5, so 512
		// input samples per window; with overlapPercent 0.25 the overlap is 128 input-rate
		// samples.
		sampleRateRatio = ((double)inputSampleRate / outSampleRate);
		final int inputWindowLength = (int)((windowLength * sampleRateRatio) + 0.5);
		overlap = (int)((inputWindowLength * overlapPercent) + 0.5);
		shortBuffer = new ShortSoundBuffer(inputWindowLength, inputSampleRate);
		doubleBuffer = new DoubleSoundBuffer(windowLength, outSampleRate);
		fft = new DoubleFFT_1D(windowLength);
		usedStream = false;
		return this;
	}

	protected abstract void onStreamLoaded(InputStream stream);

	protected abstract int getNativeSampleRate() throws IOException;
	protected abstract int getNextUnprocessedBuffer(ShortSoundBuffer target, int idx, int length) throws IOException;
	
	@Override
	public DoubleSoundBuffer getNextBuffer(double[] mainAudio, double volume) throws IOException {
		synchronized (streamLock) {
			if (stream == null) return null;
			usedStream = true;
			
			// Fills from index overlap onward, keeping the first overlap samples that push carried
			// over from the previous window.
			final int nextUnprocessedBufferLength = getNextUnprocessedBuffer(shortBuffer, overlap, shortBuffer.length() - overlap);
			
			if (nextUnprocessedBufferLength == 0) return null;
			
			// New samples expressed at the output rate, e.g. 384 input samples at ratio 0.5 give
			// 768.
			lastNumberRead = (int)((nextUnprocessedBufferLength / sampleRateRatio) + 0.1);
			
			// The mix receives time-domain samples before realForward overwrites doubleBuffer with
			// its spectrum, so these steps must stay in this order.
			shortBuffer.convertToDouble(doubleBuffer, windowLength);
			preAverage = doubleBuffer.average();
			doubleBuffer.copyTo(mainAudio, volume);
			
			fft.realForward(doubleBuffer.getBuffer());

			push(overlap);
			
			return doubleBuffer;
		}
	}
	
	public int getLastNumberRead() {
		return this.lastNumberRead;
	}
	
	/**
	 * Copies the last idx raw samples to the start; e.g. length 512 and idx 128 move samples
	 * 384..511 to 0..127, so the next window overlaps this one by 128 samples.
	 */
	private void push(int idx) {
		final short[] sBuf = shortBuffer.getBuffer();
		for (int i = 0; i < idx; ++i) {
			sBuf[i] = sBuf[sBuf.length - idx + i];
		}
	}

	@Override
	public boolean isVocoded() {
		return this.isVocoded;
	}

	@Override
	public long getLength() throws IOException {
		return streamLoader.length();
	}
	
	@Override
	public void resetBufferIndex(boolean wasModified) throws IOException {
		// Rewinds by re-running prepare, which reopens the stream; skipped when nothing was read
		// since the last prepare.
		if (usedStream) prepare();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
		closeStream();
	}
	
	/**
	 * Closes through the loader and nulls stream, which makes getNextBuffer return null; close
	 * errors are only logged.
	 */
	private void closeStream() {
		synchronized(streamLock) {
			if (stream != null) {
				try {
					streamLoader.closeStream();
				} catch (IOException e) {
					if (Log.isV) Log.v(TAG, "Error closing stream.");
				}
				stream = null;
			}
		}
		
	}
}
