/*
 * Login screen that takes an app id, optionally remembers it, gathers the device id and push
 * registration id, and posts them all to the login service. Taps arrive in onClick. Sign-in and QR
 * scan each need runtime permissions first, and onRequestPermissionsResult resumes the same flow
 * once they are granted. Both flows share one scale animation whose listener is replaced on each
 * use, and whose end callback performs the real action. A successful reply stores the model,
 * schedules UpdateAppListService a minute later when saved app data and a device id exist, and
 * closes the screen.
 */
package com.wm.superinstaller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wm.http.BaseVo;
import com.wm.http.HttpCaller;
import com.wm.http.HttpResponseListener;
import com.wm.http.HttpStatus;
import com.wm.http.Logger;
import com.wm.http.RequestHeader;
import com.wm.model.SignInModel;
import com.wm.service.UpdateAppListService;
import com.wm.utility.Constant;
import com.wm.utility.GCMRegister;
import com.wm.utility.MyApplication;
import com.wm.utility.Utility;
import com.wm.widget.TypefaceSpan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives every tap on its views and every HTTP reply, so the view id and the
 * request code decide what each callback does.
 */
public class Login extends ActionBarActivity implements OnClickListener,HttpResponseListener{
	private ImageView toggleButton,back,List;
	private ImageButton clearButton;
	/**
	 * Shared by the toggle and both sign-in buttons; each use replaces its listener, so only the
	 * listener from the latest tap runs.
	 */
	private ScaleAnimation scale;
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static Login login;
	private Button SignIn,QRCode;
	private EditText edt_AppId;
	/**
	 * Mirrors the "RememberMe" preference and is flipped in the toggle animation's start callback.
	 */
	private boolean rememberMe = false;
	private SharedPreferences sharpref;
	/**
	 * Non-null only while a login request is pending: onResponse clears it and onBackPressed
	 * cancels it.
	 */
	private HttpCaller httpCaller ;
	private SignInModel signInModel ;
	private TextView txt_facebook,txt_twitter;
	private Dialog dialog;
	private WebView webview;
	private String url = "";
	private View view;
	/**
	 * Tag given to HttpCaller and compared in onResponse to recognise the login reply.
	 */
	private final int REQUEST_CODE = 1;
	/**
	 * Permission request codes: 10 is camera and 11 phone state in the QR flow, 2 is phone state
	 * for plain sign-in.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_1 = 10;
	private final int REQUEST_CODE_ASK_PERMISSIONS_2 = 11;
	private final int REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE = 2;
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Custom view for the support ActionBar
		view = getLayoutInflater().inflate( R.layout.actionbar, null);
	    getSupportActionBar().setDisplayShowCustomEnabled(true);
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setCustomView(view,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	    
	    // The custom view's parent is the support Toolbar; zero insets remove its start and end
	    // padding.
	    Toolbar parent =(Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0,0);
		login = this;
		back = (ImageView)view.findViewById(R.id.backBtn);
		List = (ImageView)view.findViewById(R.id.ListBtn);
		back.setVisibility(View.INVISIBLE);
		List.setVisibility(View.GONE);
		edt_AppId = (EditText)findViewById(R.id.Edt_AppId);
		clearButton = (ImageButton) findViewById(R.id.clearButton);
		// Private preferences file read and written throughout this screen and by the splash
		// screen.
		sharpref=getSharedPreferences("prefName",Context.MODE_PRIVATE);
		SignIn = (Button)findViewById(R.id.signin);
		toggleButton = (ImageView)findViewById(R.id.toggleButton);
		toggleButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		SignIn.setOnClickListener(this);
		txt_facebook = (TextView)findViewById(R.id.Facebook);
		txt_twitter = (TextView)findViewById(R.id.twitter);
		QRCode = (Button)findViewById(R.id.QRCOde);
		QRCode.setOnClickListener(this);
		webview = (WebView)findViewById(R.id.webview);
		// With Remember Me on, the saved id is restored into the field; if none is stored, the
		// placeholder default is used.
		rememberMe = sharpref.getBoolean("RememberMe", false);
		if(rememberMe){
			toggleButton.setImageResource(R.drawable.on);
			edt_AppId.setText(sharpref.getString("APP_Id", "YOUR_APP_ID"));
		}else{
			toggleButton.setImageResource(R.drawable.off);
		}
		
		
		/*COLORED SOCIAL LINK TEXT*/
		SpannableStringBuilder builder_Facebook = new SpannableStringBuilder();
		SpannableStringBuilder builder_twitter = new SpannableStringBuilder();
		// Each label is a gray lead-in span followed by a bold, colored service name, joined in
		// one builder so a single TextView shows both styles.
		String gray = "Like us on ";
		SpannableString graySpannable = new SpannableString(gray);
		graySpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#5d5d5d")), 0, gray.length(), 0);
		builder_Facebook.append(graySpannable);
		
