/*
 * Runs a comic book as a page flipper: a start page, a contents page, then contextCount drawing
 * pages, each a ComicGroupView that holds a page image under a DrawingBoardView. On first launch a
 * password dialog must be passed before init builds the pages, and a stored preference skips the
 * dialog on later launches. Touches go through a GestureDetector: flings flip pages, double taps
 * and menu items zoom, and drags pan a zoomed page. Only the current drawing page holds an image
 * and board. Each flip empties the page left and fills the new one, and the static fields always
 * point at that page's children. Menu items and a tools dialog start child activities whose
 * results draw onto the current board, and the settings result can replace the looping background
 * music.
 */
package com.lanrilix.comicdrawing220090;

import static com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation.flipPageDownIn;
import static com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation.flipPageDownOut;
import static com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation.flipPageUpIn;
import static com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation.flipPageUpOut;
import static com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation.mIsFling;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanrilix.comicdrawing.model.ComicImage;
import com.lanrilix.comicdrawing.model.ContentButton;
import com.lanrilix.comicdrawing.model.ContentImage;
import com.lanrilix.comicdrawing.util.ComicViewFlipperAnimation;
import com.lanrilix.comicdrawing.util.Log;
import com.lanrilix.comicdrawing.util.Phone;
import com.lanrilix.comicdrawing.util.SystemInfo;
import com.lanrilix.comicdrawing.util.phone.setting.Setting;
import com.lanrilix.comicdrawing.view.ComicGroupView;
import com.lanrilix.comicdrawing.view.ComicImageView;
import com.lanrilix.comicdrawing.view.ComicViewFlipper;
import com.lanrilix.comicdrawing.view.ContentView;
import com.lanrilix.comicdrawing.view.DrawingBoardView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves as the flipper's touch listener and as the gesture listener its GestureDetector reports
 * to, so flings and taps on any page come back into this activity.
 */
