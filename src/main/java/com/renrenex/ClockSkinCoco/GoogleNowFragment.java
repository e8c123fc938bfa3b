/*
 * Shows a page with two images that open Google search and voice search, and returns to the main
 * page on any other tap. onCreateView attaches one shared click listener to both images and to the
 * root view, and it tries density-specific icons first. The listener dispatches on the clicked
 * view's id and starts the chosen activity through the context stored in onActivityCreated.
 */
package com.renrenex.ClockSkinCoco;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrenex.ClockSkinCocoWallpaper.R;

public class GoogleNowFragment extends Fragment {
    /**
     * Assigned in onActivityCreated and null before then.
     */
    private Context context;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the search activity is missing, ActivityNotFoundException is raised and ignored,
            // so the tap does nothing.
            try {
                switch (v.getId()) {
                    // Only the two image ids launch search; taps on the root view go to the
                    // default branch.
                    case R.id.google_now:
                        launchSearchActivity("com.google.android.googlequicksearchbox.SearchActivity");
                        break;
                    case R.id.google_voice:
                        launchSearchActivity("com.google.android.googlequicksearchbox.VoiceSearchActivity");
                        break;
                    // The cast requires the host activity to be MainActivity.
                    default:
                        ((MainActivity)context).showMainPage();
                        break;
                }
            } catch (ActivityNotFoundException ex) {
                // Do nothing
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.google_now_layout, container, false);

        ImageView gNowImage = (ImageView) v.findViewById(R.id.google_now);
        ImageView gVoiceImage = (ImageView) v.findViewById(R.id.google_voice);
        gNowImage.setOnClickListener(clickListener);
        gVoiceImage.setOnClickListener(clickListener);
        // Fall back to the default icons if the density-specific ones are missing
        try {
            // The getDrawableForDensity overload with a theme argument needs API 21, so older
            // devices keep the images set in the layout.
            if (Build.VERSION.SDK_INT >= 21) {
                gNowImage.setImageDrawable(this.getResources().getDrawableForDensity(R.mipmap.ic_google_now, DisplayMetrics.DENSITY_XHIGH, null));
                gVoiceImage.setImageDrawable(this.getResources().getDrawableForDensity(R.mipmap.ic_open_mic, DisplayMetrics.DENSITY_XHIGH, null));
            }
        }
        catch (Resources.NotFoundException nfe) {
            // Fallback used when either XHIGH drawable is not found.
            gNowImage.setImageResource(R.mipmap.ic_google_now);
            gVoiceImage.setImageResource(R.mipmap.ic_open_mic);
        }

        // Taps outside both images land in the listener's default branch.
        v.setOnClickListener(clickListener);

        return v;
    }

    /**
     * activityName must be a fully qualified class inside the search app's package.
     */
    private void launchSearchActivity(String activityName) {
        ComponentName cn = new ComponentName("com.google.android.googlequicksearchbox", activityName);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(cn);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
