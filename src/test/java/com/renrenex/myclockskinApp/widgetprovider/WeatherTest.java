/*
 * Tests weather updates and town search against YqlServer, a loopback HTTP server started per test
 * on a free port and answering from a CSV written in setUp. yql_url in the default preferences
 * points the app at that server. Weather reaches the skin as __G__SETWEATHER__ calls recorded by
 * Cocos2dxLuaJavaBridge. After each step, settle() waits for work on AsyncTask's serial executor
 * and then idles the main looper. Two tests call the private parseWeather through reflection to
 * check code mapping, twelve-hour times and locale handling.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.renrenex.ClockSkinCoco.CocosClockFragment;
import com.renrenex.ClockSkinCoco.MainActivity;
import com.renrenex.ClockSkinCoco.WatchApp;
import com.renrenex.ClockSkinCocoWallpaper.R;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yql.YqlServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private YqlServer yql;

    @Before
    public void setUp() throws Exception {
        // Columns as YqlServer reads them: town, country code, woeid, sunrise, sunset, humidity,
        // pressure, wind direction, wind speed, temperature, condition code, condition text, then
        // low, high, code and text for each day. Springfield and Springvale have only the first
        // three, which is enough for town search.
        Path data = Files.createTempFile("towns", ".csv");
        StringBuilder sb = new StringBuilder("Testville,FR,1,6:58 am,7:31 pm,64,1011.2,120,9.5,21.7,30,Partly Cloudy,"
                + "14,23,30,Partly Cloudy,15,25,32,Sunny,16,24,4,Thunderstorms,13,20,11,Showers,12,19,26,Cloudy\n"
                + "Springfield,US,2\nSpringvale,AU,3\n"
                + "Edge,NZ,4,12:15 am,12:30 pm,50,1000,0,0,-0.5,3200,NA,0,1,4,T,0,1,17,H,0,1,47,S,0,1,36,Hot,0,1,13,F\n");
        // Lake1 to Lake12, odd numbers in US and even numbers in CA, with woeids 11 to 22; that is
        // more than the ten a search is expected to return.
        for (int i = 1; i <= 12; i++) sb.append("Lake").append(i).append(i % 2 == 0 ? ",CA," : ",US,").append(10 + i).append('\n');
        Files.write(data, sb.toString().getBytes());
        // Port 0 lets the system pick a free port, and url() reports it.
        yql = YqlServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit()
                .putString("yql_url", yql.url()).putString("Skin_Weather_Location_1", "Testville,FR").commit();
        // The call log is static, so calls left by earlier tests are dropped.
        Cocos2dxLuaJavaBridge.clearCalls();
    }

    @After
    public void tearDown() { yql.stop(); }

    /** Waits for the queued AsyncTasks (the HTTP fetches) and runs what they post to the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The executor runs one task at a time, so the latch opens only after the tasks queued
            // before it have finished. Idling then runs what they posted, which may queue more
            // work, hence the three rounds. A round that takes over 20 s fails the test.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> weatherCalls() {
        List<String> w = new ArrayList<>();
        // 18 is the length of that prefix plus its space.
        for (String c : Cocos2dxLuaJavaBridge.calls()) if (c.startsWith("__G__SETWEATHER__ ")) w.add(c.substring(18));
        return w;
    }

    private static Dialog skinPrefs() throws Exception {
        // The activity's root child is a pager; the skin preferences button is clicked after
        // moving the pager to page 2 and settling.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(2);
        settle();
        a.findViewById(R.id.open_skin_prefs).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateWeatherSendsWeatherToClockAndUnknownTownSendsNothing() throws Exception {
        Dialog d = skinPrefs();
        CocosClockFragment.updateWeather();
        settle();
        // The set drops repeated sends of the same payload and keeps their order. From Testville's
        // row, 21.7 is sent as 21, and 6:58 am and 7:31 pm as 06:58 and 19:31. Condition codes 30,
        // 32, 4, 11 and 26 become 12, 0, 77, 54 and 11.
        assertEquals(Arrays.asList("C`21`12`06:58`19:31`120.0`9.5`64.0`1011.2`14.0`23.0`Partly Cloudy`12`15.0`25.0`Sunny`0"
                + "`16.0`24.0`Thunderstorms`77`13.0`20.0`Showers`54`12.0`19.0`Cloudy`11"), new ArrayList<>(new LinkedHashSet<>(weatherCalls())));
        Cocos2dxLuaJavaBridge.clearCalls();
        ((AutoCompleteTextView) d.findViewById(R.id.editText)).setText("Atlantis");
        // Atlantis has no row, so the server returns an empty result; the name is still saved, but
        // nothing is sent to the skin.
        d.findViewById(R.id.save).performClick();
        settle();
        assertEquals("Atlantis", PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getString("Skin_Weather_Location_1", null));
        assertEquals(0, weatherCalls().size());
    }

    @Test
    public void searchFillsSuggestions() throws Exception {
        Dialog d = skinPrefs();
        AutoCompleteTextView text = d.findViewById(R.id.editText);
        // The server matches towns whose names contain the text, ignoring case, so "spring" finds
        // both Spring towns in file order, each given as Town,CC.
        text.setText("spring");
        d.findViewById(R.id.search_button).performClick();
        settle();
        ListAdapter ad = text.getAdapter();
        assertNotNull(ad);
        assertEquals(2, ad.getCount());
        assertEquals("Springfield,US", ad.getItem(0));
        assertEquals("Springvale,AU", ad.getItem(1));
    }

    @Test
    public void parsingRules() throws Exception {
        // For the Edge row, 12:15 am and 12:30 pm must become 00:15 and 12:30, code 3200 gives 0,
        // and -0.5 gives a temperature of 0.
        YahooWeather w = new YahooWeather("Edge");
        w.refreshWeather("Edge", true);
        settle();
        YahooWeather.WeatherInfo now = w.getForecast(0);
        assertEquals("00:15", now.sunrise);
        assertEquals("12:30", now.sunset);
        assertEquals(0, now.code);
        assertEquals(0, w.getCurrentTemperature());
        // Expected icons for the forecast codes 4, 17, 47, 36 and 13.
        int[] icons = {77, 97, 66, 100, 77};
        for (int i = 0; i < 5; i++) assertEquals(icons[i], w.getForecast(i + 1).code);

        // It is invoked with a null target, so parseWeather is static, yet its result shows up in
        // w.getForecast.
        Method parse = YahooWeather.class.getDeclaredMethod("parseWeather", String.class);
        parse.setAccessible(true);
        // Without a condition element the parse reports false.
        assertFalse((Boolean) parse.invoke(null, "<channel><item><forecast code=\"32\" high=\"2\" low=\"1\" text=\"S\"/></item></channel>"));
        assertTrue((Boolean) parse.invoke(null, "<item><condition code=\"11\" temp=\"3\"/><forecast code=\"32\" high=\"2\" low=\"1\" text=\"S\"/></item>"));
        // Condition code 11 maps to 54, as on the Showers day above.
        assertEquals(54, w.getForecast(0).code);

        // The result is read from the location extra of the last broadcast. Of the twelve Lake
        // towns, only the first ten in file order are expected.
        new LocationLookup("lake");
        settle();
        List<Intent> sent = shadowOf(WatchApp.getInstance()).getBroadcastIntents();
        String[] towns = (String[]) sent.get(sent.size() - 1).getSerializableExtra("location");
        assertEquals(10, towns.length);
        assertEquals("Lake1,US", towns[0]);
        assertEquals("Lake10,CA", towns[9]);
    }

    @Test
    public void sunriseParsesOnNonEnglishDevice() throws Exception {
        Locale before = Locale.getDefault();
        // With a Chinese default locale, the am/pm times must still parse; the finally block
        // restores the locale for later tests.
        Locale.setDefault(Locale.CHINA);
        try {
            YahooWeather w = new YahooWeather("Edge");
            Method parse = YahooWeather.class.getDeclaredMethod("parseWeather", String.class);
            parse.setAccessible(true);
            parse.invoke(null, "<item><astronomy sunrise=\"6:05 am\" sunset=\"7:31 pm\"/><condition code=\"11\" temp=\"3\"/></item>");
            assertEquals("06:05", w.getForecast(0).sunrise);
            assertEquals("19:31", w.getForecast(0).sunset);
        } finally {
            Locale.setDefault(before);
        }
    }
}