public class Main extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Static so that the static resetRecycleItems can reach the flipper. It is set only in init,
	 * so it stays null until login has passed.
	 */
	public static ComicViewFlipper comicFrameList;
	/**
	 * Together with otherComicImageView, points at the board and image of the drawing page now
	 * shown. Both are set when a page is filled and set to null when it is emptied.
	 */
	public static DrawingBoardView drawingBoardView;
	public static ComicImageView otherComicImageView;
	/**
	 * Index of the shown flipper child: 0 is the start page, 1 the contents page, and 2 onward the
	 * drawing pages. checkFling wraps it at both ends.
	 */
	public static int currentPage = 0;
	/**
	 * Set to the flipper's child count after init; with contextCount at 30 it is 32, so the last
	 * index is 31.
	 */
	public static int totalPage = 0;
	
	/**
	 * Result of the gesture detector for the last touch event, true when it consumed it.
	 */
	private static boolean _hasFling;
	private GestureDetector _gestureDetector;
	
	/**
	 * These ids name the menu items, and the pen, photo, text, share and setting ids are also the
	 * request codes given to startActivityForResult.
	 */
	private final int undoMenu = 0;
	private final int redoMenu = 1;
	private final int penMenu = 2;
	private final int photoMenu = 3;
	private final int textMenu = 4;
	private final int rubberMenu = 5;
	private final int saveAsImageMenu = 6;
	private final int shareMenu = 7;
	private final int contentMenu = 8;
	private final int okMenu = 9;
	private final int cancelMenu = 10;
	private final int settingMenu = 11;
	private final int zoomInMenu = 12;
	private final int zoomOutMenu = 13;
	private final int toolsMenu = 14;

	private AlertDialog.Builder loginDialog;
	private AlertDialog.Builder loginErrorDialog;
	private AlertDialog.Builder toolsDialog;
	private AlertDialog.Builder exitDialog;
	
	/**
	 * Image id of the first drawing page: the page at index n loads contextPage + n - 2, so index
	 * 2 loads contextPage and index 31 loads contextPage + 29.
	 */
	public static int contextPage = R.drawable.page_003;
	/**
	 * Path returned by SaveAsImage for the share intent. It is null when saving failed.
	 */
	private String tempPhotopath = null;
	private MediaPlayer backgroundMusic = null;
	/**
	 * False while a page is zoomed, so swipes pan the page in onTouch instead of flipping it.
	 */
	private boolean allowFling = true;
	/**
	 * While false, onPause leaves the music playing. It is cleared before a child activity is
	 * launched and set back in onActivityResult.
	 */
	private boolean closeMusic = true;
	/**
	 * Memory timer. It is null until init runs, and onRestoreInstanceState uses that null to
	 * detect that login has not passed.
	 */
	private Timer timer;
	private int startPage = R.drawable.page_001;
	private int contentPage = R.drawable.page_002;
	private int endPage = R.drawable.page_032;
	/**
	 * Number of empty drawing pages added after the contents page.
	 */
	private int contextCount = 30;
	/**
	 * Recipient prefilled in the share intent.
	 */
	private String email = "user@mail.example";
	
	private Intent editBackgroundIntent = new Intent();
	private Bundle editBackgroundBundle = new Bundle();
	private Intent editTextIntent = new Intent();
	/**
	 * Holds the last text-entry result and is passed back to EditTextActivity on the next launch.
	 */
	private Bundle editTextBundle = new Bundle();
	private Intent editPenIntent = new Intent();
	private Bundle editPenBundle = new Bundle();
	private Intent photoIntent;
	private Intent selectPhotoIntent;

	public static final String PREFS_NAME = "Setting";
	private String bgImage;
	private int bgColor;
	private Drawable gbDrawable;
	private Bitmap backgroundImage;
	/**
	 * While true, the options menu offers only OK and Cancel, and Back leaves pen mode instead of
	 * offering to exit.
	 */
	private boolean isPenMode = false;
	private DisplayMetrics displayMetrics;
	private Bundle loadSaveBundle;
	private AlertDialog.Builder builder;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title and fullscreen window settings come before any content, because
		// requestWindowFeature must be called before setContentView, which runs later in init.
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remove top bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(
				displayMetrics);

		// Private preference file that stores the is_login flag.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final SharedPreferences.Editor settingEditor = settings.edit();

		// The flag is false on first launch, so the dialog is shown and init runs only after the
		// right password.
		boolean isLogin = settings.getBoolean("is_login", false);

		if(isLogin){
			init();		
		}
		else{
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_password, null);
			
			// login dialog
			loginDialog = new AlertDialog.Builder(this);
			loginDialog.setIcon(R.drawable.icon);
			loginDialog.setTitle(R.string.app_name);
			// Not cancelable, so Back cannot dismiss it. One of its three buttons must be pressed,
			// and two of them end the process.
			loginDialog.setCancelable(false);
			loginDialog.setView(textEntryView);
			loginDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText password_edit = (EditText)textEntryView.findViewById(R.id.password_edit);
					// Compares the entered text with a fixed string. On a match the flag is
					// committed synchronously before init builds the pages.
					if(password_edit.getText().toString().equals("PASSWORD_PLACEHOLDER")){
						settingEditor.putBoolean("is_login", true);
						settingEditor.commit();
						init();		
					}
					else {
						// login error dialog
						loginErrorDialog = new AlertDialog.Builder(Main.this);
						loginErrorDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
						loginErrorDialog.setTitle(R.string.app_name);
						loginErrorDialog.setMessage(R.string.login_error_dialog_message);
						loginErrorDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
				                // The error dialog's only button ends the process, so a wrong
				                // password cannot be retried without relaunching.
				                System.exit(0);
							}
						});
						loginErrorDialog.show();
					}
				}
			});
			loginDialog.setNegativeButton("查詢", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens a web page in the browser, then ends this process.
					String url = "http://www.app-portal.example/";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					System.exit(0);	
				}
			});
			loginDialog.setNeutralButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			});
			loginDialog.show();
		}
	}
	
	private void init(){
		// set screen size
		Phone.screenWidth = displayMetrics.widthPixels;
		Phone.screenHeight = displayMetrics.heightPixels;

		// check phone model
		Phone.checkPhoneModel();

		/** first animation list */
		comicFrameList = new ComicViewFlipper(this);
		// Every touch on the flipper reaches onTouch, which feeds the gesture detector.
		comicFrameList.setOnTouchListener(this);
		
		// add start page
		ComicImageView startComicImageView = new ComicImageView(
				this,
				new ComicImage(this,
						0,
						0,
						Phone.screenWidth,
						Phone.screenHeight,
						255,
						0, 0, 0,
						startPage));
		// Becomes child 0, the page where the options menu stays empty.
		comicFrameList.addView(startComicImageView);

		// add main page
		Vector<ContentButton> matrixList = Phone.androidPhone.getContentButton();
		// Child 1, whose buttons come from the phone model object that checkPhoneModel was run for
		// just above.
		ContentView contentComicImageView = new ContentView(
				this,
				new ContentImage(this,
						0,
						0,
						Phone.screenWidth,
						Phone.screenHeight,
						255,
						0, 0, 0,
						contentPage,
						matrixList));        
		comicFrameList.addView(contentComicImageView);

		// add all context
		for(int i=0; i<contextCount; i++){
			ComicGroupView comicGroupView = new ComicGroupView(this);
			comicFrameList.addView(comicGroupView);
		}

		// create end page (not added to the list)
		ComicImageView endComicImageView = new ComicImageView(
				this,
				new ComicImage(this,
						0,
						0,
						Phone.screenWidth,
						Phone.screenHeight,
						255,
						0, 0, 0,
						endPage));
		setContentView(comicFrameList);
		// Counts only the children added above, for example 1 + 1 + 30 = 32. The end page is not
		// counted.
		totalPage = comicFrameList.getChildCount();

		// set double tap events (zoom in or zoom out)
		_gestureDetector = new GestureDetector(this);            
		// Double taps toggle zoom only on drawing pages. Child 0 is the image and child 1 the
		// board, and both get the same flag and bounds so drawings stay aligned with the image.
		_gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				View viewC = comicFrameList.getChildAt(currentPage);
				if (viewC instanceof ComicGroupView) {
					ComicImageView civ = (ComicImageView) ((ComicGroupView) viewC).getChildAt(0);
					DrawingBoardView dbv = (DrawingBoardView) ((ComicGroupView) viewC).getChildAt(1);

					if (civ.zoom) {
						civ.zoom = false;

						// Unzooming restores the full-screen bounds, which undoes any pan that
						// onTouch applied.
						civ.layout(0, 0, Phone.screenWidth, Phone.screenHeight);

						dbv.zoom = false;
						dbv.layout(0, 0, Phone.screenWidth, Phone.screenHeight);

						allowFling = true;
					} else {
						civ.zoom = true;
						civ.invalidate();

						dbv.zoom = true;
						dbv.invalidate();

						// A zoomed page blocks flings, so drags reach the pan code in onTouch.
						allowFling = false;
					}

					civ.invalidate();
					dbv.invalidate();
				}

				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				return false;
			}
		});

		new ComicViewFlipperAnimation();

		// check memory status and run gc
		timer = new Timer();
		// Starts now and repeats every 1000 ms on the Timer's own thread. The byte counts are
		// divided by 1048576 as longs before being wrapped, so they log as whole megabytes; for
		// example, 25165824 bytes logs as 24.0.
		timer.schedule(new TimerTask() {
			@Override  
			public void run() {
				Log.d("debug.memory: " + "allocated: " + new Double(
						Runtime.getRuntime().totalMemory() / 1048576L) +
						"MB of " + new Double(Runtime.getRuntime().maxMemory() / 1048576L) + "MB (" +
						new Double(Runtime.getRuntime().freeMemory() / 1048576L) + "MB free)"); // output debug message to logcat
				System.gc();
			}
		}, 0L, 1000L);
		
        // This player is replaced when the settings result supplies a music uri.
        backgroundMusic = new MediaPlayer();
		backgroundMusic.setLooping(true);

		// Toolsbar dialog
		CharSequence[] toolsItem = new CharSequence[4];
		toolsItem[0] = getResources().getText(R.string.pen);
		toolsItem[1] = getResources().getText(R.string.photo);
		toolsItem[2] = getResources().getText(R.string.text);
		toolsItem[3] = getResources().getText(R.string.rubber);

		toolsDialog = new AlertDialog.Builder(Main.this);
		toolsDialog.setIcon(android.R.drawable.ic_menu_edit);
		toolsDialog.setTitle(R.string.tools_dialog_title);
		// With -1 nothing is preselected, and cancelling on the first pick makes the dialog act as
		// a plain list.
		toolsDialog.setSingleChoiceItems(toolsItem, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				if (item ==  0){
					// Keeps the music playing while the colour picker covers this activity. The
					// penMenu branch of onActivityResult sets it back.
					closeMusic = false;
					Intent intent = new Intent(Main.this, ColorPickerActivity.class);
					startActivityForResult(intent, penMenu);
					   
				} 
				else if (item ==  1){
					closeMusic = false;
					Intent intent = new Intent();  
	                intent.setType("image/*");  
	                intent.setAction(Intent.ACTION_GET_CONTENT);  
	                startActivityForResult(intent, photoMenu);
				}
				else if(item == 2){
					closeMusic = false;
					editTextIntent.setClass(Main.this, EditTextActivity.class);    					
					editTextIntent.putExtras(editTextBundle);
					startActivityForResult(editTextIntent, textMenu);
				}				
				else if (item == 3){
					// The cast takes child 1 of the shown page without a type check; the dialog is
					// shown only when toolsMenu finds a ComicGroupView.
					DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
					board.setPaintToRubber();
					// Entering pen mode switches the menu to OK and Cancel on its next rebuild.
					isPenMode = true;
					board.setPenMode(isPenMode);
					board.setRubber(true);	                		                	 
					board.setPaint();
				} 
			}
		});

		// Close dialog
		exitDialog = new AlertDialog.Builder(Main.this);
		exitDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		exitDialog.setTitle(R.string.exit_dialog_title);
		exitDialog.setMessage(R.string.exit_dialog_message);
		exitDialog.setCancelable(true);
		// The exit button ends the whole process, while the other button only moves the task to
		// the back and keeps its state.
		exitDialog.setPositiveButton(R.string.exit_dialog_exit, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				System.exit(0);
			}
		});
		exitDialog.setNegativeButton(R.string.exit_dialog_run_at_background, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				moveTaskToBack(true);
			}
		});
		
	}

	@Override
	protected void onPause() {
		// Music pauses only when the activity is left for something other than its own child
		// activities.
		if(closeMusic && backgroundMusic != null){
			backgroundMusic.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Starts the player on every resume, including returns from child activities. Before login
		// the player is null, so this is skipped.
		if (backgroundMusic != null) {
			backgroundMusic.start();			
		}
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		Log.d("options menu closed");
		// Makes the menu rebuild through onPrepareOptionsMenu the next time it opens, so changes
		// to isPenMode and the page take effect. Needs API level 11.
		invalidateOptionsMenu();
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each opening; in normal mode its nine items use
		// orders 0 to 8.
		if(!isPenMode){
			menu.clear();
			// group 0 is undefined
			menu.add(0, contentMenu, 0, R.string.content).setIcon(android.R.drawable.ic_menu_gallery);
			menu.add(0, toolsMenu, 1, R.string.tools).setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, saveAsImageMenu, 2, R.string.save_as_image).setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, undoMenu, 3, R.string.undo).setIcon(android.R.drawable.ic_menu_revert);
			menu.add(0, redoMenu, 4, R.string.redo).setIcon(android.R.drawable.ic_menu_rotate);
			menu.add(0, shareMenu, 5, R.string.share).setIcon(android.R.drawable.ic_menu_share);
			menu.add(0, settingMenu, 6, R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, zoomInMenu, 7, R.string.zoom_in).setIcon(android.R.drawable.ic_menu_zoom);
			menu.add(0, zoomOutMenu, 8, R.string.zoom_out).setIcon(android.R.drawable.ic_menu_search);
		}

		else {
			menu.clear();
			menu.add(0, okMenu, 0, R.string.ok);
			menu.add(0, cancelMenu, 1, R.string.cancel);
		}
		
		// On the start page the menu is empty whatever the mode.
		if(currentPage == 0){
			menu.clear();
		}

		Log.d("Dev - " + currentPage);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case undoMenu:
			// Only drawing pages have a board: the contents page's menu leaves undo, redo and the
			// tools without effect.
			if (comicFrameList.getCurrentView() instanceof ComicGroupView) {
				DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
				board.undo();
			}
			break;
		case redoMenu:
			if (comicFrameList.getCurrentView() instanceof ComicGroupView) {
				DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
				board.redo();
			}
			break;
		case penMenu:
			Intent intent = new Intent(Main.this, ColorPickerActivity.class);
			startActivityForResult(intent, penMenu);
			break;
		case photoMenu:
			Intent imageIntent = new Intent();  
			imageIntent.setType("image/*");  
			imageIntent.setAction(Intent.ACTION_GET_CONTENT);  
			startActivityForResult(imageIntent, photoMenu);
			break;

		case textMenu:
			editTextIntent.setClass(Main.this, EditTextActivity.class);    					
			editTextIntent.putExtras(editTextBundle);
			startActivityForResult(editTextIntent, textMenu);
			break;

		case rubberMenu:
			// Unlike undo and redo, this cast has no ComicGroupView check, so it expects a drawing
			// page to be shown.
			DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
			board.setPaintToRubber();
			isPenMode = true;
			board.setPenMode(isPenMode);
			board.setRubber(true);	                		                	 
			board.setPaint();
			break;

		case saveAsImageMenu:
			SaveAsImage();
			break;

		case shareMenu:
			closeMusic = false;
			tempPhotopath = SaveAsImage();

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);           
			emailIntent.setType("image/jpeg");

			// 收件者，支援多位收件者
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] {email});

			// 郵件主旨
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Congratulations!");

			// 郵件內容
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"My Best Wishes");

			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tempPhotopath));	
			startActivityForResult(Intent.createChooser(emailIntent, "Share"), shareMenu);
			break;

		case contentMenu:
			// Jumps straight to the contents page without the flip animation. The page left is
			// emptied first, as a flip does.
			resetRecycleItems();
			currentPage = 1;
			comicFrameList.setDisplayedChild(currentPage);
			// The contents page is never zoomed, so swipes flip again.
			allowFling = true;
			break;

		case cancelMenu:
		case okMenu:            
			isPenMode = false;
			// OK and Cancel do the same thing here: both only turn pen mode off on the current
			// board.
			DrawingBoardView currentBoard = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
			currentBoard.setPenMode(isPenMode);
			break;	                

		case settingMenu:
			closeMusic = false;
			Intent settingIntent = new Intent(Main.this, SettingActivity.class);
			startActivityForResult(settingIntent, settingMenu);        	
			break;

		case zoomInMenu:
			// Uses the child at currentPage, which is the shown child as long as every page change
			// updates both.
			View viewC = comicFrameList.getChildAt(currentPage);
			if (viewC instanceof ComicGroupView) {
				ComicImageView civ = (ComicImageView) ((ComicGroupView) viewC).getChildAt(0);
				civ.zoom = true;
				civ.invalidate();
				
				DrawingBoardView dbv = (DrawingBoardView) ((ComicGroupView) viewC).getChildAt(1);
				dbv.zoom = true;
				dbv.invalidate();
			}

			allowFling = false;
			break;

		case zoomOutMenu:
			View view = comicFrameList.getChildAt(currentPage);
			if (view instanceof ComicGroupView) {
				ComicImageView civ = (ComicImageView) ((ComicGroupView) view).getChildAt(0);

				civ.zoom = false;

				// Resetting the bounds to the screen drops any pan offset before the redraw.
				civ.layout(0, 0, Phone.screenWidth, Phone.screenHeight);
				civ.invalidate();

				DrawingBoardView dbv = (DrawingBoardView) ((ComicGroupView) view).getChildAt(1);
				dbv.zoom = false;
				dbv.layout(0, 0, Phone.screenWidth, Phone.screenHeight);
				dbv.invalidate();

				allowFling = true;
			}
			
			break;

		case toolsMenu:
			// The tools dialog opens only on drawing pages, which is what its rubber branch relies
			// on.
			if (comicFrameList.getCurrentView() instanceof ComicGroupView) {
				toolsDialog.show();
			}
			break;
		}
		// The super call still runs for every item, after the case above has been handled.
		return super.onMenuItemSelected(featureId, item);
	} 

	/**
	 * Request codes are the ids of the menu items that start them: penMenu is the colour picker,
	 * photoMenu the image picker, textMenu text entry, shareMenu share and settingMenu settings.
	 * Every branch sets closeMusic back to true, whatever the result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		switch(requestCode){ 
		case penMenu://顏色選取
			if(resultCode == RESULT_OK){
				try{
					// The picker's extras are kept in editPenBundle. Any exception, such as one
					// from a null data intent, is caught below.
					editPenBundle = data.getExtras();

					isPenMode = true;
					DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
					board.setPenMode(isPenMode);
					board.setRubber(false);	                		                	 	                		
					// The colour and stroke width come from the picker's extras. A failure here
					// leaves pen mode again.
					board.setPaint(data.getExtras().getInt("color"), data.getExtras().getInt("stroke_width"));
				}
				catch (Exception err){
					Log.d("Dev - " + err);
					isPenMode = false;
					if (drawingBoardView != null) {
						drawingBoardView.setPenMode(isPenMode);
					}
				}
			}
			
			closeMusic = true;	
			break;
			
		case photoMenu://取圖片 
			if(resultCode == RESULT_OK){
				// The picked content uri is passed as a string to the board, which then runs
				// saveTemp, as the text branch does.
				DrawingBoardView board = ((DrawingBoardView)(((ViewGroup)comicFrameList.getCurrentView()).getChildAt(1)));
				board.createImage(data.getData().toString());
				board.saveTemp();
			}
			
			closeMusic = true;
			break;
			
		case textMenu:// 文字插入
			switch(resultCode){		                		
			case RESULT_OK:		                		
				// Kept for the next EditTextActivity launch. It is read through the keys text,
				// textColor and textSize.
				editTextBundle = data.getExtras();
				DrawingBoardView drawingBoardView = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
				drawingBoardView.createText(editTextBundle.getString("text"), editTextBundle.getInt("textColor"), editTextBundle.getInt("textSize"));
				drawingBoardView.saveTemp();
				break;
			}
			
			closeMusic = true;				
			break;
			
		case shareMenu:
			closeMusic = true;
			
			break;
			
		case settingMenu:
			switch(resultCode){
			case RESULT_OK:
				String uri = data.getExtras().getString("background_music");
				Log.d("Dev - " + uri);
				// The old player is always stopped, and released when a new one replaces it. The
				// literal string "null" means no music, and then no new player starts.
				backgroundMusic.stop();
				if(!uri.equalsIgnoreCase("null")){
					backgroundMusic.release();
					// MediaPlayer.create returns an already prepared player, so start can follow
					// at once.
					backgroundMusic = MediaPlayer.create(Main.this, Uri.parse(uri));
					backgroundMusic.setLooping(true);
					backgroundMusic.start();
				}
				break;
			}
			
			closeMusic = true;
			
			break;
		}
	}	

	public String SaveAsImage() {
		String tempPhotoPath;

		try {
			// The window's root view is captured, so the image shows everything drawn on screen,
			// not just the page.
			View rootView = comicFrameList.getCurrentView().getRootView();
			rootView.setDrawingCacheEnabled(true);
			Bitmap originalImage = rootView.getDrawingCache();
			// Crops the top-left screenWidth by screenHeight region. A cache that is null or
			// smaller throws, and the catch below then returns null.
			Bitmap viewImage = Bitmap.createBitmap(originalImage, 0, 0, Phone.screenWidth, Phone.screenHeight);
			rootView.setDrawingCacheEnabled(false);

			String root = Environment.getExternalStorageDirectory().toString();
			// The folder is the external storage root plus SystemInfo.AppSavePath. mkdirs does
			// nothing when it already exists.
			String myDir = root + SystemInfo.AppSavePath;
			File myFile = new File(myDir);
			myFile.mkdirs();

			// The name is 14 digits, from year down to second, so two saves within the same second
			// write the same file.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");                                              
			Calendar c = Calendar.getInstance();                            
			Date d = c.getTime();
			String timeString = sdf.format(d);              

			File file = new File(myDir, timeString + ".png");
			// Try-with-resources closes the stream even if compress throws. PNG is lossless, so
			// the quality value 100 is ignored.
			try (FileOutputStream out = new FileOutputStream(file)) {
				viewImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}

			if (!originalImage.isRecycled()) {
				originalImage.recycle();
			}

			if (!viewImage.isRecycled()) {
				viewImage.recycle();
			}

			// Asks the media scanner to index the new file so gallery apps can list it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

			// Absolute path of the written file, as used by the share intent.
			tempPhotoPath =  myDir + "/" + timeString + ".png";
		} 
		catch (Exception err) {
			Log.d("Dev - " + err);
			// Any failure along the way, from capture through writing, yields null.
			tempPhotoPath = null;
		}

		return tempPhotoPath;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In pen mode, Back only leaves pen mode and keeps the page as it is.
			if(isPenMode){
				isPenMode = false;
				DrawingBoardView board = ((DrawingBoardView)(((ViewGroup) comicFrameList.getCurrentView()).getChildAt(1)));
				board.setPenMode(isPenMode);
			}
			else{
				if(exitDialog!=null){
					exitDialog.show();
				}
				else{
					// The exit dialog is null when init has not run, so the process ends directly.
					System.exit(0);
				}
			}

			// Back is always consumed, so the default handling never finishes the activity.
			done = true;
		} else {
			done = super.onKeyDown(keyCode, event);
		}

		return done;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key spelling must match the one read in onRestoreInstanceState.
		outState.putInt("currectPage", currentPage);
		if (timer != null) {
			timer.cancel();
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Before login nothing from init() exists, and onCreate shows the login dialog again.
		if (timer == null) {
			return;
		}
		// Shows the saved page again and refills it, since drawing pages are built empty.
		currentPage = savedInstanceState.getInt("currectPage");
		comicFrameList.setDisplayedChild(currentPage);
		// Set as a flip does before the page is shown.
		Setting.allowLayout = true;
		reliveRecycleItems();
		// Schedules the same one-second memory log and gc task that init starts.
		timer.schedule(new TimerTask() {
			@Override  
			public void run() {
				Log.d("debug.memory: " + "allocated: " + new Double(
						Runtime.getRuntime().totalMemory() / 1048576L) +
						"MB of " + new Double(Runtime.getRuntime().maxMemory() / 1048576L) + "MB (" +
						new Double(Runtime.getRuntime().freeMemory() / 1048576L) + "MB free)"); // output debug message to logcat
				System.gc();
			}
		}, 0L, 1000L);
	}
	
	/**
	 * Static, and it empties only a drawing page. It must run before currentPage changes, since it
	 * clears the child at currentPage.
	 */
	public static void resetRecycleItems() { 
		View viewC = comicFrameList.getChildAt(currentPage);
		if (viewC instanceof ComicGroupView) {
			((ComicGroupView) viewC).removeAllViews();
			otherComicImageView = null;
			drawingBoardView = null;
		}
	}
	
	/**
	 * Rebuilds the image and drawing board for the current page, with checkFling's id offset, so
	 * page 2 loads contextPage.
	 */
	public void reliveRecycleItems() {
		View view = comicFrameList.getChildAt(currentPage);
		if (view instanceof ComicGroupView) {
			ComicImage comicImage = new ComicImage(
					this,
					0,
					0,
					Phone.screenWidth,
					Phone.screenHeight,
					255,
					0, 0, 0,
					(contextPage - 2) + currentPage);
			// The image is added before the board, so the board is child 1 and drawn above it. The
			// code elsewhere casts child 0 to the image and child 1 to the board.
			otherComicImageView = new ComicImageView(this, comicImage);
			((ComicGroupView) view).addView(otherComicImageView);

			drawingBoardView = new DrawingBoardView(this, Phone.screenWidth, Phone.screenHeight, this.getContentResolver());
			((ComicGroupView) view).addView(drawingBoardView);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings are ignored while a page is zoomed; onTouch pans it instead.
		return allowFling == true ? checkFling(e1, e2) : false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Offsets from the touch point to the image's top-left corner, taken at ACTION_DOWN so the
	 * image keeps its grip point while dragged.
	 */
	int tempX, tempY;
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every event goes to the detector first, so double taps and flings are seen even while
		// zoomed.
		_hasFling = _gestureDetector.onTouchEvent(event);
		// Panning happens only when the page is zoomed and the detector did not consume the event.
		if ((_hasFling == false) && (allowFling == false)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			{
				View view = comicFrameList.getChildAt(currentPage);
				if (view instanceof ComicGroupView) {
					ComicImageView civ = (ComicImageView) ((ComicGroupView) view).getChildAt(0);
					// Example: with the image left at 0 and the touch at x 300, tempX is -300. A
					// later move to x 200 gives a left of -100.
					tempX = (int) (civ.getLeft() - event.getX());
					tempY = (int) (civ.getTop() - event.getY());
				}
			}
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d("Dev - down 2");
				break;
			case MotionEvent.ACTION_UP:
				Log.d("Dev - up");
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.d("Dev - up 2");
				break;
			case MotionEvent.ACTION_MOVE:
			{
				View view = comicFrameList.getChildAt(currentPage);
				if (view instanceof ComicGroupView) {
					ComicImageView civ = (ComicImageView) ((ComicGroupView) view).getChildAt(0);

					int left = (int) event.getX() + tempX;
					int top = (int) event.getY() + tempY;
					// The right and bottom edges lie twice the bitmap's width and height beyond
					// the new left and top.
					int right = (int) event.getX() + (civ.getComicImage().getImage().getWidth() * 2) + tempX;
					int bottom = (int) event.getY() + (civ.getComicImage().getImage().getHeight() * 2) + tempY;

					// The left edge is kept between -screenWidth and 0. For example, with tempX at
					// -300, a move to x 400 gives 100, which is clamped to 0, so the image's left
					// edge never moves inside the screen.
					if (left > 0) {
						left = 0;
					}

					if (left < (Phone.screenWidth * -1)) {
						left = (Phone.screenWidth * -1);
					}

					if (top > 0) {
						top = 0;
					}

					if (top < (Phone.screenHeight * -1)) {
						top = (Phone.screenHeight * -1);
					}

					// The right edge is first raised to the screen width and then capped at the
					// view's current width. The cap comes last, so it wins when the two conflict.
					if (right < Phone.screenWidth) {
						right = Phone.screenWidth;
					}

					if (right > civ.getWidth()) {
						right = civ.getWidth();
					}

					if (bottom > civ.getHeight()) {
						bottom = civ.getHeight();
					}

					// Same as for right: here the floor of screenHeight comes last and wins over
					// the view's height.
					if (bottom < Phone.screenHeight) {
						bottom = Phone.screenHeight;
					}

					civ.layout(left, top, right, bottom);
					DrawingBoardView dbv = (DrawingBoardView) ((ComicGroupView) view).getChildAt(1);
					// The board gets the same rectangle, so strokes stay over the same part of the
					// image.
					dbv.layout(left, top, right, bottom);
				}
			}
			break;
			}

			// Both branches return true, so the flipper keeps receiving the rest of each gesture.
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Takes the axis with the larger movement, and a flip needs more than 120 pixels along it. For
	 * example, going from x 400 to x 250 is 150, a leftward swipe that goes forward; equal
	 * movement on both axes flips nothing.
	 */
	private boolean checkFling(MotionEvent e1, MotionEvent e2) {
		if (Math.abs(e1.getY() - e2.getY()) < Math.abs(e1.getX() - e2.getX())) {
			if (e1.getX() - e2.getX() > 120) {
				// mIsFling is static in the animation class. While it is true, further flings
				// still return true but change no page.
				if (!mIsFling) {
					// flip left 
					comicFrameList.setInAnimation(flipPageUpIn);
					comicFrameList.setOutAnimation(flipPageUpOut);
					mIsFling = true;

					// The page being left loses its image and board before currentPage moves.
					View viewC = comicFrameList.getChildAt(currentPage);
					if (viewC instanceof ComicGroupView) {
						((ComicGroupView) viewC).removeAllViews();
						otherComicImageView = null;
						drawingBoardView = null;
					}

					// page up
					if (currentPage >= totalPage - 1) {
						currentPage = 0;
					} else {
						currentPage++;
					}

					View view = comicFrameList.getChildAt(currentPage);
					if (view instanceof ComicGroupView) {
						ComicImage comicImage = new ComicImage(
								this,
								0,
								0,
								Phone.screenWidth,
								Phone.screenHeight,
								255,
								0, 0, 0,
								(contextPage - 2) + currentPage);
						otherComicImageView = new ComicImageView(this, comicImage);
						((ComicGroupView) view).addView(otherComicImageView);

						drawingBoardView = new DrawingBoardView(this, Phone.screenWidth, Phone.screenHeight, this.getContentResolver());
						((ComicGroupView) view).addView(drawingBoardView);
					}

					Setting.allowLayout = true;		                     

					comicFrameList.showNext();
				}
				return true;
			} 
			else if (e1.getX() - e2.getX() < -120) {
				if (!mIsFling) {
					// flip right 
					comicFrameList.setInAnimation(flipPageDownIn);
					comicFrameList.setOutAnimation(flipPageDownOut);
					mIsFling = true;

					View viewC = comicFrameList.getChildAt(currentPage);
					if (viewC instanceof ComicGroupView) {
						((ComicGroupView) viewC).removeAllViews();
						otherComicImageView = null;
						drawingBoardView = null;
					}
					// page down
					if (currentPage <= 0) {
						currentPage = totalPage - 1;
					} else {
						currentPage--;
					}

					View view = comicFrameList.getChildAt(currentPage);
					if (view instanceof ComicGroupView) {
						ComicImage comicImage = new ComicImage(
								this,
								0,
								0,
								Phone.screenWidth,
								Phone.screenHeight,
								255,
								0, 0, 0,
								(contextPage - 2) + currentPage);
						otherComicImageView = new ComicImageView(this, comicImage);
						((ComicGroupView) view).addView(otherComicImageView);

						drawingBoardView = new DrawingBoardView(this, Phone.screenWidth, Phone.screenHeight, this.getContentResolver());
						((ComicGroupView) view).addView(drawingBoardView);
					}

					Setting.allowLayout = true;		                     

					// showPrevious moves the same way currentPage just did, including the wrap
					// from the first child to the last.
					comicFrameList.showPrevious();
				}
				return true;
			}
		} else if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
			// A finger moving up by more than 120 pixels goes back a page and uses the same
			// animations as a rightward swipe.
			if (e1.getY() - e2.getY() > 120) {
				if (!mIsFling) {
					// flip up 
					comicFrameList.setInAnimation(flipPageDownIn);
					comicFrameList.setOutAnimation(flipPageDownOut);
					mIsFling = true;

					View viewC = comicFrameList.getChildAt(currentPage);
					if (viewC instanceof ComicGroupView) {
						((ComicGroupView) viewC).removeAllViews();
						otherComicImageView = null;
						drawingBoardView = null;
					}
					// page down
					if (currentPage <= 0) {
						currentPage = totalPage - 1;
					} else {
						currentPage--;
					}

					View view = comicFrameList.getChildAt(currentPage);
					if (view instanceof ComicGroupView) {
						ComicImage comicImage = new ComicImage(
								this,
								0,
								0,
								Phone.screenWidth,
								Phone.screenHeight,
								255,
								0, 0, 0,
								(contextPage - 2) + currentPage);
						otherComicImageView = new ComicImageView(this, comicImage);
						((ComicGroupView) view).addView(otherComicImageView);

						drawingBoardView = new DrawingBoardView(this, Phone.screenWidth, Phone.screenHeight, this.getContentResolver());
						((ComicGroupView) view).addView(drawingBoardView);
					}

					Setting.allowLayout = true;		                     

					comicFrameList.showPrevious();
				}
				return true;
			} 
			else if (e1.getY() - e2.getY() < -120) {
				// A finger moving down goes forward a page, like a leftward swipe.
				if (!mIsFling) {
					// flip down 
					comicFrameList.setInAnimation(flipPageUpIn);
					comicFrameList.setOutAnimation(flipPageUpOut);
					mIsFling = true;

					View viewC = comicFrameList.getChildAt(currentPage);
					if (viewC instanceof ComicGroupView) {
						((ComicGroupView) viewC).removeAllViews();
						otherComicImageView = null;
						drawingBoardView = null;
					}
					// page up
					if (currentPage >= totalPage - 1) {
						currentPage = 0;
					} else {
						currentPage++;
					}

					View view = comicFrameList.getChildAt(currentPage);
					if (view instanceof ComicGroupView) {
						ComicImage comicImage = new ComicImage(
								this,
								0,
								0,
								Phone.screenWidth,
								Phone.screenHeight,
								255,
								0, 0, 0,
								(contextPage - 2) + currentPage);
						otherComicImageView = new ComicImageView(this, comicImage);
						((ComicGroupView) view).addView(otherComicImageView);

						drawingBoardView = new DrawingBoardView(this, Phone.screenWidth, Phone.screenHeight, this.getContentResolver());
						((ComicGroupView) view).addView(drawingBoardView);
					}

					Setting.allowLayout = true;		                     

					comicFrameList.showNext();
				}
				return true;
			}
		}
		// Reached when the movement along the dominant axis is 120 pixels or less, or when both
		// axes moved the same distance.
		return false;
	}
}
