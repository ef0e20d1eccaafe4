/*
 * Drives a drawing page's DrawingBoardView through MainHarness: saving a project and loading it
 * into a fresh board, refusing foreign serialized classes, stepping background and item history
 * with undo and redo, pinch and long-press gestures, and deleting one image. Private state
 * (onDrawList, loadObject) is reached by reflection. Each test calls openBoard first, so board is
 * set.
 */
package com.lanrilix.comicdrawing220090;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanrilix.comicdrawing.model.drawing.tools.Image;
import com.lanrilix.comicdrawing.view.DrawingBoardView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;

/** The drawing board of a drawing page: project files, background history and the rules undo and delete rest on. */
public class DrawingBoardViewTest extends MainHarness {
	/**
	 * Set only by openBoard.
	 */
	private DrawingBoardView board;

	/**
	 * Launches logged in and swipes to flipper index 2, whose page holds the board as child 1.
	 */
	private void openBoard() {
		launch(true);
		goToPage(2);
		board = board();
	}

	/**
	 * Reads the private onDrawList, so its size is the number of items on the board.
	 */
	private int items() {
		return ((Vector<?>) ReflectionHelpers.getField(board, "onDrawList")).size();
	}

	@Test
	public void aSavedProjectLoadsBackIntoABoard() throws Exception {
		openBoard();
		// Swatch index 2 is Color.RED in ColorPickerActivity's list, at width 10, drawn along y =
		// 100 from x 50 to 250.
		penStroke(2, 10);
		menu(OK);
		board.createImage(photo(Color.BLUE, 100, 50).toString());
		board.createText("WWW", Color.GREEN, 60);
		board.saveTemp();
		board.saveProject();
		// the screen still saves as an image after the preview
		menu(MainHarness.SAVE_AS_IMAGE);
		// Saving as an image writes exactly one file to this folder.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "MyWeddingApps").listFiles().length);

		File project = new File(Environment.getExternalStorageDirectory(), "funnypaint/save").listFiles()[0];
		// saveProject writes background, item and stroke data, one image copy and a preview.
		for (String name : new String[] { "bg.dat", "img.dat", "pen.dat", "img0.afp", "preview.afp" }) {
			assertTrue(name, new File(project, name).isFile());
		}

		// a new board that has been in pen mode, where the loaded strokes are drawn
		DrawingBoardView loaded = new DrawingBoardView(main, 320, 470, main.getContentResolver());
		loaded.setPaint(Color.BLACK, 1);
		loaded.loadProject(project.getPath() + "/");
		// Without a layout the view has zero size and shot could not create its bitmap.
		loaded.layout(0, 0, 320, 470);
		android.graphics.Bitmap shown = shot(loaded);
		assertEquals(Color.BLUE, shown.getPixel(150, 70));
		// Inside the red stroke along y = 100.
		assertEquals(Color.RED, shown.getPixel(200, 100));
		// More than 100 green pixels show that the text came back too.
		assertTrue(MainJobsTest.count(shown, Color.GREEN) > 100);
	}

