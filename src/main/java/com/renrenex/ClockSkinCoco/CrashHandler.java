/*
 * Records uncaught exceptions in a private app file, and appends any trace left there to a text
 * log on external storage the next time a handler is constructed. The constructor captures the
 * handler that was the default at that moment and immediately moves a leftover trace.
 * uncaughtException builds a plain-text report of the exception and its direct cause, overwrites
 * the private trace file with it, and then passes the exception on to the captured handler. The
 * activity supplies both the private file and the context used to open it.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private Activity activity = null;

    CrashHandler(Activity activity) {
        // Captured once here; after the report is written, this handler receives every exception
        // passed to uncaughtException.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = activity;
        String traceFile = "WatchClockSkin_crash.trace";
        Log.d("Moving crash", "writing " + traceFile);
        // The trailing slash matters because moveTraceToDir joins the directory and the file name
        // by plain concatenation.
        moveTraceToDir(Environment.getExternalStorageDirectory().getPath() + "/");
    }

    // Appends a trace left by a previous crash to a log file in the given directory
    private void moveTraceToDir(String path) {
        try {
            File trace = this.activity.getFileStreamPath("WatchClockSkin_crash.trace");
            if (trace.exists()) {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String logfile = "WatchClockSkin_crash" + ".txt";
                // Append mode lets each moved trace accumulate in the same .txt file. If the copy
                // throws, the delete below is skipped, so the trace stays in place and is moved on
                // the next construction.
                try (OutputStream output = new FileOutputStream(path + logfile, true);
                     FileInputStream input = this.activity.openFileInput("WatchClockSkin_crash.trace")) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                trace.delete();
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] stel = e.getStackTrace();
        // Pattern fields are year_month_day_hour_minute_second on a 24-hour clock in the default
        // locale, so the value can also serve in a file name.
        String sDateTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        String stackTrace = "-------------------------------\n";
        stackTrace += "Date : " + sDateTime + "\n\n";
        stackTrace += e.toString();
        stackTrace += "\n\n";
        stackTrace += "--------- Stack trace ---------\n\n";
        for (StackTraceElement aStel : stel) {
            stackTrace += "    " + aStel.toString() + "\n";
        }
        stackTrace += "\n";
        stackTrace += "--------- Cause ---------\n\n";
        // Only the direct cause is written; causes nested deeper are dropped. The Cause header is
        // written even when there is no cause.
        Throwable cause = e.getCause();
        if (cause != null) {
            stackTrace += cause.toString() + "\n\n";
            stel = cause.getStackTrace();
            for (StackTraceElement aStel : stel) {
                stackTrace += "    " + aStel.toString() + "\n";
            }
        }
        stackTrace += "-------------------------------\n\n";
        try {
            String traceFile = "WatchClockSkin_crash.trace";
            Log.d("Crash", "writing " + traceFile);
            // MODE_PRIVATE overwrites rather than appends, so only the latest report survives
            // until the next construction moves it out.
            FileOutputStream trace = this.activity.openFileOutput(traceFile, Context.MODE_PRIVATE);
            trace.write(stackTrace.getBytes());
            trace.close();
            Log.d("Crash", "success");
        } catch (IOException ignored) {
        }

        // Reached even when writing the report failed, because IOException is swallowed above.
        defaultHandler.uncaughtException(t, e);
    }
}
