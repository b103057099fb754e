/*
 * Runs AppList, Install, ChangeLog, UpdateAppListService and the boot broadcast end to end under
 * Robolectric, against host.Backend and a device that starts with the weather and chess packages
 * installed. setUp signs in through the real _Login call, keeps the parsed SignInModel in
 * MyApplication and in preferences, and sets the download folder to a temporary one. Each test
 * taps through the screens with the Device helpers and waits for the background work. It then
 * checks rows, icons, toasts, downloaded files, installer launches and the install reports the
 * backend received.
 */
package com.wm.superinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.wm.http.HttpConnection;
import com.wm.http.Parser;
import com.wm.model.ApplicationDetailsModel;
import com.wm.model.SignInModel;
import com.wm.service.UpdateAppListService;
import com.wm.utility.Constant;
import com.wm.utility.MyApplication;
import com.wm.utility.Utility;

import host.Backend;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The app list, the details screen, the version history, and the background report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private HttpServer setups;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // Downloads go to this test's temporary folder, so the file checks below look there and no
        // files carry over between tests.
        Utility.SDCardRoot = folder.newFolder("Download").getAbsolutePath();
        // The sign-in uses the real service path, so it relies on the Backend created just above
        // to answer it.
        String answer = HttpConnection.callPostService(Constant.ServicePath + "_Login", null, "{\"AppId\":\"ACME-2041\"}");
        MyApplication.signInModel = (SignInModel) Parser.parseResponse(answer, SignInModel.class);
        // The sign-in is also saved because the service tests read app_data and one test removes
        // it.
        MyApplication.signInModel.save(Device.app());
        // The device_id stored here is sent as DeviceId in the install reports, which the later
        // assertions check.
        Device.app().getSharedPreferences("prefName", Context.MODE_PRIVATE).edit().putString("device_id", "358240051111110").commit();
        // Weather is installed at version 1.0 (code 10) and chess at 3.1 (code 31); these give the
        // Update and Open rows checked below.
        Device.installPackage("com.example.weather", 10, "1.0");
        Device.installPackage("com.example.chess", 31, "3.1");
    }

    @After
    public void tearDown() {
        backend.stop();
        if (setups != null) {
            setups.stop(0);
        }
    }

    /**
     * Serves the setups from the test's own server instead: with no gate each download stops
     * midway, else each one ends once the gate opens.
     */
    private void serveSetups(CountDownLatch gate) throws IOException {
        setups = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached thread pool lets several downloads stay open at once while the gate is shut,
        // instead of the server handling them one by one.
        setups.setExecutor(Executors.newCachedThreadPool());
        setups.createContext("/", exchange -> {
            // A length of 0 selects chunked transfer, so no total size is sent before the body.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("package=".getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                if (gate == null) {
                    // Throwing after the first bytes ends the exchange, so the client gets only
                    // part of the setup.
                    throw new IOException("cut off");
                }
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.close();
        });
        setups.start();
        // Constant.SetUp is changed so that setup downloads in this test come from this server
        // instead of the backend.
        Constant.SetUp = "http://127.0.0.1:" + setups.getAddress().getPort();
    }

    /** The path of the setup handed to the installer last. */
    private static String installed(Activity screen) {
        // Each call takes one recorded installer launch, so two calls return two different
        // launches.
        return shadowOf(screen).getNextStartedActivityForResult().intent.getData().getPath();
    }

    private static View row(AppList list, String title) {
        ListView rows = list.findViewById(R.id.lst_app);
        // Only rows the ListView has already created are searched, matched on their AppName text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.AppName)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String status(AppList list, String title) {
        View row = row(list, title);
        // Combines the LatestVersion label with the status image's resource id, for example
        // "Update " followed by the reddot id.
        return ((TextView) row.findViewById(R.id.LatestVersion)).getText() + " " + image(row.findViewById(R.id.Status_Image));
    }

    private static int image(View view) {
        // Images are compared by the drawable resource id they were created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static View group(ChangeLog log, String version) {
        ViewGroup list = log.findViewById(R.id.lst_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.lblListHeader);
            if (header != null && version.equals(header.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no version " + version);
    }

    private static Install details(String applicationToken, String setupName) {
        for (ApplicationDetailsModel application : MyApplication.signInModel.getApplicationList()) {
            // Edits the app-notes entry of the shared sign-in in place, so the new token and setup
            // name stay for the rest of the test; setup() takes the screen through create, start
            // and resume.
            if (application.getApplicationToken().equals("app-notes")) {
                application.setApplicationToken(applicationToken);
                application.getLastVersion().setSetupName(setupName);
                Intent intent = new Intent(Device.app(), Install.class).putExtra("ApplicationDetails", application);
                return Robolectric.buildActivity(Install.class, intent).setup().get();
            }
        }
        throw new AssertionError();
    }

    private static void grantStorageAndAccounts() {
        // Granting both permissions first lets downloads start without the permission dialogs that
        // the first test goes through.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void appListShowsStatusesInstallsUpdatesReportsAndOpens() throws Exception {
        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        // With notes not installed, weather at 1.0 and chess at 3.1, the rows read Install, Update
        // and Open.
        assertEquals("Install " + R.drawable.reddot, status(list, "Notes"));
        assertEquals("Update " + R.drawable.reddot, status(list, "Weather"));
        assertEquals("Open " + R.drawable.greendot, status(list, "Chess Club"));

        // The first tap goes through an explanation dialog and a permission request before the
        // download starts.
        Device.tap(row(list, "Notes").findViewById(R.id.LatestVersion));
        Device.tapDialogOk();
        Device.answerPermission(list, true);
        Device.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        // The setup is saved under SDCardRoot with its setup name before the installer is
        // launched.
        assertTrue(new File(Utility.SDCardRoot, "notes-1.2.apk").exists());
        // Completing the installer launch returns through onActivityResult, which makes the
        // adapter report to the backend.
        Device.install(list);
        Device.waitFor(() -> backend.reports().size() == 1);
        // The report lists each installed app with its history token, and notes now appears as
        // hist-notes-12.
        assertEquals("[{\"ApplicationToken\":\"app-notes\",\"AppHistoryToken\":\"hist-notes-12\"},"
                        + "{\"ApplicationToken\":\"app-weather\",\"AppHistoryToken\":\"hist-weather-21\"},"
                        + "{\"ApplicationToken\":\"app-chess\",\"AppHistoryToken\":\"hist-chess-31\"}]",
                backend.reports().get(0).get("ApplicationList").toString());
        Device.waitFor(() -> status(list, "Notes").equals("Open " + R.drawable.greendot));
        Device.tap(row(list, "Weather").findViewById(R.id.LatestVersion));
        // The second install asks for the accounts permission, which the dialog describes as
        // Contact access.
        assertEquals("You need to allow access to Contact.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Device.tapDialogOk();
        Device.answerPermission(list, true);
        Device.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Device.install(list);
        Device.waitFor(() -> status(list, "Weather").equals("Open " + R.drawable.greendot));

        Device.tap(row(list, "Chess Club").findViewById(R.id.LatestVersion));
        // An Open row starts the installed package itself instead of the installer.
        assertEquals("com.example.chess", shadowOf(list).getNextStartedActivity().getComponent().getPackageName());
        // Back goes through the adapter's Onback before the activity finishes.
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void detailsScreenShowsTheReleaseAndInstallsFromItsIcon() throws Exception {
        grantStorageAndAccounts();
        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        ListView rows = list.findViewById(R.id.lst_app);
        // performItemClick runs the item listener, which starts Install with that row's details,
        // and Device.open builds the started screen.
        rows.performItemClick(row(list, "Notes"), 0, 0);
        Install install = Device.open(Install.class);
        String screen = Device.describe(install);
        assertTrue(screen, screen.contains("Notes\n  Latest Version 1.2\n  Release Date 06/18/2026\n"
                + "  1\n  Search across all notes\n  2\n  Pin notes to the top\n  3\n  Faster start\n  Ad"));
        ImageView icon = install.findViewById(R.id.installIcon);
        assertEquals(R.drawable.install_icon, image(icon));

        // With the permissions already granted, tapping the icon starts the download straight
        // away.
        Device.tap(icon);
        Device.waitFor(() -> shadowOf(install).peekNextStartedActivityForResult() != null);
        Device.install(install);
        Device.waitFor(() -> backend.reports().size() == 1);
        JsonObject report = backend.reports().get(0);
        // The report carries the customer token from the sign-in and the device_id saved in setUp.
        assertEquals("cust-acme-7f3a", report.get("CustomerToken").getAsString());
        assertEquals("358240051111110", report.get("DeviceId").getAsString());
        // Once the app is installed, the icon changes to its open picture.
        Device.waitFor(() -> image(icon) == R.drawable.install_icon_open);
    }

    @Test
    public void versionHistoryMarksTheInstalledVersionAndDownloadsAnother() throws Exception {
        grantStorageAndAccounts();
        // With notes installed at 1.1 (code 2), the details icon shows the update picture.
        Device.installPackage("com.example.notes", 2, "1.1");
        Install install = details("app-notes", "/notes-1.2.apk");
        assertEquals(R.drawable.install_icon_update, image(install.findViewById(R.id.installIcon)));
        View listButton = install.findViewById(R.id.ListBtn);
        // A long press on the list button only shows its Change Log hint toast.
        listButton.performLongClick();
        assertEquals("Change Log", ShadowToast.getTextOfLatestToast());

        Device.tap(listButton);
        ChangeLog log = Device.open(ChangeLog.class);
        String screen = Device.describe(log);
        assertTrue(screen, screen.contains("Change Log\n  Notes\n  Latest version:1.2\n  1.2\n  Tap here to download\n"
                + "  1\n  Search across all notes\n  2\n  Pin notes to the top\n  3\n  Faster start\n"
                + "  1.1\n  Already downloaded\n  1\n  Dark theme\n  2\n  Export to text\n  1.0\n  Tap here to download"));
        // The installed 1.1 group reads Already downloaded and is disabled, so it cannot be
        // tapped.
        assertFalse(group(log, "1.1").isEnabled());

        Device.tap(group(log, "1.0"));
        Device.waitFor(() -> shadowOf(log).peekNextStartedActivityForResult() != null);
        Device.install(log);
        Device.waitFor(() -> backend.reports().size() == 1);
        // After the older 1.0 setup is installed, the installed version code goes down to 1.
        assertEquals(1, Utility.VersionCode("com.example.notes", log));
    }

    @Test
    public void refusedStoragePermissionShowsWhyAndAsksAgainUntilDontAskAgain() {
        Install install = details("app-notes", "/notes-1.2.apk");
        Device.tap(install.findViewById(R.id.installIcon));
        // Without a grant the storage explanation appears, and OK requests WRITE_EXTERNAL_STORAGE
        // with request code 10.
        assertEquals("You need to allow access to Storage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Device.tapDialogOk();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(install).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(10, shadowOf(install).getLastRequestedPermission().requestCode);
        // After the details screen, the change log screen goes through the same refusal steps.
        Device.refuseTwice(install);

        Device.tap(install.findViewById(R.id.ListBtn));
        ChangeLog log = Device.open(ChangeLog.class);
        Device.tap(group(log, "1.0"));
        Device.tapDialogOk();
        Device.refuseTwice(log);
    }

    @Test
    public void downloadsCutOffMidwayAreNotHandedToTheInstaller() throws Exception {
        grantStorageAndAccounts();
        // Every setup download is cut off after its first bytes. On the details, change log and
        // list screens alike, this must end in the File not downloaded toast.
        serveSetups(null);
        Install install = details("app-notes", "/notes-1.2.apk");
        Device.tap(install.findViewById(R.id.installIcon));
        Device.waitFor(() -> ShadowToast.showedToast("File not downloaded."));
        Device.tap(install.findViewById(R.id.ListBtn));
        ChangeLog log = Device.open(ChangeLog.class);
        // Toasts are reset between screens so that each wait sees only the toast from its own
        // screen.
        ShadowToast.reset();
        Device.tap(group(log, "1.0"));
        Device.waitFor(() -> ShadowToast.showedToast("File not downloaded."));
        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        ShadowToast.reset();
        Device.tap(row(list, "Weather").findViewById(R.id.LatestVersion));
        Device.waitFor(() -> ShadowToast.showedToast("File not downloaded."));
    }

    @Test
    public void aRowTappedDuringAnotherRowsDownloadLeavesThatDownloadItsOwnSetup() throws Exception {
        grantStorageAndAccounts();
        CountDownLatch gate = new CountDownLatch(1);
        // The gate keeps both downloads open until both rows have been tapped.
        serveSetups(gate);
        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        Device.tap(row(list, "Notes").findViewById(R.id.LatestVersion));
        Device.tap(row(list, "Weather").findViewById(R.id.LatestVersion));
        gate.countDown();
        Device.waitFor(() -> row(list, "Notes").findViewById(R.id.progressbar).getVisibility() == View.GONE
                && row(list, "Weather").findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // Each row's setup goes to the installer under its own path, even though the notes
        // download was still running when weather was tapped.
        assertEquals(new File(Utility.SDCardRoot, "weather-2.0.apk").getPath(), installed(list));
        assertEquals(new File(Utility.SDCardRoot, "notes-1.2.apk").getPath(), installed(list));
    }

    @Test
    public void missingOrEscapingSetupsUnknownApplicationsAndNoSavedSignInAreHandled() {
        grantStorageAndAccounts();
        // A setup that the server does not have ends in the failure toast.
        Device.tap(details("app-notes", "/missing.apk").findViewById(R.id.installIcon));
        Device.waitFor(() -> ShadowToast.showedToast("File not downloaded."));
        ShadowToast.reset();
        // A setup name that climbs up with /../ also fails, and nothing is written to the
        // temporary root above the download folder.
        Device.tap(details("app-notes", "/../notes-1.2.apk").findViewById(R.id.installIcon));
        Device.waitFor(() -> ShadowToast.showedToast("File not downloaded."));
        assertFalse(new File(folder.getRoot(), "notes-1.2.apk").exists());
        // With app_data removed, the details screen still opens and shows the plain install icon.
        Device.app().getSharedPreferences("prefName", Context.MODE_PRIVATE).edit().remove("app_data").commit();
        assertEquals(R.drawable.install_icon, image(details("app-notes", "/notes-1.2.apk").findViewById(R.id.installIcon)));
        // An application token that matches no application makes the change log button show
        // Application not found.
        Device.tap(details("app-unknown", "/notes-1.2.apk").findViewById(R.id.ListBtn));
        Device.waitFor(() -> ShadowToast.showedToast("Application not found."));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        // peekNextScheduledAlarm leaves the alarm in place, so alarm() can be read several times
        // in one test.
        return shadowOf(Device.app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    private static String appData() {
        return Device.app().getSharedPreferences("prefName", Context.MODE_PRIVATE).getString("app_data", "");
    }

    /** Runs the service with that sign-in until it has stopped itself. */
    private static void runReport(String jsonString) {
        Intent intent = new Intent(Device.app(), UpdateAppListService.class).putExtra("jsonString", jsonString);
        // create and startCommand start the service, and the wait lasts until the service has
        // stopped itself.
        UpdateAppListService service = Robolectric.buildService(UpdateAppListService.class, intent).create().startCommand(0, 1).get();
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backgroundReportPostsInstalledAppsAndSetsTheDailyAlarm() {
        // Clearing the notes release leaves notes out of the report, and saving puts that change
        // into the jsonString the service gets.
        MyApplication.signInModel.getApplicationList().get(0).setLastVersion(null); // Notes, with no release yet
        MyApplication.signInModel.save(Device.app());
        // In a zone where it is 18:00 now, past the daily 14:00.
        TimeZone zone = TimeZone.getDefault();
        // For example, at 09:00 UTC the zone becomes GMT+9, which makes local time 18:00; floorMod
        // keeps the offset between 0 and 23, so 20:00 UTC gives GMT+22, and 20 + 22 = 42, which is
        // 18 mod 24.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + Math.floorMod(18 - hour, 24)));
        try {
            runReport(appData());
        } finally {
            // The default zone is restored even if the service run fails, because later tests
            // share it.
            TimeZone.setDefault(zone);
        }
        JsonObject report = backend.reports().get(0);
        // Notes has no release and is left out, while the installed weather and chess apps are
        // reported.
        assertEquals("[{\"ApplicationToken\":\"app-weather\",\"AppHistoryToken\":\"hist-weather-21\"},"
                + "{\"ApplicationToken\":\"app-chess\",\"AppHistoryToken\":\"hist-chess-31\"}]", report.get("ApplicationList").toString());
        assertEquals("cust-acme-7f3a", report.get("CustomerToken").getAsString());
        assertEquals("358240051111110", report.get("DeviceId").getAsString());
        // A successful report sets a daily alarm that starts after now and replays the same saved
        // sign-in JSON.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm().interval);
        assertTrue(alarm().triggerAtTime > System.currentTimeMillis());
        assertEquals(appData(), shadowOf(alarm().operation).getSavedIntent().getStringExtra("jsonString"));
    }

    @Test
    public void backgroundReportRetriesHourlyWhenRefusedAndPostsNothingWithNoneInstalled() {
        // The backend refuses the report for an unknown customer token, and the alarm then repeats
        // every hour.
        runReport(appData().replace("cust-acme-7f3a", "cust-unknown"));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm().interval);
        shadowOf(Device.app().getPackageManager()).deletePackage("com.example.weather");
        shadowOf(Device.app().getPackageManager()).deletePackage("com.example.chess");
        // With no apps installed and all alarms cancelled, a run posts nothing and schedules
        // nothing.
        Device.app().getSystemService(AlarmManager.class).cancelAll();
        runReport(appData());
        assertTrue(backend.reports().isEmpty());
        assertEquals(null, alarm());
    }

    @Test
    public void bootSchedulesTheReportWhenSignedInElseOpensLogin() {
        // A boot with a saved sign-in schedules the service alarm.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.waitFor(() -> alarm() != null);
        assertEquals(UpdateAppListService.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
        Device.app().getSharedPreferences("prefName", Context.MODE_PRIVATE).edit().clear().commit();
        // Other broadcasts are ignored, and no screen is started.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(Device.app()).peekNextStartedActivity());
        // A boot without a saved sign-in starts Login with the new-task flag, which Android
        // requires when an activity is started from outside an activity.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        Intent login = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
