/*
 * Shows the DRS camera preview controls and keeps them in step with the shared capture data from
 * CameraData.getCapData(). onCreateView wires up the BW and flash boxes, the focus, exposure and
 * ISO bars, and the save and hide buttons. It then calls onViewsLoaded, which shows the frame
 * overlay and attaches zooming to the preview. Each user change on a box or bar writes one field
 * of the capture data and then calls camera.updateCaptureData(). onResume and the settings
 * dialog's close go the other way, copying the capture data back onto the controls, and the
 * dialog's close also stores the values under the DRS preference keys.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;
import edu.pelralio.mcw.smartme.Listeners.ZoomListener;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Views.AutoFitTextureView;
import edu.pelralio.mcw.smartme.Views.ConfigDialog;
import edu.pelralio.mcw.smartme.Views.FrameView;
import edu.pelralio.mcw.smartme.Views.SlottedSeekBar;

public class DRSPreviewFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    DRSActivity activity;
    /**
     * Same object as the activity's camera, taken in onViewsLoaded; every control handler pushes
     * its change through it.
     */
    Camera camera;

    CheckBox bw, flash;
    SeekBar focusBar;
    SlottedSeekBar exposureBar;
    SeekBar isoBar;

    TextView focusText, exposureText, isoText;

    Button save, hide;
    RelativeLayout top;
    FrameView frame;
    AutoFitTextureView textureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drs_camera, container, false);
        activity = (DRSActivity)getActivity();

        // Uses the texture view held by the activity's camera when there is one, otherwise the one
        // in this layout; onViewsLoaded attaches the zoom listener to whichever is chosen.
        if(activity.camera != null) {
            textureView = activity.camera.textureView;
        } else {
            textureView = (AutoFitTextureView)rootView.findViewById(R.id.drs_layout_camera);
        }

        bw = (CheckBox)rootView.findViewById(R.id.drs_button_bw);
        bw.setOnClickListener(this);
        bw.setChecked(CameraData.getCapData().isBw());

        flash = (CheckBox)rootView.findViewById(R.id.drs_button_flash);
        flash.setOnClickListener(this);
        flash.setChecked(CameraData.getCapData().isFlash());

        focusText = (TextView)rootView.findViewById(R.id.drs_text_focus);
        exposureText = (TextView)rootView.findViewById(R.id.drs_text_exposure);
        isoText = (TextView)rootView.findViewById(R.id.drs_text_iso);

        focusBar = (SeekBar)rootView.findViewById(R.id.drs_seekbar_focus);
        exposureBar = (SlottedSeekBar)rootView.findViewById(R.id.drs_seekbar_exposure);
        isoBar = (SeekBar)rootView.findViewById(R.id.drs_seekbar_iso);

        // getValue maps the exposure bar's position to an exposure in ms through the items taken
        // from DRSActivity.exposureLevels, which is why its label reads getValue() rather than
        // getProgress().
        exposureBar.setItems(DRSActivity.exposureLevels);
        focusBar.setMax(100);
        // Focus is held as a percent from 0 to 100, while the ISO bar runs from 0 to the camera's
        // maximum ISO, so its progress is the ISO value itself.
        isoBar.setMax(CameraData.getInstance().getMaxIso());

        focusBar.setProgress(CameraData.getCapData().getFocusPercent());
        exposureBar.setProgress(CameraData.getCapData().getExposureMs());
        isoBar.setProgress(CameraData.getCapData().getISOValue());

        // setProgress calls made in code report fromUser as false, so onProgressChanged ignores
        // them whether they come before or after these listeners are set.
        focusBar.setOnSeekBarChangeListener(this);
        exposureBar.setOnSeekBarChangeListener(this);
        isoBar.setOnSeekBarChangeListener(this);

        focusText.setText(focusBar.getProgress() + "%");
        exposureText.setText(exposureBar.getValue() + "ms");
        isoText.setText("" + isoBar.getProgress());

        save = (Button)rootView.findViewById(R.id.drs_button_save);
        hide = (Button)rootView.findViewById(R.id.drs_button_top);
        save.setOnClickListener(this);
        hide.setOnClickListener(this);

        top = (RelativeLayout)rootView.findViewById(R.id.relativeLayout);

        // rootView is not attached yet, so onViewsLoaded finds the frame through the activity's
        // own layout rather than through rootView.
        onViewsLoaded();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Preferences p = Preferences.getInstance(getActivity());
        CameraData.getCapData().setAutoFocus(p.getBoolean(Preferences.AUTO_FOCUS));
        CameraData.getCapData().setAutoExposure(p.getBoolean(Preferences.AUTO_EXPOSURE));
        // Auto focus disables the focus bar; auto exposure disables both the exposure and the ISO
        // bars.
        focusBar.setEnabled(!p.getBoolean(Preferences.AUTO_FOCUS));
        exposureBar.setEnabled(!p.getBoolean(Preferences.AUTO_EXPOSURE));
        isoBar.setEnabled(!p.getBoolean(Preferences.AUTO_EXPOSURE));
        // DRSActivity has rebuilt the capture data from preferences by now.
        showCaptureData();
    }

    /**
     * Sets the bars, their labels and the BW and flash boxes to the capture data in force.
     */
    void showCaptureData() {
        focusBar.setProgress(CameraData.getCapData().getFocusPercent());
        exposureBar.setProgress(CameraData.getCapData().getExposureMs());
        isoBar.setProgress(CameraData.getCapData().getISOValue());

        // The labels are read back from the bars, so the text matches whatever progress the bars
        // actually accepted.
        focusText.setText(focusBar.getProgress() + "%");
        exposureText.setText(exposureBar.getValue() + "ms");
        isoText.setText("" + isoBar.getProgress());

        bw.setChecked(CameraData.getCapData().isBw());
        flash.setChecked(CameraData.getCapData().isFlash());
    }

    /**
     * Shows the frame overlay, sends the preview's touches to a ZoomListener for the camera, and
     * pushes the current capture data to the camera.
     */
    public void onViewsLoaded() {
        frame = (FrameView)getActivity().findViewById(R.id.drs_layout_frame);
        frame.setVisibility(View.VISIBLE);
        camera = ((DRSActivity)getActivity()).camera;
        textureView.setOnTouchListener(new ZoomListener(camera));
        camera.updateCaptureData();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the capture data; the setProgress calls in onCreateView and
        // showCaptureData are skipped here.
        if(fromUser) {
            switch(seekBar.getId()) {
                case R.id.drs_seekbar_exposure:
                    int exposure = exposureBar.getValue(progress);
                    CameraData.getCapData().setExposureMs(exposure);
                    double max = CameraData.getInstance().getMaxExposureMS();
                    // When the exposure is longer than the camera's single-shot limit, the warning
                    // counts the exposures needed, rounded up: 1500 ms with a 400 ms limit gives
                    // ceil(3.75) = 4. Because max is a double, the division is not truncated
                    // before ceil.
                    if(exposure > max) {
                        int count = (int)Math.ceil(exposure / max);
                        ((DRSActivity)getActivity()).setWarning("Capture will require " + count + " exposures.");
                    } else {
                        ((DRSActivity)getActivity()).hideWarning();
                    }
                    break;
                case R.id.drs_seekbar_focus:
                    CameraData.getCapData().setFocusPercent(progress);
                    break;
                case R.id.drs_seekbar_iso:
                    CameraData.getCapData().setISO(progress);
                    break;
            }
            // Pushes the change after any of the three bars moves, then refreshes all three labels
            // so they match the bars.
            camera.updateCaptureData();
            focusText.setText(focusBar.getProgress() + "%");
            exposureText.setText(exposureBar.getValue() + "ms");
            isoText.setText("" + isoBar.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.drs_button_bw:
                // A CheckBox toggles before its click listener runs, so isChecked() already gives
                // the new state.
                CameraData.getCapData().setBW(bw.isChecked());
                camera.updateCaptureData();
                break;
            case R.id.drs_button_flash:
                CameraData.getCapData().setFlash(flash.isChecked());
                camera.updateCaptureData();
                break;
            case R.id.drs_button_top:
                int h = top.getHeight();
                // The button's own text holds the toggle state. "Hide" slides the top panel and
                // the button up by the panel's height; any other text slides both back to 0.
                if(hide.getText().toString().equalsIgnoreCase("Hide")) {
                    top.animate().translationY(-h);
                    hide.animate().translationY(-h);
                    hide.setText("Show");
                } else {
                    top.animate().translationY(0);
                    hide.animate().translationY(0);
                    hide.setText("Hide");
                }
                break;
            case R.id.drs_button_save:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ConfigDialog dialog = new ConfigDialog();
                // On close the controls are refreshed from the capture data the dialog may have
                // changed, those values are saved under the DRS keys, and then the camera is
                // updated.
                dialog.setDismissListener(new DialogCloseListener() {
                    @Override
                    public void handleDialogClose(DialogInterface dialog) {
                        showCaptureData();
                        savePercents();
                        camera.updateCaptureData();
                    }
                });
                Bundle args = new Bundle();
                args.putBoolean("drs", true);
                dialog.setArguments(args);
                dialog.show(ft, "dialog");
                break;
        }
    }

    /**
     * Copies five capture values into the DRS preference keys: focus percent, exposure in ms, ISO,
     * BW and flash. It reads CameraData, not the controls.
     */
    public void savePercents() {
        Preferences p = Preferences.getInstance(getActivity());
        p.put(Preferences.DRS_FOCUS, CameraData.getCapData().getFocusPercent());
        p.put(Preferences.DRS_EXPOSURE, CameraData.getCapData().getExposureMs());
        p.put(Preferences.DRS_ISO, CameraData.getCapData().getISOValue());
        p.put(Preferences.DRS_BW, CameraData.getCapData().isBw());
        p.put(Preferences.DRS_FLASH, CameraData.getCapData().isFlash());
    }
}
