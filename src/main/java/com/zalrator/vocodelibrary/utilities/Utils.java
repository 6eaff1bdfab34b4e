/*
 * Static helpers used across the library: peak levels of raw PCM buffers, analytics and
 * Crashlytics reporting, external-storage checks and free space, toasts from any thread,
 * sample-rate candidates and heap logging. Each peak function first calls a start finder, which
 * skips samples until a fixed number of sign changes have passed. It then scans the rest of the
 * buffer for the largest magnitude. isExternalWritable reports failure through toastOnUiThread,
 * which chooses how to reach the UI thread from the Context's type. The class holds no state apart
 * from its one constant.
 */
package com.zalrator.vocodelibrary.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.DecimalFormat;
import java.util.Arrays;

public class Utils {
    /**
     * Number of sign changes that findGoodStart16 and findGoodStart8 pass over before max16 and
     * max8 begin scanning.
     */
    private final static int NUM_ZERO_CROSSINGS = 20;

    /**
     * The returned index counts samples in both cases: two-byte pairs for 16-bit data and single
     * bytes for 8-bit data.
     */
    private static int findGoodStart(byte[] audioData, int len, boolean is16Bits) {
        return is16Bits ? findGoodStart16(audioData, len) : findGoodStart8(audioData,
                len);
    }

    /**
     * Returns the peak magnitude as a fraction of full scale, normally 0.0 to 1.0; len is a byte
     * count in both cases.
     */
    public static double max(byte[] audioData, int len, boolean is16Bits) {
        return is16Bits ? max16(audioData, len) : max8(audioData, len);
    }

    private static int findGoodStart16(byte[] audioData, int len) {
        int crossings = NUM_ZERO_CROSSINGS;
        int oldSign = 0;
        int idx = 0;
        // The sign starts at 0, so a nonzero first sample already counts as a change, and moving
        // into or out of an exact zero counts too. For example, samples 5, -3, 0, 2 give four
        // changes. If the buffer ends first, idx stops at len / 2.
        for (; idx < len / 2 && crossings > 0; ++idx) {
            // Low byte first, then high byte; masking with 0xFF stops sign extension, and the cast
            // back to short restores the sample's sign.
            short val = (short) (((audioData[idx * 2 + 1] & 0xFF) << 8) | (audioData[idx * 2] & 0xFF));
            int sign = Integer.signum(val);
            if (sign != oldSign) {
                --crossings;
            }
            oldSign = sign;
        }
        // Index of the sample just after the change that used up the count.
        return idx;
    }

    /**
     * The largest absolute sample after the start is divided by 32767. When no samples remain
     * after the start, max stays at Short.MIN_VALUE and the result is about -1.00003.
     */
    public static double max16(byte[] audioData, int len) {
        int start = findGoodStart(audioData, len, true);
        int max = Short.MIN_VALUE;
        // Start scanning for the max
        for (int k = start; k < len / 2; ++k) {
            short val = (short) (((audioData[k * 2 + 1] & 0xFF) << 8) | (audioData[k * 2] & 0xFF));
            // Math.abs works on the value promoted to int, so -32768 becomes 32768 rather than
            // wrapping, and a full-scale negative peak gives slightly over 1.0.
            if (Math.abs(val) > max) {
                max = Math.abs(val);
            }
        }
        return max / (double) Short.MAX_VALUE;
    }

    private static int findGoodStart8(byte[] audioData, int len) {
        int crossings = NUM_ZERO_CROSSINGS;
        int oldSign = 0;
        int idx = 0;
        // Same sign-change count as findGoodStart16, but each byte is one signed sample.
        for (; idx < len && crossings > 0; ++idx) {
            byte val = audioData[idx];
            int sign = Integer.signum(val);
            if (sign != oldSign) {
                --crossings;
            }
            oldSign = sign;
        }
        return idx;
    }

    /**
     * Each byte is read as one signed sample; start is a byte index from findGoodStart8. The peak
     * is divided by 127, the 8-bit full scale.
     */
    public static double max8(byte[] audioData, int len) {
        int start = findGoodStart(audioData, len, false);
        // With nothing left to scan, max stays at -128 and the result is about -1.008.
        int max = Byte.MIN_VALUE;
        // Start scanning for the max
        for (int k = start; k < len; ++k) {
            if (Math.abs(audioData[k]) > max) {
                max = Math.abs(audioData[k]);
            }
        }
        return max / (double) Byte.MAX_VALUE;
    }

