/*
 * Gives SurfaceView a working surface under Robolectric: one screen-sized bitmap to draw on, and a
 * copy of it taken on each post for tests to inspect. surfaceCreated reaches the holder's
 * callbacks one main-looper pass after the view is attached.
 */
package com.calvidor.playblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part of a SurfaceView, which the host leaves out: a surface the size of the screen to draw on,
 * created once the view is attached to the shown window.
 */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView
{
	final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow()
	{
		// As on a device, the surface comes after the view is attached, in a later pass of the main looper
		new Handler(Looper.getMainLooper()).post(() ->
		{
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
			{
				callback.surfaceCreated(holder);
			}
		});
	}

	public static final class Holder extends FakeSurfaceHolder
	{
		private Bitmap	drawn;
		private Bitmap	shown;

		@Override
		public Canvas lockCanvas()
		{
			// The bitmap is made once and reused, so each lock starts from the previous frame's
			// pixels.
			if (drawn == null)
			{
				DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				drawn = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(drawn);
		}

		/**
		 * Each post copies the frame, so a bitmap that screen returned never changes later.
		 * Posting takes the holder's lock, so while a test holds that lock no frame is posted.
		 */
		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas)
		{
			shown = drawn.copy(Bitmap.Config.ARGB_8888, false);
		}

		/** The last frame posted. */
		public synchronized Bitmap screen()
		{
			return shown;
		}
	}
}
