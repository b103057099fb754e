package com.wm.superinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import host.Backend;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 5: sign-in with an App ID read from a QR code by the camera. */
@RunWith(RobolectricTestRunner.class)
public class QrSignInTest {
    private static final int SIZE = 240;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The scanner, with its preview surface up and the camera giving SIZE x SIZE frames. */
    private static CaptureActivity scanner(CaptureActivity capture) {
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        capture.surfaceCreated(preview.getHolder());
        Camera.Parameters parameters = capture.camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        capture.camera.setParameters(parameters);
        return capture;
    }

    /** A camera frame (NV21) showing a QR code of the text. */
    private static void showQrCode(CaptureActivity capture, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                frame[y * SIZE + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(capture.camera).invokePreviewCallback(frame);
    }

    @Test
    public void qrCodeOfAnAppIdSignsInAndClosesLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Device.tap(login.findViewById(R.id.QRCOde));
        Device.tapDialogOk();
        Device.answerPermission(login, true);
        Device.tapDialogOk();
        Device.answerPermission(login, true);
        CaptureActivity capture = scanner(Device.open(CaptureActivity.class));
        assertEquals("358240051111110", Device.app().getSharedPreferences("prefName", 0).getString("device_id", ""));
        assertTrue(shadowOf(capture.camera).isPreviewing());

        showQrCode(capture, "ACME-2041");
        Device.open(AppList.class);
        assertTrue(login.isFinishing());
        assertTrue(capture.isFinishing());
        assertEquals("ACME-2041", backend.logins().get(0).get("AppId").getAsString());
    }

    @Test
    public void unknownCodeShowsTheMessageAndBackClosesTheScanner() throws Exception {
        CaptureActivity capture = scanner(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        showQrCode(capture, "NOBODY-1");
        Device.waitFor(() -> ShadowToast.showedToast("Invalid App ID."));
        assertTrue(!capture.isFinishing());
        CaptureActivity next = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(next.isFinishing());
    }
}
