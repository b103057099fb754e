package com.wm.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers: the download folder and the setup file name being downloaded, the network
 * check, and what the package manager knows of installed apps.
 */
public class Utility {

	/** Setup file name of the current download, starting with "/". */
	public static String FilePath = "";
	/** Folder the setups are downloaded into. */
	public static String SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

	public static void Debug(String msg) {
		Log.d("Utility", msg);
	}

	/**
	 * False when there is no active network or it is not yet connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Any installed package counts, whatever its version.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The installed version code of the package, 0 when it is not installed. */
	public static int VersionCode(String packageName, Context context) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public ArrayList<PInfo> getInstalledApps(boolean getSysPackages, Context context) {
		ArrayList<PInfo> apps = new ArrayList<PInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo p : packs) {
			// System apps are skipped only when getSysPackages is false. Packages without
			// applicationInfo are kept, with no name or icon.
			if (!getSysPackages && p.applicationInfo != null && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			PInfo info = new PInfo();
			info.pname = p.packageName;
			info.versionName = p.versionName;
			info.versionCode = p.versionCode;
			if (p.applicationInfo != null) {
				info.appname = p.applicationInfo.loadLabel(pm).toString();
				info.icon = p.applicationInfo.loadIcon(pm);
			}
			// Each entry holds the context passed in.
			info.context = context;
			apps.add(info);
		}
		return apps;
	}
}
