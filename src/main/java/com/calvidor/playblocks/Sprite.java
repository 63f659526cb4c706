/*
 * Bitmap drawn at a position, with a drawing style chosen by the caller: a plain draw, a
 * horizontal strip of frames played once or in a loop, a fall that hides the sprite past a limit,
 * or a rise that hides it after 20 ticks. The constructors fill different fields, so each style
 * needs a constructor that sets what it reads, such as frameCount for strips. srcRect and dstRect
 * are shared by all sprites.
 */
package com.calvidor.playblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

public final class Sprite
{
	public Bitmap		sheet;
	public Bitmap		bitmap;
	public int			frameCount;
	public int			originX;
	public int			originY;
	public int			x;
	public int			y;
	public int			column;
	public int			limitY;
	public int			frame;
	public int			mode;
	public int			tick;
	public int			row;
	public int			height;
	public int			width;
	/**
	 * This is a boxed Boolean that every constructor sets, so the draw methods always unbox a
	 * value.
	 */
	public Boolean		hidden;
	Matrix 				matrix;
	/**
	 * These scratch rectangles are overwritten by every sprite on each strip draw. They stay
	 * consistent only while sprites are drawn one at a time.
	 */
	static Rect			srcRect = new Rect();
	static Rect			dstRect = new Rect();
	
	public Sprite()
	{
		hidden = false;
		matrix = new Matrix();
	}
	
	Sprite(Bitmap image, int startX, int startY, int spriteMode)
	{
		hidden = false;
		matrix = new Matrix();
		x = startX;
		y = startY;
		originX = x;
		originY = y;
		sheet = image;
		bitmap = image;
		mode = spriteMode;
	}
	
	/**
	 * The byte argument only selects this overload and is not stored. sheet stays null here.
	 */
	Sprite(Bitmap image, int startX, int startY, int spriteMode, byte marker)
	{
		hidden = false;
		matrix = new Matrix();
		x = startX;
		y = startY;
		originX = x;
		originY = y;
		bitmap = image;
		frameCount = 4;
		mode = spriteMode;
	}
	
	/**
	 * SpriteAnimation uses this for strips of 7 frames, which drawRising draws scaled to width x
	 * height.
	 */
	Sprite(Bitmap image, int startX, int startY, int spriteWidth, int spriteHeight)
	{
		hidden = false;
		matrix = new Matrix();
		x = startX;
		y = startY;
		originX = x;
		originY = y;
		width = spriteWidth;
		height = spriteHeight;
		frameCount = 7;
		sheet = image;
		bitmap = image;
		mode = 2;
	}
	
	/**
	 * Falling piece: limitY bounds drawFalling. column and row are stored but not read in this
	 * class, and no origin is recorded.
	 */
	Sprite(Bitmap image, int startX, int startY, int maxY, int targetColumn, int targetRow)
	{
		hidden = false;
		matrix = new Matrix();
		x = startX;
		y = startY;
		limitY = maxY;
		column = targetColumn;
		row = targetRow;
		sheet = image;
		bitmap = image;
		mode = 20;
	}
	
	/**
	 * Returns false only when the frame wraps from the last frame back to 0. With frameCount 4,
	 * successive calls return true, true, true, false.
	 */
	private boolean advanceFrame()
	{
		boolean advanced;
		if (frame < frameCount - 1)
		{
			frame++;
			advanced = true;
		}
		else
		{
			frame = 0;
			advanced = false;
		}
		return advanced;
	}
	
	/**
	 * Restores the position recorded in originX and originY, which the default and six-argument
	 * constructors leave at 0, and unhides the sprite.
	 */
	public final void reset()
	{
		x = originX;
		y = originY;
		hidden = false;
	}
	
	public final void setPosition(double newX, double newY)
	{
		x = (int) newX;
		y = (int) newY;
	}
	
	public final void moveTo(int newX, int newY)
	{
		x = newX;
		y = newY;
	}
	
	public final void setBitmap(Bitmap image)
	{
		bitmap = image;
	}
	
	public final void draw(Canvas canvas)
	{
		if (hidden)
		{
			return;
		}
		canvas.drawBitmap(bitmap, x, y, null);
	}
	
	public final void drawOffset(Canvas canvas, int offset)
	{
		if (hidden)
		{
			return;
		}
		canvas.drawBitmap(bitmap, x, y + offset, null);
	}
	
	public final Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public final void drawOnce(Canvas canvas)
	{
		if (!hidden)
		{
			// Frame width is the bitmap width divided by frameCount, using integer division: a
			// 400-wide strip of 4 frames shows frame 2 from x 200 to x 300.
			srcRect.left = frame * (bitmap.getWidth() / frameCount);
			srcRect.top = 0;
			srcRect.right = (frame + 1) * (bitmap.getWidth() / frameCount);
			srcRect.bottom = bitmap.getHeight();
			dstRect.left = x;
			dstRect.top = y;
			dstRect.right = x + bitmap.getWidth() / frameCount;
			dstRect.bottom = y + bitmap.getHeight();
			canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		}
		// Hide once the last frame has been shown
		if (!advanceFrame())
		{
			hidden = true;
		}
	}
	
	public final void drawFalling(Canvas canvas, int step)
	{
		// y advances even while the sprite is hidden.
		y = y + step;
		if (!hidden)
		{
			// The draw that crosses the limit still shows the sprite once before hiding it. With
			// limitY 500 and a 60-high bitmap, y values up to 470 draw normally, and the first y
			// past that draws and then hides.
			if (y <= limitY - bitmap.getHeight() / 2)
			{
				canvas.drawBitmap(bitmap, x, y, null);
			}
			else
			{
				canvas.drawBitmap(bitmap, x, y, null);
				hidden = true;
			}
		}
	}
	
	public final void drawAnimated(Canvas canvas)
	{
		// tick counts even while the sprite is hidden, so the frame timing keeps its place.
		tick++;
		if (hidden)
		{
			return;
		}
		srcRect.left = frame * (bitmap.getWidth() / frameCount);
		srcRect.top = 0;
		srcRect.right = (frame + 1) * (bitmap.getWidth() / frameCount);
		srcRect.bottom = bitmap.getHeight();
		dstRect.left = x;
		dstRect.top = y;
		dstRect.right = x + bitmap.getWidth() / frameCount;
		dstRect.bottom = y + bitmap.getHeight();
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		// Advance one frame every fourth tick
		if (tick % 4 == 0)
		{
			if (frame < frameCount - 1)
			{
				frame++;
			}
			else
			{
				// Resetting tick on the wrap restarts the four-tick count, so one cycle of a
				// 4-frame strip lasts 16 draws.
				frame = 0;
				tick = 0;
			}
		}
	}

	/**
	 * Draws the current frame stretched to width x height while moving up by step pixels per call,
	 * and advances one frame per call. On the 20th call it sets hidden and resets tick, but this
	 * method does not check hidden before drawing.
	 */
	public final void drawRising(Canvas canvas, int step)
	{
		tick++;
		srcRect.left = frame * (bitmap.getWidth() / frameCount);
		srcRect.top = 0;
		srcRect.right = (frame + 1) * (bitmap.getWidth() / frameCount);
		srcRect.bottom = bitmap.getHeight();
		y = y - step;
		dstRect.left = x;
		dstRect.top = y;
		dstRect.right = x + width;
		dstRect.bottom = y + height;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		advanceFrame();
		if (tick >= 20)
		{
			hidden = true;
			tick = 0;
		}
	}
}
