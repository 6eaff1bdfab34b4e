// Stand-in for Amazon's AdLayout: an ad slot that shows a plain placeholder, loads no ad.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView {

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean loadAd(AdTargetingOptions options) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad");
		return true;
	}
}
