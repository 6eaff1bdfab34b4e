/*
 * Runs a bound Android service that records microphone audio, vocodes it against a selected
 * carrier WAV, and either plays the result or writes it to a WAV file. A client binds and drives
 * everything through VocodeBinder, whose calls start or stop worker threads. RecordThread fills
 * the shared recordBuffer. VocodeThread reads that buffer, or a bundled sample if nothing was
 * recorded, window by window, mixes it with the carrier and writes to an audio consumer.
 * SaveThread reuses VocodeThread with a file-writing consumer, while LoadCarrierThread and
 * ReverseThread stage a carrier and reverse the recording in the background. Results and errors
 * reach the client through the Handler given to setErrorHandler, and playback and saving exclude
 * each other via thread fields checked under playbackThreadLock.
 */
package com.zalrator.vocodelibrary.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavReader;
import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.consumers.AudioTrackConsumer;
import com.zalrator.vocodelibrary.audio.consumers.DataOutputConsumer;
import com.zalrator.vocodelibrary.audio.consumers.IBufferConsumer;
import com.zalrator.vocodelibrary.audio.loaders.ByteArrayStreamLoader;
import com.zalrator.vocodelibrary.audio.loaders.ContextStreamLoader;
import com.zalrator.vocodelibrary.audio.loaders.StreamLoader;
import com.zalrator.vocodelibrary.audio.providers.IBufferProvider;
import com.zalrator.vocodelibrary.audio.providers.MemoryBufferProvider;
import com.zalrator.vocodelibrary.audio.providers.RecordBufferProvider;
import com.zalrator.vocodelibrary.audio.providers.WavFileBufferProvider;
import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.ErrorTrackingThread;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.QualityControl;
import com.zalrator.vocodelibrary.utilities.Toaster;
import com.zalrator.vocodelibrary.utilities.Utils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.File;
import java.io.IOException;

public class VocodeService extends Service {

    static public final String TAG = "VocodeService";

    /**
     * Upper bound on recording length. RecordThread sizes recordBuffer from it and falls back in
     * 5-second steps down to 15 seconds if allocation fails.
     */
    static public final int MAX_RECORD_SECONDS = 30;

    /**
     * Shared settings and error store. Sample rates, window length, overlap, band count and speed
     * factor are read from here when threads are built and, for the speed factor, on every window.
     */
    AppState state = AppState.getInstance();

// carrier
    IBufferProvider carrier = null;
    /**
     * Carrier waiting to be swapped in. setCarrier sets it together with replaceCarrier from a
     * loader thread, and the playback loop reads it without locking.
     */
    IBufferProvider nextCarrier = null;
    boolean replaceCarrier = false;		//replace the carrier at the start of the next loop with the next one loaded in.

    //True once something has been recorded.
    boolean hasRecordedOnce = false;
    //True if the record is "reversed".
    boolean isReversed = false;
    //True if this is what the user wants.
    boolean isReverseWanted = false;
    //Store off pre calculated max volume of the recording.
    double recordedMax = 1.0d;

//record
    byte[] recordBuffer;
    /**
     * Number of bytes actually captured into recordBuffer by the last recording. It can be less
     * than the buffer length when recording is stopped early.
     */
    int recordedLength;

    /**
     * Current microphone source. It is replaced on each recording start and torn down when the
     * record thread ends or the service is destroyed.
     */
    RecordBufferProvider recorder;
    RecordThread recordThread;

    /**
     * Live worker threads, or null when none runs. Each thread nulls its own field in onDestroy,
     * and startSaveThread and startPlaybackThread check these fields to keep playback and saving
     * apart.
     */
    VocodeThread playbackThread;
    SaveThread saveThread;

    /**
     * Client handler for toasts, progress and finish messages. Every sender checks it for null, so
     * work still proceeds with nobody listening.
     */
    Handler handler;

    //Track errors when we detect an error before we have an error handler.
    Throwable lastError;
    /**
     * Error captured by handleError while no handler was set, replayed by setErrorHandler.
     */
    String lastErrorString;

    /**
     * recordThreadLock guards creating and starting the record thread. playbackThreadLock
     * serializes starting playback and saving so their busy checks and field assignments cannot
     * interleave.
     */
    final Object recordThreadLock = new Object();
    final Object playbackThreadLock = new Object();

//record statics
    boolean recordingIs16Bit = true;

    //Analytics
    Tracker gaTracker;

