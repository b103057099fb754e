/*
 * Shows one application passed in as an intent extra (logo, latest version, release date, numbered
 * change log) and an action icon that reflects whether its package is missing, older than the
 * latest version code, or current. Tapping the icon after its scale animation either opens the
 * installed package or, once storage and then accounts permission are granted, downloads the setup
 * file into the setup folder under a progress dialog and hands it to the package installer. When
 * the installer screen returns, the installed applications from the saved sign-in data are posted
 * to the server, and a successful reply refreshes the icon. The list button fetches the version
 * history and opens the change log screen with it. The static VersionCode and PackageName and
 * Utility.FilePath are set from the extra during setup and then read by the click handler and the
 * download task.
 */
package com.wm.superinstaller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wm.http.BaseVo;
import com.wm.http.HttpCaller;
import com.wm.http.HttpResponseListener;
import com.wm.http.HttpStatus;
import com.wm.http.Parser;
import com.wm.http.RequestHeader;
import com.wm.model.ApplicationDetailsModel;
import com.wm.model.ApplicationHistoryModel;
import com.wm.model.SignInModel;
import com.wm.model.UpdateListModel;
import com.wm.utility.Constant;
import com.wm.utility.PInfo;
import com.wm.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Install extends ActionBarActivity implements OnClickListener,
		HttpResponseListener {

	private AdView mAdView;
	private View view;
	private ImageView back, List, install_icon, AppLogo;
	private AlphaAnimation buttonClick;
	private ScaleAnimation scale;
	private LinearLayout VerticalLinear;
	private TextView LatestVersion, ReleaseDate, Appname;
	private ApplicationDetailsModel applicationDetailsModel;
	private ApplicationHistoryModel applicationHistoryModel;
	private SignInModel signInModel;
	private String applicationToken, applicationName;
	/**
	 * Written by GetInstallation on its background thread and read in its onPostExecute; state
	 * holds open or update only when isInstalled is true.
	 */
	private Boolean isInstalled = false;
	private int state;
	/**
	 * Latest version code from the extra; an installed version below it counts as needing an
	 * update. Being static, it is shared by every instance of this screen.
	 */
	private static int VersionCode = 0;
	private static String PackageName = "";
	ProgressBar progressBar1;
	private ProgressDialog pDialog;
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the download progress
	 * dialog only for this id.
	 */
	public static final int progress_bar_type = 0;
	DownloadFileFromURL downloadTask;
	/**
	 * Tags server replies so onResponse can route them: REQUEST_CODE_1 for history replies (both
	 * GetLogs and install use it), REQUEST_CODE_2 for the installed-list update.
	 */
	private final int REQUEST_CODE_1 = 6, REQUEST_CODE_2 = 7;
	private String packageName;
	private HttpCaller httpCaller;
	private int HistoryId = 0;
	/**
	 * Values of state: open when the installed version is current, update when it is older.
	 */
	private static final int open = 1, update = 2;
	private ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> Logs = new ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails>();
	private final int REQUEST_CODE_ASK_PERMISSIONS_1 = 10;
	private final int REQUEST_CODE_ASK_PERMISSIONS_2 = 11;
	/**
	 * Tags the installer launch; onActivityResult posts the installed list for this code whatever
	 * the result code is.
	 */
	private static final int REQUEST_CODE_ACTIVITY_RESULT = 31;
	/**
	 * Application list from the saved sign-in JSON; left null when that JSON does not parse.
	 */
	private ArrayList<ApplicationDetailsModel> Data;
	private SharedPreferences sharpref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);
		setContentView(R.layout.install);
		sharpref = this.getSharedPreferences("prefName", Context.MODE_PRIVATE);
		// The extra must be present, since its fields are read at once and again in Initialize and
		// checkInstallation.
		applicationDetailsModel = (ApplicationDetailsModel) getIntent()
				.getSerializableExtra("ApplicationDetails");
		applicationToken = applicationDetailsModel.getApplicationToken();
		applicationName = applicationDetailsModel.getTitle();
		VersionCode = applicationDetailsModel.getLastVersion().getVersionCode();
		String jsonString = sharpref.getString("app_data", "");
		// The screen is built from the extra alone, so it stands even when the saved sign-in
		// does not parse.
		Initialize();
		try {
			// The saved JSON is parsed into a SignInModel; any failure is only printed, leaving
			// signInModel and Data null.
			signInModel = (SignInModel) Parser.parseResponse(jsonString, SignInModel.class);
			Data = signInModel.getApplicationList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checked on every resume so the icon follows installs or removals made while away,
		// including the return from the installer.
		checkInstallation();

		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen; the list and install buttons act only when their animation ends,
		// so the press feedback plays first.
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.ListBtn:
			v.startAnimation(buttonClick);
			// getAnimation returns the shared buttonClick, so the listener set here replaces the
			// one from the previous tap and each tap runs GetLogs once.
			v.getAnimation().setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					GetLogs();
				}
			});
			break;

		case R.id.installIcon:
			install_icon.startAnimation(scale);
			// The listener is replaced on every tap, so one animation end triggers one decision.
			scale.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onAnimationEnd(Animation animation) {
					// Not installed or installed below VersionCode leads to a download; otherwise
					// the app is launched. With 5 installed and 7 latest it downloads; with 7
					// installed it opens.
					if (Utility.isAppInstalled(Install.this, PackageName)) {
						if (Utility.VersionCode(PackageName, Install.this) < VersionCode) {
							downloadAPK();
						} else {
							Intent i = getPackageManager()
									.getLaunchIntentForPackage(PackageName);
							// A package without a launcher screen has nothing to open.
							if (i != null)
								startActivity(i);
						}
					} else {
						downloadAPK();
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void downloadAPK() {
		// Storage permission is asked first, accounts second; the download starts only when both
		// are granted. When no rationale is due (first ask or after "don't ask again") a dialog
		// explains before asking.
		int hasStoragePermission = ContextCompat.checkSelfPermission(
				Install.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasAccountsPermission = ContextCompat.checkSelfPermission(Install.this,
				Manifest.permission.GET_ACCOUNTS);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(Install.this)
						.setMessage("You need to allow access to Storage")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										requestPermissions(
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												REQUEST_CODE_ASK_PERMISSIONS_1);

									}
								}).create().show();

			} else {
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_CODE_ASK_PERMISSIONS_1);
			}

		} else {
			// Reached only with storage granted; onRequestPermissionsResult calls back here after
			// each grant to walk the same chain.
			if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
					new AlertDialog.Builder(Install.this)
							.setMessage("You need to allow access to Contact.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {

											requestPermissions(
													new String[] { Manifest.permission.GET_ACCOUNTS },
													REQUEST_CODE_ASK_PERMISSIONS_2);

										}
									}).create().show();

				} else {
					requestPermissions(
							new String[] { Manifest.permission.GET_ACCOUNTS },
							REQUEST_CODE_ASK_PERMISSIONS_2);
				}

			} else {
				// A new task each time; the field is kept so the progress dialog's cancel can stop
				// it. The URL joins the setup base with the file name set in Initialize.
				downloadTask = new DownloadFileFromURL();
				downloadTask.execute(Constant.SetUp + Utility.FilePath);
			}
		}
	}

	@Override
	protected void onPause() {
		// The ad pauses before super.onPause, and the transition override gives the closing
		// animation pair.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Picks one of three icons by the same comparison as the click handler: missing, older than
	 * VersionCode, or current.
	 */
	private void checkInstallation() {
		if (Utility.isAppInstalled(this,
				applicationDetailsModel.getPackageName())) {
			if (Utility.VersionCode(applicationDetailsModel.getPackageName(),
					this) < VersionCode) {
				install_icon.setImageResource(R.drawable.install_icon_update);

			} else {
				install_icon.setImageResource(R.drawable.install_icon_open);
			}

		} else {
			install_icon.setImageResource(R.drawable.install_icon);
		}
	}

	/**
	 * Posts the history id, platform 1 and the AppId extra to CheckAllowInstall; the reply is
	 * parsed as ApplicationHistoryModel under REQUEST_CODE_1, so onResponse treats it like a
	 * history reply.
	 */
	private void install() {
		JSONObject Json = new JSONObject();
		try {
			Json.put("HistoryId", HistoryId);
			Json.put("PlatformId", "1");
			Json.put("AppId", getIntent().getExtras().getString("AppId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		httpCaller = new HttpCaller(Install.this, HttpCaller.POST, Constant.ServicePath
				+ "CheckAllowInstall", RequestHeader.getHeaders(Install.this),
				Json.toString(), Install.this, REQUEST_CODE_1);
		httpCaller.setResponseType(ApplicationHistoryModel.class);
		httpCaller.execute(true);
	}

	/**
	 * Builds the custom action bar and the detail views, then fills them from the extra.
	 */
	private void Initialize() {
		view = getLayoutInflater().inflate(R.layout.actionbar, null);
		buttonClick = new AlphaAnimation(1F, 0.8F);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

		getSupportActionBar().setCustomView(view,
				new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// The custom view's parent is cast to the support Toolbar; zero insets let the view span
		// the full bar width.
		Toolbar parent = (Toolbar) view.getParent();
		parent.setContentInsetsAbsolute(0,0);
		back = (ImageView) view.findViewById(R.id.backBtn);
		List = (ImageView) view.findViewById(R.id.ListBtn);
		back.setOnClickListener(Install.this);
		List.setOnClickListener(Install.this);
		// Returning false leaves the press unconsumed, so on release the normal click still runs
		// GetLogs after the toast.
		List.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(Install.this, "Change Log", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		});

		VerticalLinear = (LinearLayout) findViewById(R.id.VerticallyLinear);
		install_icon = (ImageView) findViewById(R.id.installIcon);
		install_icon.setOnClickListener(Install.this);
		AppLogo = (ImageView) findViewById(R.id.AppLogo);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);
		LatestVersion = (TextView) findViewById(R.id.LatestVersion);
		ReleaseDate = (TextView) findViewById(R.id.ReleaseDate);
		Appname = (TextView) findViewById(R.id.Appname);

		// Grows the icon from nothing to full size around its centre in 300 ms; the overshoot
		// briefly passes full size.
		scale = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(300);
		scale.setInterpolator(new OvershootInterpolator());

		Glide.with(Install.this)
				.load(Constant.ImagePath
						+ applicationDetailsModel.getLastVersion().getLogoName())
				.placeholder(R.drawable.loading).crossFade().into(AppLogo);
		LatestVersion.setText("Latest Version "
				+ applicationDetailsModel.getLastVersion().getVersion());
		// Parse then format with one pattern normalises the text to two-digit month and day; text
		// that does not parse is shown as received.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

		try {
			Date d = formatter.parse(applicationDetailsModel.getLastVersion()
					.getReleaseDate());
			ReleaseDate.setText("Release Date " + formatter.format(d));
		} catch (ParseException e) {
			ReleaseDate.setText("Release Date "
					+ applicationDetailsModel.getLastVersion().getReleaseDate());
			e.printStackTrace();
		}

		Appname.setText(applicationName);
		HistoryId = applicationDetailsModel.getLastVersion().getAppHistoryId();
		// One inflated row per change log entry, numbered from 1.
		for (int i = 0; i < applicationDetailsModel.getLastVersion()
				.getChangeLog().size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.numberingrow, null);
			TextView txt = (TextView) view.findViewById(R.id.numbering);
			TextView title = (TextView) view.findViewById(R.id.title);
			txt.setText("" + (i + 1));
			title.setText(applicationDetailsModel.getLastVersion()
					.getChangeLog().get(i));
			VerticalLinear.addView(view);
		}
		// The statics and Utility.FilePath are set here, before any tap, because onClick and the
		// download task read them.
		VersionCode = applicationDetailsModel.getLastVersion().getVersionCode();
		PackageName = applicationDetailsModel.getPackageName();
		Utility.FilePath = applicationDetailsModel.getLastVersion()
				.getSetupName();

		checkInstallation();

	}

	/**
	 * Posts the app token, platform 1 and the stored device token (empty if none) to the history
	 * service; onResponse opens ChangeLog with the reply under REQUEST_CODE_1.
	 */
	private void GetLogs() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ApplicationToken", applicationToken);
			jsonObject.put("PlatformId", 1);
			jsonObject.put("DeviceToken",
					sharpref.getString("registration_id", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Constant.ServicePath + "_ApplicationHistory";
		httpCaller = new HttpCaller(Install.this, HttpCaller.POST, url,
				RequestHeader.getHeaders(Install.this), jsonObject.toString(),
				Install.this, REQUEST_CODE_1);
		httpCaller.setResponseType(ApplicationHistoryModel.class);
		httpCaller.execute(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type builds a dialog: horizontal, 0 to 100, cancelable so the user can
		// stop the download.
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Installing. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the download thread; onCancelled then runs instead
					// of onPostExecute and removes the partial file.
					downloadTask.cancel(true);
					pDialog.setProgress(0);
					Toast.makeText(Install.this, "Installation Canceled.",
							Toast.LENGTH_LONG).show();
				}
			});
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Scans the installed app list on a background thread for PackageName: a matching version at
	 * or above VersionCode gives open, a lower one gives update. VersionCode 0 skips the scan.
	 */
	class GetInstallation extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Install.this);
			// The title feature must be requested before the dialog is shown.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.rotate));
			dialog.setMessage("Just a moment...");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (VersionCode != 0) {
				ArrayList<PInfo> apps = new Utility().getInstalledApps(false,
						Install.this);

				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).pname.equalsIgnoreCase(PackageName)) {
						if (VersionCode <= apps.get(i).versionCode) {
							isInstalled = true;
							state = open;
							break;
						} else if (VersionCode > apps.get(i).versionCode) {
							isInstalled = true;
							state = update;
							break;
						} else {
							isInstalled = false;
							break;

						}
					} else {
						continue;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			// Maps the scan result to the same three icons that checkInstallation uses.
			if (!isInstalled) {
				install_icon.setImageResource(R.drawable.install_icon);
			} else {
				if (state == open)
					install_icon.setImageResource(R.drawable.install_icon_open);
				else if (state == update)
					install_icon
							.setImageResource(R.drawable.install_icon_update);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			// One connection reads the Content-Length header; the bytes come from a second stream
			// opened on the same URL.
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// getting file length
				int lengthOfFile = connection.getContentLength();
				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				// mkdir creates only the last folder level, so the folder's parent must already
				// exist.
				File f = new File(Utility.SDCardRoot);
				if (!f.isDirectory())
					f.mkdir();
				// The file name comes from the server's setup name; the check rejects names that
				// resolve outside the setup folder, such as ones with "../".
				String filePath = f.getAbsolutePath() + Utility.FilePath;
				if (!isInsideSetupFolder(filePath)) {
					input.close();
					throw new IOException("Invalid setup file name");
				}
				OutputStream output = new FileOutputStream(filePath);
				byte data[] = new byte[1024];
				long total = 0;
				// Progress is the percentage of the announced length: 524288 bytes read of 2097152
				// gives 52428800 / 2097152 = 25.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// Only a download that read to its end hands its file on.
				return filePath;
			} catch (Exception e) {
				Log.e("Error: ", e.toString());
			}

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// Progress travels as text through publishProgress and is turned back into an int for
			// the dialog.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onCancelled() {
			// The path is rebuilt from the same statics as the download, so it names the partly
			// written file.
			File file = new File(Utility.SDCardRoot + Utility.FilePath);

			if (file.exists() && isInsideSetupFolder(file.getPath())) {
				file.delete();
			}
			super.onCancelled();
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			dismissDialog(progress_bar_type);
			// file_url is non-null only after a full read; the file must also exist and lie inside
			// the setup folder before it goes to the installer.
			String filePath = Utility.SDCardRoot + Utility.FilePath;
			File f = new File(filePath);
			if (file_url != null && f.exists() && isInsideSetupFolder(filePath)) {
				Uri packageURI = Uri.parse(PackageName);
				Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
				// The file URI with the package-archive type opens the system installer; the
				// result comes back to onActivityResult under REQUEST_CODE_ACTIVITY_RESULT.
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				startActivityForResult(intent, REQUEST_CODE_ACTIVITY_RESULT);
			} else {
				// Any failure path, including an error logged in doInBackground, ends in this
				// toast.
				Toast.makeText(Install.this, "File not downloaded.",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onResponse(BaseVo pBaseVo) throws Exception {
		// A null reply is ignored; a reply whose status is not OK shows the server message.
		if (pBaseVo != null) {
			if (!pBaseVo.isStatusOK()) {
				Toast.makeText(Install.this, pBaseVo.getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				if (pBaseVo.getpRequestCode() == REQUEST_CODE_1) {
					// The cast holds because REQUEST_CODE_1 requests set ApplicationHistoryModel
					// as their response type.
					applicationHistoryModel = (ApplicationHistoryModel) pBaseVo;
					if (applicationHistoryModel != null
							&& applicationHistoryModel.getStatus() == HttpStatus.STATUS_OK) {
						Logs = applicationHistoryModel.getData();
						Intent i = new Intent(Install.this, ChangeLog.class);
						// The history list travels as a Serializable extra along with the title,
						// package and details ChangeLog needs.
						i.putExtra("ApplicationLog", Logs);
						i.putExtra("Title", applicationName);
						i.putExtra("package", applicationDetailsModel.getPackageName());
						i.putExtra("ApplicationDetails", applicationDetailsModel);
						startActivity(i);
					} else {
						Toast.makeText(Install.this, pBaseVo.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
				if (pBaseVo.getpRequestCode() == REQUEST_CODE_2) {
					// REQUEST_CODE_2 replies were parsed as UpdateListModel; success only
					// refreshes the icon.
					UpdateListModel updateListModel = (UpdateListModel) pBaseVo;
					if (updateListModel != null
							&& updateListModel.getStatus() == HttpStatus.STATUS_OK) {
						checkInstallation();
					} else {
						Toast.makeText(Install.this, pBaseVo.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// A storage grant goes on to the accounts check; with both granted, downloadAPK re-checks
		// and starts the download. A denial is asked again only while a rationale is due.
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS_1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int hasAccountsPermission = ContextCompat.checkSelfPermission(this,
						Manifest.permission.GET_ACCOUNTS);
				if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
						new AlertDialog.Builder(this)
								.setMessage(
										"You need to allow access to Contact.")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												requestPermissions(
														new String[] { Manifest.permission.GET_ACCOUNTS },
														REQUEST_CODE_ASK_PERMISSIONS_2);

											}
										}).create().show();

					} else {
						requestPermissions(
								new String[] { Manifest.permission.GET_ACCOUNTS },
								REQUEST_CODE_ASK_PERMISSIONS_2);
					}

				} else {
					downloadAPK();
				}

			} else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Asked again only while the system still shows the request, not after "don't
				// ask again".
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_CODE_ASK_PERMISSIONS_1);
			}
			break;
		case REQUEST_CODE_ASK_PERMISSIONS_2:
			// An accounts grant sends control back through downloadAPK, which then finds both
			// permissions granted.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadAPK();

			} else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

				requestPermissions(
						new String[] { Manifest.permission.GET_ACCOUNTS },
						REQUEST_CODE_ASK_PERMISSIONS_2);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Both paths are made canonical, so "..", "." and links are resolved before comparing; an
	 * IOException counts as outside.
	 */
	private boolean isInsideSetupFolder(String path) {
		try {
			String base = new File(Utility.SDCardRoot).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/x/setup2/a.apk" from matching base
			// "/x/setup"; "/x/setup/../a.apk" becomes "/x/a.apk" and is rejected.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists every application from the sign-in data whose package is installed, with its token and
	 * latest history token, then posts the list under REQUEST_CODE_2 so onResponse refreshes the
	 * icon.
	 */
	private void updateBackEndWithInstalledApp() throws JSONException {
		JSONObject installedJsonObject = new JSONObject();
		JSONArray installedAppJsonArray = new JSONArray();
		Log.v("appSize", Integer.toString(Data.size()));
		for (ApplicationDetailsModel application : Data) {
			if (Utility.isAppInstalled(Install.this,
					application.getPackageName())) {
				JSONObject innerJsonArrayObject = new JSONObject();
				innerJsonArrayObject.put("ApplicationToken",
						application.getApplicationToken());
				innerJsonArrayObject.put("AppHistoryToken", application
						.getLastVersion().getAppHistoryToken());
				installedAppJsonArray.put(innerJsonArrayObject);
			}
		}
		// Without a stored device id, the Login screen opens instead, kept out of history, and
		// this screen closes; the built list is not sent.
		if (sharpref.getString("device_id", "").equals("")) {
			Intent i = new Intent(Install.this, Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			finish();
		} else {
			installedJsonObject.put("ApplicationList", installedAppJsonArray);
			installedJsonObject.put("DeviceToken",
					sharpref.getString("registration_id", ""));
			// The customer token comes from the parsed sign-in data, so signInModel must have
			// parsed in onCreate.
			installedJsonObject.put("CustomerToken", signInModel.getData()
					.getCustomerToken());
			installedJsonObject.put("PlatformId", 1);
			installedJsonObject.put("DeviceId",
					sharpref.getString("device_id", ""));

			httpCaller = new HttpCaller(Install.this, HttpCaller.POST, Constant.ServicePath
					+ "UpdateApplicationList",
					RequestHeader.getHeaders(Install.this),
					installedJsonObject.toString(), Install.this, REQUEST_CODE_2);
			httpCaller.setResponseType(UpdateListModel.class);
			httpCaller.execute(true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the installer returns, whether it installed or was cancelled; a JSON error is
		// only printed.
		if (requestCode == REQUEST_CODE_ACTIVITY_RESULT) {

			try {
				updateBackEndWithInstalledApp();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
