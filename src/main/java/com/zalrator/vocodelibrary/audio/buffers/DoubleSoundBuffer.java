package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Mono sample buffer of doubles, where full scale is -1..1 when converting to and from 16-bit
 * shorts.
 */
public class DoubleSoundBuffer extends SoundBuffer
{
	enum WindowType {
		TRIANGLE,
		HANN,
		HANN_POISSON
	}
	
	int bitRate = 16;
	double[] buffer;
	WindowType windowType = WindowType.HANN;
	
	public DoubleSoundBuffer(int bufferLength, int samplingRate) {
		super(samplingRate);
		 buffer = new double[bufferLength];
	}
	
	public DoubleSoundBuffer(double[] buffer, int samplingRate) {
		super(samplingRate);
		this.buffer = buffer;
	}

	public void copyTo(DoubleSoundBuffer c) {
		copyTo(c.getBuffer(), 1);
	}

	/**
	 * Copies up to the shorter of the two lengths, scaled by percent; a null target is ignored.
	 */
	public void copyTo(double[] copyTo, double percent) {
		if(copyTo == null) return;
		int minLen = Math.min(length(), copyTo.length);
		for(int i = 0; i < minLen; i++) {
			copyTo[i] = buffer[i] * percent;
		}
	}
	
	public void copyToShort(ShortSoundBuffer copyTo)
	{
		int minLen = Math.min(length(),copyTo.length());
		
		short[] buffer = copyTo.getBuffer();
		
		for(int i = 0; i < minLen; i++) {
			// Clamps this buffer in place before scaling, so the short cast cannot wrap: 1.0
			// becomes 32767.
			if(this.buffer[i] > 1) this.buffer[i] = 1;
			if(this.buffer[i] < -1) this.buffer[i] = -1;
			
			buffer[i] = (short)(this.buffer[i] * Short.MAX_VALUE);
		}
	}

	public void clamp() {
		int len = buffer.length;
		
		for(int i = 0; i < len; i++) {
			if(buffer[i] > 1) buffer[i] = 1;
			if(buffer[i] < -1) buffer[i] = -1;
		}
	}

	/**
	 * Crossfades the first windowOverlap samples with what current already holds, overwrites the
	 * rest of current, and spills samples beyond current's length into next.
	 */
	public void copyToShorts(ShortSoundBuffer current, ShortSoundBuffer next, int windowOverlap) {
		 short[] buffer = current.getBuffer();
		 
		 for(int i = 0; i < windowOverlap; i++) {
			double pOld = buffer[i];
			double pNew = this.buffer[i] * Short.MAX_VALUE;
			
			if(windowType == WindowType.TRIANGLE) {
				// t rises from 0 toward (n-1)/n, fading the old samples out as the new ones fade
				// in.
				double t = ((double) i) / windowOverlap;
				buffer[i] = (short) (t * pNew + (1 - t) * pOld);
			} else if(windowType == WindowType.HANN) {	 
			
				int halfWindow = windowOverlap - 1;
				// With fullWindow = 2(n-1), weight2 equals 1 - weight1, so the two weights always
				// sum to 1. For n = 5: i=0 gives 0/1, and i=4 gives 1/0.
				double fullWindow = (windowOverlap - 1) * 2;
				
				double weight1 = .5 * (1 - Math.cos(2 * (i) * Math.PI / (fullWindow)));
				double weight2 = .5 * (1 - Math.cos(2 * (i + halfWindow) * Math.PI / (fullWindow)));		 
				
				buffer[i] = (short) (weight1 * pNew + weight2 * pOld);
			}
		 }
		 
		 // Reads this.buffer up to current's length, so this buffer must be at least that long.
		 for(int i = windowOverlap; i < buffer.length; i++) {
			 buffer[i] = (short) (this.buffer[i] * Short.MAX_VALUE);
		 }
		 
		 if(next != null) {
			 buffer = next.getBuffer();
			 
			 // Sample i goes to next[i - current.length], stopping once next is full.
			 for(int i = buffer.length; i < this.buffer.length; i++) {
				 if(i - buffer.length >= buffer.length) break;
			 buffer[i - buffer.length] = (short) (this.buffer[i] * Short.MAX_VALUE);
			 }
		 }
	}

	
	@Override
	public int length() {
		return buffer.length;
	}	
	
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
	
