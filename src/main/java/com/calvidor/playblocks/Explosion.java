/*
 * Burst of particles spawned at one point. The constructor makes count particles. update moves the
 * live ones and marks the explosion finished once none are alive. draw paints only the live ones.
 * state 0 means active and 1 means finished.
 */
package com.calvidor.playblocks;

import android.graphics.Canvas;
import android.util.Log;

public class Explosion
{
	private static final String	TAG		= Explosion.class.getSimpleName();
	private int			particleCount		= 0;
	private Particle			particles[];
	private int			state;
	private int color;
	/**
	 * This constructor leaves particles null, so draw and update need an instance built by the
	 * other constructor.
	 */
	public Explosion()
	{
	}
	public Explosion(int count, int x, int y, int particleColor, int size, int width, int height)
	{
		Log.d(TAG, "Explosion created at " + x + "," + y);
		state = 0;
		particles = new Particle[count];
		color = particleColor;
        for (int index = 0; index < particles.length; index++)
        {
        	particles[index] = new Particle(x, y, color, size, width, height);
        }
        particleCount = count;
    }
	
	public final void draw(Canvas canvas)
	{
		for (int i = 0; i < particles.length; i++)
		{
			if (particles[i].isAlive())
			{
				particles[i].draw(canvas);
			}
		}
	}
	
	public final boolean isActive()
	{
		return state == 0;
	}
	
	public final boolean isFinished()
	{
		return state == 1;
	}
		
	public final void update()
	{
		if(state != 1)
		{
			boolean allDead = true;
			for (int i = 0; i < particles.length; i++)
			{
				if (particles[i].isAlive())
				{
					particles[i].update();
					allDead = false;
				}
			}
			
			// The first update in which no particle was alive sets state to 1. Finished explosions
			// skip the loop from then on.
			if (allDead)
			{
				state = 1;
			}
		}
	}
}