    /**
     * Name of the carrier asset last requested by loadCarrier, even if that load failed. It is
     * used for the save file name and the analytics event.
     */
    String carrierFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder, and every binder acts on the same service fields.
        return new VocodeBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The analytics tracker is fetched once here. startPlaying skips tracking if it is null.
        gaTracker = GoogleAnalytics.getInstance(this).getTracker(getResources().getString(R.string.ga_trackingId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the recorder is released here; running playback or save threads are not stopped by
        // this method.
        try {
            if (recorder != null) {
                recorder.onDestroy();
            }
        } catch (Throwable t) {
            handleError(t, "Error on destroy");
        }

    }

    /**
     * Posts MSG_TOAST with the string resource in arg1 and the duration in arg2 so the UI side
     * shows it. The message is silently dropped when no handler is set.
     */
    public void toastOnUiThread(int string, int duration) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(RecordAndVocodeFragment.MSG_TOAST,
                    string, duration));
        }
    }

    /**
     * Routes an error to the client. With a handler, it stores the error in AppState and signals
     * MSG_HANDLE_ERROR. Without one, it keeps only the latest error so setErrorHandler can report
     * it later, overwriting any earlier unreported one.
     */
    private void handleError(Throwable t, String state) {
        if (handler != null) {
            this.state.setError(t, state);
            handler.sendEmptyMessage(RecordAndVocodeFragment.MSG_HANDLE_ERROR);
        } else {
            lastError = t;
            lastErrorString = state;
        }
    }

    /**
     * These three helpers toast a fixed message only when a client handler exists.
     */
    private void errorNotRecorded() {
        if (handler != null) {
            Toaster.toast(this, handler, R.string.record_required, 1);
        }
    }

    private void errorNotInitialized() {
        if (handler != null) {
            Toaster.toast(this, handler, R.string.not_initialized, 1);
        }
    }

    private void errorVolumeMuted() {
        if (handler != null) {
            Toaster.toast(this, handler, R.string.volume_muted, 1);
        }
    }

    /**
     * Stops and joins any previous record thread first, so at most one thread writes recordBuffer.
     * A failure while constructing the thread is reported, and nothing is started.
     */
    private void startRecordThread() {
        stopRecordThread();
        synchronized (recordThreadLock) {

            try {
                recordThread = new RecordThread();
            } catch (Throwable t) {
                handleError(t, "Crash while starting recording");
                return;
            }

            recordThread.start();
        }
    }

    /**
     * Reads the field once into a local because the thread clears recordThread itself when it
     * ends. kill only lowers the loop flag, and join waits for the current read to finish. An
     * interrupt while waiting is ignored, and the method returns without waiting further.
     */
    private void stopRecordThread() {
        RecordThread thread = recordThread;
        if (thread != null) {
            thread.kill();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops any current playback first, then refuses to start while a save is running, toasting
     * instead. Any failure while building VocodeThread, including consumer setup and provider
     * loading errors, is caught here and reported through handleError.
     */
    private void startPlaybackThread() throws IOException, IBufferConsumer.InitializationException {
        stopPlaybackThread();
        synchronized (playbackThreadLock) {

            if (saveThread != null) {
                if (Log.isV) {
                    Log.v(TAG, "Ignore request already saving.");
                }
                toastOnUiThread(R.string.cannot_play_while_saving, 1);
            } else {
                try {
                    playbackThread = new VocodeThread();
                } catch (Throwable t) {
                    handleError(t, "Crash while starting playing");
                    return;
                }
                playbackThread.start();
            }
        }
    }

    /**
     * Same kill-then-join as stopRecordThread. After it returns, the playback loop has exited
     * unless the join was interrupted.
     */
    private void stopPlaybackThread() {
        VocodeThread thread = playbackThread;
        if (thread != null) {
            thread.kill();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Starts a save only when neither playback nor another save is active, checked under
     * playbackThreadLock. It returns the full path of the file being written, or null when
     * refused. The path is computed before the thread runs, so the caller gets it at once while
     * writing continues in the background.
     */
    private String startSaveThread() {
        String result = null;
        synchronized (playbackThreadLock) {
            if (playbackThread != null) {
                if (Log.isV) {
                    Log.v(TAG, "Ignore request already playing.");
                }
                toastOnUiThread(R.string.cannot_save_while_playing, 1);
            } else if (saveThread != null) {
                if (Log.isV) {
                    Log.v(TAG, "Ignore request already saving.");
                }
                toastOnUiThread(R.string.cannot_save_already_saving, 1);
            } else {
                String path = getSavePath(this);
                String name = getSaveName(carrierFile);
                // The speed factor captured here only feeds the progress estimate; the vocoding
                // loop reads the current factor from state on every window.
                saveThread = new SaveThread(handler, path, name, state.getSpeedFactor());
                saveThread.start();
                result = path + File.separator + name;
            }
            return result;
        }
    }

    /**
     * Renders the vocoded output offline. It builds a VocodeThread around a DataOutputConsumer,
     * hands both to WavReader.saveToFile, then posts MSG_SAVING_FINISHED with the written file. IO
     * and consumer failures are stored in AppState and end the run with false.
     */
    public class SaveThread extends ErrorTrackingThread {

        final double speedFactor;
        final String saveName;
        final String savePath;

        public SaveThread(Handler handler, String savePath, String saveName, double speedFactor) {
            super(handler);
            this.speedFactor = speedFactor;
            this.saveName = saveName;
            this.savePath = savePath;
        }

        @Override
        public boolean innerRun() {
            if (Log.isV) {
                Log.v(TAG, "SaveThread start.");
            }
            if (Log.isV) {
                Utils.logHeap(TAG, "Memory before save: ");
            }

            try {
                IBufferProvider modulator = getModulator();
                long bytes = modulator.getLength();

                // Worked example for the estimate below: with bytes = 88244, speedFactor 1.0 and
                // both rates at 44100, (88244 / 2 - 22) = 44100 destination samples; at
                // speedFactor 2.0 it halves to 22050. Note that (bytes / 2 - 22) equals (bytes -
                // 44) / 2.
                int sourceSampleRate = state.getPlaySampleRate();
                int destinationSampleRate = state.getRecordSampleRate();

                //Worst case, just calculate the number of destinationSamples = (bytes / 2 - 22) / speed-up * sourceSampleRate / destinationSampleRate)
                //  This is basically how many destination samples we are going to produce.
                int numDestinationSamples = (int) (((bytes / 2 - 22) / speedFactor) *
                        sourceSampleRate / destinationSampleRate);

                DataOutputConsumer consumer = new DataOutputConsumer();
                // The consumer reports progress to the client handler, measured against the
                // estimated sample count.
                consumer.setProgressHandler(VocodeService.this.handler, numDestinationSamples);

                // Reuses the playback pipeline with the file consumer injected, so the saved audio
                // goes through the same normalise, vocode, overlap and speed-scaling steps as live
                // playback.
                VocodeThread thread = new VocodeThread(consumer);
                WavReader.saveToFile(thread, consumer, savePath, saveName, sourceSampleRate, numDestinationSamples);
            } catch (IOException e) {
                state.setError(e, "Save io exception.");
                return false;
            } catch (IBufferConsumer.InitializationException e) {
                state.setError(e, "Save buffer init exception.");
                return false;
            }

            if (VocodeService.this.handler != null) {
                try {
                    VocodeService.this.handler.sendMessage(
                            VocodeService.this.handler.obtainMessage(
                                    RecordAndVocodeFragment.MSG_SAVING_FINISHED,
                                    WavReader.getFile(savePath, saveName)));
                } catch (IOException e) {
                    throw new RuntimeException("Confusion response #1");
                }
            }
            if (Log.isS) {
                Utils.logHeap(TAG, "Memory after save: ");
            }
            return true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clearing the field lets startPlaybackThread and startSaveThread accept new requests.
            saveThread = null;
        }
    }

    /**
     * Chooses the audio to vocode. If a recording exists, it wraps recordBuffer as an in-memory
     * provider whose sample count is recorded bytes divided by 2 for 16-bit or 1 for 8-bit; for
     * example, 96000 bytes of 16-bit audio give 48000 samples. Otherwise it uses a bundled
     * single-channel WAV asset. Reversal happens in place in recordBuffer, so the provider sees
     * the current direction. Either provider is prepared and resumed before it is returned.
     */
    private IBufferProvider getModulator() throws IOException {
        IBufferProvider result;
        if (hasRecordedOnce) {
            int numBytesPerSample = recordingIs16Bit ? 2 : 1;
            StreamLoader streamLoader = new ByteArrayStreamLoader(
                    recordBuffer, recordedLength);

            MemoryBufferProvider m = new MemoryBufferProvider(
                    streamLoader, state.getRecordSampleRate(),
                    // should be pre-checked for overflow
                    (int) streamLoader.length() / numBytesPerSample);

            result = m.prepare();
        } else {
            ContextStreamLoader streamLoader = new ContextStreamLoader(this, "test_modulator_single_channel.wav");

            WavFileBufferProvider m = new WavFileBufferProvider(streamLoader);

            result = m.prepare();
        }
        result.onResume();
        return result;
    }

    /**
     * Applies a pending carrier swap and prepares the carrier. A null carrier means playback
     * passes the modulator through without vocoding. replaceCarrier stays set here, so the
     * playback loop repeats the swap and clears the flag on its first window.
     */
    private IBufferProvider getCarrier() throws IOException {
        if (replaceCarrier) {
            carrier = nextCarrier;
        }
        if (carrier != null) {
            ((WavFileBufferProvider) carrier).prepare();
        }
        return carrier;
    }

    /**
     * Streams the modulator through the vocoder window by window until it runs out or kill is
     * called. Each window is normalised, vocoded against the carrier when there is one, inverse
     * transformed, overlap-added, clamped to shorts, resampled by the speed factor and written to
     * the consumer.
     */
    public class VocodeThread extends ErrorTrackingThread {

        /**
         * Loop flag read by innerRun. It is volatile so that kill from another thread is seen.
         */
        volatile boolean isAlive = true;
        final boolean normalize = true;
        int frames = 0;
        int itr = 0;

        IBufferProvider modulator = null;
        IBufferConsumer consumer = null;
        //Two large sample buffers, one for each window.
        final ShortSoundBuffer output[] = new ShortSoundBuffer[Constants.NUM_BUFFERS];
        final DoubleSoundBuffer outputTmpBuffer;
        final float vocodePercent = 1.0f;
        QualityControl qc = new QualityControl("VocodeThread");

        //Plays through an AudioTrack.
        public VocodeThread() throws IOException, IBufferConsumer.InitializationException {
            // Live playback at the record sample rate through an AudioTrack.
            this(new AudioTrackConsumer(state.getRecordSampleRate()));
        }

        //Consumer injection.
        public VocodeThread(IBufferConsumer consumer) throws IOException, IBufferConsumer.InitializationException {
            super(VocodeService.this.handler);
            this.consumer = consumer;
            // The consumer is started before the buffers and providers are built, so it is already
            // playing when the first window is written.
            this.consumer.play();

            outputTmpBuffer = new DoubleSoundBuffer(state.getWindowLength(), state.getPlaySampleRate());

            windowLength = state.getWindowLength();
            windowOverlap = state.getOverlapPercent();
            bandCount = state.getBandCountFromWindow();

            // Each output block holds the non-overlapping part of a window: windowLength 1024 with
            // overlap 0.5 gives 512 shorts.
            int nonScaledOutputSize = (int) (windowLength * (1.0f - windowOverlap));
            for (int i = 0; i < output.length; i++) {
                output[i] = new ShortSoundBuffer(nonScaledOutputSize, state.getPlaySampleRate());
            }

            scaledOutputBuffer = new short[windowLength];
            fft = new DoubleFFT_1D(windowLength);

            this.modulator = getModulator();

            // Writes the service-wide carrier field, so a save and a later playback share the same
            // carrier instance.
            carrier = getCarrier();
        }

        final int windowLength;
        final float windowOverlap;
        final int bandCount;
        final short[] scaledOutputBuffer;

        DoubleFFT_1D fft;

        /**
         * Handles one window. When the modulator is exhausted it sets isAlive false, which ends
         * the innerRun loop.
         */
        private void innerLoop() throws IOException {

            //Swap out carrier for next one if needed.
            if (replaceCarrier) {
                carrier = nextCarrier;
                replaceCarrier = false;
            }

            // idx and nxt cycle through the output buffers by iteration count; with two buffers
            // they alternate 0,1 then 1,0.
            int idx = itr % output.length;
            int nxt = (itr + 1) % output.length;

            //way to avoid synchronization on each buffer read/write.
            //  only problem is if loadCarrier is called while playing,
            //  we might not get a reference to both the nextCarrier
            //  and the replaceCarrier before we're done.  But that's an
            //  edge case and I can live with that.
            final IBufferProvider carrier = VocodeService.this.carrier;

            final IBufferProvider modulator = this.modulator;

            if (!modulator.hasNextBuffer()) {
                isAlive = false;
                return;
            }

            DoubleSoundBuffer modSoundBuffer = modulator.getNextBuffer(outputTmpBuffer.getBuffer(), 0d);
            if (modSoundBuffer != null) {
                // numRead, not windowLength, decides how many samples are written, so a short
                // final window produces shorter output.
                int numRead = modulator.getLastNumberRead();
                DoubleSoundBuffer outputSoundBuffer = modSoundBuffer;

                if (normalize) {
                    // recordedMax is passed for every window, so all windows are normalised
                    // against one value computed when recording finished, or 1.0 before any
                    // recording.
                    modSoundBuffer.normalize(recordedMax);
                }

                // Providers that report themselves as already vocoded skip the carrier, inverse
                // transform and overlap steps and go straight to clamping.
                if (!modulator.isVocoded()) {
                    if (carrier != null) {
                        // The carrier must deliver at least half a window. Reads are summed over
                        // up to 10 attempts, and the carrier is rewound whenever it runs dry so it
                        // loops. Example: windowLength 1024 needs 512, so reads of 300 and 300
                        // stop after two tries. Only the last buffer fetched is used for vocoding.
                        DoubleSoundBuffer carrierSoundBuffer = carrier.getNextBuffer(null, 1d);
                        int carrierRead = 0;
                        int tries = 0;
                        do {
                            carrierRead += carrier.getLastNumberRead();
                            tries++;

                            if (carrierRead < (windowLength / 2)) {
                                if (!carrier.hasNextBuffer()) {
                                    try {
                                        carrier.resetBufferIndex(false);
                                    } catch (Exception e) {
                                        Utils.logException(e);
                                    }
                                }

                                carrierSoundBuffer = carrier.getNextBuffer(null, 1d);
                            }

                        } while (carrierRead < (windowLength / 2) && tries < 10);

                        if (carrierSoundBuffer != null) {
                            // The vocoded result is written into outputSoundBuffer, which is the
                            // same object as modSoundBuffer.
                            modSoundBuffer.vocode(outputSoundBuffer, carrierSoundBuffer, bandCount, true);
                        }
                    }

                    //Inverse FFT
                    fft.realInverse(outputSoundBuffer.getBuffer(), true);

                    //Overlap and add
                    if (carrier != null) {
                        // Add the last buffer back in.
                        double[] ddA = outputSoundBuffer.getBuffer();
                        // With vocodePercent fixed at 1.0, each sample becomes the plain sum of
                        // the two arrays. This step runs only when a carrier is present.
                        double[] ddB = outputTmpBuffer.getBuffer();
                        for (int i = 0; i < ddA.length; i++) {
                            ddA[i] = (ddA[i] * (vocodePercent) + ddB[i]);
                        }
                    }
                }

                //clamp and cast to short
                outputSoundBuffer.clamp();
                // The offset is 0 for the first window and windowOverlap * windowLength
                // afterwards, for example 0.5 * 1024 = 512.
                outputSoundBuffer.copyToShorts(output[idx], output[nxt], itr == 0 ? 0 : (int) (windowOverlap * windowLength));

                int writeLength = numRead;

                short[] outBuf = output[idx].getBuffer();

                // max keeps the source index within the samples actually read.
                final int max = writeLength - 1;

                //Apply speedup factor by scaling the output samples.
                //  Each output sample takes the nearest sample from the original range [0,writeLength].
                {
                    double cnt = 0.0d;
                    final float currentSpeedFactor = state.getSpeedFactor();

                    // Nearest-sample resampling. Example: numRead 1024 at speed 2.0 gives
                    // writeLength (512 + 0.5) truncated to 512, taking source samples 0, 2, 4 ...
                    // 1022. At speed 1.0, every sample is copied once. The factor is re-read for
                    // each window, so speed changes take effect during playback.
                    writeLength = (int) ((writeLength / currentSpeedFactor) + 0.5d);
                    for (int i = 0; i < writeLength; i++) {
                        int ndx = (int) (0.5d + cnt);
                        scaledOutputBuffer[i] = outBuf[Math.min(max, ndx)];
                        cnt += currentSpeedFactor;
                    }
                }
                try {
                    // A write failure becomes an unchecked exception, which passes through
                    // innerRun's IOException handler.
                    consumer.write(scaledOutputBuffer, 0, writeLength);
                    frames += writeLength;
                    qc.tick(writeLength);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to write to audio track.");
                }

                // Rewinds an exhausted carrier after each window so it keeps looping under a
                // longer modulator.
                if (carrier != null && !VocodeService.this.carrier.hasNextBuffer()) {
                    try {
                        carrier.resetBufferIndex(false);
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }

                // itr only advances when a window was produced, so a null buffer reuses the same
                // output slot next time.
                itr++;
            }
        }

        /**
         * Only lowers the flag, so the current window finishes before the loop exits.
         */
        public void kill() {
            isAlive = false;
        }

        private void fpsCheck(long timeTaken) {
        }

        /**
         * Runs innerLoop until stopped, then pauses and destroys the modulator and stops and
         * releases the consumer. On IOException it stores the error, frees the modulator and
         * consumer, and returns false without a finish message.
         */
        @Override
        public boolean innerRun() {
            if (Log.isV) {
                Log.d(TAG, "Playback started.");
            }
            if (Log.isV) {
                Log.v(TAG, "Playing band count: " + bandCount);
            }
            if (Log.isV) {
                Log.v(TAG, "Window length: " + windowLength);
            }
            if (Log.isV) {
                Log.v(TAG, "Play sample rate: " + state.getPlaySampleRate());
            }
            if (Log.isS) {
                Utils.logHeap(TAG, "Memory before playback: ");
            }
            long start = SystemClock.uptimeMillis();

            try {
                qc.start(state.getPlaySampleRate());

                while (isAlive) {
                    innerLoop();
                }

                qc.stop();

            } catch (IOException e) {
                state.setError(e, "IOException while playing...");
                isAlive = false;
                modulator.onDestroy();
                consumer.release();
                return false;
            }

            if (Log.isS) {
                Utils.logHeap(TAG, "Memory after playback: ");
            }

            //Cleanup buffer Provider
            modulator.onPause();
            modulator.onDestroy();

            consumer.stop();
            consumer.release();

            long dt = SystemClock.uptimeMillis() - start;
            if (Log.isD) {
                Log.d(TAG, "Playback finished: " + dt);
            }
            fpsCheck(dt);
            if (VocodeService.this.handler != null) {
                // MSG_PLAYBACK_FINISHED is sent whether playback was killed or reached the end of
                // the modulator.
                VocodeService.this.handler.sendEmptyMessage(
                        RecordAndVocodeFragment.MSG_PLAYBACK_FINISHED);
            }
            return true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Lets the next startPlaybackThread or startSaveThread proceed.
            playbackThread = null;
        }
    }

    /**
     * Captures microphone bytes into recordBuffer until the buffer is full or kill is called. It
     * then records the length, format and peak, applies any wanted reversal and posts
     * MSG_RECORD_FINISHED.
     */
    public class RecordThread extends ErrorTrackingThread {

        volatile boolean isAlive = true;
        QualityControl qc = new QualityControl("RecordThread");

        DoubleSoundBuffer outputTmpBuffer;

        public RecordThread() {
            super(VocodeService.this.handler);
        }

        /**
         * Replaces any old recorder with a fresh one and starts it, returning false after
         * reporting if that fails. recordBuffer is allocated only when still null, so later
         * recordings reuse it and its size is fixed by the first sample rate seen.
         */
        private boolean init() {
            try {
                if (recorder != null) {
                    recorder.onDestroy();
                    recorder = null;
                }

                recorder = new RecordBufferProvider();
                recorder.startRecording();
            } catch (Throwable t) {
                VocodeService.this.handleError(t, "Error on start recording.");
                return false;
            }

            int sampleRate = recorder.getSampleRate();

            outputTmpBuffer = new DoubleSoundBuffer(state.getWindowLength(), sampleRate);

            if (recordBuffer == null) {
                int minBufferSize = recorder.getMinBufferSize();
                int mult = recorder.is16Bit() ? 2 : 1;

                Error exception = null;

                for (int mx = MAX_RECORD_SECONDS; recordBuffer == null && mx >= 15; mx -= 5) {
                    // Rounds the wanted byte count up to a whole multiple of minBufferSize.
                    // Example: 30 s at 8000 Hz 16-bit with minBufferSize 4096 gives 480000 / 4096
                    // = 117, plus one is 118, times 4096 = 483328 bytes. On OutOfMemoryError the
                    // loop retries with 25, 20 and 15 seconds.
                    int size = (mx * sampleRate * mult) / minBufferSize;
                    size++;
                    size *= minBufferSize;

                    try {
                        recordBuffer = new byte[size];
                    } catch (OutOfMemoryError e) {
                        exception = e;
                        System.gc();
                    }
                }

                // If even 15 seconds could not be allocated, the last OutOfMemoryError is rethrown
                // from the thread.
                if (recordBuffer == null && exception != null) {
                    throw exception;
                }
            }
            return true;
        }

        @Override
        public boolean innerRun() {
            if (Log.isS) {
                Utils.logHeap(TAG, "Memory before record: ");
            }

            if (!init()) {
                return false;
            }

            long start = System.currentTimeMillis();
            if (Log.isV) {
                Log.v(TAG, "Recording started.");
            }
            int idx = 0;
            qc.start(recorder.getSampleRate());

            // readIntoBuffer receives the running offset, so successive reads append. qc counts
            // samples, so bytes are halved for 16-bit audio.
            while (isAlive && idx < recordBuffer.length) {
                int res = recorder.readIntoBuffer(recordBuffer, idx);
                idx += res;
                qc.tick(res / (recorder.is16Bit() ? 2 : 1));
            }

            qc.stop();

            // hasRecordedOnce only ever turns true here and is never cleared.
            if (idx > 0) {
                hasRecordedOnce = true;
            }

            recordedLength = idx;
            recordingIs16Bit = recorder.is16Bit();
            // Freshly read bytes are in forward order, so isReversed is reset before
            // reverseRecordBufferIfNeeded applies the current wish. The peak is taken first and is
            // the same in either order.
            isReversed = false;
            recordedMax = Utils.max(recordBuffer, recordedLength, recordingIs16Bit);

            if (Log.isV) {
                Log.v(TAG, "Max calculated: " + recordedMax +
                        "  is16: " + recordingIs16Bit);
            }

            reverseRecordBufferIfNeeded();

            long dt = System.currentTimeMillis() - start;
            if (Log.isV) {
                Log.v(TAG, "Recording finished: " + idx + "  time=" + dt);
            }
            if (VocodeService.this.handler != null) {
                // arg1 is 1 when recording stopped because the buffer filled, meaning the length
                // limit was reached.
                boolean recLimit = recordBuffer.length == recordedLength;
                VocodeService.this.handler.sendMessage(
                        VocodeService.this.handler.obtainMessage(
                                RecordAndVocodeFragment.MSG_RECORD_FINISHED, recLimit ? 1 : 0, 0));
            }
            if (Log.isS) {
                Utils.logHeap(TAG, "Memory after playback: ");
            }
            return true;
        }

        @Override
        public void onDestroy() {
            // Stops and frees the recorder, then clears recordThread so stopRecording ignores
            // later calls.
            super.onDestroy();
            if (recorder != null) {
                recorder.stopRecording();
                recorder.onDestroy();
                recorder = null;
            }
            recordThread = null;
        }

        public void kill() {
            isAlive = false;
        }
    }

    /**
     * Returns the absolute path of a folder, named by a string resource, under external storage.
     */
    public static String getSavePath(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.save_dir));
        return file.getAbsolutePath();
    }

    /**
     * Derives the file name from the carrier. A null, empty or bare ".wav" name becomes "None";
     * otherwise every ".wav" is removed. A stamp of month, day, hour, minute and second follows,
     * so carrier "robot.wav" gives "robot_" plus that stamp plus ".wav".
     */
    String getSaveName(String carrierTitle) {
        if (carrierTitle == null || "".equals(carrierTitle) || carrierTitle.equals(".wav")) {
            carrierTitle = "None";
        } else {
            carrierTitle = carrierTitle.replace(".wav", "");
        }
        final Time time = new Time();
        time.setToNow();
        return carrierTitle
                + "_"
                + time.format("%m%d_%H%M%S") + ".wav";
    }

    /**
     * Reverse the record buffer.
     */
    public void reverseRecordBufferIfNeeded() {
        // Only reverses when the wanted direction differs from the current one, whether or not a
        // recorder is still open. An empty recording is left alone.
        if (recordBuffer != null &&
                recordedLength != 0 &&
                (isReverseWanted != isReversed)) {
            // Toggling the flag makes the operation its own undo: a later call with the opposite
            // wish reverses the bytes back.
            isReversed = !isReversed;
            if (Log.isV) {
                Log.v(TAG, "Reversing recording");
            }
            long bef = System.currentTimeMillis();
            {
                //Reverse bytes.
                int len = Math.min(recordedLength, recordBuffer.length);
                // Reversing all bytes also swaps the two bytes inside each 16-bit sample, so the
                // second loop restores them. Example: a0 a1 b0 b1 becomes b1 b0 a1 a0, then b0 b1
                // a0 a1, which is the samples in reverse order. For 8-bit audio, the first loop
                // alone is enough.
                for (int i = 0, j = len - 1; j > i; i++, j--) {
                    byte b = recordBuffer[j];
                    recordBuffer[j] = recordBuffer[i];
                    recordBuffer[i] = b;
                }

                if (recordingIs16Bit) {
                    //Swap out each byte, so byte[0] becomes byte[1] and vice versa.
                    for (int i = 0; i < len; i += 2) {
                        byte b = recordBuffer[i + 1];
                        recordBuffer[i + 1] = recordBuffer[i];
                        recordBuffer[i] = b;
                    }
                }
            }
            if (Log.isV) {
                Log.v(TAG, "Reversing recording took: " + (System.currentTimeMillis() - bef));
            }
        }
    }

    /**
     * Only stages the carrier. Playback picks it up at its next window, and getCarrier at the next
     * thread start, both through replaceCarrier.
     */
    private void setCarrier(IBufferProvider carrier) {
        nextCarrier = carrier;
        replaceCarrier = true;
    }

    /**
     * Client-facing API. Long work is handed to worker threads, and results come back through the
     * handler.
     */
    public class VocodeBinder extends android.os.Binder {

        /**
         * Always reports true, because creation failures are delivered through handleError
         * instead.
         */
        public boolean startRecording() {
            startRecordThread();
            return true;
        }

        public void stopRecording() {
            // A stop request before any record thread exists does nothing.
            if (recordThread != null) {
                stopRecordThread();
            }
        }

        /**
         * Requires a recording. A muted music stream only produces a toast, and playback still
         * starts. Returns true whenever startPlaybackThread returned normally, including when it
         * refused because a save is running.
         */
        public boolean startPlaying() {
            boolean r = false;

            if (!hasRecordedOnce) {
                errorNotRecorded();
            } else {

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if (Log.isV) {
                    Log.v(TAG, "Volume level: " + volume + " out of " + maxVol);
                }
                if (volume == 0) {
                    errorVolumeMuted();
                }

                if (gaTracker != null) {
                    Utils.trackEvent(gaTracker, "playing", "carrier", carrierFile, 0L);
                }

                try {
                    startPlaybackThread();
                    r = true;
                } catch (IOException e) {
                    handleError(e, "IOException during playback.");
                } catch (IBufferConsumer.InitializationException e) {
                    handleError(e, "Problem creating AudioTrack.");
                }

            }
            return r;
        }

        public void stopPlaying() {
            stopPlaybackThread();
        }

        /**
         * Returns the path being written, or null when there is no recording, external storage is
         * not writable, space is short, or playback or a save is already running. The space check
         * compares recordedLength plus 44 header bytes with the free space.
         */
        public String saveWave() {
            String result = null;
            if (!hasRecordedOnce) {
                if (Log.isE) {
                    Log.e(TAG, "No recording to save.");
                }
                errorNotRecorded();
                result = null;
            } else if (!Utils.isExternalWritable(VocodeService.this, true)) {
                if (Log.isE) {
                    Log.e(TAG, "External not writable.");
                }
                result = null;
            } else {
                if (hasRecordedOnce) {
                    //44 is the size of the WAVE header
                    int maxWaveSize = recordedLength + 44;
                    if (maxWaveSize >= Utils.getBytesAvailableOnSdCard()) {
                        if (Log.isE) {
                            Log.e(TAG, "Out of space.");
                        }
                        toastOnUiThread(R.string.not_enough_space, 1);
                        result = null;
                        return result;
                    }
                }
                result = startSaveThread();
            }
            return result;
        }

        public void loadCarrier(String carrier) {
            // Loading runs on a background thread, and the result reaches playback through
            // setCarrier.
            new LoadCarrierThread(handler, carrier).start();
        }

        /**
         * Records the wish first, then reverses on a background thread. Because
         * reverseRecordBufferIfNeeded compares the wish with the current state, repeated calls
         * with the same value do nothing.
         */
        public void setReversePlayback(boolean playingReversed) {
            VocodeService.this.isReverseWanted = playingReversed;
            (new ReverseThread(VocodeService.this.handler)).start();
        }

        /**
         * Installing the handler replays an error that occurred while none was set, then clears it
         * so it is reported only once.
         */
        public void setErrorHandler(Handler handler) {
            VocodeService.this.handler = handler;
            if (lastError != null) {
                handleError(lastError, lastErrorString);
                lastError = null;
                lastErrorString = null;
            }
        }
    }

    /**
     * Runs reverseRecordBufferIfNeeded off the caller's thread.
     */
    public class ReverseThread extends ErrorTrackingThread {

        public ReverseThread(Handler handler) {
            super(handler);
        }

        @Override
        public boolean innerRun() {
            reverseRecordBufferIfNeeded();
            return true;
        }
    }

    /**
     * Loads a carrier WAV asset by name and stages it with setCarrier. A null, empty or ".wav"
     * name stages a null carrier, which turns vocoding off for the following windows.
     */
    public class LoadCarrierThread extends ErrorTrackingThread {

        final String carrier;

        public LoadCarrierThread(Handler handler, String carrier) {
            super(handler);
            this.carrier = carrier;
        }

        @Override
        public boolean innerRun() {
            //Load the new carrier
            if (Log.isS) {
                Utils.logHeap(TAG, "Memory before load carrier: ");
            }
            IBufferProvider c = null;

            //Load the carrier if we selected one; on a load failure
            //  the old one is kept intact.
            VocodeService.this.carrierFile = carrier;

            if (VocodeService.this.carrierFile != null &&
                    !VocodeService.this.carrierFile.equals(".wav") &&
                    !VocodeService.this.carrierFile.equals("")) {
                ContextStreamLoader sl = new ContextStreamLoader(VocodeService.this, VocodeService.this.carrierFile);
                try {
                    c = new WavFileBufferProvider(sl).prepare();
                } catch (IOException e) {
                    state.setError(e, "IOException while loading carrier...");
                    return false;
                }
            }

            VocodeService.this.setCarrier(c);

            if (Log.isS) {
                Utils.logHeap(TAG, "Memory after load carrier: ");
            }

            return true;
        }
    }
}
