/*
 * Supplies the pages of the clock skin gallery to a ClickableViewPager. Pages list the built-in
 * drawables first, then the skin paths, and itemViews keeps one slot per page for its live view.
 * createItemView inflates a page and loads its preview from a resource, from a PNG in a folder, or
 * from an entry in a .zip, .watch or .face archive. The preview is scaled to 80% of the shorter
 * screen side, and a missing file shows a deleted image. When deletion is enabled, a confirmed
 * delete removes the files, drops the skin's path and slot and reinstalls the adapter so every
 * page is rebuilt.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCoco.ClickableViewPager;
import com.renrenex.ClockSkinCocoWallpaper.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ClockGalleryAdapter extends PagerAdapter {
    /**
     * Shorter screen side in pixels, or 360 when no window manager is available; previews are
     * drawn at 80% of it.
     */
    private final int previewSize;
    private final Context context;
    /**
     * Shared with the activity rather than copied; page index minus this list's size gives the
     * index into skinPaths.
     */
    private final List<Integer> drawableIds;
    private final List<String> skinPaths;
    /**
     * One slot per page, null until instantiated; its size is the page count reported by getCount.
     */
    private final ArrayList<View> itemViews;
    private final LayoutInflater inflater;
    private final ClickableViewPager pager;
    private boolean deleteEnabled = false;
    /**
     * Kept so the nested dialog listener can reinstall this adapter on the pager.
     */
    private final ClockGalleryAdapter selfAdapter = this;

    ClockGalleryAdapter(Context context, ClickableViewPager pager, int allowDelete, List<Integer> drawableIds, List<String> skinPaths) {
        this.context = context;
        this.pager = pager;
        this.deleteEnabled = allowDelete == 1;

        //Cache the LayoutInflater to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);

        //Create list of arrays to represent the contents
        this.drawableIds = drawableIds;
        this.skinPaths = skinPaths;

        itemViews = new ArrayList<>();

    	/* get screen size */
        int previewSize = 360;
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
            Display mDisplay = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplay.getMetrics(metrics);
            // A 400x480 portrait screen gives previewSize 400 and previews of 320x320.
            if (metrics.heightPixels > metrics.widthPixels) {
                previewSize = metrics.widthPixels;
            }
            else {
                previewSize = metrics.heightPixels;
            }
		}
        this.previewSize = previewSize;

        // One slot per page; e.g. 1 drawable and 4 paths make 5 empty slots.
        for (int i=0; i< (this.skinPaths != null ? this.skinPaths.size() : 0) + this.drawableIds.size(); ++i) {
            itemViews.add(null);
        }
    }

	@Override
	public int getCount() {
		//Return the size of the our content
		return itemViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's view is its own key object, so the view returned by instantiateItem is
		// compared directly.
		return object == view;
	}

    private CharSequence folderNameOf(String input) {
        // Captures the name of the folder just before the last path segment;
        // "/x/ClockSkin/Rocket/clock_skin_model.png" gives "Rocket", and input with fewer than two
        // slashes gives "".
        Pattern pattern = Pattern.compile(".*/([^/]*)/[^/]*");
        Matcher matcher = pattern.matcher(input);
        String folderName = "";
        if (matcher.find()) {
            folderName = matcher.group(1);
        }
        return folderName;
    }

	@Override
	/**
	 * Remove a page for the given position.  The adapter is responsible
	 *    for removing the view from its container, although it only must ensure
	 *    this is done by the time it returns from finishUpdate(ViewGroup).
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the view from our list.
        try {
            // After a delete shrinks itemViews, the pager can ask to destroy a position past the
            // end; the exception is swallowed so that call is ignored.
            container.removeView(itemViews.get(position));
            itemViews.set(position, null);
        }
        catch (IndexOutOfBoundsException iobex) {
            // NOP
        }
	}

	@Override
	/**
	 * Called when the a change in the shown pages is being made.
	 *
	 * @param position The position of the page requested.
	 * @return Returns the View of the data object.
	 */
	public Object instantiateItem(ViewGroup container, int position) {
        // A new view is inflated on every call; pages are never reused.
        View view = createItemView(position, container);

        // Keep track of this view for later retrieval
        itemViews.set(position, view);

		//Add the newly created View to the ViewGroup.
		container.addView(view);

		//Return the View as the Object for this position.
		return view;
	}

    private View createItemView(int position, ViewGroup container) {
        ItemHolder holder = new ItemHolder();
        View view = inflater.inflate(R.layout.clock_gallery_item, container, false);
        holder.preview = (ImageView) view.findViewById(R.id.clock_gallery_preview);
        holder.folderName = (TextView) view.findViewById(R.id.folder_name);
        Button deleteBtn = (Button) view.findViewById(R.id.delete_clock);
        // The button is hidden when deletion is off, on the built-in pages, or for default.watch.
        // Subtracting the drawable count turns a page index into a path index, e.g. page 3 with
        // one drawable reads skinPaths[2].
        if (!deleteEnabled || position < drawableIds.size() || skinPaths.get(position - drawableIds.size()).endsWith("default.watch")) {
            deleteBtn.setVisibility(View.INVISIBLE);
        }
        else {
            Log.d("delete skin getView", String.valueOf(position) + " " + skinPaths.get(position - drawableIds.size()));
            // A single-element array so the listener can change the captured index.
            final int[] index = {position};
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clamps to the last path if the list has shrunk since this page was built.
                    if (index[0] - drawableIds.size() >= skinPaths.size())
                        index[0] = skinPaths.size() + drawableIds.size() - 1;
                    final String[] paths = {skinPaths.get(index[0] - drawableIds.size())};
                    new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_skin)
                        .setMessage(R.string.are_you_sure)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d("delete skin", paths[0] + " " + String.valueOf(index[0]));
                                // Folder skins are stored as the path of their model image, so the
                                // suffix is cut off to reach the folder itself.
                                if (paths[0].endsWith("/clock_skin_model.png")) {
                                    paths[0] = paths[0].substring(0,paths[0].indexOf("/clock_skin_model.png"));
                                }
                                final File file = new File(paths[0]);
                                if (file.isDirectory()) {
                                    // The contents go first because File.delete removes only empty
                                    // directories.
                                    deleteRecursively(file);
                                }
                                file.delete();
                                // Drops the skin's path and its slot, so the pages list the
                                // skins left.
                                skinPaths.remove(index[0] - drawableIds.size());
                                itemViews.remove(index[0]);
                                notifyDataSetChanged();
                                // Reset the adapter so all pages are rebuilt
                                pager.setAdapter(selfAdapter);
                                pager.setCurrentItem(index[0]);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // NOP
                            }
                        })
                        .show();
                }
            });
        }
        view.setTag(holder);

        if (position < drawableIds.size()) {
            // The id's decimal text has no slashes, so folderNameOf yields an empty label for
            // built-in previews.
            holder.folderName.setText(folderNameOf(drawableIds.get(position).toString()));
            Bitmap bitmap = loadBitmapFromResource(context, drawableIds.get(position));
            if (bitmap != null) {
                holder.preview.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (previewSize * 0.8), (int) (previewSize * 0.8), true));
            }
        } else {
            // use custom skin path
            if (position - drawableIds.size() >= skinPaths.size())
                position = skinPaths.size() + drawableIds.size() - 1;

            // if the skin file is gone, show the deleted image
            final String path = skinPaths.get(position - drawableIds.size());
            final File file = new File(path);

            Bitmap bitmap = null;
            // A path that no longer exists, e.g. after a delete, shows the deleteclock image with
            // the label "deleted".
            if (!file.exists()) {

                holder.folderName.setText("deleted");
                Resources res = context.getResources();
                bitmap = BitmapFactory.decodeResource(res, R.drawable.deleteclock);
                holder.preview.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (previewSize * 0.8), (int) (previewSize * 0.8), true));
            } else {
                // Reading model from a ZIP file.
                if (file.isFile() && file.getName().endsWith(".zip")) {
                    // Appending "/dummy" makes the archive's own name the captured segment, e.g.
                    // ".../ClockSkin/neon.zip/dummy" gives "neon.zip".
                    holder.folderName.setText(folderNameOf(path + "/dummy"));
                    // A missing entry gives a null ZipEntry, and reading it throws; both that and
                    // IOException leave bitmap null, so no preview is set.
                    try (ZipFile zipFile = new ZipFile(path)) {
                        ZipEntry modelImage = zipFile.getEntry("clock_skin_model.png");
                        InputStream modelImageInputStream = zipFile.getInputStream(modelImage);
                        bitmap = BitmapFactory.decodeStream(modelImageInputStream);
                    } catch (IOException | NullPointerException ignored) {
                    }
                } else if (file.isFile() && file.getName().endsWith(".watch")) {
                    holder.folderName.setText(folderNameOf(path + "/dummy"));
                    try (ZipFile zipFile = new ZipFile(path)) {
                        // .watch archives carry preview.jpg, .face archives preview.png, and .zip
                        // archives clock_skin_model.png.
                        ZipEntry modelImage = zipFile.getEntry("preview.jpg");
                        InputStream modelImageInputStream = zipFile.getInputStream(modelImage);
                        bitmap = BitmapFactory.decodeStream(modelImageInputStream);
                    } catch (IOException | NullPointerException ignored) {
                    }
                } else if (file.isFile() && file.getName().endsWith(".face")) {
                    holder.folderName.setText(folderNameOf(path + "/dummy"));
                    try (ZipFile zipFile = new ZipFile(path)) {
                        ZipEntry modelImage = zipFile.getEntry("preview.png");
                        InputStream modelImageInputStream = zipFile.getInputStream(modelImage);
                        bitmap = BitmapFactory.decodeStream(modelImageInputStream);
                    } catch (IOException | NullPointerException ignored) {
                    }
                } else { // Reading model image from a PNG file.
                    // For a folder skin the path is its model image, so the label is the folder's
                    // name.
                    holder.folderName.setText(folderNameOf(path));
                    bitmap = loadBitmapFromFile(skinPaths.get(position - drawableIds.size()));
                }
                if (bitmap != null) {
                    holder.preview.setImageBitmap(Bitmap.createScaledBitmap(bitmap,
                            (int) (previewSize * 0.8), (int) (previewSize * 0.8), true));
                }
            }
        }
        return view;
    }

    private void deleteRecursively(File dir) {
        // Depth-first: each subfolder is emptied before its own delete call.
        for(String child : dir.list()){
            Log.d("         deleting : ", child);
            File child_file = new File(dir, child);
            if (child_file.isDirectory()) {
                deleteRecursively(child_file);
            }
            child_file.delete();
        }
    }


    private static class ItemHolder {
        private ImageView preview;
        private TextView folderName;
    }

	/** Load an image given a filename. */
	private Bitmap loadBitmapFromFile(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(filename, options);
	}

	/** Load an image resource given a context and drawable ID. */
	private Bitmap loadBitmapFromResource(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		try (InputStream in = context.getResources().openRawResource(resId)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
