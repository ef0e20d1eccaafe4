/*
 * Debug logging wrapper; while isDebug is false neither overload prints, and the one-argument form
 * tags messages with SystemInfo.AppName.
 */
package com.lanrilix.comicdrawing.util;

public class Log
{
	private static final boolean isDebug = false;
	private static final String LOGTAG = SystemInfo.AppName;

	public static void d(String logTag, String msg)
	{
		if (isDebug)
		{
			android.util.Log.println(android.util.Log.DEBUG, logTag, msg);
		}
	}
	
	public static void d(String msg)
	{
		d(LOGTAG, msg);
	}
}
