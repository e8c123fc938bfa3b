package com.renrenex.ClockSkinCoco;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.support.wearable.myView.WatchListView;
import com.renrenex.ClockSkinCocoWallpaper.R;

/**
 * App list laid out along an arc. The root carries app_layout_matrix, the container that a
 * switched app style is put into.
 */
public class AppArcListFragment extends Fragment {
    private WatchListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.app_layout_matrix);
        root.setBackgroundColor(Color.BLACK);
        listView = new WatchListView(inflater.getContext());
        listView.setLayoutManager(new CurvedChildLayoutManager(inflater.getContext()));
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh();
        return root;
    }

    // Reloads the apps into a new adapter
    public void refresh() {
        if (listView != null) {
            listView.setAdapter(new AppListController(listView.getContext()).getAdvancedAdapter());
        }
    }
}
