package com.dalbelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs with robolectric.bindRealServices (pom.xml): a binding creates the manifest's service. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    @Test
    public void keepsMyForegroundServiceBoundInTheForegroundWhileTheAppLives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        CordovaHost host = new CordovaHost();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, MyForegroundService.class), shadowOf(app).getNextStartedService().getComponent());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        int foreground = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
        assertEquals(foreground, shown.get(0).flags & foreground);

        assertEquals("S01 sForegroundServicePlugin has been initialized", host.call("ForegroundService", "anything", "[]"));

        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        host.controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
