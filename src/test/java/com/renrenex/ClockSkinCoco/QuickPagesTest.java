/*
 * Tests the pages of MainActivity's outer pager: the status page (page 0), quick settings (page
 * 1), launcher settings (page 2), and the tilt-to-wake and screen-lock path used from page 3.
 * start builds the activity, switches pages through the first child of the content view, and
 * drains started activities, so next() sees only intents caused by the test. Telephony is faked at
 * two levels: the static phone service is replaced by a proxy that reports a SIM card, and the
 * listener the page registers with TelephonyManager is fed signal and service states directly.
 * Icons are compared by the resource id their drawable was created from. Tilt-wake and lock timing
 * use real threads and wall-clock polling.
 */
package com.renrenex.ClockSkinCoco;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.hardware.*;
import android.media.AudioManager;
import android.net.wifi.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.*;
import android.view.*;
import android.widget.*;

import com.android.internal.telephony.ITelephony;
import com.renrenex.ClockSkinCocoWallpaper.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickPagesTest {
    /**
     * This is the action broadcast when the screen should be locked. lockWithin polls for it and
     * lockGoesThroughTheAdminOrAsksForIt sends it.
     */
    static final String LOCK = "com.renrenex.ClockSkinCoco.LOCK";
    WatchApp app;
    MainActivity act;
    TelephonyManager tm;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The application singleton gives the same preferences and TelephonyManager that the
        // activity uses.
        app = WatchApp.getInstance();
        tm = app.getSystemService(TelephonyManager.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sim(true);
    }

    @After
    public void tearDown() {
        // The proxy is stored in a static field, so it must be cleared or it would carry over into
        // later tests.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    // hasIccCard asks the phone service, which the host leaves without a card
    void sim(boolean card) {
        // The proxy answers every boolean method with true only when the method name starts with
        // "hasIccCard". Every int method gets 0 and everything else gets null. With card false,
        // the field is cleared instead.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", card ? Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ITelephony.class}, (p, m, a) -> m.getReturnType() == boolean.class
                        ? m.getName().startsWith("hasIccCard") : m.getReturnType() == int.class ? (Object) 0 : null) : null);
    }

    /**
     * Draining the started activities leaves the queue empty, so a later next() returns only what
     * a click in the test opened.
     */
    void start(int page) {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(page);
        while (next() != null) ;
    }

    void page(int page) {
        // The outer pager is found as the first child of the content view. Waiting one second of
        // looper time lets delayed work from the page switch run.
        idle();
        ((ViewPager) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T v(int id) {
        return act.findViewById(id);
    }

    /**
     * The result is 0 when the ImageView has no drawable. Tests use 0 to mean that an icon was
     * cleared.
     */
    int res(int id) {
        Drawable d = ((ImageView) v(id)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    void click(int id) {
        v(id).performClick();
        idle();
    }

    Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Only the GSM asu reading and the EVDO dBm reading are overridden. The bands test varies one
     * while keeping the other at a value that maps to the lowest level (asu 99 or -120 dBm).
     */
    static SignalStrength signal(int asu, int evdoDbm) {
        return new SignalStrength() {
            @Override
            public int getGsmSignalStrength() {
                return asu;
            }

            @Override
            public int getEvdoDbm() {
                return evdoDbm;
            }
        };
    }

    /**
     * The voice registration state is the only part set.
     */
    static ServiceState service(int state) {
        return ServiceStateBuilder.newBuilder().setVoiceRegState(state).build();
    }

    /**
     * This is the listener the page registered with TelephonyManager. Reporting in-service first
     * matters because out-of-service switches the signal icon to signal_no.
     */
    PhoneStateListener inService() {
        PhoneStateListener l = shadowOf(tm).getListener();
        l.onServiceStateChanged(service(ServiceState.STATE_IN_SERVICE));
        return l;
    }

    /**
     * The device is passed as EXTRA_DEVICE, the way connection broadcasts carry it.
     */
    void bt(String action, BluetoothDevice d) {
        act.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
    }

    @Test
    public void statusPageShowsSignalNetworkOperatorBluetoothAndDate() {
        shadowOf(tm).setNetworkOperatorName("Coco Tel");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
        start(0);
        // A bonded phone device is enough for the connected icon right after start.
        assertEquals(R.drawable.phone_connected, res(R.id.bt_phone_stat));
        PhoneStateListener l = inService();
        assertEquals("Coco Tel", ((TextView) v(R.id.sim_oprator)).getText().toString());
        l.onSignalStrengthsChanged(signal(12, -120));
        assertEquals(R.drawable.signal_4, res(R.id.sim_status));
        l.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(R.drawable.network_2g, res(R.id.network_stat));
        // LTE is expected to show the same network_3g icon as other faster types, while EDGE shows
        // network_2g.
        l.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(R.drawable.network_3g, res(R.id.network_stat));
        l.onServiceStateChanged(service(ServiceState.STATE_OUT_OF_SERVICE));
        assertEquals(R.drawable.signal_no, res(R.id.sim_status));
        inService();
        // Airplane mode overrides the signal icon with signal_plane and clears the network-type
        // icon.
        act.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        assertEquals(R.drawable.signal_plane, res(R.id.sim_status));
        assertEquals(0, res(R.id.network_stat));
        bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone);
        assertEquals(R.drawable.phone_disconnect, res(R.id.bt_phone_stat));
        bt(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
        assertEquals(R.drawable.phone_connected, res(R.id.bt_phone_stat));
        // The date view must begin with the full weekday name, a space, the day of month and
        // another space, in the default locale.
        Calendar c = Calendar.getInstance();
        String date = ((TextView) v(R.id.dayOfWeek)).getText().toString();
        assertTrue(date, date.startsWith(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
                + " " + c.get(Calendar.DAY_OF_MONTH) + " "));
    }

    @Test
    public void signalLevelsChangeAtTheirBandEdges() {
        start(0);
        PhoneStateListener l = inService();
        int[] icons = {R.drawable.signal_0, R.drawable.signal_1, R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4};
        // Each pair is an asu value and the expected level. Levels change at asu 3, 5, 8 and 12,
        // and 99 counts as level 0.
        int[][] asu = {{2, 0}, {3, 1}, {4, 1}, {5, 2}, {7, 2}, {8, 3}, {11, 3}, {12, 4}, {31, 4}, {99, 0}};
        for (int[] a : asu) {
            l.onSignalStrengthsChanged(signal(a[0], -120));
            assertEquals("asu " + a[0], icons[a[1]], res(R.id.sim_status));
        }
        // With asu at 99, the EVDO dBm decides the level. Level 1 starts at -110, level 2 at -103,
        // level 3 at -98 and level 4 at -91.
        int[][] dbm = {{-111, 0}, {-110, 1}, {-104, 1}, {-103, 2}, {-99, 2}, {-98, 3}, {-92, 3}, {-91, 4}};
        for (int[] d : dbm) {
            l.onSignalStrengthsChanged(signal(99, d[0]));
            assertEquals("dBm " + d[0], icons[d[1]], res(R.id.sim_status));
        }
        // asu 9 gives level 3 and -100 dBm gives level 2. The icon must show the higher of the
        // two, signal_3.
        l.onSignalStrengthsChanged(signal(9, -100));
        assertEquals("the stronger reading", R.drawable.signal_3, res(R.id.sim_status));
        // An EVDO value of -1 or Integer.MAX_VALUE must be ignored, leaving asu 4's level 1.
        for (int unknown : new int[]{-1, Integer.MAX_VALUE}) {
            l.onSignalStrengthsChanged(signal(4, unknown));
            assertEquals("no EVDO reading " + unknown, R.drawable.signal_1, res(R.id.sim_status));
        }
        // Without a card the page must not show a network type, even with a strong signal.
        sim(false);
        l.onSignalStrengthsChanged(signal(31, -120));
        assertEquals("no SIM: no network type", 0, res(R.id.network_stat));
    }

    @Test
    public void phoneListenerEndsWithThePageAndNoTelephonyLeavesNoOperator() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A listener with nonzero event flags is registered during setup. After destroy the flags
        // must be 0, so the page stops listening when it goes away.
        assertNotEquals(0, shadowOf(tm).getEventFlags());
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(tm).getEventFlags());
        // The telephony service is taken out of the base context before setup. The status page
        // must then come up with an empty operator text.
        c = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(c.get().getBaseContext())).removeSystemService(Context.TELEPHONY_SERVICE);
        act = c.setup().get();
        page(0);
        assertEquals("", ((TextView) v(R.id.sim_oprator)).getText().toString());
    }

    @Test
    public void quickSettingsTogglesCycleWriteAndOpenTheirScreens() {
        // SIM_STATE_READY makes the mobile-data button open its screen. The SIM_STATE_ABSENT case
        // at the end shows a toast instead.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        start(1);
        AudioManager am = act.getSystemService(AudioManager.class);
        // Each tap of the ringer button moves to the next mode in this order: vibrate, silent,
        // normal.
        int[] modes = {RINGER_MODE_VIBRATE, RINGER_MODE_SILENT, RINGER_MODE_NORMAL};
        int[] ringIcons = {R.drawable.smart_watch_notify_send_style1_selected,
                R.drawable.smart_watch_notify_send_style2_selected, R.drawable.smart_watch_notify_send_style3_selected};
        // The notification button cycles the pair turnon/highcontrast through "true true", "false
        // false" and "true false". The off icon shows only while turnon is false (i == 1).
        String[] notif = {"true true", "false false", "true false"};
        for (int i = 0; i < 3; i++) {
            click(R.id.notify_send_style_1);
            assertEquals(modes[i], am.getRingerMode());
            assertEquals(ringIcons[i], res(R.id.notify_send_style_1));
            click(R.id.notify_send_style_2);
            assertEquals(notif[i], prefs.getString("watch.notif.turnon", "") + " " + prefs.getString("watch.notif.highcontrast", ""));
            assertEquals(i == 1 ? R.drawable.smart_watch_notification_off : R.drawable.smart_watch_notification_on,
                    res(R.id.notify_send_style_2));
        }
        // The loop ends in normal mode, so the status text must start with the normal-mode string.
        assertTrue(((TextView) v(R.id.notify_send_status_text)).getText().toString().startsWith(act.getString(R.string.setting_normal)));
        click(R.id.system_airplane_mode);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, next().getAction());
        click(R.id.system_connected_device);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
        click(R.id.mobile_data_settings);
        // Mobile data opens a settings activity by explicit class name, not by an action.
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", next().getComponent().getClassName());
        // Brightness steps through 64, 128, 191 and 255, then wraps to 1, each with its own icon.
        int[] bright = {64, 128, 191, 255, 1};
        int[] brightIcons = {R.drawable.ic_bright_25, R.drawable.ic_bright_med, R.drawable.ic_bright_75,
                R.drawable.ic_bright_high, R.drawable.ic_bright_low};
        for (int i = 0; i < 5; i++) {
            click(R.id.bright_but);
            assertEquals(bright[i], Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
            assertEquals(brightIcons[i], res(R.id.bright_but));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        WifiManager wifi = act.getSystemService(WifiManager.class);
        for (boolean on : new boolean[]{true, false}) {
            click(R.id.bt_stat);
            assertEquals(on, adapter.isEnabled());
            assertEquals(on ? R.drawable.bt_on : R.drawable.bt_off, res(R.id.bt_stat));
        }
        // Wi-Fi starts from whatever state the shadow reports. The first tap flips it and the
        // second restores it. An enabled radio with no signal data shows wifi_0.
        for (boolean on : new boolean[]{!wifi.isWifiEnabled(), wifi.isWifiEnabled()}) {
            click(R.id.wifi_status);
            assertEquals(on, wifi.isWifiEnabled());
            assertEquals(on ? R.drawable.wifi_0 : R.drawable.wifi_off, res(R.id.wifi_status));
        }
        assertTrue(v(R.id.bt_stat).performLongClick());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next().getAction());
        assertTrue(v(R.id.wifi_status).performLongClick());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());

        // A new activity is started so the page reads the absent SIM state.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        start(1);
        click(R.id.mobile_data_settings);
        assertNull(next());
        assertEquals(act.getString(R.string.mobiledata_remind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightnessLevelBandsDecideTheNextStep() {
        start(1);
        // the value read -> the value the next tap writes (one level up)
        int[][] steps = {{59, 64}, {60, 128}, {119, 128}, {120, 191}, {189, 191}, {190, 255}, {249, 255}, {250, 1}};
        // The pairs put the band edges at 60, 120, 190 and 250. A reading of 250 or more wraps to
        // 1.
        for (int[] s : steps) {
            Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, s[0]);
            click(R.id.bright_but);
            assertEquals("from " + s[0], s[1], Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        }
    }

    @Test
    public void wifiSignalBandsAndTheDelayedRefresh() {
        start(1);
        WifiManager wifi = act.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        int[] icons = {R.drawable.wifi_0, R.drawable.wifi_1, R.drawable.wifi_2, R.drawable.wifi_3, R.drawable.wifi_4};
        // Each pair is an RSSI and the expected level. The edges are -55, -70, -85 and -100, and
        // anything above -55 is level 4.
        int[][] bands = {{-54, 4}, {-55, 3}, {-69, 3}, {-70, 2}, {-84, 2}, {-85, 1}, {-99, 1}, {-100, 0}};
        wifi.setWifiEnabled(true);
        for (int[] b : bands) {
            shadowOf(info).setRssi(b[0]);
            act.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            idle();
            assertEquals("rssi " + b[0], icons[b[1]], res(R.id.wifi_status));
        }
        click(R.id.wifi_status);
        assertEquals(R.drawable.wifi_off, res(R.id.wifi_status));
        // The button turns Wi-Fi back on. The icon first shows wifi_0 and only shows the -60 level
        // (wifi_3) after five seconds of looper time, so the refresh is delayed.
        shadowOf(info).setRssi(-60);
        click(R.id.wifi_status);
        assertEquals(R.drawable.wifi_0, res(R.id.wifi_status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.wifi_3, res(R.id.wifi_status));
    }

    TiltWakeService service(Intent intent) {
        // A sensor with type 22 is registered before the service starts, so the service can find
        // the sensor that tilt() later reads with getDefaultSensor(22).
        Sensor tilt = ShadowSensor.newInstance(22);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(tilt);
        return Robolectric.buildService(TiltWakeService.class, intent).create().startCommand(0, 1).get();
    }

    // A tilt event (value) with the screen on or off; true if it woke the screen
    boolean tilt(TiltWakeService s, float value, boolean screenOn) {
        SensorManager sm = s.getSystemService(SensorManager.class);
        PowerManager pm = s.getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(screenOn);
        // Wake locks are cleared first, so any lock seen afterwards came from this one event.
        ShadowPowerManager.clearWakeLocks();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(22)).setValues(new float[]{value}).build());
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        // The screen goes back to interactive so later steps are not affected.
        shadowOf(pm).setIsInteractive(true);
        // A wake counts only if a lock tagged "wake" was acquired once and has already been
        // released.
        return wl != null && "wake".equals(shadowOf(wl).getTag()) && shadowOf(wl).getTimesHeld() == 1 && !wl.isHeld();
    }

    boolean lockWithin(long ms) throws InterruptedException {
        // This polls real time every 50 ms, because the lock broadcast can come from another
        // thread and not from the main looper.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // The broadcast list is copied before streaming, since another thread may add to it
            // during the scan.
            if (new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> LOCK.equals(i.getAction()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void raiseToWakeButtonRunsTiltWakeAndTheLockFollows() throws Exception {
        // A timeout of "0" lets the lock follow the wake straight away.
        prefs.edit().putString("turnOnTimeout", "0").commit();
        start(1);
        click(R.id.system_screenon_guesture);
        assertEquals("true", prefs.getString("swlauncher.persist.sys.raise.wakeup", null));
        assertEquals(R.drawable.smart_watch_screenon_guesture_on, res(R.id.system_screenon_guesture));
        // Turning the gesture on must start TiltWakeService. That same intent is then used to
        // build the service under test.
        Intent started = shadowOf(act).getNextStartedService();
        assertEquals(TiltWakeService.class.getName(), started.getComponent().getClassName());
        assertTrue(tilt(service(started), 1, false));
        Intent ask = null;
        for (int i = 0; i < 100 && ask == null; i++, Thread.sleep(50)) { // LOCK comes from the service's thread
            idle();
            ask = next();
        }
        // No device admin is active, so the lock must turn into a request to add one. This is the
        // same request lockGoesThroughTheAdminOrAsksForIt checks.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        click(R.id.system_screenon_guesture);
        assertEquals("false", prefs.getString("swlauncher.persist.sys.raise.wakeup", null));
        assertEquals(TiltWakeService.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tiltWakesOnlyWithScreenOffAndLocksAfterTimeoutUnlessTouched() throws Exception {
        // With "2" here, the last step expects the lock no earlier than 2000 ms after the wake.
        prefs.edit().putString("turnOnTimeout", "2").commit();
        start(3);
        TiltWakeService s = service(new Intent(act, TiltWakeService.class));
        assertFalse("screen on", tilt(s, 1, true));
        assertFalse("no tilt", tilt(s, 0, false));
        assertTrue(tilt(s, 1, false));
        // A touch on the activity after the wake must cancel the pending lock, so none arrives
        // within 3 s.
        act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertFalse("touched", lockWithin(3000));
        long t0 = System.currentTimeMillis();
        assertTrue(tilt(s, 1, false));
        // The first second lies inside the 2 s timeout, so no lock yet. The next 5 s must bring
        // one.
        assertFalse("before the timeout", lockWithin(1000));
        assertTrue(lockWithin(5000));
        assertTrue(System.currentTimeMillis() - t0 >= 2000);
    }

    @Test
    public void lockGoesThroughTheAdminOrAsksForIt() {
        start(3);
        ComponentName admin = new ComponentName(act, ScreenLocker.AdminReceiver.class);
        KeyguardManager km = act.getSystemService(KeyguardManager.class);
        // While the screen is off, LOCK must do nothing.
        shadowOf(act.getSystemService(PowerManager.class)).setIsInteractive(false);
        act.sendBroadcast(new Intent(LOCK));
        idle();
        assertNull("screen already off", next());
        shadowOf(act.getSystemService(PowerManager.class)).setIsInteractive(true);
        act.sendBroadcast(new Intent(LOCK));
        idle();
        Intent ask = next();
        // The request must name AdminReceiver as the admin to enable, and the keyguard stays
        // unlocked.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(km.isKeyguardLocked());
        // Once that admin is active, LOCK locks the keyguard directly and opens no activity.
        shadowOf(act.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        act.sendBroadcast(new Intent(LOCK));
        idle();
        assertNull(next());
        assertTrue(km.isKeyguardLocked());

        List<String> local = new ArrayList<>();
        // Admin enable and disable must both be announced through LocalBroadcastManager. The
        // filter subclass adds the second action in its initializer.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                local.add(i.getAction());
            }
        }, new IntentFilter("BROADCAST_ADMIN_ENABLED") {{ addAction("BROADCAST_ADMIN_DISABLED"); }});
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // One posted notification lets the test see that enabling the admin keeps it, while
        // disabling clears it.
        nm.notify(1, new Notification());
        new ScreenLocker.AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        idle();
        assertEquals(1, shadowOf(nm).size());
        new ScreenLocker.AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        idle();
        assertEquals(Arrays.asList("BROADCAST_ADMIN_ENABLED", "BROADCAST_ADMIN_DISABLED"), local);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void launcherSettingsDpiZoomSkinPrefsUninstallAndQuit() {
        start(2);
        // Each tap lowers the DPI by 20 from 160 down to 60, then goes to 0 (stored with app_dpi
        // "false"), then back to 160. Each tap also finishes the activity and restarts it with its
        // own intent.
        for (int dpi : new int[]{160, 140, 120, 100, 80, 60, 0, 160}) {
            click(R.id.app_dpi);
            assertEquals(String.valueOf(dpi), prefs.getString("app_dpi_value", null));
            assertEquals(String.valueOf(dpi != 0), prefs.getString("app_dpi", null));
            assertTrue(act.isFinishing());
            assertEquals(act.getIntent(), next());
        }
        // The earlier activity is finishing, so a fresh one is started for the remaining buttons.
        start(2);
        click(R.id.app_display_zoom);
        assertEquals(1, Settings.System.getInt(act.getContentResolver(), "zoom_display", -1));
        assertEquals(R.drawable.ic_display_zoom_on, res(R.id.app_display_zoom));
        click(R.id.app_display_normal);
        assertEquals(0, Settings.System.getInt(act.getContentResolver(), "zoom_display", -1));
        assertEquals(R.drawable.ic_display_normal_on, res(R.id.app_display_normal));
        click(R.id.open_skin_prefs);
        Dialog prefsDialog = ShadowDialog.getLatestDialog();
        assertTrue(prefsDialog.isShowing());
        assertNotNull(prefsDialog.findViewById(R.id.TurnOnTimeout));
        click(R.id.uninstall_button);
        Intent delete = next();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + act.getPackageName(), delete.getDataString());

        ComponentName home = new ComponentName(act, MainActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // A preferred home activity is registered for MainActivity, so quitting can be checked by
        // whether it is removed.
        act.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
        click(R.id.quit);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must keep the activity and the home preference. Only the positive
        // button finishes the activity and clears the preference.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(act.isFinishing());
        assertEquals(1, preferred());
        click(R.id.quit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
        assertEquals(0, preferred());
    }

    /**
     * This returns the number of preferred activities registered for this package.
     */
    int preferred() {
        return act.getPackageManager().getPreferredActivities(new ArrayList<>(), new ArrayList<>(), act.getPackageName());
    }

    @Test
    public void screenshotsOfTheThreePages() throws Exception {
        shadowOf(tm).setNetworkOperatorName("Coco Tel");
        start(0);
        // asu 9 gives the status page a mid-level signal icon for the screenshot.
        inService().onSignalStrengthsChanged(signal(9, -120));
        String[] names = {"quick_status", "quick_settings", "settings"};
        int[] shown = {R.id.dayOfWeek, R.id.bright_but, R.id.app_dpi};
        for (int i = 0; i < 3; i++) {
            page(i);
            View root = act.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/" + names[i] + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // After each page switch, that page's representative view must be visible on screen,
            // which shows the pager really moved.
            assertTrue(names[i], v(shown[i]).getGlobalVisibleRect(new Rect()));
        }
    }
}
