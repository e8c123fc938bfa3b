/*
 * Keeps the skin's settings in static fields shared by every instance: a temperature-unit flag,
 * four weather locations, a wrist turn-on timeout and a Google widget flag. Each constructor
 * reloads them from the default shared preferences. open shows a dialog in which a slider picks
 * one of four location slots to edit, alongside toggles and a timeout slider. Edits are copied
 * into the shared array when the slot slider is touched. Save writes every field back and
 * refreshes the weather, while Cancel reloads from preferences and discards in-memory edits. Each
 * dialog registers a broadcast receiver that turns location search results into dropdown
 * suggestions.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrenex.ClockSkinCocoWallpaper.R;
import com.renrenex.myclockskinApp.widgetprovider.LocationLookup;

class SkinPrefsLauncher {
    /**
     * Slot 0 holds the main location as a plain name. Slots 1 to 3 hold "name`offset". Being
     * static, the array is overwritten by loadPrefs in any instance.
     */
    private static final String[] locations = new String[4];
    /**
     * Read through isMetric and defaults to true when no value is stored. The dialog changes it
     * only on Save.
     */
    private static boolean tempEnabled = false;
    /**
     * Whole seconds. The timeout slider stores this minus 3, so progress 0 means 3 seconds.
     */
    private static int timeoutSeconds;
    private static boolean googleWidgetEnabled;
    private final Context context;
    private BroadcastReceiver locationReceiver;

    SkinPrefsLauncher(Context context) {
        this.context = context;
        loadPrefs();
    }

    /**
     * Returns the shared array itself, so the caller sees later edits, and writes made through it
     * change the settings.
     */
    public String[] loadLocationInfo() {
        return locations;
    }

    public boolean isMetric() {
        return tempEnabled;
    }

    private void loadPrefs() {
        SharedPreferences cocosClockPrefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String temp = cocosClockPrefs.getString("Skin_Weather_Temp", null);
        // Every value is stored as a string. Boolean.valueOf gives true only for "true" in any
        // letter case; any other text reads as false.
        if (temp == null)
            tempEnabled = true;
        else
            tempEnabled = Boolean.valueOf(temp);

        // Secondary locations are stored as "name`time offset"
        String location = cocosClockPrefs.getString("Skin_Weather_Location_1", null);
        if (location == null)
            locations[0] = "Paris,FR";
        else
            locations[0] = location;
        location = cocosClockPrefs.getString("Skin_Weather_Location_2", null);
        if (location == null)
            locations[1] = "London`-1";
        else
            locations[1] = location;
        location = cocosClockPrefs.getString("Skin_Weather_Location_3", null);
        if (location == null)
            locations[2] = "New York`-6";
        else
            locations[2] = location;
        location = cocosClockPrefs.getString("Skin_Weather_Location_4", null);
        if (location == null)
            locations[3] = "Moscow`6";
        else
            locations[3] = location;

        // Defaults to 3 seconds when absent. A stored value that is not a whole number makes
        // Integer.valueOf throw NumberFormatException out of the constructor.
        String turnOnTimeout = cocosClockPrefs.getString("turnOnTimeout", null);
        timeoutSeconds = 3;
        if (turnOnTimeout != null) {
            timeoutSeconds = Integer.valueOf(turnOnTimeout);
        }

        String googleWidget = cocosClockPrefs.getString("googleWidget", null);
        googleWidgetEnabled = true;
        if (googleWidget != null)
            googleWidgetEnabled = Boolean.valueOf(googleWidget);
    }

    private void savePrefs() {
        SharedPreferences cocosClockPrefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        SharedPreferences.Editor editor = cocosClockPrefs.edit();
        // Values are written as strings to match the getString reads in loadPrefs.
        editor.putString("Skin_Weather_Temp", String.valueOf(tempEnabled));
        editor.putString("Skin_Weather_Location_1", String.valueOf(locations[0]));
        editor.putString("Skin_Weather_Location_2", String.valueOf(locations[1]));
        editor.putString("Skin_Weather_Location_3", String.valueOf(locations[2]));
        editor.putString("Skin_Weather_Location_4", String.valueOf(locations[3]));
        editor.putString("turnOnTimeout", String.valueOf(timeoutSeconds));
        editor.putString("googleWidget", String.valueOf(googleWidgetEnabled));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadPrefs that follows already sees these values.
        editor.apply();
    }

    @SuppressLint("DefaultLocale")
    void open() {
        final Dialog dialog = new Dialog(this.context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.skinprefs_dialog);
        // Replaces the window's default background with transparent, so only the layout's own
        // views are drawn.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final TextView title = (TextView) dialog.findViewById(R.id.title);

        final AutoCompleteTextView editTextLocation = (AutoCompleteTextView) dialog.findViewById(R.id.editText);
        final ToggleButton tempON = (ToggleButton) dialog.findViewById(R.id.tempToggleButton);
        final EditText time_offset = (EditText) dialog.findViewById(R.id.time_offset);
        editTextLocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        time_offset.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Search results come back as a LOCATION.FOUND broadcast whose "location" extra is a
        // String[]; it becomes the dropdown's suggestion list. Each open call registers a
        // new receiver; Save and Cancel unregister it, and Back or a tap outside cancels.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("com.renrenex.ClockSkinCoco.LOCATION.FOUND")) {
                        Toast.makeText(context, "Location found", Toast.LENGTH_SHORT).show();
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String[] locations = (String[]) extras.get("location");
                            if (locations != null) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(SkinPrefsLauncher.this.context, android.R.layout.simple_dropdown_item_1line, locations);
                                editTextLocation.setAdapter(adapter);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrenex.ClockSkinCoco.LOCATION.FOUND");
        // The permission argument limits delivery to senders holding
        // WatchApp.BROADCAST_PERMISSION. This registration is paired with the unregister calls in
        // Save and Cancel.
        context.registerReceiver(locationReceiver, filter, WatchApp.BROADCAST_PERMISSION, null);
        Button btnSearch = (Button) dialog.findViewById(R.id.search_button);

        final SeekBar locationNum = (SeekBar) dialog.findViewById(R.id.locationNum);

        locationNum.setProgress(0);
        // Slot 0 never carries an offset, so only the name is shown and the offset field is hidden
        // below.
        String[] currLocation = locations[locationNum.getProgress()].split("`");
        title.setText(R.string.location_main);
        editTextLocation.setText(currLocation[0]);
        tempON.setChecked(tempEnabled);
        time_offset.setVisibility(View.INVISIBLE);

        locationNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // For example, "New York`-6" splits into ["New York", "-6"]: the name goes into
                // the text field and "-6" into the offset field. A slot without a backtick leaves
                // the offset field blank.
                String[] currLocation = locations[progressValue].split("`");
                if (progressValue == 0) {
                    title.setText(R.string.location_main);
                } else {
                    title.setText(String.format("%s %d", context.getString(R.string.location_index), progressValue));
                }
                editTextLocation.setText(currLocation[0]);
                // Resets the toggle to the saved flag, so an unsaved toggle change is lost when
                // the slot slider moves.
                tempON.setChecked(tempEnabled);
                if (progressValue == 0) {
                    time_offset.setVisibility(View.INVISIBLE);
                } else {
                    time_offset.setVisibility(View.VISIBLE);
                    if (currLocation.length > 1) {
                        time_offset.setText(currLocation[1]);
                    } else {
                        time_offset.setText("");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("onStartTrackingTouch", "" + seekBar.getProgress());
                // When tracking starts, the progress still points at the slot being left, so its
                // edited text is saved there before onProgressChanged loads the new slot. Slot 0
                // is saved without an offset part.
                if (seekBar.getProgress() == 0) {
                    locations[seekBar.getProgress()] = editTextLocation.getText().toString();
                } else {
                    locations[seekBar.getProgress()] = editTextLocation.getText() + "`" + time_offset.getText();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("onStopTrackingTouch", "" + seekBar.getProgress());
            }
        });
        final SeekBar turnOnTimeout = (SeekBar) dialog.findViewById(R.id.TurnOnTimeout);
        final TextView turnOnTimeoutText = (TextView) dialog.findViewById(R.id.TimeOutText);
        // Maps seconds to progress; a stored 5 puts the slider at 2.
        turnOnTimeout.setProgress(timeoutSeconds - 3);
        turnOnTimeoutText.setText(String.format("%s %d s", context.getString(R.string.Wrist_turn_on), timeoutSeconds));
        turnOnTimeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressChange, boolean fromUser) {
                // Updates only the label while dragging; timeoutSeconds changes on Save as
                // progress + 3.
                turnOnTimeoutText.setText(String.format("%s %d s", context.getString(R.string.Wrist_turn_on), progressChange + 3));
            }
        });

        final ToggleButton googleON = (ToggleButton) dialog.findViewById(R.id.googleToggleButton);
        googleON.setChecked(googleWidgetEnabled);

        Button btnSave = (Button) dialog.findViewById(R.id.save);
        final Button btnCancel = (Button) dialog.findViewById(R.id.cancel);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup is started with the typed text. Results reach the dropdown only when
                // the receiver above gets a LOCATION.FOUND broadcast, so showDropDown shows
                // whatever the adapter holds at that moment.
                new LocationLookup(editTextLocation.getText().toString());
                editTextLocation.showDropDown();
            }
        });

        editTextLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen suggestion directly into the current slot, without an offset
                // part; Save later rebuilds the slot from the fields. The adapter is cleared
                // afterwards so old results do not pop up again while typing.
                locations[locationNum.getProgress()] = editTextLocation.getAdapter().getItem(i).toString();
                editTextLocation.dismissDropDown();
                editTextLocation.setAdapter(null);
            }
        });
        // Sets the thumb once, on the first pre-draw, and then removes the listener. Returning
        // true lets that frame draw.
        locationNum.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                Drawable thumb = SkinPrefsLauncher.this.context.getResources().getDrawable(R.drawable.thumb);
                locationNum.setThumb(thumb);
                locationNum.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.unregisterReceiver(locationReceiver);
                // Edits kept while sliding between slots are dropped
                loadPrefs();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Back or a tap outside goes through the same dismiss, unregister and reload steps
                // as the Cancel button.
                btnCancel.performClick();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.unregisterReceiver(locationReceiver);
                tempEnabled = tempON.isChecked();
                // The slot on screen has not been copied by a tracking event yet, so it is written
                // here from the fields before saving.
                if (locationNum.getProgress() == 0) {
                    locations[locationNum.getProgress()] = editTextLocation.getText().toString();
                } else {
                    locations[locationNum.getProgress()] = editTextLocation.getText() + "`" + time_offset.getText();
                }
                Log.d("btnSave", "" + tempEnabled);
                timeoutSeconds = turnOnTimeout.getProgress() + 3;
                googleWidgetEnabled = googleON.isChecked();
                savePrefs();
                // Runs after savePrefs so the update reads the new locations and unit flag.
                CocosClockFragment.updateWeather();
            }

        });
        dialog.show();
    }
}
