/*
 * Hosts the FLI capture screen. It adds an FLIFragment to the container view and keeps the screen
 * on. On create, start and resume it rebuilds the shared capture settings from stored preferences,
 * so the fragment and the camera read them from CameraData. The fragment reports exposure warnings
 * through setWarning and hideWarning, which toggle a text view in this layout.
 */
package edu.pelralio.mcw.smartme.FLI;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.BaseActivity;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;

public class FLIActivity extends BaseActivity {
    TextView warning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fli);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before the fragment is added, so CameraData already holds capture data when the
        // fragment's views read it.
        loadFromPrefs();


        warning = (TextView) findViewById(R.id.fli_text_warning);
        warning.setVisibility(View.GONE);

        FLIFragment fragment = new FLIFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onResume() {
        super.onResume();
        loadFromPrefs();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadFromPrefs();
    }

    /**
     * Each call installs a new CaptureData built only from preferences. Bar changes the fragment
     * never persisted with savePercents are therefore replaced on every start and resume.
     */
    public void loadFromPrefs() {
        Preferences p = Preferences.getInstance(this);
        int focus = p.getInt(Preferences.FOCUS);
        int exp = p.getInt(Preferences.EXPOSURE);
        int iso = p.getInt(Preferences.ISO);
        boolean bw = p.getBoolean(Preferences.BW);
        boolean af = p.getBoolean(Preferences.AUTO_FOCUS);
        boolean ae = p.getBoolean(Preferences.AUTO_EXPOSURE);
        int pat = p.getInt(Preferences.F_PATIENT);
        int sie = p.getInt(Preferences.F_SITE);
        int mea = p.getInt(Preferences.F_MEASUREMENT);
        String st = Utils.getSampleType(p.getInt(Preferences.SAMPLE_TYPE));

        CaptureData c = new CaptureData(exp, iso, focus, bw, false, af, ae, pat, sie, mea, st);
        CameraData.getInstance().setCaptureData(c);
    }

    @Override
    public void onBackPressed() {
        // Opens HomeActivity instead of calling super, so the back key does not finish this
        // activity.
        startActivity(new Intent(this, HomeActivity.class));
    }

    public void setWarning(String text) {
        warning.setText(text);
        warning.setVisibility(View.VISIBLE);
    }

    public void hideWarning() {
        warning.setVisibility(View.GONE);
    }


}
