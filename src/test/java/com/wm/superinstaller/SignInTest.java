/*
 * Drives the app's splash, Login and CaptureActivity screens under Robolectric against a local
 * Backend, and checks which screen each path opens and what lands in the "prefName" shared
 * preferences. Each test gets a fresh Backend in setUp, stopped in tearDown, and a fixed device id
 * on the shadow TelephonyManager. The sign-in request body and the stored device_id are both
 * compared against that id. Device helpers play the user: they tap, answer dialogs and permission
 * requests, and open the next started activity with its intent. QR sign-in is exercised by
 * encoding a code with ZXing into a synthetic NV21 frame fed to the shadow camera's preview
 * callback.
 */
package com.wm.superinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wm.http.Parser;
import com.wm.model.SignInModel;
import com.wm.service.UpdateAppListService;

import host.Backend;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Splash routing, sign-in by App ID or QR code, remember me, social pages, push id. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Side in pixels of both the preview size set by scanner and the code drawn by showQrCode; the
     * two must agree, because showQrCode builds exactly one SIZE x SIZE frame.
     */
    private static final int SIZE = 240;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // Every test expects this id back, both as DeviceId in the _Login body and as the stored
        // device_id preference.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The same preferences file Device.signIn polls; the keys read here are app_data,
     * registration_id, device_id and appVersion.
     */
    private SharedPreferences prefs() {
        return Device.app().getSharedPreferences("prefName", Context.MODE_PRIVATE);
    }

    /**
     * Device.signIn first waits for the push registration id, then types the id, taps Sign in and
     * grants phone state if it is not held yet.
     */
    private Login signIn(String appId) {
        return Device.signIn(Robolectric.buildActivity(Login.class).setup().get(), appId);
    }

    /**
     * A failed sign-in must show the toast within Device.waitFor's limit, leave Login running and
     * start no other activity.
     */
    private void assertStaysWithToast(Login login, String message) {
        Device.waitFor(() -> ShadowToast.showedToast(message));
        assertTrue(!login.isFinishing());
        assertNull(shadowOf(Device.app()).peekNextStartedActivity());
    }

    @Test
    public void splashOpensLoginAfterTwoSecondsWithNothingSaved() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Right after setup no screen has started, so the Login start is delayed; Device.open then
        // lets looper time pass until it appears.
        assertEquals(null, shadowOf(Device.app()).peekNextStartedActivity());
        Device.open(Login.class);
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void splashOpensAppListWithMessageWhenSignInIsSaved() {
        // A saved successful answer shaped like Backend's _Login reply, with an empty application
        // list.
        prefs().edit().putString("app_data", "{\"Status\":200,\"Data\":{\"CustomerToken\":\"cust-acme-7f3a\"},\"ApplicationList\":[]}").commit();
        // The msg extra is expected to reach AppList and be shown there as a toast.
        Intent start = new Intent(Device.app(), SplashScreen.class).putExtra("msg", "Welcome back");
        Robolectric.buildActivity(SplashScreen.class, start).setup();
        Device.open(AppList.class);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashOpensLoginWhenSavedSignInIsMalformed() {
        // Unparseable app_data must lead to Login rather than to AppList or a crash.
        prefs().edit().putString("app_data", "{not json").commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Device.open(Login.class);
    }

    @Test
    public void signInByAppIdSavesModelSetsAlarmAndListsApps() throws Exception {
        Login login = signIn("ACME-2041");
        AppList list = Device.open(AppList.class);
        assertTrue(login.isFinishing());
        ListView rows = list.findViewById(R.id.lst_app);
        // Three rows because the backend customer for this id lists three applications, one row
        // each.
        assertEquals(3, rows.getCount());
        // The raw reply is saved as app_data and parses back through the app's own Parser.
        SignInModel saved = (SignInModel) Parser.parseResponse(prefs().getString("app_data", ""), SignInModel.class);
        assertEquals("cust-acme-7f3a", saved.getData().getCustomerToken());
        // Index 1 relies on Backend keeping the order of the customer's Applications array.
        assertEquals("Weather", saved.getApplicationList().get(1).getTitle());
        AlarmManager alarms = Device.app().getSystemService(AlarmManager.class);
        // The shadow gives back the intent wrapped by the scheduled alarm's PendingIntent, which
        // must target UpdateAppListService.
        Intent service = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateAppListService.class.getName(), service.getComponent().getClassName());
        // Backend.logins keeps each _Login body, so the registration id and device id the app sent
        // can be checked.
        JsonObject sent = backend.logins().get(0);
        assertEquals(prefs().getString("registration_id", ""), sent.get("DeviceToken").getAsString());
        assertEquals("358240051111110", sent.get("DeviceId").getAsString());
    }

    @Test
    public void signInErrorsShowMessageAndStayOnLogin() {
        // An id with no customer and an empty id must both give the same message.
        assertStaysWithToast(signIn("NOBODY-1"), "Invalid App ID.");
        // Reset so the next check cannot pass on the toast shown before.
        ShadowToast.reset();
        assertStaysWithToast(signIn(""), "Invalid App ID.");
        ShadowToast.reset();
        // With no active network the sign-in must show the app's cannot_load_data string instead.
        shadowOf(Device.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertStaysWithToast(signIn("ACME-2041"), Device.app().getString(R.string.cannot_load_data));
    }

    @Test
    public void refusedPhoneStatePermissionIsAskedAgainUntilDontAskAgain() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Signing in without the permission first shows a dialog; OK leads to the READ_PHONE_STATE
        // request with request code 2.
        Device.tap(login.findViewById(R.id.signin));
        Device.tapDialogOk();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(login).getLastRequestedPermission().requestCode);
        // A plain refusal must be asked again and a "don't ask again" refusal must not; the grant
        // that follows still stores the device id.
        Device.refuseTwice(login);
        Device.answerPermission(login, true);
        assertEquals("358240051111110", prefs().getString("device_id", ""));
    }

    @Test
    public void alreadyGrantedPermissionsStillStoreTheDeviceId() {
        // With both permissions held beforehand no dialog or request appears, and the device id
        // must still be stored on each path.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Device.tap(login.findViewById(R.id.QRCOde));
        Device.open(CaptureActivity.class);
        assertEquals("358240051111110", prefs().getString("device_id", ""));
        // Removing it shows that the sign-in path stores it again on its own, not only the QR
        // path.
        prefs().edit().remove("device_id").commit();
        Device.signIn(login, "ACME-2041");
        Device.open(AppList.class);
        assertEquals("358240051111110", prefs().getString("device_id", ""));
    }

    @Test
    public void rememberMeRestoresTheIdAndClearButtonEmptiesTheField() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText field = login.findViewById(R.id.Edt_AppId);
        View clear = login.findViewById(R.id.clearButton);
        // The clear button shows only while the field has text.
        assertEquals(View.GONE, clear.getVisibility());
        field.setText("ACME-2041");
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Turning the toggle on keeps the id, so a new Login restores it; turning it off on that
        // Login makes later ones start empty.
        Device.tap(login.findViewById(R.id.toggleButton));
        Login next = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("ACME-2041", ((EditText) next.findViewById(R.id.Edt_AppId)).getText().toString());
        Device.tap(next.findViewById(R.id.toggleButton));
        assertEquals("", ((EditText) Robolectric.buildActivity(Login.class).setup().get().findViewById(R.id.Edt_AppId)).getText().toString());
        // clear still belongs to the first Login, so it empties that field and hides itself.
        Device.tap(clear);
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void socialLinksLoadTheirPageAndBackHidesItThenCloses() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        WebView web = login.findViewById(R.id.webview);
        // Each link loads its page in Login's own WebView and shows a dialog until the page has
        // finished.
        Device.tap(login.findViewById(R.id.Facebook));
        assertEquals("https://www.facebook.com/exampleapps", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // onPageFinished is called directly, since nothing here finishes the load; it must dismiss
        // the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Back first hides a visible WebView; only a third back, with the WebView already hidden,
        // finishes Login.
        login.onBackPressed();
        Device.waitFor(() -> web.getVisibility() == View.GONE);
        Device.tap(login.findViewById(R.id.twitter));
        assertEquals("https://twitter.com/ExampleApps", shadowOf(web).getLastLoadedUrl());
        login.onBackPressed();
        Device.waitFor(() -> web.getVisibility() == View.GONE);
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void openingLoginStoresOneRegistrationIdForThisVersion() {
        Robolectric.buildActivity(Login.class).setup();
        // The registration id is stored later, not during setup, hence the wait.
        Device.waitFor(() -> !prefs().getString("registration_id", "").isEmpty());
        String id = prefs().getString("registration_id", "");
        // appVersion is stored beside the id and is expected to be 1.
        assertEquals(1, prefs().getInt("appVersion", 0));
        Robolectric.buildActivity(Login.class).setup();
        // A second Login gets half a second of looper time, after which the id must be unchanged
        // rather than replaced.
        long later = System.currentTimeMillis() + 500;
        Device.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(id, prefs().getString("registration_id", ""));
        assertNotEquals("", id);
    }

    /** The scanner, with its preview surface up and the camera giving SIZE x SIZE frames. */
    private static CaptureActivity scanner(CaptureActivity capture) {
        // surfaceCreated is called directly so capture.camera is set before its parameters are
        // read below.
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        capture.surfaceCreated(preview.getHolder());
        Camera.Parameters parameters = capture.camera.getParameters();
        // Forcing the preview to SIZE x SIZE makes the frame built by showQrCode match what the
        // activity expects.
        parameters.setPreviewSize(SIZE, SIZE);
        capture.camera.setParameters(parameters);
        return capture;
    }

    /** A camera frame (NV21) showing a QR code of the text. */
    private static void showQrCode(CaptureActivity capture, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21 is a full luminance plane followed by interleaved chroma at a quarter of the
        // resolution, half as many bytes again: 240 * 240 * 3 / 2 = 86400.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        // 128 is neutral chroma; the loop below overwrites only the first SIZE * SIZE luminance
        // bytes.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Dark modules become luminance 0 and light ones 255; BitMatrix.get takes x before
                // y.
                frame[y * SIZE + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Hands the frame to the activity's preview callback, as a camera would.
        shadowOf(capture.camera).invokePreviewCallback(frame);
    }

    @Test
    public void qrCodeOfAnAppIdSignsInAndClosesLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The QR button leads to two permission requests, each after its own dialog, and then
        // opens the scanner.
        Device.tap(login.findViewById(R.id.QRCOde));
        Device.tapDialogOk();
        Device.answerPermission(login, true);
        Device.tapDialogOk();
        Device.answerPermission(login, true);
        CaptureActivity capture = scanner(Device.open(CaptureActivity.class));
        assertEquals("358240051111110", Device.app().getSharedPreferences("prefName", 0).getString("device_id", ""));
        assertTrue(shadowOf(capture.camera).isPreviewing());

        // Scanning the id signs in, and both Login and the scanner must finish once AppList opens.
        showQrCode(capture, "ACME-2041");
        Device.open(AppList.class);
        assertTrue(login.isFinishing());
        assertTrue(capture.isFinishing());
        assertEquals("ACME-2041", backend.logins().get(0).get("AppId").getAsString());
    }

    @Test
    public void unknownCodeShowsTheMessageAndBackScansAgainOrClosesTheScanner() throws Exception {
        prefs().edit().putString("device_id", "358240051111110").commit(); // as Login stores it
        // The scanner is built directly here, not opened from Login.
        CaptureActivity capture = scanner(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        showQrCode(capture, "NOBODY-1");
        // An unknown code shows the backend's message and leaves the scanner open.
        Device.waitFor(() -> ShadowToast.showedToast("Invalid App ID."));
        assertTrue(!capture.isFinishing());
        // Back after a failed scan restarts the preview instead of closing.
        capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(capture.camera).isPreviewing());
        // scanner is applied again before the second frame so the preview size is SIZE once more.
        showQrCode(scanner(capture), "ACME-2041");
        Device.open(AppList.class);
        assertTrue(capture.isFinishing());
        // A new scanner with no failed scan closes on back.
        CaptureActivity next = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(next.isFinishing());
    }
}
