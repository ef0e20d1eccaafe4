/*
 * Base type whose subclasses name their drawing-tool kind as a string.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

public abstract class DrawingTools {
	public abstract String getDrawingToolType();
}
