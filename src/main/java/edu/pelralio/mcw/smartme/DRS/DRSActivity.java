/*
 * Runs the DRS capture screen: it loads the stored capture settings into the shared CameraData
 * singleton, builds a Camera on the layout's texture view and shows either the capture or preview
 * fragment in the container. loadFromPrefs runs in onCreate, onStart and onResume, so settings
 * changed on another screen apply when the user comes back. The camera is closed in onPause and
 * reopened or rebuilt in onResume. The fragments call back into this activity for the camera, the
 * warning banner, the dark-capture pixels and screen switching.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.BaseActivity;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Views.AutoFitTextureView;

import java.util.List;

public class DRSActivity extends BaseActivity {

    /**
     * Allowed exposure times in milliseconds, in ascending order; the fragment's seek bar uses
     * them as its slots and findClosestLevel snaps stored values onto them.
     */
    public static final int[] exposureLevels = new int[]{1,2,5,10,20,40,50,80,100,125,150,200,400,500,800,1000,1500,2000};

    Fragment currentFrag;
    Camera camera;
    /**
     * Dark-capture result set by the fragment's onCaptureComplete and handed to each spectra
     * capture; a long press on the dark button sets it back to null.
     */
    List<Pixel> pixels;
    TextView warning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadFromPrefs();

        warning = (TextView) findViewById(R.id.drs_text_warning);
        warning.setVisibility(View.GONE);

        AutoFitTextureView mTextureView = (AutoFitTextureView) findViewById(R.id.drs_layout_camera);
        camera = new Camera(this, mTextureView);
        switchTo(new DRSFragment());
    }

    /**
     * Linear scan that keeps the first index with the smallest distance, since only a strictly
     * smaller gap replaces it. A goal of 15 is 5 away from both 10 and 20 and returns 10, a goal
     * of 7 returns 5, and anything above 2000 returns 2000.
     */
    public static int findClosestLevel(int goal){
        int closest = 0;
        for(int i = 1; i < exposureLevels.length; i++){
            if(Math.abs(exposureLevels[i] - goal) < Math.abs(exposureLevels[closest] - goal))
                closest = i;
        }
        return exposureLevels[closest];
    }

    /**
     * Replaces the shared CaptureData with a fresh one on each call, so values the fragment set
     * but did not store in preferences are lost here.
     */
    public void loadFromPrefs(){
        Preferences prefs = Preferences.getInstance(this);
        int focus = prefs.getInt(Preferences.DRS_FOCUS);
        int exposure = findClosestLevel(prefs.getInt(Preferences.DRS_EXPOSURE));
        int iso = prefs.getInt(Preferences.DRS_ISO);
        boolean bw = prefs.getBoolean(Preferences.DRS_BW);
        boolean flash = prefs.getBoolean(Preferences.DRS_FLASH);
        boolean autoFocus = prefs.getBoolean(Preferences.AUTO_FOCUS);
        boolean autoExposure = prefs.getBoolean(Preferences.AUTO_EXPOSURE);
        int patient = prefs.getInt(Preferences.D_PATIENT);
        int site = prefs.getInt(Preferences.D_SITE);
        int measurement = prefs.getInt(Preferences.D_MEASUREMENT);
        String type = Utils.getSampleType(prefs.getInt(Preferences.SAMPLE_TYPE));

        CaptureData capData = new CaptureData(exposure, iso, focus, bw, flash, autoFocus, autoExposure, patient, site, measurement, type);
        CameraData.getInstance().setCaptureData(capData);
    }

    @Override
    public void onPause(){
        if(camera != null){
            // The camera is released before super.onPause, and onResume reopens it with load(), or
            // builds a new one if none exists.
            camera.closeCamera();
            camera.stopBackgroundThread();
        }
        super.onPause();
    }

    @Override
    public void onStart(){
        super.onStart();
        loadFromPrefs();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadFromPrefs();
        if(camera != null){
            camera.load();
        }else{
            AutoFitTextureView mTextureView = (AutoFitTextureView) findViewById(R.id.drs_layout_camera);
            camera = new Camera(this, mTextureView);
        }
    }

    public void switchTo(Fragment fragment){
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        // The fragment is kept so onBackPressed can tell whether the preview is showing.
        currentFrag = fragment;
    }

    @Override
    public void onBackPressed(){
        // Back from the preview returns to the capture fragment; from any other fragment it starts
        // the home screen.
        if(currentFrag instanceof DRSPreviewFragment){
            switchTo(new DRSFragment());
        }else{
            startActivity(new Intent(this, HomeActivity.class));
        }
    }

    public void setWarning(String message){
        warning.setText(message);
        warning.setVisibility(View.VISIBLE);
    }

    public void hideWarning(){
        warning.setVisibility(View.GONE);
    }

}
