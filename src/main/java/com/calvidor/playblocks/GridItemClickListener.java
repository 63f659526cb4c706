/*
 * Handles taps on the shop grid. Once all three option slots are non-zero, taps on positions above
 * 2 only show a toast. Any other tap opens the activity's dialog for that position.
 */
package com.calvidor.playblocks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class GridItemClickListener implements AdapterView.OnItemClickListener
{
	final MainActivity	activity;
	GridItemClickListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int position, long id)
	{
		if(activity.optionOne != 0 &&
				activity.optionTwo != 0 &&
				activity.optionThree != 0 &&
				position > 2)
		{
			Toast.makeText(activity.getApplicationContext(), "Options are full.\n  Start Battle !", Toast.LENGTH_SHORT).show();
		}
		else
		{
			activity.showDialog(position);
		}
	}
}
