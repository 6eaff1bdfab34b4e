/*
 * Loads a whole WAV stream into memory, cuts it into overlapping windows and keeps each one as an
 * FFT spectrum, ready to be vocoded and replayed. vocode combines every window with a modulator
 * window and inverse-transforms it in place, after which getNextBuffer serves time-domain windows
 * in order. resetBufferIndex rewinds, first rebuilding the spectra when the data changed and no
 * vocoding has happened. getNextBuffer wraps modulo the window count, so only callers that check
 * hasNextBuffer stop at the end.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.WavReader;
import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.persist.AppState;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.io.InputStream;

public class VocodedBufferProvider implements IBufferProvider {
	
	DoubleSoundBuffer originalBuffer;
	DoubleSoundBuffer[] windows;	
	DoubleFFT_1D fft;
	double preAverage;
	
	int index = 0;
	boolean isVocoded = false;
	
	final int windowLength;
	final double windowOverlap;
	final int bandCount;
	
	public VocodedBufferProvider(InputStream stream, int audioSampleRate) throws IOException {
		final AppState appState = AppState.getInstance();
		windowLength = appState.getWindowLength();
		windowOverlap = appState.getOverlapPercent();
		bandCount = appState.getBandCountFromWindow();
		prepare(stream, audioSampleRate);
	}
	
	public DoubleSoundBuffer[] getWindows() {
		return windows;
	}
	
	@Override
	public DoubleSoundBuffer getNextBuffer(double[] mainAudio, double volume) {
		final int idx = index++;
		windows[idx % windows.length].copyTo(mainAudio, volume);
		preAverage = windows[idx % windows.length].average();
		return windows[idx % windows.length];
	}
	
	public int getLastNumberRead() {
		// Window length minus the same rounded overlap passed to window when the windows are
		// built.
		return windowLength - (int)((windowLength * windowOverlap) + 0.5);
	}
	
	@Override
	public boolean hasNextBuffer() {
		return index < windows.length;
	}
	
	@Override
	public boolean isVocoded() {
		return this.isVocoded;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public long getLength() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void resetBufferIndex(boolean wasModified) {
		if (wasModified && !isVocoded) prepareDoubleBufferForVocode();
		index = 0;
	}
	
	private void prepare(InputStream stream, int audioSampleRate) throws IOException {
		prepareStreamForVocode(stream, audioSampleRate);
	}
	
	/**
	 * Pairs window w with modulator ds[w % ds.length], so a shorter modulator array repeats: 5
	 * windows with 2 modulators use 0, 1, 0, 1, 0. realInverse with scaling off leaves the result
	 * unscaled.
	 */
	public void vocode(DoubleSoundBuffer ds[], double volume, boolean normalize) {
		int w = 0;
		for (DoubleSoundBuffer d : windows) {
			d.vocode(ds[w % ds.length], bandCount, normalize);
			fft.realInverse(d.getBuffer(), false);
			w++;
		}
		this.isVocoded = true;
	}
	
	/**
	 * Vocodes one window i in place without setting isVocoded.
	 */
	public void vocode(DoubleSoundBuffer d, int i, boolean normalize) {
		windows[i].vocode(d, bandCount, normalize);
		fft.realInverse(windows[i].getBuffer(), false);
	}
	
	private void prepareStreamForVocode(InputStream stream, int audioSampleRate) throws IOException {
		originalBuffer = (WavReader.readWav(stream)).convertToDouble(audioSampleRate);
		prepareDoubleBufferForVocode();
	}
	
	private void prepareDoubleBufferForVocode() {
		fft = new DoubleFFT_1D(windowLength);
		// Re-windows originalBuffer and transforms each window in place, replacing any earlier
		// vocoded windows.
		windows = originalBuffer.window(windowLength, (int)((windowLength * windowOverlap) + 0.5));
		for (DoubleSoundBuffer d : windows) {
			fft.realForward(d.getBuffer());
		}
	}

	
}
