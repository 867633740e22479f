/*
 * Shows the folder listing as a vertical list whose rows are at least 50 dp tall. Subfolders
 * opened from any listing also use this layout.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import edu.pelralio.mcw.smartme.R;

public class GalleryListFragment extends GalleryFragment {
    ListView list;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container) {
        // Must be set before GalleryFragment builds its adapter, which reads dp once.
        dp = 50;
        return inflater.inflate(R.layout.fragment_gallery_list, container, false);
    }

    @Override
    public void initViews(View v) {
        list = (ListView) v.findViewById(R.id.gal_layout_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    @Override
    public void setAdapter() {
        list.setAdapter(adapter);
    }

    @Override
    public void setLayoutParams(RelativeLayout rl, int size) {
        // Only a minimum height is set, so a row can grow taller to fit its content.
        rl.setMinimumHeight(size);
    }

    @Override
    public RelativeLayout getRelativeLayout(LayoutInflater inflater) {
        // Inflated with no parent; the list attaches it after getView returns.
        return (RelativeLayout) inflater.inflate(R.layout.view_gallery_listing, null);
    }

}
