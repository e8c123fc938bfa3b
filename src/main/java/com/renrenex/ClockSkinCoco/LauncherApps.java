/*
 * Builds the app list from every activity the package manager resolves for a main launcher intent,
 * marks each app checked from a string preference keyed by its label, and sorts checked apps ahead
 * of the rest. Toggling an app updates both the AppInfo in memory and the stored string, so the
 * next listing keeps the choice.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the launchable apps for the app list pages. An app's label is also its preference key,
 * which stores whether the user checked it; checked apps come first.
 */
class LauncherApps {

    static class AppInfo {
        String packageName;
        String className;
        Drawable icon;
        /**
         * The label text, used as the preference key; two apps with the same label share one
         * checked setting.
         */
        String prefKey;
        boolean checked;
    }

    // Checked apps first, each group ordered by label
    static ArrayList<AppInfo> getLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());

        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (ResolveInfo info : infos) {
            AppInfo app = new AppInfo();
            app.packageName = info.activityInfo.packageName;
            app.className = info.activityInfo.name;
            app.icon = info.loadIcon(pm);
            app.prefKey = String.valueOf(info.loadLabel(pm));
            // Boolean.valueOf treats a missing key (null), and any text other than "true" in any
            // case, as false.
            app.checked = Boolean.valueOf(prefs.getString(app.prefKey, null));
            apps.add(app);
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Labels are compared ignoring case: checked "mail" with unchecked "Clock" and
                // "Alarm" sorts as mail, Alarm, Clock.
                if (a.checked != b.checked) {
                    return a.checked ? -1 : 1;
                }
                return a.prefKey.compareToIgnoreCase(b.prefKey);
            }
        });
        return apps;
    }

    static void applyCheckedState(Context context, AppInfo app, boolean checked) {
        app.checked = checked;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        editor.putString(app.prefKey, String.valueOf(checked));
        editor.apply();
    }
}
