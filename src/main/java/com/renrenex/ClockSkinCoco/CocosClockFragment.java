/*
 * Shows a Cocos2d-x GL surface as a clock face and feeds it text through global Lua functions. The
 * static methods send app-wide broadcasts. The receiver built in initialize and registered in
 * onResume turns those broadcasts into work on the UI thread: pushing battery, heart rate,
 * location, calendar and weather data to Lua, opening the skin picker or scale dialog, or starting
 * an activity. Skin path, skin index and display mode are static fields, loaded from default
 * shared preferences in initialize and written back when a skin is picked. Every multi-value
 * string sent to Lua uses a backtick between fields.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrenex.myclockskinApp.widgetprovider.CalendarEvents;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;
import com.renrenex.myclockskinApp.widgetprovider.YahooWeather;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class CocosClockFragment extends Fragment {

    /**
     * An empty value means no skin is chosen. It is also the key suffix for Lua memory, so each
     * skin path keeps its own saved string.
     */
    static String skinPath = "";
    /**
     * This is sent to Lua through __G__SETDISPLAY__. It is 1 unless the "sp_clock_skin_display"
     * preference holds another number.
     */
    private static int displayMode = 1;
    /**
     * This index is 1-based: it is stored as selector position plus one, and the selector receives
     * it minus one. If nothing is stored it is 0, so the selector then receives -1.
     */
    private static int watchIndex = 0;
    /**
     * This is written by launchAction on the caller's thread and read by the receiver on the main
     * thread, hence volatile. Only a broadcast whose action equals this value is handled, and the
     * value is then cleared. So each launchAction call starts at most one activity, and repeated
     * broadcasts are ignored.
     */
    private static volatile String pendingLaunchAction = null;
    private static final String logTag = CocosClockFragment.class.getSimpleName();
    private BroadcastReceiver receiver;
    private Context context;
    private YahooWeather weatherProvider;
    private SkinPrefsLauncher clockSettings;
    private String weatherInfo = "";
    private Cocos2dxGLSurfaceView glView = null;
    /**
     * Four location fields. Index 0 is also the location given to the weather provider.
     */
    private String[] locationInfo = new String[4];

    public CocosClockFragment() {
        Log.d("Cocos", "CocosClockFragment()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context must be set before initialize, because SkinPrefsLauncher and the battery and
        // heart-rate reads all use it.
        context = getActivity();

        Log.d("Cocos", "onActivityCreated()" + context);
        initialize();
    }

    static public String getPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Falls back to "default.watch" only while no skin is chosen and that file exists under
     * ClockSkin in external storage. Otherwise it returns skinPath, which may be empty.
     */
    static public String getSkin() {
        if (skinPath.equals("")) {
            File defaultWatch = new File(getPath() + "/ClockSkin/default.watch");
            if (defaultWatch.exists()) {
                return ("default.watch");
            }
        }
        return skinPath;
    }

    static public void initWatch() {
        Log.d("StaticReceiver", "initWatch");
        // The receiver is registered with WatchApp.BROADCAST_PERMISSION, so it only hears this
        // broadcast from senders that hold that permission.
        final Intent intent = new Intent("com.renrenex.ClockSkinCoco.INIT.WATCH");
        WatchApp.getInstance().sendBroadcast(intent);
    }

    static public void launchAction(String action) {
        // The action is recorded before sending so the receiver can match the broadcast against
        // it. The intent is limited to this app's own package.
        pendingLaunchAction = action;
        final Intent intent = new Intent("com.renrenex.ClockSkinCoco.LAUNCH.ACTION");
        intent.putExtra("action", action);
        intent.setPackage(WatchApp.getInstance().getPackageName());
        WatchApp.getInstance().sendBroadcast(intent);
    }

    static public void saveMemory(String data) {
        // Data is stored under "Lua_memory_" plus the current skin path. apply writes to disk
        // asynchronously.
        Log.d("saveMemory", "Lua_memory_" + skinPath + " " + data);
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        pref.putString("Lua_memory_" + skinPath, data);
        pref.apply();
    }

    static public String loadMemory() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        // Returns an empty string when the current skin has never saved anything.
        String memoryData = pref.getString("Lua_memory_" + skinPath, "");
        Log.d("loadMemory", "Lua_memory_" + skinPath + " " + memoryData);
        return memoryData;
    }

    static public void runSetScale(String scale) {
        Log.d("StaticReceiver", "runSetScale");
        // The scale travels as text. The receiver parses it with Float.valueOf and truncates it,
        // so "1.75" reaches the dialog as 1.
        final Intent intent = new Intent("com.renrenex.ClockSkinCoco.SET.SCALE");
        intent.putExtra("scale", scale);
        WatchApp.getInstance().sendBroadcast(intent);
    }

    static public void runSetSkin() {
        final Intent intent = new Intent("com.renrenex.ClockSkinCoco.SET.SKIN");
        WatchApp.getInstance().sendBroadcast(intent);
    }

    static public void updateWeather() {
        final Intent intent = new Intent("com.renrenex.ClockSkinCoco.UPDATE.WEATHER");
        WatchApp.getInstance().sendBroadcast(intent);
    }

    public void setDisplayMode(int displayMode) {
        // This field is static, so the mode applies across instances. Lua only sees it on the next
        // sendDataToLua.
        CocosClockFragment.displayMode = displayMode;

    }

    private YahooWeather getWeatherProvider() {
        return weatherProvider;
    }

    private void launchComponent(String pkgName, String pkgClass) {
        // Starts the named component as a launcher entry in a new task. An
        // ActivityNotFoundException propagates to handleLaunchAction.
        ComponentName cn = new ComponentName(pkgName, pkgClass);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * Three fixed keys map to voice search, the calendar agenda and system settings. Any other
     * string is loaded as a class and started as an activity of this app. A missing activity is
     * ignored, and an unknown class only logs its stack trace.
     */
    private void handleLaunchAction(String action) {
        Log.d("LaunchAction", action);
        try {
            switch (action) {
                case "voice_search":
                    launchComponent("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
                    break;
                case "w_agenda":
                    launchComponent("com.google.android.calendar", "com.android.calendar.LaunchActivity");
                    break;
                case "com.google.android.apps.wearable.settings":
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    break;
                default:
                    // any other action is treated as an activity class name
                    startActivity(new Intent(getContext(), Class.forName(action)));
                    break;
            }
        } catch (ActivityNotFoundException anfe) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills weatherInfo from the provider and then pushes everything to Lua. Nothing happens while
     * no provider exists.
     */
    private void buildWeatherInfo() {
        if (weatherProvider != null) {
            int currentTemp = weatherProvider.getCurrentTemperature();
            if (!clockSettings.isMetric()) {
                // Integer Fahrenheit conversion, for example 21 becomes 21*9/5+32 = 37+32 = 69.
                currentTemp = (currentTemp * 9) / 5 + 32;
            }

            // These defaults remain when the provider has no forecast for today.
            String sunrise = "-";
            String sunset = "-";
            String windDirection = "0";
            String windSpeed = "0";
            String humidity = "0";
            String bpressure = "0";
            String code = "0";

            StringBuilder stringBuilder = new StringBuilder();

            // today
            YahooWeather.WeatherInfo todayInfo = weatherProvider.getForecast(0);
            if (todayInfo != null) {
                sunrise = todayInfo.sunrise;
                sunset = todayInfo.sunset;
                windDirection = String.valueOf(todayInfo.windDirection);
                windSpeed = String.valueOf(todayInfo.windSpeed);
                humidity = String.valueOf(todayInfo.humidity);
                bpressure = String.valueOf(todayInfo.pressure);
                code = String.valueOf(todayInfo.code);
            }
            int maxInt = 6;
            // i runs from 1 to 5, one entry per day after today. Each day adds four fields: low,
            // high, text and code.
            for (int i = 1; i < maxInt; i++) {
                YahooWeather.WeatherInfo wi = weatherProvider.getForecast(i);
                if (wi != null) {
                    if (clockSettings.isMetric()) {
                        stringBuilder.append("`").append(String.valueOf(wi.low)).append("`").append(String.valueOf(wi.high)).append("`").append(String.valueOf(wi.text)).append("`").append(String.valueOf(wi.code));
                    } else {
                        // Forecast days use float arithmetic, so a low of 10 is sent as "50.0"
                        // while the current temperature stays an integer.
                        stringBuilder.append("`").append(String.valueOf(9f * wi.low / 5f + 32f)).append("`").append(String.valueOf(9f * wi.high / 5f + 32f)).append("`").append(String.valueOf(wi.text)).append("`").append(String.valueOf(wi.code));
                    }
                } else {
                    // An unavailable day still adds four fields, so Lua always sees the same field
                    // count.
                    stringBuilder.append("`0`0`-`1");
                }
            }

            // The result is unit, current temperature, code, sunrise, sunset, wind direction, wind
            // speed, humidity and pressure (9 fields), followed by 5 days of 4 fields each: 29
            // fields in all.
            weatherInfo = (clockSettings.isMetric() ? "C" : "F") + "`" + String.valueOf(currentTemp) + "`" + code + "`" + sunrise + "`" + sunset + "`" + windDirection + "`" + windSpeed + "`" + humidity + "`" + bpressure + stringBuilder;

            sendDataToLua();
        }
    }

    private int getBatteryLevel(Context appContext) {
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything.
        Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            // 50 is returned when no battery intent is available.
            return 50;
        } else {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

            // Integer percentage, for example level 37 with scale 50 gives 74. Level and scale
            // default to 1 when absent.
            return level * 100 / scale;
        }
    }

    private boolean isPlugged(Context appContext) {
        Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // EXTRA_PLUGGED is nonzero for any power source.
            return batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } else {
            return false;
        }
    }

    /**
     * Gathers values on the calling thread, then queues all Lua calls on the GL thread through
     * MainActivity. It does nothing when the fragment is detached from its activity.
     */
    private void sendDataToLua() {
        if (getActivity() != null) {
            Log.d("staticReveiver", "initializeWatch");
            if (weatherProvider != null) {
                weatherProvider.refreshWeather(locationInfo[0], false);
            }
            // The layout is field 0, a literal 0, then fields 1 to 3. For example
            // {"A","B","C","D"} becomes "A`0`B`C`D".
            StringBuilder location = new StringBuilder(locationInfo[0] + "`0");
            for (int i = 1; i < 4; i++) {
                location.append("`").append(locationInfo[i]);
            }

            // An empty field between two backticks is sent as 0.
            location = new StringBuilder(location.toString().replace("``", "`0`"));

            final int level = getBatteryLevel(context);
            final boolean plugged = isPlugged(context);
            // The "last_heart_rate" setting is read first, with "heart_rate" as the fallback. The
            // result is 0 when neither holds a value.
            int currentHeartRate = Settings.System.getInt(context.getContentResolver(), "last_heart_rate", 0);
            if (currentHeartRate == 0) {
                currentHeartRate = Settings.System.getInt(context.getContentResolver(), "heart_rate", 0);
            }
            final int heartValue = currentHeartRate;

            final String locationString = location.toString();
            // Values are captured as finals so the GL-thread runnable sends a snapshot taken now.
            final String timeFormat = DateFormat.is24HourFormat(context) ? "24H" : "12H";

            final CalendarEvents calendarEvents = new CalendarEvents();
            final String events = calendarEvents.getNextEvents();


            ((MainActivity) context).runOnGLThread(new Runnable() {
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", String.valueOf(displayMode));
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETLOCATION__", locationString);
                    // Sends heart rate, "12H" or "24H", the weekday name, the month name (both in
                    // the default locale), the battery percentage, and "true" or "false" for
                    // plugged.
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETINFOS__", String.valueOf(heartValue) + "`" + timeFormat + "`" + new SimpleDateFormat("EEEE", Locale.getDefault()).format(System.currentTimeMillis()) + "`" + new SimpleDateFormat("MMMM", Locale.getDefault()).format(System.currentTimeMillis()) + "`" + String.valueOf(level) + "`" + String.valueOf(plugged));
                    // Weather is skipped until buildWeatherInfo has filled it at least once.
                    if (!weatherInfo.equals("")) {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETWEATHER__", weatherInfo);
                    }
                    // The next calendar events travel through __G__SETMEMORY__.
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETMEMORY__", events);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sensors are enabled and WatchApp is reset on every call, whatever the visibility. Before
        // the view exists, nothing else happens.
        WatchApp.setSensorsEnabled(true);
        WatchApp.reset();
        if (getView() != null) {
            Log.d("Cocos", "setUserVisibleHint:" + isVisibleToUser);
            // Resumes only when visible, attached and the screen is on. Otherwise it pauses, which
            // also unregisters the receiver.
            if (isVisibleToUser && isAdded() && getActivity() != null && ((MainActivity) getActivity()).isScreenOn()) {
                onResume();
            } else {
                onPause();

            }
        }
    }

    private void openClockSelector() {
        if (isAdded()) {
            Intent intent = new Intent(context, ClockSelectActivity.class);
            // Converts the stored 1-based index back into a selector position. Request code 100 is
            // matched in onActivityResult.
            intent.putExtra("index", watchIndex - 1);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success it stores the 1-based index and the path as string preferences, which
        // initialize reads back. It then gives Lua the new skin on the GL thread. Next it
        // broadcasts INIT.WATCH so every value is resent, and finally re-runs visibility handling
        // to resume.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    final int position = bundle.getInt("position", 0);
                    final String path = bundle.getString("path", "");
                    skinPath = path;
                    watchIndex = position + 1;
                    final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
                    pref.putString("watch_index", String.valueOf(watchIndex));
                    pref.putString("watch_path", String.valueOf(path));
                    pref.apply();

                    Log.d("onActivityResult", path);
                    ((MainActivity) context).runOnGLThread(new Runnable() {
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSKIN__", path);
                        }
                    });
                    initWatch();
                    setUserVisibleHint(true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onPause() {
        Log.d("Cocos", "on pause");
        super.onPause();
        // onPause can run several times in a row through setUserVisibleHint. Unregistering a
        // receiver that is not registered throws, so the exception is dropped.
        try {
            Log.d("StaticReceiver", "un registering");
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        Cocos2dxHelper.onPause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    public void onResume() {
        Log.d("Cocos", "on resume:" + this + " view:" + glView);
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renrenex.ClockSkinCoco.WEATHER.FOUND");
        intentFilter.addAction("com.renrenex.ClockSkinCoco.INIT.WATCH");
        intentFilter.addAction("com.renrenex.ClockSkinCoco.LAUNCH.ACTION");
        intentFilter.addAction("com.renrenex.ClockSkinCoco.SET.SCALE");
        intentFilter.addAction("com.renrenex.ClockSkinCoco.SET.SKIN");
        intentFilter.addAction("com.renrenex.ClockSkinCoco.UPDATE.WEATHER");
        try {
            Log.d("StaticReceiver", "registering");
            // Only senders holding WatchApp.BROADCAST_PERMISSION reach this receiver.
            getActivity().registerReceiver(receiver, intentFilter, WatchApp.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            Log.d("StaticReceiver", e.getMessage());
        }
        // The Cocos2d-x helper and the GL view are resumed even if registration failed.
        Cocos2dxHelper.onResume();
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void runOnGLThread(Runnable r) {
        // Events are dropped while onCreateView has not yet run.
        if (glView != null) {
            glView.queueEvent(r);
        }
    }

    private void initialize() {
        // Ensures the ClockSkin folder exists for skins. Failure is only logged.
        File xmlFolder = new File(Environment.getExternalStorageDirectory() + "/ClockSkin/");
        if (!xmlFolder.exists()) {
            if (!xmlFolder.mkdirs()) {
                Log.d(CocosClockFragment.logTag, "can't create clockskin dir");
            }
        }

        clockSettings = new SkinPrefsLauncher(context);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        final String strIndex = pref.getString("watch_index", null);
        if (strIndex == null) {
            watchIndex = 0;
        } else {
            // The preference is stored as a string by onActivityResult, hence the parse.
            watchIndex = Integer.valueOf(strIndex);
        }
        final String myPath = pref.getString("watch_path", null);
        // A stored literal "null" is no skin, as in the wallpaper
        if (myPath == null || myPath.equals("null")) {
            skinPath = "";
        } else {
            skinPath = myPath;
        }
        String strMode = pref.getString("sp_clock_skin_display", null);
        if (strMode == null) {
            displayMode = 1;
        } else {
            // The display mode preference is also a string holding a number.
            displayMode = Integer.valueOf(strMode);
        }

        locationInfo = clockSettings.loadLocationInfo();

        // The provider is created once per fragment instance, keyed by the first location field.
        if (weatherProvider == null) {
            weatherProvider = new YahooWeather(locationInfo[0]);
        }


        // The receiver ignores broadcasts with no action or arriving while detached. Most cases
        // post their work to the UI thread.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("StaticReceiver", "action:" + intent.getAction());
                if (intent.getAction() != null) {
                    if (getActivity() != null) {
                        switch (intent.getAction()) {
                            case "com.renrenex.ClockSkinCoco.INIT.WATCH":
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        sendDataToLua();
                                    }
                                });
                                break;
                            case "com.renrenex.ClockSkinCoco.WEATHER.FOUND":
                                if (weatherProvider != null && isAdded()) {
                                    buildWeatherInfo();
                                }
                                break;
                            case "com.renrenex.ClockSkinCoco.LAUNCH.ACTION":
                                final String s = intent.getStringExtra("action");
                                // A broadcast whose action differs from the pending one, or has
                                // none, is ignored.
                                if (s == null || !s.equals(pendingLaunchAction)) {
                                    break;
                                }
                                pendingLaunchAction = null;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        handleLaunchAction(s);
                                    }
                                });
                                break;
                            case "com.renrenex.ClockSkinCoco.SET.SCALE":
                                final String scale = intent.getStringExtra("scale");
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        ScaleDialog sd = new ScaleDialog(getActivity());
                                        // The dialog receives the current skin path, index and
                                        // display mode along with the truncated scale.
                                        sd.showScaleDialog(Float.valueOf(scale).intValue(), skinPath, watchIndex, displayMode);
                                    }
                                });
                                break;
                            case "com.renrenex.ClockSkinCoco.SET.SKIN":
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        openClockSelector();
                                    }
                                });
                                break;
                            case "com.renrenex.ClockSkinCoco.UPDATE.WEATHER":
                                YahooWeather w = getWeatherProvider();
                                if (w != null) {
                                    // Passes true here, where sendDataToLua passes false for the
                                    // same location.
                                    w.refreshWeather(locationInfo[0], true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Log.d("View onCreateView", "ok:" + container.getWidth());
        // The GL view is the fragment's whole view. Once created, runOnGLThread and the pause and
        // resume calls reach it.
        glView = new Cocos2dxGLSurfaceView(getActivity());
        glView.setCocos2dxRenderer(new Cocos2dxRenderer());
        return glView;
    }

}
