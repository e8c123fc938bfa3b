/*
 * Wraps one process-wide NotificationList in static calls so the listener service and the pager
 * fragment share it, with lookups keyed on package, tag and id. It also reads Notification fields
 * and standard extras keys for display and vibration decisions.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;

class NotificationUtils {
    /**
     * Created once when the class loads, so every caller sees the same list.
     */
    private static final NotificationList store = new NotificationList();

    public static int addItem(NotificationList.NotificationEntry entry) {
        return store.insertSorted(entry);
    }
    public static int replaceItem(NotificationList.NotificationEntry entry) {
        return store.replace(entry);
    }

    public static NotificationList.NotificationEntry findItem(String packageName, String tag, int id) {
        return store.findNotification(packageName, tag, id);
    }

    static int indexOf(String packageName, String tag, int id) {
        return store.indexOf(packageName, tag, id);
    }

    static NotificationList getStore() {
        return store;
    }

    // ongoing or not clearable notifications
    static boolean isPersistent(Notification notification) {
        // For example, flags containing FLAG_ONGOING_EVENT give true, and a plain clearable
        // notification with neither bit gives false.
        return (getFlags(notification) & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR)) != 0;
    }

    private static int getFlags(Notification notification) {
        return notification.flags;
    }

    static boolean hasDefaultVibrate(Notification notification) {
        // The DEFAULT_VIBRATE bit means the system's default vibration will play.
        return ((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }
    static long[] getVibratePattern(Notification notification) {
        // Null means the notification carries no custom pattern.
        return notification.vibrate;
    }
    static CharSequence getTitle(Bundle extras) {
        return extras.getCharSequence("android.title");
    }
    static CharSequence getText(Bundle extras) {
        return extras.getCharSequence("android.text");
    }

    static boolean getShowChronometer(Bundle extras) {
        return extras.getBoolean("android.showChronometer");
    }
    static Bitmap getAppIcon(Bundle extras) {
        // Returns null when the extra is missing.
        return extras.getParcelable("app_icon");
    }
    static Bitmap getLargeIcon(Bundle extras) {
        Bitmap bmp = null;
        try {
            // If the stored value is not a Bitmap, the cast fails and null is returned instead.
            bmp = extras.getParcelable("android.largeIcon");
        } catch (ClassCastException e) {
        }
        return bmp;
    }
    static Bitmap getPicture(Bundle extras) {
        return extras.getParcelable("android.picture");
    }
    static CharSequence[] getTextLines(Bundle extras) {
        return extras.getCharSequenceArray("android.textLines");
    }

}
