/*
 * Shows the version history of one app, passed in through the launching Intent, and lets the user
 * download and install a chosen version. The adapter calls downLoadVersion with a file name. That
 * name goes into the shared Utility.FilePath, and downloadAPK then works through storage and
 * accounts permission requests, resuming in onRequestPermissionsResult, before it runs
 * DownloadFileFromURL. The task saves the file under Utility.SDCardRoot while a progress dialog
 * shows, then opens the package installer for a result. When the installer returns,
 * onActivityResult posts the installed apps to the backend, using the stored sign-in data read in
 * onCreate, and onResponse shows any error message.
 */
package com.wm.superinstaller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.wm.adapter.ChangeLogAdapter;
import com.wm.http.BaseVo;
import com.wm.http.HttpCaller;
import com.wm.http.HttpResponseListener;
import com.wm.http.HttpStatus;
import com.wm.http.Parser;
import com.wm.http.RequestHeader;
import com.wm.model.ApplicationDetailsModel;
import com.wm.model.SignInModel;
import com.wm.model.UpdateListModel;
import com.wm.utility.Constant;
import com.wm.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLog extends ActionBarActivity implements View.OnClickListener, HttpResponseListener, ChangeLogAdapter.Downloadversion {
    private ImageView back, List, LogoName;
    private View view;
    private TextView Title, Appname, LatestVersion;
    private ExpandableListView lst_view;
    private ChangeLogAdapter adapter;
    private SharedPreferences sharpref;
    private String applicationToken;
    private SignInModel signInModel;
    private HttpCaller httpCaller;
    /**
     * Set in onCreate from the ApplicationDetails extra and read by the download task's
     * onPostExecute; being static, it holds whatever value was last set by any instance of this
     * activity.
     */
    private static String PackageName = "";
    /**
     * Apps from the stored sign-in data; updateBackEndWithInstalledApp walks this list to find
     * which are installed.
     */
    private ArrayList<ApplicationDetailsModel> Data;
    private String applicationName;
    private ApplicationDetailsModel applicationDetailsModel;
    /**
     * The running download; the progress dialog's cancel listener calls cancel on it, so it must
     * be assigned before that dialog can be cancelled.
     */
    DownloadFileFromURL downloadTask;
    /**
     * Tags the UpdateApplicationList request so onResponse can tell its reply apart; the two codes
     * below tag the storage and accounts permission requests.
     */
    private final int REQUEST_CODE_2 = 7;
    private final int REQUEST_CODE_ASK_PERMISSIONS_1 = 10;
    private final int REQUEST_CODE_ASK_PERMISSIONS_2 = 11;
    private ProgressDialog pDialog;
    /**
     * Managed dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    /**
     * Request code for the package installer, matched in onActivityResult to trigger the backend
     * report.
     */
    private static final int REQUEST_CODE_ACTIVITY_RESULT = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.changelog);
        // This preferences file also supplies app_data, device_id and registration_id, read later
        // in this class.
        sharpref = getSharedPreferences("prefName", Context.MODE_PRIVATE);
        view = getLayoutInflater().inflate(R.layout.actionbar, null);

        lst_view = (ExpandableListView) findViewById(R.id.lst_view);
        LogoName = (ImageView) findViewById(R.id.LogoName);
        Appname = (TextView) findViewById(R.id.Appname);
        LatestVersion = (TextView) findViewById(R.id.LatestVersion);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // After setCustomView the custom view is a child of the Toolbar; zeroing its insets lets
        // the bar fill the full width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        back = (ImageView) view.findViewById(R.id.backBtn);
        List = (ImageView) view.findViewById(R.id.ListBtn);
        Title = (TextView) view.findViewById(R.id.Title);
        back.setOnClickListener(this);
        List.setVisibility(View.GONE);
        Title.setText("Change Log");
        // The Intent must carry a non-empty ApplicationLog list; element 0 supplies the logo and
        // the latest version shown, so an empty list throws here.
        ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> tempData = (ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails>) getIntent().getExtras().get("ApplicationLog");
        Glide.with(this).load(Constant.ImagePath + tempData.get(0).getLogoName()).placeholder(R.drawable.loading).crossFade().into(LogoName);
        Appname.setText(getIntent().getStringExtra("Title"));
        LatestVersion.setText("Latest version:" + tempData.get(0).getVersion());
        applicationDetailsModel = (ApplicationDetailsModel) getIntent().getSerializableExtra("ApplicationDetails");


        // An empty or unparsable app_data string, or a missing ApplicationDetails extra, throws
        // inside this block; the exception is only printed, so signInModel and Data stay null and
        // PackageName keeps its earlier value.
        String jsonString = sharpref.getString("app_data", "");
        try {
            signInModel = (SignInModel) Parser.parseResponse(jsonString, SignInModel.class);
            Data = signInModel.getApplicationList();
            PackageName = applicationDetailsModel.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The activity passes itself as the Downloadversion callback, so a version chosen in the
        // list comes back through downLoadVersion.
        adapter = new ChangeLogAdapter(this, getApplicationContext(), tempData, getIntent().getStringExtra("package"));
        lst_view.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the reverse of the opening transition when leaving this screen.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Asks for storage permission first and accounts permission second, and starts the download
     * only when both are granted; each request returns through onRequestPermissionsResult, which
     * asks for the next one or calls this method again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void downloadAPK() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasAccountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // A false rationale flag (first request, or after "don't ask again") shows an
            // explanatory dialog whose OK button sends the request; otherwise the request is sent
            // at once.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setMessage("You need to allow access to Storage")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //*** Request permission
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_1);
                                    }
                                })
                        .create()
                        .show();
            } else {
                //**** Request permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_1);
            }

        } else if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                new AlertDialog.Builder(this).setMessage("You need to allow access to Contact.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //*** Request permission
                                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_2);
                                    }
                                })
                        .create()
                        .show();
            } else {
                //**** Request permission
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_2);
            }
        } else {
            downloadTask = new DownloadFileFromURL();
            // The remote URL is Constant.SetUp followed by the file name set in downLoadVersion;
            // the same name becomes the suffix of the local path.
            downloadTask.execute(Constant.SetUp + Utility.FilePath);
        }


    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a cancellable horizontal progress dialog from 0 to 100; later showDialog calls
        // with the same id reuse the dialog the activity keeps.
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Installing. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) interrupts the background work; AsyncTask then runs
                        // onCancelled, which deletes the partial file, instead of onPostExecute.
                        downloadTask.cancel(true);
                        pDialog.setProgress(0);
                        Toast.makeText(ChangeLog.this, "Installation Canceled.", Toast.LENGTH_LONG).show();
                    }
                });
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Takes the URL, publishes progress as percentage strings, and returns the local file path, or
     * null on any failure.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download starts, so the dialog is up before the
            // first progress update.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length comes from this connection, while the bytes are read from a second
                // stream opened by url.openStream.
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File f = new File(Utility.SDCardRoot);
                // Creates only the last directory of SDCardRoot if it does not exist yet.
                if (!f.isDirectory()) {
                    f.mkdir();
                }
                String filePath = f.getAbsolutePath() + Utility.FilePath;
                OutputStream output = new FileOutputStream(filePath);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The arithmetic is done in long before the cast: 51200 bytes read of 102400
                    // gives 5120000 / 102400 = 50 percent.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // Only a download that read to its end hands its file on.
                return filePath;
            } catch (Exception e) {
                // Any network or file error is logged and the method returns null, which makes
                // onPostExecute show the failure toast.
                Log.e("Error: ", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread, turning the published string back into the dialog's progress
            // value.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onCancelled() {
            // Rebuilds the path from SDCardRoot and FilePath, so FilePath must not change between
            // the start of the download and its cancellation.
            File file = new File(Utility.SDCardRoot + Utility.FilePath);
            if (file.exists()) {
                file.delete();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String file_url) {
            dismissDialog(progress_bar_type);
            String filePath = Utility.SDCardRoot + Utility.FilePath;
            File file = new File(filePath);
            // Installation needs both a non-null result from doInBackground and a file present at
            // the rebuilt path.
            if (file_url != null && file.exists()) {
                Uri packageURI = Uri.parse(PackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
                // The package-archive MIME type on a file Uri routes the Intent to the installer,
                // and starting it for a result makes onActivityResult run when the user returns.
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY_RESULT);
            } else {
                Toast.makeText(ChangeLog.this, "File not downloaded.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void downLoadVersion(String fileName) {
        Utility.FilePath = fileName;
        downloadAPK();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_1:
                // Once storage is granted, the accounts permission is checked the same way
                // downloadAPK checks it, and the download restarts only when that is granted too.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int hasAccountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                    if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED) {
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                            new AlertDialog.Builder(this).setMessage("You need to allow access to Contact.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //*** Request permission
                                                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_2);
                                                }
                                            })
                                    .create()
                                    .show();
                        } else {
                            //**** Request permission
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_2);
                        }
                    } else {
                        downloadAPK();
                    }
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Asked again only while the system still shows the request, not after
                    // "don't ask again".
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_1);
                }
                break;
            // A granted accounts permission re-enters downloadAPK, which finds both permissions in
            // place and starts the download.
            case REQUEST_CODE_ASK_PERMISSIONS_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAPK();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_2);
                }
                break;
        }
    }

    // after an install, report the installed apps to the backend.
    private void updateBackEndWithInstalledApp() throws org.json.JSONException {
        JSONObject installedJsonObject = new JSONObject();
        JSONArray installedAppJsonArray = new JSONArray();
        // Data is null when onCreate could not parse the sign-in data, so this call depends on
        // that parse having worked.
        Log.v("appSize", Integer.toString(Data.size()));
        for (ApplicationDetailsModel application : Data) { // collect the apps that are installed
            // Only packages present on the device are reported, each as its application token
            // paired with the history token of its last version.
            if (Utility.isAppInstalled(this, application.getPackageName())) {
                JSONObject innerJsonArrayObject = new JSONObject();
                innerJsonArrayObject.put("ApplicationToken", application.getApplicationToken());
                innerJsonArrayObject.put("AppHistoryToken", application.getLastVersion().getAppHistoryToken());
                installedAppJsonArray.put(innerJsonArrayObject);
            }
        }
        // With no stored device id, the user is sent to Login and this screen closes without
        // sending anything.
        if (sharpref.getString("device_id", "").equals("")) { // no device id stored, send the user to login
            Intent i = new Intent(this, Login.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            finish();
        } else {
            installedJsonObject.put("ApplicationList", installedAppJsonArray);
            installedJsonObject.put("DeviceToken", sharpref.getString("registration_id", ""));
            installedJsonObject.put("CustomerToken", signInModel.getData().getCustomerToken());
            installedJsonObject.put("PlatformId", 1);
            installedJsonObject.put("DeviceId", sharpref.getString("device_id", ""));
            // POSTs the JSON body with this activity as listener; REQUEST_CODE_2 comes back on the
            // response so onResponse can match it.
            httpCaller = new HttpCaller(this, HttpCaller.POST, Constant.ServicePath + "UpdateApplicationList", RequestHeader.getHeaders(this), installedJsonObject.toString(), this, REQUEST_CODE_2);
            httpCaller.setResponseType(UpdateListModel.class);
            httpCaller.execute(true);
        }
    }

    @Override
    public void onResponse(BaseVo pBaseVo) throws Exception {
        // A null response is ignored, and a failed status shows its message; a successful reply is
        // handled only for the UpdateApplicationList request.
        if (pBaseVo != null) {
            if (!pBaseVo.isStatusOK()) {
                Toast.makeText(this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
            } else if (pBaseVo.getpRequestCode() == REQUEST_CODE_2) {
                UpdateListModel updateListModel = (UpdateListModel) pBaseVo;
                if (updateListModel != null) {
                    // Any status other than HttpStatus.STATUS_OK shows the server message; an OK
                    // status needs no further action.
                    switch (updateListModel.getStatus()) {
                        case HttpStatus.STATUS_OK:
                            break;
                        default:
                            Toast.makeText(this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(this, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the report runs after every return from the installer,
        // including when the user backs out of it.
        if (requestCode == REQUEST_CODE_ACTIVITY_RESULT) {
            try {
                updateBackEndWithInstalledApp();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
