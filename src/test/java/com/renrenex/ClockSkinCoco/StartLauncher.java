package com.renrenex.ClockSkinCoco;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import yql.YqlServer;

/**
 * The start: runs the launcher (MainActivity) under Robolectric with the YQL stand-in on loopback,
 * prints what its screen shows and the Lua calls the clock received, and writes
 * target/start.png. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        YqlServer yql = YqlServer.start(0, Paths.get("stubs/yql/towns.csv"));
        try {
            PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit()
                    .putString("yql_url", yql.url()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The engine's part: the skin's Lua asks the clock for its data and the weather once loaded
            CocosClockFragment.initWatch();
            CocosClockFragment.updateWeather();
            for (int i = 0; i < 50 && Cocos2dxLuaJavaBridge.calls().stream().noneMatch(c -> c.startsWith("__G__SETWEATHER__")); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View root = activity.getWindow().getDecorView();
            ViewPager main = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ViewPager idle = root.findViewById(com.renrenex.ClockSkinCocoWallpaper.R.id.viewpage);
            System.out.println("main page " + main.getCurrentItem() + " (IdleFragment), idle page "
                    + idle.getCurrentItem() + (idle.getCurrentItem() == 1 ? ": the launcher is on its clock page" : ""));
            printTexts(root);
            for (String call : Cocos2dxLuaJavaBridge.calls()) {
                System.out.println("Lua: " + call);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            yql.stop();
        }
    }

    // Prints the texts on screen: those with a visible part inside the window
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