	public int getBitRate() {
		return bitRate;
	}
	
	public double[] getBuffer() {
		return buffer;
	}
	
	public void setBuffer(double[] buffer) {
		this.buffer = buffer;
	}
	
	public void normalize(double max) {
		for(int i = 0; i < buffer.length; i++) {
			buffer[i] /= max;
		}
	}

	public void vocode(DoubleSoundBuffer carrier, int bandCount, boolean normalize) {
		vocode(this, carrier, bandCount, normalize);	
	}

	/**
	 * TODO: Make this work.
	 * @param outputSB
	 * @param carrierSB
	 * @param bandCount
	 * @param normalize
	 */
	public void vocode(DoubleSoundBuffer outputSB, DoubleSoundBuffer carrierSB, int bandCount, boolean normalize) {
		double[] output = outputSB.getBuffer();
		double[] modulator = getBuffer();
		double[] carrier = carrierSB.getBuffer(); 
		
		int length = modulator.length;
				
		// Splits the first half of the packed spectrum into bands. For 1024 values and 10 bands,
		// band_length is 51 and the last band gets 512 - 9*51 = 53 bins.
		int band_length = length / (bandCount * 2);  
		int extra_band_length = length / 2 - (bandCount - 1) * band_length;

		for(int bandNum = 0; bandNum < bandCount; bandNum++){
			double m = 0;
			double c = 0;
			
			int cRIdx, cIIdx, l, i, j;
			
			// Need to make sure that the bins (frequencies) which could be the
			// up to N/2 bins (N is length of the fft), do not get left out.
			if (bandNum == bandCount - 1)	l = extra_band_length;
			else							l = band_length;
	
			j = bandNum * band_length;
			
			// Compute the amplitude of the band of the modulator (voice) signal,
			// as well as the carrier signal.
			for (i = 0; i < l; i++) {
				// Bin j stores its real part at 2j and its imaginary part at 2j+1. Indices 0 and 1
				// hold the real DC and Nyquist values.
				cRIdx = j * 2; 
				cIIdx = j * 2 + 1;
				

				// Normalize?
				if(normalize) {
					// 0th bin (DC)
					if (j == 0){
						c += 2 * carrier[cRIdx];
					}
					// Last bin of the last band (Nyquist), as for the modulator below
					else if (bandCount - 1 == bandNum && i == l - 1) {	
						c += 2 * carrier[1];																		
					}																
					else{
						double distSq = carrier[cRIdx] * carrier[cRIdx] + carrier[cIIdx] * carrier[cIIdx];						
						double dist = 2 * Math.sqrt(distSq); 						
						c += dist;
					}
				}
				
				// 0th bin (DC), or the last bin of the last band (Nyquist).
				if (j == 0)	{
					m += 2 * modulator[0];					
				}
				else if(bandCount - 1 == bandNum && i == l - 1) {	
					m += 2 * modulator[1];					
				}

				// Bins after the first two
				if (j > 1){
					
					double modDist = (2 * Math.sqrt(modulator[cRIdx] * modulator[cRIdx] + modulator[cIIdx] * modulator[cIIdx]));						
					m += modDist;			
				}
				j++;
			}
				
			// Without normalization, the carrier is scaled by the modulator amplitude alone.
			if(!normalize) c = 1;

			// Keeps the division below finite when the carrier band is silent.
			if (c == 0)	c = .0001;
	
			// Apply amplitude of modulator on carrier.
			// TODO: Split up instead.
			if (bandNum == 0) // 0th carrier band
				output[0] = carrier[0] * m / c;
			else if (bandNum == bandCount - 1) // Nth carrier band (Nyquist)
				output[1] = carrier[1] * m / c;
	
			// Band 0 starts at bin 1, because bin 0's slots hold DC and Nyquist, which were set
			// above.
			i = (bandNum == 0) ? 1 : 0;
	
			// TODO: Split up these loops instead!
			// Apply average amplitude of this band of the modulator signal to
			// the corresponding frequency band of the carrier signal.
			j = (bandNum == 0) ? (bandNum * band_length + 1)
							   : (bandNum * band_length);
			
			for (; i < l; i++) {
				cRIdx = j * 2;
				cIIdx = j * 2 + 1;
				
				output[cRIdx] = carrier[cRIdx] * m / c;
				output[cIIdx] = carrier[cIIdx] * m / c;
				j++;
			}
		}
	}

