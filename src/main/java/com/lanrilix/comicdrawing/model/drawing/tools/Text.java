/*
 * A text placed on the board with its colour and font size, plus the position, box size and
 * rotation that Drag defines.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

public class Text extends Drag {
	private String text;
	private int color, size;
	private int x, y, width, height, rotate;

	public Text(String text, int color, int size) {
		this.text = text;
		this.color = color;
		this.size = size;
	}

	@Override
	public String getType() {
		return "TEXT";
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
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
