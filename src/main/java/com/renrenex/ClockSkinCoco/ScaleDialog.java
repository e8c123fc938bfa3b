/*
 * Shows a dialog for changing the current clock skin's scale and display mode and for a few skin
 * actions. Moving the bar previews the new scale at once by calling a Lua global on the GL thread.
 * Save stores the scale and the display mode in default shared preferences and sends the mode to
 * Lua. Cancel, Back or a tap outside sends the scale captured on opening. The other buttons open
 * the skin picker or clear the skin's stored Lua data and reset it. The scale field is shared by
 * the bar listener and the buttons, so its last value is what Save writes.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrenex.ClockSkinCocoWallpaper.R;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class ScaleDialog {
    private final Context context;
    /**
     * Scale offset, where each step is shown as 2 percent.
     */
    private int scale;

    ScaleDialog(Context context) {
        this.context = context;
    }

    /**
     * sc is the starting offset, index is passed to the picker minus one, and disp is 1 for the
     * bright display mode.
     */
    @SuppressLint("DefaultLocale")
    void showScaleDialog(int sc, final String skinName, final int index, int disp) {
        final Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.scale_dialog);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        scale = sc;
        // Snapshot restored when the dialog is cancelled.
        final int originalScale = scale;

        final TextView scaleText = (TextView) d.findViewById(R.id.scaleText);
        // The label shows twice the offset; for example, an offset of 5 reads as 10 %.
        scaleText.setText(String.format("%s %d %%", context.getString(R.string.scaling_value), scale * 2));
        final ToggleButton displayToggle = (ToggleButton) d.findViewById(R.id.display);
        // Only disp 1 starts the toggle checked.
        displayToggle.setChecked(disp == 1);

        final SeekBar scaleBar = (SeekBar) d.findViewById(R.id.scaleBar);
        // The bar's progress is the scale offset shifted by 12
        scaleBar.setProgress(scale + 12);

        final Button save = (Button) d.findViewById(R.id.save);
        final Button cancel = (Button) d.findViewById(R.id.cancel);
        final Button changeSkin = (Button) d.findViewById(R.id.changeSkin);
        final Button resetCache = (Button) d.findViewById(R.id.resetCache);
        // Set the SeekBar thumb once, right before the bar is first drawn.
        ViewTreeObserver vto = scaleBar.getViewTreeObserver();
        // The listener removes itself on the first pre-draw, so the thumb is swapped only once;
        // returning true lets that frame draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Drawable bm = context.getResources().getDrawable(R.drawable.thumb);// @drawable/thumb
                scaleBar.setThumb(bm);
                ViewTreeObserver obs = scaleBar.getViewTreeObserver();
                obs.removeOnPreDrawListener(this);
                return true;
            }
        });

        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromuser) {
                // Reads the bar and subtracts 12: progress 22 gives offset 10, a label of 20 % and
                // a Lua scale of 1.2, while progress 0 gives offset -12 and 0.76.
                scale = scaleBar.getProgress() - 12;
                scaleText.setText(String.format("%s %d %%", context.getString(R.string.scaling_value), scale * 2));
                  ((MainActivity)context).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scale is sent as text, 1 plus the offset divided by 50, and the call
                        // is queued to the GL thread instead of running on the UI thread.
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSCALE__", String.valueOf(1.0F + scale/50.f));
                    }
                });
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        changeSkin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
                // The dialog is closed first, so it goes away even when there is no cocos fragment
                // to start the picker from.
                if ((context == null) || (((MainActivity) context).getCocosFragment() == null)) {
                    return;
                }
                // Starting from the fragment with request code 100 delivers the result to that
                // fragment rather than to the activity.
                final Intent intent = new Intent(context, ClockSelectActivity.class);
                // The picker receives index minus one.
                intent.putExtra("index", index - 1);

                ((MainActivity) context).getCocosFragment().startActivityForResult(intent, 100);
            }
        });

        resetCache.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("saveMemory", "Lua_memory_" + skinName);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                SharedPreferences.Editor editor = settings.edit();
                // An empty string replaces the skin's saved Lua data, and apply writes it
                // asynchronously.
                editor.putString("Lua_memory_" + skinName, "");
                editor.apply();
                d.dismiss();
                // Run on GL thread
               ((MainActivity)context).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__RESETSKIN__", skinName);
                    }
                });
                // Called on the UI thread right after the reset has been queued to the GL thread.
                CocosClockFragment.initWatch();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
                // Restoring the field matters because the runnable reads scale when it runs, not
                // when it is created.
                scale = originalScale;
                ((MainActivity)context).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSCALE__", String.valueOf(1.0F + scale/50.f));
                    }
                });
            }
        });

        // Back or a tap outside undoes the previewed scale, as Cancel does
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reusing Cancel's handler means that Back or a tap outside also rolls the preview
                // back.
                cancel.performClick();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
                // The mode comes from the toggle's shown text: the bright label gives 1 and any
                // other text gives 2.
                final int displayMode = displayToggle.getText().equals(context.getResources().getString(R.string.display_bright)) ? 1 : 2;
                // The fragment update is skipped when there is no fragment, but the Lua call and
                // the saved values still go through.
                if (((MainActivity)context).getCocosFragment() != null)
                ((MainActivity)context).getCocosFragment().setDisplayMode(displayMode);
                ((MainActivity) context).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", String.valueOf(displayMode));
                    }
                });

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                SharedPreferences.Editor editor = settings.edit();
                // No scale call is made here because the bar already sent the scale; both values
                // are stored as strings.
                editor.putString("sp_clock_skin_size_offset", String.valueOf(scale));
                editor.putString("sp_clock_skin_display", String.valueOf(displayMode));
                editor.apply ();
            }
        });
        d.show();
    }
}
