/*
 * Scans a code with the camera, takes its text as an application id and signs the device in with
 * it. On success it saves the sign-in, schedules the first installed-app report and opens the app
 * list. handleDecode hands the decoded result to handleDecodeInternally, which pauses, hides the
 * scan views and calls signIn. signIn posts the login request through HttpCaller, and the reply
 * comes back to onResponse because this class is the listener. inScanMode tracks whether the
 * scanner or the result state is showing and decides what the back key does.
 */
package com.wm.superinstaller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.jwetherell.quick_response_code.result.ResultHandler;
import com.jwetherell.quick_response_code.result.ResultHandlerFactory;
import com.wm.http.BaseVo;
import com.wm.http.HttpCaller;
import com.wm.http.HttpResponseListener;
import com.wm.http.HttpStatus;
import com.wm.http.Logger;
import com.wm.http.RequestHeader;
import com.wm.model.SignInModel;
import com.wm.service.UpdateAppListService;
import com.wm.utility.Constant;
import com.wm.utility.MyApplication;
import com.wm.utility.Utility;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends DecoderActivity implements HttpResponseListener
{
	
	/**
	 * Tags the login request; onResponse acts on a successful reply only when it carries this
	 * code.
	 */
	private final int REQUEST_CODE = 5;
	private static final String TAG = CaptureActivity.class.getSimpleName();

	private TextView statusView = null;
	private View resultView = null;
	private boolean inScanMode = false; // Whether we are in scan mode or not
	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE, ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);
	/**
	 * Assigned in signIn and read again in onResponse, so handling a reply depends on signIn
	 * having run first.
	 */
	private SharedPreferences sharpref;
	/**
	 * Holds the request in flight and is cleared when any reply arrives.
	 */
	private HttpCaller httpCaller;
	private SignInModel signInModel;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.capture);
		Log.v(TAG, "onCreate()");

		resultView = findViewById(R.id.result_view);
		statusView = (TextView) findViewById(R.id.status_view);

		// The screen starts out of scan mode until showScanner turns it on.
		inScanMode = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.v(TAG, "onDestroy()");

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(TAG, "onResume()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v(TAG, "onPause()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen only while scanning. Otherwise it calls onResume, which here only
		// logs and runs the base resume, and the key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inScanMode)
			{
				finish();
			} else {
				onResume();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode)
	{
		drawResultPoints(barcode, rawResult);
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				this, rawResult);
		handleDecodeInternally(rawResult, resultHandler, barcode);
	}

	@Override
	protected void showScanner()
	{
		inScanMode = true;
		resultView.setVisibility(View.GONE);
		statusView.setText(R.string.msg_default_status);
		statusView.setVisibility(View.VISIBLE);
		viewfinderView.setVisibility(View.VISIBLE);
	}

	protected void showResults()
	{
		inScanMode = false;
		// The result view is hidden as well, so neither the scan views nor the result view show
		// while sign-in runs.
		statusView.setVisibility(View.GONE);
		viewfinderView.setVisibility(View.GONE);
		resultView.setVisibility(View.GONE);
	}

	private void handleDecodeInternally(Result rawResult,
			ResultHandler resultHandler,
			Bitmap barcode)
	{
		onPause();
		showResults();

		// The code's displayed text is used unchanged as the application id.
		String AppId = resultHandler.getDisplayContents().toString();
		Utility.Debug(AppId);

		signIn(AppId);
	
	}

	private void signIn(String AppId) {

		sharpref = getSharedPreferences("prefName", Context.MODE_PRIVATE);
		Utility.Debug(sharpref.getString("registration_id", ""));
		JSONObject json = new JSONObject();
		try {
			json.put("AppId", AppId);
			// PlatformId is added as the text 1, and AndroidVersion as this device's SDK level.
			json.put("PlatformId", 1 + "");
			json.put("DeviceToken", sharpref.getString("registration_id", ""));
			json.put("AndroidVersion", Build.VERSION.SDK_INT);
			json.put("DeviceId", sharpref.getString("device_id", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// REQUEST_CODE is echoed back in the response.
		httpCaller = new HttpCaller(
				this,
				HttpCaller.POST,
				Constant.ServicePath + "_Login",
				RequestHeader.getHeaders(this),
				json.toString(),
				this, REQUEST_CODE);
		httpCaller.setResponseType(SignInModel.class);
		httpCaller.execute(true);
	}

	@Override
	public void onResponse(BaseVo pBaseVo) throws Exception {

		httpCaller = null;
		if (pBaseVo!= null) {
			// A reply with a failing status shows its message whatever its request code, while a
			// successful reply with another request code is ignored.
			if (!pBaseVo.isStatusOK()) {
				Toast.makeText(CaptureActivity.this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (pBaseVo.getpRequestCode() == REQUEST_CODE) {
				signInModel = (SignInModel) pBaseVo;
				try {
					// The status is checked again on the parsed model; on a mismatch the server
					// message is shown and the screen stays open.
					if (signInModel != null && signInModel.getStatus() == HttpStatus.STATUS_OK) {
						MyApplication.signInModel = signInModel;
						signInModel.save(getApplicationContext());
						// add alarm

						String jsonString = sharpref.getString("app_data", "");
						String deviceId = sharpref.getString("device_id", "");

						// When app_data or device_id is missing, no alarm is set and AppList is
						// not opened, but the activity still finishes below.
						if (jsonString != null && !jsonString.equals("") &&
								!deviceId.equals("")) {
							Intent intent = new Intent(getApplicationContext(), UpdateAppListService.class);
							intent.putExtra("jsonString", jsonString);
							// The service component and request code 0 make this the same
							// PendingIntent that BootReceiver and the service use, so setting it
							// replaces any pending alarm for the service.
							PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
							AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							// RTC takes an absolute time: the report runs a minute from now.
							mgr.set(AlarmManager.RTC,
									System.currentTimeMillis() + 1000 * 60, pendingIntent);
							startActivity(new Intent(this, AppList.class));

							// Closes the Login screen held in that static field, if the field
							// holds one, so back does not return to it.
							if(Login.login != null)
								Login.login.finish();
						}
						finish();

					} else {

						Toast.makeText(CaptureActivity.this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {

					Logger.printStackTrace(e);
				}

			}

		}
	}


}
