/*
 * A picture placed on the board: the path or content URI it is read from, and the position, size
 * and rotation that Drag defines.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

public class Image extends Drag {
	private String imagePath;
	private int x, y, width, height, rotate;

	public Image(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public String getType() {
		return "IMAGE";
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getX() {
		return x;
	}

	public void setX(int val) {
		x = val;
	}

	public int getY() {
		return y;
	}

	public void setY(int val) {
		y = val;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int val) {
		width = val;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int val) {
		height = val;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int val) {
		rotate = val;
	}
}
