/*
 * A screen model: it tells the orientation and where the contents page's buttons lie.
 */
package com.lanrilix.comicdrawing.util.phone;

import com.lanrilix.comicdrawing.model.ContentButton;

import java.util.Vector;

public abstract class AndroidPhone {
	public static boolean isLandscape;

	public abstract Vector<ContentButton> getContentButton();
}
