/*
 * Builds launcher-style lists of launchable apps for a WatchListView and starts the chosen app.
 * The controller loads one shared list from LauncherApps, and both nested adapters read it by
 * position for their counts and rows, so every position they hand out is an index into that list.
 * Tapping a row in the advanced adapter builds a launcher intent from the app's package and class.
 * A long press flips the app's checked state and asks MainActivity to reapply its app style. Each
 * read of the list happens at call time, so a fresh loadApps takes effect on the next bind.
 */
package com.renrenex.ClockSkinCoco;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CircledImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.wearable.myView.WatchListView;
import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Controller that handles the app list view creation and data population.
 */
class AppListController  implements WatchListView.ClickListener {
    private final Context context;
    private AdvancedAdapter advancedAdapter;
    private final ListAdapter listAdapter;

    /**
     * Shared by both adapters and onItemClick; loadApps replaces it whole rather than changing it
     * in place.
     */
    private ArrayList<LauncherApps.AppInfo> apps;

    AppListController(Context context) {
        this.context = context;
        listAdapter = new ListAdapter(this.context);
        advancedAdapter = new AdvancedAdapter(this.context);

        // Loading comes after the adapters are built, but before any adapter can be asked for a
        // count.
        loadApps();
    }

    /**
     * Swaps in a new list from LauncherApps; neither adapter is notified here, so a caller that
     * reloads must refresh the view itself.
     */
    void loadApps() {
        apps = LauncherApps.getLaunchableApps(this.context);
    }

    @Override
    public void onItemClick(View view, int p) {
        // p is used directly as an index into apps, so it must come from an adapter bound to the
        // current list.
        LauncherApps.AppInfo app = apps.get(p);
        ComponentName cn = new ComponentName(app.packageName, app.className);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(cn);

        // NEW_TASK is needed because the stored context may not be an Activity; together with
        // RESET_TASK_IF_NEEDED this starts the app the way a home launcher does.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(i);
    }

    WatchListView.Adapter getAdvancedAdapter() {
        return advancedAdapter;
    }

    /**
     * Plain row adapter showing an icon and a label per app, with no listeners of its own.
     */
    private class ListAdapter extends WatchListView.Adapter {

        private final LayoutInflater inflater;

        ListAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            return newViewHolder(parent, pos);
        }

        public WatchListView.ViewHolder newViewHolder(ViewGroup parent, int type) {
            // Inflating against parent without attaching gives the row the parent's layout params;
            // the list attaches it later.
            return new WatchListView.ViewHolder(inflater.inflate(R.layout.applist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(WatchListView.ViewHolder viewHolder, int position) {
            // Get the TextView within the ViewHolder's itemView
            TextView tv = (TextView) viewHolder.itemView.findViewById(R.id.app_name);
            LauncherApps.AppInfo app = apps.get(position);
            ((ImageView)viewHolder.itemView.findViewById(R.id.app_icon)).setImageDrawable(app.icon);
            tv.setText(app.prefKey);
            // The tag records the row's index into apps so code holding only the view can look the
            // app up.
            viewHolder.itemView.setTag(position);
        }
    }

    class AdvancedAdapter extends WatchListView.Adapter {
        private final Context context;
        private final LayoutInflater inflater;

        AdvancedAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {

            return newViewHolder(parent, pos);
        }

        public WatchListView.ViewHolder newViewHolder(ViewGroup parent, int type) {
            // Inflated with no parent, so the row gets default layout params rather than ones from
            // the list.
            return new AdvancedViewHolder(inflater.inflate(R.layout.row_advanced_item_layout, null));
        }

        @Override
        public void onBindViewHolder(WatchListView.ViewHolder viewHolder, int position) {
            AdvancedViewHolder aVh = (AdvancedViewHolder) viewHolder;
            LauncherApps.AppInfo app = apps.get(position);
            aVh.iconImage.setImageDrawable(app.icon);
            aVh.iconName.setText(app.prefKey);
            // Set the tag to be the app index.
            viewHolder.itemView.setTag(position);
            // New listeners are set on every bind, so a recycled row never keeps the previous
            // app's long-click target.
            viewHolder.itemView.setOnClickListener(new AppClickListener());
            viewHolder.itemView.setOnLongClickListener(new AppLongClickListener(app));
        }
        @Override
        public int getItemCount() {
            return apps.size();
        }

        class AdvancedViewHolder extends WatchListView.ViewHolder {
            CircledImageView iconImage;
            TextView iconName;

            AdvancedViewHolder(View inflate) {
                super(inflate);
                iconImage = (CircledImageView) inflate.findViewById(R.id.icon_image);
                iconName = (TextView) inflate.findViewById(R.id.icon_name);
            }
        }
       /**
        * Looks up the app by the view's tag at click time, so the tag set in onBindViewHolder must
        * be an Integer index into apps.
        */
       class AppClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Launch an intent for the related app.
                LauncherApps.AppInfo app = apps.get((int)view.getTag());
                ComponentName cn = new ComponentName(app.packageName, app.className);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(cn);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Log.d("AppListUtil",cn.toString());
                try {
                   // A missing activity is only logged, so tapping a stale entry does nothing.
                   context.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Log.d("AppListUtil", ex.toString());
                }
            }
        }

        /**
         * Captures the AppInfo at bind time and toggles its checked flag on that same object.
         */
        class AppLongClickListener implements View.OnLongClickListener {
            final LauncherApps.AppInfo app;

            AppLongClickListener(LauncherApps.AppInfo app) {
                this.app = app;
            }

            @Override
            public boolean onLongClick(View v) {

                // The new state is applied even when no activity is available; only the style
                // calls below are skipped in that case.
                LauncherApps.applyCheckedState(Cocos2dxHelper.getActivity(), app, !app.checked);
                // After the toggle, setAppStyle is called twice on MainActivity, first with 0 and
                // then with 1, so the style ends on 1.
                if (Cocos2dxHelper.getActivity() != null) {
                    ((MainActivity) Cocos2dxHelper.getActivity()).setAppStyle(0);
                    ((MainActivity) Cocos2dxHelper.getActivity()).setAppStyle(1);
                }
                // Returning true consumes the long press, so the click listener does not also
                // launch the app.
                return true;
            }
        }
    }

}
