/*
 * Runs a block-matching game on its own thread. Each frame is drawn onto a SurfaceHolder canvas
 * while run holds the holder's lock, and handleTouch takes the same lock, so a touch is handled
 * only between frames. On the first frame, run builds the layout, tinted tiles, icons and a new
 * PlayBoard from the screen size and the activity's bitmaps. After that, each frame calls
 * updateFrame to pace the loop and advance sounds, particles, dropped blocks, restarts and the
 * lost and won states, then paints the board, the sliding powerup panel and the digit score bar.
 * handleTouch turns a touch into a board move with nearby retries, a powerup from the panel, a
 * cash-mode quit, or the end-of-round scoring and the return to the menu. The owner must call
 * setActivity, setScreenSize and markRunning before start, because run, playEffect and stopThread
 * use the activity and run exits at once while running is false.
 */
package com.calvidor.playblocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

/**
 * Thread that runs the game loop: it updates the board state, handles touches
 * and draws the board, the powerup panel and the score bar on the surface.
 *
 * Game states: 3 starting, 5 playing, 6 lost, 7 won.
 * States of the powerup panel (panelState): 0 closed, 1 opening, 2 open, 3 closing.
 */
final class GameThread extends Thread {

    private static final String unusedTag = null;

    /**
     * Static, so every GameThread shares one screen size. setScreenSize must run before the first
     * frame, because run derives the cell size, the digit size and every scaled bitmap from these
     * two values.
     */
    static int screenWidth;
    static int screenHeight;

	/**
	 * Tile bitmaps built on the first frame. tileOne is cut from the sprite sheet and scaled to
	 * one cell. tileTwo to tileSeven start as mutable copies of it and are then tinted. tileEight
	 * is cut from a second sheet region and scaled to one cell.
	 */
	private Bitmap tileOne;
	private Bitmap tileTwo;
	private Bitmap tileThree;
	private Bitmap tileFour;
	private Bitmap tileFive;
	private Bitmap tileSix;
	private Bitmap tileSeven;
	private Bitmap tileEight;
	/**
	 * Scaled at init to one and a half cells in each direction and passed to the PlayBoard.
	 */
	private Bitmap bonusBitmap;
	private Bitmap headerBitmap;
	private Bitmap gameOverBitmap;
	private Bitmap victoryBitmap;
	private Bitmap stripBitmap;
	/**
	 * Taken from the activity at init whenever this field is null or recycled, and freed by
	 * recycleSheet. Every tile, bonus and drop bitmap is cut from it.
	 */
	private Bitmap spriteSheet;
	private Bitmap boardTexture;
    private Bitmap background;
    private Bitmap iconSheet;
	/**
	 * Scaled at init to 200/720 of the screen width and 100/1280 of its height, which is 300 by
	 * 150 on a 1080 by 1920 screen. The slot hotspots in handleTouch and the slot sprites in run
	 * are placed as fractions of this size.
	 */
	private Bitmap panelBitmap;
	/**
	 * Loaded only when the matching powerups field is non-zero, so it stays null for a slot that
	 * starts empty. handleTouch checks each icon for null before reading its width.
	 */
	private Bitmap powerupIconA;
	private Bitmap powerupIconB;
	private Bitmap powerupIconC;
	/**
	 * Four cells wide and one cell high. Every cell claimed by a powerup or a landed drop gets a
	 * fade sprite built from this bitmap.
	 */
	private Bitmap fadeBitmap;
	/**
	 * Built at init only when some powerup slot is filled. A is one cell in size and used for
	 * single random drops. B, C and D are one and a half cells and used for a whole row, a whole
	 * column, and the row-and-column cross.
	 */
	private Bitmap dropBitmapA;
	private Bitmap dropBitmapB;
	private Bitmap dropBitmapC;
	private Bitmap dropBitmapD;
	/**
	 * Ten glyphs side by side, each digitWidth wide after scaling, so digit d is read from x = d *
	 * digitWidth.
	 */
	private Bitmap digitSheet;
	private Bitmap cashIcon;

	String unusedText = "";

	/**
	 * Static scratch rectangles reused for every digit blit, so drawing the score creates no new
	 * Rect per frame. Being static, they are shared by all instances.
	 */
	static Rect srcRect = new Rect();
	static Rect dstRect = new Rect();
    /**
     * Scratch references. currentParticle and drawParticle hold the list entry being updated or
     * drawn, and newParticle holds the last explosion created.
     */
    public static Explosion currentParticle = new Explosion();
	public static Sprite tempBlockA = new Sprite();
	public static Sprite tempBlockB = new Sprite();
    public static Explosion drawParticle = new Explosion();
    public static Explosion newParticle = new Explosion();

	/**
	 * When true, the round is in cash mode. No moves are counted, the time limit comes from
	 * PlayBoard.randomInRange(60, 120), the tiles get a random scheme, and the powerup panel is
	 * never opened. The score bar also shows a cash icon that quits the round when touched.
	 */
	boolean cashMode = false;

	/**
	 * Time of the previous frame in nanoseconds. It starts at 0, so the first updateFrame measures
	 * a huge gap, skips the sleep and only yields.
	 */
	private double lastTickNanos;
    double nowNanos;
    double elapsedMs;

    /**
     * Private and only ever cleared, so the layout and bitmap setup in run happens once per
     * GameThread, on its first frame. needsBoardInit follows the same rule.
     */
    private boolean needsInit = true;
    /**
     * Lets state 3 send its level messages and save progress once before run moves on to state 5.
     * startGameplay sets it back to true.
     */
    public boolean startPending = true;
    /**
     * Loop flag for run: markRunning sets it and stopThread clears it. It must be true before
     * start is called, otherwise run returns without drawing a frame.
     */
    private boolean running = false;
	public double unusedScale = 0;

    /**
     * Monitor for pauseRendering and resumeRendering; waiting is only written while this lock is
     * held.
     */
    private Object lock = new Object();
    private boolean waiting;

	int unusedCounterA = 0;
    int unusedCounterB = 0;
	int unusedCounterC = 0;
	int unusedCounterD = 0;
	int unusedCounterE = 0;
	public int unusedCounterF = 0;
	public int unusedCounterG = 0;

	public boolean unusedFlagA = false;
	private boolean unusedFlagB = true;
	private boolean unusedFlagC = true;

    private Bitmap scoreIcon;
    private Bitmap movesIcon;
    private Bitmap timerIcon;

    MediaPlayer musicPlayer;
	MediaPlayer alternatePlayer;
    /**
     * Game state as listed in the class comment. startGame sets 3, and run and startGameplay set
     * 5. updateFrame moves 5 to 6 or 7, and handleTouch reads the state to decide what a touch
     * means.
     */
    int state = 0;
    /**
     * Makes the time-bonus percentage and the victory message happen on the first won frame only.
     * handleTouch sets it back to true before it leaves the won screen.
     */
    boolean firstVictoryFrame = true;
    /**
     * Score when the round's board was built. Each playing frame rebuilds score as baseScore plus
     * roundScore, so during play the shown score always follows these two values.
     */
    int baseScore;
    /**
     * Highest board.filledCount seen this round. It only grows during a round and is set back to 0
     * when the board reports a restart.
     */
    int roundScore;
    int score;
    /**
     * Percent of the time limit still left at the win, set on the first won frame and read by
     * handleTouch for the time bonus.
     */
    int scorePercent = 0;
    /**
     * Moves left before a restart loses the game. setMovesLeft caps it at 99, and the score bar
     * shows 00 for a negative count.
     */
    int movesLeft = 0;
    int resetCounter = 0;
	/**
	 * Nudge distances for retrying a missed touch, one fifth of a cell each. They are set only
	 * when compactLayout is chosen, and are read only on that path.
	 */
	int stepX = 0;
	int stepY = 0;

	/**
	 * Levels above this get a random tile scheme at init, and the round part of their win score is
	 * doubled.
	 */
	int levelLimit = 100;

    /**
     * Powerup code held in each panel slot, where 0 means empty. The same value picks the icon
     * through loadIcon and the effect through applyPowerup. It is set to 0 when the slot is used
     * and when the game is lost.
     */
    int powerupsA;
    int powerupsB;
    int powerupsC;

    /**
     * Set at init to screenWidth / 11 and used as both the width and the height of a digit, so
     * eleven slots span the screen: 98 pixels on a 1080 pixel wide screen.
     */
    int digitWidth;
    int digitHeight;
    int digitX;
	int digitRowY = 0;
    int digitPadY;
    int digitGap = 0;

    /**
     * Rebuilt for each hit test in handleTouch: the player cell, the cash icon area, or the close
     * area of the panel.
     */
    Rect touchRect;

    private Bitmap frameBitmapA;
    private Bitmap frameBitmapB;

    /**
     * Panel sprite. run moves it each frame it is shown, and handleTouch reads its position to
     * place the slot hotspots, so the hotspots follow the panel's last drawn position.
     */
    private Sprite panelSprite;
    private Sprite slotSpriteA;
    private Sprite slotSpriteB;
    private Sprite slotSpriteC;

    /**
     * Set when the slot's powerup is applied and cleared at init. A used slot is no longer drawn,
     * and a touch on it only closes the panel.
     */
    private Boolean slotUsedA = false;
	private Boolean slotUsedB = false;
	private Boolean slotUsedC = false;
	private Boolean bonusSoundPlayed = false;

	int cellHeight;
    int cellWidth;
	/**
	 * Seconds left, recomputed by the score drawing on each playing frame. The won frame reads the
	 * last value, so the time bonus reflects the final playing frame.
	 */
	private long timeLeft = 0;
    /**
     * Wall-clock millisecond time from System.currentTimeMillis, taken when the clock starts on a
     * touch.
     */
    private long timerStart = 0;
	/**
	 * Seconds allowed. addTime raises it mid-round, which raises timeLeft on the next frame
	 * because timeLeft is derived from it. In normal mode a collapse resets it from the level.
	 */
	public int timeLimit = 0;
    /**
     * Set by a touch in state 5 while it is false, and cleared when a collapse begins, so the
     * clock restarts from the full limit on the next touch after each rewind.
     */
    private boolean timerRunning = false;

	/**
	 * Extra rows of height kept beyond the grid. cellHeight is screenHeight / (gridRows +
	 * rowPadding), which is 1920 / 17 = 112 on a 1920 pixel tall screen.
	 */
	int rowPadding = 3;
    /**
     * Board size in cells, see {@link PlayBoard}
     */
    public static int gridColumns = 9;
    public static int gridRows = 14;

    /**
     * Passed to the PlayBoard constructor. It is filled at init in an order where index 3 holds
     * tileFive and index 4 holds tileFour, so a tint given to tileFour shows at board index 4.
     */
    private Bitmap[] tileBitmaps = new Bitmap[8];

    public int level = 1;
	public int[] bonusSteps = {5,7,9};

    public float touchX = 0;
    public float touchY = 0;
    /**
     * A touch on the player cell moves it from 0 to 1, and any touch while open moves it from 2 to
     * 3. run moves 1 to 2 and 3 to 0 when panelOffset reaches its end.
     */
    int panelState = 0;
    int touchResult = 0;

    /**
     * X offsets of the digit slots in the score bar.
     */
    public int digitOffsets[] = new int[19];
	/**
     * Pointer to the surface we're rendering to.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Slide position of the panel in tenths of its height: 10 is fully raised and 0 is fully
     * shown. It moves one step per frame, so opening or closing takes about eleven frames.
     */
    int panelOffset = 10;

	/**
     * The game board used by the rendering thread.
     */
    PlayBoard board;

    /**
     * Pointers to context variables we need to refer to.
     */
    public Context context;
    public MainActivity activity;
    public GameView view;
    private Handler handler;
	Paint paint = null;
	/**
     * Pointer to the vibration service of the device.
     */
    private Vibrator vibrator;

