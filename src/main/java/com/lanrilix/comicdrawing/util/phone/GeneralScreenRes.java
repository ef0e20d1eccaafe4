/*
 * Screen model for any resolution: the contents page's 30 buttons, one for each drawing page, in a
 * grid of 6 columns and 5 rows laid out from Phone's screen size, inside a margin of a tenth of the
 * screen on every side, so that a swipe started in the margin still flips the page.
 */
package com.lanrilix.comicdrawing.util.phone;

import android.graphics.Rect;

import com.lanrilix.comicdrawing.model.ContentButton;
import com.lanrilix.comicdrawing.util.Phone;

import java.util.Vector;

public class GeneralScreenRes extends AndroidPhone {
	private static final int COLUMNS = 6, ROWS = 5, FIRST_PAGE = 2;

	@Override
	public Vector<ContentButton> getContentButton() {
		Vector<ContentButton> buttons = new Vector<ContentButton>();
		int left = Phone.screenWidth / 10, top = Phone.screenHeight / 10;
		int cellWidth = (Phone.screenWidth - 2 * left) / COLUMNS;
		int cellHeight = (Phone.screenHeight - 2 * top) / ROWS;

		for (int i = 0; i < COLUMNS * ROWS; i++) {
			int x = left + (i % COLUMNS) * cellWidth, y = top + (i / COLUMNS) * cellHeight;
			// a small gap between cells keeps the buttons apart
			buttons.add(new ContentButton(new Rect(x + 2, y + 2, x + cellWidth - 2, y + cellHeight - 2), FIRST_PAGE + i));
		}
		return buttons;
	}
}
