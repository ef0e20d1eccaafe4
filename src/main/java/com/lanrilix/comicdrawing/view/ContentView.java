/*
 * The contents page: its picture drawn as ComicImageView draws one, and each ContentButton as a
 * solid box with its page number. A touch that goes down in a button opens that page; any other
 * touch is left to the flipper, so swipes still flip.
 */
package com.lanrilix.comicdrawing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.lanrilix.comicdrawing.model.ContentButton;
import com.lanrilix.comicdrawing.model.ContentImage;
import com.lanrilix.comicdrawing.util.phone.setting.Setting;
import com.lanrilix.comicdrawing220090.Main;

public class ContentView extends View {
	private ContentImage contentImage;
	private Paint buttonPaint = new Paint(), numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ContentView(Context context, ContentImage contentImage) {
		super(context);
		this.contentImage = contentImage;
		buttonPaint.setColor(Color.rgb(40, 70, 140));
		numberPaint.setColor(Color.WHITE);
		numberPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawARGB(contentImage.getBgA(), contentImage.getBgR(), contentImage.getBgG(), contentImage.getBgB());
		ComicImageView.drawPicture(canvas, contentImage.getImage(), contentImage.getX(), contentImage.getY(),
				contentImage.getWidth(), contentImage.getHeight(), false);

		for (ContentButton button : contentImage.getBtnList()) {
			Rect r = button.getBtnRect();
			canvas.drawRect(r, buttonPaint);
			numberPaint.setTextSize(r.height() / 2);
			canvas.drawText(String.valueOf(button.getPageNo()), r.centerX(), r.centerY() + r.height() / 6, numberPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (ContentButton button : contentImage.getBtnList()) {
				if (button.getBtnRect().contains((int) event.getX(), (int) event.getY())) {
					Main.resetRecycleItems();
					Main.currentPage = button.getPageNo();
					Setting.allowLayout = true;
					Main.comicFrameList.setDisplayedChild(Main.currentPage);
					((Main) getContext()).reliveRecycleItems();
					return true;
				}
			}
		}
		return false;
	}
}
