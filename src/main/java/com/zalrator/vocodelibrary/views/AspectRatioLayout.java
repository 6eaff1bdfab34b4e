/*
 * A FrameLayout that holds one child and sizes and places it at a fixed width-to-height ratio
 * within the space it is given. onMeasure fits the ratio into the parent's limits, takes that size
 * for itself and measures the child to it exactly. onLayout fits the ratio again into the actual
 * bounds and places the child flush left and centred vertically. Both steps go through
 * calculateAdjustedSize and the shared tmpRect. The ratio comes from setAspectRatio, or from a
 * MediaPlayer video-size callback when this view is registered as the listener.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrator.vocodelibrary.utilities.Log;

public class AspectRatioLayout extends FrameLayout
        implements MediaPlayer.OnVideoSizeChangedListener {
    // ////////////////////////////////////////////////////////////////////////////
    // Types and constants
    // ////////////////////////////////////////////////////////////////////////////
    private static final String TAG = AspectRatioLayout.class.getSimpleName();

    // ////////////////////////////////////////////////////////////////////////////
    // State
    // ////////////////////////////////////////////////////////////////////////////
    private double mAspectRatio = 2.610271903323263;
    /**
     * When false, both measuring and layout fall back to FrameLayout's own behaviour.
     */
    private boolean mEnabled = true;
    /**
     * When false, only measuring falls back; while mEnabled is true, layout still fits the child
     * and centres it.
     */
    private boolean mOverrideMeasure = true;
    /**
     * Scratch rectangle that every calculateAdjustedSize call writes and returns; its values hold
     * only until the next call.
     */
    private Rect tmpRect = new Rect();

    // ////////////////////////////////////////////////////////////////////////////
    // Construction
    // ////////////////////////////////////////////////////////////////////////////
    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAspectRatio(boolean enable) {
        this.mEnabled = enable;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Aspect Ratio Support
    // ////////////////////////////////////////////////////////////////////////////
    public double getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(final double aspectRatio) {
        // Layout is requested only when the ratio actually changes, so repeated callbacks with the
        // same size cost nothing.
        if (aspectRatio != mAspectRatio) {
            if (Log.isD) Log.d(TAG, "Setting layout's aspect ratio to " + aspectRatio);
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setOverrideMeasure(boolean overrideMeasure) {
        this.mOverrideMeasure = overrideMeasure;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Layout
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void addView(View view) {
        // Every addView overload refuses a second child, because measuring and layout only handle
        // getChildAt(0).
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(view);
    }

    @Override
    public void addView(View view, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(view, index);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(view, params);
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(view, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mEnabled || !mOverrideMeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // With no child there is nothing to fit, so FrameLayout measures as usual.
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Now that we know what the parent wants us to be, we hijack
        //  the sizes to set ourselves to the ratio we actually want
        int minWidth = Integer.MAX_VALUE;
        int minHeight = Integer.MAX_VALUE;

        // Under EXACTLY or AT_MOST, asking for Integer.MAX_VALUE returns the spec's size, so the
        // ratio is fitted to the full space offered. Under UNSPECIFIED the result stays
        // Integer.MAX_VALUE.
        int widthSize = resolveSize(minWidth, widthMeasureSpec);
        int heightSize = resolveSize(minHeight, heightMeasureSpec);

        // calculateAdjustedSize returns tmpRect itself, so this assignment keeps the same object.
        // A gravity of 0 makes no difference because gravity is not used.
        tmpRect = calculateAdjustedSize(widthSize, heightSize, 0);
        setMeasuredDimension(tmpRect.width(), tmpRect.height());
        // The child is measured to exactly the fitted size that onLayout gives it.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(tmpRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tmpRect.height(), MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }

        View child = getChildAt(0);
        // A disabled layout lets FrameLayout place the child using its gravity and margins.
        if (!mEnabled) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            // The bounds are taken relative to this view, so the fitted rect can be used directly
            // as child coordinates. After this view's own onMeasure, they usually already match
            // the ratio, so the offsets come out as zero.
            int w = right - left;
            int h = bottom - top;
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            int gravity = lp.gravity;

            tmpRect = calculateAdjustedSize(w, h, gravity);
            child.layout(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Calculation
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * This method keeps the aspect ratio and fits the size as best as it can.
     */
    Rect calculateAdjustedSize(int maxWidth, int maxHeight, int gravity) {
        double fNewWidth;
        double fNewHeight;

        // Try to fit on our height
        fNewHeight = maxHeight;
        // Example with a ratio of 2.0 in 1000 x 600: fitting on the height wants a width of 1200,
        // which is too wide. So the width becomes 1000 and the height 500. The height offset is
        // (600 - 500) / 2 = 50, giving the rect 0, 50, 1000, 550.
        fNewWidth = maxHeight * mAspectRatio;

        // If it doesn't fit on our width, fit on our width
        if (fNewWidth > maxWidth) {
            fNewWidth = maxWidth;
            fNewHeight = maxWidth / mAspectRatio;
        }

        // Round everything
        int newWidth = (int)(0.5 + fNewWidth);
        int newHeight = (int)(0.5 + fNewHeight);
        int diffWidth = maxWidth - newWidth;
        int diffHeight = maxHeight - newHeight;

        int wOffset = diffWidth / 2;
        // Integer halving: an odd leftover such as 51 gives an offset of 25, which leaves the
        // extra pixel below the child.
        int hOffset = diffHeight / 2;

        // The gravity is ignored: the child is always pinned to the left edge
        //  and centered vertically
        boolean isLeft = true;
        boolean isRight = false;
        boolean isBottom = false;
        boolean isTop = isBottom;
        if (isLeft) wOffset = 0;
        if (isRight) wOffset = diffWidth;
        if (isTop) hOffset = 0;
        if (isBottom) hOffset = diffHeight;

        tmpRect.left = wOffset;
        tmpRect.right = tmpRect.left + newWidth;
        tmpRect.top = hOffset;
        tmpRect.bottom = tmpRect.top + newHeight;

        return tmpRect;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Callbacks
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (Log.isD) Log.d(TAG, String.format("Video dimensions: %d x %d", width, height));
        // Zero or negative sizes are skipped, so the ratio never becomes zero, infinite or NaN.
        // Example: 1920 x 1080 sets about 1.7778.
        if (width > 0 && height > 0) {
            setAspectRatio(width / (double)height);
        }
    }
}