    public boolean effects = true;
    public boolean music = true;
    public boolean vibrate = true;
    public boolean portrait = true;

    private Random random = new Random();
    /**
     * True for screens under 1000 pixels high. On those screens a missed touch is retried at eight
     * nearby points before it counts as a miss; on taller screens a miss rewinds at once.
     */
    boolean compactLayout = false;

    /**
     * Raw list of Explosion objects. spawnParticle and the collapse code add to it, updateFrame
     * updates it, and drawParticles draws and prunes it. The adds from handleTouch happen under
     * the same surfaceHolder lock that run holds for a frame, so the list never changes mid-frame.
     */
    public ArrayList particles = new ArrayList();
    public int particleCount = 10;
    public int particleSize = 10;
    public int backgroundOffset = 0;
    // Flag for starting and resetting the board state as and when necessary
    private boolean needsBoardInit = true;
    private int collapseFrames = 0;
    public Sprite newBlock;
    public String statusText = "";
    /**
     * Target frame time in milliseconds. updateFrame sleeps off whatever remains of it, and
     * stopThread uses it as the slice for each wait.
     */
    private int frameDelayMs = 15;
    /**
     * One Bundle reused by every status message, so each message carries every key put so far, not
     * only the newest one.
     */
    public Bundle dataBundle = new Bundle();

    public String scoreText = "";
    /**
     * Set when the cash icon is touched. Cash-mode frames drawn afterwards show the score without
     * the round's part.
     */
    boolean quitRequested = false;

    public Message message;

