/*
 * A custom Android view for a comic canvas with two layers: image and text items that can be
 * moved, scaled and rotated, kept in onDrawList, and a freehand bitmap layer, penLayer, rebuilt
 * from penList. onTouchEvent sends each touch either to pen drawing or to a gesture state machine
 * (MODE). Pen drawing stamps a stroke into penLayer and records it as a Pen. The state machine
 * drags, pinch-scales or rotates the item that findToolsItem hit. onDraw paints penLayer first and
 * then every item, at double size when zoom is set. Each finished change calls saveTemp, which
 * pushes cloned snapshots of both lists and the background for undo and redo, and saveProject and
 * loadProject write and read those lists with Java serialization.
 */
package com.lanrilix.comicdrawing.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.lanrilix.comicdrawing.model.drawing.tools.Background;
import com.lanrilix.comicdrawing.model.drawing.tools.Image;
import com.lanrilix.comicdrawing.model.drawing.tools.ImageData;
import com.lanrilix.comicdrawing.model.drawing.tools.Pen;
import com.lanrilix.comicdrawing.model.drawing.tools.Text;
import com.lanrilix.comicdrawing.model.drawing.tools.Tools;
import com.lanrilix.comicdrawing.model.drawing.tools.ToolsData;
import com.lanrilix.comicdrawing.util.Calculator;
import com.lanrilix.comicdrawing220090.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Callers pass in the screen size and a ContentResolver. The size fixes the pen bitmap and the
 * area each new image is fitted into, and the resolver opens image paths that are not absolute
 * file paths.
 */
public class DrawingBoardView extends View {

	// parameter
	private int screenWidth, screenHeight;
	/**
	 * Draws into penLayer. It is created along with the layer in setPaint or rebuildPenListData
	 * and is null before either runs, so pen strokes need setPaint to have been called first.
	 */
	private Canvas mCanvas;
	private ContentResolver cr;

	/**
	 * The bitmap behind the current image background. It is recycled before undo or redo decodes a
	 * replacement.
	 */
	private Bitmap bgImage;
	private Drawable bgDrawable;
	/**
	 * onDrawList holds Image and Text items in paint order, with the last one on top.
	 * onDrawListData holds one ImageData for each Image only, in the same order, so it is shorter
	 * whenever the list contains texts.
	 */
	private Vector onDrawList, onDrawListData;
	/**
	 * Counts the Text items passed so far in a loop and is subtracted from the onDrawList index to
	 * find the matching ImageData. Example: [Image A, Text T, Image B] gives data [A, B]; at index
	 * 2 one text has been passed, so B's data is at 2 - 1 = 1. It must be back at 0 before any
	 * such loop starts.
	 */
	private int fixList;

	private Calculator c;

	/**
	 * Gesture states for moving items. MODE holds one of NORMAL, MOVE, ZOOM or ROTATE.
	 */
	private final int NORMAL = 0, MOVE = 1, ZOOM = 2, ROTATE = 3;
	/**
	 * MODE moves from NORMAL to MOVE when the first finger goes down, to ZOOM when a second finger
	 * lands more than 10 px away, and to ROTATE on a long press. Any finger lift returns it to
	 * NORMAL.
	 */
	private int MODE;

	/**
	 * startPoint is the gesture's first touch in screen pixels, or in pen mode the last accepted
	 * stroke point. startPoint2 is the same pen point in penLayer pixels, halved when zoomed.
	 * rectCenter is the item centre passed to findAngle.
	 */
	private PointF startPoint, rectCenter, startPoint2;
	/**
	 * oldDistance is the finger spread when the second finger landed, and each pinch move sets
	 * scale = newDistance / oldDistance.
	 */
	private float oldDistance, newDistance, scale;

	/**
	 * Holds the left, top, right and bottom that findNewRect returns. Every loop that positions an
	 * item reuses it.
	 */
	private int[] newRect;

	/**
	 * Builds the delete confirmation that a double tap shows.
	 */
	private AlertDialog.Builder builder;

	private Vibrator vibrator;

	/**
	 * toolsID is the onDrawList index of the item under the last NORMAL-mode touch, or -1 if there
	 * is none. currentTool is that item and toolsType is its type string.
	 */
	private Tools currentTool;
	private String toolsType;
	/**
	 * The picked item's geometry, copied when it is picked. Each move event computes from these
	 * starting values, so rounding does not build up from one event to the next.
	 */
	private int toolsID, tempX, tempY, tempWidth, tempHeight, tempRotate,
			tempSize;
	/**
	 * Stacks of list snapshots. After saveTemp or undo, the top of undoList matches the current
	 * onDrawList, which is why undo needs at least two entries before it can step back.
	 */
	private Vector undoList, redoList;

	private GestureDetector gestureDetector;

	// parameter for pen mode
	private Bitmap penLayer;
	private boolean isPenMode, isRubber;
	private Paint mPaint;
	private Paint mBitmapPaint;
	/**
	 * mPath follows the finger in screen coordinates and onDraw draws it live. mPath2 traces the
	 * same stroke in penLayer coordinates and is stamped into penLayer when the finger lifts.
	 * rebuildPenListData also uses mPath as scratch.
	 */
	private Path mPath, mPath2;
	private int penColor, penStroke;
	private Pen pen;
	/**
	 * penList holds finished Pen strokes and the Images that removeRealImage flattened, in the
	 * order they were drawn into penLayer. bgList and reBgList are the undo and redo stacks of
	 * Background entries.
	 */
	private Vector penList, undoListPen, redoListPen, bgList, reBgList;

	/**
	 * When true, the view shows penLayer and the items at twice their size, anchored at the
	 * top-left corner, and touch positions are halved before they are stored.
	 */
	public boolean zoom = false;

	// add background path
	private boolean isBgImg;
	private int bgColor;
	private String bgImgPath;

	/**
	 * Only records which kind of background saveTemp and saveProject will store. Nothing is
	 * repainted.
	 */
	public void setBgImg(boolean isBgImg) {
		this.isBgImg = isBgImg;
	}

