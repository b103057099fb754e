/*
 * Lists installable apps in rows, shows each one's install state, and downloads and hands a setup
 * file to the system installer when its button is tapped. A tap records the row's views, position
 * and setup name in shared fields, checks two runtime permissions, and starts a
 * DownloadFileFromURL task that captures those fields when it is built. The task saves the file
 * under Utility.SDCardRoot, checks that the path stays inside that folder, and on success starts
 * the installer for a result. A separate call posts the installed apps to the backend, and a
 * successful reply redraws the rows.
 */
package com.wm.adapter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.wm.http.BaseVo;
import com.wm.http.HttpCaller;
import com.wm.http.HttpResponseListener;
import com.wm.http.RequestHeader;
import com.wm.model.ApplicationDetailsModel;
import com.wm.superinstaller.R;
import com.wm.utility.Constant;
import com.wm.utility.MyApplication;
import com.wm.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplistAdapter extends BaseAdapter implements HttpResponseListener {
    private Activity activity;
    /**
     * Backing list for every row; positions given to getView and kept by the download task index
     * into it.
     */
    private ArrayList<ApplicationDetailsModel> Data;
    private SharedPreferences sharpref;
    private AlphaAnimation buttonClick;
    private JSONArray installedAppJsonArray;
    private HttpCaller httpCaller;
    private JSONObject installedJsonObject, innerJsonArrayObject;
    /**
     * Request code used when starting the package installer, so the host activity can tell that
     * result apart.
     */
    public static final int REQUEST_CODE_ACTIVITY_RESULT = 41;
    /**
     * These fields hold the state of the most recent tap and are read when a DownloadFileFromURL
     * is built, so they must be set before each new task.
     */
    private ProgressBar rowProgressBar;
    private TextView InstallIcon;
    private static final int progress_bar_type = 0;
    private DownloadFileFromURL downloadTask;
    private int PositionClick;
    public static final int REQUEST_CODE_1 = 31;
    /**
     * An Adapter is the layer in between the UI and the Data
     */
    public ApplistAdapter(Activity activity,ArrayList<ApplicationDetailsModel> Data) {
        this.Data = Data;
        this.activity= activity;
        // Holds the device registration id that updateBackEndWithInstalledApp sends as
        // DeviceToken; an empty string is sent when it is missing.
        sharpref = activity.getSharedPreferences("prefName", Context.MODE_PRIVATE);
        // Fades a tapped button from full to 20% opacity; the tap's action runs only when this
        // animation ends.
        buttonClick = new AlphaAnimation(1F, 0.2F);
    }

    /**
     * Returns the count of list item
     *
     * @return list size
     */
    @Override
    public int getCount() {
        return Data.size();
    }

    /**
     * Returns the item object
     *
     * @param position index of item
     * @return object of item
     */
    @Override
    public Object getItem(final int position) {
        return Data.get(position);
    }

    /**
     * Returns the item id
     *
     * @param position index of item
     * @return id of item
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the list view row
     *
     * @param position index of item choosed
     * @param convertView of view
     * @param parent of the group we attach
     * @return view of list row
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled rows keep their holder as the view tag, so each call rebinds every field and
        // the click listener to the current position.
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflate a new view from layout xml
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.applistrow, parent,false);
            holder.AppName = (TextView) convertView.findViewById(R.id.AppName);
            holder.LatestVersion = (TextView) convertView.findViewById(R.id.LatestVersion);
            holder.Version = (TextView) convertView.findViewById(R.id.Version);
            holder.Date = (TextView) convertView.findViewById(R.id.Date);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.StatusImage = (ImageView) convertView.findViewById(R.id.Status_Image);
            holder.progressBar1=(ProgressBar) convertView.findViewById(R.id.progressbar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.AppName.setText(Data.get(position).getTitle());
        holder.Version.setText(Data.get(position).getLastVersion().getVersion());
        holder.Date.setText(Data.get(position).getLastVersion().getReleaseDate());
        Glide.with(activity).load(Constant.ImagePath + Data.get(position).getLastVersion().getLogoName()).placeholder(R.drawable.loading).crossFade().into(holder.logo);
        // Status is chosen here: installed with a higher server version code gives "Update" with a
        // red dot, installed and not older gives "Open" with a green dot, and not installed gives
        // "Install" with a red dot. For example, a server code of 12 against an installed code of
        // 10 shows "Update".
        if (Utility.isAppInstalled(activity, Data.get(position).getPackageName())) {
            if (Data.get(position).getLastVersion().getVersionCode() > Utility.VersionCode(Data.get(position).getPackageName(), activity)) {
                holder.StatusImage.setImageResource(R.drawable.reddot);
                holder.LatestVersion.setText("Update");
            } else {
                holder.StatusImage.setImageResource(R.drawable.greendot);
                holder.LatestVersion.setText("Open");
            }
        } else {
            holder.StatusImage.setImageResource(R.drawable.reddot);
            holder.LatestVersion.setText("Install");

        }

        // A new listener is set on every bind so a recycled row never acts for the position it
        // showed before.
        holder.LatestVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                v.startAnimation(buttonClick);
                v.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onAnimationEnd(Animation animation) {
                        // Stores the chosen setup name and the row's views and position in the
                        // shared fields that the next download task captures when it is built.
                        Utility.FilePath = Data.get(position).getLastVersion().getSetupName();
                        rowProgressBar = holder.progressBar1;
                        InstallIcon = holder.LatestVersion;
                        PositionClick = position;
                    // Install state is checked again when the tap is handled rather than taken
                    // from the label, since the app may have been installed or removed after the
                    // row was drawn.
                    if (Utility.isAppInstalled(activity, Data.get(position).getPackageName())) {
                            if (Data.get(position).getLastVersion().getVersionCode() > Utility.VersionCode(Data.get(position).getPackageName(), activity)) {
                                downloadAPK();
                            } else {
                                Intent i = activity.getPackageManager()
                                        .getLaunchIntentForPackage(Data.get(position).getPackageName());
                                // A package without a launcher screen has nothing to open.
                                if (i != null) activity.startActivity(i);
                            }
                        } else {
                            downloadAPK();
                        }
                    }

                });

            }
        });
        return convertView;
    }

    /*
     Checks the storage and account permissions, then starts downloading the setup file
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void downloadAPK() {
        // Downloads only when both storage and account permissions are granted; otherwise it asks
        // for the first missing one (request code 10 or 11) and returns without downloading,
        // leaving updatePermission to start the task later.
        int permissionStorage = ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionGetAccount = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.GET_ACCOUNTS);

        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {

            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity).setMessage("You need to allow access to Storage")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                            }
                        }).create().show();
                return;
            }
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
        } else

        {
            if (permissionGetAccount != PackageManager.PERMISSION_GRANTED) {
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    new AlertDialog.Builder(activity).setMessage("You need to allow access to Contact.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 11);

                                }
                            }).create().show();
                    return;
                }
                activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 11);
            } else {
                // A new task is built for each download because an AsyncTask runs only once; it
                // reads the shared fields at this moment.
                downloadTask = new DownloadFileFromURL();
                downloadTask.execute(Constant.SetUp + Utility.FilePath);
            }
        }
    }

    static class ViewHolder {
        TextView AppName;
        TextView LatestVersion;
        TextView Version;
        TextView Date;
        ImageView logo;
        ImageView StatusImage;
        ProgressBar progressBar1;

    }

    private void AllowInstall(int position, ProgressBar progress, TextView text) {
        PositionClick = position;
        rowProgressBar = progress;
        InstallIcon = text;
        JSONObject Json = new JSONObject();

        try {
            Json.put("HistoryId", Data.get(position).getLastVersion().getAppHistoryId());
            Json.put("PlatformId", "1");
            Json.put("AppId", Data.get(position).getLastVersion().getApplicationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects the tokens of every listed app that is installed and posts them to
     * UpdateApplicationList under REQUEST_CODE_1. With no installed apps the request still goes
     * out with an empty ApplicationList.
     */
    public void updateBackEndWithInstalledApp() {

        installedJsonObject = new JSONObject();
        installedAppJsonArray = new JSONArray();
        for (ApplicationDetailsModel application : Data) {
            // Each installed app becomes one object with its ApplicationToken and latest
            // AppHistoryToken; a JSON error skips only that app.
            if (Utility.isAppInstalled(activity, application.getPackageName())) {
                innerJsonArrayObject = new JSONObject();
                try {
                    innerJsonArrayObject.put("ApplicationToken", application.getApplicationToken());
                    innerJsonArrayObject.put("AppHistoryToken", application.getLastVersion().getAppHistoryToken());
                    installedAppJsonArray.put(innerJsonArrayObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            installedJsonObject.put("ApplicationList", installedAppJsonArray);
            installedJsonObject.put("DeviceToken", sharpref.getString("registration_id", ""));
            // Requires a signed-in model; its customer token identifies the owner of the list.
            installedJsonObject.put("CustomerToken", MyApplication.signInModel.getData().getCustomerToken());
            installedJsonObject.put("PlatformId", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This adapter is the listener, so the reply arrives in onResponse with the request code
        // given here.
        httpCaller = new HttpCaller(activity, HttpCaller.POST, Constant.ServicePath + "UpdateApplicationList", RequestHeader.getHeaders(activity), installedJsonObject.toString(), this, REQUEST_CODE_1);
        httpCaller.execute(true);
    }

    /**
     * Stops a running download; a cancelled AsyncTask calls onCancelled instead of onPostExecute,
     * which removes the partial file.
     */
    public void Onback() {
        if (downloadTask != null)
            downloadTask.cancel(true);

    }

    @Override
    public void onResponse(BaseVo pBaseVo) throws Exception {
        // A null response is ignored; a failed status or any other request code shows the server
        // message.
        if (pBaseVo != null) {
            if (pBaseVo.isStatusOK() && pBaseVo.getpRequestCode() == REQUEST_CODE_1) {
                notifyDataSetChanged();
            } else {
                Toast.makeText(activity, pBaseVo.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    public void updatePermission(boolean permission) {
        if (permission) {

            downloadTask = new DownloadFileFromURL();
            downloadTask.execute(Constant.SetUp + Utility.FilePath);
        }

    }

    /**
     * Resolves both paths to canonical form so ".." parts and links cannot lead outside
     * Utility.SDCardRoot. With a base of "/a/b", "/a/b/x.apk" passes while "/a/b/../x.apk"
     * resolves to "/a/x.apk" and fails.
     */
    private boolean isInsideSetupFolder(String filePath) {
        try {
            String base = new File(Utility.SDCardRoot).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Appending the separator makes the base folder itself fail and stops a sibling such
            // as "/a/bc/x.apk" from matching base "/a/b"; any I/O failure counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        // Each download keeps the row and setup it was started for, so a tap on another row while
        // it runs does not redirect it.
        private final ProgressBar progressBar = rowProgressBar;
        private final TextView installIcon = InstallIcon;
        private final String setupName = Utility.FilePath;
        private final int position = PositionClick;

        /**
         * Before starting background thread
         * Show Progress Bar
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, swapping the row's button for its
            // progress bar.
            progressBar.setVisibility(View.VISIBLE);
            installIcon.setVisibility(View.GONE);
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                File f = new File(Utility.SDCardRoot);
                // The setup name is appended with no separator added, so it must start with one to
                // land inside the folder; with base "/a/b", "x.apk" gives "/a/bx.apk" and is
                // rejected.
                String filePath = f.getAbsolutePath() + setupName;
                if (!isInsideSetupFolder(filePath)) {
                    throw new IOException("Invalid setup file name: " + setupName);
                }
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Creates only the last folder level, so its parent must already exist for the
                // write to succeed.
                if (!f.isDirectory()) f.mkdir();
                // Output stream to write file
                OutputStream output = new FileOutputStream(filePath);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // The running total is a long so that total * 100 does not overflow int; 512
                    // KB read of 2048 KB publishes "25".
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                    Log.v("totalCount", Long.toString(total));
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Only a download that read to its end hands its file on.
                return filePath;
            } catch (Exception e) {
                Log.e("Error: ", e.toString());
            }
            // Reached only after an exception, so onPostExecute gets null and reports the failure.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onCancelled() {
            // Rebuilds the path from the captured setup name and deletes the file only if it lies
            // inside the setup folder.
            File file = new File(Utility.SDCardRoot + setupName);
            if (isInsideSetupFolder(file.getPath()) && file.exists()) {
                file.delete();
            }
            super.onCancelled();
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // hide the progress bar after the file was downloaded
            progressBar.setVisibility(View.GONE);
            // The row views captured at construction are restored even if the list has since
            // scrolled or another row was tapped.
            installIcon.setVisibility(View.VISIBLE);
            String filePath = Utility.SDCardRoot + setupName;
            File check = new File(filePath);
            // Installs only when the background step returned a path and the file is still present
            // inside the setup folder.
            if (file_url != null && isInsideSetupFolder(filePath) && check.exists()) {
                Uri packageURI = Uri.parse(Data.get(position).getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
                // setDataAndType replaces the package URI given to the constructor, so the
                // installer gets the downloaded file with the APK MIME type.
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                intent.putExtra("position", position);
                // The position extra and this request code let the host activity match the
                // installer result to its row.
                activity.startActivityForResult(intent, REQUEST_CODE_ACTIVITY_RESULT);


            } else {
                Toast.makeText(activity, "File not downloaded.", Toast.LENGTH_SHORT).show();

            }

        }

    }
}
