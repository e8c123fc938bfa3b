/*
 * Shows the launchable apps as a grid inside a fragment, with a circular scroll indicator that
 * appears only while the grid moves. onCreateView loads the list from LauncherApps, wires the
 * adapter and the click, long-click and scroll listeners, and sizes the indicator to the watch
 * screen. The adapter and both click listeners index the same apps list by grid position. refresh
 * reloads that list and redraws, but only while the view exists, because onDestroy clears
 * gridView. A tap launches the app and a long press toggles its checked state.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;

public  class AppListFragment2 extends Fragment implements View.OnTouchListener {
    private GridView gridView;
    private CircleScroller scroller;
    private AppGridAdapter adapter;

    /**
     * Grid positions index into this list; loadApps replaces it whole.
     */
    private ArrayList<LauncherApps.AppInfo> apps;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
          // Every visibility change is reported to WatchApp and the only-scroll flag is cleared,
          // whether the fragment is being shown or hidden.
          WatchApp.setAppListVisible(isVisibleToUser);
          WatchApp.setOnlyScroll(false);
    }

    // Android calls this to get the fragment to layout its content.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate a layout with a GridView and return the View.
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.applist_matrix, container, false);

        // The smaller screen dimension, used for both the scroller's width and its height.
        int minSize;
        if (this.getActivity() != null) {
            minSize = WatchApp.getInstance().getMinScreenSize();
        } else {
            // Without an activity, a size of 360 is assumed.
            minSize = 360;
        }

        gridView = (GridView) v.findViewById(R.id.app_matrix_view);
        scroller = (CircleScroller) v.findViewById(R.id.circlescoller);
        scroller.setScreenSize(minSize, minSize);
        loadApps();

        adapter = new AppGridAdapter();

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnScrollListener(scrollListener);
        return v;
    }

    public void refresh () {
        // gridView is null before onCreateView and after onDestroy, so refresh does nothing then;
        // this also keeps adapter from being used before it exists.
        if (gridView != null) {
            // Reload the app list and refresh the adapter
            loadApps();
            // notifyDataSetChanged makes the grid query getCount again and rebuild its rows from
            // the new list.
            adapter.notifyDataSetChanged();
            gridView.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the reference makes any later refresh call do nothing.
        gridView = null;
        super.onDestroy();
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, final View view, int pos, long id) {
            // Launch an intent for the related app.
            LauncherApps.AppInfo app = apps.get(pos);
            ComponentName cn = new ComponentName(app.packageName, app.className);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setComponent(cn);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Log.d("AppListUtil",cn.toString());
            try {
                // The fragment's own startActivity is used, which needs the fragment to be
                // attached to an activity.
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // do nothing
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // long click code on the icon which sets checked/unchecked.
            LauncherApps.AppInfo app = apps.get(position);
            // Flips the flag on the shared AppInfo without reloading the list; invalidateViews
            // then rebuilds and redraws the rows so the change shows.
            LauncherApps.applyCheckedState(AppListFragment2.this.getActivity(), app, ! app.checked);
            //Refresh AppList
            gridView.invalidateViews();
            // Consuming the long press keeps the item click from firing as well.
            return true;
        }
    };

    private void loadApps() {
        apps = LauncherApps.getLaunchableApps(getActivity());
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Show the circular scroller only while scrolling
            if (scrollState == SCROLL_STATE_IDLE) {
                // Idle hides the indicator, and GONE also frees its layout space.
                scroller.setVisibility(View.GONE);
                scroller.invalidate();
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                // Touch scrolling and fling both show the indicator.
                scroller.setVisibility(View.VISIBLE);
                scroller.invalidate();
            } else if (scrollState == SCROLL_STATE_FLING) {
                scroller.setVisibility(View.VISIBLE);
                scroller.invalidate();
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Passes the grid's window of visible positions so the indicator can place itself; for
            // example, items 12 to 17 of 40 pass 12, 6 and 40.
            scroller.updateScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            scroller.invalidate();
        }
    };

    private class AppGridAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // convertView is reused whenever the grid offers one, so a row is inflated only for
            // new views; icon and label are still set again below for the current position.
            if (v == null) {
                LayoutInflater vi = AppListFragment2.this.getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.gridview_item, parent, false);
            }
            LauncherApps.AppInfo app = apps.get(position);
            TextView tv = (TextView) v.findViewById(R.id.item_text);
            ImageView iv = (ImageView) v.findViewById(R.id.item_image);
            iv.setImageDrawable(app.icon);

            tv.setText(app.prefKey);
            return v;
        }

        @Override
        public final int getCount() {
            return apps.size();
        }

        @Override
        public final Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Position doubles as the id, so ids shift when the list is reloaded.
            return position;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returning true consumes every touch passed to this listener.
        return true;
    }

}
