/*
 * Opens a named file from the Android asset manager and hands it out wrapped in a
 * BufferedInputStream. closeStream and length work on the streams opened by the latest loadStream
 * call, so loadStream must run first.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContextStreamLoader implements StreamLoader {
	Context context;
	String filename;
	InputStream fileInputStream;
	BufferedInputStream bufferedInputStream;
	
	public ContextStreamLoader(Context context, String filename) {
		this.context = context;
		this.filename = filename;
	}

	@Override
	public InputStream loadStream() throws IOException {
		fileInputStream = context.getAssets().open(filename);
		bufferedInputStream = new BufferedInputStream(fileInputStream);
		return bufferedInputStream;
	}

	@Override
	public void closeStream() throws IOException {
		fileInputStream.close();
		bufferedInputStream.close();
	}

	@Override
	public long length() throws IOException {
		// Counts bytes still available on the unbuffered asset stream rather than reading a stored
		// size.
		return fileInputStream.available();
	}
	
}
