package com.dalbelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.WindowManager;

import org.apache.cordova.screensetting.ScreenSetting;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSettingTest {

    @Test
    public void keepsTheScreenOnAndLetsItTurnOff() throws Exception {
        CordovaHost host = new CordovaHost();

        assertEquals("S01 sOK", host.call("ScreenSetting", "keepScreenOn", "[]"));
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOnFlag(host));
        assertSame(host.activity.webView().getPluginManager().getPlugin("ScreenSetting"), ScreenSetting.getInstance());

        assertEquals("S01 sOK", host.call("ScreenSetting", "keepScreenOff", "[]"));
        assertEquals(0, keepScreenOnFlag(host));
    }

    private static int keepScreenOnFlag(CordovaHost host) {
        return host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }
}
