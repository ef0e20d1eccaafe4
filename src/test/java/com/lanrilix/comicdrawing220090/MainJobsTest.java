/*
 * Drives the app's Main activity through whole user jobs, one per test. These jobs are logging in,
 * flipping pages, opening the contents page, zooming, drawing and erasing, placing photos and
 * text, undo and redo, saving, sharing, background music, the back key and recreation. Every test
 * starts with launch, which comes from MainHarness with the gesture, menu and screenshot helpers.
 * Main keeps currentPage, totalPage and comicFrameList in static fields, so the tests read the
 * app's state straight from the class. Screens started for a result are driven with started,
 * screen and returnResult, in that order.
 */
package com.lanrilix.comicdrawing220090;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lanrilix.comicdrawing.model.ContentButton;
import com.lanrilix.comicdrawing.util.Phone;
import com.lanrilix.comicdrawing.util.SystemInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** One test a job of the app, run from Main as a user would. */
public class MainJobsTest extends MainHarness {
	@Test
	public void loginWithTheRightCodeOpensTheBookAndLaterStartsSkipIt() {
		// With false the login dialog is expected, so it is read as the latest dialog before any
		// other dialog can show.
		launch(false);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.password_edit)).setText(SystemInfo.Password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// A right code must persist is_login, which is what lets the second launch below skip the
		// dialog.
		assertTrue(main.getSharedPreferences(Main.PREFS_NAME, 0).getBoolean("is_login", false));
		assertEquals(32, Main.totalPage);
		assertEquals(colorOf(R.drawable.page_001), shot(Main.comicFrameList).getPixel(160, 235));

		// Reset clears the shadow's latest dialog, so the null check after relaunch proves the new
		// activity showed none.
		ShadowDialog.reset();
		launch(false);
		assertNull(ShadowDialog.getLatestDialog());
		// comicFrameList is static, so it must be rebound to the new activity rather than left on
		// the old one.
		assertSame(main, Main.comicFrameList.getContext());
	}

	@Test
	public void aWrongCodeShowsTheLoginErrorAndOpensNothing() {
		launch(false);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.password_edit)).setText("wrong");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The error is a second dialog; reading the same login dialog back would mean no error was
		// shown.
		assertNotSame(login, error);
		assertEquals(main.getString(R.string.login_error_dialog_message), shadowOf(error).getMessage().toString());
		assertFalse(main.getSharedPreferences(Main.PREFS_NAME, 0).getBoolean("is_login", false));
	}

	@Test
	public void swipesFlipThroughEveryPageWithItsImageAndWrap() {
		launch(true);
		// Thirty-two swipes cover every page; page % 32 expects the last swipe to wrap from page
		// 31 back to 0.
		for (int page = 1; page <= 32; page++) {
			int left = Main.currentPage;
			assertTrue(swipe(-200, 0));
			assertEquals(page % 32, Main.currentPage);
			assertEquals(page % 32, Main.comicFrameList.getDisplayedChild());
			// A page left behind from index 2 on must have its views emptied, so only the shown
			// drawing page holds images.
			if (left >= 2) assertEquals(0, ((ViewGroup) Main.comicFrameList.getChildAt(left)).getChildCount());
			// Only the drawing pages 2 to 31 carry an image and a 320-wide board; 0 and the
			// contents page 1 do not.
			if (page >= 2 && page < 32) {
				assertEquals(colorOf(R.drawable.page_001 + page), pageImage().getComicImage().getImage().getPixel(0, 0));
				assertEquals(320, board().getWidth());
			}
		}
		// back from the start page wraps to the last drawing page; upward and rightward go back, downward on
		swipe(200, 0);
		assertEquals(31, Main.currentPage);
		assertEquals(colorOf(R.drawable.page_032), pageImage().getComicImage().getImage().getPixel(0, 0));
		swipe(0, -200);
		assertEquals(30, Main.currentPage);
		swipe(0, 200);
		assertEquals(31, Main.currentPage);
	}

	@Test
	public void shortOrDiagonalSwipesDoNotFlip() {
		launch(true);
		// A move of 119 is still too short, while 200 flips; a move of 200 on both axes counts as
		// diagonal and is refused.
		assertFalse(swipe(-119, 0));
		assertFalse(swipe(0, 119));
		assertFalse(swipe(-200, 200));
		assertEquals(0, Main.currentPage);
	}

	@Test
	public void contentsButtonOpensItsPageAndTheContentItemComesBack() {
		launch(true);
		swipe(-200, 0);
		// Button 4 on the contents page leads to page 6, whose image is page_007, as the page
		// index is zero-based.
		ContentButton button = Phone.androidPhone.getContentButton().get(4);
		touch(Main.comicFrameList, MotionEvent.ACTION_DOWN, button.getBtnRect().centerX(), button.getBtnRect().centerY(), 0);
		// The up event 50 later at the same point makes a tap rather than a swipe.
		touch(Main.comicFrameList, MotionEvent.ACTION_UP, button.getBtnRect().centerX(), button.getBtnRect().centerY(), 50);
		idle();

		assertEquals(6, Main.currentPage);
		assertEquals(6, Main.comicFrameList.getDisplayedChild());
		assertEquals(colorOf(R.drawable.page_007), pageImage().getComicImage().getImage().getPixel(0, 0));
		assertEquals(320, board().getWidth());

		menu(CONTENT);
		assertEquals(1, Main.comicFrameList.getDisplayedChild());
		// Leaving page 6 for the contents page must empty page 6's views.
		assertEquals(0, ((ViewGroup) Main.comicFrameList.getChildAt(6)).getChildCount());
		// the contents page has no board for undo, redo or the tools
		menu(UNDO);
		menu(REDO);
		menu(TOOLS);
		// None of the three menu items may open a dialog on a page without a board.
		assertNull(ShadowDialog.getLatestDialog());

		// a touch outside the buttons leaves the swipe to the flipper
		touch(Main.comicFrameList, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// The page stays 1 because a down event alone, outside every button, flips nothing.
		assertEquals(1, Main.currentPage);
	}

	@Test
	public void zoomDoublesThePageAndADragPansItWithoutFlipping() {
		launch(true);
		goToPage(2);
		menu(ZOOM_IN);
		assertTrue(pageImage().zoom);
		assertTrue(board().zoom);
		// When zoomed, the far pixel (319, 469) still shows the page, so the image fills the
		// screen scaled up.
		assertEquals(colorOf(R.drawable.page_003), shot(pageImage()).getPixel(319, 469));
		assertFalse(swipe(-200, 0));
		assertEquals(2, Main.currentPage);

		// Dragging from (100, 100) to (60, 40) moves by -40 in x and -60 in y, and both the image
		// and the board must follow by the same offset.
		drag(Main.comicFrameList, 100, 100, 60, 40);
		assertEquals(-40, pageImage().getLeft());
		assertEquals(-60, pageImage().getTop());
		assertEquals(-40, board().getLeft());
		assertEquals(-60, board().getTop());

		menu(ZOOM_OUT);
		assertFalse(pageImage().zoom);
		assertEquals(0, board().getLeft());
		// A double tap toggles zoom: the first turns it on, the second turns it off, after which
		// swipes flip again.
		doubleTap(Main.comicFrameList, 100, 100);
		assertTrue(pageImage().zoom);
		doubleTap(Main.comicFrameList, 100, 100);
		assertFalse(board().zoom);
		assertTrue(swipe(-200, 0));

		// the contents page, reached from a zoomed page, flips again
		menu(ZOOM_IN);
		menu(CONTENT);
		// Opening the contents page while zoomed must drop zoom, or this swipe would pan instead
		// of flipping to page 2.
		assertTrue(swipe(-200, 0));
		assertEquals(2, Main.currentPage);
	}

	@Test
	public void penDrawsInTheColourAndWidthPickedUntilOk() {
		launch(true);
		goToPage(2);
		penStroke(2, 10);
		Bitmap shown = shot(board());
		// The stroke along y 100 must reach row 104 but not row 108, which checks the picked
		// width.
		assertEquals(Color.RED, shown.getPixel(150, 100));
		assertEquals(Color.RED, shown.getPixel(150, 104));
		assertEquals(0, shown.getPixel(150, 108));

		// OK ends pen mode, so the later drag paints nothing; CANCEL below must end it the same
		// way.
		menu(OK);
		drag(board(), 50, 300, 250, 300);
		assertEquals(0, shot(board()).getPixel(150, 300));

		penStroke(2, 10);
		menu(CANCEL);
		drag(board(), 50, 300, 250, 300);
		assertEquals(0, shot(board()).getPixel(150, 300));
	}

	@Test
	public void rubberErasesPenStrokes() {
		launch(true);
		goToPage(2);
		penStroke(2, 10);
		tool(RUBBER);
		drag(board(), 50, 100, 250, 100);
		// Rubbering along the same line must clear the red that the stroke left at (150, 100).
		assertEquals(0, shot(board()).getPixel(150, 100));
	}

	@Test
	public void aPhotoIsPlacedMovedAndDeleted() throws Exception {
		launch(true);
		goToPage(2);
		tool(PHOTO);
		IntentForResult picker = started();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		// a file that is no picture places nothing
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(File.createTempFile("note", ".png"))));
		idle();
		assertEquals(0, shot(board()).getPixel(150, 70));
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo(Color.BLUE, 100, 50)));
		idle();
		// fitted into half the screen: 160 x 80 at the top-left
		assertEquals(Color.BLUE, shot(board()).getPixel(150, 70));

		// The drag starts at the centre of the 160 by 80 photo and moves it by (+100, +200), so it
		// then covers x 100 to 260 and y 200 to 280. That holds (250, 270) and leaves (20, 20).
		drag(board(), 80, 40, 180, 240);
		Bitmap moved = shot(board());
		assertEquals(Color.BLUE, moved.getPixel(250, 270));
		assertNotEquals(Color.BLUE, moved.getPixel(20, 20));

		// A double tap on the moved photo asks for confirmation, and the positive button deletes
		// it.
		doubleTap(board(), 180, 240);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, shot(board()).getPixel(180, 240));
	}

	@Test
	public void textIsPlacedAndTheNextTextOpensWithTheLastValues() {
		launch(true);
		goToPage(2);
		tool(TEXT);
		IntentForResult started = started();
		EditTextActivity editor = screen(EditTextActivity.class, started);
		((EditText) editor.findViewById(R.id.text_edit)).setText("WWW");
		((ViewGroup) editor.findViewById(R.id.swatches)).getChildAt(6).performClick();
		((SeekBar) editor.findViewById(R.id.size)).setProgress(60);
		editor.findViewById(R.id.ok).performClick();
		returnResult(started, editor);
		// Over 100 blue pixels count as the text drawn; an exact pixel would depend on the font.
		assertTrue(count(shot(board()), Color.BLUE) > 100);

		// The second editor must open filled with the text, colour and size from the first.
		tool(TEXT);
		editor = screen(EditTextActivity.class, started());
		assertEquals("WWW", ((EditText) editor.findViewById(R.id.text_edit)).getText().toString());
		assertEquals(Color.BLUE, editor.findViewById(R.id.swatches).getTag());
		assertEquals(60, ((SeekBar) editor.findViewById(R.id.size)).getProgress());
	}

	@Test
	public void undoAndRedoStepStrokesAndItems() {
		launch(true);
		goToPage(2);
		penStroke(2, 10);
		menu(UNDO);
		assertEquals(0, shot(board()).getPixel(150, 100));
		menu(REDO);
		assertEquals(Color.RED, shot(board()).getPixel(150, 100));

		board().createText("WWW", Color.BLUE, 60);
		// Text placed straight on the board is stored with saveTemp so that undo has a step to
		// remove.
		board().saveTemp();
		menu(UNDO);
		assertEquals(0, count(shot(board()), Color.BLUE));
		menu(REDO);
		assertTrue(count(shot(board()), Color.BLUE) > 100);
	}

	@Test
	public void undoReplaysZoomedStrokesWhereTheyWereAndKeepsThePickedPen() {
		launch(true);
		goToPage(2);
		menu(ZOOM_IN);
		penStroke(2, 10);
		menu(OK);
		// The second stroke with pen 6 is undone below, while the first, drawn zoomed, must replay
		// at (150, 100) with its width.
		penStroke(6, 10);
		menu(UNDO);
		Bitmap shown = shot(board());
		assertEquals(Color.RED, shown.getPixel(150, 100));
		assertEquals(0, shown.getPixel(150, 108));
		// After the undo, pen 6 must still be the active pen, which the blue drag shows.
		drag(board(), 50, 300, 250, 300);
		assertEquals(Color.BLUE, shot(board()).getPixel(150, 300));
	}

	@Test
	public void saveAsImageWritesTheScreenAsAPng() {
		launch(true);
		goToPage(2);
		menu(SAVE_AS_IMAGE);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "MyWeddingApps").listFiles();
		// One file in the folder shows that a single save writes exactly one image.
		assertEquals(1, saved.length);
		// The media scan broadcast must name the saved file so it appears in the gallery.
		Intent scan = shadowOf(main).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(320, image.getWidth());
		// The saved width of 320 and the page colour at (160, 400) show that the shown screen was
		// written.
		assertEquals(colorOf(R.drawable.page_003), image.getPixel(160, 400));
	}

	@Test
	public void shareOffersTheSavedImageByMail() {
		launch(true);
		goToPage(2);
		menu(SHARE);
		IntentForResult chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser wraps the real send intent, which carries the address, subject, text and the
		// image stream.
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "user@mail.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Congratulations!", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My Best Wishes", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(image.getPath()).isFile());
	}

	@Test
	public void thePickedMusicLoopsPausesWithTheAppAndSilentStopsIt() {
		launch(true);
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		pickMusic(sound);
		// The player is private, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(main, "backgroundMusic");
		assertEquals(DataSource.toDataSource(main, sound), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		// Pausing the activity pauses the music, and resuming plays it again.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());

		// A null pick is the silent choice and must stop the player.
		pickMusic(null);
		assertFalse(player.isPlaying());
	}

	/** Settings, a tap on the music, the ringtone picker's answer, then back to Main. */
	private void pickMusic(Uri sound) {
		menu(SETTING);
		IntentForResult started = started();
		SettingActivity settings = screen(SettingActivity.class, started);
		// Item 0 of the settings list is the music entry that starts the ringtone picker.
		settings.getListView().performItemClick(null, 0, 0);
		IntentForResult ringtones = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ringtones.intent.getAction());
		shadowOf(settings).receiveResult(ringtones.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// The settings screen is finished before its result goes back to Main.
		settings.finish();
		returnResult(started, settings);
	}

	@Test
	public void backLeavesPenModeThenAsksToExit() {
		launch(true);
		goToPage(2);
		penStroke(2, 10);
		// The first back only leaves pen mode, so the drag after it paints nothing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		drag(board(), 50, 300, 250, 300);
		assertEquals(0, shot(board()).getPixel(150, 300));

		// With pen mode already off, back opens the exit dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.exit_dialog_title), shadowOf(exit).getTitle().toString());
	}

	@Test
	public void theDrawingPageSurvivesRecreation() {
		launch(true);
		goToPage(4);
		controller.recreate();
		// Recreation makes a new activity, so main is fetched again before it is used.
		main = controller.get();
		idle();
		// Page 4 must still be shown with its image, a 320-wide board and a working pen.
		assertEquals(4, Main.comicFrameList.getDisplayedChild());
		assertEquals(colorOf(R.drawable.page_005), pageImage().getComicImage().getImage().getPixel(0, 0));
		assertEquals(320, board().getWidth());
		penStroke(2, 10);
		assertEquals(Color.RED, shot(board()).getPixel(150, 100));
	}

	/**
	 * Counts pixels exactly equal to color by checking every pixel, which gives 0 for a colour
	 * that is missing.
	 */
	static int count(Bitmap b, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color) n++;
		return n;
	}
}
