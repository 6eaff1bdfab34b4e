/*
 * Holds 16-bit mono samples with their rate; setBuffer can swap the array, and length always
 * reports the current array's size.
 */
package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Mono sample buffer of 16-bit samples.
 */
public class ShortSoundBuffer extends SoundBuffer
{
	short[] buffer;

	/**
	 * Allocates a zero-filled array, so a new buffer starts as silence.
	 */
	public ShortSoundBuffer(int bufferLength, int samplingRate) {
		this(new short[bufferLength], samplingRate);
	}

	public ShortSoundBuffer(short[] buffer, int samplingRate) {
		super(samplingRate);
		this.buffer = buffer;
	}

	public short[] getBuffer() {
		return buffer;
	}

	public void setBuffer(short[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public int length() {
		return buffer.length;
	}
}
