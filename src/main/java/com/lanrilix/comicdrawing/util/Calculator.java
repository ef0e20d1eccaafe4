/*
 * Geometry helpers for fitting images to the screen and for two-finger gestures: pointer distance,
 * midpoints, rotation angles and the bounding box of a rotated rectangle. The static fit methods
 * read Phone's screen fields, so those must be set first.
 */
package com.lanrilix.comicdrawing.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

public class Calculator
{
	/**
	 * Keeps the aspect ratio, filling screen height in landscape or screen width otherwise; e.g.
	 * landscape height 480 with an 800x600 source gives 480/600*800 = 640 wide.
	 */
	public static int[] getImageFitSize(int srcWidth, int srcHeight)
	{
		int[] fitSize = new int[2];
		int width, height;
		
		if(Phone.isLandscape)
		{
			height = Phone.screenHeight;
			width = (int) ((double) height / srcHeight * srcWidth);
		}
		else
		{
			width = Phone.screenWidth;
			height = (int) ((double) width / srcWidth * srcHeight);
		}
		fitSize[0] = width;
		fitSize[1] = height;
		
		return fitSize;
	}
	
	/**
	 * Fits the image inside half the screen using the smaller of the two scales; e.g. an 800x480
	 * screen and a 1000x500 image give scales 0.4 and 0.48, so 400x200. A missing file, or one
	 * that is no image, leaves both entries 0.
	 */
	public static int[] getFitImageSize(String imgPath, int screenWidth,
			int screenHeight, ContentResolver cr)
	{
		int[] fitSize = new int[2];
		int imgWidth, imgHeight;
		float scale;
		Bitmap img;

		try (InputStream in = cr.openInputStream(Uri.parse(imgPath)))
		{
			img = BitmapFactory.decodeStream(in);
			if (img == null)
				return fitSize;
			imgWidth = img.getWidth();
			imgHeight = img.getHeight();

			float widthScale, heightScale;
			widthScale = (float) (screenWidth / 2.0) / imgWidth;
			heightScale = (float) (screenHeight / 2.0) / imgHeight;

			if (widthScale >= heightScale)
				scale = heightScale;
			else
				scale = widthScale;

			fitSize[0] = (int) (imgWidth * scale);
			fitSize[1] = (int) (imgHeight * scale);
			
			img.recycle();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return fitSize;
	}
	
	/**
	 * Euclidean distance between the first two pointers; the event must carry at least two.
	 */
	public float findXYDistance(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public float finMid(int x1, int x2)
	{
		// Integer division happens before conversion, so 3 and 4 give 3.0.
		return (x1 + x2) / 2;
	}

	/**
	 * Angle of the vector from point to mid minus that of the vector from the event's first
	 * pointer to mid, in degrees.
	 */
	public float findAngle(PointF mid, PointF point, MotionEvent event)
	{
		float midPointAngle = (float) Math.atan2(mid.x - point.x, mid.y - point.y);
		float eventAngle = (float) Math.atan2(mid.x - event.getX(), mid.y - event.getY());

		return (float) Math.toDegrees(midPointAngle - eventAngle);
	}

	/**
	 * Returns left, top, right, bottom of the box around a width by height rectangle rotated by
	 * rotate degrees about its corner (x, y); e.g. rotate 0 gives x, y, x+width, y+height. Each
	 * branch picks the corners that set each edge in that quadrant.
	 */
	public int[] findNewRect(int rotate, int width, int height, int x, int y)
	{
		// Only one 360 is added, so angles below -360 match no branch and all four values stay 0.
		if (rotate < 0) rotate += 360;

		int[] XY = new int[4];

		if (rotate >= 0 && rotate <= 90)
		{
			int startP1 = (int) (x - height * Math.sin(Math.toRadians(rotate)));
			int startP2 = y;

			int endP1 = (int) (x + width * Math.cos(Math.toRadians(rotate)));
			int endP2 = (int) (y + width * Math.sin(Math.toRadians(rotate))
					+ height * Math.cos(Math.toRadians(rotate)));
			
	        XY[0] = startP1;
	        XY[1] = startP2;
	        XY[2] = endP1;
	        XY[3] = endP2;
		}
		else if (rotate > 90 && rotate <= 180)
		{
			int startP1 = (int) (x - (height * Math.sin(Math.toRadians(rotate)) - width * Math.cos(Math.toRadians(rotate))));
			int startP2 = (int) (y + height * Math.cos(Math.toRadians(rotate)));
			
			int endP1 = x;
			int endP2 = (int) (y + width * Math.sin(Math.toRadians(rotate)));
			
	        XY[0] = startP1;
	        XY[1] = startP2;
	        XY[2] = endP1;
	        XY[3] = endP2;
		}
		else if (rotate > 180 && rotate <= 270)
		{
			int startP1 = (int) (x + width * Math.cos(Math.toRadians(rotate)));
			int startP2 = (int) (y + (width * Math.sin(Math.toRadians(rotate)) + height * Math.cos(Math.toRadians(rotate))));
			
			int endP1 = (int) (x - height * Math.sin(Math.toRadians(rotate)));
			int endP2 = y;
			
	        XY[0] = startP1;
	        XY[1] = startP2;
	        XY[2] = endP1;
	        XY[3] = endP2;
		}
		else if (rotate > 270)
		{
			int startP1 = x;
			int startP2 = (int) (y + width * Math.sin(Math.toRadians(rotate)));
			
			int endP1 = (int) (x + (-height * Math.sin(Math.toRadians(rotate)) + width * Math.cos(Math.toRadians(rotate))));
			int endP2 = (int) (y + height * Math.cos(Math.toRadians(rotate)));
			
	        XY[0] = startP1;
	        XY[1] = startP2;
	        XY[2] = endP1;
	        XY[3] = endP2;
		}

		return XY;
	}
}
