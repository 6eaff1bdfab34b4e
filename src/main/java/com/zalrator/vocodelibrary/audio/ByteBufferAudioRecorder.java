/*
 * Declares an empty recorder class with no fields or methods.
 */
package com.zalrator.vocodelibrary.audio;

public class ByteBufferAudioRecorder {
}
