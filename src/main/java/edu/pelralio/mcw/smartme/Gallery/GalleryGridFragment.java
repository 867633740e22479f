/*
 * Shows the folder listing as a grid of square cells sized from 125 dp. It plugs the grid view,
 * the row layout and the cell sizing into the shared gallery listing logic.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.R;

public class GalleryGridFragment extends GalleryFragment {
    GridView grid;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container) {
        // Must be set before GalleryFragment builds its adapter, which reads dp once.
        dp=125;
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void initViews(View v) {
        grid = (GridView) v.findViewById(R.id.gal_layout_grid);
        if (adapter == null)
            App.log("ADAPTER IS NULL");
        // The adapter already exists here, because initViews runs after it is constructed.
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
    }

    @Override
    public void setAdapter() {
        grid.setAdapter(adapter);
    }

    @Override
    public void setLayoutParams(RelativeLayout rl, int size) {
        // The same pixel size is used for both width and height, giving square cells.
        rl.setLayoutParams(new AbsListView.LayoutParams(size, size));
    }

    @Override
    public RelativeLayout getRelativeLayout(LayoutInflater inflater) {
        // Inflated with no parent; the grid attaches it after getView returns.
        return (RelativeLayout) inflater.inflate(R.layout.view_gallery_item, null);
    }
}
