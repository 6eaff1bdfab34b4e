package com.zalrator.vocodelibrary.audio;

/**
 * One carrier from res/xml/wav_files.xml: its asset name without ".wav", shown name and icon.
 */
public class WavDescriptor {
	public String fileId;
	public String friendlyName;
	public int imageId;
}
