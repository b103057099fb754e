/*
 * Reports to the backend which of the signed-in customer's listed applications are installed on
 * the device, then reschedules itself from the result. onHandleIntent parses the jsonString extra
 * as a SignInModel, updateBackEndWithInstalledApp builds and posts the UpdateApplicationList
 * request, and NextAlarm sets the following run: daily on success, hourly on a refusal or a failed
 * post. Each new alarm carries the stored app_data, read from the preferences that onCreate loads
 * before any intent is handled.
 */
package com.wm.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.wm.http.HttpConnection;
import com.wm.http.HttpStatus;
import com.wm.http.Parser;
import com.wm.http.RequestHeader;
import com.wm.model.ApplicationDetailsModel;
import com.wm.model.SignInModel;
import com.wm.utility.Constant;
import com.wm.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppListService extends IntentService
{
    /**
     * Loaded in onCreate; read for the registration id, the device id and the app_data carried
     * into the next alarm.
     */
    private SharedPreferences sharpref;
    /**
     * Set for each intent; updateBackEndWithInstalledApp reads the customer token from it, so it
     * must be parsed first.
     */
    private SignInModel signInModel;
    private ArrayList<ApplicationDetailsModel> Data; //serializable
    /**
     * Raw reply text of the last post, or null when the call returned none.
     */
    private String Response;

    public UpdateAppListService()
    {
        super("UpdateAppListService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without the extra there is nothing to report, and this run sets no next alarm.
        if(intent==null|| intent.getStringExtra("jsonString") == null)
        {
            return;
        }
        else
        {
            try
            {
                // A parse exception is caught below and only printed, so that run schedules no next
                // alarm; a failed post schedules its own retry.
                signInModel = (SignInModel) Parser.parseResponse(intent.getStringExtra("jsonString"), SignInModel.class);

                if(signInModel != null)
                {
                    // The applications from the sign-in data; each one is checked against the
                    // device.
                    Data = signInModel.getApplicationList();
                    updateBackEndWithInstalledApp();
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sharpref = getSharedPreferences("prefName", Context.MODE_PRIVATE);
    }

    /**
     * Builds a request from the installed apps' tokens plus the device and customer identifiers,
     * posts it, and picks the next alarm from the reply.
     */
    private void updateBackEndWithInstalledApp() throws JSONException
    {
        Log.i("callService", "working correct");

        JSONObject installedJsonObject = new JSONObject();
        // Collects one pair of ApplicationToken and AppHistoryToken per installed app. For
        // example, with three listed apps where one has no LastVersion and one is not installed,
        // the array ends with one entry.
        JSONArray installedAppJsonArray = new JSONArray();

        Log.v("appSize", Integer.toString(Data.size()));
        // An entry without a LastVersion has no release to report and is passed over.
        for (ApplicationDetailsModel application : Data)
        {
            if (application.getLastVersion() == null)
            {
                continue;
            }
            // Installation is judged by package name on this device.
            if (Utility.isAppInstalled(UpdateAppListService.this, application.getPackageName()))
            {
                JSONObject innerJsonArrayObject = new JSONObject();
                innerJsonArrayObject.put("ApplicationToken", application.getApplicationToken());
                innerJsonArrayObject.put("AppHistoryToken", application.getLastVersion().getAppHistoryToken());
                installedAppJsonArray.put(innerJsonArrayObject);
            }
        }

        installedJsonObject.put("ApplicationList", installedAppJsonArray);
        // DeviceToken is sent empty when no registration_id is stored.
        installedJsonObject.put("DeviceToken", sharpref.getString("registration_id", ""));
        installedJsonObject.put("CustomerToken", signInModel.getData().getCustomerToken());
        installedJsonObject.put("PlatformId", 1);
        installedJsonObject.put("DeviceId", sharpref.getString("device_id", ""));

        // When no listed app is installed, nothing is posted and this run sets no alarm; any
        // repeating alarm set by an earlier run stays in place.
        if (installedAppJsonArray.length() != 0) {
            try {
                Response = HttpConnection.callPostService(Constant.ServicePath + "UpdateApplicationList",
                        RequestHeader.getHeaders(UpdateAppListService.this), installedJsonObject.toString());


                if (Response != null) {

                    // A reply that is not a JSON object throws here, and the catch below schedules
                    // the hourly retry.
                    JSONObject jsonObject = new JSONObject(Response);
                    // A reply without a numeric Status reads as 0 here.
                    int StatusCode = jsonObject.optInt("Status");
                    if (StatusCode == HttpStatus.STATUS_OK)
                    {
                        NextAlarm("day");
                        Log.i("alarmfound","working correct");
                    }
                    else
                    {
                        NextAlarm("hour");
                        Log.i("alarmfound","working fail");
                    }
                }
                else
                {
                    NextAlarm("hour");
                    Log.i("alarmfound","working fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed post is tried again like a refused one, so the cycle goes on.
                NextAlarm("hour");
            }
        }
    }

    /**
     * Schedules the next run of this service with the stored app_data as its extra. The
     * PendingIntent matches the earlier ones for this service (same component, request code 0;
     * extras are ignored when matching), so the alarm set here replaces any pending one instead of
     * adding a second, and FLAG_UPDATE_CURRENT refreshes its extra. Any repeatType other than hour
     * or day sets nothing.
     */
    private void NextAlarm(String repeatType)
    {

        String jsonString = sharpref.getString("app_data", "");

        // With no stored app_data, no alarm is set and the reporting cycle stops here.
        if(jsonString != null && !jsonString.equals(""))
        {
            // Create a PendingIntent to be triggered when the alarm goes off
            final PendingIntent pIntent = PendingIntent.getService(this, 0,
                    new Intent(this, this.getClass()).putExtra("jsonString",jsonString), PendingIntent.FLAG_UPDATE_CURRENT);

            final AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

            switch (repeatType)
            {
                case "hour":
                    long delayMillis = 1000 * 60;
                    Long futureInMillis = System.currentTimeMillis() + delayMillis;
                    // The first trigger is a minute from now, then every hour.
                    manager.setInexactRepeating(AlarmManager.RTC, futureInMillis,
                            AlarmManager.INTERVAL_HOUR, pIntent);
                    break;
                case "day":
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Only the hour changes; minutes and seconds stay those of now. A run at
                    // 09:05:30 therefore yields 14:05:30 today, while a run at 15:20 yields 14:20,
                    // which has passed and moves to tomorrow below.
                    calendar.set(Calendar.HOUR_OF_DAY, 14);
                    // Past 14:00 the first run is tomorrow's, not one that fires at once.
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                    {
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    Log.i("alarmfound","working fail on this ");
                    manager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY, pIntent);
                    break;
            }

        }

    }


}
