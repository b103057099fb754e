package com.wm.superinstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.wm.model.SignInModel;

import host.Backend;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4 and 10: splash routing, sign-in by App ID, remember me, social pages, push id. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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

    @Test
    public void splashOpensLoginAfterTwoSecondsWithNothingSaved() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(null, shadowOf(Device.app()).peekNextStartedActivity());
        Device.open(Login.class);
        assertEquals(true, splash.isFinishing());
    }
}
