/*
 * Every activity that extends this one passes itself to CameraData.getInstance, after the
 * superclass has handled onStart and again after onResume.
 */
package edu.pelralio.mcw.smartme;

import android.support.v7.app.AppCompatActivity;

import edu.pelralio.mcw.smartme.Cam.CameraData;

/**
 * My version of AppCompatActivity
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public void onStart() {
        super.onStart();

        CameraData.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        CameraData.getInstance(this);
    }
}
