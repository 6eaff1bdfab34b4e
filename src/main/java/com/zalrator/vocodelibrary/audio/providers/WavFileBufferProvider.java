/*
 * Feeds WAV audio from a loaded input stream into short sample buffers. When the parent class
 * delivers the stream, a WavStreamReader wraps it, and every later query is passed on to that
 * reader.
 */
package com.zalrator.vocodelibrary.audio.providers;

import com.zalrator.vocodelibrary.audio.WavStreamReader;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;

import java.io.IOException;
import java.io.InputStream;

public class WavFileBufferProvider extends InputStreamBufferProvider {

	WavStreamReader wavStreamer;

	public WavFileBufferProvider(StreamLoader streamLoader) {
		super(streamLoader);

	}

	@Override
	protected void onStreamLoaded(InputStream stream) {
		// The other overrides all read this field, so onStreamLoaded must run before any of them;
		// until then the field is null.
		wavStreamer = new WavStreamReader(stream);
		// Tells the reader the stream begins with a WAV header, which is where getNativeSampleRate
		// gets its rate.
		wavStreamer.setHasWavHeader(true);
	}

	@Override
	public int getNativeSampleRate() throws IOException {
		return wavStreamer.getWavHeader().rate;
	}

	@Override
	public int getNextUnprocessedBuffer(ShortSoundBuffer shortBuffer,
			int indexToFill, int numSamples) throws IOException {
		return wavStreamer.getNext(shortBuffer, indexToFill, numSamples);
	}

	@Override
	public boolean hasNextBuffer() {
		return !wavStreamer.isDone();
	}
}
