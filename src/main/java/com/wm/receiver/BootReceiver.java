/*
 * After the device boots, this either sends the user to the Login screen or sets an alarm that
 * starts UpdateAppListService, depending on whether stored sign-in data and a device id exist.
 * onReceive filters on the broadcast action, and scheduleAlarms reads the prefName preferences and
 * passes the stored app_data JSON to the service as its jsonString extra.
 */
package com.wm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.wm.service.UpdateAppListService;
import com.wm.superinstaller.Login;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctxt, Intent i)
    {
        // Only the boot-completed action leads anywhere; any other action is ignored.
        if(i.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            scheduleAlarms(ctxt);
        }
    }

    static void scheduleAlarms(Context ctxt)
    {
        SharedPreferences sharpref = ctxt.getSharedPreferences("prefName", Context.MODE_PRIVATE);
        String jsonString = sharpref.getString("app_data","");

        // The alarm path needs both app_data and device_id to be non-empty; the service sends the
        // first as its extra and reads the second when it reports.
        if(jsonString == null || jsonString.equals("") ||
                sharpref.getString("device_id","").equals(""))
        {
            Intent intent = new Intent(ctxt, Login.class);
            // Started from a receiver context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctxt.startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(ctxt, UpdateAppListService.class);
            // The service parses this extra as a SignInModel and returns at once when the extra is
            // missing.
            intent.putExtra("jsonString",jsonString);
            PendingIntent pendingIntent = PendingIntent.getService(ctxt, 0, intent, 0);
            AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
                    1000 * 60, pendingIntent);
        }
    }
}
