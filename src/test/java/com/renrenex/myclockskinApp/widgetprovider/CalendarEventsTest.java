/*
 * Checks the ten-slot event string that CalendarEvents builds from calendar rows and sends to the
 * clock skin. The provider Cal answers every query with all of the static ROWS and ignores the
 * selection, so any filtering the tests see comes from CalendarEvents. Each test fills ROWS
 * through event(). setUp shifts the default zone so that the run happens near local noon, and it
 * fixes the midnight that event() times are measured from; tearDown puts the zone back.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renrenex.ClockSkinCoco.CocosClockFragment;
import com.renrenex.ClockSkinCoco.MainActivity;
import com.renrenex.ClockSkinCoco.WatchApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600000L;
    /**
     * Static so that the provider instance Robolectric creates can read it; it outlives each test,
     * which is why setUp clears it.
     */
    private static final List<Object[]> ROWS = new ArrayList<>();
    /**
     * Read when JUnit builds the test instance, which is before setUp replaces the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private long midnight;

    public static class Cal extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Columns come from the caller's projection, so each row must give its values in that
            // projection's order and count, or addRow throws.
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] r : ROWS) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // a zone where it is now about noon, so "today" has both past and coming hours
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * H - System.currentTimeMillis() % (24 * H)), "Noon"));
        Calendar c = Calendar.getInstance();
        // Local midnight in the zone just set, because getInstance reads the new default.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        midnight = c.getTimeInMillis();
        ROWS.clear();
        // Registers Cal for the "com.android.calendar" authority so that resolver queries there
        // return ROWS.
        Robolectric.setupContentProvider(Cal.class, "com.android.calendar");
    }

    @After
    public void tearDown() { TimeZone.setDefault(zone); }

    /**
     * from and to are hours after today's midnight and may be fractional or negative; a null to
     * leaves the end column null.
     */
    private void event(int id, String title, double from, Double to, String where) {
        ROWS.add(new Object[]{id, title, midnight + (long) (from * H), to == null ? null : midnight + (long) (to * H), where});
    }

    @Test
    public void clockGetsTodaysEvents() {
        PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit().putString("yql_url", "http://127.0.0.1:9/").commit();
        event(1, "Old", 9, 10.0, "A");
        event(1, "Standup", 11, 13.0, "Room 1");
        event(2, "Lunch", 14, 15.5, "Cafe");
        event(2, "Late", 23, 25.0, "B");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the calls made while the activity started, so only what initWatch sends is read.
        Cocos2dxLuaJavaBridge.clearCalls();
        CocosClockFragment.initWatch();
        shadowOf(Looper.getMainLooper()).idle();
        String sent = null;
        // Keeps the last SETMEMORY payload; 17 is the length of that prefix plus its space.
        for (String c : Cocos2dxLuaJavaBridge.calls()) if (c.startsWith("__G__SETMEMORY__ ")) sent = c.substring(17);
        assertNotNull(sent);
        // Old has ended and Late runs past midnight, and the expected string leaves both out. The
        // numbers fit degrees = minutes after midnight / 4 and percent = minutes × 100 / 1440,
        // truncated: 11:00 is 660 minutes, giving 165 and 45; 15:30 is 930, giving 232 and 64.
        assertTrue(sent, sent.startsWith("cex=true  c1i=1 c1t='Standup' c1b='11:00' c1e='13:00' c1iex=true  c1l='Room 1' c1c='ff0000'"
                + " c1br=165 c1bp=45 c1er=195 c1ep=54 c2i=2 c2t='Lunch' c2b='14:00' c2e='15:30' c2iex=true  c2l='Cafe' c2c='ff0000'"
                + " c2br=210 c2bp=58 c2er=232 c2ep=64 c3i=0 c3t='' c3b='' c3e='' c3iex=false  c3l='' c3c='ff0000' c3br=0 c3bp=0 c3er=0 c3ep=0 c4i=0"));
        // Always ten slots; the unused ones hold zeros and empty strings.
        assertTrue(sent.endsWith(" c10iex=false  c10l='' c10c='ff0000' c10br=0 c10bp=0 c10er=0 c10ep=0"));
    }

    @Test
    public void rules() {
        // With no rows, cex is false and every slot is empty.
        String none = new CalendarEvents().getNextEvents();
        assertTrue(none, none.startsWith("cex=false  c1i=0 c1t=''"));
        assertTrue(none.endsWith(" c10er=0 c10ep=0"));
        // Night began yesterday at 22:00, which is -120 minutes, so the expected br is -30 and bp
        // is -8, with the division truncated toward zero.
        event(3, "Night", -2, 12.5, "N");
        // A null end is expected to show as the begin, 16:00 both ways.
        event(3, "Call", 16, null, "P");
        // Twelve quarter-hour events from 17:00. After Night and Call only eight slots remain, so
        // E0 to E7 fill c3 to c10, and E7 runs from 18:45 to 19:00.
        for (int i = 0; i < 12; i++) event(4, "E" + i, 17 + i / 4.0, 17.25 + i / 4.0, "");
        String s = new CalendarEvents().getNextEvents();
        assertTrue(s, s.startsWith("cex=true  c1i=3 c1t='Night' c1b='22:00' c1e='12:30' c1iex=true  c1l='N' c1c='ff0000' c1br=-30 c1bp=-8 c1er=187 c1ep=52"
                + " c2i=3 c2t='Call' c2b='16:00' c2e='16:00' c2iex=true  c2l='P' c2c='ff0000' c2br=240 c2bp=66 c2er=240 c2ep=66 c3i=4 c3t='E0'"));
        assertTrue(s.contains(" c10t='E7' c10b='18:45' c10e='19:00'"));
        assertFalse(s.contains("E8") || s.contains("c11"));
    }
}
