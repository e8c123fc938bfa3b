/*
 * Hosts the launcher's five fragments in a vertical pager built in code, keeps all of them alive
 * and opens on the idle page, and routes Cocos2d-x helper calls to the clock fragment inside that
 * page. Before the pager is built, onCreate installs a crash handler and rewrites the resource
 * density. The widget host listens while the activity is started, and the lock broadcast is
 * received until the activity is destroyed. Every touch-down is announced by broadcast, and the
 * accessors reach fragments by fixed positions in the pages array.
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The launcher: a vertical pager of quick status, quick settings, launcher settings, the idle
 * pages (notifications, clock, apps) and the widgets, opening on the idle pages.
 */
public class MainActivity extends FragmentActivity implements Cocos2dxHelper.Cocos2dxHelperListener {
    /**
     * Index of IdleFragment in pages; getIdleFragment casts that slot, so reordering pages must
     * keep this value in step.
     */
    private static final int IDLE_PAGE = 3;
    private static final int WIDGET_HOST_ID = 1024;

    /**
     * The fragments are created along with the activity and returned by getItem, so the adapter
     * always serves these same instances; getWidgetFragment relies on the widget page being last.
     */
    private final Fragment[] pages = {new QuickSettingFragment(), new QuickSettingsFragment(),
            new SettingsFragment(), new IdleFragment(), new WidgetFragment()};
    private VerticalViewPager pager;
    private WidgetHost widgetHost;
    private BroadcastReceiver lockReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are this activity's own fragments, so none is restored from a saved state
        super.onCreate(null);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        applyDpi();
        Cocos2dxHelper.init(this, this);
        widgetHost = new WidgetHost(this, WIDGET_HOST_ID);

        pager = new VerticalViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        // A limit equal to the page count keeps every page's view created, so no page is torn down
        // as the user pages away from it.
        pager.setOffscreenPageLimit(pages.length);
        pager.setCurrentItem(IDLE_PAGE);
        setContentView(pager);

        // TiltWakeService asks for the lock when the screen was not touched in time
        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new ScreenLocker(MainActivity.this).lockScreen();
            }
        };
        // Only senders holding WatchApp.BROADCAST_PERMISSION can deliver the lock request.
        registerReceiver(lockReceiver, new IntentFilter("com.renrenex.ClockSkinCoco.LOCK"), WatchApp.BROADCAST_PERMISSION, null);
    }

    // Uses the DPI chosen in SettingsFragment as the density of this activity's resources, and the
    // device's own density when none is chosen: the resources are shared with the application, so
    // an earlier choice stays in them until it is put back.
    private void applyDpi() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (Boolean.valueOf(prefs.getString("app_dpi", null))) {
            // Example: with app_dpi stored as "true" and app_dpi_value as "240", density becomes
            // 240/160 = 1.5. Without app_dpi, the system display's density is used.
            // Integer.valueOf throws NumberFormatException on a value that is not a number.
            dpi = Integer.valueOf(prefs.getString("app_dpi_value", "0"));
        }
        Configuration config = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.densityDpi = dpi;
        metrics.densityDpi = dpi;
        metrics.density = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // scaledDensity gets the same value, so sp text sizes here ignore the user's font scale.
        metrics.scaledDensity = metrics.density;
        getResources().updateConfiguration(config, metrics);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Widget host listening is paired with onStart and onStop, so it runs only while the
        // activity is started.
        widgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        widgetHost.stopListening();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver spans the whole life of the
        // activity.
        unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Sent on each finger-down before the event is dispatched, including touches the pager
            // goes on to consume.
            sendBroadcast(new Intent("com.renrenex.ClockSkinCoco.SCREENTOUCHED"));
        }
        return super.dispatchTouchEvent(event);
    }

    private IdleFragment getIdleFragment() {
        return (IdleFragment) pages[IDLE_PAGE];
    }

    public void setAppStyle(int style) {
        getIdleFragment().setAppStyle(style);
    }

    public int getAppStyle() {
        return getIdleFragment().getAppStyle();
    }

    public CocosClockFragment getCocosFragment() {
        return getIdleFragment().getClockFragment();
    }

    public WidgetFragment getWidgetFragment() {
        return (WidgetFragment) pages[pages.length - 1];
    }

    public WidgetHost getWidgetHost() {
        return widgetHost;
    }

    @Override
    public void runOnGLThread(Runnable runnable) {
        // Runnables are dropped while the idle fragment has no clock fragment.
        CocosClockFragment clock = getCocosFragment();
        if (clock != null) {
            clock.runOnGLThread(runnable);
        }
    }

    @Override
    public void showDialog(final String title, final String message) {
        // Posted to the UI thread so the dialog can be requested from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public boolean isScreenOn() {
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    // Turns the screen on, as TiltWakeService does
    public void wakeScreen() {
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wake");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the 10-second timeout caps how
        // long the lock is held.
        wakeLock.acquire(10 * 1000L);
        wakeLock.release();
    }

    public void showMainPage() {
        pager.setCurrentItem(IDLE_PAGE, true);
    }

    // Drops the device admin, then asks the system to uninstall this package
    public void exitApp() {
        new ScreenLocker(this).removeAdmin();
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
    }
}