    public static void trackEvent(Tracker tracker, String category, String action, String label, Long value) {
        // A null tracker makes this a no-op, so callers can pass one that was never created.
        if (tracker != null) {
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    public static void trackException(Tracker tracker, String exceptionDetails) {
        if (tracker != null) {
            // Passing true reports the exception as fatal; a null tracker sends nothing.
            tracker.send(MapBuilder.createException(exceptionDetails, true).build());
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. Every other state returns false and, with toastFailure,
     * tries to toast why, which does nothing when c is null.
     */
    public static boolean isExternalWritable(Context c, boolean toastFailure) {
        final boolean mExternalStorageWriteable;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
            if (toastFailure) Utils.toastOnUiThread(c, R.string.external_read_only_cannot_save, Toast.LENGTH_LONG);
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
            if (toastFailure) Utils.toastOnUiThread(c, R.string.no_sd_card_cannot_save, Toast.LENGTH_LONG);
        }
        return mExternalStorageWriteable;
    }

    /**
     * Only two kinds of Context show a toast. An Activity posts it through runOnUiThread, and
     * VocodeService uses its own toastOnUiThread. Any other Context is ignored.
     */
    public static void toastOnUiThread(final Context c, final int id, final int length) {
        if (c == null) {
            return;
        }

        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(c, id, length).show();
                }
            });
        } else if (c instanceof VocodeService) {
            ((VocodeService)c).toastOnUiThread(id, length);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailableOnSdCard() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        // The long getters exist only from API 18. Before that, the int block size and block count
        // are widened to long before multiplying, so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

    public static void setString(String key, String value) {
        // Each Crashlytics wrapper echoes its input to the local log only while Log.isV is set,
        // and always forwards it to Crashlytics.
        if (Log.isV) Log.v("Crashlytics", "key=" + key + "  value=" + value);
        Crashlytics.setString(key, value);
    }

    public static void setInt(String key, int value) {
        if (Log.isV) Log.v("Crashlytics", "key=" + key + "  value=" + value);
        Crashlytics.setInt(key, value);
    }

    public static void logException(Throwable e) {
        // Logged at error level, though the same isV flag gates it.
        if (Log.isV) Log.e("Crashlytics", "Exception: ", e);
        Crashlytics.logException(e);
    }

    public static void log(String log) {
        if (Log.isV) Log.e("Crashlytics", "log: " + log);
        Crashlytics.log(log);
    }

    public static int[] getSampleRateGuesses(int preferred) {
        // Starting candidates; the returned array is always ascending.
        int sampleRates[] = new int[] {44100, 22050, 16000, 11025, 8000};

        // On the model "XT910", 44100 is removed. If 44100 was preferred, the remaining four rates
        // are returned without adding it back.
        boolean isRAZR = "XT910".equals(Build.MODEL);
        if (isRAZR) {
            sampleRates = Arrays.copyOfRange(sampleRates, 1, sampleRates.length);
            if (preferred == 44100) {
                Arrays.sort(sampleRates);
                return sampleRates;
            }
        }

        Arrays.sort(sampleRates);
        // binarySearch needs the sorted array. A negative index means preferred is missing, so it
        // is appended and the array sorted again. Example: preferred 48000 gives {8000, 11025,
        // 16000, 22050, 44100, 48000}; preferred 16000 leaves the five rates as they are.
        int index = Arrays.binarySearch(sampleRates, preferred);
        if (index < 0) {
            sampleRates = Arrays.copyOf(sampleRates, sampleRates.length+1);
            sampleRates[sampleRates.length-1] = preferred;
            Arrays.sort(sampleRates);
        }
        return sampleRates;
    }

    public static void logHeap(String tag, String preText) {
        if (Log.isS) {
            // Native heap figures use floating-point division, so they keep fractional megabytes.
            Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/1048576.0;
            Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
            Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            Log.d(tag, preText + "debug. =================================");
            Log.d(tag, preText + "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
            // These divisions are integer, so the Java heap figures are whole megabytes rounded
            // down and print as N.00.
            Log.d(tag, preText + "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)");
        }
    }

    public static long getInitialDrain() {
        // Bytes in use on the Java heap: the heap's current total size minus its free part.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }
}
