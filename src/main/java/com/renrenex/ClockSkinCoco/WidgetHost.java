/*
 * Creates a DeletableHostView for every widget it hosts, always built with the context given to
 * the constructor rather than the one passed on each call. startListening tolerates a failure
 * whose cause is a TransactionTooLargeException and rethrows any other wrapped in a
 * RuntimeException, and stopListening also clears the views the host has made.
 */
package com.renrenex.ClockSkinCoco;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.TransactionTooLargeException;
import android.util.Log;

public class WidgetHost extends AppWidgetHost {
    Context context;

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return createWidgetView(context, appWidgetId, appWidget);
    }

    void releaseHost() {
        deleteHost();
    }

    WidgetHost(Context context, int hostId) {
        super(context, hostId);
        this.context = context;
    }

    protected DeletableHostView createWidgetView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        Log.d("AppWidgetHost", "WidgetView:onCreateView");
        return new DeletableHostView(this.context);
    }

    @Override
    public void startListening() {
        try {
            super.startListening();
        } catch (Exception ex) {
            // A too large binder transaction is ignored.
            if (!(ex.getCause() instanceof TransactionTooLargeException)) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();
        clearViews();
    }
}
