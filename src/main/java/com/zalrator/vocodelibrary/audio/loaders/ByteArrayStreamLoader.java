/*
 * Serves an in-memory byte array as a StreamLoader: each loadStream call closes any earlier stream
 * and wraps the whole array in a fresh ByteArrayInputStream, so reading restarts from the first
 * byte.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import com.zalrator.vocodelibrary.utilities.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayStreamLoader implements StreamLoader {
	public static final String TAG = "ByteArrayStreamLoader";
	
	final byte[] buffer;
	/**
	 * Only reported by length(); the stream always spans the entire array regardless of this
	 * value.
	 */
	int length;
	ByteArrayInputStream stream;
	
	public ByteArrayStreamLoader(byte[] buffer, int length) {
		this.buffer = buffer;
		this.length = length;
	}

	@Override
	public synchronized InputStream loadStream() throws IOException {
		if (Log.isD) Log.d(TAG, "loadStream...");
		if (stream != null) closeStream();
		stream = new ByteArrayInputStream(buffer);
		return stream;
	}

	@Override
	public synchronized void closeStream() throws IOException {
		if (Log.isD) Log.d(TAG, "closeStream...");
		stream.close();
		stream = null;
	}

	@Override
	public long length() {
		return this.length;
	}

}
