/*
 * Launcher screen that shows one fragment at a time in the container view, starting with
 * ModeFragment. onCreate keeps the screen on, starts crash reporting, may seed measurement
 * preferences, requests permissions and can jump straight to App.startAt. switchTo records the
 * fragment it shows, and onBackPressed reads that record to choose between returning to
 * ModeFragment and leaving for the home screen.
 */
package edu.pelralio.mcw.smartme;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.splunk.mint.Mint;

import edu.pelralio.mcw.smartme.Settings.Preferences;

public class HomeActivity extends BaseActivity {

    Fragment currentFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        App.log("Starting Splunk>Mint Session");
        Mint.initAndStartSession(getApplication(), "YOUR_MINT_API_KEY");

        Preferences prefs = Preferences.createInstance(HomeActivity.this);
        // When AUTO_FILL_MEASUREMENTS is false, all six patient, site and measurement keys are
        // overwritten with 1 on every creation. When it is true, the stored values are kept.
        if(!prefs.getBoolean(Preferences.AUTO_FILL_MEASUREMENTS)) {
           int DEBUG_VALUE = 1;

            prefs.put(Preferences.F_PATIENT,     DEBUG_VALUE);
            prefs.put(Preferences.F_SITE,        DEBUG_VALUE);
            prefs.put(Preferences.F_MEASUREMENT, DEBUG_VALUE);
            prefs.put(Preferences.D_PATIENT,     DEBUG_VALUE);
            prefs.put(Preferences.D_SITE,        DEBUG_VALUE);
            prefs.put(Preferences.D_MEASUREMENT, DEBUG_VALUE);
        }

        // Permission Management
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // If either permission is missing, both are requested in one call with request code 0.
            // onCreate does not wait for the user's answer before it continues.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA}, 0);
        }

        // This launch happens before the ModeFragment switch below, so the chosen activity opens
        // on top of a home screen that is already set up.
        if(App.startAt != null)
            startActivity(new Intent(this, App.startAt));

        switchTo(new ModeFragment());
    }

    public void switchTo(Fragment frag) {
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.container, frag);
        tran.commit();
        // currentFrag is updated right after commit, so onBackPressed sees the fragment most
        // recently requested.
        currentFrag = frag;
    }

    @Override
    public void onBackPressed() {
        // Back from any other fragment returns to a new ModeFragment. Back on ModeFragment sends
        // the user to the device home screen without finishing this activity.
        if(!(currentFrag instanceof ModeFragment)) {
            switchTo(new ModeFragment());
        }
        else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }
}
