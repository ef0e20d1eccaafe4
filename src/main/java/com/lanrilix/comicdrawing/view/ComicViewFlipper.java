/*
 * The flipper that holds every page of the book, one child a page.
 */
package com.lanrilix.comicdrawing.view;

import android.content.Context;
import android.widget.ViewFlipper;

public class ComicViewFlipper extends ViewFlipper {
	public ComicViewFlipper(Context context) {
		super(context);
	}
}
