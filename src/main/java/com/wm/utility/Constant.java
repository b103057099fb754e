/*
 * Holds shared preference key names, push-registration property names and web-service base URLs as
 * static fields.
 */
package com.wm.utility;

public class Constant {
	public static final String PrefName = "prefName";
	public static final String APP_Id = "APP_Id";
	public static final String APP_Id_Data = "APP_Id_Data";

	/********************************************/
	// Prefernce And Gcm Settings And Variable
	public static String AppId = "";
	public static final String DEVICE_ID = "device_id";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	/**************************************************/
	public static final String rememberMe = "RememberMe";
	public static final String APP_DATA = "app_data";

	/****************************************************/

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_MESSAGE = "message";

	/*************************************************/
	// Web Service Url
	public static String BASE = "http://ws.app-backend.example/";
	/**
	 * Built from BASE when the class initializes, so assigning BASE later leaves ServicePath
	 * unchanged.
	 */
	public static String ServicePath = BASE + "Service1.svc/";
	public static String ImagePath = "http://admin.app-backend.example/Upload/Logo/";
	public static String SetUp = "http://admin.app-backend.example/Upload/SetUp/";
}
