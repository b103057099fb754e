/*
 * Tests HttpCaller, HttpConnection, Parser, FileToUpload and AsynckTask against a JDK HttpServer
 * on loopback. The server's handler echoes the request method, the Accept header and the body
 * inside a JSON answer with Status 200. The request path picks the server's behaviour: /slow waits
 * 300 ms, /empty sends no body and /fail answers 500. Device.waitFor polls until the listener has
 * stored an answer, so each call helper blocks until the background work has finished.
 */
package com.wm.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.wm.superinstaller.R;
import com.wm.utility.AsynckTask;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** HttpCaller and AsynckTask against a loopback server that echoes what it gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private Activity activity;
    private BaseVo answer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            JsonObject echo = new JsonObject();
            echo.addProperty("Status", 200);
            echo.addProperty("Message", exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Accept") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = exchange.getRequestURI().getPath().equals("/empty") ? new byte[0] : echo.toString().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that there is no response body, so /empty answers
            // with an empty body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private BaseVo call(int method, String path, boolean dialog) {
        // The answer is cleared first so the wait below can end only on this call's answer.
        answer = null;
        // The JSON body contains an escaped quote and an escaped slash; the assertions expect the
        // quote escape to arrive intact and the slash as a plain /. Every call uses request code
        // 7.
        HttpCaller caller = new HttpCaller(activity, method, base + path, RequestHeader.getHeaders(activity), "{\"AppId\":\"A\\\"1\\/2\"}", vo -> answer = vo, 7);
        if (method == HttpCaller.POST_MULTIPART) {
            caller.setpFileToUploads(Collections.singletonList(new FileToUpload(new File(folder.getRoot(), "note.txt"), "upload")));
        }
        caller.execute(dialog);
        Device.waitFor(() -> answer != null);
        return answer;
    }

    @Test
    public void getPostAndMultipartHandTheListenerTheParsedAnswer() throws Exception {
        BaseVo got = call(HttpCaller.GET, "service", false);
        assertEquals(7, got.getpRequestCode());
        // A GET has no body, so the echoed message ends with the Accept value followed by a space.
        assertEquals("GET application/json ", got.getMessage());
        assertEquals("POST application/json {\"AppId\":\"A\\\"1/2\"}", call(HttpCaller.POST, "service", true).getMessage());
        // note.txt is written just before the multipart call, which is the only call that attaches
        // it.
        Files.write(new File(folder.getRoot(), "note.txt").toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        String multipart = call(HttpCaller.POST_MULTIPART, "service", true).getMessage();
        // In the multipart body the JSON travels as a form field named json, then the file part
        // follows, and the ***** boundary with a trailing -- closes the body.
        assertTrue(multipart, multipart.contains("name=\"json\"\r\n\r\n{\"AppId\":\"A\\\"1/2\"}\r\n"));
        assertTrue(multipart, multipart.endsWith("name=\"upload\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nfile body\r\n--*****--\r\n"));
        // When HttpConnection is called directly with no files, the request still goes out as
        // multipart and holds only the json field.
        String jsonOnly = Parser.parseResponse(HttpConnection.callPostFileService(base + "service", null, "{}", null), null).getMessage();
        assertTrue(jsonOnly, jsonOnly.endsWith("name=\"json\"\r\n\r\n{}\r\n--*****--\r\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filePartPacksItsPictureRowByRow() throws Exception {
        // In this 2x2 picture the only set pixel is blue, at x 0, y 1. The expected bytes 0,0 then
        // 1,0 show that getPixels gives one byte per pixel in row order, with 1 for the blue pixel
        // and 0 for the transparent ones.
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 1, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = folder.newFile("mask.png");
        Files.write(file.toPath(), png.toByteArray());
        assertArrayEquals(new byte[]{0, 0, 1, 0}, new FileToUpload(file, "mask").getPixels());
    }

    @Test
    public void failedCallsSetTheErrorAndToastOnlyWithADialog() {
        String cannotLoad = activity.getString(R.string.cannot_load_data);
        // A 500 answer sets the exception on the BaseVo passed back to the listener, and without a
        // dialog no toast is shown.
        assertTrue(call(HttpCaller.POST, "fail", false).getmException() != null);
        assertFalse(ShadowToast.showedToast(cannotLoad));
        // An empty 200 answer also counts as a failure, and with a dialog the cannot_load_data
        // toast appears.
        assertTrue(call(HttpCaller.GET, "empty", true).getmException() != null);
        assertTrue(ShadowToast.showedToast(cannotLoad));
        // With the server stopped the connection itself fails, and the listener still gets a
        // BaseVo with the exception, a non-OK status and request code 7.
        server.stop(0);
        BaseVo down = call(HttpCaller.POST, "service", true);
        assertTrue(down.getmException() != null);
        assertFalse(down.isStatusOK());
        assertEquals(7, down.getpRequestCode());
    }

    @Test
    public void cancelledCallClearsItsProgressDialog() {
        // This constructor takes no headers or body, and execute(true) shows a progress dialog and
        // returns the caller.
        HttpCaller caller = new HttpCaller(activity, HttpCaller.GET, base + "slow", vo -> answer = vo, 7).execute(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The 300 ms delay on /slow keeps the call running while it is cancelled, and the wait
        // then checks that the cancellation dismisses the dialog.
        caller.cancel(true);
        Device.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void asynckTaskHandsBackTheRawBodyOrTheOfflineMessage() {
        String[] result = new String[1];
        // AsynckTask passes its listener the raw body text along with the request code it was
        // given, which here is 3.
        new AsynckTask(activity, (text, from) -> result[0] = from + " " + text, base + "service", 3, false, "Get").execute();
        Device.waitFor(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("3 {\"Status\":200,\"Message\":\"GET "));
        result[0] = null;
        // The Post variant sends a JSON body; the result is the raw text, not parsed, so the
        // echoed body appears with its quotes escaped.
        new AsynckTask(activity, (text, from) -> result[0] = text, base + "service", "{\"a\":1}", 4, true, "Post").execute();
        Device.waitFor(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("{\"Status\":200,\"Message\":\"POST ") && result[0].endsWith(" {\\\"a\\\":1}\"}"));
        // With no active network the task skips the call and passes back the WSMBAvailable string
        // instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        result[0] = null;
        new AsynckTask(activity, (text, from) -> result[0] = text, base + "service", 5, false, "Get").execute();
        Device.waitFor(() -> result[0] != null);
        assertEquals(activity.getString(R.string.WSMBAvailable), result[0]);
    }
}
