/*
 * Serves raw PCM from a StreamLoader, such as a recording kept in memory: WavStreamReader reads it
 * with no header expected and capped at recordedLength, and the sample rate is the recorded one
 * given by the caller rather than read from the data.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.WavStreamReader;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;

import java.io.IOException;
import java.io.InputStream;

public class MemoryBufferProvider extends InputStreamBufferProvider {

	final int recordedSampleRate;
	final int recordedLength;
	WavStreamReader wavStreamer;
	
	public MemoryBufferProvider(StreamLoader streamLoader, int recordedSampleRate, int recordedLength) {
		super(streamLoader);
		this.recordedSampleRate = recordedSampleRate;
		this.recordedLength = recordedLength;
	}

	@Override
	protected void onStreamLoaded(InputStream stream) {
		// Recreated on every prepare, so hasNextBuffer follows the stream opened most recently and
		// needs prepare to have run.
		wavStreamer = new WavStreamReader(stream);
		wavStreamer.setHasWavHeader(false);
		wavStreamer.setLimitLength(recordedLength);
	}

	@Override
	public int getNextUnprocessedBuffer(ShortSoundBuffer target, int idx, int length)
			throws IOException {
		return wavStreamer.getNext(target, idx, length);
	}

	@Override
	public int getNativeSampleRate() throws IOException {
		return recordedSampleRate;
	}

	@Override
	public boolean hasNextBuffer() {
		return !wavStreamer.isDone();
	}

}
