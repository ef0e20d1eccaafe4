/*
 * Cloneable base for tool data; clone copies fields shallowly, and subclasses name their type.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

public abstract class ToolsData implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public abstract String getTypeData();
}
