/*
 * Locks the screen through a device-admin grant. requestAdminAndLock sends an explicit broadcast
 * to ScreenLockReceiver when AdminReceiver is already an active admin, and otherwise opens the
 * system screen that asks the user to grant admin rights. lockScreen wraps that call and only acts
 * while the screen is on. AdminReceiver passes admin enable and disable events on as in-process
 * local broadcasts.
 */
package com.renrenex.ClockSkinCoco;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

class ScreenLocker {

	private PowerManager powerManager;
	private Context context;

	ScreenLocker(Context context) {
		this.context = context;

	}

	/**
	 * On the prompt branch nothing is locked during this call, so the caller has to call again
	 * once the user has accepted.
	 */
	void requestAdminAndLock() {
		Intent i = new Intent(context, ScreenLockReceiver.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName component = new ComponentName(context, AdminReceiver.class);
		// getSystemService can return null, and that case falls through to the admin prompt.
		if (devicePolicyManager != null
				&& devicePolicyManager.isAdminActive(component)) {
			context.sendBroadcast(i);

		} else {
			Log.d("mLockReceiver", "registerAdminRights");
			Intent deviceAdminIntent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			deviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					component);
			deviceAdminIntent.putExtra(
					DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"Used for locking the device");
			context.startActivity(deviceAdminIntent);			
		}		
	}
	
	void removeAdmin(){
		ComponentName component = new ComponentName(context, AdminReceiver.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager != null){
			devicePolicyManager.removeActiveAdmin(component);
		}
	}
	
	/**
	 * When the screen is already off this does nothing. The dim wake lock gets a 10-minute timeout
	 * but is released straight after it is acquired.
	 */
	void lockScreen() {
		if (getPowerManager().isScreenOn()) {
			requestAdminAndLock();
			// The powerManager field can be read directly here because getPowerManager() on the
			// line above has filled it.
			PowerManager.WakeLock holdingWakelock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "screenOff");
			holdingWakelock.acquire(10 * 60 * 1000L /* 10 minutes */);
			holdingWakelock.release();
		}
	}

	/**
	 * Fetches the PowerManager once and caches it in the field.
	 */
	private PowerManager getPowerManager() {
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	/**
	 * Only receivers registered with LocalBroadcastManager in this process see the two admin
	 * broadcasts.
	 */
	public static class AdminReceiver extends DeviceAdminReceiver {		

		@Override
		public void onDisabled(Context context, Intent intent) {	
			NotificationCanceller.cancelNotification(context);			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_ADMIN_DISABLED"));
		}

		@Override
		public void onEnabled(Context context, Intent intent) {			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_ADMIN_ENABLED"));
		}
	}
}
