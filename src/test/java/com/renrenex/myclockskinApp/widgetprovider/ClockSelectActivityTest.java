/*
 * Drives ClockSelectActivity, a pager gallery of clock skins, against a ClockSkin folder in
 * external storage that makeSkins builds before each test. Helpers start the activity and idle the
 * main looper so that posted work runs, find the page view at a position, and tap. The tests cover
 * list order and previews, when the delete button is hidden, deleting after a confirm dialog, and
 * reloading once read permission is granted. makeSkins, grant, gallery and tap are public static,
 * so other tests can call them.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCoco.ClickableViewPager;
import com.renrenex.ClockSkinCocoWallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ClockSelectActivityTest {
    /**
     * The names the gallery is expected to show, in order, once storage can be read; the plain
     * file a_notes.txt is not among them.
     */
    static final String[] SKINS = {"b.face", "c.watch", "d_folder", "e.zip"};
    private File dir;

    /** Skins in ClockSkin: a plain file, a .face, a .watch, a folder (with a subfolder) and a .zip. */
    public static File makeSkins() throws IOException {
        File d = new File(Environment.getExternalStorageDirectory(), "ClockSkin");
        // mkdirs also creates ClockSkin itself, and the writes below need it to exist.
        new File(d, "d_folder/hands").mkdirs();
        // A one-byte plain file, not a skin.
        Files.write(new File(d, "a_notes.txt").toPath(), new byte[]{1});
        Files.write(new File(d, "d_folder/clock_skin_model.png").toPath(), img(Color.RED, Bitmap.CompressFormat.PNG));
        Files.write(new File(d, "d_folder/hands/hour.png").toPath(), img(Color.WHITE, Bitmap.CompressFormat.PNG));
        // The three archives use three different image entry names, and the gallery test expects a
        // preview for each of them.
        zip(new File(d, "b.face"), "preview.png", Color.GREEN, Bitmap.CompressFormat.PNG);
        zip(new File(d, "c.watch"), "preview.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG);
        zip(new File(d, "e.zip"), "clock_skin_model.png", Color.YELLOW, Bitmap.CompressFormat.PNG);
        return d;
    }

    static void zip(File f, String entry, int color, Bitmap.CompressFormat fmt) throws IOException {
        // Closing the stream writes the zip's central directory; without that, the archive could
        // not be read back.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(img(color, fmt));
        }
    }

    static byte[] img(int color, Bitmap.CompressFormat fmt) {
        // A 200×200 dark grey square with a circle of the given colour, radius 90, encoded as PNG
        // or JPEG at quality 95 (PNG ignores the quality).
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.DKGRAY);
        Paint p = new Paint();
        p.setColor(color);
        c.drawCircle(100, 100, 90, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(fmt, 95, out);
        return out.toByteArray();
    }

    public static void grant() {
        // Granted on the application's shadow, so activities built afterwards can read the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void idle() {
        // Robolectric's main looper is paused, so posted work runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ClickableViewPager gallery(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // whatever those steps posted.
        ClockSelectActivity a = Robolectric.buildActivity(ClockSelectActivity.class, intent).setup().get();
        idle();
        return a.findViewById(R.id.clock_gallery);
    }

    /** The page view shown at position i. */
    static View page(ClickableViewPager p, int i) {
        // No smooth scroll, so the idle settles the pager straight on page i.
        p.setCurrentItem(i, false);
        idle();
        // Children are not kept in position order, so the page is the child whose left edge equals
        // the pager's scroll offset.
        for (int c = 0; c < p.getChildCount(); c++) {
            if (p.getChildAt(c).getLeft() == p.getScrollX()) return p.getChildAt(c);
        }
        throw new AssertionError("no page " + i);
    }

    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart and sharing the down time, make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Before
    public void setUp() throws IOException {
        dir = makeSkins();
    }

    @Test
    public void deleteAsksThenDeletesSkinFileOrFolder() {
        grant();
        // allowDelete 1 shows the delete buttons on folder skins.
        ClickableViewPager p = gallery(new Intent().putExtra("allowDelete", 1));
        File face = new File(dir, "b.face"), folder = new File(dir, "d_folder");
        // The first pass presses Cancel, and the second pass's assertion checks that the folder is
        // still there. The second pass confirms, which removes d_folder (page 2) together with its
        // subfolder.
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            page(p, 2).findViewById(R.id.delete_clock).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing() && folder.exists());
            d.getButton(which).performClick();
            idle();
        }
        assertFalse(folder.exists());
        // Page 0 is b.face.
        page(p, 0).findViewById(R.id.delete_clock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(face.exists());
        assertTrue(new File(dir, "c.watch").exists());
        // The gallery lists exactly the skins left, and a tap returns the one shown
        assertEquals(2, p.getAdapter().getCount());
        assertEquals("e.zip", ((TextView) page(p, 1).findViewById(R.id.folder_name)).getText().toString());
        tap(p);
        // The tap sets the activity's result, with the shown skin's bare name under path.
        assertEquals("e.zip", shadowOf((ClockSelectActivity) p.getContext()).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void grantingStorageShowsFolderSkinsAtOnce() {
        // While permission is denied, only the built-in entry is listed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ClickableViewPager p = gallery(new Intent());
        assertEquals(1, p.getAdapter().getCount());
        // Grants first, then reports the grant through the activity's callback; after the idle,
        // the same pager lists all four folder skins.
        grant();
        ((ClockSelectActivity) p.getContext()).onRequestPermissionsResult(10,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(SKINS.length, p.getAdapter().getCount());
        assertEquals(SKINS[0], ((TextView) page(p, 0).findViewById(R.id.folder_name)).getText().toString());
    }

    /**
     * Native graphics mode makes bitmaps really encode, decode and draw, so the previews and the
     * screenshot have real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryListsSkinsSortedWithPreviewsAndSkipsPlainFiles() throws Exception {
        // Without permission there is one built-in page, which has a preview but no visible delete
        // button.
        ClickableViewPager p = gallery(new Intent());
        assertEquals(1, p.getAdapter().getCount());
        assertNotNull(((ImageView) page(p, 0).findViewById(R.id.clock_gallery_preview)).getDrawable());
        assertEquals("built-in", View.INVISIBLE, page(p, 0).findViewById(R.id.delete_clock).getVisibility());

        grant();
        // A new activity after the grant lists the folder skins only.
        p = gallery(new Intent());
        assertEquals(SKINS.length, p.getAdapter().getCount());
        View root = p.getRootView();
        // One frame per page, side by side; the canvas moves right by one root width after each
        // draw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth() * SKINS.length, root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (int i = 0; i < SKINS.length; i++) {
            View v = page(p, i);
            assertEquals(SKINS[i], ((TextView) v.findViewById(R.id.folder_name)).getText().toString());
            assertNotNull(SKINS[i], ((ImageView) v.findViewById(R.id.clock_gallery_preview)).getDrawable());
            assertEquals(View.VISIBLE, v.findViewById(R.id.delete_clock).getVisibility());
            root.draw(canvas);
            canvas.translate(root.getWidth(), 0);
        }
        // Writes the strip to target/gallery.png, which no assertion reads; the target folder must
        // already exist or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // allowDelete 0 hides the button even on a folder skin, here e.zip on page 3.
        assertEquals(View.INVISIBLE, page(gallery(new Intent().putExtra("allowDelete", 0)), 3)
                .findViewById(R.id.delete_clock).getVisibility());

        // default.watch sorts between d_folder and e.zip ('_' comes before 'e'), so it is page 3.
        // The gallery is expected to open on it and not to offer deleting it.
        zip(new File(dir, "default.watch"), "preview.jpg", Color.CYAN, Bitmap.CompressFormat.JPEG);
        p = gallery(new Intent());
        assertEquals(3, p.getCurrentItem());
        assertEquals(View.INVISIBLE, page(p, 3).findViewById(R.id.delete_clock).getVisibility());
    }
}
