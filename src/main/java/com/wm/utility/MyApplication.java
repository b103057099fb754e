/*
 * Application subclass that keeps a SignInModel in a process-wide static field.
 */
package com.wm.utility;

import android.app.Application;

import com.wm.model.SignInModel;

public class MyApplication extends Application {
	public static SignInModel signInModel;

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
