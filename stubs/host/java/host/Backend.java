/*
 * Serves the app's JSON service, logo and setup-file requests over HTTP on a loopback port the
 * system picks, answering from the bundled backend.json. The constructor points Constant's
 * service, image and setup paths at that port, so it must be created before the app makes a
 * request, and stop should be called after. POST requests under Service1.svc are dispatched by the
 * last path segment. Each _Login body and each accepted UpdateApplicationList body is recorded
 * under the object's lock, and tests read them as copies. A logo is a solid 64-pixel PNG coloured
 * from the name's hash, and a setup file is properties text naming package, versionCode and
 * versionName.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.utility.Constant;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (the Service1.svc JSON web service and its Upload/Logo and
 * Upload/SetUp files), which can't be had here. It serves on a loopback port from its data file,
 * backend.json, and answers from the data and the request: _Login, _ApplicationHistory and
 * UpdateApplicationList, whose reports it keeps. A setup file is a stand-in too: text naming the
 * package and version that installing it gives.
 */
public class Backend {
    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> logins = new ArrayList<>();

    public Backend() throws IOException {
        data = new Gson().fromJson(new InputStreamReader(Backend.class.getResourceAsStream("/backend.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Constant.ServicePath = base + "Service1.svc/";
        Constant.ImagePath = base + "Upload/Logo/";
        Constant.SetUp = base + "Upload/SetUp/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The UpdateApplicationList bodies received, oldest first. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The _Login bodies received, oldest first. */
    public synchronized List<JsonObject> logins() {
        return new ArrayList<>(logins);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (path.startsWith("/Service1.svc/") && exchange.getRequestMethod().equals("POST")) {
                JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8), JsonObject.class);
                send(exchange, 200, "application/json", service(name, body).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/Upload/Logo/") && version("LogoName", name) != null) {
                send(exchange, 200, "image/png", logo(name));
            } else if (path.startsWith("/Upload/SetUp/") && version("SetupName", "/" + name) != null) {
                JsonObject version = version("SetupName", "/" + name);
                String setup = "package=" + application("ApplicationId", version.get("ApplicationId").getAsString())
                        .get("PackageName").getAsString() + "\nversionCode=" + version.get("VersionCode").getAsInt()
                        + "\nversionName=" + version.get("Version").getAsString() + "\n";
                send(exchange, 200, "application/vnd.android.package-archive", setup.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject service(String method, JsonObject body) {
        switch (method) {
            case "_Login": {
                logins.add(body);
                JsonObject customer = find(data.getAsJsonArray("customers"), "AppId", text(body, "AppId"));
                if (customer == null) {
                    return answer(404, "Invalid App ID.");
                }
                JsonObject customerData = new JsonObject();
                customerData.add("CustomerToken", customer.get("CustomerToken"));
                JsonArray list = new JsonArray();
                for (JsonElement token : customer.getAsJsonArray("Applications")) {
                    list.add(details(application("ApplicationToken", token.getAsString())));
                }
                JsonObject answer = answer(200, "Success");
                answer.add("Data", customerData);
                answer.add("ApplicationList", list);
                return answer;
            }
            case "_ApplicationHistory": {
                JsonObject application = application("ApplicationToken", text(body, "ApplicationToken"));
                if (application == null) {
                    return answer(404, "Application not found.");
                }
                JsonObject answer = answer(200, "Success");
                answer.add("Data", application.get("Versions"));
                return answer;
            }
            case "UpdateApplicationList": {
                if (find(data.getAsJsonArray("customers"), "CustomerToken", text(body, "CustomerToken")) == null) {
                    return answer(401, "Invalid customer token.");
                }
                JsonArray installed = new JsonArray();
                for (JsonElement entry : body.getAsJsonArray("ApplicationList")) {
                    JsonObject application = application("ApplicationToken", text(entry.getAsJsonObject(), "ApplicationToken"));
                    if (application == null) {
                        return answer(404, "Application not found.");
                    }
                    installed.add(details(application));
                }
                reports.add(body);
                JsonObject answer = answer(200, "Application list updated.");
                answer.add("Data", installed);
                return answer;
            }
            default:
                return answer(404, "Unknown method " + method + ".");
        }
    }

    private static JsonObject answer(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        answer.addProperty("Message", message);
        return answer;
    }

    /** The application as the app list shows it: without its history, with its newest version. */
    private static JsonObject details(JsonObject application) {
        JsonObject details = application.deepCopy();
        details.remove("Versions");
        details.add("LastVersion", application.getAsJsonArray("Versions").get(0));
        return details;
    }

    private JsonObject application(String key, String value) {
        return find(data.getAsJsonArray("applications"), key, value);
    }

    private JsonObject version(String key, String value) {
        for (JsonElement application : data.getAsJsonArray("applications")) {
            JsonObject version = find(application.getAsJsonObject().getAsJsonArray("Versions"), key, value);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (value != null && value.equals(text(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A solid square in a colour of the logo's own. */
    private static byte[] logo(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
