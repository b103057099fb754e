package com.wm.utility;

import android.content.Context;

import com.wm.http.HttpConnection;
import com.wm.http.Logger;

/**
 * Plain GET and POST calls for AsynckTask, giving back the response body as text ("" when the
 * call fails).
 */
public class ServiceUtility {

	public static boolean isNetworkConnected(Context context) {
		return Utility.isNetworkAvailable(context);
	}

	/**
	 * Any exception, not only I/O, becomes "", so a failed call and an empty body look the same to
	 * the caller.
	 */
	public static String get(String url) {
		try {
			return HttpConnection.callGetService(url, null);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return "";
		}
	}

	/**
	 * Same failure rule as get.
	 */
	public static String Post(String url, String json) {
		try {
			return HttpConnection.callPostService(url, null, json);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return "";
		}
	}
}
