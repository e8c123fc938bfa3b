/*
 * Shows a paged gallery of clock skins and returns the one the user taps. onCreate runs loadSkins,
 * which builds the skins list, then splits it into drawableIds and skinPaths for
 * ClockGalleryAdapter. That list holds a built-in preview (only when external storage read
 * permission is denied) or the entries found under the ClockSkin folder. setupGallery picks the
 * start page by matching the stored watch_path preference against each entry's fileName. A tap
 * stores the choice in preferences, returns it as the activity result and saves a Base64
 * serialized copy of the entry. loadSkins must run before setupGallery, because the gallery and
 * the click handler read the lists it fills.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.renrenex.ClockSkinCoco.ClickableViewPager;
import com.renrenex.ClockSkinCoco.WatchApp;
import com.renrenex.ClockSkinCocoWallpaper.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ClockSelectActivity extends Activity {
    /**
     * Resource ids of built-in previews, filled by loadSkins; the adapter places these pages
     * before all skinPaths pages.
     */
    private List<Integer> drawableIds = null;
    private List<String> skinPaths;
    /**
     * Every entry in page order; each entry's index here is copied into SkinEntry.position and
     * used directly by the click handler.
     */
    private List<SkinEntry> skins;
    /**
     * Set when default.watch exists in the skin folder, so setupGallery can open on that file when
     * no selection was saved.
     */
    private boolean defaultWatchFound = false;
    /**
     * Replaced in setupGallery by the "allowDelete" intent extra; the adapter shows delete buttons
     * only when it is 1.
     */
    private int allowDelete = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clock_select);
        // loadSkins fills the lists that setupGallery hands to the adapter, so this order must
        // hold.
        loadSkins();
        setupGallery();
    }

    /** Build list with default model only */
    private List<SkinEntry> buildDefaultSkins() {
        // The single entry has order 0 and no path or fileName, so it adds only to drawableIds and
        // is never matched by a saved watch_path.
        List<SkinEntry> skins = new ArrayList<>();

        SkinEntry defaultSkin = new SkinEntry();
        defaultSkin.drawableRes = R.drawable.clock_science_fiction_2_model;
        defaultSkin.order = 0;
        skins.add(defaultSkin);
        return skins;
    }

    /** peek into the external skin folder */
    private List<SkinEntry> scanSkinFolder() {
        List<SkinEntry> skins = new ArrayList<>();

        // discover skins
        final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/");
        if (file.isDirectory()) {
            final File list[] = file.listFiles();
            if (list != null) {
                // Sorting by name gives a stable page order, since listFiles returns no fixed
                // order.
                if (list.length > 1) { // Sorting files by name
                    Arrays.sort(list, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });

                }
                for (int i = 0; i < list.length; i++) {
                    // Directories are expected to hold a clock_skin_model.png preview, and this
                    // image path stands for the whole folder skin.
                    String imageFullPath = list[i].getAbsolutePath() + "/clock_skin_model.png";
                        // Archive files (.zip, .watch, .face) keep their own path; any other plain
                        // file is skipped, so order can have gaps, e.g. a text file at index 1
                        // leaves orders 0 and 2.
                        if(list[i].isFile() && (list[i].getName().endsWith(".zip") ||
                            list[i].getName().endsWith(".watch") || list[i].getName().endsWith(".face")))
                        {
                            imageFullPath = list[i].getAbsolutePath();
                        }
                        else if (list[i].isFile()){
                            continue;
                        }

                    SkinEntry skinEntry = new SkinEntry();
                    skinEntry.path = imageFullPath;
                    skinEntry.fileName = list[i].getName();
                    // order is the index in the sorted listing, not in skins; it is only logged on
                    // click.
                    skinEntry.order = i;
                    skins.add(skinEntry);
                }
            }
        }
        return skins;
    }

    /** Look for skins and default skin */
    private void loadSkins() {
        drawableIds = new ArrayList<>();
        skinPaths = new ArrayList<>();
        skins = new ArrayList<>();

        defaultWatchFound = false;
        // This one result decides both whether the built-in preview is added and whether the
        // folder is scanned; with permission granted, the built-in drawable is left out.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_DENIED) {
            // add buildDefaultSkins without default.watch
            skins.addAll(buildDefaultSkins());
        }
        else {
            // check for default.watch file
            final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/default.watch");
            if (file.exists()) {
                defaultWatchFound = true;
            }
        }

        if (permission == PackageManager.PERMISSION_DENIED) {
            // The request is made only when no rationale is to be shown; the list built now stays
            // default-only, because the folder is scanned only when loadSkins runs with permission
            // already granted, as it does again from onRequestPermissionsResult after a grant.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (!showRationale) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            }
        }
        else {
            skins.addAll(scanSkinFolder());
        }

        // position records the page index. An entry with neither a drawable nor a path adds
        // nothing to the adapter lists.
        for (int i=0; i<skins.size(); i++) {
            SkinEntry skinEntry = skins.get(i);
            skinEntry.position = i;
            if (skinEntry.drawableRes > 0) {
                drawableIds.add(skinEntry.drawableRes);
            }
            if (skinEntry.path != null) {
                skinPaths.add(skinEntry.path);
            }
        }
    }

    private void setupGallery() {
        ClickableViewPager pager = (ClickableViewPager) this.findViewById(R.id.clock_gallery);
        pager.setOnItemClickListener(new ItemClickListener());

        // Defaults to 1, so delete buttons show unless the caller passes another value.
        allowDelete = getIntent().getIntExtra("allowDelete", 1);

        //Create the adapter that will, in turn, create the widgets for each page.
        ClockGalleryAdapter adapter = new ClockGalleryAdapter(this,
                pager, allowDelete, drawableIds, skinPaths);
        pager.setAdapter(adapter);
        int selectedItem = 0;

        // Use position as saved in shared preferences
        String watch_path = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance())
                            .getString("watch_path", null);
        // With no saved choice (a stored "null" is none), "default.watch" becomes the key, so the
        // pager opens on that file if present, otherwise on page 0.
        if (watch_path == null || watch_path.equals("") || watch_path.equals("null")) {
            if (defaultWatchFound) {
                watch_path = "default.watch";   // special case, instruct to return to default watch
            }
        }
        if (watch_path != null) {
            // Matching is by fileName, so the built-in entry (null fileName) is never chosen this
            // way; with no match, selectedItem stays 0.
            for (SkinEntry skin : skins) {
                if (skin.fileName != null && skin.fileName.equals(watch_path)) {
                    selectedItem = skin.position;
                    break;
                }
            }
        }
        pager.setCurrentItem(selectedItem);

    }

    class ItemClickListener implements ClickableViewPager.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // position indexes skins directly, relying on pager pages being in the same order as
            // skins; skins deleted in the gallery have left skinPaths, so they leave skins too.
            for (int i = skins.size() - 1; i >= 0; i--) {
                if (skins.get(i).path != null && !skinPaths.contains(skins.get(i).path)) skins.remove(i);
            }
            SkinEntry skinEntry = skins.get(position);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The whole SkinEntry, its fileName and the page position go back to the caller in the
            // result bundle.
            bundle.putSerializable("changeData", skinEntry);
            Log.d("OnItem click", String.valueOf(position) + " " + skinEntry.order + " " + skinEntry.position + " " + skinEntry.fileName);
            bundle.putSerializable("path", skinEntry.fileName);
            bundle.putSerializable("position", position);
            intent.putExtras(bundle);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
            SharedPreferences.Editor editor = settings.edit();
            // Both keys are stored; setupGallery reads watch_path the next time the gallery opens.
            // String.valueOf turns a null fileName into the text "null".
            editor.putString("watch_index",String.valueOf(position));
            editor.putString("watch_path",String.valueOf(skinEntry.fileName));
            editor.apply();

            setResult(Activity.RESULT_OK, intent);
            finish();
            // finish() only schedules the activity's end, so this save still runs.
            SkinEntry.saveSelection(skinEntry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child result with code 1011 is passed up, and this activity closes as well.
        if (1011 == resultCode) {
            setResult(1011);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Once storage reading is granted, the skins are loaded and the gallery set up anew, as in
        // onCreate, so the folder's skins show at once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadSkins();
            setupGallery();
        }
    }

    /**
     * Serializable so it can travel in the result bundle and be stored as Base64 text in
     * preferences.
     */
    static public class SkinEntry implements Serializable {
        public int position;   // index in the skin list
        int order;
        String path;
        String fileName;
        int drawableRes;

        static void saveSelection(SkinEntry skinEntry) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());

            // Sentinel: if serialization throws, the value stays this literal and nothing is
            // written.
            String beanSerialized = "LoggingEvents.EXTRA_CALLING_APP_NAME";
            try {
                beanSerialized = serializeToBase64(skinEntry);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (beanSerialized != null && !beanSerialized.equals("LoggingEvents.EXTRA_CALLING_APP_NAME")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("sp_clock_skin", beanSerialized);
                editor.apply();
            }
        }

        // Serialize function
        private static <T> String serializeToBase64(T object) throws IOException {
            // A null object yields null, which saveSelection also skips.
            if (object == null) {
                return null;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);

            String serializedObject = new String(Base64.encode(byteArrayOutputStream.toByteArray(), 360));
            objectOutputStream.close();

            return serializedObject;
        }
    }
}
