/*
 * A started service that wakes the screen when sensor type 22 reports 1 while the screen is off.
 * After waking, it starts a thread that sleeps for the "turnOnTimeout" preference (3 seconds by
 * default) and then broadcasts a LOCK action unless a touch was reported in the meantime. Touches
 * arrive as SCREENTOUCHED broadcasts through a receiver registered in the constructor, or as
 * direct calls to markScreenTouched. Both set a static volatile flag that the sleeper thread
 * reads. onDestroy stops the sensor and unregisters that receiver.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class TiltWakeService extends Service {

	private final String tag = TiltWakeService.class.getSimpleName();
	private PowerManager powerManager;
	private SensorManager sensorManager;	
	private final SensorEventListener tiltListener = new TiltSensorListener();	
	private BroadcastReceiver touchReceiver;
	/**
	 * Written on the receiver's thread or by other callers and read on the sleeper thread;
	 * volatile makes each write visible there.
	 */
	private static volatile boolean screenTouched = false;
	public static void markScreenTouched(){
		screenTouched = true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs through startService.
		return null;
	}
		
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		startTiltSensor();
		Log.d(tag, "onStartCommand");
		// Each start registers the sensor listener again and returns the base class's default
		// restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopTiltSensor();		
		// Failures are ignored, for example when registration in the constructor failed and the
		// receiver was never registered.
		try{ WatchApp.getInstance().unregisterReceiver(touchReceiver); }
		catch (Exception e) {}
		Log.d(tag, "onDestroy");
	}

	private void startTiltSensor(){
		// 22 is the tilt detector sensor type
		getSensorManager().registerListener(tiltListener,
				getSensorManager().getDefaultSensor(22), SensorManager.SENSOR_DELAY_FASTEST);
		Log.d(tag, "initSensorTiltDetector");
	}
	
	private void stopTiltSensor() {
		getSensorManager().unregisterListener(tiltListener,
				getSensorManager().getDefaultSensor(22));
		Log.d(tag, "stopSleepSensor");
	}

	private void wakeScreen(){
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock holdingWakelock = getPowerManager().newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "wake");
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; the lock is not held after
		// the release on the next line.
		holdingWakelock.acquire(10 * 60 * 1000L /* 10 minutes */);
		holdingWakelock.release();
		
		// Get timeout		
		int timeout = 3;
		String timeoutPref = PreferenceManager
				.getDefaultSharedPreferences(WatchApp.getInstance()).getString("turnOnTimeout", null);
		if (timeoutPref != null) {
			timeout = Integer.valueOf(timeoutPref);
		}
		// The timeout is copied into a final local for the Runnable. The flag is cleared next, so
		// only touches after this wake keep the screen on.
		final int timeoutSeconds = timeout;		
		
		// Reset touch status
		screenTouched = false;
		
		// Start thread to put device to sleep in a few seconds
		Thread thread = new Thread(new Runnable(){
		    public void run() {			       
		    	// Wait for specified number of seconds
		       try {
		           // An interrupted sleep still falls through to the touch check.
		           Thread.sleep(timeoutSeconds * 1000);
		       } catch (InterruptedException e) {
		           e.printStackTrace();
		       }
		       // If screen has not been touched, put device to sleep again
		       if (!screenTouched){
		    	   Intent intent = new Intent("com.renrenex.ClockSkinCoco.LOCK");
		    	   WatchApp.getInstance().sendBroadcast(intent);
		       }
		    }
		});

		// Each wake starts its own thread, and all of them read the one shared flag, so a single
		// touch stops every pending lock broadcast.
		thread.start();
		
		Log.d(tag, "goToWake");
	}
	
	class TiltSensorListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == 22) {
				// Only a reading of exactly 1 can wake the screen; every reading of this sensor is
				// logged.
				if (event.values[0] == 1) {								
					if (!getPowerManager().isScreenOn()) {
						wakeScreen();
					}				
				}
				Log.i(tag, "mTileSensorListener  s = " + event.values[0]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		
	}
	
	/**
	 * Runs before onCreate, so the receiver is registered on the WatchApp instance rather than the
	 * service. Because of the permission argument, only senders holding
	 * WatchApp.BROADCAST_PERMISSION reach it.
	 */
	public TiltWakeService(){
		IntentFilter ifilter = new IntentFilter();
	    ifilter.addAction("com.renrenex.ClockSkinCoco.SCREENTOUCHED");
	      
	    touchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("mTouchedReceiver", intent.getAction());							
				// Guards against a null action even though the filter admits only this one.
				if (intent.getAction() != null && intent.getAction().equals("com.renrenex.ClockSkinCoco.SCREENTOUCHED")) {								
					TiltWakeService.markScreenTouched();
				}										
			}
	    };
	    
	    try{ WatchApp.getInstance().registerReceiver(touchReceiver, ifilter, WatchApp.BROADCAST_PERMISSION, null); }
		catch (Exception e) {
			Log.d("mTouchedReceiver", "registering failed" + e.getMessage());
		}
	}
	
	private PowerManager getPowerManager() {
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	/**
	 * Fetches the SensorManager once and caches it in the field, like getPowerManager above.
	 */
	private SensorManager getSensorManager() {
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}
}
