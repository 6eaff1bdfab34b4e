/*
 * Callback for long work: progress out of max, then the finished file.
 */
package com.zalrator.vocodelibrary.utilities;

import java.io.File;

public interface OnProgressUpdate {

	void setProgress(int progress, int max);

	void onFinished(File file);

}
