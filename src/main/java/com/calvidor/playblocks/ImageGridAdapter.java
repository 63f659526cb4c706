/*
 * Feeds the shop grid, with one cell per item name. Each cell shows a tile cut from the activity's
 * grid bitmap and scaled to the screen. getView reuses the recycled cell when it is given one, and
 * stores the cell it returns in the activity's currentView.
 */
package com.calvidor.playblocks;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public final class ImageGridAdapter extends BaseAdapter
{
	final MainActivity	activity;
	private Bitmap		thumbnail;

	public ImageGridAdapter(MainActivity mainactivity)
	{
		activity = mainactivity;
	}

	@Override
	public final int getCount()
	{
		return activity.itemNames.length;
	}

	@Override
	public final Object getItem(int position)
	{
		return activity.itemNames[position];
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * A new thumbnail is cut and scaled on every call, including for reused cells.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater layoutinflater = activity.getLayoutInflater();
		if (convertView == null)
		{
			activity.currentView = layoutinflater.inflate(R.layout.mygrid, parent, false);
		}
		else
		{
			activity.currentView = convertView;
		}
		ImageView imageview = activity.currentView.findViewById(R.id.imagepart);
		// Cut the 100x100 tile for this position out of a sheet that is 7 tiles wide
		thumbnail = Bitmap.createBitmap(activity.bitmapGrid, (position % 7) * 100, (position / 7) * 100, 100, 100);
		// Size scales from a 720x1280 reference: on a 1080x1920 screen a tile becomes 375x300. For
		// example, position 9 is cut from x 200, y 100.
		thumbnail = Bitmap.createScaledBitmap(thumbnail, (activity.screenWidth * 250 / 720), (activity.screenHeight * 200 / 1280), true);
		imageview.setImageBitmap(thumbnail);
		return activity.currentView;
	}
}
