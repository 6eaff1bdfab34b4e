/*
 * Holds a sampling rate for its subclasses and converts a short or byte sample buffer to doubles
 * in the range of about -1 to 1, resampling by nearest neighbour. The int overload derives a
 * target length from the rate ratio and passes it to the length-based overload, which does the
 * conversion. For example, 1000 samples at 44100 Hz converted to 22050 Hz give a ratio of 2 and
 * 500 outputs, taken from source indices 0, 2, 4 and so on.
 */
package com.zalrator.vocodelibrary.audio.buffers;

public abstract class SoundBuffer 
{
	int samplingRate;
	

	public SoundBuffer(int samplingRate) {
		this.samplingRate = samplingRate;
	}
	
	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}
	
	public int getSamplingRate() {
		return samplingRate;
	}
	
	public DoubleSoundBuffer convertToDouble(int desiredSampleRate) {
		DoubleSoundBuffer buffer = new DoubleSoundBuffer(0, desiredSampleRate);
		return convertToDouble(buffer);
	}

	private DoubleSoundBuffer convertToDouble(DoubleSoundBuffer output) {
		double invSampleRatio = ((double) getSamplingRate()) / output.getSamplingRate();
		
		int desiredLen = (int) (length() / invSampleRatio);
		return convertToDouble(output, desiredLen);
	}

	public DoubleSoundBuffer convertToDouble(DoubleSoundBuffer output, int desiredLen) {

		double invSampleRatio = ((double) length()) / desiredLen;
		
		// The output array is replaced only when it is too short, so a longer one keeps its length
		// and its tail past desiredLen is left unchanged.
		if(output.length() < desiredLen) output.buffer = new double[desiredLen];
	
		if(this instanceof ShortSoundBuffer) {
			short[] buffer = ((ShortSoundBuffer) this).getBuffer();
			
			double i = 0;
			for(int k = 0; k < desiredLen; i += invSampleRatio) {
				// Adding .5 rounds the fractional position to the nearest sample, and the index is
				// clamped so rounding at the end never reads past the last sample.
				int idx = Math.min((int)(.5 + i), buffer.length - 1);
				output.buffer[k++] = (buffer[idx] / ((double) Short.MAX_VALUE));
			}			
		} else if(this instanceof ByteSoundBuffer) {
			byte[] buffer = ((ByteSoundBuffer) this).getBuffer();
			
			// Resampled like the short path; 8-bit samples are unsigned, with 128 as silence.
			double i = 0;
			for(int k = 0; k < desiredLen; i += invSampleRatio) {
				int idx = Math.min((int)(.5 + i), buffer.length - 1);
				output.buffer[k++] = (((0xff & buffer[idx]) - 128) / ((double) Byte.MAX_VALUE));
			}				
		}
		
		return output;
	}

	public abstract int length();
}
