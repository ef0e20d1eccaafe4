/*
 * Shared constants: the app name, used as Log's default tag, a password, a save path and three
 * chapter ints.
 */
package com.lanrilix.comicdrawing.util;

public class SystemInfo
{
	public static final String AppName = "My Wedding Apps";
	public static final String Password = "PASSWORD_PLACEHOLDER";
	public static final String AppSavePath = "/MyWeddingApps";

	public static final int chapter1 = 2, chapter2 = 32, chapter3 = 77;
}
