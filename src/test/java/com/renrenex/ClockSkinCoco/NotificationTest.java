/*
 * Drives the notification pager of MainActivity through a live NotificationListener service and
 * checks the resulting pages, and also exercises NotificationList directly. Each test posts or
 * removes StatusBarNotification objects built by sbn, then idles the main looper before reading
 * page views from the inner pager's adapter. The pages are found by view tags such as notif_title,
 * notif_icon and notif_page. Wake locks, vibration time, cancel broadcasts and shared preferences
 * are read through Robolectric shadows. The store behind the pages is static, so start clears it
 * before every test.
 */
package com.renrenex.ClockSkinCoco;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.*;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCocoWallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {
    private MainActivity act;
    private NotificationListener listener;
    private ViewPager pager;
    private View noItems;

    @Before
    public void start() {
        // The store outlives a single activity, so pages left from an earlier test would change
        // every count without this clear.
        NotificationUtils.getStore().clear();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) act.findViewById(R.id.viewpage)).setCurrentItem(0);
        idle();
        // vpager holds one page per notification and is separate from the outer viewpage pager,
        // which is set to its first item above.
        pager = act.findViewById(R.id.vpager);
        noItems = act.findViewById(R.id.no_items);
        // Posts and removals go through this service instance, just as the system would deliver
        // them.
        listener = Robolectric.setupService(NotificationListener.class);
    }

    /**
     * Runs every task already queued on the main looper, so any page update scheduled there
     * happens before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // tag "t", but null for id 2
    private StatusBarNotification sbn(String pkg, int id, long time, int flags, String title, Bitmap large) {
        // The channel id "c" is used only because the builder needs one. The content text is
        // always the title plus " text", which the first test checks.
        Notification.Builder b = new Notification.Builder(act, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(title + " text");
        if (large != null) b.setLargeIcon(large);
        Notification n = b.build();
        // The flags are OR-ed in after build(), so tests can set ongoing, no-clear or auto-cancel
        // flags that the builder would otherwise manage. These flags decide whether a page is made
        // at all.
        n.flags |= flags;
        // The uid is 1000, the initial pid is 0, the user is 0 and `time` becomes the post time.
        // The list is ordered by that post time.
        return new StatusBarNotification(pkg, pkg, id, id == 2 ? null : "t", 1000, 0, n, UserHandle.of(0), null, time);
    }

    private void post(StatusBarNotification s) {
        listener.onNotificationPosted(s);
        idle();
    }

    /**
     * instantiateItem hands back the fragment that the adapter already holds for index i, so
     * getView is the page that is on screen.
     */
    private View page(int i) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
    }

    private CharSequence title(int i) {
        return ((TextView) page(i).findViewWithTag("notif_title")).getText();
    }

    private int count() {
        return pager.getAdapter().getCount();
    }

    private void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString(key, value).commit();
    }

    /**
     * This is the length of the last vibration the shadow recorded, or 0 when nothing vibrated.
     */
    private long vibrated() {
        return shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void postedNotificationGetsPageNewestFirst() throws Exception {
        ((AudioManager) act.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Bitmap big = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        assertEquals(View.VISIBLE, noItems.getVisibility());
        // An ongoing flag is needed here. pageRuleWakeAndVibrateRules shows that plain and
        // auto-cancel notifications get no page.
        post(sbn("com.mail", 1, 1000, FLAG_ONGOING_EVENT, "Mail", null));
        post(sbn("com.chat", 2, 2000, FLAG_ONGOING_EVENT, "Anna", big));
        assertEquals(2, count());
        assertEquals(View.GONE, noItems.getVisibility());
        // Anna was posted at 2000 and Mail at 1000, so the newer one is expected at index 0.
        assertEquals("Anna", title(0).toString());
        assertEquals("Anna text", ((TextView) page(0).findViewWithTag("notif_text")).getText().toString());
        assertEquals("Mail", title(1).toString());
        // The page must show the large icon itself. A red pixel at (5, 5) proves the bitmap came
        // from `big`.
        Bitmap icon = ((BitmapDrawable) ((ImageView) page(0).findViewWithTag("notif_icon")).getDrawable()).getBitmap();
        assertEquals(Color.RED, icon.getPixel(5, 5));
        assertNotNull(((ImageView) page(1).findViewWithTag("notif_icon")).getDrawable());
        // In vibrate ringer mode, with turnon left at its default, a posted page is expected to
        // take a wake lock and vibrate for 300 ms.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(300, vibrated());
        View p0 = page(0), p1 = page(1);
        int w = p0.getWidth(), h = p0.getHeight();
        // Both pages are drawn side by side with an 8-pixel gap and saved as a PNG under target
        // for visual inspection.
        Bitmap shot = Bitmap.createBitmap(2 * w + 8, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        p0.draw(c);
        c.translate(w + 8, 0);
        p1.draw(c);
        try (FileOutputStream out = new FileOutputStream("target/notifications.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void samePostedAgainKeepsOnePageWithTheNewContent() {
        // Posting the same object twice, and then a newer post with the same package, id and tag,
        // must each update the one page in place rather than add another.
        StatusBarNotification s = sbn("com.mail", 1, 1000, FLAG_ONGOING_EVENT, "Mail", null);
        post(s);
        post(s);
        assertEquals(1, count());
        post(sbn("com.mail", 1, 1500, FLAG_ONGOING_EVENT, "Mail 2", null));
        assertEquals(1, count());
        assertEquals("Mail 2", title(0).toString());
    }

    @Test
    public void removedNotificationLosesPage() {
        StatusBarNotification a = sbn("com.mail", 1, 1000, FLAG_ONGOING_EVENT, "Mail", null);
        StatusBarNotification b = sbn("com.chat", 2, 2000, FLAG_ONGOING_EVENT, "Anna", null);
        post(a);
        post(b);
        // Each removal is matched by the notification's identity, and the empty-state view comes
        // back only when the last page is gone.
        listener.onNotificationRemoved(b);
        idle();
        assertEquals(1, count());
        assertEquals("Mail", title(0).toString());
        assertEquals(View.GONE, noItems.getVisibility());
        listener.onNotificationRemoved(a);
        idle();
        assertEquals(0, count());
        assertEquals(View.VISIBLE, noItems.getVisibility());
    }

    @Test
    public void swipeDismissesPage() {
        StatusBarNotification a = sbn("com.mail", 1, 1000, FLAG_ONGOING_EVENT, "Mail", null);
        post(a);
        post(sbn("com.chat", 2, 2000, FLAG_ONGOING_EVENT, "Anna", null));
        // Page 1 is Mail, the older notification, so the swipe dismisses `a` while Anna stays.
        View v = page(1);
        long t0 = SystemClock.uptimeMillis();
        // The finger goes down at x 50 and moves right in 20 ms steps to x 200, then lifts after
        // 100 ms. That is a 150-pixel horizontal drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 0; i < 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20 * i, MotionEvent.ACTION_MOVE, new int[] {50, 80, 120, 160, 200}[i], 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, 200, 100, 0));
        // Looper time advances by 500 ms so that delayed work such as a dismiss animation can
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The swipe must send a broadcast with the cancel action whose "key" extra is the swiped
        // notification's key.
        boolean cancelled = false;
        for (Intent i : shadowOf(act.getApplication()).getBroadcastIntents())
            cancelled |= "com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL".equals(i.getAction()) && a.getKey().equals(i.getStringExtra("key"));
        assertTrue(cancelled);
        assertEquals(1, count());
        assertEquals("Anna", title(0).toString());
    }

    @Test
    public void highContrastPages() {
        // Preferences are stored as strings, so "true" is written and not a boolean.
        pref("watch.notif.highcontrast", "true");
        post(sbn("com.mail", 1, 1000, FLAG_ONGOING_EVENT, "Mail", null));
        TextView t = page(0).findViewWithTag("notif_title");
        assertEquals(Color.BLACK, ((ColorDrawable) page(0).findViewWithTag("notif_page").getBackground()).getColor());
        assertEquals(Color.WHITE, t.getCurrentTextColor());
        assertTrue(t.getTypeface().isBold());
    }

    @Test
    public void pageRuleWakeAndVibrateRules() {
        ((AudioManager) act.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Flags 0 and FLAG_AUTO_CANCEL both yield no page.
        post(sbn("com.a", 1, 1000, 0, "Plain", null));
        post(sbn("com.b", 1, 1000, FLAG_AUTO_CANCEL, "Auto", null));
        assertEquals(0, count());
        assertEquals(View.VISIBLE, noItems.getVisibility());
        // With turnon off, a no-clear notification still gets a page but takes no wake lock and
        // causes no vibration.
        pref("watch.notif.turnon", "false");
        post(sbn("com.c", 1, 1000, FLAG_NO_CLEAR, "Sticky", null));
        assertEquals(1, count());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, vibrated());
        pref("watch.notif.turnon", "true");
        // These two carry their own vibration, one as an explicit pattern and one through
        // DEFAULT_VIBRATE. The test expects a wake lock but no vibration from the app for either
        // of them.
        StatusBarNotification own = sbn("com.d", 1, 2000, FLAG_ONGOING_EVENT, "Own", null);
        own.getNotification().vibrate = new long[] {0, 100};
        post(own);
        StatusBarNotification dflt = sbn("com.e", 1, 3000, FLAG_ONGOING_EVENT, "Default", null);
        dflt.getNotification().defaults |= DEFAULT_VIBRATE;
        post(dflt);
        assertEquals(3, count());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, vibrated());
    }

    @Test
    public void storeRules() {
        NotificationList list = new NotificationList();
        StatusBarNotification old = sbn("com.a", 1, 1000, 0, "a", null), mid = sbn("com.a", 2, 2000, 0, "b", null);
        StatusBarNotification young = sbn("com.b", 1, 3000, 0, "c", null), same = sbn("com.c", 1, 2000, 0, "d", null);
        // insertSorted returns the index it chose and keeps newest first. mid (2000) goes to 0 and
        // old (1000) goes after it to 1. young (3000) goes to the front. same also has time 2000,
        // and it lands at 1, ahead of mid, so an equal time goes before entries already stored.
        assertEquals(0, list.insertSorted(new NotificationList.NotificationEntry(mid, null)));
        assertEquals(1, list.insertSorted(new NotificationList.NotificationEntry(old, null)));
        assertEquals(0, list.insertSorted(new NotificationList.NotificationEntry(young, null)));
        assertEquals(1, list.insertSorted(new NotificationList.NotificationEntry(same, null)));
        // The order is now young, same, mid, old. mid has id 2, so its tag is null and it sits at
        // 2. A lookup with tag "t", or with id 1 and a null tag, must fail.
        assertEquals(2, list.indexOf("com.a", null, 2));
        assertEquals(-1, list.indexOf("com.a", "t", 2));
        assertEquals(-1, list.indexOf("com.a", null, 1));
        assertSame(old, list.findNotification("com.a", "t", 1).sbn);
        // Removing `same` shifts mid to 1 and old to 2.
        list.remove(list.findNotification("com.c", "t", 1));
        assertEquals(1, list.indexOf("com.a", null, 2));
        assertEquals(2, list.indexOf("com.a", "t", 1));
        assertEquals(-1, list.indexOf("com.c", "t", 1));
        NotificationList.NotificationEntry e = new NotificationList.NotificationEntry(sbn("com.a", 1, 5000, 0, "a2", null), null);
        // replace finds the entry with the same package, id and tag (old) and swaps it in at index
        // 2. The newer time of 5000 does not move it.
        assertEquals(2, list.replace(e));
        assertSame(e, list.get(2));
        // An entry that is no longer stored is not added. replace returns -1 and the size stays 3.
        assertEquals(-1, list.replace(new NotificationList.NotificationEntry(same, null)));
        assertEquals(3, list.size());
    }
}