	public DoubleSoundBuffer[] window(int windowLength, int windowOverlap) {
		
		// Windows advance by windowLength - windowOverlap, and trailing samples that do not fill a
		// whole step are dropped. For 1000 samples, length 256 and overlap 128: (1000-128)/128 = 6
		// windows.
		int numWindows = (buffer.length - windowOverlap) / (windowLength - windowOverlap);
		
		DoubleSoundBuffer[] windows = new DoubleSoundBuffer[numWindows];
		
		for(int i = 0; i < numWindows; i++) {
			windows[i] = new DoubleSoundBuffer(windowLength, getSamplingRate());
		}
		
		int bufferSize = windowLength - windowOverlap;
		
		for(int j = 0; j < numWindows; j++) {
			int jump = j * bufferSize;
				
			double bufferDouble[] = windows[j].getBuffer();	
			
			for(int i = 0; i < windowLength && (jump  + i) < buffer.length; i++) {
				bufferDouble[i] = buffer[jump + i];
			}			
		}
		
		return windows;
	}

	public void scaleByAverages(double oldAvg, double newAvg) {
		// Multiplies by old/new: for oldAvg 0.2 and newAvg 0.4, every sample is halved.
		double scale = oldAvg/newAvg;
		
		for(int i = 0; i < buffer.length; i++) {
			buffer[i] *= scale;
		}
	}	
	
	/**
	 * Mean absolute value; an empty buffer gives NaN from 0/0.
	 */
	public double average() {
		double value = 0;
		for(int i = 0; i < buffer.length; i++) {
			value += Math.abs(buffer[i]);
		}
		return value / buffer.length;
	}

	/**
	 * Peak absolute value, or 0 for an empty buffer.
	 */
	public double max() {
		double max = 0;
		for(int i = 0; i < buffer.length; i++) {
			max = Math.max(max, Math.abs(buffer[i]));
		}
		return max;
	}	

	public void normalizeIfOver() {
		double maxv = max();
		
		// Leaves quieter buffers untouched; only a peak of 1 or more is divided down to 1.
		if(maxv < 1) return;
		
		for(int i = 0; i < buffer.length; i++) {
			buffer[i] /= maxv;
		}
	}

	public void dynamicRangeCompression(double normalizeCeiling) {
		// TODO: Implement.
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Computes a linear interpolation and stores into out.
	 * 
	 * t is 0 to 1.
	 * 
	 * (1 - t) * bufferA + t * bufferB
	 * 
	 * @param outSB
	 * @param bufferSB_A
	 * @param bufferSB_B
	 * @param t
	 */
	public static void interpolate(DoubleSoundBuffer outSB, DoubleSoundBuffer bufferSB_A, DoubleSoundBuffer bufferSB_B, double t) {
			double[] out = outSB.buffer;
			double[] bufferA = bufferSB_A.buffer;
			double[] bufferB = bufferSB_B.buffer;
	
			// Loops over out's length, so both inputs must be at least that long.
			for(int i = 0; i < out.length; i++)
				out[i] = (1 - t) * bufferA[i] + bufferB[i] * t;
	}

	public void hannWindow() {		
	}
}
