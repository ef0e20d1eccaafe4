/*
 * Serializable base for tools; clone is a shallow field copy and subclasses name their type.
 */
package com.lanrilix.comicdrawing.model.drawing.tools;

import java.io.Serializable;

public abstract class Tools implements Serializable, Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public abstract String getType();
}
