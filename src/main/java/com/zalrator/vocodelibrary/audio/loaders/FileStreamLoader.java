/*
 * Reads a File through a BufferedInputStream, reopening it from its start on each loadStream,
 * while length comes straight from the file system and needs no open stream.
 */
package com.zalrator.vocodelibrary.audio.loaders;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamLoader implements StreamLoader {
	File file;
	FileInputStream fileInputStream;
	BufferedInputStream bufferedInputStream;
	
	public FileStreamLoader(File f) {
		this.file = f;
	}
	
	@Override
	public long length() {
		return file.length();
	}

	@Override
	public InputStream loadStream() throws IOException {
		fileInputStream = new FileInputStream(file);
		bufferedInputStream = new BufferedInputStream(fileInputStream);
		return bufferedInputStream;
	}

	@Override
	public void closeStream() throws IOException {
		fileInputStream.close();
		bufferedInputStream.close();
	}

}