	/**
	 * Ends by taking one snapshot of the empty state. That snapshot is the base entry that undo
	 * never removes, since undo only steps back while a stack holds more than one entry.
	 */
	public DrawingBoardView(Context context, int width, int height,
			ContentResolver cr) {
		super(context);
		screenWidth = width;
		screenHeight = height;
		this.cr = cr;

		onDrawList = new Vector();
		onDrawListData = new Vector();

		c = new Calculator();

		MODE = NORMAL;

		startPoint = new PointF();
		rectCenter = new PointF();
		startPoint2 = new PointF();

		currentTool = null;

		toolsID = -1;

		undoList = new Vector();
		redoList = new Vector();

		// Receives events only in item mode. Its listener opens the delete dialog on a double tap
		// and switches to rotation on a long press.
		gestureDetector = new GestureDetector(new MyGestureListener());

		// build paint and fix path of pen
		mPaint = new Paint();
		mPath = new Path();
		mPath2 = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		penList = new Vector();
		undoListPen = new Vector();
		redoListPen = new Vector();

		// background history
		bgList = new Vector();
		reBgList = new Vector();
		bgImage = null;

		// offset between onDrawList and onDrawListData indices (texts have no data)
		fixList = 0;

		builder = new AlertDialog.Builder(context);
		// Confirming the dialog removes the item picked by the last touch, rebuilds the image data
		// so the indexes line up again, and records an undo snapshot.
		builder.setMessage(R.string.drawing_view_delete_dialog_title)
				.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (toolsID != -1) {

									// Later items shift down by one, which is why onDrawListData
									// has to be rebuilt right after.
									onDrawList.remove(toolsID);

									rebuildOnDrawListData();

									saveTemp();
									invalidate();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		saveTemp();
	}

	// set background color
	public void setBgColor(int bgColor) {
		// Like setBgImg, this only records a value for the next saveTemp or saveProject and does
		// not repaint.
		this.bgColor = bgColor;
	}

	// set background path
	public void setBgImgPath(String bgImgPath) {
		this.bgImgPath = bgImgPath;
	}

	// draw canvas with tools
	protected void onDraw(Canvas canvas) {
		// Paints penLayer at the bottom, then the items from first to last so that later items
		// cover earlier ones, and then the stroke in progress on top.
		super.onDraw(canvas);

		// draw pen layer
		if (penLayer != null) {
			if (zoom == false) {
				canvas.drawBitmap(penLayer, 0, 0, mBitmapPaint);
			} else {
				// Stretches the view-sized top-left area of penLayer to twice its size. Example:
				// on a 480x800 view, the layer's top-left 240x400 fills the screen.
				Rect srcRect = new Rect(0, 0, getRight(), getBottom());
				Rect dstRect = new Rect(0, 0, getRight() * 2, getBottom() * 2);
				canvas.drawBitmap(penLayer, srcRect, dstRect, mBitmapPaint);
			}
		}

		for (int i = 0; i < onDrawList.size(); i++) {
			if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase("IMAGE")) {
				if (zoom == false) {

					// The image matrix scales the bitmap to the item's width and height, rotates
					// it about the origin, and moves it to the item's corner. It then shifts the
					// image by the gap between the centre of the unrotated box s and the centre of
					// r, the box findNewRect returns.
					newRect = c.findNewRect(
							((Image) onDrawList.get(i)).getRotate(),
							((Image) onDrawList.get(i)).getWidth(),
							((Image) onDrawList.get(i)).getHeight(),
							((Image) onDrawList.get(i)).getX(),
							((Image) onDrawList.get(i)).getY());

					int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
							.get(i)).getY(), right = ((Image) onDrawList.get(i))
							.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
							.get(i)).getY()
							+ ((Image) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					Matrix m = new Matrix();

					// Example: a 400x300 bitmap shown at 200x150 gets a scale of 0.5 on both axes.
					m.postScale(
							(float) ((Image) onDrawList.get(i)).getWidth()
									/ ((ImageData) onDrawListData.get((i)
											- fixList)).getImage().getWidth(),
							(float) ((Image) onDrawList.get(i)).getHeight()
									/ ((ImageData) onDrawListData.get((i)
											- fixList)).getImage().getHeight());
					m.postRotate(((Image) onDrawList.get(i)).getRotate());
					m.postTranslate(((Image) onDrawList.get(i)).getX(),
							((Image) onDrawList.get(i)).getY());
					m.postTranslate(s.centerX() - r.centerX(), s.centerY()
							- r.centerY());

					canvas.drawBitmap(((ImageData) onDrawListData.get((i)
							- fixList)).getImage(), m, null);

				} else {

					newRect = c.findNewRect(
							((Image) onDrawList.get(i)).getRotate(),
							((Image) onDrawList.get(i)).getWidth(),
							((Image) onDrawList.get(i)).getHeight(),
							((Image) onDrawList.get(i)).getX(),
							((Image) onDrawList.get(i)).getY());

					int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
							.get(i)).getY(), right = ((Image) onDrawList.get(i))
							.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
							.get(i)).getY()
							+ ((Image) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					Matrix m = new Matrix();

					// The zoomed branch builds the same matrix with the scale, the corner and the
					// centre shift all doubled, so the image lands where it would on a view drawn
					// at twice the size.
					m.postScale(
							(float) ((Image) onDrawList.get(i)).getWidth()
									/ ((ImageData) onDrawListData.get((i)
											- fixList)).getImage().getWidth()
									* 2,
							(float) ((Image) onDrawList.get(i)).getHeight()
									/ ((ImageData) onDrawListData.get((i)
											- fixList)).getImage().getHeight()
									* 2);
					m.postRotate(((Image) onDrawList.get(i)).getRotate());
					m.postTranslate(((Image) onDrawList.get(i)).getX() * 2,
							((Image) onDrawList.get(i)).getY() * 2);
					m.postTranslate((s.centerX() - r.centerX()) * 2,
							(s.centerY() - r.centerY()) * 2);

					canvas.drawBitmap(((ImageData) onDrawListData.get((i)
							- fixList)).getImage(), m, null);

				}
			} else if (((Tools) onDrawList.get(i)).getType()
					.equalsIgnoreCase("TEXT")) {
				if (zoom == false) {

					newRect = c.findNewRect(
							((Text) onDrawList.get(i)).getRotate(),
							((Text) onDrawList.get(i)).getWidth(),
							((Text) onDrawList.get(i)).getHeight(),
							((Text) onDrawList.get(i)).getX(),
							((Text) onDrawList.get(i)).getY());

					int x = ((Text) onDrawList.get(i)).getX(), y = ((Text) onDrawList
							.get(i)).getY(), right = ((Text) onDrawList.get(i))
							.getX() + ((Text) onDrawList.get(i)).getWidth(), bottom = ((Text) onDrawList
							.get(i)).getY()
							+ ((Text) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					Paint p = new Paint();
					p.setColor(((Text) onDrawList.get(i)).getColor());
					p.setTextSize(((Text) onDrawList.get(i)).getSize());
					p.setAntiAlias(true);

					// save and restore keep this text's rotation and translation from carrying
					// over to the items drawn after it.
					canvas.save();
					canvas.rotate(((Text) onDrawList.get(i)).getRotate(),
							((Text) onDrawList.get(i)).getX() + s.centerX()
									- r.centerX(),
							((Text) onDrawList.get(i)).getY() + s.centerY()
									- r.centerY());
					canvas.translate(s.centerX() - r.centerX(), s.centerY()
							- r.centerY());

					// drawText takes y as the baseline, so putting the baseline at top + height
					// places the text inside its stored box.
					canvas.drawText(((Text) onDrawList.get(i)).getText(),
							((Text) onDrawList.get(i)).getX(),
							((Text) onDrawList.get(i)).getY()
									+ ((Text) onDrawList.get(i)).getHeight(), p);

					canvas.restore();

					// Counts this text so that the next Image's data index is shifted down by one.
					fixList++;

				} else {

					newRect = c.findNewRect(
							((Text) onDrawList.get(i)).getRotate(),
							((Text) onDrawList.get(i)).getWidth(),
							((Text) onDrawList.get(i)).getHeight(),
							((Text) onDrawList.get(i)).getX(),
							((Text) onDrawList.get(i)).getY());

					int x = ((Text) onDrawList.get(i)).getX(), y = ((Text) onDrawList
							.get(i)).getY(), right = ((Text) onDrawList.get(i))
							.getX() + ((Text) onDrawList.get(i)).getWidth(), bottom = ((Text) onDrawList
							.get(i)).getY()
							+ ((Text) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					Paint p = new Paint();
					p.setColor(((Text) onDrawList.get(i)).getColor());
					p.setTextSize(((Text) onDrawList.get(i)).getSize() * 2);
					p.setAntiAlias(true);

					canvas.save();
					canvas.rotate(((Text) onDrawList.get(i)).getRotate(),
							(((Text) onDrawList.get(i)).getX() + s.centerX() - r
									.centerX()) * 2,
							(((Text) onDrawList.get(i)).getY() + s.centerY() - r
									.centerY()) * 2);
					canvas.translate((s.centerX() - r.centerX()) * 2,
							(s.centerY() - r.centerY()) * 2);

					canvas.drawText(((Text) onDrawList.get(i)).getText(),
							((Text) onDrawList.get(i)).getX() * 2,
							(((Text) onDrawList.get(i)).getY() + ((Text) onDrawList
									.get(i)).getHeight()) * 2, p);

					canvas.restore();

					fixList++;

				}
			}
		}

		// Reset here because the next frame, and removeRealImage, both count from zero.
		fixList = 0;

		// The live stroke is in screen coordinates, so it is drawn at the same size whether zoomed
		// or not.
		canvas.drawPath(mPath, mPaint);

	}

