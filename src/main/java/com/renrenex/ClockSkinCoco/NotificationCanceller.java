/*
 * Cancels this app's notification with id 1 and no tag through the system NotificationManager,
 * after lazily creating a private instance that keeps no state.
 */
package com.renrenex.ClockSkinCoco;

import android.app.NotificationManager;
import android.content.Context;

class NotificationCanceller {
	private static NotificationCanceller instance;

	private NotificationCanceller() { }

    private static void ensureInstance() {
        if (instance == null) instance = new NotificationCanceller();
    }
    
    static void cancelNotification(Context context) {
        ensureInstance();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) nm.cancel(1);
    }
}
