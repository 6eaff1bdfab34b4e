/*
 * Wraps a caller's 8-bit sample array as given, not copied, with its sampling rate; length is the
 * sample count.
 */
package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Mono sample buffer of 8-bit samples.
 */
public class ByteSoundBuffer extends SoundBuffer
{
	byte[] buffer;

	public ByteSoundBuffer(byte[] buffer, int samplingRate) {
		super(samplingRate);
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public int length() {
		return buffer.length;
	}
}
