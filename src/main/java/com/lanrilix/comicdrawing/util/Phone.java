/*
 * Global screen state read by ImageData and Calculator; width and height stay 0 until assigned.
 */
package com.lanrilix.comicdrawing.util;

import com.lanrilix.comicdrawing.util.phone.AndroidPhone;

public class Phone
{
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static boolean isLandscape;
	
	public static enum PhoneModel
	{
		QVGA, WQVGA400, WQVGA432, HVGA, WVGA800, WVGA854, GALAXYTab, GALAXYTab10_1, GeneralScreenRes
	}

	public static PhoneModel PhoneType;
	public static AndroidPhone androidPhone;
	
	public static void checkPhoneModel()
	{
		System.out.println("checking phone model");
		
		// The model is always GeneralScreenRes and the orientation landscape; the AndroidPhone
		// class is loaded by that enum name from the phone package, and on failure androidPhone
		// keeps its previous value.
		PhoneType = PhoneModel.GeneralScreenRes;
		isLandscape = true;
		System.out.println("default GeneralScreenRes");

		try
		{
			androidPhone = (AndroidPhone) Class
					.forName("com.lanrilix.comicdrawing.util.phone."
							+ PhoneType.toString()).newInstance();
			AndroidPhone.isLandscape = isLandscape;
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

	}
}
