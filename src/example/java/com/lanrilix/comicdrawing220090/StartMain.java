/*
 * The start: Robolectric plays the host and launches Main as Android launches the launcher
 * activity (create, start, resume, visible), then writes what the window shows to
 * target/start.png and prints which dialog or page that is. Run it with the README's start
 * command; the test run leaves it out, as its name is not a test's.
 */
package com.lanrilix.comicdrawing220090;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean login = dialog != null && dialog.isShowing();
		View window = (login ? dialog.getWindow() : main.getWindow()).getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Showing: " + (login ? "the login dialog"
				: Main.currentPage == 0 ? "the start page" : "page " + Main.currentPage) + ", drawn to target/start.png");
	}
}
