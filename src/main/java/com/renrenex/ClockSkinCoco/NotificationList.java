package com.renrenex.ClockSkinCoco;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The shown notifications, newest post time first. A notification is known by its package, tag
 * (may be null) and id.
 */
class NotificationList extends ArrayList<NotificationList.NotificationEntry> {

    static class NotificationEntry {
        final StatusBarNotification sbn;
        NotificationItemFragment fragment;

        NotificationEntry(StatusBarNotification sbn, NotificationItemFragment fragment) {
            this.sbn = sbn;
            this.fragment = fragment;
        }

        void setRecord(NotificationItemFragment fragment) {
            this.fragment = fragment;
        }

        boolean matches(String packageName, String tag, int id) {
            return sbn.getId() == id
                    && Objects.equals(sbn.getPackageName(), packageName)
                    && Objects.equals(sbn.getTag(), tag);
        }
    }

    // Inserts before every entry posted at the same time or earlier; returns the index
    int insertSorted(NotificationEntry entry) {
        long postTime = entry.sbn.getPostTime();
        int pos = 0;
        while (pos < size() && get(pos).sbn.getPostTime() > postTime) {
            pos++;
        }
        add(pos, entry);
        return pos;
    }

    // Puts entry in place of the stored one with the same package, tag and id; -1 if none
    int replace(NotificationEntry entry) {
        int pos = indexOf(entry.sbn.getPackageName(), entry.sbn.getTag(), entry.sbn.getId());
        if (pos != -1) {
            set(pos, entry);
        }
        return pos;
    }

    NotificationEntry findNotification(String packageName, String tag, int id) {
        int pos = indexOf(packageName, tag, id);
        return pos == -1 ? null : get(pos);
    }

    int indexOf(String packageName, String tag, int id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).matches(packageName, tag, id)) {
                return i;
            }
        }
        return -1;
    }
}
