package com.zalrator.vocodelibrary.views;

import android.view.View;
import android.widget.Adapter;

/**
 * The strip's adapter view, as its selection listener sees it.
 */
public interface TimelineGalleryAdapterView<T extends Adapter> {

	T getAdapter();

	public interface OnItemSelectedListener {
		void onItemSelected(TimelineGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TimelineGalleryAdapterView<?> parent);
	}
}
