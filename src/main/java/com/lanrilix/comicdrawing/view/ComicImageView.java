/*
 * Shows one ComicImage: its ARGB background, then its bitmap stretched over its box. Zoomed, both
 * are drawn at twice that size from the top-left. It takes no touches, so swipes reach the flipper.
 */
package com.lanrilix.comicdrawing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.lanrilix.comicdrawing.model.ComicImage;

public class ComicImageView extends View {
	public boolean zoom = false;
	private ComicImage comicImage;

	public ComicImageView(Context context, ComicImage comicImage) {
		super(context);
		this.comicImage = comicImage;
	}

	public ComicImage getComicImage() {
		return comicImage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawARGB(comicImage.getBgA(), comicImage.getBgR(), comicImage.getBgG(), comicImage.getBgB());
		drawPicture(canvas, comicImage.getImage(), comicImage.getX(), comicImage.getY(),
				comicImage.getWidth(), comicImage.getHeight(), zoom);
	}

	/** Draws image over the box x, y, width, height, at twice that size from the top-left when zoomed. */
	static void drawPicture(Canvas canvas, Bitmap image, int x, int y, int width, int height, boolean zoom) {
		int f = zoom ? 2 : 1;
		canvas.drawBitmap(image, null, new Rect(x * f, y * f, (x + width) * f, (y + height) * f), null);
	}
}
