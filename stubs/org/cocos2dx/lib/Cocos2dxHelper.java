/*
 * STAND-IN for org.cocos2dx.lib.Cocos2dxHelper of the Cocos2d-x (Lua) engine, which is not
 * rebuilt here. It keeps the activity init was given and whether the engine is resumed; nothing else.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {
    /** What the engine asks of its host. */
    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void runOnGLThread(Runnable runnable);
    }

    private static Activity activity;
    private static boolean resumed;

    /** An Activity context becomes getActivity(); another context (a service) leaves it as it was. */
    public static void init(Context context, Cocos2dxHelperListener helperListener) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /** The last Activity given to init, or null. */
    public static Activity getActivity() {
        return activity;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
