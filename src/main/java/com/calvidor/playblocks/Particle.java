/*
 * One dot of an explosion. The constructor picks a random velocity, a radius and a colour, which
 * is mostly the base colour and sometimes a near-white. update moves the dot and fades the alpha
 * stored in its colour. The dot dies when that alpha runs out or after maxFrames updates. draw
 * separately lowers the alpha field by 10 on each call and paints with it.
 */
package com.calvidor.playblocks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class Particle
{
	public static int		minSpeed					= -25;
	public static int		maxSpeed					= 25;
	/**
	 * Shared by every particle, so draw sets colour and alpha again before painting. The colour
	 * set in the constructor is overwritten by the next particle's draw.
	 */
	static final Paint	paint= new Paint();
	public int			maxRadius					= 0;
	public int			alpha						= 255;
	private float		x;
	private float		y;
	public int			screenWidth;
	public int			screenHeight;
	private double		velocityX;
	private double		velocityY;
	private float		radius;
	private int			state;
	private int			maxFrames;
	private int			frameCount;
	private int			color;
	
	public Particle(int startX, int startY, int baseColor, int size, int width, int height)
	{
		x = startX;
		y = startY;
		state = 0;
		maxFrames = 10;
		frameCount = 0;
		screenWidth = width;
		screenHeight = height;
		// Radius scales from an 800-pixel screen height: size 20 on a 1600-high screen gives a
		// maxRadius of 40.
		maxRadius = size * height / 800;
		velocityX = randomDouble(minSpeed, maxSpeed);
		velocityY = randomDouble(minSpeed, maxSpeed);
		
		// Only speeds whose magnitude exceeds maxSpeed are rescaled, by 0.9 times the screen's
		// ratio to 480x800. For example, (24, 20) has a squared length of 976, which exceeds 625,
		// so on a 480x800 screen it becomes (21.6, 18).
		if (velocityX * velocityX + velocityY * velocityY > maxSpeed * maxSpeed)
		{
			velocityX *= 0.9D * width / 480D;
			velocityY *= 0.9D * height / 800D;
		}
		
		// randomInt includes both ends, so choice runs from 0 to 4, and three particles in five
		// take the base colour.
		int choice = randomInt(0, 4);
		if (choice < 3)
		{
			radius = randomInt(maxRadius / 2, maxRadius);
			color = baseColor;
			paint.setColor(color);
		}
		else if (choice == 3)
		{
			radius = randomInt(maxRadius / 2, maxRadius);
			color = Color.argb(255, 250, 250, 250);
			paint.setColor(color);
		}
		else if (choice == 4)
		{
			radius = randomInt(maxRadius / 2, maxRadius);
			color = Color.argb(255, 240, 240, 240);
			paint.setColor(color);
		}
	}
	
	private static double randomDouble(double min, double max)
	{
		double range = max - min;
		return min + range * Math.random();
	}
	
	private static int randomInt(int min, int max)
	{
		// Adding 1 to the range makes max reachable: randomInt(2, 4) spreads Math.random over 3
		// values and truncates the result to 2, 3 or 4.
		int range = (max - min) + 1;
		return (int) (min + range * Math.random());
	}
	
	public final void draw(Canvas canvas)
	{
		paint.setColor(color);
		// Starting at 255, this alpha falls by 10 on each draw, so the tenth draw paints at 155.
		alpha -= 10;
		paint.setAlpha(alpha);
		canvas.drawCircle(x, y, radius, paint);
	}
	
	public final boolean isAlive()
	{
		return state == 0;
	}
	
	public final void update()
	{
		if(state != 1)
		{
			x = (float) (x + velocityX);
			y = (float) (y + velocityY);
			// Fade out through the alpha channel of the colour
			int newAlpha = (color >>> 24) - 2;
			if (newAlpha <= 0)
			{
				state = 1;
			}
			else
			{
				// For an opaque colour the stored alpha goes 253, 251 and so on. After 10 updates
				// frameCount reaches maxFrames and the particle dies at an alpha of 235, long
				// before the fade ends.
				color = (color & 0xffffff) + (newAlpha << 24);
				paint.setAlpha(newAlpha);
				frameCount++;
			}
			if (frameCount >= maxFrames)
			{
				state = 1;
			}
		}
	}
}
