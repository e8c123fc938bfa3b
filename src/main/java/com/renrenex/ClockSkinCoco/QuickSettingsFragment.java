/*
 * Builds a quick-settings panel whose icons show and change ringer mode, notification alerts,
 * airplane mode, location, raise-to-wake, screen brightness, mobile data, Bluetooth and Wi-Fi.
 * onCreateView finds the icon views, and onActivityCreated then reads saved preferences and system
 * services and registers two receivers. onResume refreshes every icon and attaches the shared
 * click listener. A screen-state receiver unregisters the Bluetooth/Wi-Fi receiver while the
 * screen is off and registers it again when the screen turns on. onDestroy unregisters both
 * receivers and drops the pending Wi-Fi refresh.
 */
package com.renrenex.ClockSkinCoco;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenex.ClockSkinCocoWallpaper.R;

public class QuickSettingsFragment extends Fragment {
    private ImageView ringerModeIcon;
    private ImageView notifyIcon;
    private ImageView airplaneModeIcon;
    private ImageView locationIcon;
    private ImageView screenOnGestureIcon;
    private ImageView brightnessIcon;
    private ImageView mobileDataIcon;
    private ImageView btStatusIcon;
    private ImageView wifiStatusIcon;
    private TextView notifyStatusText;
    private View.OnClickListener clickListener;
    private AudioManager audioManager;
    /**
     * Starts as true, so a first run with no stored value saves notifications as on.
     */
    private boolean notifyEnabled = true;
    /**
     * Has an effect on the display only while notifyEnabled is true, where it picks the
     * high-contrast alert text.
     */
    private boolean highContrastEnabled;
    private ScreenStateReceiver screenStateReceiver;
    private Context context;
    /**
     * These defaults are overwritten by initBrightness in onActivityCreated, which sets the range
     * to 1..255 before any brightness click can run.
     */
    private int maxBrightness = 255;
    private int minBrightness = 0;
    /**
     * Read once from TelephonyManager in onActivityCreated and never refreshed, so the mobile-data
     * icon and click both rely on that single reading.
     */
    private int simState = TelephonyManager.SIM_STATE_UNKNOWN;

