/*
 * Adapts the platform Gallery's selection callbacks to the strip's own listener type, passing this
 * gallery as the parent. Gallery's getAdapter, typed SpinnerAdapter, satisfies the interface, so
 * listeners get a TimelineGalleryAdapterView instead of an AdapterView.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The carrier strip: a Gallery that hands its selection to a TimelineGalleryAdapterView listener.
 */
@SuppressWarnings("deprecation")
public class TimelineGallery extends Gallery implements TimelineGalleryAdapterView<SpinnerAdapter> {

	public TimelineGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This overloads the platform setter rather than overriding it; it wraps the listener in a
	 * platform one that forwards position and id unchanged.
	 */
	public void setOnItemSelectedListener(final TimelineGalleryAdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(TimelineGallery.this, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(TimelineGallery.this);
			}
		});
	}
}
