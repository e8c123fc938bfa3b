/*
 * Locks the screen at once when the app holds device admin rights through
 * ScreenLocker.AdminReceiver, and shows a short toast when it does not or when the lock call is
 * refused.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class ScreenLockReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.FROYO)
	@Override
    public void onReceive(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, ScreenLocker.AdminReceiver.class);
        // lockNow throws SecurityException without admin rights, so isAdminActive is checked
        // first.
        if (dpm != null && dpm.isAdminActive(deviceAdmin)) {
            try {
                dpm.lockNow();
            }catch(SecurityException e){
				Toast.makeText(context, "Could not lock" , 
						Toast.LENGTH_SHORT).show();
			}
        } else {
        	Toast.makeText(context, "Admin privilege required" , 
					Toast.LENGTH_SHORT).show();
        	
        }
    }
}
