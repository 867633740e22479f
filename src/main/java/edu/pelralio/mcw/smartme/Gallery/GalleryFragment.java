/*
 * Lists the entries of one folder as selectable thumbnails, leaving subclasses to choose the list
 * or grid view, the row layout and the row sizing. onCreateView resolves the folder from the "dir"
 * argument and fills files and a parallel selected array. It then builds ImageAdapter, which
 * decodes thumbnails on a background task and posts each row refresh to the main thread. Taps
 * toggle selection or open a folder, image or text file in a new fragment pushed on the back
 * stack, and menu actions work on the selected indices. files, selected and adapter.bitmaps are
 * index-aligned and must keep the same length.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.R;

import java.io.File;
import java.util.ArrayList;

public abstract class GalleryFragment extends GalleryBaseFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    ImageAdapter adapter;
    /**
     * One flag per entry of files, at the same index; it is replaced whenever files is reloaded.
     */
    boolean[] selected;
    /**
     * While true, a tap toggles selection instead of opening the item; it follows the check box.
     */
    boolean multiSelect = false;
    CheckBox check;
    File dir;
    File[] files;
    /**
     * Row size in dp, read once when ImageAdapter is built, so a subclass must set it in init
     * before that.
     */
    int dp = 50;
    TextView name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init runs first so a subclass's dp is in place before the adapter reads it below.
        // Registering this fragment as the activity's frag makes menu callbacks reach whichever
        // listing is showing, including ones pushed by transition.
        View v = init(inflater, container);
        //for menu
        ((GalleryActivity) getActivity()).frag = this;

        //Get dir from the arguments
        Bundle b = getArguments();
        String folder = b.getString("dir");
        dir = App.getDir(folder);
        // A missing folder is created so the listing can still be built.
        if (!dir.exists())
            dir.mkdirs();
        files = getFiles(dir);
        // Every entry starts unselected.
        selected = new boolean[files.length];

        //Init multiselect button
        check = (CheckBox) v.findViewById(R.id.gal_check_multiselect);
        check.setOnCheckedChangeListener(this);

        name = (TextView) v.findViewById(R.id.gallery_text_name);
        name.setText(dir.getName());

        // Must follow the files assignment, because the constructor sizes its arrays from files
        // and starts loading at once.
        adapter = new ImageAdapter(getActivity().getLayoutInflater());
        initViews(v);
        return v;
    }

    /**
     * Returns d's entries in listFiles order, with any directory named exactly "storage" or
     * "emulated" removed. Dropped entries are nulled in place and counted, then the survivors are
     * copied into an array of length fs.length - n; five entries including one "emulated" folder
     * give four.
     */
    public File[] getFiles(File d) {
        File[] fs = d.listFiles();
        int n = 0;
        for (int i = 0; i < fs.length; i++) {
            if(!(fs[i].getName().contains("CONFIG_")||fs[i].getName().contains("SPECTRA_"))&&(fs[i].isDirectory() && (fs[i].getName().equals("storage")||fs[i].getName().equals("emulated")))){
                fs[i] = null;
                n++;
            }
        }
        File[] finished = new File[fs.length - n];
        int i = 0;
        for (File f:fs) {
            if(f!=null){
                finished[i] = f;
                i++;
            }
        }
        return finished;
    }

    /**
     * Sets dp and inflates the fragment layout; this is the first step of onCreateView.
     */
    public abstract View init(LayoutInflater inflater, ViewGroup container);

    /**
     * Attaches the adapter and this fragment's click listeners to the subclass's list or grid.
     */
    public abstract void initViews(View v);

    /**
     * Re-attaching the adapter makes the view rebuild every row.
     */
    public abstract void setAdapter();

    /**
     * Sizes one row layout, given a size in pixels.
     */
    public abstract void setLayoutParams(RelativeLayout rl, int size);

    /**
     * Inflates a fresh, unattached row layout.
     */
    public abstract RelativeLayout getRelativeLayout(LayoutInflater inflater);

    @Override
    public void onDelete() {
        //check and delete all selected files
        int deleted = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                // A folder with files in it is not deleted. It stays listed, so it is unselected to
                // keep its bitmap below.
                if (!files[i].delete())
                    selected[i] = false;
                deleted++;
            }
        }
        //No selections were deleted, return and show warning.
        if (deleted == 0) {
            Toast.makeText(getActivity(), "You must select an item to delete.", Toast.LENGTH_SHORT).show();
            return;
        }

        //transfer selected.bitmap not deleted to new bitmap array
        files = getFiles(dir);
        Bitmap[] kept = new Bitmap[files.length];
        for (int i = 0, t = 0; i < selected.length; i++) {
            if (!selected[i]) {
                kept[t] = adapter.bitmaps[i];
                t++;
            }
        }
        adapter.bitmaps = kept;
        // A fresh, all-false selection that matches the new length.
        selected = new boolean[files.length];
        adapter.notifyDataSetChanged();
        setAdapter();
        //update menu to hide delete icon
        getActivity().invalidateOptionsMenu();
    }

    //click the share menu option
    @Override
    public void onShare() {
        //get all selected files and put in arraylist
        ArrayList<Uri> uris = new ArrayList<>();
        // Each selected file becomes a content URI from FileProvider, whose authority is the
        // package name plus ".provider".
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                uris.add(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", files[i]));

        if (uris.size() == 0) {
            Toast.makeText(getActivity(), "You must select an item to share.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("*/*");
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                uris);

        startActivity(Intent.createChooser(share, "Share Image"));

    }

    @Override
    public void onImport() {
    }

    /**
     * Starts one Utils.UploadTask per selected file, in index order; with nothing selected,
     * nothing happens and no message is shown.
     */
    @Override
    public void onUpload() {
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                new Utils.UploadTask().execute(files[i]);
    }

    @Override
    public void prepareMenu(Menu menu) {
        //check if any file is selected and update menu accordingly
        boolean anySelected = false;
        // onlyFiles ends true only when something is selected and none of it is a directory. A
        // folder anywhere in the selection sets it false and stops the scan; for example, {file,
        // folder} goes true, then false.
        boolean onlyFiles = false;
        for (int i = 0; i < selected.length; i++)
            if (selected[i]) {
                anySelected = true;
                if (files[i].isDirectory()) {
                    onlyFiles = false;
                    break;
                }
                onlyFiles = true;
            }

        // The item at index 0 needs an all-file selection, index 2 needs any selection, and index
        // 1 is always hidden.
        menu.getItem(0).setVisible(onlyFiles);
        menu.getItem(2).setVisible(anySelected);
        menu.getItem(1).setVisible(false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        //select the long clicked item and update menu
        selected[i] = !selected[i];
        if (!multiSelect) {//if in multiselect we dont deselect anything
            for (int j = 0; j < selected.length; j++)
                if (j != i) {
                    selected[j] = false;
                    // Posting position 0 here also makes ViewUpdater rebuild every row.
                    adapter.newViewUpdate(j);
                }
            getActivity().invalidateOptionsMenu();
        }
        adapter.newViewUpdate(i);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Outside multiselect, the first selected index decides what happens. With none, the item
        // opens; with the tapped one, it is deselected; with another, multiselect starts and the
        // tapped item is added. For example, with 2 selected, tapping 5 gives {2, 5}.
        if (!multiSelect) {
            int index = -1;
            for (int i = 0; i < selected.length; i++)
                if (selected[i]) {
                    index = i;
                    break;
                }
            if (index > -1 && index != position) {
                multiSelect = true;
                // setChecked fires onCheckedChanged with true, which keeps multiSelect on and
                // refreshes the menu.
                check.setChecked(true);
                flipSelection(position);
                return;
            } else if (index == position) {
                flipSelection(position);
                return;
            }
            // A folder is passed by name only as "dir", and it always opens as a list, whatever
            // the current layout.
            if (files[position].isDirectory()) {
                Bundle args = new Bundle();
                args.putString("dir", files[position].getName());
                transition(new GalleryListFragment(), args);
            } else if ("jpg".equals(fileExt(files[position].getName()))) {
                openFile(new ImageFragment(), position);
            } else {
                //else open in text frag
                openFile(new TextFragment(), position);
            }
        } else {
            flipSelection(position);
        }
    }

    public void flipSelection(int i) {
        selected[i] = !selected[i];
        adapter.newViewUpdate(i);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Marks the opened item selected so it is highlighted, and the menu matches, on return; passes
     * both the file path and the folder path.
     */
    public void openFile(Fragment frag, int pos) {
        selected[pos] = true;
        getActivity().invalidateOptionsMenu();
        Bundle b = new Bundle();
        b.putString("file", files[pos].getPath());
        b.putString("dir", dir.getPath());
        transition(frag, b);
    }

    public void transition(Fragment frag, Bundle args) {
        frag.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, frag);
        // Back pops this transaction and returns to the current listing.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Returns the text after the last dot, lower-cased ("a.b.JPG" gives "jpg", "name." gives "");
     * returns null when there is no dot.
     */
    private String fileExt(String url) {
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            return url.substring(url.lastIndexOf(".") + 1).toLowerCase();
        }
    }


    //MyCheckChangeListener
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the multiselect check box is handled.
        switch (compoundButton.getId()) {
            case R.id.gal_check_multiselect:
                multiSelect = b;
                // Turning multiselect off clears every selection and rebuilds all rows.
                if (!b) {
                    for (int i = 0; i < selected.length; i++)
                        selected[i] = false;
                    adapter.notifyDataSetChanged();
                    setAdapter();
                }
                getActivity().invalidateOptionsMenu();
                break;
        }
    }

    /**
     * Serves one row per entry of files; bitmaps and views are indexed by position, like selected.
     */
    public class ImageAdapter extends BaseAdapter {
        // Keep all Images in array
        private LayoutInflater inflater;
        /**
         * Row size in pixels, derived from dp: 125 dp at a display density of 2.0 gives 250.
         */
        private int size;
        private Bitmap[] bitmaps;
        /**
         * The row view currently bound to each position, or null.
         */
        private RelativeLayout[] views;

        // Constructor
        public ImageAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            bitmaps = new Bitmap[files.length];
            views = new RelativeLayout[files.length];
            // Loading starts immediately; a row shows no image until its bitmap arrives.
            new SetImagesTask().execute();
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout v;
            if (convertView == null) {
                v = getRelativeLayout(inflater);
            } else {
                v = (RelativeLayout) convertView;
            }
            // Keeps the bound view so updateView can restyle this position outside getView. A
            // recycled view is first dropped from the position it showed before.
            for (int i = 0; i < views.length; i++)
                if (views[i] == v)
                    views[i] = null;
            views[position] = v;
            updateView(position);
            return v;
        }

        /**
         * Posts to the main looper, so it may be called from the background loader; updates run in
         * posting order.
         */
        public void newViewUpdate(int position) {
            new Handler(Looper.getMainLooper()).post(new ViewUpdater(position));
        }

        public void updateView(int position) {
            //get whole layout
            RelativeLayout rl = views[position];
            // An unbound position has nothing to restyle; getView applies its state when it is
            // bound.
            if (rl == null)
                return;
            //get imageview
            ImageView imageView = (ImageView) rl.findViewById(R.id.imageView);
            TextView textView = (TextView) rl.findViewById(R.id.textView);
            setLayoutParams(rl, size);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Padding is given in raw pixels, not dp.
            rl.setPadding(8, 8, 8, 8);
            if (bitmaps[position] != null)
                imageView.setImageBitmap(bitmaps[position]);
             textView.setText(files[position].getName());
            // Selected rows show the highlight and a half-transparent blue; unselected rows use
            // the same colour at zero alpha.
            if (selected[position]) {
                rl.findViewById(R.id.highlight).setVisibility(View.VISIBLE);
                rl.setBackgroundColor(Color.parseColor("#800080FF"));
            } else {
                rl.findViewById(R.id.highlight).setVisibility(View.INVISIBLE);
                rl.setBackgroundColor(Color.parseColor("#000080FF"));
            }
        }

        /**
         * Restyles one row; for position 0 it also rebuilds all rows, which happens after the
         * first thumbnail loads and during long-press clearing.
         */
        class ViewUpdater implements Runnable {
            int position;

            public ViewUpdater(int position) {
                this.position = position;
            }

            @Override
            public void run() {
                updateView(position);
                if (position == 0) {
                    adapter.notifyDataSetChanged();
                    setAdapter();
                }
            }
        }

        /**
         * Runs off the main thread, filling bitmaps in file order and posting each row for
         * display.
         */
        private class SetImagesTask extends AsyncTask<String, Integer, String> {

            @Override
            protected String doInBackground(String... strings) {
                //load a thumbnail for every file: scaled images for jpgs, icons for the rest
                int[] q = {size};
                // The outer loop runs once, with q[0] equal to size.
                for (int i = 0; i < 1; i++) {
                    for (int j = 0; j < files.length; j++) {
                        if ("jpg".equals(fileExt(files[j].getName()))) {
                            //read only the bounds first to pick a sample size
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(files[j].getAbsolutePath(), options);
                            int imageWidth = options.outWidth;
                            int imageHeight = options.outHeight;
                            int imageSize = Math.min(imageWidth, imageHeight);
                            options.inJustDecodeBounds = false;
                            // The sample size is the shorter side divided by the row size; a
                            // 4000x3000 photo at size 250 gives 3000 / 250 = 12.
                            options.inSampleSize = imageSize / q[i];
                            bitmaps[j] = BitmapFactory.decodeFile(files[j].getAbsolutePath(), options);
                            // Keeps the aspect ratio at a width of size: 3000 * 250 / 4000 gives a
                            // height of 187.
                            int h = (int) (imageHeight * ((double) size / imageWidth));

                            // When decoding fails, the bitmap stays null and the row shows no
                            // image.
                            if (bitmaps[j] != null)
                                bitmaps[j] = Bitmap.createScaledBitmap(bitmaps[j], size, h, false);
                            else
                                App.log("There seems to be a problem here with " + files[j].getName());
                        } else {
                            //create scaled version of folder or file icon
                            if (i == 0)
                                if (files[j].isDirectory())
                                    bitmaps[j] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_black_24dp);
                                else
                                    bitmaps[j] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_insert_drive_file_black_24dp);
                            // Icons are scaled to a square of size pixels.
                            bitmaps[j] = Bitmap.createScaledBitmap(bitmaps[j], size, size, false);
                        }
                        newViewUpdate(j);
                    }
                }
                return "";
            }
        }
    }
}
