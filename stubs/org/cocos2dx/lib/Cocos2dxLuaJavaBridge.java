/*
 * STAND-IN for org.cocos2dx.lib.Cocos2dxLuaJavaBridge of the Cocos2d-x (Lua) engine, which is not
 * rebuilt here: no Lua runs. Each call is logged under the tag "LuaBridge" as "name value" and
 * kept, in order, so a run or a test can read what the skin was sent: calls(), clearCalls().
 */
package org.cocos2dx.lib;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "LuaBridge";
    private static final List<String> CALLS = new ArrayList<>();

    public static int callLuaGlobalFunctionWithString(String name, String value) {
        String call = name + " " + value;
        Log.d(TAG, call);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        return 0;
    }

    /** A copy of the calls so far, each "name value". */
    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clearCalls() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
