/*
 * Robolectric tests of MainActivity's page navigation and system hooks. They cover an outer pager
 * of five pages, where index 3 holds the idle pages whose inner pager has notifications at 0 and
 * the clock at 1, and swipes between all of them. They also cover the stored DPI override, the
 * LOCK broadcast with and without device admin, the touch broadcast, uninstall and crash logging.
 * setUp installs a no-op default uncaught-exception handler and tearDown restores the earlier one;
 * starting the activity installs the crash handler that crash() later invokes.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrenex.ClockSkinCocoWallpaper.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The handler that was in place before the test is restored afterwards, so the one the
     * activity installs does not carry into other tests.
     */
    private Thread.UncaughtExceptionHandler saved;
    private Context app;
    private ComponentName admin;

    @Before
    public void setUp() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        app = WatchApp.getInstance();
        admin = new ComponentName(app, ScreenLocker.AdminReceiver.class);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // 500 ms of looper time lets delayed work posted by the activity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ViewPager pager(MainActivity a) {
        return (ViewPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Fragment shown(MainActivity a) {
        // A fragment whose view has a visible rectangle on screen is the page being shown.
        // Off-screen pages have none, and null means no fragment is visible.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getGlobalVisibleRect(new Rect())) return f;
        }
        return null;
    }

    private static void swipe(MainActivity a, float y0, float y1) {
        swipe(a, 100, y0, 100, y1);
    }

    private static void swipe(MainActivity a, float x0, float y0, float x1, float y1) {
        // One gesture: a down, ten moves 10 ms apart along the straight line, and an up at 110 ms.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        for (int i = 0; i < 60; i++) { // frames: the pagers settle in computeScroll
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            settle(a.getWindow().getDecorView());
        }
    }

    private static void settle(View v) {
        // The walk is depth-first over the whole tree, so every nested pager advances its scroll,
        // not only the outer one.
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            settle(((ViewGroup) v).getChildAt(i));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private void prefs(String dpi, String value) {
        // app_dpi turns the override on with "true"; app_dpi_value is the density to use.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_dpi", dpi).putString("app_dpi_value", value).commit();
    }

    @Test
    public void startShowsClockPage() {
        MainActivity a = start();
        // Start shows outer page 3 with the inner pager on the clock at 1, and the Cocos helper is
        // bound to this activity.
        assertEquals(3, pager(a).getCurrentItem());
        assertTrue(shown(a) instanceof IdleFragment);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpage)).getCurrentItem());
        assertSame(a, Cocos2dxHelper.getActivity());
    }

    @Test
    public void swipeAndSetCurrentItemReachEachPage() {
        MainActivity a = start();
        // The outer pages by index, 0 to 4.
        Class<?>[] pages = {QuickSettingFragment.class, QuickSettingsFragment.class, SettingsFragment.class,
                IdleFragment.class, WidgetFragment.class};
        for (int i = 0; i < 5; i++) {
            pager(a).setCurrentItem(i, false);
            idle();
            assertSame(pages[i], shown(a).getClass());
        }
        int h = a.getWindow().getDecorView().getHeight();
        // After the loop the pager is on page 4; each downward swipe moves one page back, first to
        // the idle pages and then to Settings.
        swipe(a, h * 0.2f, h * 0.8f);
        assertTrue(shown(a) instanceof IdleFragment);
        swipe(a, h * 0.2f, h * 0.8f);
        assertTrue(shown(a) instanceof SettingsFragment);
    }

    @Test
    public void swipesLeaveEmptyNotificationsAndSettingsPages() {
        MainActivity a = start();
        ViewPager idlePager = a.findViewById(R.id.viewpage);
        int w = a.getWindow().getDecorView().getWidth(), h = a.getWindow().getDecorView().getHeight();
        // Horizontal swipes move the inner idle pager; vertical swipes move the outer pager.
        swipe(a, w * 0.2f, h / 2f, w * 0.8f, h / 2f);
        assertEquals("right: notifications", 0, idlePager.getCurrentItem());
        swipe(a, w * 0.8f, h / 2f, w * 0.2f, h / 2f);
        assertEquals("left: the clock", 1, idlePager.getCurrentItem());
        swipe(a, w * 0.2f, h / 2f, w * 0.8f, h / 2f);
        // Swiping up from the notifications page still reaches the widgets page.
        swipe(a, w / 2f, h * 0.8f, w / 2f, h * 0.2f);
        assertEquals("up: widgets", 4, pager(a).getCurrentItem());
        pager(a).setCurrentItem(3, false);
        idle();
        swipe(a, w / 2f, h * 0.2f, w / 2f, h * 0.8f);
        assertEquals("down: settings", 2, pager(a).getCurrentItem());
        // A short swipe that starts at 97 % of the height, in the Settings page's empty bottom,
        // moves the outer pager up to the idle pages.
        swipe(a, w / 2f, h * 0.97f, w / 2f, h * 0.8f);
        assertEquals("up from the settings' empty bottom", 3, pager(a).getCurrentItem());
        pager(a).setCurrentItem(2, false);
        idle();
        // A swipe down into that bottom band lands on outer page 1.
        swipe(a, w / 2f, h * 0.8f, w / 2f, h * 0.97f);
        assertEquals("down from the settings' empty bottom", 1, pager(a).getCurrentItem());
    }

    @Test
    public void storedDpiIsActivityDensity() {
        prefs("true", "120");
        MainActivity a = start();
        assertEquals(120, a.getResources().getDisplayMetrics().densityDpi);
        assertEquals(120, a.getResources().getConfiguration().densityDpi);
        // Density is dpi / 160, so 120 gives 0.75.
        assertEquals(0.75f, a.getResources().getDisplayMetrics().density, 0.001f);
    }

    @Test
    public void dpiOnlyWhenEnabled() {
        int normal = start().getResources().getDisplayMetrics().densityDpi;
        prefs("false", "120");
        // With app_dpi "false" the stored value is ignored.
        assertEquals(normal, start().getResources().getDisplayMetrics().densityDpi);
        prefs("true", "60");
        MainActivity a = start();
        pager(a).setCurrentItem(2, false);
        idle();
        a.findViewById(R.id.app_dpi).performClick(); // 60 -> 0: DPI off, and the activity restarts
        // The restart is the started intent; building a new activity from it checks the density
        // once DPI is off.
        a = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(normal, a.getResources().getDisplayMetrics().densityDpi);
    }

    @Test
    public void lockWithAdminLocksScreen() {
        // With this receiver as an active admin, LOCK locks the keyguard.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        start();
        broadcast("com.renrenex.ClockSkinCoco.LOCK");
        assertTrue(locked());
    }

    @Test
    public void lockWithoutAdminAsksForAdmin() {
        MainActivity a = start();
        broadcast("com.renrenex.ClockSkinCoco.LOCK");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, i.getAction());
        // Without the admin, LOCK asks to add it and does not lock.
        assertEquals(admin, i.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(locked());
    }

    @Test
    public void lockSkippedWhenScreenOffOrDestroyed() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // While the screen is not interactive, LOCK does nothing.
        shadowOf(pm).setIsInteractive(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        broadcast("com.renrenex.ClockSkinCoco.LOCK");
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        shadowOf(pm).setIsInteractive(true);
        // After destroy, the activity no longer acts on LOCK.
        c.pause().stop().destroy();
        broadcast("com.renrenex.ClockSkinCoco.LOCK");
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void touchSendsScreenTouched() {
        MainActivity a = start();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A press sends SCREENTOUCHED once, and the move that follows sends none.
        assertEquals(1, shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.renrenex.ClockSkinCoco.SCREENTOUCHED".equals(i.getAction())).count());
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        assertEquals(1, shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.renrenex.ClockSkinCoco.SCREENTOUCHED".equals(i.getAction())).count());
    }

    @Test
    public void uninstallButtonRemovesAdminAndOpensDelete() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity a = start();
        pager(a).setCurrentItem(2, false);
        idle();
        a.findViewById(R.id.uninstall_button).performClick();
        // The admin is removed, and the delete screen opens for this package's URI.
        assertFalse(dpm.isAdminActive(admin));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
    }

    private void crash(String message) {
        // Calls whatever default handler is installed, here the one the activity set, passing a
        // cause so the log's exception chain can be checked.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException(message, new IllegalStateException("cause of " + message)));
    }

    @Test
    public void crashTraceAppendedOnNextStart() throws Exception {
        MainActivity a = start();
        crash("boom1");
        // The crash is written to a trace file in the app's private files.
        File trace = a.getFileStreamPath("WatchClockSkin_crash.trace");
        assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("boom1"));
        start();
        // The next start moves the trace, with its message and cause, into
        // WatchClockSkin_crash.txt on external storage and deletes the trace file.
        assertFalse(trace.exists());
        File log = new File(Environment.getExternalStorageDirectory(), "WatchClockSkin_crash.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("RuntimeException: boom1") && text.contains("cause of boom1"));
    }

    @Test
    public void crashLogKeepsEachStartsLatestTrace() throws Exception {
        start();
        crash("first");
        crash("second");
        start();
        crash("third");
        start();
        String text = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "WatchClockSkin_crash.txt").toPath()));
        // Within one run each crash replaces the trace, so "first" never reaches the log; later
        // starts append, which keeps "second" before "third".
        assertFalse(text.contains("first"));
        assertTrue(text.indexOf("second") >= 0 && text.indexOf("second") < text.indexOf("third"));
    }
}
