/*
 * Tool data holding a picture loaded at construction and stretched to the Phone screen size, with
 * a Matrix for its transform.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.lanrilix.comicdrawing.util.Phone;

import java.io.IOException;
import java.io.InputStream;

public class ImageData extends ToolsData {
	
	private Bitmap image;
	private Matrix matrix = new Matrix();
	private ContentResolver cr;
	
	@Override
	public String getTypeData() {
		return "IMAGEDATA";
	}
	
	public ImageData(String path, ContentResolver cr) {
		try {
			// Absolute paths, such as a saved project's copies, are read as files; anything else is parsed as a
			// content URI and opened through the resolver.
			if(path.startsWith("/"))
				image = BitmapFactory.decodeFile(path);
			else
				try (InputStream in = cr.openInputStream(Uri.parse(path))) {
					image = BitmapFactory.decodeStream(in);
				}
			// A file that is no image leaves image null, as one that cannot be opened does.
			if(image != null)
				image = Bitmap.createScaledBitmap(image, Phone.screenWidth, Phone.screenHeight, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Matrix getMatrix() {
		return matrix;
	}
	
	/**
	 * Copies values into the existing matrix, so the caller keeps its own instance.
	 */
	public void setMatrix(Matrix matrix) {
		this.matrix.set(matrix);
	}
	
	public Bitmap getImage() {
		return image;
	}

	public void clearImage() {
		if(image != null && !image.isRecycled()) image.recycle();
	}
}
