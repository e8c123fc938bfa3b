/*
 * Runs a live wallpaper that draws a clock skin through a Cocos2d-x Lua runtime. The skin name
 * comes from the "watch_path" preference, which is read again each time the wallpaper becomes
 * visible. A real engine renders on its GL thread: the skin is passed in through `__G__SETSKIN__`,
 * and time and battery info through `__G__SETINFOS__` when the INIT.WATCH broadcast arrives. A
 * preview engine never creates a GL view and only paints a static preview bitmap taken from the
 * skin file. The outer `watchPath` and the static `CocosClockFragment.skinPath` hold the last
 * chosen skin so other code can read it.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.renrenex.ClockSkinCocoWallpaper.R;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class ClockskinWallpaperService extends WallpaperService{
	/**
	 * Holds the skin name most recently applied by an engine; "not set" stays only until
	 * onCreateEngine or a visible engine overwrites it.
	 */
	private String watchPath = "not set";

	@Override
	public Engine onCreateEngine() {
		Log.d("WatchWallpaperService", "onCreateEngine");
		try {
			System.loadLibrary("cocos2dlua");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
			String savedPath = preferences.getString("watch_path", null);
			if (savedPath != null){
				watchPath = savedPath;
			}
			// A stored literal "null" string is treated the same as no skin.
			if (watchPath.equals("null")) {
				watchPath = "";
			}
			CocosClockFragment.skinPath = watchPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final ClockEngine engine = new ClockEngine();
		engine.receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null)
				if (intent.getAction().equals("com.renrenex.ClockSkinCoco.INIT.WATCH")){
					pushInfo(engine);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renrenex.ClockSkinCoco.INIT.WATCH");
		try {
			registerReceiver(engine.receiver, filter, WatchApp.BROADCAST_PERMISSION, null);
		}catch (Exception e){
			Log.d("StaticReceiver", e.getMessage());
		}
		return engine;
	}

	/**
	 * Sends a backtick-separated string to Lua, for example "0`24H`Monday`January`85`true" for
	 * level 85 of scale 100 while charging.
	 */
	void pushInfo(final ClockEngine engine){
		final String timeFormat = (DateFormat.is24HourFormat(getApplicationContext()) ? "24H" : "12H");

		// Passing a null receiver returns the current sticky battery intent without registering
		// anything.
		Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		assert batteryIntent != null;
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer percent: level 170 with scale 200 gives 17000 / 200 = 85.
		final int percent = level * 100 / scale;
		final int plugged = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		try {
			final boolean pluggedCopy = plugged !=0;
			// Lua may only be called on the GL thread, so the call is queued; a preview engine has
			// no GL view and drops it.
			engine.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETINFOS__",
							String.valueOf(0)
									+ "`" + timeFormat
									+ "`" + new SimpleDateFormat("EEEE", Locale.getDefault()).format(System.currentTimeMillis())
									+ "`" + new SimpleDateFormat("MMMM", Locale.getDefault()).format(System.currentTimeMillis())
									+ "`" + String.valueOf(percent)
									+ "`" + String.valueOf(pluggedCopy)
					);
				}
			});
		}catch (Exception e){

		}
	}

	protected class ClockEngine extends Engine implements Cocos2dxHelper.Cocos2dxHelperListener {
		private GlView glView;
		private String skinPath;
		// Registered by onCreateEngine for this engine alone, and unregistered when it is destroyed
		private BroadcastReceiver receiver;
		void setRenderer(GLSurfaceView.Renderer renderer) {
			// The cast requires createRenderer to return a Cocos2dxRenderer subclass.
			Cocos2dxRenderer r = (Cocos2dxRenderer) renderer;
			this.renderer = r;
			glView.setCocos2dxRenderer(r);
		}

		GLSurfaceView.Renderer createRenderer(){
			return new ClockRenderer();
		}

		/**
		 * Defers Cocos initialisation from surface creation to the first size change, so the
		 * screen size is set before super.onSurfaceCreated runs; it then runs again on every later
		 * size change.
		 */
		protected class ClockRenderer extends Cocos2dxRenderer{
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				this.setScreenWidthAndHeight(width, height);
				super.onSurfaceCreated(null, null);
			}
		}

		@Override
		public void showDialog(String title, final String msg) {

		}

		@Override
		public void runOnGLThread(Runnable r) {
			if(glView != null)glView.queueEvent(r);
		}

		private long lastTapTime = 0;

		// A double tap, or a press held between one and two seconds, opens the skin chooser
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (glView != null) {
				glView.onTouchEvent(event);
				Log.d("Touched", event.toString());
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// Two ACTION_DOWN events less than 500 ms apart count as a double tap.
					if (currentTime - lastTapTime < 500) {
						openClockSelect();
					}
					lastTapTime = currentTime;
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// Measured from the last ACTION_DOWN, so an ACTION_UP 1500 ms after the press
					// opens the chooser, but one at 800 ms or 2500 ms does not.
					long tapDelta = currentTime-lastTapTime;
					if (tapDelta < 2000 && tapDelta > 1000){
						openClockSelect();
					}
				}
			}
			super.onTouchEvent(event);
		}

		private void openClockSelect(){
			Intent dialogIntent = new Intent(context, ClockSelectActivity.class);
			// The new-task flag is required because the activity is started from the application
			// context, not from an activity.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("allowDelete", 0);
			sendBroadcast(new Intent("statusbar close"));
			context.startActivity(dialogIntent);
		}

		/**
		 * `visible` mirrors the system's visibility; `resumed` records whether Cocos and the GL
		 * view were actually resumed, so resume and pause each run only once per change.
		 */
		private boolean visible = true;
		private boolean resumed = false;

		@Override
		public void onVisibilityChanged(boolean visible){
			super.onVisibilityChanged(visible);

			Log.d("WatchWallpaperEngine", "onVisibilityChanged " + visible + " " + isPreview());

			this.visible = visible;
			if (visible){
				// An empty preference, or a stored literal "null", falls back to default.watch when
				// that file exists in the external ClockSkin folder, and stays empty otherwise.
				skinPath = "";
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
				String savedPath = preferences.getString("watch_path", null);
				if (savedPath != null && !savedPath.equals("null")){
					skinPath = savedPath;
				}
				if (skinPath.equals("")) {
					File defaultSkin = new File (Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/default.watch");
					if (defaultSkin.exists()) skinPath = "default.watch";
					else skinPath = "";
				}
				Log.d("WatchWallpaperEngine", "newPath "+skinPath+" "+watchPath);
			}

			if( isPreview() ){
				SurfaceHolder holder = getSurfaceHolder();
				// With an empty skinPath this is the ClockSkin folder itself, so none of the
				// isFile branches match and the bundled drawable decoded below is kept.
				String path = Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/" + skinPath;
				try {
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						File file = new File (path);
						Bitmap b = null;
						if (skinPath.equals("")){
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;

							// The options set just above are not passed to this decode.
							b = BitmapFactory.decodeResource(getResources(), R.drawable.clock_science_fiction_2_model);
						}
						// Each archive type has a fixed preview entry: .zip uses
						// clock_skin_model.png, .watch uses preview.jpg and .face uses
						// preview.png. A missing entry makes getInputStream throw a
						// NullPointerException, which is caught and leaves b null.
						if (file.isFile() && file.getName().endsWith(".zip")) {
							try {
								Log.d("get ZIP file",path);
								ZipFile z = new ZipFile(path);
								ZipEntry zipEntry = z.getEntry("clock_skin_model.png");

								b = BitmapFactory.decodeStream(z.getInputStream(zipEntry));
								z.close();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}else
						if (file.isFile() && file.getName().endsWith(".watch")) {
							try {
								Log.d("get WATCH file",path);
								ZipFile z = new ZipFile(path);
								ZipEntry zipEntry = z.getEntry("preview.jpg");

								b = BitmapFactory.decodeStream(z.getInputStream(zipEntry));
								z.close();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}else
						if (file.isFile() && file.getName().endsWith(".face")) {
							try {
								Log.d("get FACE file",path);
								ZipFile z = new ZipFile(path);
								ZipEntry zipEntry = z.getEntry("preview.png");

								b = BitmapFactory.decodeStream(z.getInputStream(zipEntry));
								z.close();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}else
						if ( b == null ){
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							b = BitmapFactory.decodeFile(path+"/clock_skin_model.png", options);
						}
						if ( b != null) {
							// Scales to the square size computed in onSurfaceChanged, drawn at the
							// top-left corner.
							Bitmap bitmap = Bitmap.createScaledBitmap(b, surfaceWidth, surfaceHeight, true);
							canvas.drawBitmap(bitmap, 0f, 0f, new Paint());
						}
					}
					// Any error from locking, decoding or drawing is swallowed, so a broken skin
					// leaves the preview blank instead of crashing the wallpaper.
					holder.unlockCanvasAndPost(canvas);
				}catch (Throwable t) {

				}
			}

			// Only a non-preview engine reaches this block, because only onCreate for such an
			// engine creates the GL view and renderer.
			if (renderer != null && glView != null) {
				Cocos2dxHelper.init(ClockskinWallpaperService.this, this);
				if (this.visible && !this.resumed) {
					Cocos2dxHelper.onResume();
					glView.onResume();
					this.resumed = true;
				} else if (!this.visible && this.resumed) {
					Cocos2dxHelper.onPause();
					glView.onPause();
					this.resumed = false;
				}

				if (visible) {
					// Publishes the applied skin to the outer service field and the static
					// fragment field before the Lua call is queued.
					watchPath = skinPath;
					final String skin = skinPath;
					CocosClockFragment.skinPath = skinPath;
					try {
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSKIN__", skin);
								// The skin is set first, then display is switched on, in the same
								// GL-thread task.
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", "1");
							}
						});
					} catch (Exception e) {

					}
				}
			}
		}

		private int surfaceHeight;
		private int surfaceWidth;

		// The preview is drawn square, using the smaller side
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Example: 320 by 360 becomes 320 by 320, and 400 by 300 becomes 300 by 300.
			surfaceWidth = width;
			surfaceHeight = height;
			if (surfaceWidth < surfaceHeight) {
				surfaceHeight = width;
			} else {
				surfaceWidth = height;
			}
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Only the flag changes here; pausing happens through onVisibilityChanged.
			this.visible = false;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			unregisterReceiver(receiver);
			// Preview engines never create glView, so only a real engine detaches it.
			if (!isPreview() && glView != null) {
				glView.detachFromWindow();
			}
		}


		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			// Initialised for both engine kinds; onVisibilityChanged calls init again before
			// resuming or pausing.
			Cocos2dxHelper.init(ClockskinWallpaperService.this, this);
			if (!isPreview()) {
				glView = new GlView(ClockskinWallpaperService.this);
				setRenderer(createRenderer());
			}
		}

		protected class GlView extends Cocos2dxGLSurfaceView {
			GlView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// Hands the wallpaper engine's surface to GLSurfaceView, so rendering goes to the
				// wallpaper instead of a window the view is never attached to.
				return ClockEngine.this.getSurfaceHolder();
			}

			public void detachFromWindow() {
				// Exposes the protected detach callback so the engine can stop the GL view, which
				// is never actually attached to a window.
				super.onDetachedFromWindow();
			}
		}

		private Cocos2dxRenderer renderer;
		/**
		 * The application context, used by openClockSelect to start the chooser activity.
		 */
		private final Context context = ClockskinWallpaperService.this.getApplicationContext();
	}
}
