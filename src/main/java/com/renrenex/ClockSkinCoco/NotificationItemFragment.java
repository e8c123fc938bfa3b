/*
 * Shows one status bar notification, passed in the fragment's arguments, as a centred column of
 * icon, title and text built in code and coloured from a high-contrast preference. A horizontal
 * swipe, detected by SwipeDismissTouchHandler on the root view, ends in dismiss. That method
 * broadcasts a cancel request carrying the notification key and a removal notice carrying the
 * whole notification. The dismissed flag makes this happen once per fragment and stops further
 * swipes. View references are cleared in onDestroyView, so draw does nothing until a view is
 * created again.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One notification page: icon, title and text. A sideways swipe dismisses it: the notification
 * is cancelled and the page is taken out of the pager.
 */
public class NotificationItemFragment extends Fragment {
    private static final String LOG_TAG = "Coco Notification";
    /**
     * Argument key; the notification is stored as a Parcelable, so it is restored along with the
     * fragment's arguments.
     */
    private static final String ARG_SBN = "sbn";

    private LinearLayout page;
    private ImageView iconView;
    private TextView titleView, textView;
    private SwipeDismissTouchHandler swipeHandler;
    /**
     * True from the event that starts a swipe until the finger lifts or the gesture is cancelled.
     */
    private boolean swiping;
    /**
     * Set once by dismiss and never cleared, so a later touch finds no view to swipe and a second
     * settle sends nothing.
     */
    private boolean dismissed;

    static NotificationItemFragment create(StatusBarNotification sbn, Context context) {
        NotificationItemFragment fragment = new NotificationItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SBN, sbn);
        fragment.setArguments(args);
        return fragment;
    }

    private StatusBarNotification getSbn() {
        // Returns null when the fragment has no arguments, as with one made by the constructor
        // rather than by create.
        return getArguments() == null ? null : (StatusBarNotification) getArguments().getParcelable(ARG_SBN);
    }

    // The root stays put and takes the touches; the page inside it slides and fades on a swipe
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(pad, pad, pad, pad);
        page.setTag("notif_page");

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setTag("notif_icon");
        int iconSize = (int) (48 * density);
        page.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Half the page padding goes above the title and a quarter below it, e.g. 8 dp and 4 dp
        // with a 16 dp pad.
        titleView.setPadding(0, pad / 2, 0, pad / 4);
        titleView.setTag("notif_title");
        page.addView(titleView);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14);
        textView.setMaxLines(4);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTag("notif_text");
        page.addView(textView);

        FrameLayout root = new FrameLayout(context);
        root.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeHandler = new SwipeDismissTouchHandler(LinearLayout.HORIZONTAL, new SwipeDismissTouchHandler.SwipeCallback() {
            @Override
            public View findTouchedView(MotionEvent motionEvent) {
                // After a dismiss, no view is offered, so the handler starts no new swipe.
                return dismissed ? null : page;
            }
            @Override
            public boolean canDismiss(View view) {
                return true;
            }
            @Override
            public void onViewSettled(View viewDismissed) {
                dismiss();
            }
            @Override
            public void onSwipeStart(View view) {
            }
            @Override
            public void onSwipeCancelled(View view) {
            }
            @Override
            public View findParent(View realTargetView) {
                // The swiped page is itself the view to move, so no parent is looked up.
                return realTargetView;
            }
        }, density, ViewConfiguration.get(context).getScaledTouchSlop());

        // Events go to onInterceptTouch until it starts a swipe, then to onTouch until the finger lifts
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (swiping) {
                    swipeHandler.onTouch(event);
                    int action = event.getActionMasked();
                    // Cleared on up or cancel, so the next gesture goes back through
                    // onInterceptTouch.
                    swiping = (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
                } else if (swipeHandler.onInterceptTouch(event)) {
                    swiping = true;
                    // Once a swipe starts, ancestors such as the pager are kept from taking the
                    // rest of the gesture.
                    if (v.getParent() != null)
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true keeps the root receiving the whole gesture, including the down
                // that starts it.
                return true;
            }
        });
        // Draws now because the arguments are already set; refresh redraws later.
        draw();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views turns draw and refresh into no-ops while no view exists.
        page = null;
        iconView = null;
        titleView = textView = null;
        // Resets swiping so a new view does not start in the middle of a swipe.
        swiping = false;
    }

    // Re-reads the contrast setting and redraws the page if it is shown
    void refresh() {
        draw();
    }

    private void draw() {
        StatusBarNotification sbn = getSbn();
        if (page == null || sbn == null)
            return;
        String contrast = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
                .getString("watch.notif.highcontrast", null);
        // Only a stored "true", in any case, picks the black and white scheme; anything else, or
        // no value, gives the grey one.
        boolean highContrast = Boolean.valueOf(contrast);
        if (highContrast) {
            page.setBackgroundColor(Color.BLACK);
            titleView.setTextColor(Color.WHITE);
            textView.setTextColor(Color.WHITE);
        } else {
            page.setBackgroundColor(0xFF37474F);
            titleView.setTextColor(0xFFECEFF1);
            textView.setTextColor(0xFFB0BEC5);
        }
        titleView.setTypeface(Typeface.DEFAULT, highContrast ? Typeface.BOLD : Typeface.NORMAL);

        Bundle extras = sbn.getNotification().extras;
        // Icon order is NotificationUtils.getAppIcon, then getLargeIcon, both read from the
        // extras, then loadIcon's Icon or package icon.
        Bitmap icon = NotificationUtils.getAppIcon(extras);
        if (icon == null)
            icon = NotificationUtils.getLargeIcon(extras);
        if (icon != null)
            iconView.setImageBitmap(icon);
        else
            iconView.setImageDrawable(loadIcon(sbn, page.getContext()));
        titleView.setText(NotificationUtils.getTitle(extras));
        textView.setText(NotificationUtils.getText(extras));
    }

    // A large icon kept as an Icon (Notification.Builder does so), else the app's own icon
    private static Drawable loadIcon(StatusBarNotification sbn, Context context) {
        // Notification.getLargeIcon exists from API 23, so older devices go straight to the
        // package icon.
        if (Build.VERSION.SDK_INT >= 23) {
            Icon large = sbn.getNotification().getLargeIcon();
            Drawable d = (large != null ? large.loadDrawable(context) : null);
            if (d != null)
                return d;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(sbn.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is no longer installed falls back to the system's default activity
            // icon.
            return pm.getDefaultActivityIcon();
        }
    }

    // The page has slid away: cancel the notification and take the page out of the pager
    private void dismiss() {
        StatusBarNotification sbn = getSbn();
        if (dismissed || sbn == null)
            return;
        dismissed = true;
        Log.d(LOG_TAG, "dismiss " + sbn);
        // Uses the application instance when the fragment is no longer attached, so the broadcasts
        // still go out.
        Context context = (getActivity() != null ? getActivity() : WatchApp.getInstance());
        Intent cancel = new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL");
        cancel.putExtra("key", sbn.getKey());
        // Both broadcasts reach only receivers holding WatchApp.BROADCAST_PERMISSION.
        context.sendBroadcast(cancel, WatchApp.BROADCAST_PERMISSION);
        Intent removed = new Intent("com.renrenex.ClockSkinCoco.NOTIF.REMOVED");
        removed.putExtra("sbn", sbn);
        context.sendBroadcast(removed, WatchApp.BROADCAST_PERMISSION);
    }
}
