/*
 * Pulls 16-bit little-endian samples from a stream in blocks into a ShortSoundBuffer. The WAV
 * header is read lazily on the first getNext, unless setHasWavHeader(false) marks the stream as
 * raw samples. An optional limitLength caps the total samples taken. When a read comes up short,
 * the rest of the block is zero-filled and the reader is marked done.
 */
package com.zalrator.vocodelibrary.audio;

import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;

public class WavStreamReader {
	InputStream wavStream;
	WavReader.WavHeader wavHeader = null;
	int idx = 0;
	boolean done = false;
	/**
	 * Scratch byte array reused across calls; prepare only grows it, to numSamples * 2 bytes.
	 */
	byte[] tmpArray;
	boolean hasWavHeader = true;

	/**
	 * Zero means no cap; otherwise the sample count, compared with totalRead.
	 */
	int limitLength = 0;
	int totalRead = 0;

	public WavStreamReader(InputStream wavStream) {
		this.wavStream = wavStream;
	}

	public void setHasWavHeader(boolean hasWavHeader) {
		this.hasWavHeader = hasWavHeader;
	}

	public void setLimitLength(int limitLength) {
		this.limitLength = limitLength;
	}

	public void prepare(int numSamples) {
		if ( tmpArray == null || tmpArray.length < numSamples * 2 ) {
			tmpArray = new byte[numSamples * 2];
		}
	}

	public boolean isDone() {
		return done;
	}

	public WavReader.WavHeader getWavHeader() throws IOException {
		// Lazy read. Do not read the wav header if we have it locally!
		if ( wavHeader == null && hasWavHeader ) {
			wavHeader = WavReader.readHeader(wavStream);
			WavReader.canSupportHeader(wavHeader);
		}

		return wavHeader;
	}

	/**
	 * A buffer too small for indexToFill + numSamples is replaced by a new array, so earlier
	 * contents are not kept.
	 */
	public int getNext(ShortSoundBuffer shortBuffer, int indexToFill, int numSamples) throws IOException {
		if ( shortBuffer.getBuffer().length < indexToFill + numSamples ) {
			shortBuffer.setBuffer(new short[indexToFill + numSamples]);
		}

		int numRead = 0;
		prepare(numSamples);
		if ( !done ) {
			try {
				getWavHeader();
			}
			catch (IOException ex) {
				Utils.setInt("indexToFill", indexToFill);
				Utils.setInt("numSamples", numSamples);
				Utils.setInt("totalRead", totalRead);

				throw ex;
			}

			// Trims the request to what remains under the cap: with limitLength 1000, totalRead
			// 900 and 256 requested, only 100 are read; once the cap is reached, numSamples is 0
			// and the reader is done.
			if ( limitLength != 0 && totalRead + numSamples > limitLength ) {
				numSamples = limitLength - totalRead;
				zeroOut(shortBuffer.getBuffer(), indexToFill, indexToFill + numSamples);

				if ( numSamples <= 0 ) {
					done = true;
					return numRead;
				}
			}

			short[] sBuf = shortBuffer.getBuffer();
			numRead = WavReader.read16BitWav(tmpArray, sBuf, wavStream, indexToFill, numSamples);
			// read16BitWav reads until numSamples are in, so fewer means the stream has ended.
			done = numRead < numSamples;

			// Pads the unread part of the block with silence: 256 asked and 100 read zeroes
			// indexToFill + 100 through indexToFill + 255.
			if ( numRead < numSamples ) {
				zeroOut(sBuf, indexToFill + numRead, indexToFill + numSamples);
			}

			totalRead += numRead;
		}

		return numRead;
	}

	private void zeroOut(short[] sBuf, int start, int end) {
		for ( int i = start; i < end; i++ ) {
			sBuf[i] = 0;
		}
	}
}