    /**
     * Cleared by startGameplay. run starts the looping track on the first state-5 frame after
     * that, then sets this again.
     */
    Boolean musicStarted = false;
    Boolean unusedBoolean = false;
    /**
     * Only stores the handles. activity and view stay null until setActivity and setGameView, and
     * setActivity is required before start.
     */
    public GameThread(SurfaceHolder surfaceHolder, Context context,
                      Handler handler) {
        // get handles to some important objects
        this.surfaceHolder = surfaceHolder;
        this.context = context;
        this.activity = null;
        this.view = null;
        this.handler = handler;
        // initialise vibration service
        if(vibrate){
        // vibrate still holds its field initialiser true here, because setOptions can only run
        // after construction. The vibrator service is therefore always requested, and is ready if
        // vibrate is switched on later.
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);}
    }

	private void spawnParticle(float x, float y){
		// Adds a black burst at a panel slot when its powerup is used, at half the normal particle
		// size. updateFrame animates it and drawParticles removes it once finished.
		newParticle = new Explosion(particleCount, (int)x, (int)y, Color.BLACK, ((particleSize)/2),screenWidth, screenHeight);
		particles.add(newParticle);
	}

    /**
     * Sets the screen dimensions shared by the thread.
     *
     * @param w width in pixels
     * @param h height in pixels
     */
    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Changes the bitmap colour whilst maintaining the underlying texture,
     * using the green channel as shade. The first row and column become white.
     * @param bmp     bitmap to colour overlay
     * @param red     red channel of target colour
     * @param green   "
     * @param blue    "
     */
    private static void tintBitmap(Bitmap bmp, int red, int green, int blue) {
        // Reads the whole bitmap into one flat ARGB array and writes it back at the end, so the
        // bitmap must be mutable.
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        int[] pixels = new int[height * width];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // Index i < width is the top row, and i % width == 0 is the left column. Both are forced
        // to opaque white whatever their shade.
        for(int i = 0; i < pixels.length; ++i)
        {
            if(i< width)
            {
                pixels[i]=0xFFFFFFFF;
            }else if((i%width)==0){
                pixels[i]=0xFFFFFFFF;
            }
            else{
                // The green channel is the shade: green 255 means full brightness, so the pixel
                // becomes exactly the target colour. The original red, blue and alpha are
                // discarded.
                if((((pixels[i] >> 8) & 0XFF)== 0XFF)
                   )
                {
                    // Subtracting 16777216 gives an alpha of 0xFF in two's complement. Because
                    // each channel is 0 to 255, the additions never carry into a neighbouring
                    // field, so this equals ORing the fields. Callers must keep their channels in
                    // that range.
                    pixels[i] = (red << 16) - 16777216 + (green << 8) + (blue);
                }  else{
                    // Darker shades subtract the same amount, 255 minus green, from every target
                    // channel, clamped at 0. Example: green 200 with target 255, 191, 224 gives
                    // 200, 136, 169.
                    int rr = (red - (255 - ((pixels[i] >> 8) & 0XFF)));
                    int bb =(blue - (255 - ((pixels[i] >> 8) & 0XFF)));
                    int gg =(green - (255 - ((pixels[i] >> 8) & 0XFF)));
                    if(rr < 0)
                        rr = 0;
                    if(bb < 0)
                        bb = 0;
                    if(gg < 0)
                        gg = 0;
                    pixels[i] = (rr << 16) - 16777216 + (gg << 8) + (bb);
                }
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

	private void drawParticles(Canvas canvas){
		// Draws live explosions and removes finished ones in the same pass. The i-- after remove
		// keeps the index on the element that slid into the freed place.
		if(!particles.isEmpty()){
			for(int i=0; i < particles.size();i++){
				drawParticle =(Explosion)(particles.get(i));
				//Make sure we have an explosion object
				if(drawParticle != null) {
					//Check if it's active
					if (!drawParticle.isFinished()) {
						drawParticle.draw(canvas);
					}
				}
				if(drawParticle.isFinished())
					particles.remove(i--);
			}

		}
	}

	/**
     * Draws the score and the timer (cash mode).
     *
     * @param canvas
     *            the canvas on which to draw.
     */
    private void drawScore(Canvas canvas, int score) {

			// Clamps the score to the three score slots and pads single digits with a leading
			// zero, so 7 is drawn as 07 and 1234 as 999.
			if (score > 999) score = 999;
            scoreText = String.valueOf(score);
            if (score < 10) {
                scoreText = "0" + scoreText;
            }
            char[] digits = scoreText.toCharArray();

			// These three fields are reset for each group of digits. Only digitX feeds the blit,
			// as the glyph's x in the digit sheet.
			digitX = 0;
			digitPadY = 0;
			digitGap = 0;
			// The bar sits half a cell below the top of the screen; every icon and digit in it
			// shares this y.
			digitRowY = (int)(cellHeight*0.5);
			canvas.drawBitmap(scoreIcon, digitOffsets[0], digitRowY, null);

			for(int i =0; i<scoreText.length(); i++)
			{
				// Maps the character to its glyph column: digit d starts at d * digitWidth in the
				// sheet, so '4' starts at 4 * 98 = 392 on a 1080 pixel wide screen.
				if(digits[i]=='0')digitX = 0;
				if(digits[i]=='1')digitX = digitWidth*1;
				if(digits[i]=='2')digitX = digitWidth*2;
				if(digits[i]=='3')digitX = digitWidth*3;
				if(digits[i]=='4')digitX = digitWidth*4;
				if(digits[i]=='5')digitX = digitWidth*5;
				if(digits[i]=='6')digitX = digitWidth*6;
				if(digits[i]=='7')digitX = digitWidth*7;
				if(digits[i]=='8')digitX = digitWidth*8;
				if(digits[i]=='9')digitX = digitWidth*9;

				srcRect.left = digitX;
				srcRect.top = 0;
				srcRect.right = digitX + digitWidth;
				srcRect.bottom = digitHeight;

				// Digit i of the score goes into slot i + 1, just after the score icon in slot 0.
				dstRect.left = digitOffsets[i+1];
				dstRect.top = (digitRowY);
				dstRect.right = dstRect.left + digitWidth;
				dstRect.bottom = digitRowY +digitHeight;

				canvas.drawBitmap(digitSheet, srcRect, dstRect, null);
			}
			// The cash icon is three digit widths wide and covers slots 4 to 6. handleTouch tests
			// the same area to quit the round.
			canvas.drawBitmap(cashIcon, digitOffsets[4], digitRowY, null);
			
			if (timerRunning) {
                // Whole seconds left, by integer division of the elapsed milliseconds: a limit of
                // 60 after 23400 ms gives 60 - 23 = 37.
                timeLeft = ((timeLimit) - ((System.currentTimeMillis() - timerStart) / 1000));

                // Check if the timer has expired
                if (timeLeft < 0) {
                    // Setting rewinding hands the expiry to updateFrame, which on the next frame
                    // stops the clock and, outside cash mode, resets the limit. Returning skips
                    // the timer digits for this frame.
                    if (!board.rewinding) {
                        board.rewinding = true;
                        return;
                    }
                }
            } else {
                // Before the first touch of a round, or after a collapse, the full limit is shown.
                timeLeft = timeLimit;
            }
            scoreText = String.valueOf(timeLeft);

            if (timeLeft < 10) {
                scoreText = "0" + scoreText;
            }
            char[] digitsB = scoreText.toCharArray();

			digitX = 0;
			digitPadY = 0;
			digitGap = 0;

			canvas.drawBitmap(timerIcon, digitOffsets[7], digitRowY, null);

			for(int i =0; i<scoreText.length(); i++)
			{
				if(digitsB[i]=='0')digitX = 0;
				if(digitsB[i]=='1')digitX = digitWidth*1;
				if(digitsB[i]=='2')digitX = digitWidth*2;
				if(digitsB[i]=='3')digitX = digitWidth*3;
				if(digitsB[i]=='4')digitX = digitWidth*4;
				if(digitsB[i]=='5')digitX = digitWidth*5;
				if(digitsB[i]=='6')digitX = digitWidth*6;
				if(digitsB[i]=='7')digitX = digitWidth*7;
				if(digitsB[i]=='8')digitX = digitWidth*8;
				if(digitsB[i]=='9')digitX = digitWidth*9;

				srcRect.left = digitX;
				srcRect.top = 0;
				srcRect.right = digitX + digitWidth;
				srcRect.bottom = digitHeight;

				// Timer digits fill slots from 8 onward, after the clock icon in slot 7. A
				// three-digit value such as 105 reaches slot 10, the last slot inside the screen.
				dstRect.left = digitOffsets[i+8];
				dstRect.top = (digitRowY);
				dstRect.right = dstRect.left + digitWidth;
				dstRect.bottom = (digitRowY) +digitHeight;

				canvas.drawBitmap(digitSheet, srcRect, dstRect, null);
			}
    }
    /**
     * Draws the score, the moves left and the timer.
     */
    private void drawScores(Canvas canvas, int score, int moves) {

        // Same score rule as the cash bar: at most 999, and a leading zero below 10, drawn into
        // slots 1 to 3.
        if (score > 999) score = 999;
        scoreText = String.valueOf(score);
        if (score < 10) {
            scoreText = "0" + scoreText;
        }
        char[] digits = scoreText.toCharArray();
        digitX = 0;
        digitPadY = 0;
        digitGap = 0;

        digitRowY = (int)(cellHeight*0.5);
        canvas.drawBitmap(scoreIcon, digitOffsets[0], digitRowY, null);

		for(int i =0; i<scoreText.length(); i++)
		{
			if(digits[i]=='0')digitX = 0;
			if(digits[i]=='1')digitX = digitWidth*1;
			if(digits[i]=='2')digitX = digitWidth*2;
			if(digits[i]=='3')digitX = digitWidth*3;
			if(digits[i]=='4')digitX = digitWidth*4;
			if(digits[i]=='5')digitX = digitWidth*5;
			if(digits[i]=='6')digitX = digitWidth*6;
			if(digits[i]=='7')digitX = digitWidth*7;
			if(digits[i]=='8')digitX = digitWidth*8;
			if(digits[i]=='9')digitX = digitWidth*9;

			srcRect.left = digitX;
			srcRect.top = 0;
			srcRect.right = digitX + digitWidth;
			srcRect.bottom = digitHeight;

			dstRect.left = digitOffsets[i+1];
			dstRect.top = (digitRowY);
			dstRect.right = dstRect.left + digitWidth;
			dstRect.bottom = (digitRowY) +digitHeight;

			canvas.drawBitmap(digitSheet, srcRect, dstRect, null);
		}
		
		
        // Moves use slots 5 and 6 after the moves icon in slot 4, so they are capped at 99. A
        // negative count becomes "0" and then "00" through the padding below.
        if (moves > 99) moves = 99;

        if (moves >= 0){
            scoreText = String.valueOf(moves);
        }else{
            scoreText = String.valueOf(0);
        }
        if (moves < 10) {
            scoreText = "0" + scoreText;
        }

        char[] digitsB = scoreText.toCharArray();

        digitX = 0;
        digitPadY = 0;
        digitGap = 0;
		canvas.drawBitmap(movesIcon, digitOffsets[4], digitRowY, null);

		for(int i =0; i<scoreText.length(); i++)
		{
			if(digitsB[i]=='0')digitX = 0;
			if(digitsB[i]=='1')digitX = digitWidth*1;
			if(digitsB[i]=='2')digitX = digitWidth*2;
			if(digitsB[i]=='3')digitX = digitWidth*3;
			if(digitsB[i]=='4')digitX = digitWidth*4;
			if(digitsB[i]=='5')digitX = digitWidth*5;
			if(digitsB[i]=='6')digitX = digitWidth*6;
			if(digitsB[i]=='7')digitX = digitWidth*7;
			if(digitsB[i]=='8')digitX = digitWidth*8;
			if(digitsB[i]=='9')digitX = digitWidth*9;

			srcRect.left = digitX;
			srcRect.top = 0;
			srcRect.right = digitX + digitWidth;
			srcRect.bottom = digitHeight;

			// Move digit i goes into slot i + 5.
			dstRect.left = digitOffsets[i+5];
			dstRect.top = (digitRowY);
			dstRect.right = dstRect.left + digitWidth;
			dstRect.bottom = (digitRowY) +digitHeight;

			canvas.drawBitmap(digitSheet, srcRect, dstRect, null);
		}
        if (timerRunning) {
            // Same clock rule as the cash bar: the limit minus whole elapsed seconds, or the full
            // limit while the clock is stopped.
            timeLeft = ((timeLimit) - ((System.currentTimeMillis() - timerStart) / 1000));

            // On expiry this sets rewinding once and returns before the timer is drawn for that
            // frame.
            if (timeLeft < 0) {
                if (!board.rewinding) {
                    board.rewinding = true;
                    return;
                }
            }
        } else {
            timeLeft = timeLimit;
        }
        scoreText = String.valueOf(timeLeft);

        if (timeLeft < 10) {
            scoreText = "0" + scoreText;
        }
        char[] digitsC = scoreText.toCharArray();

        digitX = 0;
        digitPadY = 0;
        digitGap = 0;
		canvas.drawBitmap(timerIcon, digitOffsets[7], digitRowY, null);

		for(int i =0; i<scoreText.length(); i++)
		{
			if(digitsC[i]=='0')digitX = 0;
			if(digitsC[i]=='1')digitX = digitWidth*1;
			if(digitsC[i]=='2')digitX = digitWidth*2;
			if(digitsC[i]=='3')digitX = digitWidth*3;
			if(digitsC[i]=='4')digitX = digitWidth*4;
			if(digitsC[i]=='5')digitX = digitWidth*5;
			if(digitsC[i]=='6')digitX = digitWidth*6;
			if(digitsC[i]=='7')digitX = digitWidth*7;
			if(digitsC[i]=='8')digitX = digitWidth*8;
			if(digitsC[i]=='9')digitX = digitWidth*9;

			srcRect.left = digitX;
			srcRect.top = 0;
			srcRect.right = digitX + digitWidth;
			srcRect.bottom = digitHeight;

			dstRect.left = digitOffsets[i+8];
			dstRect.top = (digitRowY);
			dstRect.right = dstRect.left + digitWidth;
			dstRect.bottom = (digitRowY) +digitHeight;

			canvas.drawBitmap(digitSheet, srcRect, dstRect, null);
		}

    }

    private void sendStatus(String key, String value){
        // Posts one message to the handler. The shared dataBundle goes into every message, so the
        // receiver also sees keys from earlier calls, such as the last level text next to a new
        // STATE value.
        message = handler.obtainMessage();
        dataBundle.putString(key, value);
        message.setData(dataBundle);
        handler.sendMessage(message);
    }

    private static int randomInRange(int min, int max) {
        // Inclusive on both ends. Math.random is in [0, 1), so min + r * (max - min + 1) truncates
        // to min..max. For 1 and 24, r = 0.999 gives 1 + 23.976, cut to 24.
        return (int) (min + Math.random() * ((max - min)+1));
    }

    private void notifyStatus(String key, String value){
        // Same posting as sendStatus. It is used on the way back to the menu to send an empty
        // STATE.
        message = handler.obtainMessage();
        dataBundle.putString(key, value);
        message.setData(dataBundle);
        handler.sendMessage(message);
    }
    private Bitmap loadIcon(int iconRef){
        Bitmap bmp;
        Bitmap bmpScaled;
        int offSet = 70;
        // Icons sit in a grid seven wide of 70 pixel squares. Code 9 is column 9 % 7 = 2 and row 9
        // / 7 = 1, the square at 140, 70.
        bmp = Bitmap.createBitmap(iconSheet,
                (iconRef%7)*70, (iconRef/7)*offSet, 70, 70);
        // Scaled to a square of 70/720 of the screen width, which is 105 pixels at 1080.
        bmpScaled = Bitmap.createScaledBitmap(bmp, ((screenWidth*70)/720), ((screenWidth*70)/720), true);

        return bmpScaled;

    }

    private void applyPowerup(int code){

        // Code table: 1 to 6 clear cells through usePowerupGroup, and 7 to 9 drop 1, 3 or 5 random
        // blocks. 10 to 12 add 5, 15 or 30 seconds, and 13 to 15 drop a row, a column, or both.
        // Any other code does nothing.
        switch(code) {
            // Clear cells above the player
            case 1: usePowerupGroup(1);
                break;
            case 2: usePowerupGroup(2);
                break;
            case 3: usePowerupGroup(3);
                break;
            // Clear cells around the player
            case 4: usePowerupGroup(4);
                break;
            case 5: usePowerupGroup(5);
                break;
            case 6: usePowerupGroup(6);
                break;
            // Drop blocks at random
            case 7: dropRandomBlocks(1);
                break;
            case 8: dropRandomBlocks(3);
                break;
            case 9: dropRandomBlocks(5);
                break;
            // Add time
            case 10: addTime(5);
                break;
            case 11: addTime(15);
                break;
            case 12: addTime(30);
                break;
            // Drop a random line of blocks
            case 13:
                // A row index, used as the second index because cells is indexed [column][row].
                int line = randomInRange(0, gridRows-1);
                for (int d = 0; d < (gridColumns); d++) {
                    // Drop bitmaps B to D are 1.5 cells wide, so shifting left by a quarter cell
                    // centres them. A left edge of x - w/4 plus half of 1.5w puts the centre at x
                    // + w/2.
                    int xB = (int) (board.cells[d][line].posX) - cellWidth/4;
                    int yB = (int) (board.cells[d][line].posY);

                    // Each block starts one drop-bitmap height above the screen and falls to the
                    // cell's y. updateFrame claims the cell once the overlay sprite reports
                    // hidden.
                    newBlock = new Sprite(dropBitmapB, xB, -dropBitmapA.getHeight(), yB, d, line);
                    board.addOverlay(newBlock);
                    playEffect(4);
                }
            break;
            // Drop a random column of blocks
            case 14:
                int column = randomInRange(0, gridColumns-1);
                for (int d = 0; d < (gridRows); d++) {
                    int xB = (int) (board.cells[column][d].posX) - cellWidth/4;
                    int yB = (int) (board.cells[column][d].posY);

                    newBlock = new Sprite(dropBitmapC, xB, -dropBitmapA.getHeight(), yB, column, d);
                    board.addOverlay(newBlock);
                    playEffect(4);
                }
                break;
            // Drop a random line and a random column of blocks
            case 15:
                int crossRow = randomInRange(0, gridRows-1);
                for (int d = 0; d < (gridColumns); d++) {
                    int xB = (int) (board.cells[d][crossRow].posX) - cellWidth/4;
                    int yB = (int) (board.cells[d][crossRow].posY);

                    newBlock = new Sprite(dropBitmapD, xB, -dropBitmapA.getHeight(), yB, d, crossRow);
                    board.addOverlay(newBlock);
                    playEffect(4);
                }

                // The column is drawn independently of the row, so it can cross the row in one
                // cell, and that cell then gets two overlays.
                int crossColumn = randomInRange(0, gridColumns-1);
                for (int d = 0; d < (gridRows); d++) {
                    int xB = (int) (board.cells[crossColumn][d].posX) - cellWidth/4;
                    int yB = (int) (board.cells[crossColumn][d].posY);

                    newBlock = new Sprite(dropBitmapD, xB, -dropBitmapA.getHeight(), yB, crossColumn, d);
                    board.addOverlay(newBlock);
                    playEffect(4);
                }
                break;

        }
    }

    private void addTime(int time){
        // In normal mode the added seconds last only until the next collapse, which resets
        // timeLimit from the level.
        timeLimit = timeLimit + time;
    }

    /**
     * Picks `number` cells, skipping claimed ones, and then drops a cell-sized block on
     * each. The first pick is always taken.
     */
    private void dropRandomBlocks(int number){
        int targetX = 0;
        int targetY = 0;

        ArrayList targetColA = new ArrayList();
        ArrayList targetRowA = new ArrayList();

            // Candidates are drawn until an unclaimed cell comes up. After the first pick, a
            // candidate is kept only when some earlier pick shares neither its column nor its row;
            // otherwise the search draws again.
            for (int i = 0; i < number; i++) {
                boolean searching = true;
                while (searching) {

                    targetX = randomInRange(0, (gridColumns - 1));
                    targetY = randomInRange(0, (gridRows - 1));
                    if(!(board.cells[targetX][targetY].type == PlayBoard.CLAIMED)) {

                        // This break leaves the while loop directly, ending the search for the
                        // first pick.
                        if (targetColA.isEmpty()) {
                            targetColA.add(targetX);
                            targetRowA.add(targetY);
                            break;
                        }

                        for (int c = 0; c < targetColA.size(); c++) {
                                if (!((targetX == (int) targetColA.get(c)) ||
                                        (targetY == (int) targetRowA.get(c)))) {
                                    searching = false;
                                    targetColA.add(targetX);
                                    targetRowA.add(targetY);
                                    break;
                            }
                        }
                    }
                }
            }

        // Every pick gets a one-cell block falling from above the screen, with no horizontal
        // offset because dropBitmapA is exactly one cell wide.
        for (int i = 0; i < number; i++) {
            int xB = (int) (board.cells[(int)targetColA.get(i)][(int)targetRowA.get(i)].posX);
            int yB = (int) (board.cells[(int)targetColA.get(i)][(int)targetRowA.get(i)].posY);

            newBlock = new Sprite(dropBitmapA, xB, -dropBitmapA.getHeight(), yB, (int)targetColA.get(i), (int)targetRowA.get(i));
            board.addOverlay(newBlock);

            playEffect(4);
        }

        targetColA.clear();
        targetRowA.clear();
    }


    private void usePowerupGroup(int code) {

        // Codes 1 to 3 clear 1, 3 or 5 cells above the player. Codes 4 to 6 clear the four edge
        // neighbours, the four corners, or all eight.
        switch (code) {

            case 1: clearColumnAbove(1);
                break;
            case 2: clearColumnAbove(3);
                break;
            case 3: clearColumnAbove(5);
                break;
            case 4: clearAroundCell(1);
                break;
            case 5: clearAroundCell(2);
                break;
            case 6: clearAroundCell(3);
                break;
        }
    }

    private void clearColumnAbove(int offset){
        // Walks upward from a = 1 to offset. The test playerRow > a keeps the target row at 1 or
        // more, so with playerRow 3 and offset 5 only rows 2 and 1 are claimed.
        for(int a = 1; a<=offset; a++){
            if (((board.playerRow) > a)){

                // Claimed cells are left alone here and in the neighbour-clearing methods.
                if(!(board.cells[board.playerCol][board.playerRow-a].type == PlayBoard.CLAIMED)) {

                    // x comes from the player cell, which is in the same column as the target; y
                    // comes from the target row.
                    int xB =(int)board.cells[board.playerCol][board.playerRow].posX;
                    int yB =(int)board.cells[board.playerCol][board.playerRow-a].posY;

                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                    board.claimCell(board.playerCol, (board.playerRow-a));
                    board.addSprite(newBlock);

                    playEffect(4);
                 }
            }
        }
    }

    private void clearAroundCell(int mode){
                    // Mode 1 takes the edge neighbours and mode 2 the corners. Mode 3 runs both
                    // passes, so up to eight cells are claimed, each skipped if already claimed.
                    if (mode == 1) {
                        clearCrossNeighbors();
                    }
                    if (mode == 2) {
                        clearDiagonalNeighbors();
                    }
                    if (mode == 3) {
                        clearCrossNeighbors();
                        clearDiagonalNeighbors();
                    }
    }

    private void playEffect(int index) {
        // Sound indexes go to activity.playSound only while effects are on; activity must already
        // be set.
        if (effects) {
            activity.playSound(index);
        }
    }

    private void returnToMenu(){
        // Used after a won round outside cash mode. It keeps cashMode and hands the current
        // powerup codes to the shop screen. showMenuFromGame instead clears cashMode and opens the
        // main menu.
        resetCounter = 0;
        notifyStatus("STATE", "");
        // stopThread ends the loop and waits for this thread to end, so this path must not run on
        // the game thread itself; a thread waiting for its own end never returns. After it returns
        // run has exited, so clearing the board lists below cannot race with drawing.
        stopThread();
        clearBoardLists();
        activity.saveProgress();
        activity.loadSettings();
        activity.initSounds();
        activity.musicPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.menu);
        activity.playMusic(true);
        activity.setContentView(R.layout.menu);
        activity.showShop(powerupsA, powerupsB, powerupsC);
        activity.gameView.requestLayout();
    }

    private void showMenuFromGame(){
        // Used for lost rounds, for won cash rounds and for the cash quit icon. Because cashMode
        // is cleared here, the next round is normal unless setCashMode is called again.
        resetCounter = 0;
        notifyStatus("STATE", "");
        stopThread();
        clearBoardLists();
        cashMode = false;
        activity.saveProgress();
        activity.loadSettings();
        activity.initSounds();
        activity.musicPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.menu);
        activity.playMusic(true);
        activity.setContentView(R.layout.menu);
        activity.showMenu();
        activity.gameView.requestLayout();
    }
    /**
     * Each neighbour that is not claimed is claimed on the board and gets a fade sprite at that
     * cell.
     */
    private void clearCrossNeighbors() {


                    // North
                    if (board.playerRow > 0) {
                        // Each direction first checks the grid edge, then skips a neighbour that
                        // is already claimed, so repeated use never claims a cell twice.
                        if(!(board.cells[board.playerCol][board.playerRow-1].type == PlayBoard.CLAIMED)) {

                            int xB =(int)board.cells[board.playerCol][board.playerRow].posX;
                            int yB =(int)board.cells[board.playerCol][board.playerRow-1].posY;

                            newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                            board.claimCell(board.playerCol, (board.playerRow - 1));
                            board.addSprite(newBlock);

                            playEffect(4);
                        }
                    }
                    // West
                    if ((board.playerCol > 0)) {
                       if(!(board.cells[(board.playerCol-1)][board.playerRow].type == PlayBoard.CLAIMED)) {

                                int xB =(int)board.cells[(board.playerCol-1)][board.playerRow].posX;
                                int yB =(int)board.cells[board.playerCol][board.playerRow].posY;

                                newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                board.claimCell((board.playerCol - 1), board.playerRow);
                                board.addSprite(newBlock);

                                playEffect(4);
                            }
                    }
                    // East
                    if ((board.playerCol < (board.cols)))  {
                        if(!(board.cells[(board.playerCol+1)][board.playerRow].type == PlayBoard.CLAIMED)) {

                                int xB =(int)board.cells[(board.playerCol+1)][board.playerRow].posX;
                                int yB =(int)board.cells[board.playerCol][board.playerRow].posY;

                                newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                board.claimCell((board.playerCol + 1), board.playerRow);
                                board.addSprite(newBlock);

                                playEffect(4);
                            }

                        }
                    // South
                    if ((board.playerRow < (board.rows)))  {
                        if(!(board.cells[board.playerCol][(board.playerRow+1)].type == PlayBoard.CLAIMED)) {

                                int xB =(int)board.cells[board.playerCol][board.playerRow].posX;
                                int yB =(int)board.cells[board.playerCol][(board.playerRow+1)].posY;

                                newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                board.claimCell(board.playerCol, (board.playerRow + 1));
                                board.addSprite(newBlock);

                                playEffect(4);
                            }
                    }
        }

    private void clearDiagonalNeighbors(){
                        // Northwest
                        if ((board.playerRow > 0) &&(board.playerCol > 0)) {
                            if(!(board.cells[(board.playerCol-1)][(board.playerRow-1)].type == PlayBoard.CLAIMED)) {
                                    int xB =(int)board.cells[(board.playerCol-1)][board.playerRow].posX;
                                    int yB =(int)board.cells[board.playerCol][(board.playerRow - 1)].posY;

                                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                    board.claimCell((board.playerCol - 1), (board.playerRow - 1));
                                    board.addSprite(newBlock);

                                    playEffect(4);
                                }
                        }
                        // Northeast
                        if (((board.playerCol <board.cols)) && (board.playerRow > 0)) {
                            if(!(board.cells[(board.playerCol+1)][(board.playerRow-1)].type == PlayBoard.CLAIMED)) {

                                    int xB =(int)board.cells[(board.playerCol+1)][board.playerRow].posX;
                                    int yB =(int)board.cells[board.playerCol][(board.playerRow - 1)].posY;

                                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                    board.claimCell((board.playerCol + 1), (board.playerRow - 1));
                                    board.addSprite(newBlock);

                                    playEffect(4);
                                }

                        }
                        // Southwest
                        if ((board.playerRow < (board.rows))&& (board.playerCol > 0)) {
                            if(!(board.cells[(board.playerCol-1)][(board.playerRow+1)].type == PlayBoard.CLAIMED)) {

                                    int xB =(int)board.cells[(board.playerCol-1)][board.playerRow].posX;
                                    int yB =(int)board.cells[board.playerCol][(board.playerRow + 1)].posY;

                                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                    board.claimCell((board.playerCol - 1), (board.playerRow + 1));
                                    board.addSprite(newBlock);

                                    playEffect(4);
                                }
                        }
                        // Southeast
                        if ((board.playerRow < (board.rows))&& (board.playerCol < board.cols)) {
                            if(!(board.cells[(board.playerCol+1)][(board.playerRow+1)].type == PlayBoard.CLAIMED)) {

                                    int xB =(int)board.cells[(board.playerCol+1)][board.playerRow].posX;
                                    int yB =(int)board.cells[board.playerCol][(board.playerRow + 1)].posY;

                                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                    board.claimCell((board.playerCol + 1), (board.playerRow + 1));
                                    board.addSprite(newBlock);

                                }
                        }


    }

        private void updateFrame() throws InterruptedException {

            // The time since the last frame is converted from nanoseconds to milliseconds. Under
            // frameDelayMs the thread sleeps the remainder, for example 6 ms after a 9 ms frame;
            // otherwise it only yields.
            nowNanos = System.nanoTime();

        // If the stored tick is later than now, the whole update, including the state logic, is
        // skipped this frame and the tick is left unchanged.
        if (!(lastTickNanos > nowNanos)) {

                elapsedMs = (nowNanos - lastTickNanos);
                elapsedMs /= Math.pow(10, 6);

                if (elapsedMs < frameDelayMs) {

                        // run calls this method while holding the surfaceHolder lock, so
                        // handleTouch also waits out the sleep. The extra lock on this thread
                        // object does not change that.
                        synchronized (this) {
                            Thread.sleep((long) (frameDelayMs - elapsedMs));
                        }

                } else  Thread.yield();

                // Only the playing state has per-frame logic here; lost and won frames only
                // redraw.
                switch (state) {
                    case 5:
                        // chimeDue is a one-shot request from the board: the sound plays and the
                        // flag is cleared on the same frame.
                        if (board.chimeDue){
                            playEffect(9);
                            board.chimeDue = false;
                        }
                        // bonusSoundPlayed makes the pair of sounds play once per bonus rise. It is
                        // re-armed when bobOffset reaches 55.
                        if (board.bonusRising && !bonusSoundPlayed) {
                            playEffect(11);
                            playEffect(4);
                            bonusSoundPlayed = true;
                        }
                        if (board.bobOffset >= 55){
                            bonusSoundPlayed = false;
                        }
                        // collapseFrames counts frames since rewinding was set. On the first
                        // frame the time limit is reset from the level (cash mode keeps its random
                        // one), the timer stops and the sounds play. White particles spawn on
                        // frames 1 and 2 only. The counter returns to 0 once rewinding clears.
                        if (board.rewinding) {
                            collapseFrames++;
                            if (collapseFrames == 1) {
                                if (!cashMode) timeLimit = board.intervalForLevel(level);
                                timerRunning = false;
                                playEffect(4);
                                playEffect(5);
                                }

                            if (collapseFrames < 3) {
                                newParticle = new Explosion(particleCount, board.playerSprite.x, board.playerSprite.y, Color.WHITE, particleSize, screenWidth, screenHeight);
                                particles.add(newParticle);
                            }
                        } else {
                            collapseFrames = 0;
                        }

                        // Explosions that are no longer active stay in the list here;
                        // drawParticles removes them once they report finished.
                        if(!particles.isEmpty()){
                            for(int i=0; i < particles.size();i++){
                                currentParticle =(Explosion)(particles.get(i));
                                //Make sure we have an explosion object
                                if(currentParticle != null) {
                                    //Check if it's active
                                    if (currentParticle.isActive()) {
                                        currentParticle.update();
                                    }
                                }
                            }
                        }


                        if(!board.overlaySprites.isEmpty()){
                            for(int i=0; i < board.overlaySprites.size();i++){
                                // Hidden overlay sprites turn into claimed cells. The cell is read
                                // back from the sprite's column and row, which are the last two
                                // values the drop code passes to the Sprite constructor.
                                if(board.overlaySprites.get(i).hidden){

                                    int xB =(int)board.cells[board.overlaySprites.get(i).column][board.overlaySprites.get(i).row].posX;
                                    int yB =(int)board.cells[board.overlaySprites.get(i).column][board.overlaySprites.get(i).row].posY;

                                    newBlock = new Sprite(fadeBitmap, xB, yB, 2, (byte)0);

                                    board.claimCell(board.overlaySprites.get(i).column, board.overlaySprites.get(i).row);
                                    board.addSprite(newBlock);
                                    board.overlaySprites.remove(i);
                                }
                            }
                        }

                        // A restart reported by the board costs a move outside cash mode and
                        // zeroes the round's part of the score. With movesLeft 1 it becomes 0 and
                        // the game is lost; with 3 it becomes 2 and the level banner is sent
                        // again.
                        if (board.restarted) {

                            board.restarted = false;

                            if (!cashMode){
                                movesLeft--;
                            }

                            roundScore = 0;
                            score--;
                            if((!cashMode)&&(movesLeft<=0)) {
                                state = 6;
                                // This break leaves the switch, so the solved check is skipped on
                                // the frame the game is lost.
                                break;
                            } else{
                                if(!cashMode){
                                    if (level < 10) {
                                        sendStatus("level", " LEVEL 0" + level);
                                        sendStatus("STATE", "STATE_LEVELLING");
                                    } else {
                                        sendStatus("level", " LEVEL " + level);
                                        sendStatus("STATE", "STATE_LEVELLING");
                                    }
                                }else{
                                    sendStatus("level", "CASH MODE");
                                    sendStatus("STATE", "STATE_LEVELLING");
                                }
                            }
                        }

                        // A solved board moves to the won state and plays its sound. The next draw
                        // pass computes the time bonus, and the next touch scores it.
                        if (board.solved) {
                            state = 7;
                            playEffect(7);
                        }
                        break;
                    }
                        // Stamped after the update, while nowNanos still holds the reading taken
                        // before the sleep, so the next frame's measurement includes this frame's
                        // sleep.
                        lastTickNanos = nowNanos;

            }
    }

private void clearBoardLists(){
        // Empties the particle list and every list held by the board. Both callers run it only
        // after stopThread has returned, so no frame is using these lists.
        particles.clear();
        PlayBoard boardRef = board;
        boardRef.fadingSprites.clear();
        boardRef.pendingSprites.clear();
        boardRef.sprites.clear();
        boardRef.overlaySprites.clear();
        boardRef.moveLog.clear();
        boardRef.nextDirs.clear();
        boardRef.marks.clear();
        boardRef.hintCols.clear();
        boardRef.hintRows.clear();
        boardRef.cellNodes.clear();
        boardRef.edgeList.clear();
        boardRef.groupList.clear();
        boardRef.targetCols.clear();
        boardRef.targetRows.clear();

}

    public final void stopMusic(){
        // Stops but does not release, and only when music is on and the player is playing;
        // stopThread does the releasing.
        if(music) {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
        }
    }

	public final void setLevel(int level){
        this.level = level;
    }

	public final void setGameView(GameView gameView){
        this.view = gameView;
    }
	/**
     * Sets the handle to an Activity context so we can refer to it later.
     *
     * @param activity the MainActivity context
     */
    public final void setActivity(MainActivity activity) {
        this.activity = activity;
    }



	public final void setCashMode(boolean cashMode){
        this.cashMode = cashMode;
    }

	/**
	 * options needs at least four entries: effects, music, vibrate and portrait, in that order.
	 */
	public final void setOptions(boolean[] options){

        // Each flag is copied as given. The vibrator was already fetched at construction, so
        // turning vibrate on needs nothing else.
        if(options[0]){
            effects = true;
        }else{
		effects = false;}

		if(options[1]) {
            music = true;
        }else{
            music = false;
            }
		if(options[2]) {
            vibrate = true;
        }else{
            vibrate = false;
            }
		if(options[3]) {
            portrait = true;
        }else{
            portrait = false;
            }
    }

    /**
     * Handles a touch event.
     *
     * @param event
     *            the touch event
     * @return always true
     */
    public final boolean handleTouch(MotionEvent event) {
        // Records the panel hotspot that was hit: 1 to 3 for a slot, 100 for a used slot, 0 for
        // none. Both 0 and 100 end by closing the panel.
        int pick = 0;
        // The lock is on surfaceHolder, which run holds for a whole frame, so a touch lands between
        // frames.
        synchronized (surfaceHolder) {
            switch (state) {

                case 5:
                    // Any event in the playing state, not only ACTION_DOWN, starts the clock when
                    // it is stopped.
                    if (!timerRunning) {
                        timerRunning = true;
                        timerStart = System.currentTimeMillis();
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Touches are ignored while the board is rewinding.
                        if (!board.rewinding) {
                            touchX = event.getX();
                            touchY = event.getY();

                            // The panel exists only outside cash mode. While it is sliding, in
                            // states 1 and 3, touches go on to the board as moves.
                            if (!cashMode) {
                                // A touch on the player cell opens the powerup panel
                                if (panelState == 0) {

                                    // The hit box is the player's cell: its top-left position
                                    // extended by one cell in each direction.
                                    touchRect = new Rect(((int) board.cells[board.playerCol][board.playerRow].posX),
                                            ((int) board.cells[board.playerCol][board.playerRow].posY),
                                            ((int) board.cells[board.playerCol][board.playerRow].posX) + board.cellWidth,
                                            ((int) board.cells[board.playerCol][board.playerRow].posY) + board.cellHeight);
                                    boolean touchIsIn = touchRect.contains((int) event.getX(), (int) event.getY());
                                    if (touchIsIn) {
                                        panelState = 1;
                                        playEffect(8);
                                        break;
                                    }
                                }
                                // While the panel is fully open, every touch is consumed by it,
                                // either as a slot use or as closing the panel. No board move is
                                // made.
                                if (panelState == 2) {

                                    playEffect(8);

                                    // With all three slots empty, the open panel can only be
                                    // closed.
                                    if (powerupsA == 0 && powerupsB == 0 && powerupsC == 0) {
                                        panelState = 3;
                                        break;
                                    }

                                    // Check touch against the three powerup slots on the panel
                                    hotspots:
                                    if ((powerupIconA != null) || (powerupIconB != null) || (powerupIconC != null)) {

                                        float touchXB = event.getX();
                                        float touchYB = event.getY();
										float padding = 1.1f;

                                        // One radius serves all three slots, taken from the first
                                        // icon that exists.
                                        int hotRadius = 0;

                                        if (powerupIconA != null) {
                                            hotRadius = powerupIconA.getWidth() / 2;
                                        } else if (powerupIconB != null) {
                                            hotRadius = powerupIconB.getWidth() / 2;
                                        } else if (powerupIconC != null) {
                                            hotRadius = powerupIconC.getWidth() / 2;
                                        } else {
                                            pick = 100;
                                            break hotspots;
                                        }

                                        // Slot A's left edge is 12/200 of the panel width in from
                                        // the panel, and the slot row starts 15/100 of its height
                                        // down; adding the radius gives the centres. Example: a
                                        // panel at 780, 0 sized 300 by 150 with radius 52 gives
                                        // left 798 and centre 850, 74.
                                        float slotLeftA = (panelSprite.x + ((panelBitmap.getWidth()*12)/200));
                                        float slotCentreY = (panelSprite.y + (panelBitmap.getHeight()*15)/100) + hotRadius;

                                        float slotA = slotLeftA + hotRadius;

                                        // Hits use squared distances against a reach 10% beyond
                                        // the radius. Radius 52 gives reach 57.2, or 3271.84
                                        // squared, so a touch 40 right and 30 down (2500) counts.
                                        float reach = (hotRadius * padding);

                                        if ((powerupsA != 0) && (powerupIconA != null)) {

                                            float dx = touchXB - slotA;
                                            float dy = touchYB - slotCentreY;
                                            float lengthA = (dx * dx) + (dy * dy);
                                            float comparison = (reach * reach);

                                            // A hit on a slot already used gives 100, which only
                                            // closes the panel.
                                            if ( lengthA < comparison) {
                                                if (!slotUsedA){
                                                    pick = 1;
                                                    break hotspots;
                                                }else {
                                                    pick = 100;
                                                    break hotspots;
                                                }
                                            }
                                        }

                                        // Slot B's centre sits 66/200 of the panel width in, on
                                        // the same row as slot A.
                                        float slotB = (panelSprite.x + ((panelBitmap.getWidth()*66)/200)) + hotRadius;

                                        if ((powerupsB != 0) && (powerupIconB != null)) {
                                            float dx = touchXB - slotB;
                                            float dy = touchYB - slotCentreY;
                                            float lengthB = (dx * dx) + (dy * dy);
                                            float comparison = (reach * reach);

                                            if ( lengthB < comparison) {

                                                if(!slotUsedB) {
                                                    pick = 2;
                                                    break hotspots;
                                                } else{
                                                    pick = 100;
                                                    break hotspots;
                                                }

                                            }
                                        }

                                        // Slot C's centre sits 118/200 of the panel width in, on
                                        // the same row.
                                        float slotC = hotRadius + (panelSprite.x + ((panelBitmap.getWidth()*118)/200));

                                        if ((powerupsC != 0) && (powerupIconC != null)) {
                                            float dx = touchXB - slotC;
                                            float dy = touchYB - slotCentreY;
                                            float lengthC = (dx * dx) + (dy * dy);
                                            float comparison = (reach * reach);

                                            if ( lengthC < comparison) {
                                                if(!slotUsedC){
                                                pick = 3;
                                                break hotspots;
                                                } else{
                                                    pick = 100;
                                                    break hotspots;
                                                }
                                            }
                                        }

                                        touchRect = new Rect((screenWidth), (0),
                                                (screenWidth), 0);

                                        boolean touchIsIn = touchRect.contains((int) event.getX(), (int) event.getY());
                                        if (touchIsIn) {
                                            pick = 100;
                                        }

                                    }
									if(pick != 0){
										if(pick == 100){

											panelState = 3;
											break;
										}else{
                                            // The code is applied before the slot is set to 0. The
                                            // burst is placed at the slot's centre, and the panel
                                            // then starts closing.
                                            if ((powerupsA != 0) && pick == 1) {
                                                slotUsedA = true;
                                                applyPowerup(powerupsA);
                                                powerupsA = 0;
                                                int xNew = (panelSprite.x + ((panelBitmap.getWidth() * 12) / 200)) + (powerupIconA.getWidth() / 2);
                                                int yNew = (panelSprite.y + ((panelBitmap.getHeight() * 15) / 100)) + (powerupIconA.getHeight() / 2);
                                                spawnParticle(xNew, yNew);

                                                panelState = 3;
                                                break;
                                            }
                                            if ((powerupsB != 0) && pick == 2) {
                                                slotUsedB = true;
                                                applyPowerup(powerupsB);

                                                powerupsB = 0;
                                                int xNew = (panelSprite.x + ((panelBitmap.getWidth() * 66) / 200)) + (powerupIconB.getWidth() / 2);
                                                int yNew = (panelSprite.y + ((panelBitmap.getHeight() * 15) / 100)) + (powerupIconB.getHeight() / 2);
                                                spawnParticle(xNew, yNew);

                                                panelState = 3;
                                                break;
                                            }

                                            if ((powerupsC != 0) && pick == 3) {
                                                slotUsedC = true;
                                                applyPowerup(powerupsC);
                                                powerupsC = 0;
                                                int xNew = (panelSprite.x + ((panelBitmap.getWidth() * 118) / 200)) + (powerupIconC.getWidth() / 2);
                                                int yNew = (panelSprite.y + ((panelBitmap.getHeight() * 15) / 100)) + (powerupIconC.getHeight() / 2);
                                                spawnParticle(xNew, yNew);

                                                panelState = 3;
                                            }
                                            break;
                                        }
                            }

                                // No slot was hit, so the touch only closes the panel.
                                panelState = 3;
                                break;
                                }
                            }

                            // A touch on the cash icon, three digit widths from slot 4 on the
                            // score row, ends the round and goes to the menu. quitRequested
                            // removes the round's part from the cash score drawn afterwards.
                            if (cashMode) {

                                touchRect = new Rect((digitOffsets[4]),
                                        (int) (cellHeight*0.5),
                                        (digitOffsets[4]) + digitHeight * 3,
                                        (int) (cellHeight*0.5) + digitHeight);

                                boolean touchIsIn = touchRect.contains((int) event.getX(), (int) event.getY());
                                if (touchIsIn) {
                                    board.rewinding = true;
                                    quitRequested = true;
                                    showMenuFromGame();
                                    break;
                                }
                            }
                            touchResult = board.onTouch(touchX, touchY);

                            // onTouch result 1 plays the move sound and vibrates for 50 ms when
                            // vibrate is on, and 2 goes to the miss handling. Any other value does
                            // nothing.
                            if (touchResult != 2) {
                                if (touchResult == 1) {
                                    playEffect(2);

                                    // connected is a one-shot flag from the board: the extra sound
                                    // plays once and the flag is cleared.
                                    if (board.connected) {
                                        board.connected = false;
                                        playEffect(3);
                                    }
                                    if (vibrate) vibrator.vibrate(50);

                                }
                            } else {// If no connection is made, give some margin
                                // On layouts that are not compact, a miss sets rewinding at once
                                // with no retries.
                                if (!compactLayout) {
                                    board.rewinding = true;
                                } else{
                                    // The retries try the eight points one step away, clockwise
                                    // from the right: right, down-right, down, down-left, left,
                                    // up-left, up, up-right. isDifferentCell gates each try, and
                                    // the first move that succeeds ends the touch. With steps 10
                                    // and 9, the first try is at touchX + 10, touchY.
                                    if (board.isDifferentCell((touchX + stepX), touchY)) {

                                        touchResult = board.onTouch((touchX + stepX), touchY);

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);

                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX + stepX), (touchY + stepY))) {
                                        touchResult = board.onTouch((touchX + stepX), (touchY + stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);

                                            break;
                                        }
                                    }

                                    if (board.isDifferentCell((touchX), (touchY + stepY))) {
                                        touchResult = board.onTouch((touchX), (touchY + stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);

                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX - stepX), (touchY + stepY))) {
                                        touchResult = board.onTouch((touchX - stepX), (touchY + stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);
                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX - stepX), (touchY))) {
                                        touchResult = board.onTouch((touchX - stepX), (touchY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);
                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX - stepX), (touchY - stepY))) {
                                        touchResult = board.onTouch((touchX - stepX), (touchY - stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);

                                            if (vibrate) vibrator.vibrate(50);
                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX), (touchY - stepY))) {
                                        touchResult = board.onTouch((touchX), (touchY - stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);
                                            break;
                                        }
                                    }
                                    if (board.isDifferentCell((touchX + stepX), (touchY - stepY))) {
                                        touchResult = board.onTouch((touchX + stepX), (touchY - stepY));

                                        if (touchResult == 1) {
                                            playEffect(2);
                                            if (vibrate) vibrator.vibrate(50);
                                            break;
                                        }
                                    }

                                    // All eight tries failed, so the miss starts a rewind and
                                    // plays the miss sounds.
                                    board.rewinding = true;
                                    playEffect(5);
                                    playEffect(4);
                                }
                        }
                        }
                    }

                    break;

                case 7:

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Win scoring. timeBonus is half of the roundScore share given by
                        // scorePercent. Example: roundScore 40 and scorePercent 70 give
                        // 40*70/100/2 = 14, so score becomes base + 54. Above levelLimit the round
                        // part is doubled to base + 108. Cash mode uses the undoubled sum and
                        // leaves the level unchanged.
                        int base = score - roundScore;
                        int bonus = roundScore;
                        int timeBonus = ((bonus * scorePercent) / 100)/2;

                        if (!cashMode) {
                            if (level <=levelLimit){
                                score = base + bonus + timeBonus;
                            }else{
                                score = base + ((bonus + timeBonus)*2);
                            }

                            // Only a won round outside cash mode advances the level, before
                            // returnToMenu calls activity.saveProgress.
                            level = level + 1;
                            firstVictoryFrame = true;
                            returnToMenu();
                        }else{

                            if(cashMode){
                                score = base + (bonus + timeBonus);
                                firstVictoryFrame = true;
                                showMenuFromGame();
                            }
                        }

                    }
                    break;

                case 6:

                    // Losing resets the level to 0 and empties all three powerup slots before
                    // showMenuFromGame saves progress.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Reset progress on failure
                        level = 0;
                        powerupsC = 0;
                        powerupsB = 0;
                        powerupsA = 0;
                        showMenuFromGame();

                    }
                    break;
            }
        }

		return true;
	}

    public final int getScore(){ return score; }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getMovesLeft(){ return movesLeft; }

    public final void setMovesLeft(int movesLeft) {
		// Capped so the count fits the two move slots of the score bar.
		if (movesLeft>99)movesLeft=99;
        this.movesLeft = movesLeft;
    }

    public final int getPowerupsA(){ return powerupsA; }

    public final void setPowerupsA(int code) { this.powerupsA = code; }

    public final int getPowerupsB(){ return powerupsB; }

    public final void setPowerupsB(int code) { this.powerupsB = code; }

    public final int getPowerupsC(){ return powerupsC; }

    public final void setPowerupsC(int code) { this.powerupsC = code; }

    public final int getLevel(){ return level; }

	/**
     * Starts the game.
     */
    public final void startGame() {
        // Set under surfaceHolder so the change lands between frames. run then sends the level
        // banner once and moves on to state 5.
        synchronized (surfaceHolder) {
            state = 3;
        }
    }
	
	/**
	 * progress is saved first. The players are stopped and released only while music is enabled.
	 * running is cleared and the wait lasts until run returns. An interrupt only repeats the attempt.
	 */
	public final void stopThread(){
        boolean retry = true;
        activity.saveProgress();
        while (retry) {
            try {
                if(music) {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                        musicPlayer.release();
                        musicPlayer = null;
                    }
					if (alternatePlayer != null) {
                        alternatePlayer.stop();
                        alternatePlayer.release();
                        alternatePlayer = null;
                    }
                }
				
                running = false;
                // A touch calls this holding surfaceHolder, which run needs to end its frame, so
                // waiting on it lets the monitor go until run has returned.
                synchronized (surfaceHolder) {
                    while (isAlive()) surfaceHolder.wait(frameDelayMs);
                }
                retry = false;
            } catch (InterruptedException e) {
            }
        }
	}

    /*** Initialisation for new round */
    public final void startGameplay() {

        // Sets a round's state and music but does not touch the board. The player is created here
        // and started later by run, which is why musicStarted is cleared.
        state = 5;
        startPending = true;

        // Pick one of the music tracks at random
        if(music) {

                // Picks one of 24 tracks with the inclusive randomInRange. An exception from
                // MediaPlayer.create is printed, and musicPlayer keeps its previous value.
                switch(randomInRange(1,24)){
                    case 1: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.one);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 2: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.two);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 3: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.three);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 4: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.four);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 5: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.five);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 6: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.six);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 7: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.seven);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 8: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.eight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 9: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.nine);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 10: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.ten);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 11: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.eleven);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 12: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twelve);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 13: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.thirteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 14: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.fourteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 15: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.fifteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 16: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.sixteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 17: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.seventeen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 18: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.eighteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 19: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.nineteen);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 20: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twenty);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 21: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twentyone);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 22: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twentytwo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 23: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twentythree);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 24: {
                        try {
                            musicPlayer = MediaPlayer.create(context, R.raw.twentyfour);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                }
                musicPlayer.setVolume(0.99f, 0.99f);

            }

            musicStarted = false;

    }
	
	public final void pauseRendering(){
        // Sets waiting while holding lock.
        synchronized (lock) {
                waiting = true;
            }
	}

	
	public final void resumeRendering() {
            // Clears waiting and wakes every thread waiting on lock.
            synchronized (lock) {
                waiting = false;
                lock.notifyAll();
            }
    }
	
	public final void markRunning(){
        // Must run before start, because run's loop tests running before its first frame.
        running = true;
	}
	
	public final void recycleSheet(){
		 try{
        // Frees the sheet's pixels, and any exception is only printed. Init takes
        // activity.bitmapGameSheet again whenever the held sheet is null or recycled.
        if (!(spriteSheet == null)) {
            spriteSheet.recycle();
        }
		 } catch (Exception e) {
                e.printStackTrace();
            }
	}
	
    @Override
    public final void run() {

        // Each pass locks the canvas and then holds surfaceHolder for the whole update and draw.
        // The finally block posts the canvas even if the frame threw.
        while (running) {

            Canvas c = null;
            try {
                c = surfaceHolder.lockCanvas();
                synchronized (surfaceHolder) {
                    // First frame only: the layout, bitmaps and board are built here, before any
                    // state is drawn.
                    if (needsInit) {

                        try {
                            touchX = 0;
                            touchY = 0;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (needsBoardInit) {  // Set level defaults and build this level's bitmaps.

                            baseScore = score;
                            roundScore = 0;
                            // Example on 1080 by 1920: cellHeight = 1920 / 17 = 112 and cellWidth
                            // = 1080 / 9 = 120.
                            cellHeight = (screenHeight / (gridRows + rowPadding));
                            cellWidth = (screenWidth / gridColumns);

                            // Screens under 1000 pixels high get touch retries with a step of a
                            // fifth of a cell. 480 by 800 gives cells of 53 by 47 and steps of 10
                            // by 9.
                            if (screenHeight<1000){
                                compactLayout = true;
                                stepX = cellWidth/5;
                                stepY = cellHeight/5;
                            }else {
                                compactLayout = false;
                            }

                            // Each new round gets all three panel slots back.
                            slotUsedA = false;
							slotUsedB = false;
							slotUsedC = false;

								 // These bitmaps are the activity's own objects, held by
								 // reference, and are taken again only when null or recycled.
								 if ((background == null) || (background.isRecycled())){
                                background = activity.bitmapLevel;
									}
								if ((spriteSheet == null) || (spriteSheet.isRecycled())) {
                                spriteSheet = activity.bitmapGameSheet;
										}
								if ((iconSheet == null) || (iconSheet.isRecycled())) {
                                iconSheet = activity.bitmapIconSheet;
										}

                            panelBitmap = activity.bitmapPanel;

                            // At 1080 by 1920 the panel becomes 1080 * 200 / 720 = 300 wide and
                            // 1920 * 100 / 1280 = 150 high.
                            panelBitmap = Bitmap.createScaledBitmap(panelBitmap, ((screenWidth*200)/720), ((screenHeight*100)/1280), true);
                            // It starts at the right edge, one full panel height above y = 0
                            // because panelOffset is 10. run moves it to the player once it is
                            // shown.
                            panelSprite =  new Sprite(panelBitmap, (screenWidth-panelBitmap.getWidth()), (-(((panelBitmap.getHeight()*panelOffset)/10))), 1);

                            if(!cashMode) {

                                // tileOne is cut from the sprite sheet and scaled to one cell. The
                                // copies below are taken before any tint, so each starts untinted.
                                tileOne = Bitmap.createBitmap(spriteSheet,
                                        590, 0, 100, 100);
                                tileOne = Bitmap.createScaledBitmap(tileOne, cellWidth,
                                        cellHeight, true);

                                // Mutable copies, so tintBitmap can write each one's pixels
                                // independently.
                                tileTwo = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileThree = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileFour = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileFive = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileSix = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileSeven = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileEight = Bitmap.createBitmap(spriteSheet,
                                        625, 100, 140, 140);
                                tileEight = Bitmap.createScaledBitmap(tileEight, cellWidth,
                                        cellHeight, true);

                                // Colour bands of ten levels each. A tile not named in a band
                                // keeps the untinted cut, and every band sets boardTexture to the
                                // activity's level background.
                                if (level <= 10) {
                                    tintBitmap(tileOne, 255, 191, 224);
                                    tintBitmap(tileTwo, 255, 114,188);
                                    boardTexture= activity.bitmapLevelBackground;
                                }
                                if ((level >10) && (level <=20)) {
                                    tintBitmap(tileOne, 207, 124, 255);
                                    tintBitmap(tileTwo, 105, 203, 255);
                                    tintBitmap(tileFour, 0, 0, 0);
                                    boardTexture= activity.bitmapLevelBackground;
                                }
                                 if ((level > 20) && (level <=30)){
                                    tintBitmap(tileThree, 228, 60,53);
                                    tintBitmap(tileTwo, 155, 203, 255);
                                    tintBitmap(tileOne, 232, 255, 142);
                                     tintBitmap(tileFive, 129, 232, 176);
                                     boardTexture= activity.bitmapLevelBackground;
                                }
                                if ((level > 30) && (level <= 40)) {
                                    tintBitmap(tileThree, 255, 149, 182);
                                    tintBitmap(tileOne, 170, 255, 162);
                                    tintBitmap(tileTwo, 105, 178, 5);
                                    tintBitmap(tileSeven, 51, 90, 168);
                                    boardTexture= activity.bitmapLevelBackground;
                                }
                                 if ((level > 40) && (level <=50)){
                                    tintBitmap(tileSix, 255,255,255);
                                    tintBitmap(tileSeven, 0, 0, 0);
                                    boardTexture= activity.bitmapLevelBackground;
									}

                            if ((level > 50) && (level <= 60)) {

                                tintBitmap(tileThree, 178, 26, 5);
                                tintBitmap(tileTwo, 6, 84, 204);
                                tintBitmap(tileFive, 207, 255, 58);
                                tintBitmap(tileFour, 255, 60, 33);
                                boardTexture = activity.bitmapLevelBackground;
                            }
                            if ((level > 60) && (level <= 70)) {
                                tintBitmap(tileFour, 221, 255, 226);
                                tintBitmap(tileThree, 255, 38, 33);
                                tintBitmap(tileOne, 232, 183, 18);
                                tintBitmap(tileTwo, 27,18, 232);
                                tintBitmap(tileFive, 20,255,140);
                                boardTexture = activity.bitmapLevelBackground;
                            }
                            if ((level > 70) && (level <= 80)) {
                                tintBitmap(tileSix, 255,255,255);
                                tintBitmap(tileSeven, 0, 0, 0);
                                tintBitmap(tileFour, 170, 96, 178);
                                tintBitmap(tileTwo, 248, 188, 255);
                                tintBitmap(tileThree,245, 162,255);
                                tintBitmap(tileOne, 156, 178, 135);
                                tintBitmap(tileFive, 207, 255, 162);
                                boardTexture = activity.bitmapLevelBackground;
                            }
                            if ((level > 80) && (level <= 90)) {
                                tintBitmap(tileSix, 255,255,255);
                                tintBitmap(tileSeven, 0, 0, 0);
                                tintBitmap(tileFour, 255, 0, 89);
                                tintBitmap(tileTwo, 20, 167, 204);
                                tintBitmap(tileThree,178, 48,93);
                                tintBitmap(tileOne, 255, 240, 81);
                                tintBitmap(tileFive, 207, 255, 162);
                                boardTexture = activity.bitmapLevelBackground;
                                }

                            if ((level > 90) && (level <= 100)) {
                                tintBitmap(tileSix, 150,150,150);
                                tintBitmap(tileSeven, 0, 0, 0);
                                tintBitmap(tileFour, 232, 180, 12);
                                tintBitmap(tileTwo, 12, 18, 232);
                                tintBitmap(tileThree, 255, 0, 0);
                                tintBitmap(tileOne, 129, 255, 180);
                                tintBitmap(tileFive, 13, 255, 51);
                                boardTexture = activity.bitmapLevelBackground;
                            }

                               // Past levelLimit, one of five fixed schemes is drawn at random, so
                               // colours can change each time the same level is played.
                               if ((level > levelLimit)) {
                                int i = randomInRange(1,5);
                                if(i==1){
                                    tintBitmap(tileSix, 200, 200, 200);
                                    tintBitmap(tileSeven, 20, 20, 20);
                                    tintBitmap(tileFour, 204, 51, 200);
                                    tintBitmap(tileTwo, 51,204, 183);
                                    tintBitmap(tileThree, 255, 153, 201);
                                    tintBitmap(tileOne, 114, 153, 148);
                                    tintBitmap(tileFive, 89, 255, 138);

                                }
                                if(i==2){
                                    tintBitmap(tileSix, 205, 205, 205);
                                    tintBitmap(tileSeven, 50, 50, 50);
                                    tintBitmap(tileFour, 255, 0, 89);
                                    tintBitmap(tileTwo, 20, 167, 204);
                                    tintBitmap(tileThree,178, 48,93);
                                    tintBitmap(tileOne, 255, 240, 81);
                                    tintBitmap(tileFive, 207, 255, 162);
                                }
								if(i==3){
                                    tintBitmap(tileSix, 255, 255, 255);
                                    tintBitmap(tileSeven, 0, 0, 0);
                                    tintBitmap(tileFour, 74, 158, 57);
                                    tintBitmap(tileTwo, 140, 137, 219);
                                    tintBitmap(tileThree,126, 207,108);
                                    tintBitmap(tileOne, 156,98, 66);
                                    tintBitmap(tileFive, 51, 34,24);
                                }
								if(i==4){
                                    tintBitmap(tileSix, 225, 225, 225);
                                    tintBitmap(tileSeven, 40,40, 40);
                                    tintBitmap(tileFive, 0, 219, 28);
                                    tintBitmap(tileTwo, 124, 223, 229);
                                    tintBitmap(tileOne, 132, 136, 207);
                                    tintBitmap(tileFour, 207, 84, 229);
                                    tintBitmap(tileThree, 219, 25,0);
                                }
								if(i==5){
                                    tintBitmap(tileSix, 195, 195, 195);
                                    tintBitmap(tileSeven, 30,30, 30);
                                    tintBitmap(tileFour, 0, 219, 28);
                                    tintBitmap(tileTwo, 124, 223, 229);
                                    tintBitmap(tileThree, 132, 136, 207);
                                    tintBitmap(tileOne, 207, 84, 229);
                                    tintBitmap(tileFive, 219, 25,0);
                                }
                            }

                            } else{

                                // Cash mode builds the same tiles but always uses one of five
                                // random schemes.
                                tileOne = Bitmap.createBitmap(spriteSheet,
                                        590, 0, 100, 100);
                                tileOne = Bitmap.createScaledBitmap(tileOne, cellWidth,
                                        cellHeight, true);

                                tileTwo = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileThree = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileFour = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileFive = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileSix = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileSeven = tileOne.copy(Bitmap.Config.ARGB_8888, true);

                                tileEight = Bitmap.createBitmap(spriteSheet,
                                        625, 100, 140, 140);
                                tileEight = Bitmap.createScaledBitmap(tileEight, cellWidth,
                                        cellHeight, true);

                                int scheme = randomInRange(1,5);
                                if(scheme==1){
                                    tintBitmap(tileSix, 200, 200, 200);
                                    tintBitmap(tileSeven, 20, 20, 20);
                                    tintBitmap(tileFour, 204, 51, 200);
                                    tintBitmap(tileTwo, 51,204, 183);
                                    tintBitmap(tileThree, 255, 153, 201);
                                    tintBitmap(tileOne, 114, 153, 148);
                                    tintBitmap(tileFive, 89, 255, 138);

                                }
                                if(scheme==2){
                                    tintBitmap(tileSix, 205, 205, 205);
                                    tintBitmap(tileSeven, 50, 50, 50);
                                    tintBitmap(tileFour, 255, 0, 89);
                                    tintBitmap(tileTwo, 20, 167, 204);
                                    tintBitmap(tileThree,178, 48,93);
                                    tintBitmap(tileOne, 255, 240, 81);
                                    tintBitmap(tileFive, 207, 255, 162);
                                }
                                if(scheme==3){
                                    tintBitmap(tileSix, 255, 255, 255);
                                    tintBitmap(tileSeven, 125, 125, 125);
                                    tintBitmap(tileFour, 74, 158, 57);
                                    tintBitmap(tileTwo, 140, 137, 219);
                                    tintBitmap(tileThree,126, 207,108);
                                    tintBitmap(tileOne, 156,98, 66);
                                    tintBitmap(tileFive, 51, 34,24);
                                }
                                if(scheme==4){
                                    tintBitmap(tileSix, 225, 225, 225);
                                    tintBitmap(tileSeven, 40,40, 40);
                                    tintBitmap(tileFive, 0, 219, 28);
                                    tintBitmap(tileTwo, 124, 223, 229);
                                    tintBitmap(tileOne, 132, 136, 207);
                                    tintBitmap(tileFour, 207, 84, 229);
                                    tintBitmap(tileThree, 219, 25,0);
                                }
                                if(scheme==5){
                                    tintBitmap(tileSix, 195, 195, 195);
                                    tintBitmap(tileSeven, 30,30, 30);
                                    tintBitmap(tileFour, 0, 219, 28);
                                    tintBitmap(tileTwo, 124, 223, 229);
                                    tintBitmap(tileThree, 132, 136, 207);
                                    tintBitmap(tileOne, 207, 84, 229);
                                    tintBitmap(tileFive, 219, 25,0);
                                }

                            }
                            // The player frames and the bonus bitmap are one and a half cells in
                            // each direction.
                            int frameWidth = (int)(cellWidth*1.5);
                            int frameHeight = (int)(cellHeight*1.5);

                            frameBitmapA = activity.bitmapPlayerA;
                            frameBitmapA = Bitmap.createScaledBitmap(frameBitmapA, frameWidth, frameHeight, true);

                            frameBitmapB = activity.bitmapPlayerB;
                            frameBitmapB = Bitmap.createScaledBitmap(frameBitmapB, frameWidth, frameHeight, true);

                            headerBitmap = activity.bitmapBoardHeader;
                            // The header is three and a half cells wide and half a cell high.
                            headerBitmap = Bitmap.createScaledBitmap(headerBitmap, cellWidth * 7 / 2, cellHeight / 2, true);

                          gameOverBitmap = activity.bitmapGameOver;
                            // Scaled to 460/480 of the screen width and 360/800 of its height,
                            // 1035 by 864 on 1080 by 1920. The victory panel uses 460/800 of the
                            // height instead.
                            gameOverBitmap = Bitmap.createScaledBitmap(gameOverBitmap, ((screenWidth*(460))/480), ((screenHeight * 360) / 800), true);

                            victoryBitmap = activity.bitmapVictory;
                            victoryBitmap = Bitmap.createScaledBitmap(victoryBitmap, ((screenWidth*(460))/480), ((screenHeight * 460) / 800), true);

                            stripBitmap = activity.bitmapBoardStrip;

							stripBitmap = Bitmap.createScaledBitmap(stripBitmap, cellWidth*4, cellHeight, true);

                            digitWidth = (screenWidth)/11;
                            digitHeight = digitWidth;

                            digitSheet = activity.bitmapDigits;
                            digitSheet = Bitmap.createScaledBitmap(digitSheet, digitWidth*10, digitHeight, true);

							// Slot x starts at x * digitWidth. Slot 0 is the score icon, 1 to 3
							// the score, 4 the moves or cash icon, 5 and 6 the moves, 7 the clock,
							// and 8 onward the timer.
							for(int x = 0; x<digitOffsets.length;x++) {
                                digitOffsets[x] = x*digitWidth;
                            }

                            /*Primary Score */
							scoreIcon = activity.bitmapScoreIcon;
							scoreIcon = Bitmap.createScaledBitmap(scoreIcon, digitHeight, digitHeight, true);
                            movesIcon = activity.bitmapMovesIcon;
							movesIcon = Bitmap.createScaledBitmap(movesIcon, digitHeight, digitHeight, true);
                            timerIcon = activity.bitmapTimerIcon;
							timerIcon = Bitmap.createScaledBitmap(timerIcon, digitHeight, digitHeight, true);
							
							if(cashMode){
                                cashIcon = activity.bitmapCashIcon;
							// Three digits wide, matching the touch area that handleTouch tests in
							// cash mode.
							cashIcon = Bitmap.createScaledBitmap(cashIcon, digitHeight*3, digitHeight, true);
							}
                            int bonusWidth = (int)(cellWidth*1.5);
                            int bonusHeight = (int)(cellHeight*1.5);

                            bonusBitmap = Bitmap.createBitmap(spriteSheet, 490, 100, 140, 140);
                            bonusBitmap = Bitmap.createScaledBitmap(bonusBitmap, bonusWidth, bonusHeight, true);
                                // Load icons for the current powerups from the icon sheet
                                if (powerupsA != 0){
                                    // The slot sprite's y here is relative to y = 0. run moves
                                    // each slot sprite with the panel before drawing it.
                                    powerupIconA = loadIcon(powerupsA);
                                    slotSpriteA = new Sprite(powerupIconA, (panelSprite.x + ((panelBitmap.getWidth()*12)/200)), ((panelBitmap.getHeight()*15)/100), 1);
                                }

                                 if (powerupsB != 0){
                                    powerupIconB = loadIcon(powerupsB);
                                    slotSpriteB = new Sprite(powerupIconB, (panelSprite.x + ((panelBitmap.getWidth()*66)/200)), ((panelBitmap.getHeight()*15)/100), 1);
                                }

                                 if (powerupsC !=0) {
                                    powerupIconC= loadIcon(powerupsC);
                                     slotSpriteC = new Sprite(powerupIconC, (panelSprite.x + ((panelBitmap.getWidth()*118)/200)), ((panelBitmap.getHeight()*15)/100), 1);
                                 }

                                // Bitmaps for blocks dropped by powerups
                                if ((powerupsA != 0) || (powerupsB != 0) || (powerupsC != 0)){
                                    // Drops are only made by applyPowerup, which handleTouch calls
                                    // only for a non-zero slot, so these bitmaps are needed only
                                    // when some slot is filled.
                                    dropBitmapA = Bitmap.createBitmap(spriteSheet, 400, 850, 75, 80);
                                    dropBitmapA = Bitmap.createScaledBitmap(dropBitmapA, cellWidth, cellHeight, true);

                                    dropBitmapB = Bitmap.createBitmap(spriteSheet, 475, 850, 75, 80);
                                    dropBitmapB = Bitmap.createScaledBitmap(dropBitmapB, (int)(cellWidth*1.5), (int)(cellHeight*1.5), true);

                                    dropBitmapC = Bitmap.createBitmap(spriteSheet, 550, 850, 75,80);
                                    dropBitmapC = Bitmap.createScaledBitmap(dropBitmapC, (int)(cellWidth*1.5), (int)(cellHeight*1.5), true);

                                    dropBitmapD = Bitmap.createBitmap(spriteSheet, 625, 850, 75, 80);
                                    dropBitmapD = Bitmap.createScaledBitmap(dropBitmapD, (int)(cellWidth*1.5), (int)(cellHeight*1.5), true);
                                }

                              fadeBitmap = activity.bitmapFade;
                            fadeBitmap = Bitmap.createScaledBitmap(fadeBitmap, cellWidth*4, cellHeight, true);

                            // Hand the tile bitmaps to the board

								tileBitmaps[0] = tileOne;
								tileBitmaps[1] = tileTwo;
								tileBitmaps[2] = tileThree;
								tileBitmaps[3] = tileFive;
								tileBitmaps[4] = tileFour;
								tileBitmaps[5] = tileSeven;
								tileBitmaps[6] = tileSix;
                               tileBitmaps[7] = tileEight;

                           // The board is built on each init with the current level and mode. The
                           // time limit is set after it because intervalForLevel is read from the
                           // board.
                           board = new PlayBoard(screenWidth, screenHeight, gridColumns, gridRows, tileBitmaps,frameBitmapA,frameBitmapB, bonusBitmap, stripBitmap, headerBitmap, boardTexture, level, cashMode);

							if(!cashMode) {
                            timeLimit = board.intervalForLevel(level);
							}else{ timeLimit = PlayBoard.randomInRange(60, 120);}
							needsBoardInit = false;
                        }

                        needsInit = false;


                    }

                   if (state == 3 && startPending){
                            //Prevent repeat triggering of start state
                            if (!cashMode) {
                                if (level < 10) {
                                    sendStatus("level", " LEVEL 0" + level);
                                    sendStatus("STATE", "STATE_LEVELLING");
                                } else {
                                    sendStatus("level", " LEVEL " + level);
                                    sendStatus("STATE", "STATE_LEVELLING");
                                }
                            }else{
                                sendStatus("level", "CASH MODE");
                                sendStatus("STATE", "STATE_LEVELLING");
                            }

                            startPending = false;
							activity.saveProgress();

                            // Moving to 5 here lets the music block below start the track in this
                            // same frame.
                            state = 5;
                    }

                   // Starts the player made by startGameplay once per round, looping. With music
                   // off it only marks the music as started.
                   if (state == 5 && !musicStarted) {

                                if (music) {
                                    if(musicPlayer != null) {
                                        musicPlayer.start();
                                        musicPlayer.setLooping(true);
                                    }
                                }

                                musicStarted = true;
                   }

                    /////////////////// FRAME UPDATES BEGIN /////////////////////////
                    try {
                        // Exceptions from updateFrame, including an interrupt during its sleep,
                        // are printed, and the frame is still drawn.
                        updateFrame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                        /////////////////// BLIT BUFFER TO SCREEN /////////////////////////

                    if (!cashMode) {
                        c.save();
                        // The background is drawn first, at (backgroundOffset / 2,
                        // backgroundOffset).
                        c.drawBitmap(background, backgroundOffset / 2, backgroundOffset, null);

                        switch (state) {

                            case 5:

                                board.updateAndDraw(c);

                                // Slide the powerup panel in and out
                                if (panelState == 1) {
                                    panelOffset--;
                                }

                                // Opening runs panelOffset from 10 down to -1, then snaps it to 0
                                // with state 2. Closing runs it past 10, then snaps it back to 10
                                // with state 0.
                                if (panelOffset < 0) {
                                    panelState = 2;
                                    panelOffset = 0;
                                }

                                if (panelState == 3) {
                                    panelOffset++;
                                }

                                if (panelOffset > 10) {
                                    panelState = 0;
                                    panelOffset = 10;
                                }

                                if (panelState != 0) {

                                    // The panel is centred on the player cell. When fully shown,
                                    // its top sits at the cell's bottom edge, and it rises by
                                    // offset tenths of its own height.
                                    int panelShiftX = -panelBitmap.getWidth() / 2;
                                    int panelShiftY = -(panelBitmap.getHeight()*panelOffset/10);
                                    panelSprite.moveTo(((int) board.cells[board.playerCol][board.playerRow].posX + (board.cellWidth / 2)) + panelShiftX, ((panelShiftY + (int) board.cells[board.playerCol][board.playerRow].posY) + board.cellHeight));
                                    panelSprite.draw(c);
                                }

                                // Slots not yet used follow the panel each frame, at the same
                                // fractions that handleTouch tests.
                                if (panelState >0) {
                                    if(slotSpriteA != null) {
                                        if (!slotUsedA) {
                                            slotSpriteA.moveTo((panelSprite.x + ((panelBitmap.getWidth()*12)/200)), (panelSprite.y + ((panelBitmap.getHeight()*15)/100)));
                                            slotSpriteA.draw(c);
                                        }
                                    }

                                    if(slotSpriteB != null) {
										if (!slotUsedB) {
                                        slotSpriteB.moveTo((panelSprite.x + ((panelBitmap.getWidth()*66)/200)), (panelSprite.y + ((panelBitmap.getHeight()*15)/100)));
                                        slotSpriteB.draw(c);
										}
                                    }

                                    if(slotSpriteC != null) {
										if (!slotUsedC) {
                                        slotSpriteC.moveTo((panelSprite.x + ((panelBitmap.getWidth()*118)/200)), (panelSprite.y + ((panelBitmap.getHeight()*15)/100)));
                                        slotSpriteC.draw(c);
										}
                                    }
                                }

                                // roundScore keeps the peak filledCount, so the displayed score
                                // never drops within a round. Example: baseScore 120 and a peak of
                                // 35 show 155.
                                int s = board.filledCount;

                                if (s > roundScore) {
                                    // New maximum this round
                                    roundScore = s;
                                }
                                score = baseScore + roundScore;

                                drawScores( c, score, movesLeft);

                                if (!particles.isEmpty()) {
                                    drawParticles(c);
                                 }
                                break;

                            case 6: {

                                board.updateAndDraw(c);
                                // The lost state keeps drawing the board under a centred game-over
                                // panel until a touch.
                                c.drawBitmap(gameOverBitmap, ((screenWidth / 2) - (gameOverBitmap.getWidth()) / 2), ((screenHeight / 2) - (gameOverBitmap.getHeight() / 2)), null);

                                break;
                            }

                            case 7: {

                                // Example: timeLimit 60 and timeLeft 18 give 42 seconds used,
                                // which is 70 percent, so scorePercent is 30.
                                if (firstVictoryFrame) {
                                    // Compute the time bonus once

                                    float secondsUsed = (timeLimit-timeLeft);
                                    float percent = ((secondsUsed/timeLimit)*100);
                                    int percentUsed = (int) percent;
                                    scorePercent = (100-percentUsed);

                                   sendStatus("STATE", "STATE_VICTORY");
                                    firstVictoryFrame = false;
                                }

                                // Draw the victory panel
                                board.updateAndDraw(c);

                                c.drawBitmap(victoryBitmap, ((screenWidth / 2) - (victoryBitmap.getWidth()) / 2), ((screenHeight / 2) - (victoryBitmap.getHeight() / 2)), null);

                                break;
                            }
                        }
                        c.restore();
                    } else {

                        c.save();
                        c.drawBitmap(background, backgroundOffset / 2, backgroundOffset, null);

                        switch (state) {

                            case 5: {

                                board.updateAndDraw(c);

                                int s = board.filledCount;
                                if (s > roundScore) {
                                    roundScore = s;
                                }
                                score = baseScore + roundScore;

                                // After the cash quit, the round's part is taken off again, so the
                                // score shown is baseScore.
                                if (quitRequested) {
                                    score = score - roundScore;
                                }
                                drawScore(c, score);

                                if (!particles.isEmpty()) {
                                    drawParticles(c);
                                }
                                break;
                            }
                            case 6: {
								board.updateAndDraw(c);
                                c.drawBitmap(gameOverBitmap, ((screenWidth / 2) - (gameOverBitmap.getWidth()) / 2), ((screenHeight / 2) - (gameOverBitmap.getHeight() / 2)), null);
                                break;
                            }

                            case 7: {

                                if (firstVictoryFrame) {
                                    // Compute the time bonus once

                                    float secondsUsed = (timeLimit-timeLeft);
                                    float percent = ((secondsUsed/timeLimit)*100);
                                    int percentUsed = (int) percent;
                                    scorePercent = (100-percentUsed);

                                  sendStatus("STATE", "STATE_VICTORY");

                                    firstVictoryFrame = false;
                                }

                                // Draw the victory panel
                                board.updateAndDraw(c);

                                 c.drawBitmap(victoryBitmap, ((screenWidth / 2) - (victoryBitmap.getWidth()) / 2), ((screenHeight / 2) - (victoryBitmap.getHeight() / 2)), null);

                                break;
                            }
                        }
                        c.restore();
                    }

                    /////////////////// CYCLE COMPLETE /////////////////////////

                }//// synchronised
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }

            }
        }//// while running
    }
}
