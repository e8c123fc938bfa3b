package com.renrenex.ClockSkinCoco;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * The application: reachable from every class through getInstance(), and holding the launcher's
 * plain state flags that the pages switch as they are shown or hidden.
 */
public class WatchApp extends Application {
    // Held by the senders and receivers of the app's own broadcasts, declared in the manifest
    static final String BROADCAST_PERMISSION = "com.renrenex.ClockSkinCocoWallpaper.permission.BROADCAST";
    private static WatchApp instance;
    private static boolean notificationsEnabled = false;
    private static boolean sensorsEnabled = true;
    private static boolean appListVisible = false;
    private static boolean onlyScroll = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static WatchApp getInstance() {
        return instance;
    }

    // Shorter side of the display in pixels
    public int getMinScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    public static void setSensorsEnabled(boolean enabled) {
        sensorsEnabled = enabled;
    }

    public static void setAppListVisible(boolean visible) {
        appListVisible = visible;
    }

    public static void setOnlyScroll(boolean scroll) {
        onlyScroll = scroll;
    }

    // Puts the page flags back to their defaults
    public static void reset() {
        notificationsEnabled = false;
        sensorsEnabled = true;
        appListVisible = false;
        onlyScroll = false;
    }
}
