/*
 * Checks three custom views by measuring them at fixed sizes, sending taps and rendering them into
 * bitmaps. NATIVE graphics mode makes Robolectric draw real pixels, so getPixel and sameAs compare
 * actual output. size gives EXACTLY specs and lays the view out at the origin, touch sends a down
 * and an up at one point, and draw paints the view into an ARGB_8888 bitmap of its own size.
 */
package com.zalrator.vocodelibrary.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The speedometer, the aspect-ratio frame and the waveform. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	final Context context = RuntimeEnvironment.getApplication();

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void size(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void speedometerTurnsTouchesAroundTheDialIntoProgressAndDrawsTheNeedle() {
		Speedometer speedometer = new Speedometer(context);
		speedometer.setPadding(0, 0, 0, 0);
		speedometer.setMax(100);
		size(speedometer, 400, 200);

		// On a 400x200 dial with no padding, the bottom left (20,190) reads about 0, the top
		// centre (200,0) about 50 and the bottom right about 100, each within 3.
		touch(speedometer, 20, 190);
		assertEquals(0, speedometer.getProgress(), 3);
		touch(speedometer, 200, 0);
		assertEquals(50, speedometer.getProgress(), 3);
		touch(speedometer, 380, 190);
		assertEquals(100, speedometer.getProgress(), 3);
		Bitmap full = draw(speedometer);

		// Going back to 0 must move the drawn needle, so the picture differs from the full one.
		touch(speedometer, 20, 190);
		assertFalse(full.sameAs(draw(speedometer)));
	}

	@Test
	public void aspectRatioLayoutFitsItsOneChild() {
		AspectRatioLayout layout = new AspectRatioLayout(context, null);
		size(layout, 1000, 100);
		View child = new View(context);
		layout.addView(child);
		// Only one child is allowed; a second addView must throw IllegalStateException.
		try {
			layout.addView(new View(context));
			fail("a second child was taken");
		} catch (IllegalStateException expected) {
		}

		size(layout, 1000, 100);
		// In a 1000x100 box the child is 261x100, a width to height ratio of 2.61. In a 100x1000
		// box it is 100 wide and 100 / 2.61 ≈ 38 tall, centred vertically: (1000 - 38) / 2 = 481.
		assertEquals(261, child.getMeasuredWidth());
		assertEquals(100, child.getMeasuredHeight());
		assertEquals(new Rect(0, 0, 261, 100), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
		layout.layout(0, 0, 100, 1000);
		assertEquals(new Rect(0, 481, 100, 519), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
	}

	@Test
	public void waveformDrawsTheBufferItIsGiven() {
		WaveformView waveform = new WaveformView(context, null);
		size(waveform, 240, 100);
		Bitmap empty = draw(waveform);

		// 480 samples of 16000, about half of the short maximum, all positive. In the
		// 100-pixel-high view they must paint y = 30 and leave y = 80 transparent.
		short[] loud = new short[480];
		Arrays.fill(loud, (short) 16000);
		waveform.setWavBuffer(loud, loud.length);
		Bitmap drawn = draw(waveform);
		assertTrue(drawn.getPixel(120, 30) != 0);
		assertEquals(0, drawn.getPixel(120, 80));
		assertFalse(empty.sameAs(drawn));
	}
}