	/**
	 * Pen mode handles down, move and up for a single stroke; otherwise the events drive the item
	 * gesture state machine. The method returns true except when an item-mode gesture starts on
	 * empty canvas.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (isPenMode == true) {
			float x = event.getX();
			float y = event.getY();

			// x and y stay in screen pixels for the live path, while x2 and y2 are penLayer
			// pixels. Example: a touch at (300, 200) while zoomed is stored as (150, 100).
			float x2 = event.getX();
			float y2 = event.getY();

			if (zoom == true) {
				x2 = x2 / 2;
				y2 = y2 / 2;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Each stroke gets a new Pen record. An eraser stroke stores only the flag; its
				// width and CLEAR mode are applied when the stroke is replayed.
				pen = new Pen();
				pen.setStartX(x2);
				pen.setStartY(y2);

				if (isRubber == false) {
					pen.setColor(penColor);
					// the width stamped into penLayer, halved when zoomed as below
					pen.setStroke(zoom == true ? penStroke / 2 : penStroke);
					pen.setPen(true);
				} else {
					pen.setPen(false);
				}

				mPath.reset();
				mPath.moveTo(x, y);
				startPoint.set(x, y);

				mPath2.reset();
				mPath2.moveTo(x2, y2);
				startPoint2.set(x2, y2);

				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - startPoint.x);
				float dy = Math.abs(y - startPoint.y);
				// Moves of less than 4 px on both axes are skipped, which thins out the points.
				// Each accepted point adds a quadratic curve that ends at the midpoint between the
				// previous point and this one, using the previous point as the control point,
				// which smooths the line.
				if (dx >= 4 || dy >= 4) {
					mPath.quadTo(startPoint.x, startPoint.y,
							(startPoint.x + x) / 2, (startPoint.y + y) / 2);
					mPath2.quadTo(startPoint2.x, startPoint2.y,
							(startPoint2.x + x2) / 2, (startPoint2.y + y2) / 2);
					// The Pen keeps the layer-coordinate segment, the one stamped into penLayer,
					// so strokes replayed by rebuildPenListData land where they were drawn.
					float[] tempPath = { startPoint2.x, startPoint2.y,
							(startPoint2.x + x2) / 2, (startPoint2.y + y2) / 2 };
					pen.addPath(tempPath);
					startPoint.set(x, y);
					startPoint2.set(x2, y2);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:

				// The curves end at midpoints, so the stroke's end is the last accepted point, and
				// the lineTo calls below close the gap to it.
				pen.setEndX(startPoint2.x);
				pen.setEndY(startPoint2.y);

				try {
					// The clone is stored, and saveTemp snapshots penList right after, so undo can
					// step back to the state before this stroke.
					penList.add(pen.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}

				saveTemp();

				mPath.lineTo(startPoint.x, startPoint.y);
				mPath2.lineTo(startPoint2.x, startPoint2.y);

				// commit the path to our offscreen
				if (zoom == true && isRubber == false) {
					// The zoomed view shows penLayer at 2x, so the stroke is stamped at half width
					// to look the same on screen. This is integer division: a stroke of 5 becomes
					// 2. The rubber keeps width 12, the width its strokes replay at.
					mPaint.setStrokeWidth(penStroke / 2);
				}
				// This draws the stroke into penLayer through mCanvas, which exists only after
				// setPaint has created the layer.
				mCanvas.drawPath(mPath2, mPaint);

				// Puts back the width that was halved for zoom. The rubber always stays at width
				// 12.
				if (isRubber == true) {
					mPaint.setStrokeWidth(12);
				} else {
					mPaint.setStrokeWidth(penStroke);
				}

				mPath.reset();
				mPath2.reset();

				invalidate();
				break;
			}

		} else {
			// The hit test runs only while MODE is NORMAL, that is, at the start of a gesture.
			// ACTION_DOWN below then moves MODE on to MOVE.
			switch (MODE) {
			case NORMAL:
				// find tools
				if (!zoom) {
					// Picking is skipped while zoomed, so no item can be picked or changed in that
					// state.
					toolsID = findToolsItem(event);
				} else {
					toolsID = -1;
				}

				if (toolsID != -1) {

					// The picked item's geometry is copied below, and later moves, pinches and
					// rotations compute from that copy.
					currentTool = (Tools) onDrawList.get(toolsID);
					toolsType = currentTool.getType();

					// take temp value of temp tools
					if (toolsType.equalsIgnoreCase("IMAGE")) {
						tempX = ((Image) currentTool).getX();
						tempY = ((Image) currentTool).getY();
						tempWidth = ((Image) currentTool).getWidth();
						tempHeight = ((Image) currentTool).getHeight();
						tempRotate = ((Image) currentTool).getRotate();
					} else if (toolsType.equalsIgnoreCase("TEXT")) {
						tempX = ((Text) currentTool).getX();
						tempY = ((Text) currentTool).getY();
						tempWidth = ((Text) currentTool).getWidth();
						tempHeight = ((Text) currentTool).getHeight();
						tempRotate = ((Text) currentTool).getRotate();
						tempSize = ((Text) currentTool).getSize();
					}
				} else if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP) {
					// Returning false when no item was hit means the rest of this gesture is not
					// delivered to the view, and the gesture detector never sees it. The last
					// finger's lift after a pinch still records the change below.
					return false;
				}
				break;
			}

			// Every item-mode event is passed in so double taps and long presses are recognised. A
			// long press sets MODE to ROTATE, and the following move events then rotate the item.
			gestureDetector.onTouchEvent(event);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// one finger on screen
			case MotionEvent.ACTION_DOWN:

				// This first finger position is the drag origin and the start point passed to
				// findAngle for rotation.
				startPoint.set(event.getX(), event.getY());

				// set mode to move then begin move object
				MODE = MOVE;
				break;

			// more than one finger on screen
			case MotionEvent.ACTION_POINTER_DOWN:
				// The spread between the first two fingers when the second one lands. A spread of
				// 10 px or less leaves MODE at MOVE.
				oldDistance = c.findXYDistance(event);

				// set mode to zoom if the 2 points are more than 10 pixels
				// apart then begin zoom object
				if (oldDistance > 10f) {
					MODE = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (MODE == MOVE) {

					// Example: with tempX 50, a finger moving from x 100 to x 160 gives x 110.
					// When zoomed, the 60 px drag is halved to 30 and x becomes 80.
					if (toolsType.equalsIgnoreCase("IMAGE")) {

						if (zoom == false) {

							((Image) currentTool)
									.setX((int) (tempX + event.getX() - startPoint.x));
							((Image) currentTool)
									.setY((int) (tempY + event.getY() - startPoint.y));

						} else {

							((Image) currentTool)
									.setX((int) (tempX + (event.getX() - startPoint.x) / 2));
							((Image) currentTool)
									.setY((int) (tempY + (event.getY() - startPoint.y) / 2));

						}

					} else if (toolsType.equalsIgnoreCase("TEXT")) {

						if (zoom == false) {

							((Text) currentTool).setX((int) (tempX
									+ event.getX() - startPoint.x));
							((Text) currentTool).setY((int) (tempY
									+ event.getY() - startPoint.y));

						} else {

							((Text) currentTool)
									.setX((int) (tempX + (event.getX() - startPoint.x) / 2));
							((Text) currentTool)
									.setY((int) (tempY + (event.getY() - startPoint.y) / 2));

						}

					}

				} else if (MODE == ZOOM) {

					if (toolsType.equalsIgnoreCase("IMAGE")) {

						if (zoom == false) {

							newDistance = c.findXYDistance(event);
							if (newDistance > 10f) {

								// The size follows the ratio of the finger spread to the spread at
								// the start. Example: oldDistance 100 and newDistance 150 give a
								// scale of 1.5, so 200x100 becomes 300x150. The item is then
								// centred on the midpoint between the fingers.
								scale = newDistance / oldDistance;

								((Image) currentTool)
										.setWidth((int) (tempWidth * scale));
								((Image) currentTool)
										.setHeight((int) (tempHeight * scale));

								((Image) currentTool).setX((int) (c
										.finMid((int) event.getX(0),
												(int) event.getX(1)))
										- ((Image) currentTool).getWidth() / 2);
								((Image) currentTool).setY((int) (c
										.finMid((int) event.getY(0),
												(int) event.getY(1)))
										- ((Image) currentTool).getHeight() / 2);

							}

						} else {

							// The zoomed branch uses the same scale as the normal one, because the
							// ratio of spreads does not depend on zoom. Only the finger midpoint
							// is halved into layer coordinates.
							newDistance = c.findXYDistance(event);
							if (newDistance > 10f) {

								scale = newDistance / oldDistance;

								((Image) currentTool)
										.setWidth((int) (tempWidth * scale));
								((Image) currentTool)
										.setHeight((int) (tempHeight * scale));

								((Image) currentTool).setX((int) (c
										.finMid((int) event.getX(0) / 2,
												(int) event.getX(1) / 2))
										- ((Image) currentTool).getWidth() / 2);
								((Image) currentTool).setY((int) (c
										.finMid((int) event.getY(0) / 2,
												(int) event.getY(1) / 2))
										- ((Image) currentTool).getHeight() / 2);

							}

						}
					} else if (toolsType.equalsIgnoreCase("TEXT")) {

						if (zoom == false) {

							newDistance = c.findXYDistance(event);
							if (newDistance > 10f) {

								scale = newDistance / oldDistance;

								// Text is scaled through its font size. Its box is then measured
								// again from the text bounds at the new size, so the width and
								// height follow the glyphs rather than the raw ratio.
								Paint p = new Paint();
								p.setTextSize((int) (tempSize * scale));

								Rect bounds = new Rect();
								p.getTextBounds(((Text) currentTool).getText(),
										0,
										((Text) currentTool).getText().length(),
										bounds);

								((Text) currentTool)
										.setSize((int) (tempSize * scale));
								((Text) currentTool).setWidth(bounds.right
										- bounds.left);
								((Text) currentTool).setHeight(bounds.bottom
										- bounds.top);

								((Text) currentTool).setX((int) (c
										.finMid((int) event.getX(0),
												(int) event.getX(1)))
										- ((Text) currentTool).getWidth() / 2);
								((Text) currentTool).setY((int) (c
										.finMid((int) event.getY(0),
												(int) event.getY(1)))
										- ((Text) currentTool).getHeight() / 2);

							}

						} else {

							newDistance = c.findXYDistance(event);
							if (newDistance > 10f) {

								scale = newDistance / oldDistance;

								Paint p = new Paint();
								p.setTextSize((int) (tempSize * scale));

								Rect bounds = new Rect();
								p.getTextBounds(((Text) currentTool).getText(),
										0,
										((Text) currentTool).getText().length(),
										bounds);

								((Text) currentTool)
										.setSize((int) (tempSize * scale));
								((Text) currentTool).setWidth(bounds.right
										- bounds.left);
								((Text) currentTool).setHeight(bounds.bottom
										- bounds.top);

								((Text) currentTool).setX((int) (c
										.finMid((int) event.getX(0) / 2,
												(int) event.getX(1) / 2))
										- ((Text) currentTool).getWidth() / 2);
								((Text) currentTool).setY((int) (c
										.finMid((int) event.getY(0) / 2,
												(int) event.getY(1) / 2))
										- ((Text) currentTool).getHeight() / 2);

							}

						}
					}
				} else if (MODE == ROTATE) {

					if (toolsType.equalsIgnoreCase("IMAGE")) {

						if (zoom == false) {

							// The new rotation is the angle stored when the item was picked, plus
							// what findAngle returns for the item centre, the start point and the
							// current event.
							rectCenter
									.set(((Image) currentTool).getX()
											+ ((Image) currentTool).getWidth()
											/ 2,
											((Image) currentTool).getY()
													+ ((Image) currentTool)
															.getHeight() / 2);
							((Image) currentTool).setRotate((int) (tempRotate + c
									.findAngle(rectCenter, startPoint, event)));

						} else {

							// The centre is doubled into screen coordinates, because startPoint
							// and the event are in screen pixels.
							rectCenter
									.set((((Image) currentTool).getX() + ((Image) currentTool)
											.getWidth() / 2) * 2,
											(((Image) currentTool).getY() + ((Image) currentTool)
													.getHeight() / 2) * 2);
							((Image) currentTool).setRotate((int) (tempRotate + c
									.findAngle(rectCenter, startPoint, event)));

						}

					} else if (toolsType.equalsIgnoreCase("TEXT")) {

						if (zoom == false) {

							rectCenter
									.set(((Text) currentTool).getX()
											+ ((Text) currentTool).getWidth() / 2,
											((Text) currentTool).getY()
													+ ((Text) currentTool)
															.getHeight() / 2);
							((Text) currentTool).setRotate((int) (tempRotate + c
									.findAngle(rectCenter, startPoint, event)));

						} else {

							rectCenter
									.set((((Text) currentTool).getX() + ((Text) currentTool)
											.getWidth() / 2) * 2,
											(((Text) currentTool).getY() + ((Text) currentTool)
													.getHeight() / 2) * 2);
							((Text) currentTool).setRotate((int) (tempRotate + c
									.findAngle(rectCenter, startPoint, event)));

						}

					}

				}

				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// Lifting the last finger ends the gesture, and one undo snapshot records the
				// whole drag, scale or rotation. This also runs when no item was picked.
				MODE = NORMAL;

				saveTemp();

				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers drops MODE back to NORMAL. The remaining finger then
				// no longer moves, scales or rotates the item until a new gesture begins.
				MODE = NORMAL;
				break;
			}
		}

		return true;
	}

	public void setRubber(boolean isRubber) {
		this.isRubber = isRubber;
	}

	/**
	 * Adds an image on top, at the origin with no rotation, at the size getFitImageSize returns
	 * for the screen. Its bitmap is loaded into an ImageData appended to onDrawListData. No undo
	 * snapshot is taken here.
	 */
	public void createImage(String imagePath) {

		Image image = new Image(imagePath);
		int[] length = Calculator.getFitImageSize(imagePath, screenWidth,
				screenHeight, cr);
		// A picture that cannot be opened or decoded has no size, and nothing is placed.
		if (length[0] == 0 && length[1] == 0) {
			return;
		}
		image.setX(0);
		image.setY(0);

		image.setWidth(length[0]);
		image.setHeight(length[1]);

		image.setRotate(0);

		onDrawList.add(image);

		ImageData imageData = new ImageData(imagePath, cr);

		Matrix m = new Matrix();

		// The matrix stored on ImageData maps the bitmap onto the fitted size. onDraw builds its
		// own matrix on every frame.
		m.postTranslate(0, 0);
		m.postScale((float) length[0] / (imageData.getImage()).getWidth(),
				(float) length[1] / (imageData.getImage()).getHeight());
		imageData.setMatrix(m);
		onDrawListData.add(imageData);

		invalidate();

	}

