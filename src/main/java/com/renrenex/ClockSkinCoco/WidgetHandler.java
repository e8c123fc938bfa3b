/*
 * A pager page that either shows one bound widget or, when no widget view was set, shows the add
 * tile that runs the widget pick flow. Tapping the tile allocates an id and opens the system
 * widget picker; the chosen widget's configure activity runs next if it has one, and then
 * completeWidgetBind passes the id and provider to WidgetFragment.addWidgetPage. For a widget
 * page, setWidgetView wires the host view's delete confirmation to free the widget id and remove
 * this page. host and appWidgetManager are set in onActivityCreated, so both flows need the
 * fragment to have been attached first.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;

public class WidgetHandler extends Fragment {
    private WidgetHost host;
    private AppWidgetManager appWidgetManager;
    private int widgetId;

    private DeletableHostView widgetView = null;
    /**
     * Refers to this fragment so the listener below can pass it to removePage.
     */
    private WidgetHandler self = null;

    public WidgetHandler() {
        this.self = this;
    }

    /**
     * Must be called before onCreateView, which picks between the widget and the add tile by
     * whether widgetView is set.
     */
    public void setWidgetView(DeletableHostView v) {
        widgetView = v;
        widgetId = v.getAppWidgetId();
        // DeletableHostView stores this listener and calls it only when the user confirms deletion
        // in its dialog.
        widgetView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Delete the widget and the page
                if (widgetId != -1) {
                    host.deleteAppWidgetId(widgetId);
                    if (getActivity() != null && ((MainActivity) getActivity()).getWidgetFragment() != null) {
                        ((MainActivity) getActivity()).getWidgetFragment().removePage(self);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("WidgetHandler", "onCreateView");
        View v = null;
        if (widgetView != null) {
            v = widgetView;
        } else {
            v = inflater.inflate(R.layout.widgetitem, container, false);
            ImageView iv = (ImageView) v.findViewById(R.id.widget_name);
            iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.preview_add));

            // Starting the widget listing activity because the empty Fragment is tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startWidgetPick();
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context c = getActivity();
        host = ((MainActivity) c).getWidgetHost();
        appWidgetManager = AppWidgetManager.getInstance(c);
    }

    private void startWidgetPick() {
        // The allocated id is sent to the picker, whose result carries the id to use.
        widgetId = host.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        addCustomExtras(pickIntent);
        startActivityForResult(pickIntent, 9);
    }

    private void addCustomExtras(Intent pickIntent) {
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        // Both lists are empty, so no custom entries are added to the picker.
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9 is the picker and 5 the configure activity; a cancelled result carrying an id
        // frees that id.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                handlePickResult(data);
            } else if (requestCode == 5) {
                completeWidgetBind(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                //Activity was canceled. Delete the widget
                host.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    private void handlePickResult(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The id from the picker replaces the allocated one before its provider is looked up.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            // Widgets with a configure activity are added only after it returns OK, through
            // request code 5.
            if (info.configure != null) {
                Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                configIntent.setComponent(info.configure);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivityForResult(configIntent, 5);
            } else {
                completeWidgetBind(data);
            }
        }
    }

    private void completeWidgetBind(Intent data) {
        // A configure screen may return no intent: the id it was given is then the one to add
        if (data == null) data = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The page is added with skipPermission set, so WidgetFragment does not ask for bind
            // permission here.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            if (getActivity() != null && ((MainActivity) getActivity()).getWidgetFragment() != null) {
                ((MainActivity) getActivity()).getWidgetFragment().addWidgetPage(widgetId, info, true);
            }
        }
    }
}
