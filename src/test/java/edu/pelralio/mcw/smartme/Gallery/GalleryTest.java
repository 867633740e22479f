/*
 * Robolectric tests that drive the gallery screen as a user would. setUp writes a small JPEG, a
 * camera settings file and a patient file into app folders, then starts the home screen, clicks
 * its gallery button and builds the gallery from the intent that click fired. Helpers turn file
 * names into list positions, tap rows, pop the back stack and build the options menu the way the
 * activity prepares it, so each test reads as a series of taps and menu choices. Thumbnails reach
 * the list through posts to the main looper, so tests either poll with sleeps and idle() or take
 * over the AsyncTask executor and run the task by hand. Helpers that change the screen end with
 * idle() so posted work lands before the next assertion.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    GalleryActivity gallery;
    File fli;

    @Before
    public void setUp() throws Exception {
        // App.patient is static, so a patient loaded by an earlier test, as
        // importsCameraSettingsAndPatients does, would otherwise carry over.
        App.patient = null;
        fli = App.getDir("FLI");
        fli.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(fli, "FLI_IMG_a.jpg"));
        // A real 40x30 bitmap compressed at quality 90 gives the thumbnail loader a decodable
        // image to draw.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The import test expects these four lines to come back as focus 40, exposure 20, ISO 200
        // and BW true, so the % and ms suffixes must not reach the stored numbers.
        write(new File(fli, "FLI_CONFIG_a.cam"), "Focus:40%\nExposure:20ms\nISO:200\nBW:true\n");
        App.getDir("Patients").mkdirs();
        // The import test expects this file to yield patient id P9 with a Species property of Cat.
        write(new File(App.getDir("Patients"), "P9.pat"), "Patient Type:Animal\nSubject ID:P9\nSpecies:Cat\n");

        // Home → Gallery, started with the intent that the menu sends.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_button_gallery).performClick();
        // The gallery is built from the intent the home button really sent, so it receives
        // whatever extras that button sets.
        Intent i = shadowOf(home).getNextStartedActivity();
        gallery = Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
        idle();
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast holds only while a folder listing is shown; with an image or text open, frag is
     * another fragment type.
     */
    GalleryFragment listing() {
        return (GalleryFragment) gallery.frag;
    }

    /**
     * Assumes adapter row i shows files[i]; a missing name fails the test with that name rather
     * than returning -1.
     */
    int pos(String name) {
        File[] files = listing().files;
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    void tap(String name) {
        AbsListView list = (AbsListView) gallery.findViewById(R.id.gal_layout_list);
        // With a null view, the click still reaches the list's item click listener at the given
        // position.
        list.performItemClick(null, pos(name), 0);
        idle();
    }

    /** What Activity.onBackPressed does with a fragment back stack (Robolectric's shadow finishes). */
    void back() {
        gallery.getFragmentManager().popBackStackImmediate();
        idle();
    }

    Menu menu() {
        // The PopupMenu only supplies a real Menu object; it is never shown, so a null anchor is
        // enough.
        Menu menu = new PopupMenu(gallery, null).getMenu();
        gallery.getMenuInflater().inflate(R.menu.menu_gallery, menu);
        // The menu is rebuilt on each call and prepared against the current selection, so
        // isVisible reflects what the activity would show now.
        gallery.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        gallery.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    Bitmap thumb(String name) {
        // A fresh row with no convertView shows whatever bitmap the adapter holds for that entry,
        // and no drawable until the thumbnail has arrived.
        Drawable d = ((ImageView) listing().adapter.getView(pos(name), null, null).findViewById(R.id.imageView)).getDrawable();
        return d == null ? null : ((BitmapDrawable) d).getBitmap();
    }

    /** Waits until the thumbnail task has drawn every entry of the listing and posted its last update. */
    void waitForThumbnails() throws Exception {
        // The five-second limit covers the whole listing, not each entry.
        long deadline = System.currentTimeMillis() + 5000;
        for (File f : listing().files)
            while (thumb(f.getName()) == null && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
        // The pause lets the task's last post reach the queue before idle() drains it.
        Thread.sleep(100);
        idle();
    }

    void openFli() throws Exception {
        // The root listing is titled SmartME; after the tap the title becomes the folder's name.
        assertEquals("SmartME", ((TextView) gallery.findViewById(R.id.gallery_text_name)).getText().toString());
        tap("FLI");
        assertEquals("FLI", ((TextView) gallery.findViewById(R.id.gallery_text_name)).getText().toString());
    }

    @Test
    public void foldersOpenAndFilesShowAsImageOrText() throws Exception {
        openFli();
        long deadline = System.currentTimeMillis() + 5000;
        ImageView thumb;
        do {
            Thread.sleep(20);
            idle();
            thumb = (ImageView) listing().adapter.getView(pos("FLI_IMG_a.jpg"), null, null).findViewById(R.id.imageView);
        } while (thumb.getDrawable() == null && System.currentTimeMillis() < deadline);
        assertNotNull(thumb.getDrawable());

        tap("FLI_IMG_a.jpg");
        assertTrue(gallery.frag instanceof ImageFragment);
        back();
        idle();

        tap("FLI_CONFIG_a.cam");
        assertTrue(gallery.frag instanceof TextFragment);
        // The text fragment shows the file's contents unchanged, trailing newline included.
        assertEquals("Focus:40%\nExposure:20ms\nISO:200\nBW:true\n",
                ((TextView) gallery.findViewById(R.id.text_text_file)).getText().toString());
    }

    @Test
    public void importsCameraSettingsAndPatients() throws Exception {
        openFli();
        tap("FLI_CONFIG_a.cam");
        assertTrue(menu().findItem(R.id.action_import).isVisible());
        select(R.id.action_import);
        assertEquals("FLI camera settings successfully loaded", ShadowToast.getTextOfLatestToast());
        Preferences p = Preferences.getInstance();
        assertEquals(40, p.getInt(Preferences.FOCUS));
        assertEquals(20, p.getInt(Preferences.EXPOSURE));
        assertEquals(200, p.getInt(Preferences.ISO));
        assertTrue(p.getBoolean(Preferences.BW));
        // DRS focus is not a key in the file and stays at 25 after the FLI import.
        assertEquals(25, p.getInt(Preferences.DRS_FOCUS));

        // Two pops: from the text view back to the FLI listing, then back to the root listing.
        back();
        back();
        tap("Patients");
        tap("P9.pat");
        select(R.id.action_import);
        assertEquals("Patient P9 successfully loaded", ShadowToast.getTextOfLatestToast());
        // Importing a .pat file sets the static App.patient with its id and properties.
        assertEquals("P9", App.patient.getId());
        assertEquals("Cat", App.patient.getProps().get("Species"));
    }

    @Test
    public void selectionDrivesTheMenuDeleteAndShare() throws Exception {
        openFli();
        // The host's part: a device's external storage holds the public SmartME folder.
        ShadowEnvironment.setExternalStorageDirectory(App.getDir(null).getParentFile().toPath());
        GalleryFragment f = listing();
        // These positions stay valid until the listing reloads, which the delete at the end does.
        int jpg = pos("FLI_IMG_a.jpg"), cam = pos("FLI_CONFIG_a.cam");
        assertFalse(menu().findItem(R.id.action_upload).isVisible());
        // With nothing selected, upload and delete are hidden.
        assertFalse(menu().findItem(R.id.action_delete).isVisible());

        // A long press selects; tapping another then enters multiselect.
        f.onItemLongClick(null, null, jpg, 0);
        idle();
        // Once an entry is selected, a tap adds to the selection instead of opening the file.
        tap("FLI_CONFIG_a.cam");
        assertTrue(f.multiSelect);
        // Both FLI entries are now selected, which is every entry of the folder, so the select-all
        // box reads checked.
        assertTrue(f.check.isChecked());
        assertTrue(f.selected[jpg] && f.selected[cam]);
        assertTrue(menu().findItem(R.id.action_upload).isVisible());
        assertTrue(menu().findItem(R.id.action_delete).isVisible());
        // Import is hidden while several entries are selected.
        assertFalse(menu().findItem(R.id.action_import).isVisible());

        select(R.id.action_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The share intent is wrapped in a chooser; the real one rides in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One content URI per selected file, both served by the app's FileProvider authority.
        assertEquals(2, uris.size());
        assertEquals("edu.pelralio.mcw.smartme.provider", uris.get(0).getAuthority());

        // Unticking the box clears the selection.
        f.check.setChecked(false);
        assertFalse(f.selected[jpg] || f.selected[cam]);
        select(R.id.action_delete);
        // Delete with an empty selection only shows this toast and removes nothing.
        assertEquals("You must select an item to delete.", ShadowToast.getTextOfLatestToast());

        f.onItemLongClick(null, null, jpg, 0);
        idle();
        select(R.id.action_delete);
        assertFalse(new File(fli, "FLI_IMG_a.jpg").exists());
        assertTrue(new File(fli, "FLI_CONFIG_a.cam").exists());
        // The listing reloads after the delete and holds only the .cam file.
        assertEquals(1, f.files.length);
    }

    @Test
    public void rowsScrolledWhileThumbnailsLoadShowTheirOwnEntries() throws Exception {
        // Thirty empty files make the list longer than the screen, so scrolling recycles rows.
        for (int i = 10; i < 40; i++)
            write(new File(fli, "N" + i + ".txt"), "");
        // Lets the root listing's thumbnail task finish before the executor is replaced, so only
        // the folder's task is caught.
        waitForThumbnails();
        // The folder's thumbnail task is held and run by hand.
        final ArrayList<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                tasks.add(r);
            }
        });
        openFli();
        ListView list = (ListView) gallery.findViewById(R.id.gal_layout_list);
        // The first runnable held after opening FLI is the folder's thumbnail task; running it
        // here does its background part on the test thread.
        tasks.get(0).run();
        // The first thumbnail shows; the user scrolls down and back up before the others do.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Scrolls to rows 0, 20, 10 and back to 0, measuring and laying out each time, so rows are
        // recycled for other positions while updates are still queued.
        for (int to : new int[]{0, 20, 10, 0}) {
            list.setSelection(to);
            list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        // The remaining thumbnail updates are delivered only after the scrolling.
        idle();
        // Every visible row must name the file at its own position; an update landing in a
        // recycled row would show another entry.
        for (int c = 0; c < list.getChildCount(); c++)
            assertEquals(listing().files[list.getFirstVisiblePosition() + c].getName(),
                    ((TextView) list.getChildAt(c).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aFolderThatIsNotDeletedKeepsItsThumbnail() throws Exception {
        waitForThumbnails();
        Bitmap folder = thumb("FLI");
        listing().onItemLongClick(null, null, pos("FLI"), 0);
        idle();
        select(R.id.action_delete);
        assertTrue(fli.exists());
        // The same Bitmap object: the kept folder's thumbnail is not replaced when the listing
        // refreshes after the delete.
        assertSame(folder, thumb("FLI"));
    }
}
