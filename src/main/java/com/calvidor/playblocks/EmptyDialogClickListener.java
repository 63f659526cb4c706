/*
 * Dialog button listener with an empty body. The activity reference it holds is never read here.
 */
package com.calvidor.playblocks;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener
{
	final MainActivity	activity;
	EmptyDialogClickListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int which)
	{
	}
}
