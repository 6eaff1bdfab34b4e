/*
 * Exercises WavReader, WavStreamReader and the file and vocoded buffer providers on WAV bytes
 * built in memory or saved to a temporary folder. Each test first sets an 8000 Hz play rate and a
 * 0.5 overlap in the shared AppState, because window length and the new samples per window derive
 * from them. The helpers build sawtooth samples, little-endian PCM, canonical headers with an
 * optional extra chunk, and a stream that trickles bytes and reports none available.
 */
package com.zalrator.vocodelibrary.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrator.vocodelibrary.audio.buffers.ByteSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.loaders.FileStreamLoader;
import com.zalrator.vocodelibrary.audio.providers.VocodedBufferProvider;
import com.zalrator.vocodelibrary.audio.providers.WavFileBufferProvider;
import com.zalrator.vocodelibrary.persist.AppState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WAV files read and written by the library, and offline vocoding. */
public class WavFilesTest {

	static final int RATE = 8000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setRates() {
		// Windows of 8000 / 12 = 666 samples, half of them overlap.
		AppState.getInstance().setPlaySampleRate(RATE);
		AppState.getInstance().setWindowOverlap(0.5f);
	}

	/**
	 * A sawtooth that steps 37 per sample through -10000..9999 and wraps about every 541 samples,
	 * so misordered or shifted samples show up.
	 */
	static short[] ramp(int n) {
		short[] samples = new short[n];
		for (int i = 0; i < n; i++) {
			samples[i] = (short) ((i * 37) % 20000 - 10000);
		}
		return samples;
	}

	static byte[] pcm(short[] samples) {
		byte[] data = new byte[samples.length * 2];
		// WAV stores 16-bit PCM little-endian, with the low byte first.
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
		return data;
	}

	/** A stream that hands out a few bytes at a time and never tells what it holds, as a network stream does. */
	static InputStream trickle(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// At most 7 bytes per read; because 7 is odd, both 2-byte samples and header
				// fields get split across reads.
				return super.read(b, off, Math.min(len, 7));
			}

