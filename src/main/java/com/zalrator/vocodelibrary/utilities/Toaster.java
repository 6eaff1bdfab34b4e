package com.zalrator.vocodelibrary.utilities;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shows a toast on the handler's thread, so workers can toast through the UI handler.
 */
public class Toaster {

	public static void toast(final Context context, Handler handler, final int stringId, final int duration) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, stringId, duration).show();
			}
		});
	}
}
