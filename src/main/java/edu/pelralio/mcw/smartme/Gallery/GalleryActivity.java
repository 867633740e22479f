/*
 * Opens one folder listing, chosen from the launching intent's extras. The "file" extra is passed
 * on as the fragment's "dir" argument, and the "list" flag picks a list or grid fragment for the
 * container. Menu preparation and item clicks are forwarded to frag, which the fragment itself
 * reassigns whenever it builds its view.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import edu.pelralio.mcw.smartme.BaseActivity;
import edu.pelralio.mcw.smartme.R;

public class GalleryActivity extends BaseActivity {
    GalleryBaseFragment frag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The screen stays on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Expects extras to be present, holding the "file" and "list" keys.
        Bundle b = getIntent().getExtras();
        Bundle dir = new Bundle();
        dir.putString("dir", b.getString("file"));
        if(b.getBoolean("list"))
            frag = new GalleryListFragment();
        else
            frag = new GalleryGridFragment();
        frag.setArguments(dir);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, frag);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu visibility is decided by the current listing, based on its selection.
        frag.prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Send the item to the fragment
        frag.itemSelected(item);
        return true;
    }
}
