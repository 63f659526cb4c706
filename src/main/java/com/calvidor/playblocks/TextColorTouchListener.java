/*
 * Gives text buttons a pressed look: the text changes to one colour on touch down and back to
 * another on release or cancel. The view must be a TextView. Returning false lets the view's own
 * handling, including click listeners, still run.
 */
package com.calvidor.playblocks;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class TextColorTouchListener implements View.OnTouchListener
{
	@Override
	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		switch (motionevent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
            	((TextView)view).setTextColor(0xFF8B0000);
                break;
            }
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
            {
            	((TextView)view).setTextColor(0xFF747474);
                break;
            }
        }
        return false;
	}
}
