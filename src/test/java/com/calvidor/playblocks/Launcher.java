/*
 * Starts MainActivity from a launcher intent, advances the main looper three seconds past the
 * title, then draws the window's decor view into a bitmap and writes it as PNG. With native
 * graphics and the 360 x 640 dp xxhdpi qualifiers, the image has that configuration's size and
 * shows what the activity draws.
 */
package com.calvidor.playblocks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the game as the launcher icon does, with the host's part of a device, and writes what the screen shows
 * once the title has faded to target/screen.png. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceSurface.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		// Media sources report 1000 ms and no preparation delay, so the start's music can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the PNG format is lossless and ignores
		// the quality of 100.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and opening the stream throws if target
		// does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
