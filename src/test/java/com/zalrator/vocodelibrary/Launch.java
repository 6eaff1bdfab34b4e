package com.zalrator.vocodelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.ErrorTrackingThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the system would, with VocodeService bound to whoever binds it. */
public class Launch {

	public static VocodeService service;

	public static RecordActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, VocodeService.class);
		service = Robolectric.buildService(VocodeService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VocodeService.class), service.onBind(intent));
		ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Waits for the service's worker threads to end, then delivers their messages. */
	public static void finishWorkers() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ErrorTrackingThread) {
				thread.join(20000);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
