package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.wm.superinstaller.AppList;
import com.wm.superinstaller.Login;
import com.wm.superinstaller.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: launches SplashScreen on Robolectric as a device would, with the backend stand-in
 * running, and prints each screen it reaches. With -DappId=… it types that App ID into Login and
 * signs in. The last screen's picture is saved under target/screens.
 * Run: mvn test -Dtest=Start [-DappId=ACME-2041]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println(Device.describe(screen));
        screen = Device.open(Login.class);
        System.out.println(Device.describe(screen));
        String appId = System.getProperty("appId");
        if (appId != null && !appId.isEmpty()) {
            Device.signIn((Login) screen, appId);
            Device.waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(Device.app()).peekNextStartedActivity() != null);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            } else {
                screen = Device.open(AppList.class);
                long logos = System.currentTimeMillis() + 2000;
                Device.waitFor(() -> System.currentTimeMillis() > logos);
                System.out.println(Device.describe(screen));
            }
        }
        File picture = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        picture.getParentFile().mkdirs();
        Device.picture(screen, picture);
        System.out.println("Picture of the last screen: " + picture.getAbsolutePath());
        backend.stop();
    }
}
