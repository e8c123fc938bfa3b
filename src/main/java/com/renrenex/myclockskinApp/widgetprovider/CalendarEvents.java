/*
 * Builds one space-separated string of numbered key/value fields for up to ten calendar events
 * still running or upcoming today. getNextEvents queries the calendar content provider sorted by
 * start and end, and keeps rows that start or end after now and end before the coming midnight.
 * Each kept row fills a slot with title, HH:mm times, location, and angle and percent positions
 * within the day. Unused slots up to c10 get empty defaults, and a leading cex flag tells whether
 * any event was kept.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.renrenex.ClockSkinCoco.WatchApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarEvents {

    public CalendarEvents() {
    }

    /** Query calendar provider and produce the event string.
     */
    public String getNextEvents() {
        String calendarEvents;

        Log.d("calendar", "getNextEvents");
        Uri uri = Uri.parse("content://com.android.calendar/events");
        String[] columns = new String[] {"calendar_id", "title", "dtstart", "dtend", "eventLocation"};

        ContentResolver contentResolver = WatchApp.getInstance().getContentResolver();
        // Sorted by start then end, so the first ten kept rows are the earliest ones.
        Cursor cursor = contentResolver.query(uri, columns, null, null, "dtstart ASC, dtend ASC");

        long now = Calendar.getInstance().getTimeInMillis();
        // midnight is the start of today in the default time zone; all day offsets below count
        // from it.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        final long midnightStamp = midnight.getTimeInMillis();

        int traversed = 0;
        StringBuilder calList = new StringBuilder();
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int calendar_id_Col = cursor.getColumnIndex(columns[0]);
                int title_Col = cursor.getColumnIndex(columns[1]);
                int dtstart_Col = cursor.getColumnIndex(columns[2]);
                int dtend_Col = cursor.getColumnIndex(columns[3]);
                int loc_Col = cursor.getColumnIndex(columns[4]);

                do {
                    String titl = cursor.getString(title_Col);
                    String timend = cursor.getString(dtend_Col);
                    // An event without dtend falls back to dtstart and is treated as zero-length.
                    if (timend == null)
                        timend = cursor.getString(dtstart_Col);
                    String tim_b =formatTime(cursor.getString(dtstart_Col));
                    String tim_e = formatTime(timend);
                    String loc = cursor.getString(loc_Col);
                    String cal_id = cursor.getString(calendar_id_Col);

                    // This holds dtstart in milliseconds; laststamp holds the end.
                    long eventStart = Long.parseLong(cursor.getString(dtstart_Col));
                    long laststamp = Long.parseLong(timend);

                    // A row is kept if it starts or ends after now, and if it ends before the next
                    // midnight (start of today plus 86400000 ms).
                    if (eventStart > now || laststamp > now) { //skip old events
                        if (laststamp < midnightStamp + DateUtils.DAY_IN_MILLIS) {

                            traversed++;
                            // Slot prefix, e.g. " c3" for the third kept event, giving keys such
                            // as c3t and c3b.
                            String spotname = " c" + traversed;
                            calList.append(spotname + "i=" + cal_id + spotname + "t='" + titl + "'" + spotname + "b='" + tim_b + "'" + spotname + "e='" + tim_e + "'");
                            calList.append(spotname + "iex=true " + spotname + "l='" + loc + "'" + spotname + "c='ff0000'");

                            // br and er map the offset from midnight onto 0 to 360 degrees, and bp
                            // and ep map it onto 0 to 100 percent; a start at 06:00 is 21600000
                            // ms, giving br=90 and bp=25. An event that began yesterday gives
                            // negative values.
                            calList.append(spotname + "br=" + (eventStart - midnightStamp) * 360L / DateUtils.DAY_IN_MILLIS + spotname + "bp=" + (eventStart - midnightStamp) * 100L / DateUtils.DAY_IN_MILLIS);
                            calList.append(spotname + "er=" + (laststamp - midnightStamp) * 360L / DateUtils.DAY_IN_MILLIS + spotname + "ep=" + (laststamp - midnightStamp) * 100L / DateUtils.DAY_IN_MILLIS);
                            Log.d("calendar", calList.toString());
                        }
                    }

                } while (cursor.moveToNext() && traversed < 10);
            }
            cursor.close();
        }
        // Pads slots traversed+1 through 10 so the output always holds c1 to c10; with 3 events,
        // slots c4 to c10 get empty values and iex=false.
        for (int i=traversed+1; i<11; ++i) {
            String spotname = " c" + i;
            calList.append(spotname + "i=0" + spotname + "t=''" + spotname + "b=''" + spotname + "e=''");
            calList.append(spotname + "iex=false " + spotname + "l=''" + spotname + "c='ff0000'");
            calList.append(spotname + "br=0" + spotname + "bp=0");
            calList.append(spotname + "er=0" + spotname + "ep=0");
        }
        calendarEvents = calList.toString();
        if (traversed > 0) {
            calendarEvents = "cex=true " + calendarEvents;
        }
        else {
            calendarEvents = "cex=false " + calendarEvents;
        }

        return calendarEvents;
    }

    private static String formatTime(String rawTime) {
        // A null time becomes "none"; non-numeric text makes parseLong throw
        // NumberFormatException.
        if (rawTime == null) {
            return "none";
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        long timeInMillis = Long.parseLong(rawTime);
        return timeFormat.format(new Date(timeInMillis));
    }

}
