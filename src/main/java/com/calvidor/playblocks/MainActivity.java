/*
 * Runs the app's one activity: the menu, the shop, the game screen and coin buying, switching
 * between them with setContentView and panel visibility. Progress lives in a GameThread. onCreate
 * fills one from SharedPreferences, and the shop changes it as coins are spent. startBattle then
 * copies it into the thread of the game screen's GameView, and saveProgress writes it back. Sound
 * flags reach that thread through setOptions. Purchases go through BillingHelper, whose service is
 * whatever purchaseInventory holds after bindService, and whose results come back through
 * onActivityResult.
 */
package com.calvidor.playblocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calvidor.playblocks.billing.BillingHelper;
import com.calvidor.playblocks.billing.BillingRequest;

/**
 * The start: title, menu with its options, the shop, the game screen, the coin purchase and saved progress.
 */
public class MainActivity extends Activity
{
	/**
	 * Request code of the coin purchase flow; BillingHelper only claims activity results that
	 * carry it.
	 */
	static final int				BUY_REQUEST			= 10001;
	static BillingRequest			currentPurchase;
	/**
	 * Holds the current progress and is replaced by the game screen's own thread in startBattle,
	 * so read it afresh rather than keep a reference.
	 */
	GameThread						gameLogic;
	GameView						gameView;
	Bitmap							bitmapLevel, bitmapGameSheet, bitmapIconSheet, bitmapPanel, bitmapLevelBackground,
			bitmapPlayerA, bitmapPlayerB, bitmapBoardHeader, bitmapGameOver, bitmapVictory, bitmapBoardStrip, bitmapDigits,
			bitmapScoreIcon, bitmapMovesIcon, bitmapTimerIcon, bitmapCashIcon, bitmapFade, bitmapGrid;
	int								screenWidth;
	int								screenHeight;
	/** Sound effects, music, vibrate and portrait, as GameThread.setOptions reads them. */
	boolean[]						soundFlags			= { true, true, true, true };
	SoundPool						soundPool;
	/** Sound ids by the index playSound takes. */
	final int[]						soundIds			= new int[12];
	MediaPlayer						musicPlayer;
	/**
	 * The three powerup slot codes the shop was last shown with.
	 */
	int								optionOne, optionTwo, optionThree;
	/**
	 * Parallel to itemCosts: entry i costs itemCosts[i] coins and is also dialog id i in
	 * onPrepareDialog. Entries 0 to 2 add lives. From entry 3 on they are powerups whose slot code
	 * is the index less 2, so code 1 is "Clear 1 above" and code 15 is "Drop row and column".
	 */
	final String[]					itemNames		= { "1 life", "3 lives", "5 lives", "Clear 1 above",
			"Clear 3 above", "Clear 5 above", "Clear cross", "Clear diagonals", "Clear all around", "Drop 1 block",
			"Drop 3 blocks", "Drop 5 blocks", "Add 5 seconds", "Add 15 seconds", "Add 30 seconds", "Drop a row",
			"Drop a column", "Drop row and column" };
	final int[]						itemCosts			= { 50, 130, 200, 20, 50, 80, 40, 40, 70, 20, 50, 80, 20,
			50, 90, 90, 90, 160 };
	View							currentView;
	IInAppBillingService			purchaseInventory;
	BillingServiceConnection		serviceConnection;
	BillingHelper					billingHelper;
	InventoryQueryListener			billingListener;
	ConsumeListener					setupListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen size must be known before loadBitmaps, which scales the level picture to it.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		loadBitmaps();
		// This view's thread only holds the progress until a game screen brings its own
		gameView = new GameView(this, null);
		gameView.setActivity(this);
		gameLogic = gameView.getGameThread();
		gameLogic.setActivity(this);
		// loadSettings writes into gameLogic, so the thread has to exist first.
		loadSettings();
		initSounds();
		// The menu track is only created here; playMusic starts it.
		musicPlayer = MediaPlayer.create(this, R.raw.menu);
		// The supplier reads purchaseInventory at every call, so the helper sees the service once
		// the field is set, and null before.
		billingHelper = new BillingHelper(this, () -> purchaseInventory);
		billingListener = new InventoryQueryListener(this);
		setupListener = new ConsumeListener(this);
		serviceConnection = new BillingServiceConnection(this);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the store's package makes the bind intent explicit, which bindService requires on
		// recent Android releases.
		billing.setPackage("com.android.vending");
		bindService(billing, serviceConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.menu);
		Animation fade = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fade.setAnimationListener(new MenuAnimationListener(this));
		findViewById(R.id.title).startAnimation(fade);
	}

	private void loadBitmaps()
	{
		// Only the level picture is scaled, to exactly the screen size; the other bitmaps keep
		// their decoded size.
		bitmapLevel = Bitmap.createScaledBitmap(load(R.drawable.level), screenWidth, screenHeight, true);
		bitmapGameSheet = load(R.drawable.game_sheet);
		bitmapIconSheet = load(R.drawable.icon_sheet);
		bitmapPanel = load(R.drawable.preview);
		bitmapLevelBackground = load(R.drawable.level_background);
		bitmapPlayerA = load(R.drawable.icon_row);
		bitmapPlayerB = load(R.drawable.icon_row_two);
		bitmapBoardHeader = load(R.drawable.row_wide);
		bitmapGameOver = load(R.drawable.board);
		bitmapVictory = load(R.drawable.bottom);
		bitmapBoardStrip = load(R.drawable.top_strip);
		bitmapDigits = load(R.drawable.footer);
		bitmapScoreIcon = load(R.drawable.icon_one);
		bitmapMovesIcon = load(R.drawable.icon_two);
		bitmapTimerIcon = load(R.drawable.icon_three);
		bitmapCashIcon = load(R.drawable.banner);
		bitmapFade = load(R.drawable.header);
		bitmapGrid = load(R.drawable.grid);
	}

	private Bitmap load(int id)
	{
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/**
	 * Builds a pool of up to four streams, releasing any earlier pool first so its loaded sounds
	 * are freed.
	 */
	void initSounds()
	{
		if (soundPool != null)
		{
			soundPool.release();
		}
		soundPool = new SoundPool.Builder().setMaxStreams(4).build();
		// A sound's position in this table is the index playSound takes. Entries 0, 6 and 10 hold
		// no sound, so their soundIds stay 0, and the loop starts at 1.
		int[] effects = { 0, R.raw.click, R.raw.move, R.raw.connect, R.raw.block, R.raw.miss, 0, R.raw.victory,
				R.raw.panel, R.raw.chime, 0, R.raw.bonus };
		for (int i = 1; i < effects.length; i++)
		{
			if (effects[i] != 0)
			{
				soundIds[i] = soundPool.load(this, effects[i], 1);
			}
		}
	}

	/**
	 * Plays once at full volume on both channels, at priority 1 and normal rate; does nothing
	 * before initSounds has run.
	 */
	void playSound(int index)
	{
		if (soundPool != null)
		{
			soundPool.play(soundIds[index], 1f, 1f, 1, 0, 1f);
		}
	}

	/**
	 * Starts the menu track when asked and music is on, else pauses it.
	 */
	void playMusic(Boolean play)
	{
		if (musicPlayer == null)
		{
			return;
		}
		if (play && soundFlags[1])
		{
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}
		else if (musicPlayer.isPlaying())
		{
			musicPlayer.pause();
		}
	}

	/**
	 * Stores the progress under the keys loadSettings reads: the score goes to "coins" and moves
	 * left to "lives". Only the first two sound flags are kept. commit writes synchronously, so
	 * the values can be read as soon as it returns.
	 */
	void saveProgress()
	{
		getSharedPreferences("progress", MODE_PRIVATE).edit()
				.putInt("level", gameLogic.getLevel())
				.putInt("coins", gameLogic.getScore())
				.putInt("lives", gameLogic.getMovesLeft())
				.putInt("slotA", gameLogic.getPowerupsA())
				.putInt("slotB", gameLogic.getPowerupsB())
				.putInt("slotC", gameLogic.getPowerupsC())
				.putBoolean("effects", soundFlags[0])
				.putBoolean("music", soundFlags[1])
				.commit();
	}

	/**
	 * A first run finds no keys and gets level 1, no coins, three lives, empty slots and both
	 * sounds on.
	 */
	void loadSettings()
	{
		SharedPreferences progress = getSharedPreferences("progress", MODE_PRIVATE);
		gameLogic.setLevel(progress.getInt("level", 1));
		gameLogic.setScore(progress.getInt("coins", 0));
		gameLogic.setMovesLeft(progress.getInt("lives", 3));
		gameLogic.setPowerupsA(progress.getInt("slotA", 0));
		gameLogic.setPowerupsB(progress.getInt("slotB", 0));
		gameLogic.setPowerupsC(progress.getInt("slotC", 0));
		soundFlags[0] = progress.getBoolean("effects", true);
		soundFlags[1] = progress.getBoolean("music", true);
	}

	void showMenu()
	{
		findViewById(R.id.title).setVisibility(View.GONE);
		findViewById(R.id.shop_panel).setVisibility(View.GONE);
		findViewById(R.id.menu_panel).setVisibility(View.VISIBLE);
		// Play leads to the shop with the current slots, the cash button straight to a cash-mode
		// game without the shop, and quit to dialog 100.
		findViewById(R.id.btn_play).setOnClickListener(
				v -> showShop(gameLogic.getPowerupsA(), gameLogic.getPowerupsB(), gameLogic.getPowerupsC()));
		findViewById(R.id.btn_cash).setOnClickListener(v -> startBattle(true));
		// Buying coins asks the store for "credits_1000" with an empty payload; PurchaseListener
		// gets the outcome.
		findViewById(R.id.btn_buy).setOnClickListener(
				v -> billingHelper.launchPurchaseFlow(this, "credits_1000", BUY_REQUEST, new PurchaseListener(this), ""));
		findViewById(R.id.btn_quit).setOnClickListener(v -> showDialog(100));
		// Each toggle shows and edits one entry of soundFlags: 0 for effects, 1 for music.
		bindOption(R.id.toggle_effects, 0);
		bindOption(R.id.toggle_music, 1);
	}

	private void bindOption(int id, final int flag)
	{
		// The box is checked before this call attaches its listener, so showing the saved state
		// does not go through that listener.
		CompoundButton toggle = findViewById(id);
		toggle.setChecked(soundFlags[flag]);
		toggle.setOnCheckedChangeListener((button, checked) ->
		{
			soundFlags[flag] = checked;
			// A change reaches the running thread and is saved at once; for music it also starts
			// or pauses the track.
			gameLogic.setOptions(soundFlags);
			saveProgress();
			if (flag == 1)
			{
				// startBattle releases the player and nulls it, so it is rebuilt when music is
				// switched on back in the menu.
				if (musicPlayer == null)
				{
					musicPlayer = MediaPlayer.create(this, R.raw.menu);
				}
				playMusic(checked);
			}
		});
	}

	/**
	 * Remembers the slot codes, swaps the menu for the shop panel and fills the status line with
	 * level, coins, lives and the three slot names.
	 */
	void showShop(int slotA, int slotB, int slotC)
	{
		optionOne = slotA;
		optionTwo = slotB;
		optionThree = slotC;
		findViewById(R.id.title).setVisibility(View.GONE);
		findViewById(R.id.menu_panel).setVisibility(View.GONE);
		findViewById(R.id.shop_panel).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.shop_status)).setText(getString(R.string.shop_status, gameLogic.getLevel(),
				gameLogic.getScore(), gameLogic.getMovesLeft(), slotName(slotA), slotName(slotB), slotName(slotC)));
		GridView grid = findViewById(R.id.shop_grid);
		// The adapter and click listener are set only once, so showing the shop again after each
		// purchase reuses them.
		if (grid.getAdapter() == null)
		{
			grid.setAdapter(new ImageGridAdapter(this));
			grid.setOnItemClickListener(new GridItemClickListener(this));
		}
		findViewById(R.id.btn_battle).setOnClickListener(v -> startBattle(false));
	}

	/**
	 * Code 0 is an empty slot, shown as "-"; otherwise the name is itemNames[code + 2], so code 3
	 * gives "Clear 5 above".
	 */
	private String slotName(int code)
	{
		return code == 0 ? "-" : itemNames[code + 2];
	}

	/**
	 * Shows the game screen; its thread takes the progress over and starts when the surface is created.
	 */
	private void startBattle(boolean cashMode)
	{
		// The menu track ends and is released here; bindOption creates a new one if music is
		// switched on again.
		if (musicPlayer != null)
		{
			musicPlayer.stop();
			musicPlayer.release();
			musicPlayer = null;
		}
		// The menu's thread is kept so its progress can be copied into the new one after the
		// layout swap.
		GameThread progress = gameLogic;
		setContentView(R.layout.game);
		gameView = findViewById(R.id.game_view);
		gameView.setActivity(this);
		gameView.levelText = findViewById(R.id.level_text);
		gameView.victoryText = findViewById(R.id.victory_text);
		// The game layout's GameView brings a fresh thread. It gets the activity, its view, the
		// progress, the flags and the mode before startGameplay.
		gameLogic = gameView.getGameThread();
		gameLogic.setActivity(this);
		gameLogic.setGameView(gameView);
		gameLogic.setLevel(progress.getLevel());
		gameLogic.setScore(progress.getScore());
		gameLogic.setMovesLeft(progress.getMovesLeft());
		gameLogic.setPowerupsA(progress.getPowerupsA());
		gameLogic.setPowerupsB(progress.getPowerupsB());
		gameLogic.setPowerupsC(progress.getPowerupsC());
		gameLogic.setOptions(soundFlags);
		gameLogic.setCashMode(cashMode);
		GameThread.setScreenSize(screenWidth, screenHeight);
		gameLogic.startGameplay();
	}

	/**
	 * Adds lives only when pay succeeded, then shows the shop again so the status line has the new
	 * coins and lives.
	 */
	void buyLives(int cost, int lives)
	{
		if (pay(cost))
		{
			gameLogic.setMovesLeft(gameLogic.getMovesLeft() + lives);
			showShop(gameLogic.getPowerupsA(), gameLogic.getPowerupsB(), gameLogic.getPowerupsC());
		}
	}

	/**
	 * Puts the powerup code into the first empty slot.
	 */
	void buyOption(int cost, int code)
	{
		if (pay(cost))
		{
			// Slots fill in order A, B, C; with all three full, the new code replaces slot C.
			if (gameLogic.getPowerupsA() == 0)
			{
				gameLogic.setPowerupsA(code);
			}
			else if (gameLogic.getPowerupsB() == 0)
			{
				gameLogic.setPowerupsB(code);
			}
			else
			{
				gameLogic.setPowerupsC(code);
			}
			showShop(gameLogic.getPowerupsA(), gameLogic.getPowerupsB(), gameLogic.getPowerupsC());
		}
	}

	/**
	 * Takes the cost from the score when the score covers it; otherwise it shows how many coins
	 * are needed and changes nothing. Example: with 120 coins, "1 life" at 50 leaves 70, while "3
	 * lives" at 130 is refused.
	 */
	private boolean pay(int cost)
	{
		if (gameLogic.getScore() < cost)
		{
			showAlert(getString(R.string.too_few_coins, cost, gameLogic.getScore()));
			return false;
		}
		gameLogic.setScore(gameLogic.getScore() - cost);
		return true;
	}

	void showAlert(String message)
	{
		new AlertDialog.Builder(this).setMessage(message).setNeutralButton(R.string.ok, new EmptyDialogClickListener(this))
				.create().show();
	}

	/**
	 * Writes the message to the error log and also shows it in an alert.
	 */
	void logError(String message)
	{
		Log.e("Do not Kill The Banker", message);
		showAlert(message);
	}

	/**
	 * Kept in a static field, so it outlives this activity instance.
	 */
	static void setCurrentPurchase(BillingRequest purchase)
	{
		currentPurchase = purchase;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// One ConfirmDialog class serves the quit question and every item purchase;
		// onPrepareDialog sets its text for each id.
		return new ConfirmDialog(this, this, id);
	}

	/**
	 * Runs before every showing, so the text follows the id each time. Id 100 is the quit
	 * question; any other id indexes the items, so id 1 asks about "3 lives" for 130 coins.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Makes sure the dialog's views exist: not every host creates it before preparing it
		dialog.create();
		((ConfirmDialog) dialog).messageText.setText(id == 100 ? getString(R.string.quit_question)
				: getString(R.string.buy_question, itemNames[id], itemCosts[id]));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that are not the purchase flow's go on to Activity's own handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
