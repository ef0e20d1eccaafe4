/*
 * Tool that can be placed, sized and rotated: subclasses keep integer x, y, width, height and
 * rotation, and still supply Tools.getType.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

public abstract class Drag extends Tools {
	public abstract int getX();
	public abstract void setX(int val);
	public abstract int getY();
	public abstract void setY(int val);
	public abstract int getWidth();
	public abstract void setWidth(int val);
	public abstract int getHeight();
	public abstract void setHeight(int val);
	public abstract void setRotate(int val);
	public abstract int getRotate();
}
