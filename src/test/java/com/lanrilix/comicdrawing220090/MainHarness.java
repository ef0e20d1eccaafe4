package com.lanrilix.comicdrawing220090;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilix.comicdrawing.model.ComicImage;
import com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation;
import com.lanrilix.comicdrawing.util.phone.setting.Setting;
import com.lanrilix.comicdrawing.view.ComicImageView;
import com.lanrilix.comicdrawing.view.DrawingBoardView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Starts Main as Android does and acts on it as a user: swipes, touches, menu items, the tools dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MainHarness {
	// Main's menu item ids
	static final int UNDO = 0, REDO = 1, SAVE_AS_IMAGE = 6, SHARE = 7, CONTENT = 8, OK = 9, CANCEL = 10, SETTING = 11,
			ZOOM_IN = 12, ZOOM_OUT = 13, TOOLS = 14;
	// the tools dialog's items
	static final int PEN = 0, PHOTO = 1, TEXT = 2, RUBBER = 3;

	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void newProcess() {
		// statics as a new process has them
		Main.currentPage = 0;
		ComicViewFlipperAnimation.mIsFling = false;
		Setting.allowLayout = false;
		// Robolectric's media player: start() on a player with no sound is an error, as on a device,
		// and any sound plays
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stopMemoryTimer() {
		// Main cancels its memory timer when it saves its state
		if (controller != null) controller.saveInstanceState(new Bundle());
	}

	protected void launch(boolean loggedIn) {
		stopMemoryTimer();
		if (loggedIn) {
			RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, 0).edit()
					.putBoolean("is_login", true).commit();
		}
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fling from (160, 235) by dx, dy; returns what Main answers. */
	protected boolean swipe(float dx, float dy) {
		boolean flipped = main.onFling(event(MotionEvent.ACTION_DOWN, 160, 235, 0),
				event(MotionEvent.ACTION_UP, 160 + dx, 235 + dy, 100), 0, 0);
		// Robolectric's ViewAnimator shows the page without its in-animation: play it as a device
		// does, its end lets the next swipe flip
		if (Main.comicFrameList.getInAnimation() != null) {
			Main.comicFrameList.getCurrentView().startAnimation(Main.comicFrameList.getInAnimation());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return flipped;
	}

	/** Swipes to the drawing page at flipper index page. */
	protected void goToPage(int page) {
		while (Main.currentPage != page) swipe(-200, 0);
	}

	protected ViewGroup page() {
		return (ViewGroup) Main.comicFrameList.getCurrentView();
	}

	protected DrawingBoardView board() {
		return (DrawingBoardView) page().getChildAt(1);
	}

	protected ComicImageView pageImage() {
		return (ComicImageView) page().getChildAt(0);
	}

	/** The colour of the page image that a resource id gives. */
	protected int colorOf(int drawable) {
		return new ComicImage(main, 0, 0, 1, 1, 255, 0, 0, 0, drawable).getImage().getPixel(0, 0);
	}

	protected void menu(int id) {
		main.onMenuItemSelected(0, new RoboMenuItem(id));
		idle();
	}

	protected void tool(int item) {
		menu(TOOLS);
		AlertDialog tools = (AlertDialog) ShadowDialog.getLatestDialog();
		tools.getListView().performItemClick(null, item, item);
		idle();
	}

	protected IntentForResult started() {
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Runs another screen with the intent Main started it with. */
	protected <T extends Activity> T screen(Class<T> type, IntentForResult started) {
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands what a screen returned back to Main. */
	protected void returnResult(IntentForResult started, Activity screen) {
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	protected static MotionEvent event(int action, float x, float y, long after) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now + after, action, x, y, 0);
	}

	protected static void touch(View v, int action, float x, float y, long after) {
		v.dispatchTouchEvent(event(action, x, y, after));
	}

	protected static void drag(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1, 0);
		for (int i = 1; i <= 4; i++) touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 10 * i);
		touch(v, MotionEvent.ACTION_UP, x2, y2, 50);
	}

	protected static void doubleTap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(v, MotionEvent.ACTION_UP, x, y, 20);
		touch(v, MotionEvent.ACTION_DOWN, x, y, 120);
		touch(v, MotionEvent.ACTION_UP, x, y, 140);
		idle();
	}

	/** What the view shows, drawn as the screen draws it. */
	protected static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** A solid PNG file, as the image picker hands one over. */
	protected static Uri photo(int color, int width, int height) throws Exception {
		File file = File.createTempFile("photo", ".png");
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Tools > pen, colour and width picked on ColorPickerActivity, then one stroke along y = 100. */
	protected void penStroke(int swatch, int width) {
		tool(PEN);
		IntentForResult started = started();
		ColorPickerActivity picker = screen(ColorPickerActivity.class, started);
		((ViewGroup) picker.findViewById(R.id.swatches)).getChildAt(swatch).performClick();
		((android.widget.SeekBar) picker.findViewById(R.id.size)).setProgress(width);
		picker.findViewById(R.id.ok).performClick();
		returnResult(started, picker);
		drag(board(), 50, 100, 250, 100);
	}
}
