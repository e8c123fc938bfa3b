/*
 * Shows the launchable apps as vertically paged circles of up to eight icons each, where a tap
 * starts an app and a long press toggles its checked state. onCreateView inflates the layout and
 * calls populatePages, which fetches the app list, inflates one empty page view per eight apps and
 * hands both lists to a fresh AppPagerAdapter. The adapter lays out and binds a page's icons only
 * when the pager asks for that page in instantiateItem, mapping slot i of page p to app p*8+i.
 * refreshPages repeats the whole build, so it only has an effect after onCreateView has set the
 * pager.
 */
package com.renrenex.ClockSkinCoco;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrenex.ClockSkinCoco.view.RoundImageView;
import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;
import java.util.List;

public class AppListFragment extends Fragment {
    private Context context;
    private DirectionalViewPager pager;
    private ViewGroup rootView = null;
    private LayoutInflater inflater;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        WatchApp.setNotificationsEnabled(isVisibleToUser);
        WatchApp.setSensorsEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater
                .inflate(R.layout.applistround, container, false);
        context = rootView.getContext();
        this.inflater = inflater;
        pager = (DirectionalViewPager) rootView.findViewById(R.id.pager);
        populatePages();

        return rootView;
    }

    private void populatePages() {
        List<LauncherApps.AppInfo> allApps = LauncherApps.getLaunchableApps(getActivity());
        int totalAppNo = allApps.size();
        int appPerPage = 8;
        // Rounds up so a partial last page still gets a view: 17 apps give 17/8 = 2.125, so 3
        // pages; zero apps give zero pages and an empty pager.
        int pageNo = (int) Math.ceil(totalAppNo / (appPerPage * 1.0f));
        ArrayList<View> pageViews = new ArrayList<View>();

        for (int i = 0; i < pageNo; i++) {
            // rootView is used only for the page's layout params; attachToRoot is false because
            // the adapter adds each page to the pager container itself.
            if (rootView != null) {
                pageViews.add(inflater.inflate(R.layout.custom_view, rootView, false));
            }
        }

        pager.setAdapter(new AppPagerAdapter(context, allApps, pageViews));
        pager.setOrientation(1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a new adapter from a fresh app list rather than updating the old one; it does nothing
     * before onCreateView has found the pager.
     */
    public void refreshPages() {
        if (pager != null) {
            populatePages();
            pager.invalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps its own copies of the page views and the app list, so the lists passed in can change
     * afterwards without affecting it. Each page object is the page's View, which is why
     * isViewFromObject compares by identity.
     */
    public class AppPagerAdapter extends PagerAdapter {

        final ArrayList<View> pageViews;
        private final Context context;
        /**
         * Angles in degrees for the eight icon slots; since screen y grows downward, 270 is the
         * top, 90 the bottom, 0 the right and 180 the left, so slots run top, upper-left,
         * upper-right, left, right, lower-left, lower-right, bottom.
         */
        final int[] angles = {270, 225, 315, 180, 0, 135, 45, 90};
        private final ArrayList<LauncherApps.AppInfo> apps;

        AppPagerAdapter(Context context, List<LauncherApps.AppInfo> apps, ArrayList<View> pageViews) {
            this.context = context;
            this.pageViews = new ArrayList<View>();
            for (int i = 0; i < pageViews.size(); i++) {
                this.pageViews.add(pageViews.get(i));
            }

            this.apps = new ArrayList<LauncherApps.AppInfo>();

            for (int i = 0; i < apps.size(); i++) {
                this.apps.add(apps.get(i));
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // size on which we based the icons design
            float size_ref = 360.f;
            float dispsize = Math.min(AppListFragment.this.getResources().getDisplayMetrics().widthPixels, AppListFragment.this.getResources().getDisplayMetrics().heightPixels);
            // Scales every design value from the 360-pixel reference to the display's shorter
            // side, e.g. a 480x400 screen gives 400/360, about 1.11.
            float size_adj = dispsize / size_ref;

            View view = pageViews.get(position);
            ViewGroup.MarginLayoutParams margin = null;
            RelativeLayout.LayoutParams layoutParams = null;
            RoundImageView[] appIconsView = new RoundImageView[8];
            appIconsView[0] = (RoundImageView) view.findViewById(R.id.apps_icon_1);
            appIconsView[1] = (RoundImageView) view.findViewById(R.id.apps_icon_2);
            appIconsView[2] = (RoundImageView) view.findViewById(R.id.apps_icon_3);
            appIconsView[3] = (RoundImageView) view.findViewById(R.id.apps_icon_4);
            appIconsView[4] = (RoundImageView) view.findViewById(R.id.apps_icon_5);
            appIconsView[5] = (RoundImageView) view.findViewById(R.id.apps_icon_6);
            appIconsView[6] = (RoundImageView) view.findViewById(R.id.apps_icon_7);
            appIconsView[7] = (RoundImageView) view.findViewById(R.id.apps_icon_8);
            float widgetSize = 140.f;
            float centerShift = 110.f;
            float iconSize = 88.f;
            double radius = 68.0;
            margin = new ViewGroup.MarginLayoutParams((int) (size_adj * widgetSize), (int) (size_adj * widgetSize));
            layoutParams = new RelativeLayout.LayoutParams(margin);
            layoutParams.setMargins((int) (size_adj * centerShift), (int) (size_adj * centerShift), 0, 0);
            for (int i = 0; i < 8; i++) {
                margin = new ViewGroup.MarginLayoutParams((int) (size_adj * iconSize), (int) (size_adj * iconSize));
                layoutParams = new RelativeLayout.LayoutParams(margin);
                // Places each icon by its top-left corner on a circle of radius 2*68 = 136 design
                // pixels around (136,136): at 360 px, angle 270 gives left 136, top 0, so the
                // 88-px icon spans 136 to 224 and is centred at x 180 on the top edge; angle 0
                // gives left 272, top 136, reaching the 360 edge on the right.
                layoutParams.setMargins((int) (size_adj * 2 * radius * (1. + Math.cos(angles[i] * Math.PI / 180.))), (int) (size_adj * 2 * radius * (1. + Math.sin(angles[i] * Math.PI / 180.))), 0, 0);

                appIconsView[i].setLayoutParams(layoutParams);
            }
            int i;

            for (i = 0; i < 8; i++) {
                // Slot i of page p shows app p*8+i; on the last page the slots past the end of the
                // list are hidden, e.g. with 17 apps page 2 shows app 16 and hides seven slots.
                int abs_index = position * 8 + i;
                if (abs_index < apps.size()) {
                    bindIcon(appIconsView[i], apps.get(abs_index));
                } else {
                    bindIcon(appIconsView[i], null);
                }
            }

            container.addView(view);
            return view;
        }

        /**
         * A slot with no app is set GONE, so it takes no space and gets no listeners.
         */
        private void bindIcon(ImageView view, final LauncherApps.AppInfo app) {
            if (app != null) {
                view.setImageDrawable(app.icon);

                // Starts the target app when the icon is clicked.
                view.setOnClickListener(new AppClickListener(app));

                view.setOnLongClickListener(new AppLongClickListener(app));
            } else {
                view.setVisibility(View.GONE);
            }
        }

        class AppLongClickListener implements View.OnLongClickListener {
            final LauncherApps.AppInfo app;

            AppLongClickListener(LauncherApps.AppInfo app) {
                this.app = app;
            }

            @Override
            public boolean onLongClick(View view) {
                // Flips the app's checked flag, then sets the activity's app style to 0 and then
                // 1, but only while the fragment is still attached; returning true consumes the
                // long press so no click follows it.
                LauncherApps.applyCheckedState(AppListFragment.this.getActivity(), app, !app.checked);
                if (AppListFragment.this.getActivity() != null && AppListFragment.this.isAdded()) {
                    ((MainActivity) AppListFragment.this.getActivity()).setAppStyle(0);
                    ((MainActivity) AppListFragment.this.getActivity()).setAppStyle(1);
                }
                return true;
            }
        }

        class AppClickListener implements View.OnClickListener {
            final LauncherApps.AppInfo app;

            AppClickListener(LauncherApps.AppInfo app) {
                this.app = app;
            }

            @Override
            public void onClick(View view) {
                ComponentName comp = new ComponentName(app.packageName, app.className);
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setComponent(comp);
                // NEW_TASK starts the app in its own task, and RESET_TASK_IF_NEEDED lets an
                // existing task of that app be reset when it is brought forward.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    AppListFragment.this.startActivity(launchIntent);
                } catch (ActivityNotFoundException anfe) {
                    // A missing activity only logs a warning; the tap otherwise does nothing.
                    Log.w("AppListFragment", "cannot start " + comp, anfe);
                }
            }
        }
    }
}
