/*
 * Drives DRS spectra capture: it holds the capture buttons, the patient, site and measurement
 * fields and an exposure seek bar that writes straight into the shared CaptureData. Capture
 * buttons start a camera capture mode that reports back through onCaptureComplete and the progress
 * methods. setupProgressBar locks all controls and finish unlocks them, both posted to the main
 * thread. A spectra capture may be split into several shorter exposures, and it can start a server
 * poll that shows the reply for ten seconds.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSCalibrationMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSCaptureMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSDarkCaptureMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSExtendableCaptureMode;
import edu.pelralio.mcw.smartme.Cam.CaptureModes.DRSExtendedExposureMode;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.FLI.FLIActivity;
import edu.pelralio.mcw.smartme.Gallery.GalleryActivity;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Settings.SettingsActivity;
import edu.pelralio.mcw.smartme.Views.AddSpectraDialog;
import edu.pelralio.mcw.smartme.Views.CaptureFragment;
import edu.pelralio.mcw.smartme.Views.FrameView;
import edu.pelralio.mcw.smartme.Views.GraphView;
import edu.pelralio.mcw.smartme.Views.MeasurementValue;
import edu.pelralio.mcw.smartme.Views.OverwriteDialog;
import edu.pelralio.mcw.smartme.Views.SlottedSeekBar;

import java.io.File;
import java.util.List;

public class DRSFragment extends CaptureFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener{

    public GraphView graphView;
    public ImageView imageView;
    MeasurementValue patient, site, measurement;
    Button captureDark, go, addSpectra, fli, home, cameraButton, calibrate;
    TextView exposureValue, progressTitle, response;
    ImageButton gallery, settings;
    SlottedSeekBar exposureBar;
    DRSActivity activity;
    FrameView frameView;
    RelativeLayout progressView;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drs, container, false);
        activity = (DRSActivity) getActivity();

        captureDark = (Button) v.findViewById(R.id.drs_button_dark);
        go = (Button) v.findViewById(R.id.drs_button_go);
        calibrate = (Button) v.findViewById(R.id.drs_button_calibrate);
        addSpectra = (Button) v.findViewById(R.id.drs_button_addspectra);

        captureDark.setOnClickListener(this);
        go.setOnClickListener(this);
        calibrate.setOnClickListener(this);
        addSpectra.setOnClickListener(this);
        captureDark.setOnLongClickListener(this);

        CaptureData data = CameraData.getCapData();

        LinearLayout ll = (LinearLayout)v.findViewById(R.id.linearLayout2);
        // Each MeasurementValue is seeded from the shared CaptureData, so the values loaded from
        // preferences by the activity appear here.
        patient = new MeasurementValue(0, getActivity(), data.getPatient(), true);
        site = new MeasurementValue(1, getActivity(), data.getSite(), true);
        measurement = new MeasurementValue(2, getActivity(), data.getMeasurement(), true);
        ll.addView(patient.getView());
        ll.addView(site.getView());
        ll.addView(measurement.getView());

        fli = (Button)v.findViewById(R.id.drs_button_fli);
        home = (Button)v.findViewById(R.id.drs_button_home);
        gallery = (ImageButton)v.findViewById(R.id.drs_button_gallery);
        settings = (ImageButton)v.findViewById(R.id.drs_button_settings);
        cameraButton = (Button)v.findViewById(R.id.drs_button_camera);

        fli.setOnClickListener(this);
        home.setOnClickListener(this);
        gallery.setOnClickListener(this);
        settings.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        exposureBar = (SlottedSeekBar) v.findViewById(R.id.drs_seekbar_exposure);
        exposureBar.setItems(DRSActivity.exposureLevels);

        // The bar gets the current exposure in milliseconds, matching the slot values passed to
        // setItems.
        exposureBar.setProgress(CameraData.getCapData().getExposureMs());
        exposureBar.setOnSeekBarChangeListener(this);

        exposureValue = (TextView) v.findViewById(R.id.drs_text_exposure);
        exposureValue.setText(exposureBar.getValue() + "ms");

        imageView = (ImageView) v.findViewById(R.id.drs_image_output);
        graphView = (GraphView) v.findViewById(R.id.drs_graph_exposure);

        frameView = (FrameView)getActivity().findViewById(R.id.drs_layout_frame);

        progressView = (RelativeLayout)v.findViewById(R.id.drs_progress_view);
        progressTitle = (TextView)v.findViewById(R.id.drs_progress_title);
        progressBar = (ProgressBar)v.findViewById(R.id.drs_progress_bar);

        response = (TextView)v.findViewById(R.id.drs_text_response);
        response.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-syncs the bar with the stored exposure and re-applies the auto flags from
        // preferences, because settings may have changed while this fragment was hidden; with auto
        // exposure on, the bar is disabled.
        frameView.setVisibility(View.GONE);
        exposureBar.setProgress(CameraData.getCapData().getExposureMs());

        Preferences prefs = Preferences.getInstance(getActivity());
        CameraData.getCapData().setAutoFocus(prefs.getBoolean(Preferences.AUTO_FOCUS));
        CameraData.getCapData().setAutoExposure(prefs.getBoolean(Preferences.AUTO_EXPOSURE));
        exposureBar.setEnabled(!prefs.getBoolean(Preferences.AUTO_EXPOSURE));
    }

    @Override
    public void onClick(View v) {
        CaptureData data = CameraData.getCapData();
        switch(v.getId()){
            case R.id.drs_button_camera:
                ((DRSActivity)getActivity()).switchTo(new DRSPreviewFragment());
                break;
            case R.id.drs_button_dark:
                setupProgressBar("Capturing Dark Image... Please hold still", 2);
                setProgress(1);
                // The dark capture goes through optionExtendedCapture, so a long exposure is split
                // in the same way as a spectra capture.
                optionExtendedCapture(new DRSDarkCaptureMode(this));
                break;
            case R.id.drs_button_go:
                final Preferences prefs = Preferences.getInstance(getActivity());
                if(prefs.getBoolean(Preferences.AUTO_INCREASE)){
                    // Wait until the capture advances the measurement number, then persist and show it
                    new Thread(new Runnable(){

                        @Override
                        public void run() {
                            CaptureData data = CameraData.getCapData();
                            int cur = data.getMeasurement();
                            // Checks every 100 ms and only ends once the capture mode changes the
                            // shared measurement number.
                            while (data.getMeasurement() == cur) {
                                try{
                                    Thread.sleep(100);
                                }catch(InterruptedException e){
                                    e.printStackTrace();
                                }
                            }
                            // Storing the number means the next loadFromPrefs in the activity
                            // keeps it; the view update is posted because this runs off the main
                            // thread.
                            prefs.put(Preferences.D_MEASUREMENT, data.getMeasurement());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    DRSFragment.this.measurement.setValue(data.getMeasurement());
                                    addSpectra.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }

                // A capture only starts at once when no spectra file exists yet for the current
                // capture data; otherwise the user is asked before the file is deleted and taken
                // again.
                final File file = Utils.getFile(true, "SPECTRA_", ".csv", data, false);
                if (!file.exists()) {
                    optionExtendedCapture(new DRSCaptureMode(this, activity.pixels));
                    new ResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, response);
                } else {
                    // The id is captured now so that, when the dialog closes, the fragment
                    // registered under it at that time is the one passed to the capture mode.
                    final int id = getId();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    OverwriteDialog d = new OverwriteDialog();
                    d.createDialog(file.getName());
                    d.setDismissListener(new DialogCloseListener() {
                        @Override
                        public void handleDialogClose(DialogInterface dialog) {
                            if (success) {
                                file.delete();
                                DRSFragment frag = (DRSFragment) DRSFragment.this.getActivity().getFragmentManager().findFragmentById(id);
                                optionExtendedCapture(new DRSCaptureMode(frag, activity.pixels));
                                new ResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, response);
                            }
                        }
                    });
                    d.show(ft, "dialog");
                }
                break;
            case R.id.drs_button_addspectra:
                AddSpectraDialog dialog = new AddSpectraDialog();
                dialog.createDialog(graphView, getFragmentManager());
                break;
            case R.id.drs_button_calibrate:
                setupProgressBar("Capturing Calibration Image... Please hold still", 2);
                setProgress(1);
                ((DRSActivity)getActivity()).camera.takePicture(new DRSCalibrationMode(this));
                break;
            case R.id.drs_button_fli:
                startActivity(new Intent(getActivity(), FLIActivity.class));
                break;
            case R.id.drs_button_home:
                startActivity(new Intent(getActivity(), HomeActivity.class));
                break;
            case R.id.drs_button_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.drs_button_gallery:
                Intent i = new Intent(getActivity(), GalleryActivity.class);
                i.putExtra("file", "DRS");
                i.putExtra("list", true);
                startActivity(i);
                break;
        }
    }

    public void optionExtendedCapture(DRSExtendableCaptureMode mode){
        // For example, with a 2000 ms exposure and a limit of 800 ms, count is ceil(2.5) = 3 and
        // each frame is set to 666 ms (the cast drops the fraction). That per-frame value is
        // written back into the shared CaptureData, and DRSExtendedExposureMode is told the count.
        double exposure = CameraData.getCapData().getExposureMs();
        double max = CameraData.getInstance().getMaxExposureMS();
        if(exposure > max){
            // Split a too-long exposure into several shorter ones
            int count = (int)Math.ceil(exposure/max);
            double newExposure = exposure/count;
            CameraData.getCapData().setExposureMs((long)newExposure);

            ((DRSActivity)getActivity()).camera.takePicture(new DRSExtendedExposureMode(this, count, mode));
            setupProgressBar("Capturing Spectra... Please hold still", count);
        }else{
            ((DRSActivity)getActivity()).camera.takePicture(mode);
            setupProgressBar("Capturing Spectra... Please hold still", 1);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        CaptureData data = CameraData.getCapData();
        // The slot value is written into CaptureData and pushed to the camera on every change;
        // exposure / max divides as double, so 1500 ms over a 500 ms limit warns of 3 exposures.
        int exposure = exposureBar.getValue(progress);

        data.setExposureMs(exposure);
        double max = CameraData.getInstance().getMaxExposureMS();
        if(exposure > max){
            int count = (int)Math.ceil(exposure/max);
            ((DRSActivity)getActivity()).setWarning("Capture will require "+count+" exposures.");
        }else
            ((DRSActivity)getActivity()).hideWarning();
        activity.camera.updateCaptureData();

        exposureValue.setText(data.getExposureMs()+"ms");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Disables or enables every control together so no other capture or navigation can start while
     * one is running.
     */
    public void lockNav(boolean lock){
        cameraButton.setEnabled(!lock);
        addSpectra.setEnabled(!lock);
        captureDark.setEnabled(!lock);
        go.setEnabled(!lock);
        gallery.setEnabled(!lock);
        fli.setEnabled(!lock);
        settings.setEnabled(!lock);
        calibrate.setEnabled(!lock);
        home.setEnabled(!lock);
        patient.setEnabled(!lock);
        site.setEnabled(!lock);
        measurement.setEnabled(!lock);
        exposureBar.setEnabled(!lock);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the dark button drops the stored dark pixels, so later spectra are taken
        // without them.
        if(v.equals(captureDark)){
            Toast.makeText(getActivity(), "Removing dark capture", Toast.LENGTH_SHORT).show();
            activity.pixels = null;
        }
        return true;
    }

    @Override
    public void onCaptureComplete(Object object) {
        // A List result is taken as the dark-capture pixels and stored on the activity for later
        // spectra captures; any result refreshes the measurement field on the main thread.
        if(object instanceof List)
            activity.pixels = (List<Pixel>)object;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CaptureData data = CameraData.getCapData();
                measurement.setValue(data.getMeasurement());
            }
        });
    }

    public void setupProgressBar(final String title, final int max){
        setupProgressBar(title, max, 0);
    }

    /**
     * The setup is posted to the main thread, so it takes effect after the caller's current work;
     * setProgress and increment below set the bar without posting.
     */
    public void setupProgressBar(final String title, final int max, final int start){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DRSFragment.this.lockNav(true);
                progressView.setVisibility(View.VISIBLE);
                progressTitle.setText(title);
                progressBar.setMax(max);
                progressBar.setProgress(start);
            }
        });
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void increment(int num){
        progressBar.setProgress(progressBar.getProgress() + num);
    }

    /**
     * Hides the progress panel and unlocks the controls; it is posted so capture modes can call it
     * from any thread.
     */
    public void finish(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                lockNav(false);
            }
        });
    }

    public static class ResponseTask extends AsyncTask<Object, Void, String> {

        File file;
        /**
         * wait is the gap between polls in milliseconds and max is how many polls remain; both are
         * instance fields, so each task needs a new instance.
         */
        long wait = 5000, start;
        int max = 10;
        TextView textView;

        // Polls the server for a response to the uploaded file, at most max times
        @Override
        protected String doInBackground(Object... params) {
            file = (File)params[0];
            textView = (TextView)params[1];
            // With server upload off, it returns "Failed" without waiting.
            if(Preferences.getInstance().getBoolean(Preferences.SERVER_UPLOAD)) {
                start = System.currentTimeMillis();

                while(!file.exists());

                String response = " ";
                // The first poll happens only after wait has passed since start, then once per
                // interval. A reply starting with '0' ends the loop; with the defaults, ten
                // non-'0' replies (about 50 seconds) return "Failed".
                while (response.charAt(0) != '0'){
                    if(System.currentTimeMillis() - start > wait && max > 0) {
                        response = Utils.getResponse(file.getName());
                        App.log(response);
                        start = System.currentTimeMillis();
                        max--;
                    }
                    if(max == 0 && response.charAt(0) != '0')
                        return "Failed";
                }
                return response;
            }else
                return "Failed";
        }

        @Override
        protected void onPostExecute(String response) {
            // Only the part after the first colon is shown. For example, "0:Done" shows "Done",
            // "0:a:b" shows "a" and "0:" shows nothing.
            if(response.contains(":"))
                response = response.split(":", -1)[1];
            textView.setText(response);
            textView.setVisibility(View.VISIBLE);
            App.log("Got response: "+response);
            // After showing and logging the reply, it starts a HideTask that removes it.
            new HideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, textView);
        }
    }

    // Hides the given view after ten seconds
    public static class HideTask extends AsyncTask<TextView, Void, TextView> {

        @Override
        protected TextView doInBackground(TextView... params) {
            long start = System.currentTimeMillis();

            while(System.currentTimeMillis() - start < 10000);

            return params[0];
        }

        @Override
        protected void onPostExecute(TextView t) {
            t.setVisibility(View.GONE);
        }
    }
}
