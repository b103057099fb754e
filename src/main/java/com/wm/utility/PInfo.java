/*
 * Plain mutable holder with public fields for appname, pname, version name and code, an icon and a
 * context.
 */
package com.wm.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PInfo {

	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
	public Context context;

}