	/**
	 * A Vector holding a java.util.Date loads as null, while a Vector of project Text objects
	 * loads with its one element.
	 */
	@Test
	public void loadObjectRefusesClassesOutsideTheProject() throws Exception {
		openBoard();
		File dir = new File(Environment.getExternalStorageDirectory(), "foreign");
		dir.mkdirs();
		Vector<Object> foreign = new Vector<Object>();
		foreign.add(new Date());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "img.dat")))) {
			out.writeObject(foreign);
		}
		assertNull(load(new File(dir, "img.dat")));

		Vector<Object> project = new Vector<Object>();
		project.add(new com.lanrilix.comicdrawing.model.drawing.tools.Text("T", Color.RED, 20));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "ok.dat")))) {
			out.writeObject(project);
		}
		assertEquals(1, ((Vector<?>) load(new File(dir, "ok.dat"))).size());
	}

	/**
	 * Calls the private loadObject with the file's path.
	 */
	private Object load(File file) {
		return ReflectionHelpers.callInstanceMethod(board, "loadObject", ClassParameter.from(String.class, file.getPath()));
	}

	/**
	 * Three saved states: yellow, cyan, then the magenta image. Two undos step back to yellow, and
	 * two redos return to the image.
	 */
	@Test
	public void backgroundChangesAreSteppedByUndoAndRedo() throws Exception {
		openBoard();
		board.setBgColor(Color.YELLOW);
		board.saveTemp();
		board.setBgColor(Color.CYAN);
		board.saveTemp();
		Uri image = photo(Color.MAGENTA, 10, 10);
		board.setBgImgPath(image.toString());
		board.setBgImg(true);
		board.saveTemp();

		board.undo();
		assertEquals(Color.CYAN, ((ColorDrawable) board.getBackground()).getColor());
		board.undo();
		assertEquals(Color.YELLOW, ((ColorDrawable) board.getBackground()).getColor());
		board.redo();
		board.redo();
		assertEquals(Color.MAGENTA, ((BitmapDrawable) board.getBackground()).getBitmap().getPixel(5, 5));

		// a plain file path, as a loaded project's background has
		board.setBgImgPath(image.getPath());
		// The image flag is still on from setBgImg(true). Two equal saves mean an undo lands on
		// the same magenta picture.
		board.saveTemp();
		board.saveTemp();
		board.undo();
		assertEquals(Color.MAGENTA, ((BitmapDrawable) board.getBackground()).getBitmap().getPixel(5, 5));
	}

	/**
	 * The photo is renamed away while the project is saved, so it cannot be copied. Once it is
	 * back, the loaded board still draws it blue from its original path.
	 */
	@Test
	public void anImageThatCannotBeCopiedKeepsItsOwnPath() throws Exception {
		openBoard();
		Uri photo = photo(Color.BLUE, 100, 50);
		board.createImage(photo.toString());
		File file = new File(photo.getPath()), away = new File(photo.getPath() + ".away");
		assertTrue(file.renameTo(away));
		board.saveProject();
		assertTrue(away.renameTo(file));

		DrawingBoardView loaded = new DrawingBoardView(main, 320, 470, main.getContentResolver());
		// Takes the first entry, so this relies on a single project folder under funnypaint/save.
		loaded.loadProject(new File(Environment.getExternalStorageDirectory(), "funnypaint/save").listFiles()[0] + "/");
		loaded.layout(0, 0, 320, 470);
		assertEquals(Color.BLUE, shot(loaded).getPixel(150, 70));
	}

	/**
	 * The second undo finds the board already empty and changes nothing. After an undo, a new
	 * change (B) makes the following redo do nothing.
	 */
	@Test
	public void undoStopsAtTheEmptyBoardAndANewChangeClearsRedo() {
		openBoard();
		board.createText("A", Color.RED, 30);
		board.saveTemp();
		board.undo();
		board.undo();
		assertEquals(0, items());
		board.redo();
		assertEquals(1, items());

		board.undo();
		board.createText("B", Color.RED, 30);
		board.saveTemp();
		board.redo();
		assertEquals(1, items());
	}

	@Test
	public void aPinchResizesAnImageAndALongPressThenADragRotatesIt() throws Exception {
		openBoard();
		board.createImage(photo(Color.BLUE, 100, 50).toString());
		Image image = (Image) ((Vector<?>) ReflectionHelpers.getField(board, "onDrawList")).get(0);
		// Moves the image so that its centre is near x 180.
		drag(board, 80, 40, 180, 40);

		// centred on the fingers, 180 across
		touch(board, MotionEvent.ACTION_DOWN, 160, 40, 0);
		// Pointer index 1 shifted into the action marks the second finger going down.
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 200));
		// The fingers go from 40 apart (160, 200) to 80 apart (140, 220), doubling the size. A
		// width of 320 centred on 180 puts x at 180 − 160 = 20.
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 140, 220));
		board.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 140, 220));
		touch(board, MotionEvent.ACTION_UP, 140, 40, 50);
		assertEquals(320, image.getWidth());
		assertEquals(160, image.getHeight());
		assertEquals(20, image.getX());

		// Fetched again, so the rotation check reads the object the list holds now.
		image = (Image) ((Vector<?>) ReflectionHelpers.getField(board, "onDrawList")).get(0);
		touch(board, MotionEvent.ACTION_DOWN, 100, 10, 0);
		// Letting a second pass before the move makes the press a long press, so the move that
		// follows rotates instead of dragging.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(board, MotionEvent.ACTION_MOVE, 100, 150, 1000);
		touch(board, MotionEvent.ACTION_UP, 100, 150, 1010);
		assertNotEquals(0, image.getRotate());
	}

	/**
	 * Two pointers with ids 0 and 1, both at y = 40, with x0 and x1 as their x positions. The
	 * event time is 10 ms after the down time.
	 */
	private static MotionEvent twoFingers(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			fingers[i].id = i;
			at[i].x = i == 0 ? x0 : x1;
			at[i].y = 40;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now + 10, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void deletingAnImageKeepsTheOtherImagesWithTheirOwnPictures() throws Exception {
		openBoard();
		board.createImage(photo(Color.RED, 100, 50).toString());
		// The red image is moved down to y 340, away from where the blue one will appear.
		drag(board, 80, 40, 80, 340);
		board.createText("WWW", Color.GREEN, 30);
		board.createImage(photo(Color.BLUE, 100, 50).toString());

		// A double tap on the red image asks to delete it, and the positive button confirms.
		doubleTap(board, 80, 340);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		android.graphics.Bitmap shown = shot(board);
		// The text and the blue image remain.
		assertEquals(2, items());
		assertEquals(Color.BLUE, shown.getPixel(150, 70));
		// Pixel value 0 means nothing is drawn where the red image was.
		assertEquals(0, shown.getPixel(80, 340));
	}
}
