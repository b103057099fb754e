package com.wm.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.wm.http.Logger;

import java.io.IOException;

/**
 * Gets a push registration id when none is stored for this app version, and stores it with the
 * version, for sign-in to send as DeviceToken.
 */
public class GCMRegister {

	public void GetRegId(Activity activity) {
		final Context context = activity.getApplicationContext();
		final SharedPreferences sharpref = context.getSharedPreferences(Constant.PrefName, Context.MODE_PRIVATE);
		final int appVersion = Utility.VersionCode(context.getPackageName(), context);
		// Skips registration only when an id is stored and was stored by this same version. The
		// MIN_VALUE default matches no version, so a first run or an upgrade registers again.
		if (!sharpref.getString(Constant.PROPERTY_REG_ID, "").equals("")
				&& sharpref.getInt(Constant.PROPERTY_APP_VERSION, Integer.MIN_VALUE) == appVersion) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks on the network, so it runs off the main thread. On
					// IOException nothing is stored, and the next call tries again.
					String regId = GoogleCloudMessaging.getInstance(context).register(Constant.SENDER_ID);
					sharpref.edit().putString(Constant.PROPERTY_REG_ID, regId)
							.putInt(Constant.PROPERTY_APP_VERSION, appVersion).commit();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
				return null;
			}
		}.execute();
	}
}
