/*
 * Shows and edits the launcher's settings: a DPI level, the app list style, the system zoom
 * display mode, quitting, uninstalling and skin preferences. Android runs onCreateView first,
 * which only looks up the views. onActivityCreated then loads the saved DPI values and builds one
 * shared click listener. onResume calls refresh, which paints the current state and attaches that
 * listener. Each click performs its action and then calls updateViews. updateViews also pushes
 * styleMode back to MainActivity and re-reads the zoom mode from the system setting
 * "zoom_display".
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenex.ClockSkinCocoWallpaper.R;

public class SettingsFragment extends Fragment {
	
	private View.OnClickListener clickListener;
	/**
	 * Holds the last zoom value that was read. If the system setting is missing it keeps its
	 * previous value, which starts at 0 and so shows normal mode.
	 */
	private int zoomMode;
	private TextView displayText;
	// Views
	private ImageView style1Image;
	private ImageView style2Image;
	private ImageView displayNormalImage;
	private ImageView displayZoomImage;
	private ImageView dpiImage;
	private TextView statusText;
	private Button uninstallButton;	
	private Button quitButton;	
	private Button skinPrefsButton;
	// Context
	private Context context;
	// Current config
	private int styleMode = 0;
	/**
	 * 0 means DPI override off; otherwise one of the cycle steps 160, 140, 120, 100, 80 or 60.
	 */
	private Integer dpiValue;
	private boolean dpiEnabled = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		context = getActivity();
		// Assumes the host activity is a MainActivity and seeds the style from it.
		styleMode = ((MainActivity) context).getAppStyle();
		
		// Get DPI settings
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(WatchApp.getInstance());
		// Both values are stored as strings. Boolean.valueOf gives false for anything but "true"
		// in any case, and a non-numeric app_dpi_value makes Integer.valueOf throw
		// NumberFormatException. With no saved values, DPI stays off at 0.
		String dpiString = preferences.getString("app_dpi", null);
		if (dpiString != null)
			dpiEnabled = Boolean.valueOf(dpiString);
		String dpiValueString = preferences.getString("app_dpi_value", null);
		if (dpiValueString != null)
			dpiValue = Integer.valueOf(dpiValueString);
		else
			dpiValue = 0;
		
		// One listener serves every view, so its action is chosen by the id of the clicked view.
		clickListener = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					default:
						break;					
					
					case R.id.app_dpi:
						// Each click steps 0→160→140→120→100→80→60→0, with dpiEnabled false only
						// on the return to 0. A stored value outside this set, for example 150,
						// hits default and stays as it is, but it is still saved and the activity
						// still restarts.
						switch (dpiValue) {
							default:
								break;
							case 0:
								dpiValue = 160; dpiEnabled = true;break;
							case 160:
								dpiValue = 140; dpiEnabled = true;break;
							case 140:
								dpiValue = 120; dpiEnabled = true;break;
							case 120:
								dpiValue = 100; dpiEnabled = true;break;
							case 100:
								dpiValue = 80;dpiEnabled = true;break;
							case 80:
								dpiValue = 60; dpiEnabled = true;break;
							case 60:
								dpiValue = 0; dpiEnabled = false;break;
						}
						
						// Notify user that the app will restart
						Toast.makeText(context, "DPI set to " + dpiValue + " app will restart", Toast.LENGTH_LONG).show();
						
						// Update preferences
						SharedPreferences preferences_edit = PreferenceManager
								.getDefaultSharedPreferences(WatchApp.getInstance());
						SharedPreferences.Editor preferenceEditor = preferences_edit.edit();
						// Saved as strings so the parsing in onActivityCreated stays symmetric with what is
						// written.
						preferenceEditor.putString("app_dpi", String.valueOf(dpiEnabled));
						preferenceEditor.putString("app_dpi_value", String.valueOf(dpiValue));
						// apply writes to disk asynchronously; the in-memory preferences already
						// hold the new values when the activity restarts below.
						preferenceEditor.apply();
						
						// Restarts the host activity with its own launch intent after finishing
						// it.
						Intent intent = getActivity().getIntent();
						getActivity().finish();
						startActivity(intent);
						
						break;
					
					// Both style cases only set the field. The updateViews call at the end of
					// onClick applies the choice through setAppStyle.
					case R.id.app_style_1:
						styleMode = 0;
						break;
					case R.id.app_style_2:
						styleMode = 1;
						break;
					case R.id.app_display_normal:
						// A rejected setting name is only logged. updateViews then re-reads the
						// setting, so the images show whatever value is actually stored.
						try {
							Settings.System.putInt(context.getContentResolver(),
							        "zoom_display", 0);
						} catch (IllegalArgumentException e) {
							Log.d("Launcher","Zoom setting not available");
						}
						break;
					case R.id.app_display_zoom:
						try {
							Settings.System.putInt(context.getContentResolver(),
							        "zoom_display", 1);
						} catch (IllegalArgumentException e) {
							Log.d("Launcher","Zoom setting not available");
						}
						break;						
					
					case R.id.quit:
						// getActivity() may be null once the fragment is detached; the dialog needs a live
						// activity.
						if (getActivity() != null){
							// The builder uses the context captured earlier, while the guard above
							// checks for a live activity at click time.
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);				 
							alertDialogBuilder.setTitle(R.string.quit_launcher)
								.setMessage(R.string.are_you_sure)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) { 
								    	// Clears any preferred-activity defaults held by this
								    	// package before closing the activity.
								    	context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
								    	getActivity().finish();
								    }
								 })
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								    // "No" does nothing beyond the default dismissal of the
								    // dialog.
								    public void onClick(DialogInterface dialog, int which) { 	    	
								    }
								 })
							.show();
						}
						break;
					
					case R.id.uninstall_button:
						if (getActivity() != null){
							((MainActivity) getActivity()).exitApp();
						}
						break;
					
					case R.id.open_skin_prefs:
						new SkinPrefsLauncher(context).open();
						break;
				}
				// Refresh
				updateViews();
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets context early; onActivityCreated assigns the same activity again.
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Listeners are not attached here because clickListener does not exist until
		// onActivityCreated; bindListeners does that in onResume.
		View view = inflater.inflate(R.layout.quicksetting_system_config2, container, false);
		
		// Get references to views
		dpiImage = (ImageView) view.findViewById(R.id.app_dpi);
		style1Image = (ImageView) view.findViewById(R.id.app_style_1);
		style2Image = (ImageView) view.findViewById(R.id.app_style_2);
		displayNormalImage = (ImageView) view.findViewById(R.id.app_display_normal);
		displayZoomImage = (ImageView) view.findViewById(R.id.app_display_zoom);
		statusText = (TextView) view.findViewById(R.id.app_status_text);
		uninstallButton = (Button) view.findViewById(R.id.uninstall_button);
		quitButton = (Button) view.findViewById(R.id.quit);
		skinPrefsButton = (Button) view.findViewById(R.id.open_skin_prefs);
		displayText = (TextView) view.findViewById(R.id.app_display_text);
		
		return view;
	}
	
	/**
	 * Called from onResume() so views and listeners are bound each time the fragment resumes;
	 * clickListener must already be created by onActivityCreated.
	 */
	private void refresh() {
		updateViews();
		bindListeners();		
	}
	
	/**
	 * Runs on every resume and after every click, so setAppStyle is called each time even when the
	 * style has not changed.
	 */
	private void updateViews() {
		// Update current settings
		dpiImage.setImageResource(dpiEnabled ? R.drawable.dpi_on: R.drawable.dpi_off);
		if (styleMode == 0){
			style1Image.setImageResource(R.drawable.app_list_style1_selected);
			style2Image.setImageResource(R.drawable.app_list_style2);
			statusText.setText(R.string.app_style_text1);
			// Apply new style
			((MainActivity) context).setAppStyle(0);
		}
		else{
			style1Image.setImageResource(R.drawable.app_list_style1);
			style2Image.setImageResource(R.drawable.app_list_style2_selected);
			statusText.setText(R.string.app_style_text2);
			// Apply new style
			((MainActivity) context).setAppStyle(1);
		}
		try {
			zoomMode = Settings.System.getInt(context.getContentResolver(),
			        "zoom_display");			
		} catch (Settings.SettingNotFoundException e) {
			Log.d("Launcher", "Zoom setting not available");
		}			
		// Any non-zero value counts as zoom mode.
		if (zoomMode == 0){
			displayNormalImage.setImageResource(R.drawable.ic_display_normal_on);
			displayZoomImage.setImageResource(R.drawable.ic_display_zoom_off);
			displayText.setText(R.string.app_display_normal);
		}
		else{
			displayNormalImage.setImageResource(R.drawable.ic_display_normal_off);
			displayZoomImage.setImageResource(R.drawable.ic_display_zoom_on);
			displayText.setText(R.string.app_display_zoom);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refresh();
	}
	
	/**
	 * Must run after onActivityCreated, or every view would get a null listener.
	 */
	private void bindListeners() {
		// Click listeners
		dpiImage.setOnClickListener(clickListener);
		style1Image.setOnClickListener(clickListener);
		style2Image.setOnClickListener(clickListener);
		displayNormalImage.setOnClickListener(clickListener);
		displayZoomImage.setOnClickListener(clickListener);
		uninstallButton.setOnClickListener(clickListener);
		quitButton.setOnClickListener(clickListener);
		skinPrefsButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