		String graytwitter = "Follow us on ";
		SpannableString grayTwitterSpannable = new SpannableString(graytwitter);
		grayTwitterSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#5d5d5d")), 0, graytwitter.length(), 0);
		builder_twitter.append(grayTwitterSpannable);
		
        String blue = "Facebook";
        SpannableString blueSpannable = new SpannableString(blue);
        blueSpannable.setSpan(new TypefaceSpan(this, "Azoft Sans-Bold_0.otf"), 0, blue.length(), 0);
        blueSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#49619B")), 0, blue.length(), 0);
        builder_Facebook.append(blueSpannable);
        
        String LightBlue = "Twitter";
        SpannableString LightBlueSpannable = new SpannableString(LightBlue);
        LightBlueSpannable.setSpan(new TypefaceSpan(this, "Azoft Sans-Bold_0.otf"), 0, LightBlue.length(), 0);
        LightBlueSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#6CADDF")), 0, LightBlue.length(), 0);
        builder_twitter.append(LightBlueSpannable);
        
        txt_facebook.setText(builder_Facebook, TextView.BufferType.SPANNABLE);
        txt_twitter.setText(builder_twitter, TextView.BufferType.SPANNABLE);
		// The watcher keeps the clear button shown only while the field has text; it starts shown
		// only for a restored id.
		edt_AppId.addTextChangedListener(watch);
		clearButton.setVisibility(edt_AppId.length() > 0 ? View.VISIBLE : View.GONE);
		// Grows from zero to full size about the view's centre in 300 ms, overshooting slightly
		// before it settles.
		scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		scale.setDuration(300);
		scale.setInterpolator(new OvershootInterpolator());
		txt_facebook.setOnClickListener(this);
		txt_twitter.setOnClickListener(this);
		
