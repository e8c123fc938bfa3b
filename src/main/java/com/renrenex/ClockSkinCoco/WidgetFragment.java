/*
 * Keeps a horizontal pager of widget pages: an optional Google page first, one page per bound
 * widget, and the add-widget page last. Each widget's provider is saved in default shared
 * preferences under watchapp_widget_N, where N counts widgets from 1 whether or not the Google
 * page is shown. onActivityCreated rebuilds the pages from those keys, addWidgetPage binds a
 * widget id, inserts its page before the add page and saves its key, and removePage shifts later
 * keys down by one. onCreateView must run before onActivityCreated, since both use the pager it
 * finds.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetFragment extends Fragment {
    /**
     * Fragments backing the pager, in display order; the adapter reads this list directly, so each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<Fragment> pages;
    private Context context;
    private AppWidgetManager appWidgetManager;
    private WidgetHost host;
    /**
     * Widget id and provider waiting for the bind-permission result; -1 and null mean nothing is
     * pending.
     */
    private int pendingWidgetId;
    private AppWidgetProviderInfo pendingInfo;
    private ViewPager viewPager;
    private final String widgetKeyPrefix = "watchapp_widget_";
    private WidgetHandler addPage = null;
    /**
     * Whether page 0 is the Google page; it shifts the preference key of each widget page by one.
     */
    private boolean googleEnabled = true;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on both showing and hiding, so sensors are on and WatchApp is reset whenever this
        // page's visibility changes.
        WatchApp.setSensorsEnabled(true);
        WatchApp.reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        pages = new ArrayList<Fragment>();
        if (context != null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
            // The hosting activity must be a MainActivity; the host is read again in
            // onActivityCreated and addWidgetPage.
            host = ((MainActivity) context).getWidgetHost();
        }
        // A WidgetHandler with no widget view shows the add tile; this one is reused as the last
        // page.
        addPage = new WidgetHandler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string; a missing value shows the Google page, and any value
        // other than "true" in any letter case hides it.
        String googleEnabled_str = prefs.getString("googleWidget", null);
        googleEnabled = true;
        if (googleEnabled_str != null)
            googleEnabled = Boolean.valueOf(googleEnabled_str);

        if (googleEnabled) {
            GoogleNowFragment googleFragment = new GoogleNowFragment();
            pages.add(googleFragment);
        }

        viewPager.setAdapter(new WidgetPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(0);

        // The last page of the adapter will always be the "add widget" page.
        pages.add(addPage);
        host = ((MainActivity) context).getWidgetHost();
        List<AppWidgetProviderInfo> infoList = appWidgetManager.getInstalledProviders();
        // Restores at most ten saved slots, keys 1 to 10; a slot whose provider is no longer
        // installed is skipped. Each slot is cleared once read, and addWidgetPage saves every
        // restored page under its new number, so the keys left are exactly the restored pages.
        for (int i = 0; i < 10; i++) {
            String widgetKeyString = prefs.getString(widgetKeyPrefix + Integer.toString(i + 1), null);
            if (widgetKeyString != null) {
                prefs.edit().remove(widgetKeyPrefix + Integer.toString(i + 1)).apply();
                // A value that fails to deserialize gives a key with null names, which matches no
                // provider, so that slot is dropped.
                WidgetKey widgetKey = WidgetKey.deserialize(widgetKeyString);
                for (AppWidgetProviderInfo info : infoList) {
                    if (info.provider.getPackageName().equals(widgetKey.packageName) &&
                            info.provider.getClassName().equals(widgetKey.className)) {
                        // Restored widgets get a newly allocated id and are bound with
                        // skipPermission set, so a failed bind still adds the page.
                        addWidgetPage(host.allocateAppWidgetId(), info, true);
                        break;
                    }
                }
            }
        }

        viewPager.getAdapter().notifyDataSetChanged();
        // Keeping every page alive off-screen stops the pager from destroying and recreating the
        // fragments that hold widget views.
        viewPager.setOffscreenPageLimit(pages.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("AppWidgetHost", "WidgetFragment:onCreateView");
        View view = inflater.inflate(R.layout.widget_fragment_layout, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpage);
        return view;
    }

    private void bindPendingWidget() {
        // If the widget ID is invalid or the widget info is null, return
        // immediately.
        if (pendingWidgetId == -1 || pendingInfo == null) {
            return;
        }

        addWidgetPage(pendingWidgetId, pendingInfo, true);
    }

    public void addWidgetPage(int widgetId, AppWidgetProviderInfo widgetInfo, boolean skipPermission) {
        // Pending state is cleared first, so a later permission result cannot bind this widget
        // again unless this call sets it once more.
        pendingInfo = null;
        pendingWidgetId = -1;
        if (context != null) {
            host = ((MainActivity) context).getWidgetHost();
        }
        boolean success = true;
        // Check if user has allowed a third-party app to bind to the widget.
        try {
            // If binding throws IllegalArgumentException, success keeps its initial true and the
            // page is added.
            success = appWidgetManager != null &&
                    appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, widgetInfo.provider,
                            appWidgetManager.getAppWidgetOptions(widgetId));
        } catch (IllegalArgumentException iae) {
        }

        // If ACTION_APPWIDGET_BIND fails, then request permission.
        if (!success && !skipPermission) {
            // Prepare the parameters for the request.
            pendingWidgetId = widgetId;
            pendingInfo = widgetInfo;

            Intent permissionIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            permissionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            permissionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.provider);
            // Request code 11 is matched in onActivityResult, which calls bindPendingWidget on
            // approval.
            startActivityForResult(permissionIntent, 11);
        } else {
            Log.d("==>> widgetInfo N." + widgetId, "success" + success);
            // The cast holds because WidgetHost creates every view as a DeletableHostView.
            DeletableHostView hostView = (DeletableHostView) host.createView(context, widgetId, widgetInfo);
            hostView.setAppWidget(widgetId, widgetInfo);
            int index = pages.size() - 1;
            WidgetHandler newPage = new WidgetHandler();
            newPage.setWidgetView(hostView);
            pages.add(index, newPage);

            viewPager.getAdapter().notifyDataSetChanged();

            SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
            WidgetKey newKey = new WidgetKey(widgetInfo);

            String newKeyString = newKey.serialize();
            // The key number is the page's index with the Google page, or index + 1 without it:
            // with pages [Google, add] the new page goes to index 1 and key 1; with only [add] it
            // goes to index 0 and also key 1.
            int new_prefs_index = index;
            if (!googleEnabled)
                new_prefs_index++;
            prefs_editor.putString(widgetKeyPrefix + Integer.toString(new_prefs_index), newKeyString);
            prefs_editor.apply();

            viewPager.setOffscreenPageLimit(pages.size());
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (11 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The user has allowed a third-party app to bind to a widget. Go ahead
                // and bind the widget.
                bindPendingWidget();
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // A cancelled bind request frees the id it was given, so it does not stay
                // allocated with the host.
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                if (appWidgetId != -1) {
                    //Activity was canceled. Delete the widget
                    host.deleteAppWidgetId(appWidgetId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void removePage(WidgetHandler deletedPage) {
        // Shift all the next pages back
        SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        boolean widgetFound = false;
        for (int i = 0; i < pages.size() && !widgetFound; i++) {
            if (pages.get(i).equals(deletedPage)) {
                // Without the Google page, the key of page i is i + 1.
                for (int j = googleEnabled ? i + 1 : i + 2; j < 11; j++) {
                    String newKeyString = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getString(widgetKeyPrefix + Integer.toString(j), null);
                    // Copies each later key one number down, e.g. with the Google page and keys 1
                    // to 3, removing the page at index 2 copies key 3 to 2 and the empty key 4 to
                    // 3; putting null removes a key.
                    prefs_editor.putString(widgetKeyPrefix + Integer.toString(j - 1), newKeyString);
                    prefs_editor.apply();
                }
                // Key 10 is cleared because nothing shifts into it.
                prefs_editor.putString(widgetKeyPrefix + Integer.toString(10), null);
                prefs_editor.commit();
                widgetFound = true;
            }
        }
        // A page that is not in the list leaves both the keys and the list unchanged.
        pages.remove(deletedPage);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setOffscreenPageLimit(pages.size());
    }

    private class WidgetPagerAdapter extends FragmentStatePagerAdapter {

        WidgetPagerAdapter(FragmentManager m) {
            super(m);
        }

        @Override
        public Fragment getItem(int i) {
            int adjusted_i = i;
            if (i > pages.size()) {
                adjusted_i = 0;
            }
            return pages.get(adjusted_i);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and request every page again on each
            // notifyDataSetChanged, which is needed because pages are inserted and removed in the
            // middle of the list.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
