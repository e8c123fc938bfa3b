/*
 * Keeps a quick-settings panel's signal icon, 2G/3G badge, operator label and Bluetooth icon in
 * step with telephony, airplane-mode and Bluetooth events. onActivityCreated registers a
 * phone-state listener and broadcast receivers on the activity context, and onDestroy removes
 * them. Each callback writes shared fields (signal readings, service state, network type, airplane
 * flag, Bluetooth-connected flag) and then calls an update method that redraws from those fields.
 * updateSignalIcons maps the readings through computeSignalLevel to a bar icon and a badge.
 * Touching the signal icon or the day-of-week view pops a diagnostic toast.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.Set;

/**
 * Shows the quick setting view
 *
 */
public class QuickSettingFragment extends Fragment {
    private ImageView simStatusView = null;
    private ImageView networkStatusView;
    private TextView operatorView;
    private ImageView bluetoothStatusView;
    private boolean bluetoothConnected = false;
    /**
     * Shows a toast for Bluetooth on/off and for device connect/disconnect, keeps
     * bluetoothConnected in step with the connect events, and redraws the Bluetooth icon
     * afterwards.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // ERROR is the default, so an intent without the extra, like the turning-on
                    // and turning-off states, matches neither case and shows no toast.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Toast.makeText(context, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Toast.makeText(context, "Bluetooth is on", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Toast.makeText(context, "Connected to " + device.getName(), Toast.LENGTH_SHORT).show();
                    bluetoothConnected = true;
                }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Toast.makeText(context, "Disconnected from " + device.getName(), Toast.LENGTH_SHORT).show();
                    bluetoothConnected = false;
                }
                    break;
            }
            // Runs for every action that reaches the receiver, so the icon is redrawn even after a
            // state change that left bluetoothConnected alone.
            updateBluetoothIcon();
        }
    };

    /**
     * GSM signal in ASU as reported by SignalStrength, where 99 means unknown.
     */
    private int signalAsu;
    /**
     * 0 means service is available and 1 means it is not; starting at 1 makes computeSignalLevel
     * return 99 until the first service-state callback.
     */
    private int serviceState = 1;
    /**
     * Holds one of the TelephonyManager.NETWORK_TYPE_* values; it picks the badge and feeds
     * isGprsOrEdge.
     */
    private int networkType;
    private int evdoDbm;
    // Battery state is recorded but not shown
    @SuppressWarnings("FieldCanBeLocal")
    private int batteryStatus;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean charging;
    /**
     * Starts false and changes only when an airplane-mode broadcast arrives; the current setting
     * is not read at startup.
     */
    private boolean airplaneMode = false;