			@Override
			public synchronized int available() {
				// Reporting 0 means a reader that sized its buffer from available() would read
				// nothing.
				return 0;
			}
		};
	}

	/** A WAV in memory: the fmt chunk, an optional chunk before data, then the data. */
	static byte[] wav(int format, int rate, int bits, byte[] extraChunk, byte[] data) {
		// An extra chunk costs its 8-byte id and size header plus its body.
		int extra = extraChunk == null ? 0 : 8 + extraChunk.length;
		ByteBuffer b = ByteBuffer.allocate(44 + extra + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 4 for WAVE, 24 for fmt and 8 for
		// the data header make 36, plus any extra chunk and the data. Since the file is mono, the
		// byte rate is rate·bits/8 and block align is bits/8; 8000 Hz at 16 bits gives 16000 and
		// 2.
		b.put("RIFF".getBytes()).putInt(36 + extra + data.length).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) 1).putInt(rate)
				.putInt(rate * bits / 8).putShort((short) (bits / 8)).putShort((short) bits);
		if (extraChunk != null) {
			b.put("LIST".getBytes()).putInt(extraChunk.length).put(extraChunk);
		}
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}

	File saved(short[] samples) throws IOException {
		WavReader.saveToFile(new ShortSoundBuffer(samples, RATE), folder.getRoot().getPath(), "saved.wav");
		return new File(folder.getRoot(), "saved.wav");
	}

	@Test
	public void savedWavReadsBackWithItsRateAndSamples() throws IOException {
		short[] samples = ramp(1000);
		File file = saved(samples);
		// A 44-byte header plus 1000 samples of 2 bytes each.
		assertEquals(44 + 2000, file.length());

		try (InputStream in = new FileInputStream(file)) {
			ShortSoundBuffer read = (ShortSoundBuffer) WavReader.readWav(in);
			assertEquals(RATE, read.getSamplingRate());
			assertArrayEquals(samples, read.getBuffer());
		}
	}

	@Test
	public void eightBitWavAfterAnotherChunkReadsItsBytes() throws IOException {
		byte[] data = {1, 2, 3, -4, 5};
		byte[] bytes = wav(1, 11025, 8, new byte[] {'i', 'n', 'f', 'o', 0, 0}, data);

		WavReader.WavHeader header = WavReader.readHeader(new ByteArrayInputStream(bytes));
		assertEquals(5, header.dataSize);
		// Eight-bit samples are unsigned around 128, so byte 1 reads as 1 − 128 = −127 and byte
		// -4, which is 252 unsigned, reads as 252 − 128 = 124.
		assertEquals(128, header.sampleOffset);

		ByteSoundBuffer read = (ByteSoundBuffer) WavReader.readWav(new ByteArrayInputStream(bytes));
		assertEquals(11025, read.getSamplingRate());
		assertArrayEquals(data, read.getBuffer());

		// Resampled like 16-bit sound, with 128 as silence.
		assertArrayEquals(new double[] {-127 / 127d, 124 / 127d}, read.convertToDouble(11025 / 2).getBuffer(), 1e-9);
		double[] doubled = read.convertToDouble(2 * 11025).getBuffer();
		// Doubling the rate turns 5 samples into 10, ending on the last byte: 5 − 128 = −123.
		assertEquals(10, doubled.length);
		assertEquals(-123 / 127d, doubled[9], 1e-9);
	}

	@Test
	public void wavArrivingInSmallPiecesIsReadWhole() throws IOException {
		short[] samples = ramp(1000);
		byte[] bytes = wav(1, RATE, 16, null, pcm(samples));
		// Even a stream that trickles in must yield all 1000 samples.
		assertArrayEquals(samples, ((ShortSoundBuffer) WavReader.readWav(trickle(bytes))).getBuffer());

		// Window by window after an overlap of 10, into a buffer that has yet to grow.
		WavStreamReader reader = new WavStreamReader(trickle(bytes));
		// getNext places the new samples after the first 10 overlap slots and returns how many it
		// read, so the check indexes from 10.
		ShortSoundBuffer window = new ShortSoundBuffer(0, RATE);
		int read = 0;
		while (!reader.isDone()) {
			int n = reader.getNext(window, 10, 300);
			for (int k = 0; k < n; k++) {
				assertEquals(samples[read + k], window.getBuffer()[10 + k]);
			}
			read += n;
		}
		// Together the windows cover every sample exactly once.
		assertEquals(samples.length, read);
	}

	@Test
	public void unsupportedHeadersThrowIOException() {
		// Each case changes one field of an otherwise accepted header, so its refusal can be
		// traced to that field.
		byte[][] refused = {
				wav(3, RATE, 16, null, new byte[4]), // float samples
				wav(1, 4000, 16, null, new byte[4]), // rate too low
				wav(1, RATE, 24, null, new byte[6]), // 24-bit
				wav(1, RATE, 16, null, new byte[0]), // no data
		};
		for (byte[] bytes : refused) {
			try {
				WavReader.readWav(new ByteArrayInputStream(bytes));
				fail("accepted a header that canSupportHeader refuses");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void wavFileProviderHandsOutTheFileWindowByWindow() throws IOException {
		short[] samples = ramp(2000);
		WavFileBufferProvider provider = new WavFileBufferProvider(new FileStreamLoader(saved(samples)));
		provider.prepare();

		int window = AppState.getInstance().getWindowLength();
		// The overlap rounds half up: 666·0.5 + 0.5 = 333.5, which truncates to 333.
		int overlap = (int) (window * 0.5f + 0.5);
		double[] timeDomain = new double[window];
		int offset = 0;
		while (provider.hasNextBuffer() && provider.getNextBuffer(timeDomain, 1d) != null) {
			int fresh = provider.getLastNumberRead();
			// Only the new samples after the overlap are compared, and positions past the file's
			// end are skipped.
			for (int k = 0; k < fresh && offset + k < samples.length; k++) {
				assertEquals(samples[offset + k] / 32767d, timeDomain[overlap + k], 1e-9);
			}
			offset += fresh;
		}
		// The last window may run past the end, so offset can exceed 2000.
		assertTrue(offset >= samples.length);
	}

	@Test
	public void vocodedProviderHandsOutEveryWindowAndCountsNewSamples() throws IOException {
		VocodedBufferProvider provider = new VocodedBufferProvider(
				new ByteArrayInputStream(wav(1, RATE, 16, null, pcm(ramp(2000)))), RATE);

		int window = AppState.getInstance().getWindowLength();
		int overlap = (int) (window * 0.5f + 0.5);
		// Windows that fit are (2000 − 333) / 333 = 5 under integer division.
		int count = (2000 - overlap) / (window - overlap);
		assertEquals(count, provider.getWindows().length);

		DoubleSoundBuffer carrier = new DoubleSoundBuffer(window, RATE);
		// A single impulse, whose spectrum is flat, serves as the carrier.
		carrier.getBuffer()[4] = 1;
		provider.vocode(new DoubleSoundBuffer[] {carrier}, 1d, true);
		assertTrue(provider.isVocoded());

		int handed = 0;
		while (provider.hasNextBuffer()) {
			// Every window handed out has full length and counts window − overlap new samples.
			assertEquals(window, provider.getNextBuffer(null, 1d).length());
			assertEquals(window - overlap, provider.getLastNumberRead());
			handed++;
		}
		assertEquals(count, handed);
		// After the reset the same provider hands out windows again.
		provider.resetBufferIndex(false);
		assertTrue(provider.hasNextBuffer());
		assertFalse(provider.getNextBuffer(null, 1d) == null);
	}

	@Test
	public void silentVoiceVocodesToSilenceWhateverTheCarrier() throws IOException {
		// 4000 zero bytes make 2000 silent 16-bit samples.
		VocodedBufferProvider provider = new VocodedBufferProvider(
				new ByteArrayInputStream(wav(1, RATE, 16, null, new byte[4000])), RATE);
		DoubleSoundBuffer carrier = new DoubleSoundBuffer(AppState.getInstance().getWindowLength(), RATE);
		// A carrier of all ones at full scale: a silent voice must still come out silent.
		Arrays.fill(carrier.getBuffer(), 1);
		provider.vocode(new DoubleSoundBuffer[] {carrier}, 1d, true);
		for (DoubleSoundBuffer window : provider.getWindows()) {
			// No tolerance is allowed, so every output sample must be exactly zero.
			assertEquals(0, window.max(), 0);
		}
	}
}
