/*
 * Fills three fields from the shared CaptureData's focus percent, exposure ms and ISO. On OK it
 * parses them back into the shared object and saves it under the DRS or FLI keys picked by the
 * "drs" argument. The close listener, when set, hears every dismissal, whichever way the dialog
 * closes.
 */
package edu.pelralio.mcw.smartme.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import edu.pelralio.mcw.smartme.Cam.CameraData;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;
import edu.pelralio.mcw.smartme.R;

/**
 * Edits the focus percent, exposure ms and ISO of the shared capture data. OK writes them back and
 * keeps them with CaptureData.saveState, CANCEL changes nothing, and either way the listener is
 * told when the dialog closes.
 */
public class ConfigDialog extends DialogFragment {

    DialogCloseListener closeListener;
    EditText focus, exposure, iso;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires an arguments bundle holding "drs", which picks the DRS or the FLI keys.
        final boolean drs = getArguments().getBoolean("drs");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_config, null);
        focus = (EditText) view.findViewById(R.id.config_edit_focus);
        exposure = (EditText) view.findViewById(R.id.config_edit_exposure);
        iso = (EditText) view.findViewById(R.id.config_edit_iso);

        CaptureData data = CameraData.getCapData();
        focus.setText("" + data.getFocusPercent());
        exposure.setText("" + data.getExposureMs());
        iso.setText("" + data.getISOValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Camera Config").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The shared object is fetched again when OK is clicked rather than
                        // reusing the one read when the dialog was built. The values go to
                        // whatever object is shared at that moment.
                        CaptureData data = CameraData.getCapData();
                        // All three setters run before saveState, so the saved state holds the new
                        // focus, exposure and ISO together.
                        data.setFocusPercent(Integer.parseInt(focus.getText().toString()));
                        data.setExposureMs(Integer.parseInt(exposure.getText().toString()));
                        data.setISO(Integer.parseInt(iso.getText().toString()));
                        data.saveState(drs);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }

    /**
     * The listener must be set before the dialog is dismissed for it to be told. Leaving it null
     * is allowed.
     */
    public void setDismissListener(DialogCloseListener c){
        closeListener = c;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the framework's own dismissal handling, for OK, for CANCEL and for a back
        // press or an outside tap.
        if (closeListener != null)
            closeListener.handleDialogClose(dialog);
    }
}