		/*WEBVIEW EVENT CODE*/
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url)
			{				
				super.onPageFinished(view, url);
				dialog.dismiss();
				
			}
		});
		
		/*GET GCM REGISTRATION ID*/
		new GCMRegister().GetRegId(this);		
	}
	TextWatcher watch = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { 
			if(s.length() > 0)clearButton.setVisibility(View.VISIBLE);
			else clearButton.setVisibility(View.GONE);
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};		
		
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onClick(View v) {
		// Dispatches on the tapped view's id; each case either acts at once or starts an animation
		// whose callback acts.
		switch(v.getId()){
		case R.id.toggleButton:
		toggleButton.startAnimation(scale);
		// The toggle takes effect when its animation starts. Turning it off blanks the saved id,
		// turning it on saves the current text, and the flag is persisted either way.
		scale.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				if(rememberMe){
					toggleButton.setImageResource(R.drawable.off);
					rememberMe = false;
					sharpref.edit().putString("APP_Id", "").commit();
				}else{
					toggleButton.setImageResource(R.drawable.on);
					rememberMe = true;
					sharpref.edit().putString("APP_Id", edt_AppId.getText().toString()).commit();
				}
				sharpref.edit().putBoolean("RememberMe", rememberMe).commit();
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});
		break;
		// Emptying the field also hides the clear button through the watcher.
		case R.id.clearButton: edt_AppId.setText("");
		break;
		case R.id.signin:
			// Sign-in needs READ_PHONE_STATE to read the device id. When it is missing and the
			// system would show no rationale, a dialog explains before the request; otherwise the
			// request is made at once. In both cases the click ends here and
			// onRequestPermissionsResult resumes.
			int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);
			if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
	        {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				{
					new AlertDialog.Builder(this).setMessage("You need to allow access to Phone state.").setPositiveButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
	                    }
	                }).create().show();
	                return;
	            }
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
	            return;
	        }
			else
			{
				// The device id is stored before signIn because the request body reads it back
				// from preferences.
				TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				sharpref.edit().putString("device_id", telephonyManager.getDeviceId()).commit();
				signIn();
			}
		break;
		case R.id.QRCOde:
			// Camera is checked before phone state. Each missing permission is requested under its
			// own code, and a granted camera result goes on to check phone state.
			int hasCameraPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
			int hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED)
	        {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
				{
					new AlertDialog.Builder(this).setMessage("You need to allow access to Camera.").setPositiveButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        requestPermissions(new String[]{Manifest.permission.CAMERA},REQUEST_CODE_ASK_PERMISSIONS_1);
	                    }
	                }).create().show();
	                return;
	            }
				requestPermissions(new String[]{Manifest.permission.CAMERA},REQUEST_CODE_ASK_PERMISSIONS_1);
	            return;
	        }
			if(hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED){
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				{
					new AlertDialog.Builder(this).setMessage("You need to allow access to Phone state.").setPositiveButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_2);
	                    }
	                }).create().show();
	                return;
	            }
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_2);
	            return;
			}
			else{
			// Same as sign-in: the device id is stored first, then the QR flow starts.
			TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			sharpref.edit().putString("device_id", telephonyManager.getDeviceId()).commit();
			QRSignIn();
			}
		break;
		case R.id.Facebook:
			// The dialog is built on first use and reused by both social links.
			if(dialog == null){
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			url = "https://www.facebook.com/exampleapps";
			// The page starts loading right away while the dialog is shown; the WebView stays
			// hidden until the bubble animation ends.
			dialog.show();
			webview.loadUrl(url);
			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.textbubble);
			txt_facebook.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {	}
				@Override public void onAnimationRepeat(Animation animation) {}
				// The dialog shows from the tap, before the page can finish; the WebView appears
				// only after the text bubble animation ends, while the page may already be loading.
				@Override public void onAnimationEnd(Animation animation) {
					webview.setVisibility(View.VISIBLE);
					webview.startAnimation(AnimationUtils.loadAnimation(Login.this, R.anim.slide_in_up));
				}
			});
		break;
		case R.id.twitter:
			if(dialog == null){
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			// Same sequence as the Facebook case, with a different page and label.
			url = "https://twitter.com/ExampleApps";
			dialog.show();
			webview.loadUrl(url);
			final Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.textbubble);
			txt_twitter.startAnimation(animation1);
			animation1.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
				webview.setVisibility(View.VISIBLE);
				webview.startAnimation(AnimationUtils.loadAnimation(Login.this, R.anim.slide_in_up));
				}
			});
		break;	
		}
	}
	/**
	 * Hides the keyboard, then opens the scanner activity only when the shared scale animation
	 * ends.
	 */
	@SuppressWarnings("deprecation")
	private void QRSignIn() {
		((InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edt_AppId.getWindowToken(), 0);
		QRCode.startAnimation(scale);
		scale.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(Login.this,CaptureActivity.class));
			}
		});
	}

	/**
	 * Saves the typed id whatever the Remember Me state, then posts the login JSON after the
	 * button animation. REQUEST_CODE tags the response for onResponse.
	 */
	private void signIn() {
		((InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edt_AppId.getWindowToken(), 0);
		SignIn.startAnimation(scale);
		scale.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Utility.Debug(sharpref.getString("registration_id", ""));
				sharpref.edit().putString("APP_Id", edt_AppId.getText().toString()).commit();
				// Body fields: the typed id, platform "1", the push token and device id from
				// preferences (empty when absent), and the SDK level as a number. A JSONException
				// is only printed, so a failed put still sends the partial object.
				JSONObject json = new JSONObject();
				try {
					json.put("AppId", edt_AppId.getText().toString());						
					json.put("PlatformId", "1");
					json.put("DeviceToken",sharpref.getString("registration_id", ""));
					json.put("AndroidVersion", android.os.Build.VERSION.SDK_INT);
					json.put("DeviceId",sharpref.getString("device_id", ""));					
				} catch (JSONException e) {e.printStackTrace();}
				// Endpoint is the service path plus "_Login"; the reply is parsed as SignInModel
				// and delivered to onResponse on this activity.
				httpCaller = new HttpCaller(Login.this, HttpCaller.POST, Constant.ServicePath+"_Login", RequestHeader.getHeaders(Login.this), json.toString(), Login.this, REQUEST_CODE);
				httpCaller.setResponseType(SignInModel.class);
				httpCaller.execute(true);
			}
		});
	}
	@Override
	public void onBackPressed() {
	// Back first slides a visible WebView out and hides it when the animation ends. Only when no
	// WebView is shown does it cancel any pending request and close the screen.
	if(webview.getVisibility()==View.VISIBLE){
		webview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out));
		// getAnimation returns the slide-out just started, so the listener attaches to that
		// animation.
		webview.getAnimation().setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {webview.setVisibility(View.GONE);
			}
		});
	}else{
		if(httpCaller != null){
			httpCaller.cancel(true);
		}
		finish();
	}
	}
	@Override
	public void onResponse(BaseVo pBaseVo) throws Exception {
		// Cleared first, so a later back press has no request to cancel.
		httpCaller = null;
		if(pBaseVo != null){
			// A failed status shows the server's message; only replies tagged REQUEST_CODE are
			// handled further.
			if(pBaseVo.isStatusOK() == false){
				Toast.makeText(Login.this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
			}else{
				if(pBaseVo.getpRequestCode()  == REQUEST_CODE){
					signInModel = (SignInModel)pBaseVo;
					try{
						// On success the model is published app-wide and saved, then "app_data" is
						// read back from preferences.
						if(signInModel != null && signInModel.getStatus() == HttpStatus.STATUS_OK){
							MyApplication.signInModel = signInModel;
							signInModel.save(getApplicationContext());										
							final String jsonString = sharpref.getString("app_data", "");
							// Only with non-empty app data and a stored device id does it schedule
							// the service and open the app list; the screen finishes after every
							// successful login.
							if (jsonString != null && !jsonString.equals("") && !sharpref.getString("device_id", "").equals(""))
							{
								Intent myIntent = new Intent(getApplicationContext(), UpdateAppListService.class);
								myIntent.putExtra("jsonString", jsonString);
								PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, myIntent, 0);
								AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
								// RTC takes an absolute time: the report runs a minute from now.
								alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pendingIntent);
								startActivity(new Intent(this,AppList.class));
							}
								finish();							
						}else Toast.makeText(Login.this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
					} catch(Exception e){
						// Any exception here is only logged; if it comes before finish, the screen
						// stays open.
						Logger.printStackTrace(e);
					}
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Requests 1 and 2 belong to the QR flow and PHONE_STATE to sign-in. A denial asks again at
    // once while the system still shows the request; after "don't ask again" it stops.
    switch (requestCode)
    {
	    case REQUEST_CODE_ASK_PERMISSIONS_2:
	    // An empty result array, which the platform delivers when a request is interrupted, counts
	    // as a denial.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    {
            TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            sharpref.edit().putString("device_id", telephonyManager.getDeviceId()).commit();
            QRSignIn();
	    }
	    else
	    {
	    	if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
	    		requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_2);
	            return;
	    }
	    break;
	    case REQUEST_CODE_ASK_PERMISSIONS_1:
	    // Camera granted: phone state is still checked, with the same dialog-or-request choice as
	    // onClick, before the QR flow continues.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    {
	    	int hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE);
			if(hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
			{
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				{
					new AlertDialog.Builder(this).setMessage("You need to allow access to Phone state.").setPositiveButton("OK",new DialogInterface.OnClickListener()
					{
						@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_2);
	                    }
	                }).create().show();
	                return;
	            }
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_2);
	            return;
			}
	        TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            sharpref.edit().putString("device_id", telephonyManager.getDeviceId()).commit();
            QRSignIn();
	    }
	    else
	    {
	    	if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
	    		requestPermissions(new String[]{android.Manifest.permission.CAMERA},REQUEST_CODE_ASK_PERMISSIONS_1);
	            return;
	    }
	    break;
	    case REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE:
		    // A grant repeats the onClick path: store the device id, then call signIn. A denial
		    // without rationale leaves the flow stopped until the next tap.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    {
	            TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	            sharpref.edit().putString("device_id", telephonyManager.getDeviceId()).commit();
	            signIn();	    		
		    }
		    else
	    	{
		    	if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
		    		requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
	            return;
	    	}
	    break;

    }
    }
	}
