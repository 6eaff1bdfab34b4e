/*
 * Reads PCM WAV data from a stream into sound buffers and writes mono 16-bit WAV files. readHeader
 * takes the fixed 44-byte header, checks its format fields, then walks chunks until the data
 * chunk, which leaves the stream at the first sample byte; the read methods and WavStreamReader
 * rely on that position. The conversion helpers map 8- or 16-bit samples to doubles near the range
 * -1 to 1 and back to 16-bit. Each saveToFile overload writes a 44-byte header from a declared
 * sample count before any samples, so that count must match what actually follows.
 */
package com.zalrator.vocodelibrary.audio;

import com.zalrator.vocodelibrary.audio.buffers.ByteSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.SoundBuffer;
import com.zalrator.vocodelibrary.audio.consumers.DataOutputConsumer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavReader {

	private static final String RIFF_HEADER = "RIFF";
	private static final String WAVE_HEADER = "WAVE";
	private static final String FMT_HEADER = "fmt ";
	private static final String DATA_HEADER = "data";
	private static final int HEADER_SIZE = 44;

	/**
	 * Fields filled by readHeader; sampleOffset is 128 for unsigned 8-bit data and 0 otherwise,
	 * and is subtracted by convertToDouble to centre samples on zero.
	 */
	static public class WavHeader {
		public int format;
		public int channels;
		public int rate;
		public int bits;
		public int dataSize;
		public int sampleOffset;
	}

	/**
	 * Fields are read from fixed offsets: format at byte 20, then channels, rate, and bits at byte
	 * 34 after skipping byte rate and block align, so the chunk id at byte 36 is where the chunk
	 * walk starts.
	 */
	public static WavHeader readHeader(InputStream wavStream) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		readFully(wavStream, buffer.array(), buffer.capacity());
		WavHeader wavHeader = new WavHeader();

		((Buffer) buffer).rewind();
		((Buffer) buffer).position(buffer.position() + 20);
		wavHeader.format = buffer.getShort();
		wavHeader.channels = buffer.getShort();
		wavHeader.rate = buffer.getInt();

		// Skip over byte rate and block align
		((Buffer) buffer).position(buffer.position() + 6);
		wavHeader.bits = buffer.getShort();
		wavHeader.sampleOffset = wavHeader.bits == 8 ? 128 : 0;

		// dataSize is not known yet, so it is set to 1 just to pass the dataSize > 0 check in
		// canSupportHeader, then reset; readWav checks again with the real size.
		wavHeader.dataSize = 1;
		canSupportHeader(wavHeader);
		wavHeader.dataSize = 0;

		// Skip chunks until the "data" chunk id (little-endian) is found
		while (true) {
			if (buffer.getInt() == 0x61746164) {
				break;
			}
			// For any other chunk its size is read and that many stream bytes skipped, then the
			// next 8-byte id and size pair is read into the buffer start so the loop can test it.
			int size = buffer.getInt();
			checkFormat(size >= 0, "Unsupported chunk size: " + size);
			wavStream.skip(size);

			((Buffer) buffer).rewind();
			checkFormat(readFully(wavStream, buffer.array(), 8) == 8, "Missing data chunk");
			((Buffer) buffer).rewind();
		}
		wavHeader.dataSize = buffer.getInt();

		return wavHeader;
	}

	public static SoundBuffer readWav(InputStream wavStream) throws IOException {
		WavHeader wavHeader = readHeader(wavStream);
		// Repeats the check now that dataSize is real, rejecting an empty data chunk; after it
		// passes, bits is 8 or 16, so one of the two branches below always builds the buffer.
		canSupportHeader(wavHeader);

		SoundBuffer soundBuffer = null;
		if (wavHeader.bits == 8) {
			soundBuffer = new ByteSoundBuffer(read8BitWav(wavStream, wavHeader), wavHeader.rate);
		} else if (wavHeader.bits == 16) {
			soundBuffer = new ShortSoundBuffer(read16BitWav(wavStream, wavHeader), wavHeader.rate);
		}

		return soundBuffer;
	}

	private static byte[] read8BitWav(InputStream wavStream, WavHeader wavHeader) throws IOException {
		byte[] data = new byte[wavHeader.dataSize];
		return read8BitWav(data, wavStream, wavHeader);
	}

	/**
	 * Fills out up to its length; if the stream ends early, the tail of out keeps its old
	 * contents.
	 */
	public static byte[] read8BitWav(byte[] out, InputStream wavStream, WavHeader wavHeader) throws IOException {
		readFully(wavStream, out, out.length);
		return out;
	}

	public static short[] read16BitWav(InputStream wavStream, WavHeader wavHeader) throws IOException {
		// An odd dataSize drops the last byte: 1001 bytes give 500 samples and only 1000 bytes are
		// read.
		short[] shortData = new short[wavHeader.dataSize / 2];
		byte[] data = new byte[wavHeader.dataSize];
		read16BitWav(data, shortData, wavStream, 0, shortData.length);
		return shortData;
	}

	/**
	 * data must hold at least numSamples * 2 bytes, and samples land in shortData from startIdx;
	 * the return value is the count actually read, which is less than numSamples only at stream
	 * end.
	 */
	public static int read16BitWav(byte[] data, short[] shortData, InputStream wavStream, int startIdx, int numSamples) throws IOException {
		int numBytes = readFully(wavStream, data, numSamples * 2);
		for ( int i = 0; i < numBytes / 2; i++ ) {
			// Little-endian pair: low byte first, so bytes 0x34, 0x12 give 0x1234; masking with
			// 0xff stops sign extension of the low byte.
			shortData[i + startIdx] = (short)((0xff & data[(i * 2) + 1]) << 8 | (0xff & data[i * 2]));
		}

		return numBytes / 2;
	}

	/**
	 * A stream may hand out fewer bytes than asked before its end, so reads go on until length
	 * bytes are in or the stream ends; returns the count read.
	 */
	private static int readFully(InputStream stream, byte[] out, int length) throws IOException {
		int numBytes = 0;
		int n;
		while ( numBytes < length && (n = stream.read(out, numBytes, length - numBytes)) > 0 ) {
			numBytes += n;
		}
		return numBytes;
	}

	public static double[] convertToDouble(byte[] input, int bits, int sampleOffset) {
		double[] ret = new double[input.length];
		double maxValue = getMaxValue(bits);
		for ( int i = 0; i < input.length; i++ ) {
			// The byte is taken as unsigned 0..255; with offset 128 and maxValue 127, 255 gives
			// 1.0 and 0 gives about -1.008.
			ret[i] = (0xff & input[i]) - sampleOffset;
			ret[i] /= maxValue;
		}

		return ret;
	}

	public static double[] convertToDouble(short[] input, int bits, int sampleOffset) {
		double[] ret = new double[input.length];
		double maxValue = getMaxValue(bits);
		for ( int i = 0; i < input.length; i++ ) {
			// For 16 bits maxValue is 32767, so -32768 maps to slightly below -1.0.
			ret[i] = input[i] - sampleOffset;
			ret[i] /= maxValue;
		}

		return ret;
	}

	public static short[] convertFromDoubleTo16Bit(double[] input, int bits, int sampleOffset) {
		short[] ret = new short[input.length];
		double maxValue = getMaxValue(bits);
		for ( int i = 0; i < input.length; i++ ) {
			double v = input[i];

			if ( v > 1.0 ) { v = 1.0; }
			if ( v < -1.0 ) { v = -1.0; }

			// Values are clamped to [-1, 1] and truncated toward zero: 0.5 * 32767 = 16383.5
			// becomes 16383.
			ret[i] = (short)(v * maxValue);
		}

		return ret;
	}

	private static double getMaxValue(int bits) {
		// Largest positive signed value for the width: 16 gives 32767, 8 gives 127.
		return (1 << (bits - 1)) - 1;
	}

	/**
	 * Accepts only PCM format 1, mono or stereo, rates in the range shown, 8 or 16 bits and a
	 * positive data size; any failure throws IOException with the bad value.
	 */
	public static void canSupportHeader(WavHeader wavHeader) throws IOException {
		checkFormat(wavHeader.format == 1, "Unsupported encoding: " + wavHeader.format);
		checkFormat(wavHeader.channels == 1 || wavHeader.channels == 2, "Unsupported channels: " + wavHeader.channels);
		checkFormat(wavHeader.rate <= 56772 && wavHeader.rate >= 8000, "Unsupported rate: " + wavHeader.rate);
		checkFormat(wavHeader.bits == 8 || wavHeader.bits == 16, "Unsupported bits: " + wavHeader.bits);
		checkFormat(wavHeader.dataSize > 0, "wrong datasize: " + wavHeader.dataSize);
	}

	private static void checkFormat(boolean valid, String error) throws IOException {
		if ( !valid ) {
			throw new IOException(error);
		}
	}

	public static File getFile(String path, String filename) throws IOException {
		File dir = new File(path);

		if ( !dir.exists() && !dir.mkdirs() ) {
			throw new RuntimeException("Could not mkdirs");
		}

		// createNewFile leaves an existing file in place, and the FileOutputStream in openFile
		// then truncates it.
		File file = new File(dir, filename);
		file.createNewFile();

		return file;
	}

	private static FileOutputStream openFile(String path, String filename) throws IOException {
		return new FileOutputStream(getFile(path, filename));
	}

	/**
	 * The header always declares mono 16-bit PCM, so bufferLength is a sample count and the data
	 * size is bufferLength * 2; for 1000 samples the data size is 2000 and the RIFF size 2036.
	 */
	private static void writeHeader(DataOutputStream out, int sampleRate, int bufferLength) throws IOException {
		// WAV Header
		// Main Chunk descriptor
		// RIFF
		writeId(out, RIFF_HEADER);
		// 4 + fmt chunk (24) + data chunk (8 + data)
		writeInt(out, 4 + 24 + (8 + bufferLength * 2));
		// WAVE
		writeId(out, WAVE_HEADER);

		// Subchunk fmt
		// fmt
		writeId(out, FMT_HEADER);
		// 16 bytes
		writeInt(out, 16);
		// PCM
		writeShort(out, (short)1);
		// Mono
		writeShort(out, (short)1);
		// sample rate
		writeInt(out, sampleRate);
		// num bytes Per Second
		writeInt(out, sampleRate * 1 * 16 / 8);
		// 16 bits per all channels
		writeShort(out, (short)(1 * 16 / 8));
		// 16 bits per sample
		writeShort(out, (short) 16);

		// Data Subchunk
		// data
		writeId(out, DATA_HEADER);
		// 2 bytes * samples
		writeInt(out, bufferLength * 2);
	}

	public static boolean saveToFile(Thread vocodeThread, DataOutputConsumer consumer, String path, String filename, int sampleRate, int buflen) throws IOException {
		FileOutputStream fileStream = openFile(path, filename);
		DataOutputStream out = new DataOutputStream(fileStream);
		try {
			writeHeader(out, sampleRate, buflen);

			// The consumer gets the stream before the thread starts, so the thread's writes follow
			// the header.
			consumer.setOutputStream(out);
			vocodeThread.start();
			// The file stays open until the vocode thread is done writing; an interrupt is kept for
			// the caller.
			boolean interrupted = false;
			while (vocodeThread.isAlive()) {
				try {
					vocodeThread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			out.flush();
		} finally {
			out.close();
			fileStream.close();
		}

		return true;
	}

	/**
	 * Bytes from stream are copied unchanged until read returns -1, while the header sizes come
	 * from buflen alone, so the header matches only if stream holds exactly buflen mono 16-bit
	 * little-endian samples.
	 */
	public static boolean saveToFile(InputStream stream, String path, String filename, int sampleRate, int buflen) throws IOException {
		FileOutputStream fileStream = openFile(path, filename);
		DataOutputStream out = new DataOutputStream(fileStream);
		try {
			writeHeader(out, sampleRate, buflen);

			byte[] buffer = new byte[2048];
			while (true) {
				int n = stream.read(buffer, 0, buffer.length);

				if (n == -1) {
					break;
				}

				out.write(buffer, 0, n);
			}

			out.flush();
		} finally {
			out.close();
			fileStream.close();
		}

		return true;
	}

	public static boolean saveToFile(ShortSoundBuffer buffer, String path, String filename) throws IOException {

		FileOutputStream fileStream = openFile(path, filename);
		DataOutputStream out = new DataOutputStream(fileStream);
		try {
			int sampleRate = buffer.getSamplingRate();
			short[] sbuf = buffer.getBuffer();

			int buflen = sbuf.length;

			writeHeader(out, sampleRate, buflen);

			// Samples are packed little-endian to match the WAV layout, so 0x1234 is written as
			// 0x34 then 0x12.
			ByteBuffer byteBuf = ByteBuffer.allocate(buflen * 2);
			byteBuf.order(ByteOrder.LITTLE_ENDIAN);
			for ( int i = 0; i < buflen; i++ ) {
				byteBuf.putShort(sbuf[i]);
			}

			out.write(byteBuf.array());
		} finally {
			out.close();
			fileStream.close();
		}

		return true;
	}

	private static void writeId(OutputStream out, String id) throws IOException {
		for (int i = 0; i < id.length(); i++) {
			// Only the low byte of each char is written, which suits the four-character ASCII
			// chunk ids.
			out.write(id.charAt(i));
		}
	}

	private static void writeInt(OutputStream out, int val) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so these shifts emit the int
		// little-endian: 44100 (0xAC44) becomes 44 AC 00 00.
		out.write(val >> 0);
		out.write(val >> 8);
		out.write(val >> 16);
		out.write(val >> 24);
	}

	private static final void writeShort(OutputStream out, short val) throws IOException {
		out.write(val >> 0);
		out.write(val >> 8);
	}
}
