package com.zalrator.vocodelibrary.utilities;

import android.os.Handler;

import com.zalrator.vocodelibrary.fragments.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.persist.AppState;

/**
 * Abstract thread that stores errors.
 */
public abstract class ErrorTrackingThread extends Thread {

	/** The state */
	final AppState state = AppState.getInstance();

	/** A handler for bubbling back errors */
	final Handler handler;

	/**
	 * Create the thread with an acceptable handler.
	 * 
	 * @param handler
	 *            The handler for bubbling back errors.
	 */
	public ErrorTrackingThread(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Runs innerRun and then onDestroy, recording any errors and notifying the handler.
	 */
	@Override
	public void run() {
		try {
			// MSG_HANDLE_ERROR is sent both on a false return and on a throw. Only the throw
			// records anything in AppState.
			if (!innerRun() && handler != null) {
				handler.sendEmptyMessage(RecordAndVocodeFragment.MSG_HANDLE_ERROR);
			}
		} catch (Throwable t) {
			state.setError(t, t.getMessage());
			if (handler != null) {
				handler.sendEmptyMessage(RecordAndVocodeFragment.MSG_HANDLE_ERROR);
			}
		}

		// onDestroy runs even after innerRun failed or threw. Its own error replaces the recorded
		// one and sends a second message.
		try {
			onDestroy();
		} catch (Throwable t) {
			state.setError(t, t.getMessage());
			if (handler != null) {
				handler.sendEmptyMessage(RecordAndVocodeFragment.MSG_HANDLE_ERROR);
			}
		}
	}

	/** Null destroy method. */
	public void onDestroy() {
	}

	/**
	 * Sub classes should implement this to run something, return true on success, false on failure.
	 * 
	 * @return true on success, false on failure.
	 */
	public abstract boolean innerRun();
}
