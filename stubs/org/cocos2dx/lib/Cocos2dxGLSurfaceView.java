/*
 * STAND-IN for org.cocos2dx.lib.Cocos2dxGLSurfaceView of the Cocos2d-x (Lua) engine, which is not
 * rebuilt here. There is no GL thread: the view never calls setRenderer, so GLSurfaceView's
 * thread is never started; queued events run in order on the main thread instead (posted to the
 * main Looper, so under Robolectric's paused looper they run when the looper idles).
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The renderer is never driven, as there is no GL thread. */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
    }

    /** Runs the event on the main thread, after the events queued before it. */
    @Override
    public void queueEvent(Runnable event) {
        mainHandler.post(event);
    }

    // GLSurfaceView would hand these to its GL thread, which does not exist here.
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    /** A view that was never attached (the wallpaper's) has nothing to detach. */
    @Override
    protected void onDetachedFromWindow() {
        if (isAttachedToWindow()) {
            super.onDetachedFromWindow();
        }
    }
}
