/*
 * Contract for a sequential source of audio windows: callers check hasNextBuffer, pull each window
 * with getNextBuffer, rewind with resetBufferIndex and forward lifecycle events through onPause,
 * onResume and onDestroy.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;

import java.io.IOException;

public interface IBufferProvider {
	
	public long getLength() throws IOException;

	public void resetBufferIndex(boolean wasModified) throws Exception;

	public boolean hasNextBuffer();

	public DoubleSoundBuffer getNextBuffer(double[] output, double volume) throws IOException;
	
	public int getLastNumberRead();

	public boolean isVocoded();

	public void onPause();

	public void onResume();

	public void onDestroy();

	
}
