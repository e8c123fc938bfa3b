/*
 * Robolectric tests of the Cocos clock page's exchange with the skin. setUp starts a YqlServer
 * weather stub on a free port and stores its address as "yql_url". start() writes string
 * preferences and opens MainActivity, and the tests then read the "name value" strings that
 * Cocos2dxLuaJavaBridge recorded. They cover display, locations, infos, weather in both units,
 * per-skin memory, launch actions, skin choice, the scale and skin-preference dialogs, and the
 * step counter.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrenex.ClockSkinCocoWallpaper.R;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivityTest;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import yql.YqlServer;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * SETWEATHER keeps its trailing space because waitLua matches the raw prefix, whereas lua()
     * adds the space after the name itself.
     */
    private static final String SETSCALE = "__G__SETSCALE__", SETWEATHER = "__G__SETWEATHER__ ", STEPS = "__G__SETSTEPS__";
    private YqlServer yql;
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The recorded calls are static, so they are cleared before each test.
        Cocos2dxLuaJavaBridge.clearCalls();
        // Port 0 lets the system pick a free port; url() yields the address the clock then fetches
        // from.
        yql = YqlServer.start(0, Paths.get("stubs/yql/towns.csv"));
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("yql_url", yql.url()).commit();
    }

    @After
    public void tearDown() {
        // Each test's stub is stopped here, so the next setUp starts its own.
        yql.stop();
    }

    private void start(String... keyValues) {
        SharedPreferences.Editor e = prefs.edit();
        // Arguments come as key, value pairs. They are committed before the activity exists, so
        // the fragment reads them when it starts.
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Calls made during startup are dropped, so lua() and last() report only what the test
        // causes.
        Cocos2dxLuaJavaBridge.clearCalls();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values the clock sent to the skin's Lua function name, in order. */
    private static List<String> lua(String name) {
        // Posted main-looper work runs first so that queued bridge calls are recorded; then "name
        // " is stripped from each match.
        idle();
        List<String> values = new ArrayList<>();
        for (String c : Cocos2dxLuaJavaBridge.calls()) if (c.startsWith(name + " ")) values.add(c.substring(name.length() + 1));
        return values;
    }

    private static String last(String name) {
        List<String> v = lua(name);
        // Returns null when the name was never sent.
        return v.isEmpty() ? null : v.get(v.size() - 1);
    }

    private static String waitLua(String prefix) throws InterruptedException {
        // The weather comes back from the HTTP stub asynchronously. This polls up to 100 times at
        // 100 ms (about ten seconds), running the looper each round, and fails with a list of
        // every recorded call.
        for (int i = 0; i < 100; i++) {
            idle();
            for (String c : Cocos2dxLuaJavaBridge.calls()) if (c.startsWith(prefix)) return c;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + prefix + " in " + Cocos2dxLuaJavaBridge.calls());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private void step(float reading) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sends one step-counter reading to every registered listener.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{reading}).build());
    }

    private Dialog scaleDialog(String scale) {
        // runSetScale opens the scale dialog, which is then the latest dialog shown.
        CocosClockFragment.runSetScale(scale);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void initWatchSendsDisplayLocationsInfosWeatherAndCalendar() throws Exception {
        ContentResolver cr = app.getContentResolver();
        // Heart rate 72, 24-hour time and a sticky battery broadcast of level 40 on scale 50 are
        // what SETINFOS reports as "72", "24H" and "80"; with EXTRA_PLUGGED 2 its last field is
        // "true".
        Settings.System.putInt(cr, "last_heart_rate", 72);
        Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        // Locations are stored as name`offset. "Berlin" without a backtick and "London`" with an
        // empty offset are both sent with offset 0, as SETLOCATION shows.
        start("Skin_Weather_Location_1", "Berlin", "Skin_Weather_Location_2", "Tokyo`8",
                "Skin_Weather_Location_3", "London`", "Skin_Weather_Location_4", "Moscow`3", "sp_clock_skin_display", "2");
        CocosClockFragment.initWatch();
        CocosClockFragment.updateWeather();
        // The weather string starts with the unit C; waitLua is needed because the fetch completes
        // later.
        assertTrue(waitLua(SETWEATHER + "C`9`").contains("`5.0`10.0`Partly Cloudy`"));
        assertEquals("2", lua("__G__SETDISPLAY__").get(0));
        assertEquals("Berlin`0`Tokyo`8`London`0`Moscow`3", lua("__G__SETLOCATION__").get(0));
        Date now = new Date();
        assertEquals("72`24H`" + new SimpleDateFormat("EEEE").format(now) + "`" + new SimpleDateFormat("MMMM").format(now)
                + "`80`true", lua("__G__SETINFOS__").get(0));
        assertTrue(lua("__G__SETMEMORY__").get(0).startsWith("cex=false"));
    }

    @Test
    public void memoryIsKeptPerSkin() {
        // Memory is stored under "Lua_memory_" plus the skin path, so changing skinPath switches
        // which entry load and save use.
        start("watch_path", "b.face");
        CocosClockFragment.saveMemory("alarm=7");
        assertEquals("alarm=7", prefs.getString("Lua_memory_b.face", null));
        CocosClockFragment.skinPath = "e.zip";
        // A skin with nothing saved loads the empty string, and saving for it leaves b.face's
        // entry unchanged.
        assertEquals("", CocosClockFragment.loadMemory());
        CocosClockFragment.saveMemory("alarm=9");
        CocosClockFragment.skinPath = "b.face";
        assertEquals("alarm=7", CocosClockFragment.loadMemory());
    }

    @Test
    public void launchActionStartsEachActionOnce() {
        start();
        ShadowActivity s = shadowOf(main);
        // Each action is paired with the class it must start; for the wearable settings package
        // the system settings action is started instead.
        String[][] cases = {{"voice_search", "com.google.android.googlequicksearchbox.VoiceSearchActivity"},
                {"w_agenda", "com.android.calendar.LaunchActivity"},
                {EmptyActivity.class.getName(), EmptyActivity.class.getName()},
                {"com.google.android.apps.wearable.settings", null}};
        for (String[] c : cases) {
            CocosClockFragment.launchAction(c[0]);
            idle();
            Intent started = s.getNextStartedActivity();
            if (c[1] == null) assertEquals(Settings.ACTION_SETTINGS, started.getAction());
            else assertEquals(c[1], started.getComponent().getClassName());
            // Each action starts exactly one activity.
            assertNull(s.getNextStartedActivity());
        }
        // An unknown package starts nothing.
        CocosClockFragment.launchAction("com.example.NoSuchApp");
        idle();
        assertNull(s.getNextStartedActivity());
    }

    @Test
    public void chosenSkinIsStoredAndSentToSkin() throws Exception {
        ClockSelectActivityTest.makeSkins();
        ClockSelectActivityTest.grant();
        start("watch_path", "c.watch");
        CocosClockFragment.runSetSkin();
        idle();
        // runSetSkin starts the gallery for a result; the test runs that activity itself and hands
        // its result back.
        Intent sel = shadowOf(main).getNextStartedActivityForResult().intent;
        ClockSelectActivity gallery = Robolectric.buildActivity(ClockSelectActivity.class, sel).setup().get();
        ViewPager pager = gallery.findViewById(R.id.clock_gallery);
        // The gallery opens on the current skin, "c.watch", at item 1.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3, false);
        ClockSelectActivityTest.tap(pager);
        assertTrue(gallery.isFinishing());
        shadowOf(main).receiveResult(sel, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();
        assertEquals("e.zip", prefs.getString("watch_path", null));
        // The stored index is one more than the pager position: item 3 gives "4".
        assertEquals("4", prefs.getString("watch_index", null));
        assertEquals("e.zip", lua("__G__SETSKIN__").get(0));
        assertEquals("e.zip", CocosClockFragment.getSkin());
    }

    @Test
    public void scaleDialogScalesSavesCancelsResetsAndChangesSkin() {
        start("watch_path", "b.face");
        Dialog d = scaleDialog("4");
        // Progress is the offset plus 12, and the percent is twice the offset: offset 4 gives
        // progress 16 and "8 %".
        assertEquals("Scale: 8 %", text(d, R.id.scaleText));
        SeekBar bar = d.findViewById(R.id.scaleBar);
        assertEquals(16, bar.getProgress());
        // Moving the bar applies the scale at once: progress 20 is offset 8, 16 %, scale 1.16.
        bar.setProgress(20);
        assertEquals(1.16f, Float.parseFloat(last(SETSCALE)), 1e-4f);
        click(d, R.id.cancel);
        // Cancel puts back the opening 1.08 and stores no offset.
        assertEquals(1.08f, Float.parseFloat(last(SETSCALE)), 1e-4f);
        assertNull(prefs.getString("sp_clock_skin_size_offset", null));

        // The offset "-3.0" is parsed from text. Progress 4 then means offset −8, −16 % and scale
        // 0.84, and turning the display toggle off stores and sends display "2".
        d = scaleDialog("-3.0");
        ((SeekBar) d.findViewById(R.id.scaleBar)).setProgress(4);
        ((ToggleButton) d.findViewById(R.id.display)).setChecked(false);
        click(d, R.id.save);
        assertEquals(0.84f, Float.parseFloat(last(SETSCALE)), 1e-4f);
        assertEquals("-8", prefs.getString("sp_clock_skin_size_offset", null));
        assertEquals("2", prefs.getString("sp_clock_skin_display", null));
        assertEquals("2", last("__G__SETDISPLAY__"));

        CocosClockFragment.saveMemory("alarm=7");
        // Reset cache clears the current skin's memory and sends RESETSKIN with the skin path.
        click(scaleDialog("0"), R.id.resetCache);
        assertEquals("", CocosClockFragment.loadMemory());
        assertEquals("b.face", last("__G__RESETSKIN__"));

        // Change skin opens ClockSelectActivity for a result.
        click(scaleDialog("0"), R.id.changeSkin);
        assertEquals(ClockSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void skinPrefsSaveStoresSettingsAndFetchesWeatherInFahrenheit() throws Exception {
        start();
        ((ViewPager) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(2, false);
        main.findViewById(R.id.open_skin_prefs).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.locationNum)).setProgress(2);
        // Progress 2 shows "Location 2" with its default town and offset.
        assertEquals("Location 2", text(d, R.id.title));
        assertEquals("New York", text(d, R.id.editText));
        assertEquals("-6", text(d, R.id.time_offset));
        ((TextView) d.findViewById(R.id.editText)).setText("Tokyo");
        ((TextView) d.findViewById(R.id.time_offset)).setText("9");
        ((ToggleButton) d.findViewById(R.id.tempToggleButton)).setChecked(false);
        ((ToggleButton) d.findViewById(R.id.googleToggleButton)).setChecked(false);
        ((SeekBar) d.findViewById(R.id.TurnOnTimeout)).setProgress(4);
        // Progress 4 reads as a 7 s screen-on time, stored as "7".
        assertEquals("Screen on for 7 s", text(d, R.id.TimeOutText));
        click(d, R.id.save);
        // Location 1 keeps its default with no offset, and the edited town is stored as
        // name`offset under Skin_Weather_Location_3.
        assertEquals("Paris,FR", prefs.getString("Skin_Weather_Location_1", null));
        assertEquals("Tokyo`9", prefs.getString("Skin_Weather_Location_3", null));
        assertEquals("false", prefs.getString("Skin_Weather_Temp", null));
        assertEquals("7", prefs.getString("turnOnTimeout", null));
        assertEquals("false", prefs.getString("googleWidget", null));
        // With the temperature toggle off, saving fetches the weather again in Fahrenheit.
        waitLua(SETWEATHER + "F`53`");
    }

    @Test
    public void skinPrefsCancelOrBackDropEditsAndStopListening() {
        start();
        ((ViewPager) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(2, false);
        // Both ways of closing are run, Cancel and then Back; each time the dialog is reopened, a
        // town is typed and the location bar is touched before closing.
        for (boolean back : new boolean[]{false, true}) {
            main.findViewById(R.id.open_skin_prefs).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.editText)).setText("Oslo");
            SeekBar bar = d.findViewById(R.id.locationNum);
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            if (back) d.onBackPressed();
            else d.findViewById(R.id.cancel).performClick();
            CocosClockFragment.initWatch();
            // Nothing typed was kept: location 1 is still the default.
            assertTrue(last("__G__SETLOCATION__").startsWith("Paris,FR`"));
        }
        // Neither way of closing leaves a LOCATION.FOUND receiver registered.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("com.renrenex.ClockSkinCoco.LOCATION.FOUND")).size());
    }

    @Test
    public void weatherFoundBeforeTodaysForecastSendsNoCondition() {
        // There is no active network, so no forecast is fetched before the found broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        app.sendBroadcast(new Intent("com.renrenex.ClockSkinCoco.WEATHER.FOUND"));
        // Without a forecast, the weather string carries zeros and dashes in place of values.
        assertTrue(lua("__G__SETWEATHER__").get(0).startsWith("C`0`0`-`-`"));
    }

    @Test
    public void stepReadingReachesSkinAsTodaysSteps() {
        // The stored day is today, so the sent count is the reading minus sp_clock_laststeps, 1250
        // − 1000 = 250, and the raw reading replaces sp_clock_lastcurrent.
        start("sp_clock_lastday", "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                "sp_clock_laststeps", "1000", "sp_clock_lastcurrent", "1100.0");
        step(1250);
        assertEquals("250", last(STEPS));
        assertEquals("1250.0", prefs.getString("sp_clock_lastcurrent", null));
    }

    @Test
    public void stepDeltaRestartsOnNewDayAndCarriesOverCounterReset() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // today % 28 + 1 is always a valid day of the month that differs from today: days up to 27
        // give the next day, and 28 to 31 give 1 to 4.
        start("sp_clock_lastday", "" + (today % 28 + 1), "sp_clock_laststeps", "100", "sp_clock_lastcurrent", "900.0");
        // The first reading on a new day counts 0, and 5100 adds 100. The drop to 40 is treated as
        // a counter reset, so its 40 is added to the 100 already kept (140), and 60 then gives
        // 160.
        float[] readings = {5000, 5100, 40, 60};
        String[] steps = {"0", "100", "140", "160"};
        for (int i = 0; i < readings.length; i++) {
            step(readings[i]);
            assertEquals(steps[i], last(STEPS));
        }
        // The new day is stored once readings arrive.
        assertEquals("" + today, prefs.getString("sp_clock_lastday", null));
    }

    @Test
    public void temperaturesReachSkinInFahrenheitWhenUnitIsOff() throws Exception {
        // An "off" temperature unit means Fahrenheit; the temperatures in the weather string then
        // carry one decimal.
        start("Skin_Weather_Temp", "false", "Skin_Weather_Location_1", "Moscow");
        CocosClockFragment.updateWeather();
        String w = waitLua(SETWEATHER + "F`37`");
        assertTrue(w, w.contains("`33.8`39.2`Cloudy`") && w.contains("`30.2`37.4`Snow`") && w.contains("`24.8`32.0`"));
    }
}
