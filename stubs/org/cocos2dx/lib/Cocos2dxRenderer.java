/*
 * STAND-IN for org.cocos2dx.lib.Cocos2dxRenderer of the Cocos2d-x (Lua) engine, which is not
 * rebuilt here. Nothing draws: the callbacks only remember the screen size.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    private int screenWidth;
    private int screenHeight;

    public void setScreenWidthAndHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setScreenWidthAndHeight(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
