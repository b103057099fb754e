/*
 * Shows the signed-in customer's applications through ApplistAdapter, under a custom action bar
 * whose back and list buttons are hidden. Tapping a row opens Install with that row's
 * ApplicationDetailsModel. The adapter's permission answers, the installer result and the back
 * press all pass through this activity to the adapter. The rows are redrawn on every resume.
 */
package com.wm.superinstaller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.wm.adapter.ApplistAdapter;
import com.wm.model.ApplicationDetailsModel;
import com.wm.utility.MyApplication;

/**
 * Lists the signed-in customer's apps with their install, update or open status. A row opens its
 * details; the adapter's permission requests and installer result come back here.
 */
public class AppList extends ActionBarActivity {
	private ApplistAdapter adapter;
	private final int REQUEST_CODE_ASK_PERMISSIONS_1 = 10;
	private final int REQUEST_CODE_ASK_PERMISSIONS_2 = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		View view = getLayoutInflater().inflate(R.layout.actionbar, null);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// The custom view's parent is the support Toolbar, and zeroing its content insets lets the
		// custom view use the full bar width.
		Toolbar parent = (Toolbar) view.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		view.findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.ListBtn).setVisibility(View.GONE);

		// MyApplication.signInModel must already be set when this screen is created, because the
		// adapter is built once from its application list.
		adapter = new ApplistAdapter(this, MyApplication.signInModel.getApplicationList());
		ListView list = (ListView) findViewById(R.id.lst_app);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(AppList.this, Install.class);
				i.putExtra("ApplicationDetails", (ApplicationDetailsModel) adapter.getItem(position));
				startActivity(i);
			}
		});
		// An optional "msg" extra from the starting intent is shown once as a long toast.
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Both request codes are handled the same way: only the first grant result counts, and an
		// empty result array counts as refused.
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_1 || requestCode == REQUEST_CODE_ASK_PERMISSIONS_2) {
			adapter.updatePermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code the adapter uses for the installer leads to the backend update;
		// the result code is not checked.
		if (requestCode == ApplistAdapter.REQUEST_CODE_ACTIVITY_RESULT) {
			adapter.updateBackEndWithInstalledApp();
		}
	}

	@Override
	public void onBackPressed() {
		adapter.Onback();
		super.onBackPressed();
	}
}
