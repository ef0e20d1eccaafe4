/*
 * One freehand stroke: its start and end points, colour and width, whether it is a pen or a rubber
 * stroke, and the quadTo segments {controlX, controlY, endX, endY} in the order they were drawn.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

import java.util.Vector;

public class Pen extends Tools {
	private float startX, startY, endX, endY;
	private int color, stroke;
	private boolean pen;
	private Vector<float[]> pathList = new Vector<float[]>();

	@Override
	public String getType() {
		return "PEN";
	}

	public float getStartX() {
		return startX;
	}

	public void setStartX(float startX) {
		this.startX = startX;
	}

	public float getStartY() {
		return startY;
	}

	public void setStartY(float startY) {
		this.startY = startY;
	}

	public float getEndX() {
		return endX;
	}

	public void setEndX(float endX) {
		this.endX = endX;
	}

	public float getEndY() {
		return endY;
	}

	public void setEndY(float endY) {
		this.endY = endY;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getStroke() {
		return stroke;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	public boolean isPen() {
		return pen;
	}

	public void setPen(boolean pen) {
		this.pen = pen;
	}

	public void addPath(float[] path) {
		pathList.add(path);
	}

	public Vector<float[]> getPathList() {
		return pathList;
	}
}
