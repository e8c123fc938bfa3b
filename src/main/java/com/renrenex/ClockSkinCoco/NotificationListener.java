/*
 * Listens to system notifications and relays them as broadcasts guarded by
 * WatchApp.BROADCAST_PERMISSION. Posted notifications go out as NOTIF.ADDED. Removed ones go out
 * as NOTIF.REMOVED only when the shared NotificationUtils store holds an entry with the same
 * package, tag and id. While the service exists, a receiver registered in onCreate and
 * unregistered in onDestroy takes cancel requests and cancels the notification named by their
 * "key" extra.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationListener extends NotificationListenerService { 
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter .addAction("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL");
        // Only senders holding BROADCAST_PERMISSION reach the receiver, and the null handler runs
        // onReceive on the main thread.
        registerReceiver(cancelReceiver, filter, WatchApp.BROADCAST_PERMISSION, null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(cancelReceiver);

    }

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL".equals(intent.getAction())) {
                cancelNotificationFromIntent(intent.getExtras());
            }
        }
    };

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    	Log.v("Notif","onNotificationRemoved " + sbn);
    	// A result of -1 means the pager never stored this notification (for example one that was
    	// not persistent), so no removal is relayed.
    	int pos = NotificationUtils.indexOf(sbn.getPackageName(), sbn.getTag(), sbn.getId());
    	if (pos == -1) {
	    	Log.d ("Notif","NOT FOUND:"+sbn.toString());
    	} else {
	    	Log.d ("Notif","removed Notification pos="+pos+" sbn="+sbn.toString());
	    	Intent intent = new Intent("com.renrenex.ClockSkinCoco.NOTIF.REMOVED");
	    	intent.putExtra("sbn", sbn);
	        sendBroadcast(intent, WatchApp.BROADCAST_PERMISSION);
    	}
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    	Log.v("Notif","received " + sbn.getPackageName() + " tag:"+sbn.getTag() + " id:"+sbn.getId());
    	Intent intent = new Intent("com.renrenex.ClockSkinCoco.NOTIF.ADDED");
    	try {
	    	intent.putExtra("sbn", sbn);
	        // The broadcast goes through the application instance rather than the service; any
	        // RuntimeException, including one from a null instance, is logged instead of escaping
	        // the listener callback.
	        WatchApp.getInstance().sendBroadcast(intent, WatchApp.BROADCAST_PERMISSION);
    	} catch (RuntimeException e) {
    		Log.e("Notif", "forwarding failed", e);
    	}
    }
    
    private void cancelNotificationFromIntent(Bundle extras) {
    	// A missing "key" extra gives null here.
    	String key = extras.getString("key");
        try {
            // The cancel runs only when the release string starts with "5." and the API level is
            // at least 21; on any other release the request is ignored, and a NullPointerException
            // while cancelling is swallowed.
            if (Build.VERSION.RELEASE.startsWith("5.") && Build.VERSION.SDK_INT >= 21) {
                cancelNotification(key);
            }
        } catch (NullPointerException ignored){
        }
	}

}
