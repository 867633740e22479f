/*
 * Maps the gallery menu actions onto abstract handlers, so that each listing fragment supplies its
 * own behaviour. The activity forwards menu clicks to itemSelected, and the fragment forces a menu
 * rebuild whenever it becomes visible again.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import edu.pelralio.mcw.smartme.R;

public abstract class GalleryBaseFragment extends Fragment {
    public abstract void onDelete();
    public abstract void onShare();
    public abstract void onImport();
    public abstract void onUpload();
    public abstract void prepareMenu(Menu menu);

    /**
     * Only the four action ids are handled; any other menu item is ignored.
     */
    public void itemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.action_delete:
                onDelete();
                break;
            case R.id.action_share:
                onShare();
                break;
            case R.id.action_import:
                onImport();
                break;
            case R.id.action_upload:
                onUpload();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Update menu when we come back to the screen
        getActivity().invalidateOptionsMenu();
    }
}
