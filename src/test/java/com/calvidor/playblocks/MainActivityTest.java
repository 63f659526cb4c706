/*
 * Tests MainActivity's menu, each test starting through Host.launch: the change from title to menu
 * and its music, the music toggle, the shop's prices and slots, coin purchases through
 * IInAppBillingService.Stub, quitting, and saving to the "progress" preferences. The helpers read
 * those preferences, read the message of the latest alert, and buy from the shop grid through
 * ConfirmDialog's yes button. Preferences last for the whole test, so a second launch in the same
 * test loads what the first one saved.
 */
package com.calvidor.playblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the menu: start, options, shop, coin purchases, quit and saved progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceSurface.class)
public class MainActivityTest
{
	static SharedPreferences saved(Activity activity)
	{
		// The same file the activity writes coins to, so a test can read the stored value
		// directly.
		return activity.getSharedPreferences("progress", Activity.MODE_PRIVATE);
	}

	static String alert()
	{
		// The message of the latest AlertDialog shown, whichever action raised it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Opens the shop item's dialog and answers yes; returns the dialog's question.
	 */
	static String buy(MainActivity activity, int position)
	{
		((GridView) activity.findViewById(R.id.shop_grid)).performItemClick(null, position, position);
		Host.idle();
		// Takes the most recent dialog, which the item click has just opened.
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		String question = dialog.messageText.getText().toString();
		dialog.yesButton.performClick();
		Host.idle();
		return question;
	}

	@Test
	public void startShowsTheMenuAfterTheTitleWithTheMenuTrack()
	{
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainActivity activity = Host.launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
		assertTrue(activity.musicPlayer.isPlaying());
		// The title's end plays the track the start prepared, and prepares one when there is none
		assertEquals(1, players.size());
		// Calling the listener by hand, with the player cleared, reaches the case a normal launch
		// does not.
		activity.musicPlayer = null;
		new MenuAnimationListener(activity).onAnimationEnd(null);
		assertTrue(activity.musicPlayer.isPlaying());
	}

	@Test
	public void musicOptionIsSavedHandedToTheGameAndObeyed()
	{
		MainActivity activity = Host.launch();
		Host.click(activity, R.id.toggle_music);
		assertFalse(activity.musicPlayer.isPlaying());
		assertFalse(activity.gameLogic.music);
		assertTrue(activity.gameLogic.effects);
		// The second launch reads the saved flags: soundFlags[1] is the music flag, and the
		// checkbox and the player follow it.
		MainActivity again = Host.launch();
		assertFalse(again.soundFlags[1]);
		assertFalse(((CompoundButton) again.findViewById(R.id.toggle_music)).isChecked());
		assertFalse(again.musicPlayer.isPlaying());
	}

	@Test
	public void shopChargesCoinsFillsSlotsInOrderAndSaysWhenTheyAreFull()
	{
		MainActivity activity = Host.launch();
		// 300 coins pay for all four buys below: 130 + 80 + 20 + 20 = 250, leaving 50.
		activity.gameLogic.setScore(300);
		Host.click(activity, R.id.btn_play);
		assertEquals("Buy 3 lives for 130 coins?", buy(activity, 1));
		buy(activity, 5);
		buy(activity, 9);
		buy(activity, 3);
		assertEquals(300 - 130 - 80 - 20 - 20, activity.gameLogic.getScore());
		// Lives start at 3, as shopRefusesWhenCoinsAreShort shows, so item 1's 3 lives make 6.
		assertEquals(6, activity.gameLogic.getMovesLeft());
		assertEquals(3, activity.gameLogic.getPowerupsA());
		assertEquals(7, activity.gameLogic.getPowerupsB());
		assertEquals(1, activity.gameLogic.getPowerupsC());
		// The status lists the slots in the order they were bought: items 5, 9 and 3.
		assertEquals("Level 1, coins 50, lives 6\nSlots: Clear 5 above | Drop 1 block | Clear 1 above",
				((TextView) activity.findViewById(R.id.shop_status)).getText().toString());
		assertEquals(50, saved(activity).getInt("coins", -1));
		((GridView) activity.findViewById(R.id.shop_grid)).performItemClick(null, 4, 4);
		// With three slots taken, item 4 is turned away with a toast.
		assertEquals("Options are full.\n  Start Battle !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shopRefusesWhenCoinsAreShort()
	{
		MainActivity activity = Host.launch();
		// Item 2 costs 200 against 30 coins, and the refusal quotes both; item 17 leaves coins,
		// lives and powerups A unchanged as well.
		activity.gameLogic.setScore(30);
		Host.click(activity, R.id.btn_play);
		buy(activity, 2);
		assertEquals("Not enough coins: this costs 200 and you have 30.", alert());
		buy(activity, 17);
		assertEquals(30, activity.gameLogic.getScore());
		assertEquals(3, activity.gameLogic.getMovesLeft());
		assertEquals(0, activity.gameLogic.getPowerupsA());
	}

	@Test
	public void buyingCoinsIsRefusedUnpaidAndAPaidResultAddsThem()
	{
		MainActivity activity = Host.launch();
		Host.click(activity, R.id.btn_buy);
		// Stub.getBuyIntent never answers 0, so btn_buy ends in the error alert and adds no coins.
		assertTrue(alert().startsWith("Error purchasing: "));
		assertEquals(0, activity.gameLogic.getScore());
		// markOwned returns purchase data in the store's format, and passing it back through
		// onActivityResult with RESPONSE_CODE 0 plays a completed buy.
		String paid = IInAppBillingService.Stub.markOwned("credits_1000");
		activity.onActivityResult(MainActivity.BUY_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", paid));
		Host.idle();
		assertEquals(1000, activity.gameLogic.getScore());
		assertEquals(1000, saved(activity).getInt("coins", -1));
		assertEquals("You added 1000 credits, your account is now of 1000.", alert());
	}

	@Test
	public void ownedCoinsAreConsumedAtStart() throws Exception
	{
		// Owning the item before launch lets the activity's startup inventory query find it and
		// consume it, which credits 1000 coins.
		IInAppBillingService.Stub.markOwned("credits_1000");
		MainActivity activity = Host.launch();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(activity.serviceConnection));
		assertEquals(1000, activity.gameLogic.getScore());
		assertEquals(1000, saved(activity).getInt("coins", -1));
		assertEquals("You added 1000 credits, your account is now of 1000.", alert());
		// After the consumption Stub.getPurchases lists nothing; 3 is the apiVersion argument.
		assertTrue(activity.purchaseInventory.getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void quitReleasesEverythingAndFinishes()
	{
		MainActivity activity = Host.launch();
		Host.click(activity, R.id.btn_quit);
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit the game?", dialog.messageText.getText().toString());
		// No idle follows the click, so finishing, releasing the player and unbinding all happen
		// within the click itself.
		dialog.yesButton.performClick();
		assertTrue(activity.isFinishing());
		assertNull(activity.musicPlayer);
		assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(activity.serviceConnection));
	}

	@Test
	public void progressSurvivesANewActivity()
	{
		MainActivity activity = Host.launch();
		// Values are set on the game logic directly and stored by saveProgress; powerups B is left
		// at 0.
		activity.gameLogic.setLevel(7);
		activity.gameLogic.setScore(321);
		activity.gameLogic.setMovesLeft(4);
		activity.gameLogic.setPowerupsA(5);
		activity.gameLogic.setPowerupsC(9);
		activity.soundFlags[0] = false;
		activity.saveProgress();
		// The relaunch loads them from preferences: soundFlags[0] stays false and soundFlags[1]
		// keeps true.
		MainActivity again = Host.launch();
		assertEquals(7, again.gameLogic.getLevel());
		assertEquals(321, again.gameLogic.getScore());
		assertEquals(4, again.gameLogic.getMovesLeft());
		assertEquals(5, again.gameLogic.getPowerupsA());
		assertEquals(0, again.gameLogic.getPowerupsB());
		assertEquals(9, again.gameLogic.getPowerupsC());
		assertFalse(again.soundFlags[0]);
		assertTrue(again.soundFlags[1]);
	}
}
