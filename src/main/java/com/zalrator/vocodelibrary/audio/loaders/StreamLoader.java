/*
 * Abstracts a source that can open a fresh input stream, close it and report its length.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import java.io.IOException;
import java.io.InputStream;

public interface StreamLoader {

	public InputStream loadStream() throws IOException;

	public void closeStream() throws IOException;

	public long length() throws IOException;

}
