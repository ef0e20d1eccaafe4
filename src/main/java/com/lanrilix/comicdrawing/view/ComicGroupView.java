/*
 * One drawing page: child 0 is the page image, child 1 the drawing board. The children are laid
 * over the whole screen only in a layout pass that Setting.allowLayout allows, which then clears
 * the flag, so that a later pass does not undo the box that a zoomed drag gave them.
 */
package com.lanrilix.comicdrawing.view;

import android.content.Context;
import android.view.ViewGroup;

import com.lanrilix.comicdrawing.util.Phone;
import com.lanrilix.comicdrawing.util.phone.setting.Setting;

public class ComicGroupView extends ViewGroup {
	public ComicGroupView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (Setting.allowLayout) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(0, 0, Phone.screenWidth, Phone.screenHeight);
			}
			Setting.allowLayout = false;
		}
	}
}
