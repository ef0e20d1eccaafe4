/*
 * Layout flag: Main sets allowLayout just before a page is shown, and ComicGroupView lays its
 * children over the screen in the next layout pass only, then clears it.
 */
package com.lanrilix.comicdrawing.util.phone.setting;

public class Setting {
	public static boolean allowLayout = false;
}
