/*
 * Robolectric tests of the launcher's app lists. setUp registers nine launchable test apps in the
 * shadow package manager, start() opens MainActivity and turns the idle pager to the list page,
 * and style() presses the Settings page's style buttons to swap the grid for the arc list. The
 * tests check that a tap starts the app, and that a long press stores "true" under the app's label
 * in the default SharedPreferences and moves that app to the front. They also cover the round
 * pager's paging, LauncherApps' ordering and CircleScroller's drawing.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renrenex.ClockSkinCocoWallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListTest {
    private ShadowPackageManager spm;
    private SharedPreferences prefs;
    private MainActivity act;
    private IdleFragment idle;

    // Nine apps: com.test.app<i> labelled "App I" down to "App A" (app8)
    @Before
    public void install() {
        spm = shadowOf(WatchApp.getInstance().getPackageManager());
        prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        for (int i = 0; i < 9; i++) {
            ActivityInfo ai = spm.addActivityIfNotPresent(cn(i));
            // Labels run backwards from the package index, so in label order app8 ("App A") comes
            // first and app0 last; the cn(8) and cn(7) expectations below rest on this.
            ai.nonLocalizedLabel = "App " + (char) ('I' - i);
            ai.icon = 1;
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            // Each app gets its own opaque colour: the multiple differs per index, and OR-ing
            // 0xff000000 forces full alpha even where the product passes 24 bits (i = 8 gives
            // 0x1193ff7).
            d.setColor(0xff000000 | 0x1f3fff * (i + 1));
            // The icon id 1 set on the activity resolves to this drawable in each app's package.
            spm.addDrawableResolution(cn(i).getPackageName(), 1, d);
            // The MAIN/LAUNCHER filter is what makes the activity count as a launchable app.
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(cn(i), f);
        }
    }

    private static ComponentName cn(int i) {
        return new ComponentName("com.test.app" + i, "com.test.app" + i + ".Main");
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only tasks
     * that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // exist when they are searched.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f instanceof IdleFragment) idle = (IdleFragment) f;
        ((ViewPager) act.findViewById(R.id.viewpage)).setCurrentItem(2, false);
        idle(0);
    }

    // Taps a style button on the Settings page, then goes back to the idle pages
    private void style(int button) {
        // The outer pager is the first child of the content view; its page 2 is Settings and its
        // page 3 holds the idle pages.
        ViewPager main = (ViewPager) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        main.setCurrentItem(2, false);
        act.findViewById(button).performClick();
        main.setCurrentItem(3, false);
        idle(0);
    }

    // The app list IdleFragment shows on its page 2
    private Fragment list() {
        // The lookup by container id returns whichever list fragment holds the container now, so
        // after a style switch or a long press it yields the new instance.
        return idle.getChildFragmentManager().findFragmentById(R.id.app_layout_matrix);
    }

    private RecyclerView arc() {
        // The arc list's RecyclerView is taken as the first child of the fragment's root view.
        return (RecyclerView) ((ViewGroup) list().getView()).getChildAt(0);
    }

    private AppListFragment round() {
        AppListFragment f = new AppListFragment();
        // commitNow adds the fragment over the content synchronously, so its view and pager exist
        // on return; each call builds a new fragment from the apps installed at that moment.
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle(0);
        return f;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private ComponentName started() {
        // Pops the next recorded start from the shadow's queue, so each call consumes one intent.
        return shadowOf(act).getNextStartedActivity().getComponent();
    }

    private void shot(String name) throws Exception {
        // Renders the whole window into a PNG under target/ for inspection by eye; it asserts
        // nothing.
        View root = act.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void gridTapLongPressAndScroller() throws Exception {
        start();
        GridView g = list().getView().findViewById(R.id.app_matrix_view);
        // Ten items: the nine test apps plus this launcher, whose label sorts after "App I".
        assertEquals(10, g.getAdapter().getCount());
        assertEquals("App A", text(g.getChildAt(0), R.id.item_text));
        assertEquals("ClockSkinCoco", text(g.getChildAt(9), R.id.item_text));
        shot("apps_grid.png");
        // The first cell is "App A", that is app8.
        g.performItemClick(g.getChildAt(0), 0, 0);
        assertEquals(cn(8), started());
        View c = g.getChildAt(2);
        // Down and up at the centre of the third cell ("App C") with 1000 ms of looper time
        // between them make a long press, so the release starts no activity.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("true", prefs.getString("App C", null));
        // Switching to the arc list and back recreates the grid, which then shows the checked "App
        // C" first.
        style(R.id.app_style_2);
        style(R.id.app_style_1);
        g = list().getView().findViewById(R.id.app_matrix_view);
        assertEquals("App C", text(g.getChildAt(0), R.id.item_text));
        View scroller = list().getView().findViewById(R.id.circlescoller);
        // Scrolling shows the scroller at once; after 1000 ms of looper time with no further
        // scrolling it is gone.
        g.smoothScrollBy(100, 50);
        assertEquals(View.VISIBLE, scroller.getVisibility());
        idle(1000);
        assertEquals(View.GONE, scroller.getVisibility());
    }

    @Test
    public void arcListTapAndLongPress() throws Exception {
        start();
        style(R.id.app_style_2);
        RecyclerView rv = arc();
        assertTrue(list() instanceof AppArcListFragment);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("App A", text(rv.getChildAt(0), R.id.icon_name));
        shot("apps_arc.png");
        // Child 1 is "App B", that is app7.
        rv.getChildAt(1).performClick();
        assertEquals(cn(7), started());
        Fragment before = list();
        // The long press replaces the list fragment, so the view is fetched again through arc()
        // before the order is checked.
        rv.getChildAt(2).performLongClick();
        idle(0);
        assertEquals("true", prefs.getString("App C", null));
        assertNotSame(before, list());
        assertEquals("App C", text(arc().getChildAt(0), R.id.icon_name));
    }

    @Test
    public void roundPagerPagesTapLongPress() throws Exception {
        start();
        DirectionalViewPager p = round().getView().findViewById(R.id.pager);
        List<View> pages = ((AppListFragment.AppPagerAdapter) p.getAdapter()).pageViews;
        // Ten entries fill two pages. Together with the page counts checked below (10 and 9 give
        // 2, 8 gives 1, 0 gives 0), this matches eight apps per page, which leaves two on the
        // second page.
        assertEquals(2, pages.size());
        View second = pages.get(1);
        // Left plus translation of 0 and top plus translation equal to the pager's height place
        // the second page directly below the first.
        assertEquals(0, second.getLeft() + second.getTranslationX(), 0.5);
        assertEquals(p.getHeight(), second.getTop() + second.getTranslationY(), 0.5);
        // Only the first two icon slots on the second page are in use; slots 3 and 8 are checked
        // as hidden.
        assertEquals(View.VISIBLE, second.findViewById(R.id.apps_icon_2).getVisibility());
        for (int id : new int[] {R.id.apps_icon_3, R.id.apps_icon_8})
            assertEquals(View.GONE, second.findViewById(id).getVisibility());
        shot("apps_round.png");
        pages.get(0).findViewById(R.id.apps_icon_1).performClick();
        assertEquals(cn(8), started());
        // Long-pressing slot 2 of the first page marks "App B".
        pages.get(0).findViewById(R.id.apps_icon_2).performLongClick();
        idle(0);
        assertEquals("true", prefs.getString("App B", null));
        assertEquals("App B", text(arc().getChildAt(0), R.id.icon_name));
    }

    @Test
    public void styleSwitchShowsChosenListBackAndForth() {
        // The style is stored before start, so the activity opens with style "1"; the loop then
        // expects button 1 to store "0" and button 2 to store "1".
        prefs.edit().putString("sp_launcher_appstyle", "1").commit();
        start();
        int[] buttons = {R.id.app_style_1, R.id.app_style_2, R.id.app_style_1};
        Class<?>[] lists = {AppListFragment2.class, AppArcListFragment.class, AppListFragment2.class};
        for (int i = 0; i < buttons.length; i++) {
            style(buttons[i]);
            assertEquals(lists[i], list().getClass());
            View v = list().getView();
            // Each new list must be on screen with a real size and an opaque background.
            assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
            assertEquals(PixelFormat.OPAQUE, v.getBackground().getOpacity());
            assertEquals(String.valueOf(i % 2), prefs.getString("sp_launcher_appstyle", null));
        }
    }

    @Test
    public void checkedAppsFirstAndKeptAcrossLoads() {
        // This runs without an activity. Apps come back in label order, so index 4 is "App E" and
        // index 2 is "App C".
        List<LauncherApps.AppInfo> apps = LauncherApps.getLaunchableApps(WatchApp.getInstance());
        LauncherApps.applyCheckedState(WatchApp.getInstance(), apps.get(4), true);
        LauncherApps.applyCheckedState(WatchApp.getInstance(), apps.get(2), true);
        apps = LauncherApps.getLaunchableApps(WatchApp.getInstance());
        // Checked apps come first and are sorted by label among themselves: "App C" precedes "App
        // E" even though E was checked first.
        assertEquals("App C App E App A App B", labels(apps, 4));
        assertTrue(apps.get(0).checked && apps.get(1).checked && !apps.get(2).checked);
        // Unchecking "App C" drops it back into label order, after "App B".
        LauncherApps.applyCheckedState(WatchApp.getInstance(), apps.get(0), false);
        assertEquals("App E App A App B App C", labels(LauncherApps.getLaunchableApps(WatchApp.getInstance()), 4));
    }

    private static String labels(List<LauncherApps.AppInfo> apps, int n) {
        StringBuilder s = new StringBuilder();
        // Here prefKey equals the label, so this joins the first n labels with spaces.
        for (int i = 0; i < n; i++) s.append(i > 0 ? " " : "").append(apps.get(i).prefKey);
        return s.toString();
    }

    @Test
    public void roundPagerPageCountFor9And8And0Apps() {
        start();
        // Removing the launcher's own entry leaves 9 apps (2 pages), then 8 (1 page), then none (0
        // pages).
        spm.removeActivity(new ComponentName(act, MainActivity.class));
        assertEquals(2, pages());
        spm.removeActivity(cn(0));
        assertEquals(1, pages());
        for (int i = 1; i < 9; i++) spm.removeActivity(cn(i));
        assertEquals(0, pages());
    }

    private int pages() {
        // Each call adds a fresh AppListFragment, so the count reflects the package manager as it
        // stands.
        return ((ViewPager) round().getView().findViewById(R.id.pager)).getAdapter().getCount();
    }

    @Test
    public void scrollerArcHalfWayRunsAlongLeftEdge() {
        CircleScroller s = new CircleScroller(WatchApp.getInstance());
        s.setScreenSize(100, 100);
        s.layout(0, 0, 100, 100);
        s.updateScroll(10, 10, 20);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(b));
        // On a 100×100 view the arc is drawn near the left edge at mid height, and the matching
        // spot on the right stays empty.
        assertNotEquals(0, b.getPixel(4, 50));
        assertEquals(0, b.getPixel(95, 50));
    }
}
