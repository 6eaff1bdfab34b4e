package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zalrator.vocodelibrary.R;

/**
 * SeekBar that draws its progress as a needle on a dial and turns touches around the dial into
 * positions along the bar.
 */
public class Speedometer extends SeekBar {

    Drawable background;
    Drawable backgroundActive;
    Drawable needle;

    public Speedometer(Context context) {
        super(context);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        background = getContext().getResources().getDrawable(R.drawable.speed);
        backgroundActive = getContext().getResources().getDrawable(R.drawable.speed_active);
        needle = getContext().getResources().getDrawable(R.drawable.speed_arrow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float w = getWidth();
        float h = getHeight();
        float hw = w / 2;
        float hh = h / 2;

        // Angle of the touch around the bottom centre of the dial
        float mx = (x - w / 2);
        float my = (h - y);

        // atan2 gives 0 for a touch right of centre and pi for one left of it, so sweeping left to
        // right runs from 0 to pi.
        double angle = Math.atan2(my, mx);

        // Project that angle onto an ellipse spanning the view and forward the moved event
        float nx = (float) (hw * Math.cos(angle)) + hw;
        float ny = (float) (hh * Math.sin(angle)) + hh;

        MotionEvent evt = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), nx, ny,
                event.getPressure(), event.getSize(), event.getMetaState(), event.getXPrecision(), event.getYPrecision(),
                event.getDeviceId(), event.getEdgeFlags());

        return super.onTouchEvent(evt);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        int progress = getProgress();
        int progressMax = getMax();

        // Get the absolute width and height specified
        int w = getWidth();
        int h = getHeight();

        int bw = background.getIntrinsicWidth();
        int bh = background.getIntrinsicHeight();

        int nw = needle.getIntrinsicWidth();
        int nh = needle.getIntrinsicHeight();


        background.setBounds(0, 0, w, h);
        needle.setBounds(0, 0, nw, nh);

        // Needle angle in degrees, from -15 at zero progress to 175 at full
        float p = (float) progress / progressMax;
        // Half progress gives 190 * 0.5 - 15 = 80 degrees.
        float pd = 190 * p - 15;

        // Save the canvas state before we can begin manipulating it
        int saveCount = canvas.getSaveCount();
        canvas.save();

        background.draw(canvas);

        // Stretch factors of the background, applied to the needle so both scale together.
        float sx = (float) w / bw;
        float sy = (float) h / bh;

        // Pivot point of the needle as a fraction of its size
        float cx = 0.8019802f;
        float cy = 0.6573034f;

        float px = cx*nw;
        float py = cy*nh;

        float mx = 0.49f;
        float my = 0.8f;

        // The transforms act on the needle in reverse order: its pivot is first moved to the
        // origin, then it is rotated, scaled and placed at 49% and 80% of the view.
        canvas.translate(w*mx, h*my);
        canvas.scale(sx, sy);
        canvas.rotate(pd);
        canvas.translate(-px, -py);
        needle.draw(canvas);
        canvas.restoreToCount(saveCount);


    }

}
