/*
 * Robolectric tests of the clock wallpaper engine: which skin it hands to the Lua side, what it
 * paints as a preview, and which touches open the skin chooser. The Host shadow answers isPreview
 * and getSurfaceHolder for every engine, and HOLDER draws into the static bitmap out, so a test
 * sets Host.preview and out through engine() before creating an engine and then reads the pixels
 * of out. Lua calls are read from Cocos2dxLuaJavaBridge's recorded list, which setUp clears before
 * each test. Skin files go into the ClockSkin folder on external storage, and the chosen skin is
 * the watch_path preference.
 */
package com.renrenex.ClockSkinCoco;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.*;

import com.renrenex.ClockSkinCoco.ClockskinWallpaperService.ClockEngine;
import com.renrenex.ClockSkinCocoWallpaper.R;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.Host.class)
public class WallpaperTest {
    /** The wallpaper system's part: it tells the engine whether it is a preview, and its surface. */
    @Implements(WallpaperService.Engine.class)
    public static class Host {
        /**
         * Static because Robolectric builds the shadow, not the test; engine() sets it before each
         * engine is created.
         */
        static boolean preview;
        @Implementation protected boolean isPreview() { return preview; }
        @Implementation protected SurfaceHolder getSurfaceHolder() { return HOLDER; }
    }

