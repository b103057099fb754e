/*
 * Splash screen that waits two seconds, then routes on the stored "app_data" JSON. Without a
 * parsable model it opens Login; otherwise it publishes the model app-wide and opens AppList,
 * passing on any "msg" extra. It finishes after either route, and back or destroy cancels a route
 * that is still pending.
 */
package com.wm.superinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wm.model.SignInModel;
import com.wm.utility.MyApplication;

public class SplashScreen extends ActionBarActivity {

	private Handler handler = new Handler();
	private SharedPreferences sharpref;
	/**
	 * Null or malformed JSON leaves the model null: Gson returns null for null input, and syntax
	 * errors are caught here.
	 */
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	    	sharpref=getSharedPreferences("prefName",Context.MODE_PRIVATE);
	    	String jsonString = sharpref.getString("app_data", null);
	    	SignInModel signInModel = null;
	    	try {
	    		signInModel = new Gson().fromJson(jsonString, SignInModel.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
	    	if(signInModel == null){
	    		startActivity(new Intent(SplashScreen.this,Login.class));
	    	}else {
	    		MyApplication.signInModel = signInModel;
	    	Intent i = new Intent(SplashScreen.this,AppList.class);
	    	i.putExtra("msg", getIntent().getStringExtra("msg"));
	    	startActivity(i);
	    	}
	    	finish();
	    }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		getSupportActionBar().hide();
		handler.postDelayed(runnable, 2000);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removing the callback after back closes the splash keeps either route from firing later.
		handler.removeCallbacks(runnable);
	}

	@Override
	protected void onDestroy() {
		// A splash recreated within the delay posts its own runnable, so this one's is dropped.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
