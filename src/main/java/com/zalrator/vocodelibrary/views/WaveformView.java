/*
 * Draws an audio waveform as vertical lines from the centre line into an offscreen bitmap, then
 * copies that bitmap to the screen. setWavBuffer copies samples into the shared wavBuffer,
 * onSizeChanged sizes the bitmap to the view, and onDraw reads both. Each frame first fades the
 * previous one, so older waveforms leave a fading trail.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    short[] wavBuffer = null;
    Paint linePaint = new Paint();
    Paint eraserPaint = new Paint();
    private Bitmap bitmap;
    private Rect rect;
    private Canvas canvas;
    int counter = 0;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setColor(0xffffffff);

        eraserPaint.setMaskFilter(new BlurMaskFilter(35, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setAlpha(200);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Reallocates only when the incoming array length changes, and zero-fills past length so stale
     * samples from an earlier call are not drawn.
     */
    public void setWavBuffer(short[] buffer, int length) {

        if (wavBuffer == null || buffer.length != wavBuffer.length) {
            wavBuffer = new short[buffer.length];
        }

        if (length >= buffer.length) length = buffer.length;

        int i = 0;
        for (i = 0; i < length; i++) wavBuffer[i] = buffer[i];
        for (i=length; i<wavBuffer.length; i++) wavBuffer[i] = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        canvas = null;

        // A zero dimension leaves canvas null, which makes onDraw skip drawing until a usable size
        // arrives.
        if (w==0 || h==0) return;

        canvas = new Canvas();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        rect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());

    }

    public void destroy() {
        if (bitmap!=null) bitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas mainCanvas) {
        super.onDraw(mainCanvas);

        if (wavBuffer==null || canvas==null || bitmap==null) return;

        int width = getWidth();
        int height = getHeight();

        int off = 0;
        int len = wavBuffer.length;

        // width/24 is integer division, so a 480-pixel view gives a margin of 20 and gwidth of
        // 440.
        float margin = width/24;
        float gwidth = width - 2*margin;
        float baseY = (float) height/2;

        // Samples per column: 1024 samples over 440 columns gives about 2.327, so column 100 reads
        // sample 232.
        float uw = (float) len / gwidth;

        // Fade the previous frame out instead of clearing it
        canvas.drawPaint(eraserPaint);

        synchronized (this) {

            linePaint.setColor(0x99ffff00);
            linePaint.setStyle(Paint.Style.STROKE);

            int i = 0;
            for (i=0; i<gwidth; i++) {
                double x = i+margin;
                // A sample's offset from baseY is its fraction of Short.MAX_VALUE times the view
                // height.
                double y= baseY - (double) wavBuffer[(int) (off + i * uw)] / Short.MAX_VALUE * height;
                canvas.drawLine((float)x, baseY, (float)x, (float)y, linePaint);
            }

        }

        mainCanvas.drawBitmap(bitmap, rect, rect, null);
    }

}
