/*
 * Yes/no dialog that acts on one numbered choice for the activity. The option index fixed at
 * construction picks what Yes does: 0 to 2 buy lives, 3 to 17 buy an option, and 100 shuts down
 * the game's resources and finishes the owner activity. Every click, Yes or No, then plays the
 * click sound if it is enabled, saves progress and dismisses the dialog. onCreate must have run so
 * the buttons exist and send their clicks here.
 */
package com.calvidor.playblocks;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public final class ConfirmDialog extends Dialog implements android.view.View.OnClickListener
{
	final MainActivity	activity;
	public Activity		ownerActivity;
	/**
	 * For 0 to 17 this is also the index into the activity's itemCosts. 100 marks the quit dialog,
	 * which reads no cost.
	 */
	public int			option;
	public TextView		messageText;
	public Button		yesButton;
	public Button		noButton;
	
	public ConfirmDialog(MainActivity mainactivity, Activity owner, int optionIndex)
	{
		super(owner);
		activity = mainactivity;
		ownerActivity = owner;
		option = optionIndex;
	}
	@Override
	public final void onClick(View view)
	{
		// Options 0, 1 and 2 buy 1, 3 and 5 lives, each at the cost stored at its own index.
		if (option == 0 && view.getId() == R.id.btn_yes)
		{
			activity.buyLives(activity.itemCosts[option], 1);
		}
		if (option == 1 && view.getId() == R.id.btn_yes)
		{
			activity.buyLives(activity.itemCosts[option], 3);
		}
		if (option == 2 && view.getId() == R.id.btn_yes)
		{
			activity.buyLives(activity.itemCosts[option], 5);
		}
		if (option == 3 && view.getId() == R.id.btn_yes)
		{
			// For options 3 to 17 the second argument is option minus 2, so option 3 passes 1 and
			// option 17 passes 15. Each branch differs only in the option it matches.
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 4 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 5 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 6 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 7 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 8 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 9 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 10 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 11 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 12 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 13 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 14 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 15 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 16 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		if (option == 17 && view.getId() == R.id.btn_yes)
		{
			activity.buyOption(activity.itemCosts[option], option - 2);
		}
		// Quit path: it releases the sound pool, stops, releases and drops the music player, calls
		// stopThread and recycleSheet on the game logic, and unbinds the billing connection before
		// finishing the owner. Each guard skips a resource that was never created.
		if (option == 100 && view.getId() == R.id.btn_yes)
		{
			if (activity.soundPool != null)
			{
				activity.soundPool.release();
			}
			if (activity.musicPlayer != null)
			{
				activity.musicPlayer.stop();
				activity.musicPlayer.release();
				// The field is nulled so that MenuAnimationListener, which builds a player when it
				// finds null, does not reuse the released one.
				activity.musicPlayer = null;
			}
			if (activity.gameLogic != null)
			{
				activity.gameLogic.stopThread();
				activity.gameLogic.recycleSheet();
			}
			if (activity.serviceConnection != null)
			{
				activity.unbindService(activity.serviceConnection);
			}
			ownerActivity.finish();
		}
		// This runs for either button, so No also plays the click sound when soundFlags[0] is set.
		if (activity.soundFlags[0])
		{
			activity.playSound(1);
		}
		// On the quit path this still runs after finish() has been called on the owner.
		activity.saveProgress();
		dismiss();
	}
	
	@Override
	protected final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		messageText = findViewById(R.id.txt_dia);
		yesButton = findViewById(R.id.btn_yes);
		noButton = findViewById(R.id.btn_no);
		// The touch listener only recolours the text and returns false, so the click listener set
		// below still gets the click.
		yesButton.setOnTouchListener(new TextColorTouchListener());
		noButton.setOnTouchListener(new TextColorTouchListener());
		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
	}
}
