/*
 * Hosts one app widget and turns two touch patterns into a delete confirmation: a press within 300
 * ms of the previous press, or a release more than 300 ms after the press. Choosing yes calls the
 * listener stored by setOnLongClickListener, which is kept in a field instead of being handed to
 * the base view, so the normal long-press handling never calls it. Both checks run in
 * onInterceptTouchEvent, and an event that opens the dialog is consumed so the widget underneath
 * does not receive it.
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.renrenex.ClockSkinCocoWallpaper.R;

public class DeletableHostView extends AppWidgetHostView {
    private final Context context;
    private long lastTapTime;
    private View.OnLongClickListener longClickListener;

    public DeletableHostView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean consumedEvent = false;
        boolean needToDelete = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (System.currentTimeMillis() - lastTapTime < 300) {
                    needToDelete = true;
                }

                // Every press updates lastTapTime, so the release check measures how long this
                // press was held, e.g. down at 1000 ms and up at 1400 ms gives 400 > 300 and opens
                // the dialog.
                lastTapTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // Check if the delete confirmation dialog should pop up.
                if (System.currentTimeMillis() - lastTapTime > 300) {
                    needToDelete = true;
                }
                break;
        }
        if (needToDelete) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.delete_widget)
                    .setMessage(R.string.are_you_sure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            longClickListener.onLongClick(DeletableHostView.this);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            consumedEvent = true;
        }
        return consumedEvent;
    }
}
