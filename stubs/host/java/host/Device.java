package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wm.superinstaller.Login;
import com.wm.superinstaller.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The device's part in the start and the tests, played with Robolectric's shadows: the user's
 * taps and permission answers, the screens that open, and the package installer.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run, as time passes, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap: the click, then the button animation's time. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * The user types the App ID into Login (once its push registration is stored) and taps Sign
     * in, granting the phone-state permission when asked.
     */
    public static Login signIn(Login login, String appId) {
        waitFor(() -> !app().getSharedPreferences("prefName", 0).getString("registration_id", "").isEmpty());
        ((EditText) login.findViewById(R.id.Edt_AppId)).setText(appId);
        boolean asks = login.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
        tap(login.findViewById(R.id.signin));
        if (asks) {
            tapDialogOk();
            answerPermission(login, true);
        }
        return login;
    }

    /** Waits for the next screen that was started, and brings it up with its intent. */
    public static <T extends Activity> T open(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("opened " + started[0].getComponent().getClassName());
        }
        T opened = Robolectric.buildActivity(screen, started[0]).setup().get();
        // A plain start is kept as one for a result too; dropped here, it is not taken for the
        // installer's later.
        ShadowActivity.IntentForResult asForResult = shadowOf(opened).peekNextStartedActivityForResult();
        if (asForResult != null && started[0].filterEquals(asForResult.intent)) {
            shadowOf(opened).getNextStartedActivityForResult();
        }
        return opened;
    }

    /** The user answers the permission request the screen made last; granted or refused. */
    public static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).getNextStartedActivityForResult();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The user refuses the screen's last permission request, then refuses it again with "don't ask
     * again": the first refusal must be asked again, the second must not.
     */
    public static void refuseTwice(Activity activity) {
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        String permission = first.requestedPermissions[0];
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.setShouldShowRequestPermissionRationale(permission, true);
        answerPermission(activity, false);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        if (again == first || again.requestCode != first.requestCode || !again.requestedPermissions[0].equals(permission)) {
            throw new AssertionError("a refused " + permission + " was not asked again");
        }
        packages.setShouldShowRequestPermissionRationale(permission, false);
        answerPermission(activity, false);
        if (shadowOf(activity).getLastRequestedPermission() != again) {
            throw new AssertionError(permission + " was asked again after \"don't ask again\"");
        }
    }

    /** Taps OK on the dialog shown last. */
    public static void tapDialogOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The package installer: installs the setup file the screen handed over, a package of the
     * version the file names, and returns to the screen.
     */
    public static void install(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Properties setup = new Properties();
        setup.load(Files.newBufferedReader(new File(request.intent.getData().getPath()).toPath()));
        installPackage(setup.getProperty("package"), Integer.parseInt(setup.getProperty("versionCode")), setup.getProperty("versionName"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** An installed package of that version, with a launcher screen. */
    public static void installPackage(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        shadowOf(app().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** The screen's name and each text it shows. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the screen as PNG (needs Robolectric's native graphics). */
    public static void picture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A second frame, later, shows where running fades (such as a logo's) have got to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
