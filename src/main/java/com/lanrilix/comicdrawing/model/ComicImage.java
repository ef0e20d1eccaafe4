/*
 * Holds one comic picture: its position, size and four ARGB background components, plus a bitmap
 * decoded once from a resource id in the constructor, which every getImage call then returns.
 */
package com.lanrilix.comicdrawing.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ComicImage {
	private int _x, _y, _width, _height, _BgA, _BgR, _BgG, _BgB;
	private Bitmap _image;
	
	public ComicImage(Context context, int x, int y, int width, int height, int BgA, int BgR, int BgG, int BgB, int image) {
		_x = x;
		_y = y;
		_width = width;
		_height = height;
		_BgA = BgA;
		_BgR = BgR;
		_BgG = BgG;
		_BgB = BgB;
		
		// RGB_565 drops alpha and uses two bytes per pixel; the purgeable and input-shareable
		// flags let the system reclaim pixel memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
        options.inInputShareable = true;
		_image = BitmapFactory.decodeResource(context.getResources(), image, options);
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
}
