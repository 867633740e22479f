/*
 * Drives the FLI camera screen: it inflates the controls, shows the shared CaptureData held by
 * CameraData, and creates a Camera that previews into the texture view. Moving the focus, exposure
 * or ISO bar writes the new value into that capture data and pushes it to the camera with
 * updateCaptureData. The capture button fades in a cover, starts a polling thread and picks a
 * single or a split-exposure capture mode; onCaptureComplete ends the poll so the cover fades out.
 * The camera is built in onCreateView, reloaded in onResume and closed in onPause.
 */
package edu.pelralio.mcw.smartme.FLI;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.FLICaptureMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.FLIExtendedCaptureMode;
import edu.pelralio.mcw.smartme.DRS.DRSActivity;
import edu.pelralio.mcw.smartme.Gallery.GalleryActivity;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;
import edu.pelralio.mcw.smartme.Listeners.ZoomListener;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Settings.SettingsActivity;
import edu.pelralio.mcw.smartme.Views.AutoFitTextureView;
import edu.pelralio.mcw.smartme.Views.CaptureFragment;
import edu.pelralio.mcw.smartme.Views.ConfigDialog;
import edu.pelralio.mcw.smartme.Views.MeasurementValue;
import edu.pelralio.mcw.smartme.Views.SlottedSeekBar;

/**
 * A simple {@link CaptureFragment} subclass.
 */
