/*
 * Holds a content picture like ComicImage (position, size, ARGB background components, bitmap
 * decoded once from a resource id) plus the ContentButton list placed on it.
 */
package com.lanrilix.comicdrawing.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

public class ContentImage {
	private int _x, _y, _width, _height, _BgA, _BgR, _BgG, _BgB;
	private Bitmap _image;
	private Vector<ContentButton> _btnList;
	
	public ContentImage(Context context, int x, int y, int width, int height, int BgA, int BgR, int BgG, int BgB, int image, Vector<ContentButton> btnList) {
		_x = x;
		_y = y;
		_width = width;
		_height = height;
		_BgA = BgA;
		_BgR = BgR;
		_BgG = BgG;
		_BgB = BgB;
		
		// Same decoding as ComicImage: RGB_565 halves memory and drops alpha, and purgeable pixels
		// may be reclaimed.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
        options.inInputShareable = true;
		_image = BitmapFactory.decodeResource(context.getResources(), image, options);
		// The shallow clone keeps later changes to the caller's Vector out, though the
		// ContentButton objects are shared; a null btnList throws.
		_btnList = (Vector<ContentButton>) btnList.clone();
	}
	
	public int getX() {
		return _x;
	}
	
	public int getY() {
		return _y;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	
	public int getBgA() {
		return _BgA;
	}
	
	public int getBgR() {
		return _BgR;
	}
	
	public int getBgG() {
		return _BgG;
	}
	
	public int getBgB() {
		return _BgB;
	}
	
	public Bitmap getImage() {
		return _image;
	}
	
	public Vector<ContentButton> getBtnList() {
		return _btnList;
	}
}
