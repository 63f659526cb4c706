/*
 * Frame animation at a fixed position, built from an array of bitmaps. draw steps through the
 * frame sequence held in frameIndices, one step per frameDelay milliseconds, and loops back to the
 * start. While shaking or pendingShake is set, frame stepping stops and the picture jolts down
 * then up, with the last bitmap drawn over it. frameIndices starts empty and must be filled before
 * the first timed step.
 */
package com.calvidor.playblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

final class SpriteAnimation
{
	static final Paint flashPaint = new Paint();
	/**
	 * This field is static, so each new animation replaces the single rectangle that every
	 * instance shares.
	 */
	static Rect bounds = new Rect();
	float height, width;
	Bitmap frames[];
	/**
	 * Raw list of Integer indices into frames. draw casts each entry back to Integer.
	 */
	ArrayList frameIndices = new ArrayList();
	int frameIndex;
	int currentFrame;
	int frameDelay;
	double lastFrameTime, lastFrameTime2;
	Bitmap currentBitmap;
	float posX;
	float posY;
	boolean shaking;
	boolean pendingShake;
	boolean visible;
	int shakeStep;
	boolean shakeDone;
	boolean disabled;
	boolean finished;
	boolean looping;
	boolean reversed;
	int stepCount;
	int startFrame;
	Sprite sprite;
	
	SpriteAnimation(int left, int top, int frameWidth, int frameHeight, Bitmap frameBitmaps[], Bitmap sheet)
	{
		frameIndex = 0;
		shaking = false;
		pendingShake = false;
		visible = false;
		shakeStep = 0;
		shakeDone = false;
		disabled = false;
		finished = false;
		looping = false;
		reversed = false;
		stepCount = 0;
		startFrame = 0;
		frameDelay = 0;
		posX = left;
		posY = top;
		width = frameWidth;
		height = frameHeight;
		frames = frameBitmaps;
		currentFrame = 0;
		frameDelay = 0;
		// frames must hold at least one bitmap.
		currentBitmap = frames[currentFrame];
		bounds = new Rect(left, top, left + frameWidth, top + frameHeight);
		sprite = new Sprite(sheet, left, top, frameWidth, frameHeight);
		lastFrameTime = System.currentTimeMillis();
	}
	
	public final void draw(Canvas canvas)
	{
		// A frame of -100 always shows the last bitmap
		if (currentFrame == -100)
		{
			currentBitmap = frames[frames.length - 1];
			canvas.drawBitmap(currentBitmap, posX, posY, null);
		}
		else
		{			
			if(!shaking && !pendingShake)
			{
				lastFrameTime2 = System.currentTimeMillis();
		        // frameDelay is 0 after construction, so unless it is changed, any draw at least
		        // one millisecond after the last step moves on a frame.
		        if(lastFrameTime2 - lastFrameTime > frameDelay)
		        {
		        	lastFrameTime = System.currentTimeMillis();
		        	lastFrameTime2 = 0;
		        	frameIndex++;
			        // The index wraps to 0 after the last entry. With indices [0, 1, 2], the
			        // frames shown after each step go 1, 2, 0, 1 and so on.
			        if (frameIndex < frameIndices.size())
			        {
			        	currentFrame = (Integer)frameIndices.get(frameIndex);
			        }
			        else
		            {
			            frameIndex = 0;
			            currentFrame = (Integer)frameIndices.get(frameIndex);
			        }
			        currentBitmap = frames[currentFrame];
		        }
				canvas.drawBitmap(currentBitmap, posX, posY, null);
			}
			if (shaking || pendingShake)
			{
				// Short vertical shake, then the last frame is drawn on top
				if (!shakeDone)
				{
					// shakeStep 1 and 2 move down 5 each, 3 and 4 move up 5 each, 5 does nothing,
					// and 6 ends the shake, leaving posY where it began.
					shakeStep++;
					if (shakeStep < 3)
					{
						posY += 5;
					}
					if (shakeStep >= 3 && shakeStep < 5)
					{
						posY -= 5;
					}
					if (shakeStep > 5)
					{
						shakeDone = true;
						shakeStep = 0;
					}
				}
				canvas.drawBitmap(currentBitmap, posX, posY, flashPaint);
				// The shared paint is set to full alpha before the last bitmap is drawn over the
				// picture.
				flashPaint.setAlpha(255);
				canvas.drawBitmap(frames[frames.length - 1], posX, posY, flashPaint);
			}
		}
	}
}
