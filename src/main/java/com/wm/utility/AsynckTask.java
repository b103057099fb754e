/*
 * Runs one HTTP GET or POST through ServiceUtility off the main thread and passes the response
 * string, with the caller's fromCalling code, to an AsyncTaskCompleteListener. onPreExecute checks
 * connectivity and may show a cancelable progress dialog. doInBackground then picks the request
 * from the type string, and onPostExecute dismisses the dialog and notifies the listener. When
 * offline, a string resource stands in for the response.
 */
package com.wm.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.wm.superinstaller.R;

public class AsynckTask extends AsyncTask<Object, Void, String> {
	private Context context;
	private AsyncTaskCompleteListener<String> callback;
	private ProgressDialog pdialog;
	/**
	 * Each task's own: its onPreExecute sets it before its doInBackground reads it.
	 */
	private boolean isNetworkConnected = false;
	private int fromCalling;
	private String url;
	private String type, Json;
	private boolean requireLoading = false;

	public AsynckTask(Context context, AsyncTaskCompleteListener<String> callback, String URL, int fromcalling,
			boolean loading, String type) {
		this.context = context;
		this.callback = callback;
		this.url = URL;
		this.fromCalling = fromcalling;
		this.requireLoading = loading;
		this.type = type;
	}

	/**
	 * Json is only read for a Post request.
	 */
	public AsynckTask(Context context, AsyncTaskCompleteListener<String> callback, String URL, String Json,
			int fromcalling, boolean loading, String type) {
		this.context = context;
		this.callback = callback;
		this.url = URL;
		this.fromCalling = fromcalling;
		this.requireLoading = loading;
		this.type = type;
		this.Json = Json;
	}

	@Override
	protected void onPreExecute() {
		isNetworkConnected = ServiceUtility.isNetworkConnected(context);
		if (requireLoading) {
			pdialog = new ProgressDialog(context);
			pdialog.setMessage("Wait a minute.....");
			pdialog.setIndeterminate(true);
			pdialog.setCancelable(true);
			pdialog.show();
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("AsynTask", "Dialog Cancel");
					// Cancelling makes AsyncTask run onCancelled instead of onPostExecute, so the
					// listener is not called for a cancelled request.
					cancel(true);
				}
			});
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... params) {
		// Stays empty when type matches neither Get nor Post (case-insensitive), and the listener
		// receives that empty string.
		String result = "";
		if (isNetworkConnected) {
			if (type.equalsIgnoreCase("Get")) {
				result = ServiceUtility.get(url);
			} else if (type.equalsIgnoreCase("Post")) {
				result = ServiceUtility.Post(url, Json);
			}

		} else {
			// Offline, the listener gets this resource text in place of a server response.
			result = context.getResources().getString(R.string.WSMBAvailable);
		}

		return result;
	}

	@Override
	protected void onCancelled(String result) {
		Log.d("AsynTask", "Request Cancel");
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("AsynTask", "result" + result);
		// The dialog only exists when loading was requested
		if (pdialog != null) {
			pdialog.dismiss();
		}
		// Passing fromCalling back lets one listener tell which of its requests finished.
		callback.onTaskComplete(result, fromCalling);
		super.onPostExecute(result);
	}
}
