/*
 * One state of the board's background: a colour, or the path of an image.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

import java.io.Serializable;

public class Background implements Serializable {
	private boolean image;
	private int color;
	private String bgPath;

	public Background(int color) {
		this.color = color;
	}

	public Background(String bgPath) {
		this.bgPath = bgPath;
		image = true;
	}

	public boolean isImage() {
		return image;
	}

	public int getColor() {
		return color;
	}

	public String getBgPath() {
		return bgPath;
	}
}
