/*
 * Writes blocks of 16-bit samples to a DataOutputStream as little-endian bytes and, if a Handler
 * is set, posts a progress message after each block. The lifecycle methods do nothing, so only
 * write has an effect.
 */
package com.zalrator.vocodelibrary.audio.consumers;

import android.os.Handler;
import android.os.Message;

import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataOutputConsumer implements IBufferConsumer {
	DataOutputStream out;
	
	public DataOutputConsumer() {}
	
	public DataOutputConsumer(DataOutputStream out) {
		this.out = out;
	}
	
	
	public DataOutputConsumer setOutputStream(DataOutputStream out) {
		this.out = out;
		return this;
	}
	
	/**
	 * Scratch array reused across writes and reallocated only when the block size changes.
	 */
	byte[] bytes;
	
	Handler progressHandler = null;
	int totalWritten = 0, totalExpecting = 0;
	
	public void setProgressHandler(Handler handler, int expectedSamples) {
		this.progressHandler = handler;
		this.totalExpecting = expectedSamples;
	}
	
	@Override
	public void play() throws InitializationException {		
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void stop() {
	}
	
	@Override
	public void release() {
	}

	@Override
	public void write(short[] buffer, int idx, int length) throws IOException {
		// Two bytes per sample; for example, 512 samples need 1024 bytes.
		int len2 = length * 2;
		
		if(bytes == null || bytes.length != len2) {
			bytes = new byte[len2];
		} 
		
		// The short view writes through to bytes, so a sample such as 0x1234 lands as 0x34
		// followed by 0x12.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, idx,length);
		// The whole scratch array is written, and any IOException from the stream passes to the
		// caller.
		out.write(bytes);
		
		if(progressHandler != null) {
			// Progress counts samples, not bytes, and is sent as MSG_PROGRESS_UPDATE with
			// written/expected.
			totalWritten += length;
			
			// obtainMessage takes a message from the shared pool instead of allocating a new one.
			Message msg = progressHandler.obtainMessage();
			msg.what = RecordAndVocodeFragment.MSG_PROGRESS_UPDATE;
			msg.arg1 = totalWritten;
			msg.arg2 = totalExpecting;
			progressHandler.sendMessage(msg);
		}
	}

}