    private Context context;
    private TelephonyManager telephonyManager;
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Each callback stores its readings in the fragment's fields and then redraws, so the icons
     * always reflect the latest values from all three listen flags.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signalAsu = signalStrength.getGsmSignalStrength();
            evdoDbm = signalStrength.getEvdoDbm();
            updateSignalIcons();
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            QuickSettingFragment.this.networkType = networkType;
            updateSignalIcons();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceStateCache) {
            // ServiceState values other than power-off and out-of-service, such as emergency-only,
            // count as available (0); a null state counts as unavailable (1).
            if (serviceStateCache != null && (serviceStateCache.getState() != ServiceState.STATE_POWER_OFF && serviceStateCache.getState() != ServiceState.STATE_OUT_OF_SERVICE)) {
                serviceState = 0;
            } else {
                serviceState = 1;
            }
            // The operator label is refreshed here so it follows network registration changes, not
            // only onResume.
            updateOperatorName();
            updateSignalIcons();
            super.onServiceStateChanged(serviceStateCache);
        }

    };

    private final BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The "state" extra carries the new airplane-mode value; a missing extra is read
                // as off.
                airplaneMode = intent.getBooleanExtra("state", false);
                updateSignalIcons();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Receivers and the phone listener are registered on this context and unregistered in
        // onDestroy, so both must run on the same instance.
        context = getActivity();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            // Seeds networkType so the badge is right before the first data-connection callback.
            networkType = telephonyManager.getNetworkType();
        }

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery intent at once.
        context.registerReceiver(batteryReceiver, batteryFilter);
        IntentFilter airplaneFilter = new IntentFilter();
        airplaneFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(airplaneReceiver, airplaneFilter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth
        if (bluetoothAdapter != null) {
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(bluetoothReceiver, bluetoothFilter);
            // Any bonded (paired) device marks Bluetooth as connected at startup, before any
            // connect event; a later disconnect event sets it back to false.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                bluetoothConnected = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Bluetooth receiver was registered only when an adapter exists, so the same check
        // guards its removal; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(airplaneReceiver);
        context.unregisterReceiver(batteryReceiver);
        if (bluetoothAdapter != null) {
            context.unregisterReceiver(bluetoothReceiver);
        }
        if (telephonyManager != null) {
            // LISTEN_NONE stops all telephony callbacks, so none arrive after the fragment is
            // destroyed.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the label and Bluetooth icon from the stored state when the fragment returns to
        // the foreground; the signal icons are redrawn only by telephony and airplane callbacks.
        updateOperatorName();
        updateBluetoothIcon();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View view = inflater.inflate(R.layout.quicksetting_subfragment_layout, container, false);
        simStatusView = (ImageView) view.findViewById(R.id.sim_status);
        // Every touch event, including down, move and up, shows the raw SIM, service, network, dBm
        // and ASU values; returning false leaves the event unconsumed.
        simStatusView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Toast.makeText(getContext(), "SIM:" + hasSimCard() + "\nService:" + serviceState + " Network:" + networkType + "\ndBm:" + evdoDbm + " asu:" + signalAsu, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        final DateView tv = (DateView) view.findViewById(R.id.dayOfWeek);
        // Shows the screen density on every touch and returns false so the event is not consumed.
        tv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Configuration cfg = getResources().getConfiguration();
                Toast.makeText(getContext(), "DPI:" + cfg.densityDpi, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        networkStatusView = (ImageView) view.findViewById(R.id.network_stat);
        operatorView = (TextView) view.findViewById(R.id.sim_oprator);
        bluetoothStatusView = (ImageView) view.findViewById(R.id.bt_phone_stat);
        return view;
    }

    /**
     * Requires the view from onCreateView; a broadcast arriving before the view is created would
     * hit a null bluetoothStatusView.
     */
    private void updateBluetoothIcon() {
        if (bluetoothAdapter == null) {
            bluetoothStatusView.setImageDrawable(null);
        } else {
            Log.d("QS", "BT adapter conn " + bluetoothConnected);
            if (bluetoothConnected) {
                bluetoothStatusView.setImageResource(R.drawable.phone_connected);
            } else {
                bluetoothStatusView.setImageResource(R.drawable.phone_disconnect);
            }
        }
    }

    /**
     * Its result is passed to computeSignalLevel as networkSignal.
     */
    private boolean isGprsOrEdge() {
        return networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE;
    }

    // Returns the stronger of the EVDO and ASU levels (0-4), or 99 when there is no service
    private int computeSignalLevel(boolean networkSignal, int signalEvdo, int signalAsu) {
        int asuLevel;
        int evdoLevel;
        int level;

        // An EVDO reading of -111 dBm or lower, or unknown (-1 before Android 10, then
        // Integer.MAX_VALUE), counts as no EVDO signal (level 0); above that, -91 and up is 4, -98
        // is 3, -103 is 2, else 1. For example, -100 dBm gives level 2.
        if ((signalEvdo > -111) && (signalEvdo < -1)) {

            if (signalEvdo >= -91) {
                evdoLevel = 4;
            } else if (signalEvdo >= -98) {
                evdoLevel = 3;
            } else if (signalEvdo >= -103) {
                evdoLevel = 2;
            } else {
                evdoLevel = 1;
            }
        } else {
            evdoLevel = 0;
        }

        // ASU 0 to 2 or 99 give level 0; 3-4 give 1, 5-7 give 2, 8-11 give 3 and 12 and up give 4.
        // For example ASU 9 gives 3, and with an EVDO reading of -100 dBm (level 2) the maximum
        // returned is 3.
        if ((signalAsu > 2) && (signalAsu != 99)) {
            if (signalAsu >= 12) {
                asuLevel = 4;
            } else if (signalAsu >= 8) {
                asuLevel = 3;
            } else if (signalAsu >= 5) {
                asuLevel = 2;
            } else {
                asuLevel = 1;
            }
        } else {
            asuLevel = 0;
        }
        // Service state overrides both readings, so without service any signal values still give
        // 99.
        if (serviceState != 0) {
            level = 99;
        } else {
            level = Math.max(asuLevel, evdoLevel);
        }
        return level;
    }

    private void updateSignalIcons() {
        boolean showNetworkType = false;
        // Telephony and airplane callbacks can arrive before the view exists, so nothing is drawn
        // until onCreateView has set simStatusView.
        if (simStatusView != null) {
            int level = computeSignalLevel(!isGprsOrEdge(), evdoDbm, signalAsu);
            // The airplane icon is shown only when a SIM is present; without a SIM the signal icon
            // keeps whatever it last showed.
            if (hasSimCard()) {
                if (airplaneMode) {
                    simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_plane));
                    networkStatusView.setImageDrawable(null);
                    return;
                }
                // With no service (serviceState 1) the level is 99, drawn as the no-signal icon.
                if (simStatusView != null) {
                    // Levels 0 to 4 pick the matching bar icon and allow the badge; 99 shows
                    // no-signal and leaves showNetworkType false, so the badge is cleared below.
                    switch (level) {
                        case 0:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_0));
                            showNetworkType = true;
                            break;
                        case 1:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_1));
                            showNetworkType = true;
                            break;
                        case 2:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_2));
                            showNetworkType = true;
                            break;
                        case 3:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_3));
                            showNetworkType = true;
                            break;
                        case 4:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_4));
                            showNetworkType = true;
                            break;
                        case 99:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_no));

                            break;
                        default:
                            simStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_search));
                            break;
                    }
                }
            } else {
                // The badge check below also requires hasSimCard, so without a SIM the badge is
                // cleared despite this flag.
                showNetworkType = true;
            }
            // GPRS and EDGE both get the 2G badge; every other type, including unknown, gets the
            // 3G badge.
            if (showNetworkType && hasSimCard()) {
                if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                    networkStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_2g));
                } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    networkStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_2g));
                } else {
                    networkStatusView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_3g));
                }
            } else {
                networkStatusView.setImageDrawable(null);
            }
        }
    }

    /**
     * Records only the battery status and charging flag on each battery broadcast; nothing is
     * redrawn from them.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery is counted as charging alongside the charging status.
                charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            }
        }
    }

    /**
     * Requires the view to be set; a device without telephony service leaves telephonyManager
     * null, and the name is then left as it is.
     */
    private void updateOperatorName() {
        if (telephonyManager != null)
            operatorView.setText(telephonyManager.getNetworkOperatorName());
    }

    /**
     * False both when no card is present and when the device has no telephony service.
     */
    private boolean hasSimCard() {
        return telephonyManager != null && telephonyManager.hasIccCard();
    }

}
