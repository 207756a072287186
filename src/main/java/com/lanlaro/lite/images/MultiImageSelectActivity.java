/*
 * Lets the user pick images from the device's media store in a grid of thumbnails and returns the
 * chosen file paths to the caller. onCreate reads every image's path, newest first by date taken,
 * and the adapter shows each one with a checkbox. Selection is kept in a SparseBooleanArray keyed
 * by grid position and is written by the checkbox listener, the thumbnail click and the toggle
 * menu item. The choose button returns the checked paths as "selectedItems" with RESULT_OK, or
 * RESULT_CANCELED when none are checked.
 */
package com.lanlaro.lite.images;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

import java.util.ArrayList;

public class MultiImageSelectActivity extends BaseImageLoaderActivity {

    private ArrayList<String> imagePaths;
    private DisplayImageOptions thumbOptions;

    private ImageGridAdapter adapter;
    /**
     * Stays false for an empty media store, which makes the choose button just close the screen.
     */
    private Boolean hasImages = false;

    GridView gridView = null;
    /**
     * Created in the adapter's constructor; a missing key reads as false, so every image starts
     * unchecked.
     */
    SparseBooleanArray checkedStates;

    Boolean allowsSelection = true;

    private void toggleSelectAll() {

        for (int i = 0; i < imagePaths.size(); i++) {
            // Inverts each position rather than checking all: with 2 of 5 checked, 3 are checked
            // afterwards.
            checkedStates.put(i, !checkedStates.get(i));

        }
        // Redraws the grid so the checkboxes show the new states.
        adapter.notifyDataSetChanged();

    }

    public void btnChoosePhotosClick(View v) {
        if (hasImages) {
            // While the service is running no result is set, so the caller gets the default
            // RESULT_CANCELED after finish.
            if (SyncManager.imageServiceState != 1) {
                ArrayList<String> selectedItems = adapter.getSelectedPaths();
                Intent i = new Intent();
                if (selectedItems.size() > 0) {
                    i.putStringArrayListExtra("selectedItems", selectedItems);
                    setResult(RESULT_OK, i);
                } else {
                    setResult(RESULT_CANCELED, i);
                }
            } else {
                Toast.makeText(this,
                        AppUtils.getStringByName(this,"wait_enc_process_running", "string"),
                        Toast.LENGTH_LONG).show();
            }


        }
        // Runs in every case, including no images, where no result has been set.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.opt_menu_import);


        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns._ID};

        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");


        // A null cursor shows the empty layout and returns before the adapter is built, so the
        // menu adds no select item.
        if (cursor != null) {
            setContentView(R.layout.ac_image_grid_picker);
        } else {
            setContentView(R.layout.no_images_found);
            return;
        }

        int image_column_index;
        if (cursor.getCount() > 0) {
            hasImages = true;
        }
        imagePaths = new ArrayList<String>();
        for (int i = 0; i < cursor.getCount(); i++) {
            // Positions are read in cursor order, so list index i matches grid position i and its
            // selection key.
            cursor.moveToPosition(i);
            image_column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            imagePaths.add(cursor.getString(image_column_index));
        }
        // The paths have been copied into the list, so the cursor can be closed here.
        cursor.close();


        // Thumbnails are kept in memory so scrolling back does not decode them again; disk caching
        // is off.
        thumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.stub_image)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        adapter = new ImageGridAdapter(this, imagePaths);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(adapter);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added only once the grid exists; id 1 is matched in onOptionsItemSelected.
        if (adapter != null)
            menu.add(0, 1, 0, R.string.select_all).setIcon(R.drawable.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);




        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
            case 1:
                toggleSelectAll();
                // falls through to the default handling
            default:
                result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    @Override
    protected void onStop() {
        // Cancels the loader's queued and running display tasks when the screen is no longer
        // visible.
        imageLoader.stop();
        super.onStop();
    }

    public class ImageGridAdapter extends BaseAdapter {
        ArrayList<String> paths;
        Context context;
        LayoutInflater inflater;

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the grid position of the row this checkbox currently shows.
                checkedStates.put((Integer) buttonView.getTag(), isChecked);
            }
        };

        public ImageGridAdapter(Context c, ArrayList<String> paths) {

            this.context = c;
            inflater = LayoutInflater.from(context);
            checkedStates = new SparseBooleanArray();
            this.paths = new ArrayList<String>();
            this.paths = paths;
        }

        /**
         * Walks the positions in order, so the paths come back in grid order, newest first.
         */
        public ArrayList<String> getSelectedPaths() {
            ArrayList<String> selected = new ArrayList<String>();
            for (int i = 0; i < paths.size(); i++) {
                if (checkedStates.get(i)) {
                    selected.add(paths.get(i));
                }
            }
            return selected;
        }

        public int getCount() {
            // Counts the activity's list, the same list the constructor stored in paths.
            return imagePaths.size();
        }


        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every state set below is rewritten for the new position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_multiphoto_item, null);
            }

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);

            imageLoader.displayImage("file://" + imagePaths.get(position), imageView, thumbOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            });

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the stored state; setChecked then fires checkListener, which writes
                    // the same value again.
                    checkedStates.put(position, !checkedStates.get(position));
                    checkBox.setChecked(checkedStates.get(position));
                }
            });

            // The tag is set before setChecked because a recycled row still carries checkListener,
            // which would otherwise write the new state to the old position.
            checkBox.setTag(position);
            checkBox.setChecked(checkedStates.get(position));

            checkBox.setOnCheckedChangeListener(checkListener);

            return convertView;
        }
    }
}
