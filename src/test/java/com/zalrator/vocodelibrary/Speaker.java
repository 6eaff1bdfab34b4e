package com.zalrator.vocodelibrary;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speaker: plays at the rate the track was built with and keeps what is written to it. */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {

	public static final List<Short> played = new ArrayList<Short>();

	/** While set, writes wait, as a speaker that is still busy playing. */
	public static volatile boolean busy;

	@RealObject
	AudioTrack track;

	@Implementation
	protected int native_get_playback_rate() {
		return track.getSampleRate();
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking)
			throws InterruptedException {
		while (busy) {
			Thread.sleep(1);
		}
		synchronized (played) {
			for (int i = 0; i < size; i++) {
				played.add(data[offset + i]);
			}
		}
		return size;
	}
}
