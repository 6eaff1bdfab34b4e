/*
 * Contract for sinks of 16-bit sample blocks, covering playback lifecycle calls and writes from an
 * offset and count.
 */
package com.zalrator.vocodelibrary.audio.consumers;

import java.io.IOException;

public interface IBufferConsumer {
	void play() throws InitializationException;
	
	void pause();
	
	void resume();
	
	void stop();
	
	void release();
	
	void write(short[] buffer, int idx, int len) throws IOException;
	
	public class InitializationException extends Exception {
		private static final long serialVersionUID = -4597298779813093176L;
	}
}