    /**
     * Target of every lockCanvas; engine() replaces it, so a test must read the pixels before
     * creating the next engine.
     */
    static Bitmap out;
    static final SurfaceHolder HOLDER = new SurfaceHolder() {
        public void addCallback(Callback c) {} public void removeCallback(Callback c) {}
        public boolean isCreating() { return false; } public void setType(int t) {}
        public void setFixedSize(int w, int h) {} public void setSizeFromLayout() {}
        public void setFormat(int f) {} public void setKeepScreenOn(boolean b) {}
        // Each lock wraps the current out, so whatever the engine draws lands in that bitmap and
        // unlockCanvasAndPost has nothing left to do.
        public Canvas lockCanvas() { return new Canvas(out); }
        public Canvas lockCanvas(Rect r) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas c) {}
        // The frame follows out, e.g. 320 by 360 for the previews below.
        public Rect getSurfaceFrame() { return new Rect(0, 0, out.getWidth(), out.getHeight()); }
        public Surface getSurface() { return null; }
    };

    private ClockskinWallpaperService service;
    private File dir;

    @Before
    public void setUp() {
        service = Robolectric.setupService(ClockskinWallpaperService.class);
        dir = new File(Environment.getExternalStorageDirectory(), "ClockSkin");
        dir.mkdirs();
        // The recorded calls and the resumed flag are static, so they are reset here or they would
        // carry over from the previous test.
        Cocos2dxLuaJavaBridge.clearCalls();
        Cocos2dxHelper.onPause();
    }

    private void skin(String path) {
        PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit().putString("watch_path", path).commit();
    }

    private ClockEngine engine(boolean preview, int w, int h) {
        Host.preview = preview;
        // Set before the engine is created so that both isPreview and the surface size hold from
        // its first callback.
        out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ClockEngine e = (ClockEngine) service.onCreateEngine();
        e.onCreate(HOLDER);
        e.onSurfaceCreated(HOLDER);
        e.onSurfaceChanged(HOLDER, PixelFormat.RGBA_8888, w, h);
        return e;
    }

    /**
     * Returns the whole recorded list, so calls from earlier visibility changes in the same test
     * are included, as skinChoiceRules relies on.
     */
    private List<String> visible(ClockEngine e, boolean v) {
        e.onVisibilityChanged(v);
        shadowOf(Looper.getMainLooper()).idle();
        return Cocos2dxLuaJavaBridge.calls();
    }

    private static Bitmap img(int color) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Writes a zip holding one image under the given entry name; the entry's extension picks the
     * format, e.g. preview.jpg is written as JPEG.
     */
    private void zip(String name, String entry, int color) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
            z.putNextEntry(new ZipEntry(entry));
            img(color).compress(entry.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, z);
        }
    }

    /**
     * Always uses a preview engine, the case that paints a still image and sends nothing to Lua.
     */
    private Bitmap paint(String skin, int w, int h) {
        skin(skin);
        visible(engine(true, w, h), true);
        return out;
    }

    /**
     * Checks that the top-left and bottom-right corners of the side-by-side square are opaque and
     * close to color, with the summed RGB difference under 12 to allow for JPEG loss, then that
     * one pixel just past the square on the longer axis is untouched: for 320 by 360 with side 320
     * that is (0, 320), for 400 by 300 with side 300 it is (300, 0).
     */
    private static void assertPainted(Bitmap b, int color, int side) {
        for (int c : new int[] {b.getPixel(0, 0), b.getPixel(side - 1, side - 1)})
            assertTrue(Integer.toHexString(c), Color.alpha(c) == 255 && Math.abs(Color.red(c) - Color.red(color))
                    + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color)) < 12);
        assertEquals(0, b.getPixel(b.getWidth() > side ? side : 0, b.getHeight() > side ? side : 0));
    }

    /**
     * A touch at (10, 10), inside every surface used here.
     */
    private void tap(ClockEngine e, int action) { e.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0)); }

    private Intent started() { return shadowOf(WatchApp.getInstance()).getNextStartedActivity(); }

    @Test
    public void realEngineSetsSkinWhenVisibleAndPausesWhenHidden() throws IOException {
        new File(dir, "default.watch").createNewFile();
        skin("");
        ClockEngine e = engine(false, 320, 320);
        // With watch_path empty and default.watch present, the engine sends that file name, then
        // the SETDISPLAY call with 1; showing resumes Cocos and hiding pauses it.
        assertEquals(Arrays.asList("__G__SETSKIN__ default.watch", "__G__SETDISPLAY__ 1"), visible(e, true));
        assertTrue(Cocos2dxHelper.isResumed());
        visible(e, false);
        assertFalse(Cocos2dxHelper.isResumed());
    }

    @Test
    public void initWatchSendsTimeFormatDateAndBattery() {
        // Level 170 of scale 200 is reported as 85 percent, and plugged 1 as true in the last
        // field; TIME_12_24 set to 24 shows up as 24H.
        WatchApp.getInstance().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 170).putExtra("scale", 200).putExtra("plugged", 1));
        Settings.System.putString(WatchApp.getInstance().getContentResolver(), Settings.System.TIME_12_24, "24");
        // The expected list below holds a single call even though an engine was created and
        // destroyed before this one.
        engine(false, 320, 320).onDestroy();
        engine(false, 320, 320);
        CocosClockFragment.initWatch();
        shadowOf(Looper.getMainLooper()).idle();
        // Weekday and month names joined by a backtick in the default locale, so the expected
        // string follows the machine's locale.
        String date = new SimpleDateFormat("EEEE`MMMM", Locale.getDefault()).format(new Date());
        assertEquals(Arrays.asList("__G__SETINFOS__ 0`24H`" + date + "`85`true"), Cocos2dxLuaJavaBridge.calls());
    }

    @Test
    public void previewPaintsTheChosenSkinsPreview() throws IOException {
        // Four ways to store a preview: clock_skin_model.png in a zip, preview.jpg in a .watch,
        // preview.png in a .face, and clock_skin_model.png in a plain folder.
        zip("a.zip", "clock_skin_model.png", Color.RED);
        zip("b.watch", "preview.jpg", Color.GREEN);
        zip("c.face", "preview.png", Color.BLUE);
        new File(dir, "d").mkdir();
        try (OutputStream o = new FileOutputStream(new File(dir, "d/clock_skin_model.png"))) {
            img(Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        assertPainted(paint("a.zip", 320, 360), Color.RED, 320);
        assertPainted(paint("b.watch", 320, 360), Color.GREEN, 320);
        assertPainted(paint("c.face", 320, 360), Color.BLUE, 320);
        assertPainted(paint("d", 320, 360), Color.YELLOW, 320);
        // An empty choice and the string "null" both paint the built-in drawable scaled to the 320
        // square.
        Bitmap builtIn = BitmapFactory.decodeResource(service.getResources(), R.drawable.clock_science_fiction_2_model);
        assertTrue(Bitmap.createBitmap(paint("", 320, 360), 0, 0, 320, 320).sameAs(Bitmap.createScaledBitmap(builtIn, 320, 320, true)));
        // the chooser stores the built-in preview as "null"
        assertTrue(Bitmap.createBitmap(paint("null", 320, 360), 0, 0, 320, 320).sameAs(Bitmap.createScaledBitmap(builtIn, 320, 320, true)));
        // The 40 rows below the square stay transparent.
        assertEquals(0, out.getPixel(0, 320));
        assertTrue(Cocos2dxLuaJavaBridge.calls().isEmpty());
    }

    @Test
    public void doubleTapOrHeldPressOpensChooserWithoutDelete() throws InterruptedException {
        ClockEngine e = engine(false, 320, 320);
        // Round 0 is two quick downs, a double tap; round 1 is a press held for 1400 ms and
        // released.
        for (int held = 0; held < 2; held++) {
            tap(e, ACTION_DOWN);
            if (held == 0) tap(e, ACTION_DOWN); else { Thread.sleep(1400); tap(e, ACTION_UP); }
            Intent i = started();
            assertEquals(ClockSelectActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(0, i.getIntExtra("allowDelete", -1));
            // One gesture starts exactly one chooser.
            assertNull(started());
            // Downs 550 ms apart do not form a double tap (see tapTimingBounds), so the next
            // round's first down is not paired with this one.
            Thread.sleep(550);
        }
    }

    @Test
    public void skinChoiceRules() throws IOException {
        new File(dir, "default.watch").createNewFile();
        skin("a.zip");
        ClockEngine e = engine(false, 320, 320);
        visible(e, true);
        visible(e, false);
        // A stored a.zip is sent as is while default.watch exists; once that file is gone an empty
        // choice is sent as an empty name, and the first pair of calls is still in the list.
        new File(dir, "default.watch").delete();
        skin("");
        assertEquals(Arrays.asList("__G__SETSKIN__ a.zip", "__G__SETDISPLAY__ 1", "__G__SETSKIN__ ", "__G__SETDISPLAY__ 1"), visible(e, true));
    }

    @Test
    public void previewSquareIsTheShorterSideAndABrokenSkinPaintsNothing() throws IOException {
        zip("a.zip", "clock_skin_model.png", Color.RED);
        // A 400 by 300 surface gets a 300 square at the left, leaving (300, 0) blank.
        assertPainted(paint("a.zip", 400, 300), Color.RED, 300);
        // A zip with none of the known preview entries paints nothing, so the centre stays
        // transparent.
        zip("bad.zip", "other.png", Color.RED);
        assertEquals(0, paint("bad.zip", 300, 300).getPixel(150, 150));
    }

    @Test
    public void tapTimingBounds() throws InterruptedException {
        ClockEngine e = engine(false, 320, 320);
        tap(e, ACTION_DOWN);
        Thread.sleep(550);
        tap(e, ACTION_DOWN);
        Thread.sleep(750);
        tap(e, ACTION_UP);
        tap(e, ACTION_DOWN);
        Thread.sleep(2100);
        tap(e, ACTION_UP);
        ClockEngine p = engine(true, 320, 320);
        tap(p, ACTION_DOWN);
        tap(p, ACTION_DOWN);
        assertNull(started());
    }
}