public class FLIFragment extends CaptureFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    RelativeLayout topBar;
    SeekBar focusBar, isoBar;
    SlottedSeekBar exposureBar;
    TextView focusText, exposureText, isoText;
    ImageButton capture, gallery, settings;
    CheckBox bw;

    Button saveConfig, top, drs, home;

    MeasurementValue patient, site, measurement;

    Camera camera;
    AutoFitTextureView mTextureView;

    /**
     * Exposure choices in milliseconds, handed to exposureBar as its items; the label shows the
     * chosen entry followed by ms.
     */
    public static final int[] exposureLevels = {1, 2, 5, 10, 20, 40, 50, 80, 100, 125, 150, 200, 400, 500, 800, 1000, 1500, 2000};

    CaptureCompleteListener ccl;
    /**
     * Overlay that starts transparent, is faded to opaque when a capture starts and back to
     * transparent when it completes.
     */
    View cover;

    public FLIFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fli, container, false);

        mTextureView = (AutoFitTextureView) v.findViewById(R.id.fli_layout_camera);

        cover = v.findViewById(R.id.fli_layout_cover);
        cover.setAlpha(0f);

        capture = (ImageButton) v.findViewById(R.id.fli_button_capture);
        bw = (CheckBox) v.findViewById(R.id.fli_button_bw);
        bw.setChecked(CameraData.getCapData().isBw());
        capture.setOnClickListener(this);
        bw.setOnClickListener(this);

        /* "Top buttons" */
        saveConfig = (Button) v.findViewById(R.id.fli_button_save);
        gallery = (ImageButton) v.findViewById(R.id.fli_button_gallery);
        settings = (ImageButton) v.findViewById(R.id.fli_button_settings);
        top = (Button) v.findViewById(R.id.fli_button_top);
        drs = (Button) v.findViewById(R.id.fli_button_drs);
        home = (Button) v.findViewById(R.id.fli_button_home);

        saveConfig.setOnClickListener(this);
        gallery.setOnClickListener(this);
        settings.setOnClickListener(this);
        top.setOnClickListener(this);
        drs.setOnClickListener(this);
        home.setOnClickListener(this);

        topBar = (RelativeLayout) v.findViewById(R.id.relativeLayout);

        focusBar = (SeekBar) v.findViewById(R.id.fli_seekbar_focus);
        exposureBar = (SlottedSeekBar) v.findViewById(R.id.fli_seekbar_exposure);
        isoBar = (SeekBar) v.findViewById(R.id.fli_seekbar_iso);

        exposureBar.setItems(exposureLevels);

        // Focus is set as a percent from 0 to 100. The ISO bar's progress is the ISO value itself,
        // capped at the camera's maximum.
        focusBar.setMax(100);
        isoBar.setMax(CameraData.getInstance().getMaxIso());

        focusBar.setProgress(CameraData.getCapData().getFocusPercent());
        exposureBar.setProgress(CameraData.getCapData().getExposureMs());
        isoBar.setProgress(CameraData.getCapData().getISOValue());

        // The listener ignores changes not made by the user, so the later setProgress calls in
        // showCaptureData never write back into the capture data.
        focusBar.setOnSeekBarChangeListener(this);
        exposureBar.setOnSeekBarChangeListener(this);
        isoBar.setOnSeekBarChangeListener(this);

        focusText = (TextView) v.findViewById(R.id.fli_text_focus);
        exposureText = (TextView) v.findViewById(R.id.fli_text_exposure);
        isoText = (TextView) v.findViewById(R.id.fli_text_iso);

        focusText.setText(focusBar.getProgress() + "%");
        exposureText.setText(exposureBar.getValue() + "ms");
        isoText.setText(isoBar.getProgress() + "");

        CaptureData cap = CameraData.getCapData();

        LinearLayout values = (LinearLayout) v.findViewById(R.id.fli_layout_values);

        // Each row starts from the patient, site or measurement number stored in the capture data.
        patient = new MeasurementValue(0, getActivity(), cap.getPatient(), false);
        site = new MeasurementValue(1, getActivity(), cap.getSite(), false);
        measurement = new MeasurementValue(2, getActivity(), cap.getMeasurement(), false);

        values.addView(patient.getView());
        values.addView(site.getView());
        values.addView(measurement.getView());

        ccl = new CaptureCompleteListener();

        // Must follow the lookup of mTextureView, which the new Camera renders into.
        onViewsLoaded();

        return v;
    }

    /**
     * A new Camera is built on every view creation. It is loaded before updateCaptureData pushes
     * the current settings to it, and touches on the preview go to a ZoomListener.
     */
    public void onViewsLoaded() {
        camera = new Camera(getActivity(), mTextureView);
        camera.load();
        camera.updateCaptureData();
        mTextureView.setOnTouchListener(new ZoomListener(camera));
    }

    @Override
    public void onResume() {
        super.onResume();
        Preferences prefs = Preferences.getInstance(getActivity());

        // The auto flags come straight from preferences. Auto focus locks the focus bar, and auto
        // exposure locks both the exposure and the ISO bar.
        CameraData.getCapData().setAutoFocus(prefs.getBoolean(Preferences.AUTO_FOCUS));
        CameraData.getCapData().setAutoExposure(prefs.getBoolean(Preferences.AUTO_EXPOSURE));

        focusBar.setEnabled(!prefs.getBoolean(Preferences.AUTO_FOCUS));
        exposureBar.setEnabled(!prefs.getBoolean(Preferences.AUTO_EXPOSURE));
        isoBar.setEnabled(!prefs.getBoolean(Preferences.AUTO_EXPOSURE));
        // FLIActivity has rebuilt the capture data from preferences by now.
        showCaptureData();
        // Reloaded here because onPause closes the camera and stops its background thread.
        camera.load();

    }

    /**
     * Sets the bars, their labels and the BW box to the capture data in force.
     */
    void showCaptureData() {
        // The labels read the bars back rather than the capture data, so they show the value each
        // bar actually holds, for instance an ISO clamped to the bar's maximum.
        CaptureData cap = CameraData.getCapData();
        focusBar.setProgress(cap.getFocusPercent());
        exposureBar.setProgress(cap.getExposureMs());
        isoBar.setProgress(cap.getISOValue());
        focusText.setText(focusBar.getProgress() + "%");
        exposureText.setText(exposureBar.getValue() + "ms");
        isoText.setText(isoBar.getProgress() + "");
        bw.setChecked(cap.isBw());
    }

    @Override
    public void onPause() {
        // Releases the camera whenever the screen leaves the foreground; onResume loads it again.
        camera.closeCamera();
        camera.stopBackgroundThread();
        super.onPause();
    }


    @Override
    public void onCaptureComplete(final Object data) {
        // Ends the CaptureCompleteListener poll, which then fades the cover out.
        ccl.complete();
        // Posted to the main looper because the measurement row is a view and this callback may
        // arrive on another thread. It shows the measurement number the capture data holds after
        // the capture.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CaptureData dat = CameraData.getCapData();
                measurement.setValue(dat.getMeasurement());
            }
        });
    }

    @Override
    public void onClick(View v) {

        CaptureData cap = CameraData.getCapData();
        switch (v.getId()) {
            case R.id.fli_button_capture:

                // The cover and the polling thread start before takePicture is called, so a
                // completion cannot arrive before the waiting flag is set.
                cover.animate().alpha(1f);
                ccl.start();

                double exp = CameraData.getCapData().getExposureMs();
                double max = CameraData.getInstance().getMaxExposureMS();

                // Exposures longer than the camera's maximum are split into several shorter ones
                if (exp > max) {
                    // Example: 2000 ms with an 800 ms maximum gives ceil(2.5) = 3 shots, and the
                    // stored exposure becomes (long) 666.67 = 666 ms per shot. The shortened value
                    // stays in the capture data after this call.
                    int num = (int) Math.ceil(exp / max);
                    CameraData.getCapData().setExposureMs((long) (exp / num));
                    camera.takePicture(new FLIExtendedCaptureMode(this, num));
                } else {
                    camera.takePicture(new FLICaptureMode(this));
                }

                break;
            case R.id.fli_button_bw:
                // The box's new state goes into the capture data and is pushed to the camera at
                // once.
                cap.setBW(bw.isChecked());
                camera.updateCaptureData();
                break;
            case R.id.fli_button_save:
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ConfigDialog d = new ConfigDialog();

                // After the dialog closes, the screen is redrawn from the capture data, the values
                // are persisted and the camera receives them. Persisting matters because the next
                // resume rebuilds the capture data from preferences.
                d.setDismissListener(new DialogCloseListener() {
                    @Override
                    public void handleDialogClose(DialogInterface dialog) {
                        showCaptureData();
                        savePercents();
                        camera.updateCaptureData();
                    }
                });

                Bundle b = new Bundle();
                b.putBoolean("drs", false);
                d.setArguments(b);
                d.show(fragmentTransaction, "dialog");
                break;
            case R.id.fli_button_gallery:
                Intent i = new Intent(getActivity(), GalleryActivity.class);
                i.putExtra("file", "FLI");
                i.putExtra("list", false);
                startActivity(i);
                break;
            case R.id.fli_button_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.fli_button_top:
                // The button text holds the state: Hide means the bar is showing, so the bar and
                // the button both slide up by the bar's height; otherwise both slide back to 0.
                int h = topBar.getHeight();
                if (top.getText().toString().equalsIgnoreCase("Hide")) {
                    topBar.animate().translationY(-h);
                    top.animate().translationY(-h);
                    top.setText("Show");
                } else {
                    topBar.animate().translationY(0);
                    top.animate().translationY(0);
                    top.setText("Hide");
                }
                break;
            case R.id.fli_button_drs:
                startActivity(new Intent(getActivity(), DRSActivity.class));
                break;
            case R.id.fli_button_home:
                startActivity(new Intent(getActivity(), HomeActivity.class));
        }

    }

    /**
     * Persists focus, exposure, ISO and BW, the keys FLIActivity.loadFromPrefs reads back. The
     * auto flags and the patient, site and measurement numbers are not written here.
     */
    public void savePercents() {

        Preferences p = Preferences.getInstance(getActivity());

        p.put(Preferences.FOCUS, CameraData.getCapData().getFocusPercent());
        p.put(Preferences.EXPOSURE, CameraData.getCapData().getExposureMs());
        p.put(Preferences.ISO, CameraData.getCapData().getISOValue());
        p.put(Preferences.BW, CameraData.getCapData().isBw());
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.fli_seekbar_exposure:
                    // Turns the slot position into milliseconds. Example: 1500 ms against a 1000
                    // ms maximum warns of ceil(1.5) = 2 exposures; the division runs in double
                    // because max is a double.
                    int exp = exposureBar.getValue(progress);
                    CameraData.getCapData().setExposureMs(exp);

                    double max = CameraData.getInstance().getMaxExposureMS();

                    if (exp > max) {
                        int num = (int) Math.ceil(exp / max);
                        ((FLIActivity) getActivity()).setWarning("Capture will require " + num + " exposures.");
                    } else {
                        ((FLIActivity) getActivity()).hideWarning();
                    }

                    break;
                case R.id.fli_seekbar_focus:
                    CameraData.getCapData().setFocusPercent(progress);
                    break;
                case R.id.fli_seekbar_iso:
                    CameraData.getCapData().setISO(progress);
                    break;
            }
            // A false result means the camera could not apply the new values to the running
            // preview, so the user is told to restart it.
            if (!camera.updateCaptureData()) {
                Toast.makeText(getActivity(), "Preview needs to be restarted", Toast.LENGTH_LONG).show();
            }

            // All three labels are refreshed, whichever bar moved.
            focusText.setText(focusBar.getProgress() + "%");
            exposureText.setText(exposureBar.getValue() + "ms");
            isoText.setText(isoBar.getProgress() + "");

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Keeps the cover shown until the capture has completed, then fades it out.
     */
    public class CaptureCompleteListener implements Runnable {

        /**
         * Set by start and cleared by complete, both called from other threads, and read by the
         * polling thread; volatile makes the change visible to the loop.
         */
        volatile boolean waiting;

        /**
         * Every capture starts a fresh polling thread.
         */
        public void start() {
            App.log("Starting");
            waiting = true;
            Thread t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            // Polls every 50 ms. An interrupt is only printed, and the loop keeps waiting until
            // complete clears the flag.
            while (waiting) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Animators run on the UI thread, where a fade-in still running can be cancelled.
            cover.post(new Runnable() {
                @Override
                public void run() {
                    cover.animate().alpha(0f);
                }
            });
        }

        public void complete() {
            App.log("Completing");
            waiting = false;
        }
    }
}
