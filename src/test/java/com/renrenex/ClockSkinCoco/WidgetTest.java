/*
 * Robolectric tests of the launcher's widget pager: adding widgets through the system picker and
 * configure screens, restoring saved widgets, deleting them after a confirm dialog, and the Google
 * page. The Host shadow hands out widget ids from a counter that setUp resets to 100, so the first
 * id in each test is 101, and it records deleted ids. start() registers installed providers before
 * the activity is set up, so the restore step can match saved keys against them. Each widget is
 * saved as a serialized WidgetKey under watchapp_widget_n with n counting from 1, and pages()
 * renders the pager as a short string such as "G A101 +" that the assertions compare.
 */
package com.renrenex.ClockSkinCoco;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.renrenex.ClockSkinCocoWallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {
    /** The system's widget service: fresh ids, deleted ids recorded. */
    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        /**
         * Static so setUp can reset it; the pre-increment makes the first id one above the reset
         * value.
         */
        static int next;
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected int allocateAppWidgetId() {
            return ++next;
        }

        @Implementation
        protected void deleteAppWidgetId(int id) {
            deleted.add(id);
        }
    }

    /**
     * Providers in package com.example.w; only C names a configure activity, so adding C goes
     * through a configure screen.
     */
    private static final AppWidgetProviderInfo A = info("A", false), B = info("B", false), C = info("C", true);
    private SharedPreferences prefs;
    private MainActivity a;

    private static AppWidgetProviderInfo info(String cls, boolean configure) {
        AppWidgetProviderInfo i = new AppWidgetProviderInfo();
        i.provider = new ComponentName("com.example.w", "com.example.w." + cls);
        if (configure) i.configure = new ComponentName("com.example.w", "com.example.w.Setup");
        return i;
    }

    @Before
    public void setUp() {
        Host.next = 100;
        Host.deleted.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
    }

    private void start(AppWidgetProviderInfo... installed) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        a = c.get();
        // Registered before setup because the saved keys are matched against installed providers
        // while the activity is set up; an uninstalled provider's key is skipped, as
        // restoreSavedWidgetsInOrder shows.
        for (AppWidgetProviderInfo i : installed) shadowOf(getInstance(a)).addInstalledProvider(i);
        c.setup();
        // Runs posted main-looper work so the pages exist before the test reads them.
        idle(0);
    }

    /** DeletableHostView times taps by the wall clock. */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void save(int n, Object key) {
        // An AppWidgetProviderInfo is stored as its serialized WidgetKey, and a String is stored
        // raw, which lets a test save an unreadable key.
        prefs.edit().putString("watchapp_widget_" + n, key instanceof AppWidgetProviderInfo
                ? new WidgetKey((AppWidgetProviderInfo) key).serialize() : (String) key).commit();
    }

    private String key(int n) {
        String s = prefs.getString("watchapp_widget_" + n, null);
        // substring(14) drops "com.example.w.", so the provider com.example.w.C reads as "C"; an
        // empty slot gives null.
        return s == null ? null : WidgetKey.deserialize(s).className.substring(14);
    }

    private ViewPager pager() {
        return a.getWidgetFragment().getView().findViewById(R.id.viewpage);
    }

    private Fragment page(int i) {
        return ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(i);
    }

    /** Provider class names (or page kinds) of the widget pages, in order. */
    private String pages() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            Fragment f = page(i);
            // G marks the Google page, a DeletableHostView shows its provider's short name and
            // widget id, e.g. "A101", and any other page, the add page, shows "+".
            s.append(f instanceof GoogleNowFragment ? "G" : f.getView() instanceof DeletableHostView
                    ? ((DeletableHostView) f.getView()).getAppWidgetInfo().provider.getClassName().substring(14) + ((DeletableHostView) f.getView()).getAppWidgetId()
                    : "+").append(' ');
        }
        return s.toString().trim();
    }

    private IntentForResult next() {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private void result(IntentForResult r, int code, int id) {
        shadowOf(a).receiveResult(r.intent, code, new Intent().putExtra(EXTRA_APPWIDGET_ID, id));
        idle(0);
    }

    /** Taps the "add widget" page; the picker binds the fresh id to the provider and returns OK. */
    private int pick(AppWidgetProviderInfo p) {
        // The add page is always the last one.
        page(pager().getAdapter().getCount() - 1).getView().performClick();
        IntentForResult r = next();
        assertEquals(ACTION_APPWIDGET_PICK, r.intent.getAction());
        int id = r.intent.getIntExtra(EXTRA_APPWIDGET_ID, -1);
        // The id is bound to the provider before the picker's OK result is delivered.
        shadowOf(getInstance(a)).addBoundWidget(id, p);
        result(r, Activity.RESULT_OK, id);
        return id;
    }

    /** The provider's content: a tappable label. */
    private View content(int page, String text) {
        // The label carries a click PendingIntent so it takes touches, which the tests then send
        // through the host view.
        RemoteViews rv = new RemoteViews(a.getPackageName(), R.layout.applist_item);
        rv.setTextViewText(R.id.app_name, text);
        rv.setOnClickPendingIntent(R.id.app_name, PendingIntent.getActivity(a, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        ((DeletableHostView) page(page).getView()).updateAppWidget(rv);
        idle(0);
        return page(page).getView();
    }

    private void touch(View v, int action) {
        // The touch lands at the centre of the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2, v.getHeight() / 2, 0));
    }

    private void hold(int page, boolean yes) {
        // Waits 350 ms, then holds for 350 ms; a quick down and up opens no dialog, as
        // deleteAsksAndShiftsKeys shows.
        View v = content(page, "W");
        sleep(350);
        touch(v, MotionEvent.ACTION_DOWN);
        sleep(350);
        touch(v, MotionEvent.ACTION_UP);
        answer(yes);
    }

    private void answer(boolean yes) {
        // The dialog must already be showing; the positive button confirms the deletion.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
    }

    @Test
    public void addWidgets() {
        start();
        // With no saved keys the pager has only the Google page and the add page.
        assertEquals("G +", pages());
        assertEquals(101, pick(A));
        assertEquals("G A101 +", pages());
        assertEquals("A", key(1));

        // C has a configure screen, so its page is added only after the configure result.
        assertEquals(102, pick(C));
        IntentForResult conf = next();
        assertEquals(ACTION_APPWIDGET_CONFIGURE, conf.intent.getAction());
        assertEquals(C.configure, conf.intent.getComponent());
        assertEquals(102, conf.intent.getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertEquals("G A101 +", pages());
        result(conf, Activity.RESULT_OK, 102);
        assertEquals("G A101 C102 +", pages());
        assertEquals("C", key(2));
        assertEquals(103, pick(C));
        // A configure result with no data still adds the widget under the id already allocated.
        shadowOf(a).receiveResult(next().intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals("a configure screen may return no intent", "G A101 C102 C103 +", pages());

        // Index 4 is the add page, after G, A101, C102 and C103.
        page(4).getView().performClick();
        IntentForResult r = next();
        assertEquals(104, r.intent.getIntExtra(EXTRA_APPWIDGET_ID, -1));
        // A cancelled pick deletes the allocated id 104 and saves nothing in slot 4.
        result(r, Activity.RESULT_CANCELED, 104);
        assertEquals("G A101 C102 C103 +", pages());
        assertEquals(List.of(104), Host.deleted);
        assertNull(key(4));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void restoreSavedWidgetsInOrder() throws Exception {
        // Saved order C, B, A with only A and C installed: B is skipped, the others keep their
        // order, get fresh ids 101 and 102, and are saved back in slots 1 and 2.
        save(1, C);
        save(2, B);
        save(3, A);
        start(A, C);
        assertEquals("G C101 A102 +", pages());
        assertEquals("C", key(1));
        assertEquals("A", key(2));
        assertNull("the skipped B's slot leaves no key", key(3));

        ViewPager main = (ViewPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Main pager item 4 shows the widget pager, as in googlePage; the drawing is then written
        // to target/widgets.png.
        main.setCurrentItem(4, false);
        pager().setCurrentItem(1, false);
        content(1, "Widget C");
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/widgets.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void deleteAsksAndShiftsKeys() {
        save(1, A);
        save(2, B);
        save(3, C);
        start(A, B, C);
        assertEquals("G A101 B102 C103 +", pages());

        // A quick tap on the label opens no dialog.
        View b = content(2, "B");
        touch(b, MotionEvent.ACTION_DOWN);
        touch(b, MotionEvent.ACTION_UP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Declining keeps pages, ids and keys as they were.
        hold(2, false);
        assertEquals("G A101 B102 C103 +", pages());
        assertTrue(Host.deleted.isEmpty());

        // Confirming deletes id 102 and moves C's key from slot 3 down to slot 2, leaving slot 3
        // empty.
        hold(2, true);
        assertEquals("G A101 C103 +", pages());
        assertEquals(List.of(102), Host.deleted);
        assertEquals("A", key(1));
        assertEquals("C", key(2));
        assertNull(key(3));

        // Down, up, down in quick succession on the host view opens the dialog too, without a
        // hold.
        View v = page(1).getView();
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        touch(v, MotionEvent.ACTION_DOWN);
        answer(true);
        assertEquals("G C103 +", pages());
        assertEquals(List.of(102, 101), Host.deleted);
        assertEquals("C", key(1));
        assertNull(key(2));
    }

    @Test
    public void googlePage() {
        start();
        ViewPager main = (ViewPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        main.setCurrentItem(4, false);
        View g = page(0).getView();
        // Each Google button starts its search app activity and leaves the main pager on item 4.
        g.findViewById(R.id.google_now).performClick();
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        g.findViewById(R.id.google_voice).performClick();
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, main.getCurrentItem());
        // A tap elsewhere on the page moves the main pager to item 3 once 1000 ms of looper time
        // has passed.
        g.performClick();
        idle(1000);
        assertEquals(3, main.getCurrentItem());
    }

    @Test
    public void keysWithoutGooglePageAndUnreadableKey() {
        // With googleWidget set to "false" there is no Google page, so widget pages start at index
        // 0.
        prefs.edit().putString("googleWidget", "false").commit();
        // Slot 1 holds a string that is not a WidgetKey; it is skipped, and A from slot 2 is saved
        // back into slot 1.
        save(1, "not a widget key");
        save(2, A);
        start(A);
        assertEquals("A101 +", pages());
        assertEquals("A", key(1));

        pick(B);
        assertEquals("A101 B102 +", pages());
        assertEquals("B", key(2));

        // Deleting A at page 0 moves B's key down to slot 1.
        hold(0, true);
        assertEquals("B102 +", pages());
        assertEquals("B", key(1));
        assertNull(key(2));
    }
}
