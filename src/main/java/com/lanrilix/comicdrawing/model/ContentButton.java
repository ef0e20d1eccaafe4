/*
 * Pairs a tap rectangle with a page number; the Rect is stored as given, not copied.
 */
package com.lanrilix.comicdrawing.model;

import android.graphics.Rect;

public class ContentButton {
	private Rect _btnRect;
	private int _pageNo;
	
	public ContentButton(Rect btnRect, int pageNo) {
		_btnRect = btnRect;
		_pageNo = pageNo;
	}
	
	public Rect getBtnRect() {
		return _btnRect;
	}
	
	public int getPageNo() {
		return _pageNo;
	}
}