	/**
	 * The box size comes from the text bounds at the given size. Like createImage, this takes no
	 * undo snapshot.
	 */
	public void createText(String txt, int color, int size) {

		Text text = new Text(txt, color, size);
		text.setX(0);
		text.setY(0);

		Rect bounds = new Rect();
		Paint p = new Paint();
		p.setTextSize(size);
		p.getTextBounds(txt, 0, txt.length(), bounds);

		text.setWidth(bounds.width());
		text.setHeight(bounds.height());
		text.setRotate(0);

		onDrawList.add(text);

		invalidate();

	}

	/**
	 * Scans from the last item to the first, so the top-most item under the finger wins. Returns
	 * its index, or -1 if no item is hit.
	 */
	private int findToolsItem(MotionEvent event) {
		if (zoom == false) {

			for (int i = onDrawList.size() - 1; i >= 0; i--) {

				if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase(
						"IMAGE")) {

					newRect = c.findNewRect(
							((Image) onDrawList.get(i)).getRotate(),
							((Image) onDrawList.get(i)).getWidth(),
							((Image) onDrawList.get(i)).getHeight(),
							((Image) onDrawList.get(i)).getX(),
							((Image) onDrawList.get(i)).getY());

					int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
							.get(i)).getY(), right = ((Image) onDrawList.get(i))
							.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
							.get(i)).getY()
							+ ((Image) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					// The hit box is r shifted so that its centre matches the centre of the
					// unrotated box s, the same shift onDraw applies. Example: an s centre of
					// (100, 100) and an r centre of (90, 95) move r by (10, 5).
					x = newRect[0] + s.centerX() - r.centerX();
					y = newRect[1] + s.centerY() - r.centerY();
					right = newRect[2] + s.centerX() - r.centerX();
					bottom = newRect[3] + s.centerY() - r.centerY();

					Rect d = new Rect(x, y, right, bottom);

					if (d.contains((int) event.getX(), (int) event.getY())) {
						return i;
					}

				} else if (((Tools) onDrawList.get(i)).getType()
						.equalsIgnoreCase("TEXT")) {

					newRect = c.findNewRect(
							((Text) onDrawList.get(i)).getRotate(),
							((Text) onDrawList.get(i)).getWidth(),
							((Text) onDrawList.get(i)).getHeight(),
							((Text) onDrawList.get(i)).getX(),
							((Text) onDrawList.get(i)).getY());

					int x = ((Text) onDrawList.get(i)).getX(), y = ((Text) onDrawList
							.get(i)).getY(), right = ((Text) onDrawList.get(i))
							.getX() + ((Text) onDrawList.get(i)).getWidth(), bottom = ((Text) onDrawList
							.get(i)).getY()
							+ ((Text) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					x = newRect[0] + s.centerX() - r.centerX();
					y = newRect[1] + s.centerY() - r.centerY();
					right = newRect[2] + s.centerX() - r.centerX();
					bottom = newRect[3] + s.centerY() - r.centerY();

					Rect d = new Rect(x, y, right, bottom);

					if (d.contains((int) event.getX(), (int) event.getY())) {
						return i;
					}

				}
			}
			return -1;

		} else {
			for (int i = onDrawList.size() - 1; i >= 0; i--) {

				if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase(
						"IMAGE")) {

					newRect = c.findNewRect(
							((Image) onDrawList.get(i)).getRotate(),
							((Image) onDrawList.get(i)).getWidth(),
							((Image) onDrawList.get(i)).getHeight(),
							((Image) onDrawList.get(i)).getX(),
							((Image) onDrawList.get(i)).getY());

					int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
							.get(i)).getY(), right = ((Image) onDrawList.get(i))
							.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
							.get(i)).getY()
							+ ((Image) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					// When zoomed, the touch is not halved here, so the same box is doubled into
					// screen coordinates instead.
					x = (newRect[0] + s.centerX() - r.centerX()) * 2;
					y = (newRect[1] + s.centerY() - r.centerY()) * 2;
					right = (newRect[2] + s.centerX() - r.centerX()) * 2;
					bottom = (newRect[3] + s.centerY() - r.centerY()) * 2;

					Rect d = new Rect(x, y, right, bottom);

					if (d.contains((int) event.getX(), (int) event.getY())) {
						return i;
					}

				} else if (((Tools) onDrawList.get(i)).getType()
						.equalsIgnoreCase("TEXT")) {

					newRect = c.findNewRect(
							((Text) onDrawList.get(i)).getRotate(),
							((Text) onDrawList.get(i)).getWidth(),
							((Text) onDrawList.get(i)).getHeight(),
							((Text) onDrawList.get(i)).getX(),
							((Text) onDrawList.get(i)).getY());

					int x = ((Text) onDrawList.get(i)).getX(), y = ((Text) onDrawList
							.get(i)).getY(), right = ((Text) onDrawList.get(i))
							.getX() + ((Text) onDrawList.get(i)).getWidth(), bottom = ((Text) onDrawList
							.get(i)).getY()
							+ ((Text) onDrawList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					x = (newRect[0] + s.centerX() - r.centerX()) * 2;
					y = (newRect[1] + s.centerY() - r.centerY()) * 2;
					right = (newRect[2] + s.centerX() - r.centerX()) * 2;
					bottom = (newRect[3] + s.centerY() - r.centerY()) * 2;

					Rect d = new Rect(x, y, right, bottom);

					if (d.contains((int) event.getX(), (int) event.getY())) {
						return i;
					}

				}

			}
			return -1;

		}

	}

	// save temp on drawing tools
	private Vector cloneToolsList(Vector list) {

		// Each item is cloned, so later edits to the live items do not change the stored history.
		// An item whose clone fails is left out of the copy.
		Vector v = new Vector();

		for (int i = 0; i < list.size(); i++) {
			try {
				v.add(((Tools) list.get(i)).clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	/**
	 * Same as cloneToolsList, for ToolsData entries.
	 */
	private Vector cloneToolsDataList(Vector list) {

		Vector v = new Vector();

		for (int i = 0; i < list.size(); i++) {
			try {
				v.add(((ToolsData) list.get(i)).clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	// save temp of draw pen
	private Vector clonePenList(Vector list) {

		// penList mixes Pen and Image entries, so each entry is cloned through its own type.
		Vector v = new Vector();

		for (int i = 0; i < list.size(); i++) {
			try {
				if (list.get(i) instanceof Pen) {
					v.add(((Pen) list.get(i)).clone());
				} else {
					v.add(((Image) list.get(i)).clone());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		return v;
	}

	/**
	 * Each of the three histories steps back on its own. The current state goes to its redo stack,
	 * the top snapshot is dropped, and the snapshot below it is restored by cloning, so editing
	 * the restored items leaves the stored snapshot unchanged.
	 */
	public void undo() {
		if (undoList.size() > 1) {
			redoList.add(cloneToolsList(onDrawList).clone());

			undoList.remove(undoList.size() - 1);
			onDrawList.clear();
			for (int i = 0; i < ((Vector) undoList.get(undoList.size() - 1))
					.size(); i++) {
				try {
					onDrawList.add(((Tools) ((Vector) undoList.get(undoList
							.size() - 1)).get(i)).clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			// onDrawListData has to match the restored list, so every image is loaded again from
			// its path.
			rebuildOnDrawListData();
		}

		if (undoListPen.size() > 1) {
			redoListPen.add(clonePenList(penList).clone());
			penList.clear();

			undoListPen.remove(undoListPen.size() - 1);

			for (int i = 0; i < ((Vector) undoListPen
					.get(undoListPen.size() - 1)).size(); i++) {
				try {
					if (((Vector) undoListPen.get(undoListPen.size() - 1))
							.get(i) instanceof Pen) {
						penList.add(((Pen) ((Vector) undoListPen
								.get(undoListPen.size() - 1)).get(i)).clone());
					} else {
						penList.add(((Image) ((Vector) undoListPen
								.get(undoListPen.size() - 1)).get(i)).clone());
					}
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			// Redraws penLayer from the restored strokes. Nothing is redrawn while penLayer is
			// null.
			rebuildPenListData();
		}

		// saveTemp adds a bgList entry on every call, so the base entry comes from the
		// constructor's snapshot, and undo stops there.
		if (bgList.size() > 1) {

			reBgList.add(bgList.get(bgList.size() - 1));
			bgList.remove(bgList.size() - 1);

			// Applies the entry now on top of bgList. If the image cannot be opened, bgImage is
			// left null after the old one has been recycled, and no image shows.
			if (((Background) bgList.get(bgList.size() - 1)).isImage() == false) {

				super.setBackgroundColor(((Background) bgList
						.get(bgList.size() - 1)).getColor());

			} else {

				try {
					if (bgImage != null) {
						if (bgImage.isRecycled() == false) {
							bgImage.recycle();
						}
					}
					bgImage = decodeImage(((Background) bgList.get(bgList
							.size() - 1)).getBgPath());
				} catch (IOException e) {
					e.printStackTrace();
					bgImage = null;
				}

				bgDrawable = new BitmapDrawable(bgImage);

				super.setBackgroundDrawable(bgDrawable);

			}
		}

		invalidate();

	}

	/**
	 * Mirrors undo. The top redo snapshot is pushed onto the undo stack, restored as the current
	 * state, and then removed from the redo stack.
	 */
	public void redo() {

		if (redoList.size() > 0) {
			undoList.add(cloneToolsList(((Vector) redoList
					.get(redoList.size() - 1))).clone());

			onDrawList.clear();
			for (int i = 0; i < ((Vector) redoList.get(redoList.size() - 1))
					.size(); i++) {
				try {
					onDrawList.add(((Tools) ((Vector) redoList.get(redoList
							.size() - 1)).get(i)).clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			redoList.remove(redoList.size() - 1);

			rebuildOnDrawListData();
		}

		if (redoListPen.size() > 0) {
			undoListPen.add(clonePenList(((Vector) redoListPen
					.get(redoListPen.size() - 1))).clone());

			penList.clear();
			for (int i = 0; i < ((Vector) redoListPen.get(redoListPen.size() - 1))
					.size(); i++) {
				try {
					penList.add(((Tools) ((Vector) redoListPen.get(redoListPen
							.size() - 1)).get(i)).clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			redoListPen.remove(redoListPen.size() - 1);

			rebuildPenListData();
		}

		if (reBgList.size() > 0) {

			// The entry is moved back onto bgList before it is applied.
			bgList.add(reBgList.get(reBgList.size() - 1));

			if (((Background) reBgList.get(reBgList.size() - 1)).isImage() == false) {

				super.setBackgroundColor(((Background) reBgList
						.get(reBgList.size() - 1)).getColor());

			} else {

				try {
					if (bgImage != null && bgImage.isRecycled() == false) {
						bgImage.recycle();
					}
					bgImage = decodeImage(((Background) reBgList.get(reBgList
							.size() - 1)).getBgPath());
				} catch (IOException e) {
					e.printStackTrace();
					bgImage = null;
				}

				bgDrawable = new BitmapDrawable(bgImage);

				super.setBackgroundDrawable(bgDrawable);

			}

			reBgList.remove(reBgList.size() - 1);

		}

		invalidate();

	}

	/**
	 * Frees the bitmaps of the old ImageData entries, then builds a new list by decoding every
	 * Image's file again, so the cost grows with the number of images.
	 */
	private void rebuildOnDrawListData() {
		for (int i = 0; i < onDrawListData.size(); i++) {

			if (((ToolsData) onDrawListData.get(i)).getTypeData()
					.equalsIgnoreCase("IMAGEDATA")) {

				((ImageData) onDrawListData.get(i)).clearImage();

			}

		}

		onDrawListData.clear();
		for (int i = 0; i < onDrawList.size(); i++) {

			if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase("IMAGE")) {

				String imagePath = ((Image) onDrawList.get(i)).getImagePath();
				ImageData imageData = new ImageData(imagePath, cr);

				// This stored matrix scales, rotates and then moves the bitmap to the item's
				// corner. onDraw does not read it, because it builds its own matrix with the
				// centre shift.
				int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
						.get(i)).getY(), right = ((Image) onDrawList.get(i))
						.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
						.get(i)).getY()
						+ ((Image) onDrawList.get(i)).getHeight();

				Rect r = new Rect(x, y, right, bottom);

				Matrix m = new Matrix();
				m.postScale(
						(float) ((Image) onDrawList.get(i)).getWidth()
								/ (imageData.getImage()).getWidth(),
						(float) ((Image) onDrawList.get(i)).getHeight()
								/ (imageData.getImage()).getHeight());
				m.postRotate(((Image) onDrawList.get(i)).getRotate());
				m.postTranslate(r.left, r.top);
				imageData.setMatrix(m);
				onDrawListData.add(imageData);

			}

		}
	}

	/**
	 * Replaces penLayer with a blank screen-sized bitmap and replays penList in order. Pen strokes
	 * use their saved colour and width. Eraser strokes use width 12 with CLEAR. Flattened Images
	 * are drawn again. mPaint then goes back to the current pen or rubber.
	 */
	private void rebuildPenListData() {
		// Does nothing until a layer exists. The new layer has the screen size passed to the
		// constructor.
		if (penLayer != null) {
			penLayer.recycle();

			penLayer = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);

			mCanvas = new Canvas(penLayer);

			mPath.reset();

			// Replay order matters: an eraser stroke clears only what the entries before it drew.
			for (int i = 0; i < penList.size(); i++) {
				if (penList.get(i) instanceof Pen) {
					mPath.moveTo(((Pen) penList.get(i)).getStartX(),
							((Pen) penList.get(i)).getStartY());

					for (int j = 0; j < ((Pen) penList.get(i)).getPathList()
							.size(); j++) {
						float[] temp = ((Pen) penList.get(i))
								.getPathList().get(j);
						mPath.quadTo(temp[0], temp[1], temp[2], temp[3]);
					}

					mPath.lineTo(((Pen) penList.get(i)).getEndX(),
							((Pen) penList.get(i)).getEndY());

					if (((Pen) penList.get(i)).isPen() == true) {
						mPaint.setColor(((Pen) penList.get(i)).getColor());
						mPaint.setStrokeWidth(((Pen) penList.get(i)).getStroke());
						mPaint.setXfermode(null);
					} else {
						mPaint.setStrokeWidth(12);
						mPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
					}

					mPaint.setAntiAlias(true);
					mPaint.setDither(true);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);

					mCanvas.drawPath(mPath, mPaint);
					mPath.reset();

				} else {

					// A flattened Image is decoded again from its path and drawn with the same
					// matrix onDraw uses, so it lands where it was shown.
					newRect = c.findNewRect(((Image) penList.get(i)).getRotate(),
							((Image) penList.get(i)).getWidth(),
							((Image) penList.get(i)).getHeight(),
							((Image) penList.get(i)).getX(),
							((Image) penList.get(i)).getY());

					int x = ((Image) penList.get(i)).getX(), y = ((Image) penList
							.get(i)).getY(), right = ((Image) penList.get(i))
							.getX() + ((Image) penList.get(i)).getWidth(), bottom = ((Image) penList
							.get(i)).getY()
							+ ((Image) penList.get(i)).getHeight();

					Rect s = new Rect(x, y, right, bottom);

					x = newRect[0];
					y = newRect[1];
					right = newRect[2];
					bottom = newRect[3];

					Rect r = new Rect(x, y, right, bottom);

					String imagePath = ((Image) penList.get(i)).getImagePath();
					ImageData imageData = new ImageData(imagePath, cr);

					Matrix m = new Matrix();

					m.postScale(
							(float) ((Image) penList.get(i)).getWidth()
									/ (imageData.getImage()).getWidth(),
							(float) ((Image) penList.get(i)).getHeight()
									/ (imageData.getImage()).getHeight());
					m.postRotate(((Image) penList.get(i)).getRotate());
					m.postTranslate(((Image) penList.get(i)).getX(),
							((Image) penList.get(i)).getY());
					m.postTranslate(s.centerX() - r.centerX(), s.centerY()
							- r.centerY());

					mCanvas.drawBitmap(imageData.getImage(), m, null);

				}
			}

			if (isRubber == true) {
				setPaintToRubber();
			} else {
				mPaint.setColor(penColor);
				mPaint.setStrokeWidth(penStroke);
				mPaint.setXfermode(null);
			}
		}
	}

	/**
	 * Switches onTouchEvent between stroke drawing and item gestures. The paint and the layer are
	 * not set up here.
	 */
	public void setPenMode(boolean isPenMode) {
		this.isPenMode = isPenMode;
	}

	/**
	 * Prepares drawing with a colour and width. It creates the screen-sized penLayer on first use,
	 * resets the paint to a normal stroke, and flattens every image into the layer. Texts stay as
	 * movable items.
	 */
	public void setPaint(int color, int stroke) {
		if (penLayer == null) {
			penLayer = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);

			mCanvas = new Canvas(penLayer);
		}

		mPaint.setXfermode(null);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mPaint.setColor(color);
		mPaint.setStrokeWidth(stroke);

		this.penColor = color;
		this.penStroke = stroke;

		// The images become part of penLayer so that strokes and the rubber act on them. After
		// this they are no longer movable items.
		removeRealImage();

		invalidate();
	}

	/**
	 * Sets up the rubber: the same layer creation and flattening, with CLEAR mode so strokes erase
	 * pixels. The stroke width is not changed here; setPaintToRubber sets it to 12.
	 */
	public void setPaint() {
		if (penLayer == null) {
			penLayer = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);

			mCanvas = new Canvas(penLayer);
		}

		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		removeRealImage();

		invalidate();
	}

	/**
	 * Draws each Image into penLayer with the onDraw matrix, moves it from onDrawList to the end
	 * of penList, and rebuilds onDrawListData. i-- visits again the index the next item has slid
	 * into. Example: [Image A, Text T] becomes [Text T], with A appended to penList.
	 */
	private void removeRealImage() {
		fixList = 0;
		for (int i = 0; i < onDrawList.size(); i++) {

			if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase("IMAGE")) {

				newRect = c.findNewRect(((Image) onDrawList.get(i)).getRotate(),
						((Image) onDrawList.get(i)).getWidth(),
						((Image) onDrawList.get(i)).getHeight(),
						((Image) onDrawList.get(i)).getX(),
						((Image) onDrawList.get(i)).getY());

				int x = ((Image) onDrawList.get(i)).getX(), y = ((Image) onDrawList
						.get(i)).getY(), right = ((Image) onDrawList.get(i))
						.getX() + ((Image) onDrawList.get(i)).getWidth(), bottom = ((Image) onDrawList
						.get(i)).getY()
						+ ((Image) onDrawList.get(i)).getHeight();

				Rect s = new Rect(x, y, right, bottom);

				x = newRect[0];
				y = newRect[1];
				right = newRect[2];
				bottom = newRect[3];

				Rect r = new Rect(x, y, right, bottom);

				Matrix m = new Matrix();

				m.postScale(
						(float) ((Image) onDrawList.get(i)).getWidth()
								/ ((ImageData) onDrawListData.get(i - fixList))
										.getImage().getWidth(),
						(float) ((Image) onDrawList.get(i)).getHeight()
								/ ((ImageData) onDrawListData.get(i - fixList))
										.getImage().getHeight());
				m.postRotate(((Image) onDrawList.get(i)).getRotate());
				m.postTranslate(((Image) onDrawList.get(i)).getX(),
						((Image) onDrawList.get(i)).getY());
				m.postTranslate(s.centerX() - r.centerX(), s.centerY()
						- r.centerY());

				mCanvas.drawBitmap(
						((ImageData) onDrawListData.get(i - fixList))
								.getImage(), m, null);
				penList.add(onDrawList.get(i));
				onDrawList.remove(i);
				i--;

				// Rebuilding after each removal keeps onDrawListData aligned for the next lookup.
				// fixList is kept, because the texts before i have not moved.
				rebuildOnDrawListData();

			} else if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase(
					"TEXT")) {

				fixList++;

			}

		}

		fixList = 0;

	}

	/**
	 * Width 12 matches the width that eraser strokes get when rebuildPenListData replays them.
	 */
	public void setPaintToRubber() {
		mPaint.setStrokeWidth(12);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Pushes the entry without clearing reBgList, unlike saveTemp.
	 */
	public void addBgList(Background bg) {
		bgList.add(bg);
	}

	/**
	 * Records one undo step in all three histories at once and clears every redo stack, so a new
	 * change drops the redo branch. The background entry comes from isBgImg, bgImgPath and
	 * bgColor, not from what is shown on screen.
	 */
	public void saveTemp() {

		Background bg;

		if (isBgImg == true) {
			bg = new Background(bgImgPath);
		} else {
			bg = new Background(bgColor);
		}

		addBgList(bg);

		undoList.add(cloneToolsList(onDrawList).clone());
		undoListPen.add(clonePenList(penList).clone());

		reBgList.clear();

		redoList.clear();
		redoListPen.clear();

	}

	/**
	 * Writes the project to a folder named with the current time down to the second, so two saves
	 * in the same second share a folder. Each Image's path is rewritten to point at its copy,
	 * img<index>.afp, and this change stays on the live items. An image that cannot be copied
	 * keeps its own path, and so does the background.
	 */
	public void saveProject() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		String timeName = sdf.format(date);

		// The folder sits under the external storage root. Because file names are appended
		// directly, loadProject must be given this folder path with a trailing slash.
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/funnypaint/save/sav" + timeName;
		Background bg;
		if (isBgImg == true) {
			bg = new Background(copyImg(bgImgPath, path, "bg") ? path + "/bg.afp" : bgImgPath);
		} else {
			bg = new Background(bgColor);
		}
		saveObject(path, "bg", bg);
		// The index i in the file name is the item's position in onDrawList, so names are unique
		// within one save.
		for (int i = 0; i < onDrawList.size(); i++) {
			if (((Tools) onDrawList.get(i)).getType().equalsIgnoreCase("IMAGE")) {
				if (copyImg(((Image) onDrawList.get(i)).getImagePath(), path,
						"img" + i)) {
					((Image) onDrawList.get(i)).setImagePath(path + "/img" + i
							+ ".afp");
				}
			}
		}
		// Written after the paths are rewritten, so img.dat refers to the copies.
		saveObject(path, "img", onDrawList);
		saveObject(path, "pen", penList);

		// The preview is taken from what the root view shows at this moment.
		savePreViewImage(path);

	}

	/**
	 * Writes one serialized object to <path>/<name>.dat, creating the folder if needed. Errors are
	 * printed and not reported to the caller.
	 */
	private void saveObject(String path, String name, Object obj) {

		File f = new File(path);
		f.mkdirs();

		File file = new File(path, name + ".dat");

		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			ObjectOutputStream objOutputStream = new ObjectOutputStream(
					fileOutputStream);
			objOutputStream.writeObject(obj);
			objOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies the image as <savePath>/<name>.afp and returns true. Any failure, including a null
	 * decode, is printed and returns false.
	 */
	private boolean copyImg(String imgPath, String savePath, String name) {
		File f = new File(savePath);
		f.mkdirs();

		File file = new File(savePath, name + ".afp");

		// The bitmap is re-encoded as PNG whatever its source format. A null decode throws at
		// compress and is caught below.
		try (FileOutputStream fout = new FileOutputStream(file)) {
			Bitmap img = decodeImage(imgPath);
			img.compress(CompressFormat.PNG, 100, fout);
			fout.flush();
			if (img.isRecycled() == false) {
				img.recycle();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Absolute paths are read as files, and anything else as a content URI, whose stream is
	 * closed again. Returns null when the data is no image.
	 */
	private Bitmap decodeImage(String path) throws IOException {
		if (path.startsWith("/")) {
			return BitmapFactory.decodeFile(path);
		}
		try (InputStream in = cr.openInputStream(Uri.parse(path))) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * Copies the root view's drawing cache, cropped to the screen size given to the constructor,
	 * into preview.afp as a PNG. A failure while writing is swallowed, so a save can finish
	 * without a preview.
	 */
	private void savePreViewImage(String savePath) {
		View rootView = getRootView();
		rootView.setDrawingCacheEnabled(true);
		Bitmap bm = rootView.getDrawingCache();

		Bitmap captured = Bitmap.createBitmap(bm, 0, 0, screenWidth,
				screenHeight);
		rootView.setDrawingCacheEnabled(false);

		try {

			File f = new File(savePath);
			f.mkdirs();

			File file = new File(savePath, "preview" + ".afp");

			try (FileOutputStream fout = new FileOutputStream(file)) {
				captured.compress(CompressFormat.PNG, 50, fout);
				fout.flush();
			}

			if (bm.isRecycled() == false) {
				bm.recycle();
			}
			if (captured.isRecycled() == false) {
				captured.recycle();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Reads bg.dat, img.dat and pen.dat in that order and applies the background. It then replaces
	 * both lists and rebuilds the data derived from them. The undo and redo stacks are left as
	 * they were.
	 */
	public void loadProject(String path) {
		Background bg;
		bg = (Background) loadObject(path + "bg.dat");
		if (bg.isImage() == true) {
			bgImgPath = bg.getBgPath();
			isBgImg = true;

			try {
				bgImage = decodeImage(bgImgPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			bgDrawable = new BitmapDrawable(bgImage);
			super.setBackgroundDrawable(bgDrawable);

		} else {
			bgColor = bg.getColor();
			isBgImg = false;

			super.setBackgroundColor(bgColor);
		}

		onDrawList = (Vector) loadObject(path + "img.dat");
		this.rebuildOnDrawListData();

		penList = (Vector) loadObject(path + "pen.dat");
		// The loaded strokes are drawn only if penLayer already exists.
		rebuildPenListData();

		invalidate();
	}

	/**
	 * Reads objects until the file reports no bytes left and returns the last one read. Returns
	 * null if the first read fails; a failure after that keeps the object already read. Class
	 * resolution is limited to names that isProjectClass accepts, so any other class fails with
	 * InvalidClassException.
	 */
	private Object loadObject(String path) {
		Object o = null;
		File file = new File(path);
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			ObjectInputStream objInputStream = new ObjectInputStream(
					fileInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isProjectClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in project file");
					}
					return super.resolveClass(desc);
				}
			};
			while (fileInputStream.available() > 0) {
				o = objInputStream.readObject();
			}
			objInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return o;
	}

	// classes that may appear in the project files written by saveObject
	private static boolean isProjectClass(String name) {
		// Array names lose their leading [ marks, and the element type is checked. A one-character
		// name is a primitive type code, accepted from the listed set, and an L...; element is
		// unwrapped to its class name. Example: [Ljava.lang.String; reduces to java.lang.String
		// and passes.
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.length() == 1) {
			return "ZBCSIJFD".indexOf(name.charAt(0)) != -1;
		}
		if (name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		return name.startsWith("com.lanrilix.comicdrawing.model.drawing.tools.")
				|| name.equals("java.util.Vector")
				|| name.equals("java.util.ArrayList")
				|| name.equals("java.lang.Object")
				|| name.equals("java.lang.String")
				|| name.equals("java.lang.Number")
				|| name.equals("java.lang.Integer")
				|| name.equals("java.lang.Float")
				|| name.equals("java.lang.Double")
				|| name.equals("java.lang.Long")
				|| name.equals("java.lang.Boolean");
	}

	public boolean isBgImg() {
		return isBgImg;
	}

	/**
	 * Item-mode gesture callbacks. They run inside onTouchEvent after the hit test, so toolsID is
	 * the item picked by the same touch.
	 */
	private class MyGestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Removal happens only if the positive button is pressed.
			AlertDialog alert = builder.create();
			alert.show();
			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Switching MODE here makes the following move events rotate the picked item. The 50
			// ms vibration signals the switch.
			MODE = ROTATE;
			vibrator.vibrate(50);
			super.onLongPress(e);
		}
	}
}