    /**
     * Cuts Bluetooth/Wi-Fi icon refreshes while the screen is off and starts them again when it
     * turns on, so wirelessStateReceiver is registered only while the display is on.
     */
    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Uses the same condition and actions as the first registration in onActivityCreated,
            // so the receiver listens to the same broadcasts after each screen-on.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                try {
                    // 屏幕打开，打开蓝牙wifi模块数据检测
                    if (bluetoothAdapter != null || wifiManager != null) {
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                        QuickSettingsFragment.this.context.registerReceiver(wirelessStateReceiver, filter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which the catch turns into a stack trace.
                try {
                    // 屏幕关闭，关闭蓝牙wifi模块数据检测
                    QuickSettingsFragment.this.context.unregisterReceiver(wirelessStateReceiver);
                    Log.d("ACTION_SCREEN_OFF", "Quicksetting");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private BluetoothAdapter bluetoothAdapter = null;
    private WifiManager wifiManager;

    /**
     * Each Bluetooth or Wi-Fi broadcast ends with both icons refreshed. The nested switch only
     * names the actions and states and changes nothing, so the icons are read again from the
     * adapter and WifiManager, not from the intent.
     */
    private final BroadcastReceiver wirelessStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // ERROR is returned when the intent has no state extra, and it matches no
                        // case below.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }
                        break;

                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        break;
                }

                // Both refreshes run for any of the three actions, so a Bluetooth change also
                // reads Wi-Fi state again, and the reverse.
                updateBluetoothIcon();
                updateWifiStatus();
            }
        }
    };

    /**
     * The no-argument Handler uses the Looper of the thread that builds the fragment, so the
     * delayed Wi-Fi task runs on that thread and can touch views.
     */
    private final Handler handler = new Handler();
    private Runnable wifiRestoreTask;

    // 通知设置
    private void setNotifyEnabled(boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("watch.notif.turnon", String.valueOf(b));
        editor.putString("watch.notif.highcontrast", String.valueOf(highContrastEnabled));
        editor.apply();
        notifyEnabled = b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every receiver, service call and settings helper below uses this context, so it must be
        // assigned first.
        context = getActivity();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        // When no value is stored yet, the current default is written back, and later reads then
        // always find a string.
        String st = prefs.getString("watch.notif.turnon", null);
        if (st != null) {
            this.notifyEnabled = Boolean.valueOf(st).booleanValue();
        } else {
            setNotifyEnabled(this.notifyEnabled);
        }
        st = prefs.getString("watch.notif.highcontrast", null);
        if (st != null) {
            this.highContrastEnabled = Boolean.valueOf(st).booleanValue();
        }

        // One listener serves seven icons and picks the action by view id. It is attached later,
        // in setClickListeners from onResume.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.system_airplane_mode:
                        openAirplaneModeSettings();
                        break;

                    case R.id.system_connected_device:
                        openLocationSettings();
                        break;

                    //响铃模式
                    case R.id.notify_send_style_1:
                        Log.d("ringer mode", audioManager.getRingerMode() + "");
                        // Each tap moves one step through vibrate → silent → normal → vibrate. Any
                        // other mode counts as normal and goes to vibrate.
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } else {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }
                        Log.d("  mode after", audioManager.getRingerMode() + "");
                        updateStatusIcons();
                        break;

                    //通知开关
                    case R.id.notify_send_style_2:
                        // Taps cycle through three states: on without high contrast → on with high
                        // contrast → off (high contrast cleared) → on without high contrast. For
                        // example, from on+high contrast the middle branch sets both flags to
                        // false.
                        if (isNotifyEnabled() && !highContrastEnabled) {
                            highContrastEnabled = true;
                            setNotifyEnabled(true);
                        } else if (isNotifyEnabled() && highContrastEnabled) {
                            highContrastEnabled = false;
                            setNotifyEnabled(false);
                        } else {
                            setNotifyEnabled(true);
                        }
                        updateStatusIcons();
                        break;
                    case R.id.mobile_data_settings:
                        // simState is read once in onActivityCreated. If the SIM becomes ready
                        // later, this branch still shows the reminder toast until
                        // onActivityCreated runs again.
                        if (simState == TelephonyManager.SIM_STATE_READY) {
                            // Names the settings app's data usage activity directly instead of
                            // using a public settings action, so it works only where that
                            // component exists. NEW_TASK puts it in its own task.
                            Intent intent = new Intent(Intent.ACTION_MAIN, null);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName com = new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.Settings$DataUsageSummaryActivity"
                            );
                            intent.setComponent(com);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(intent);
                            updateMobileDataIcon();
                        } else {
                            Toast.makeText(context, R.string.mobiledata_remind, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.system_screenon_guesture:
                        String showContent = null;
                        // The preference, the icon, the toast text and the TiltWakeService state
                        // are changed together so they stay in step.
                        if (isRaiseWakeUp()) {
                            setRaiseWakeUp(false);
                            screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_off);
                            showContent = context.getResources().getString(R.string.screenon_guesture_off);
                            context.stopService(new Intent(context, TiltWakeService.class));
                        } else {
                            setRaiseWakeUp(true);
                            screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_on);
                            showContent = context.getResources().getString(R.string.screenon_guesture_on);
                            context.startService(new Intent(context, TiltWakeService.class));
                        }
                        Toast.makeText(context, showContent, Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.bright_but:
                        // Moves the current level up by one and wraps 4 back to 0. With the 1..255
                        // range set by initBrightness, levels 0–4 write 1, 64, 128, 191 and 255.
                        // getBrightnessLevel maps each of these back to the same level (1<60,
                        // 64<120, 128<190, 191<250, 255), so the next tap moves on by exactly one
                        // step.
                        int currentLevel = getBrightnessLevel();
                        currentLevel++;
                        if (currentLevel > 4)
                            currentLevel = 0;
                        if (currentLevel == 0) {
                            // 0-25%
                            setScreenBrightness(minBrightness); // 设置当前屏幕亮度值
                            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_low));
                        } else if (currentLevel == 1) {
                            // 25%-50%
                            setScreenBrightness((maxBrightness - minBrightness) / 4 + minBrightness);
                            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_25));
                        } else if (currentLevel == 2) {
                            // 50%-75%
                            setScreenBrightness((maxBrightness - minBrightness) / 2 + minBrightness);
                            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_med));
                        } else if (currentLevel == 3) {
                            // 75%-100%
                            setScreenBrightness(((maxBrightness - minBrightness) * 3) / 4 + minBrightness);
                            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_75));
                        } else if (currentLevel == 4) {
                            // 100%
                            setScreenBrightness(maxBrightness);
                            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_high));
                        }
                        break;

                }
            }
        };

        // request for write settings permission
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Only opens the system screen where the user can grant the permission. The panel
            // keeps loading either way, and brightness writes made without the grant fail inside
            // setScreenBrightness's catch.
            if (!Settings.System.canWrite(context.getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                startActivity(intent);
            }
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        initBrightness();

        // A null TelephonyManager leaves simState as SIM_STATE_UNKNOWN, which makes the
        // mobile-data click show only the reminder toast.
        if (tm != null) {
            simState = tm.getSimState();
        }

        // Must be set before onResume, because refreshAll and the ringer click call it without a
        // null check.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver is registered if at least one of the two radios exists. onDestroy uses the
        // same condition when it unregisters.
        if (bluetoothAdapter != null || wifiManager != null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wirelessStateReceiver, filter);
        }

        // Starts the tilt service again if the saved preference says raise-to-wake is on, so the
        // preference and the service match whenever the panel is built.
        if (isRaiseWakeUp()) {
            context.startService(new Intent(context, TiltWakeService.class));
        }

        updateBluetoothIcon();

        // The toggle only acts in the settled OFF or ON states. Taps during TURNING_ON or
        // TURNING_OFF do nothing. The icon is set at once, and the broadcast receiver corrects it
        // later if the real state differs.
        btStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        bluetoothAdapter.enable();
                        btStatusIcon.setImageResource(R.drawable.bt_on);
                    } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        bluetoothAdapter.disable();
                        btStatusIcon.setImageResource(R.drawable.bt_off);
                    }
                }
            }
        });

        // Returning true consumes the long press so the short-click toggle does not also fire.
        btStatusIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openBluetoothSettings();
                return true;
            }
        });

        updateWifiStatus();

        wifiStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses wifiManager without a null check, unlike the Bluetooth click.
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                    wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.wifi_off));
                } else {
                    // Enabling Wi-Fi does not happen at once, so the icon first shows the lowest
                    // signal. After 5000 ms it is read again. Only the most recent task is kept
                    // for removal in onDestroy.
                    wifiManager.setWifiEnabled(true);
                    wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.wifi_0));
                    wifiRestoreTask = new Runnable() {
                        @Override
                        public void run() {
                            updateWifiStatus();
                        }
                    };
                    handler.postDelayed(wifiRestoreTask, 5000);
                }
            }
        });

        wifiStatusIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openWifiSettings();
                return true;
            }
        });

        // 允许以下动作触发注册的BroadcastReceiver
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        context.registerReceiver(screenStateReceiver, screenStateFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so every view field is set by the time that method
        // attaches listeners and sets icons.
        View rootView = inflater.inflate(R.layout.quicksetting_system_config, container, false);
        ringerModeIcon = (ImageView) rootView.findViewById(R.id.notify_send_style_1);
        notifyIcon = (ImageView) rootView.findViewById(R.id.notify_send_style_2);
        notifyStatusText = (TextView) rootView.findViewById(R.id.notify_send_status_text);

        airplaneModeIcon = (ImageView) rootView.findViewById(R.id.system_airplane_mode);
        locationIcon = (ImageView) rootView.findViewById(R.id.system_connected_device);
        mobileDataIcon = (ImageView) rootView.findViewById(R.id.mobile_data_settings);

        screenOnGestureIcon = (ImageView) rootView.findViewById(R.id.system_screenon_guesture);
        brightnessIcon = (ImageView) rootView.findViewById(R.id.bright_but);

        btStatusIcon = (ImageView) rootView.findViewById(R.id.bt_stat);
        wifiStatusIcon = (ImageView) rootView.findViewById(R.id.wifi_status);
        return rootView;
    }

    // 更新所有图标显示
    private void refreshAll() {
        // The status icons are redrawn first, then the listeners are attached, then the brightness
        // icon is set from the current system value. Running on every resume picks up changes made
        // in the settings screens opened from this panel.
        updateStatusIcons();
        setClickListeners();
        updateBrightnessIcon();
    }

    //更新所有图标状态
    private void updateStatusIcons() {
        // Stays empty when notifications are off, so the status text then shows only the ringer
        // mode name.
        String notifyContent = "";
        // 通知感叹号
        if (isNotifyEnabled()) {
            notifyIcon.setImageResource(R.drawable.smart_watch_notification_on);
            if (highContrastEnabled) {
                notifyContent = getString(R.string.and_high_contrast_alert);
            } else {
                notifyContent = getString(R.string.and_alert);
            }
        } else {
            notifyIcon.setImageResource(R.drawable.smart_watch_notification_off);
        }
        // Each ringer mode picks one icon, and the status text is the mode name with the alert
        // suffix joined on directly.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style1_selected);
            notifyStatusText.setText(String.format("%s%s", getString(R.string.setting_vibrate), notifyContent));
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style2_selected);
            notifyStatusText.setText(String.format("%s%s", getString(R.string.setting_silence), notifyContent));
        } else {
            ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style3_selected);
            notifyStatusText.setText(String.format("%s%s", getString(R.string.setting_normal), notifyContent));
        }

        //飞行模式开关
        if (isAirplaneModeOn()) {
            airplaneModeIcon.setImageResource(R.drawable.smart_watch_airmode_on);
        } else {
            airplaneModeIcon.setImageResource(R.drawable.smart_watch_airmode_off);
        }

        //抬手亮屏开关
        if (isRaiseWakeUp()) {
            screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_on);
        } else {
            screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_off);
        }

        // 设置流量图标
        if (simState == TelephonyManager.SIM_STATE_READY) {
            updateMobileDataIcon();
        }

        // 设置位置服务
        if (isLocationEnabled()) {
            locationIcon.setImageResource(R.drawable.gps_on);
        } else {
            locationIcon.setImageResource(R.drawable.gps_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Click listeners are attached here, not in onActivityCreated. The icons stay inactive
        // until this first refresh runs.
        refreshAll();
    }

    private void updateWifiStatus() {
        // Only DISABLED and DISABLING show the off icon. ENABLING, ENABLED and UNKNOWN all go to
        // the signal icon.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
            showWifiDisabledIcon();
        } else {
            updateWifiSignalIcon();
        }
    }

    //为所有按钮绑定点击监听器
    private void setClickListeners() {
        ringerModeIcon.setOnClickListener(clickListener);
        notifyIcon.setOnClickListener(clickListener);
        airplaneModeIcon.setOnClickListener(clickListener);
        screenOnGestureIcon.setOnClickListener(clickListener);
        locationIcon.setOnClickListener(clickListener);
        mobileDataIcon.setOnClickListener(clickListener);
        brightnessIcon.setOnClickListener(clickListener);
    }

    // 显示流量图标状态
    private void updateMobileDataIcon() {
        // Reads the global "mobile_data" key with a default of 1, so a missing value shows data as
        // on.
        int mSetting = Settings.Global.getInt(getActivity().getContentResolver(), "mobile_data", 1);
        if (mSetting == 1) {
            mobileDataIcon.setImageResource(R.drawable.smart_watch_mobile_data_on);
        } else {
            mobileDataIcon.setImageResource(R.drawable.smart_watch_mobile_data_off);
        }
    }

    // 更新亮度图标
    private void updateBrightnessIcon() {
        // Any level outside 0–4 leaves the icon as it is, though getBrightnessLevel only returns
        // 0–4.
        int level = getBrightnessLevel();
        if (level == 0)
            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_low));
        else if (level == 1)
            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_25));
        else if (level == 2)
            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_med));
        else if (level == 3)
            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_75));
        else if (level == 4)
            brightnessIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bright_high));
    }

    // 通知是否开启
    private boolean isNotifyEnabled() {
        return this.notifyEnabled;
    }

    // 是否开启抬腕亮屏
    private boolean isRaiseWakeUp() {
        // A missing preference means off. Any stored string other than "true" (case ignored) also
        // parses to false.
        boolean isRaiseWakeUp = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String st = prefs.getString("swlauncher.persist.sys.raise.wakeup", null);
        if (st != null) {
            isRaiseWakeUp = Boolean.valueOf(st);
        } else {
            isRaiseWakeUp = false;
        }
        Log.d("QuickSetSysConfFrag", "getSystemRaiseWakeUp() isRaiseWakeUp = " + isRaiseWakeUp);
        return isRaiseWakeUp;
    }

    // 设置抬腕亮屏
    private void setRaiseWakeUp(boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("swlauncher.persist.sys.raise.wakeup", String.valueOf(on));
        editor.apply();
        Log.d("QuickSetSysConfFrag", "setRaiseWakeUpOnOff() on = " + on);
    }

    // 飞行模式
    private boolean isAirplaneModeOn() {
        // Missing setting defaults to 0, which counts as airplane mode off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // 定位信息
    private boolean isLocationEnabled() {
        // LOCATION_MODE 0 (or a missing value) counts as off, and any other mode counts as on.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 0;
    }

    private void openAirplaneModeSettings() {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        // NEW_TASK is added because the intent is started through context rather than the
        // fragment.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    private int getBrightnessLevel() {
        // 30 is kept when the setting cannot be read, and it maps to level 0.
        int level = 30;
        try {
            level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }
        // Splits 0–255 into five bands: below 60, 60–119, 120–189, 190–249, and 250 and above. For
        // example, a stored 150 gives level 2.
        if (level < 60) {
            return 0;
        } else if (level < 120) {
            return 1;
        } else if (level < 190) {
            return 2;
        } else if (level < 250) {
            return 3;
        } else {
            return 4;
        }
    }

    private void initBrightness() {
        // The minimum is 1, not 0, so the lowest step written by the brightness click is 1.
        maxBrightness = 255;
        minBrightness = 1;
    }

    private void setScreenBrightness(int level) {
        // Writes the system setting, then reads it back and applies it to this window as a
        // fraction of 255, so the change shows at once. For example, 128 becomes 128/255 ≈ 0.50.
        // Write (without the write-settings permission), read or window failures are ignored.
        // 获取当前亮度值
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
            // Reads the value back instead of using level, so the window shows what the system
            // actually stored.
            int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes(); //获得当前亮度值的参数
            layoutParams.screenBrightness = (brightness / 255.0F);
            window.setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    //更新 wifi 图标
    private void updateWifiSignalIcon() {
        if (wifiStatusIcon != null) {
            // Chooses the icon from the RSSI in dBm. For example, −60 is not above −55 but is
            // above −70, so it shows wifi_3. Values of −100 and below show wifi_0.
            int rssi = wifiManager.getConnectionInfo().getRssi();
            if (rssi > -55) {
                wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_4));
            } else if (rssi > -70) {
                wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_3));
            } else if (rssi > -85) {
                wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_2));
            } else if (rssi > -100) {
                wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_1));
            } else {
                wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_0));
            }
        }
    }

    //显示 wifi 关闭图标
    private void showWifiDisabledIcon() {
        // The null check keeps a receiver or delayed callback that fires before the views exist
        // from failing.
        if (wifiStatusIcon != null) {
            wifiStatusIcon.setImageDrawable(ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_off));
        }
    }

    //打开 wifi 设置
    private void openWifiSettings() {
        // These setting helpers start the screen without adding NEW_TASK, unlike
        // openAirplaneModeSettings.
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    //打开蓝牙设置
    private void openBluetoothSettings() {
        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    //打开位置信息(GPS)设置
    private void openLocationSettings() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void updateBluetoothIcon() {
        // Without a Bluetooth adapter the icon keeps its layout image, and the click toggle does
        // nothing.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                btStatusIcon.setImageResource(R.drawable.bt_on);
            } else {
                btStatusIcon.setImageResource(R.drawable.bt_off);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 屏幕关闭时该接收器可能已注销
        try {
            // Uses the same condition as the registration. The catch covers the case where the
            // screen-off handler has already removed the receiver.
            if (bluetoothAdapter != null || wifiManager != null) {
                context.unregisterReceiver(wirelessStateReceiver);
            }
        } catch (Exception e) {
        }
        try {
            context.unregisterReceiver(screenStateReceiver);
            // removeCallbacks sits in the same try as the screen receiver unregister, so it runs
            // only if that unregister does not throw.
            handler.removeCallbacks(wifiRestoreTask);
        } catch (Exception e) {
        }
    }

}
