/*
 * Reads four whole-number wavelengths and hands them, with the image given through addImage, to a
 * new WavelengthCalibrator. It then polls that calibrator on the main looper every 100 ms until it
 * reports done, and shows a toast. An empty field ends the OK step with a toast before any
 * calibrator is made. CANCEL does nothing.
 */
package edu.pelralio.mcw.smartme.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.DRS.WavelengthCalibrator;
import edu.pelralio.mcw.smartme.R;

/**
 * Shows a calibration capture with a field for the known wavelength of each of its four lines,
 * left to right. OK fits them with a WavelengthCalibrator and says when the result is stored.
 */
public class CalibrateDialog extends DialogFragment {

    Bitmap image;
    EditText[] fields;

    /**
     * Must be called before the dialog is shown, since onCreateDialog shows the image.
     */
    public void addImage(Bitmap bmp){
        image = bmp;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is read once here because the OK handler and the later polls can run after
        // the dialog has closed. The application context stays valid for their toasts.
        final Context context = getActivity().getApplicationContext();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_calibrate, null);
        ((ImageView) view.findViewById(R.id.calibrate_image)).setImageBitmap(image);
        fields = new EditText[]{(EditText) view.findViewById(R.id.calibrate_edit_1),
                (EditText) view.findViewById(R.id.calibrate_edit_2),
                (EditText) view.findViewById(R.id.calibrate_edit_3),
                (EditText) view.findViewById(R.id.calibrate_edit_4)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Calibrate").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Index i holds the wavelength typed into the ith field, so the order
                        // matches the lines from left to right.
                        int[] waves = new int[fields.length];
                        for(int i = 0; i < fields.length; i++) {
                            String s = fields[i].getText().toString();
                            // The loop stops at the first empty field, so nothing is created
                            // unless all four are filled.
                            if(s.isEmpty()) {
                                Toast.makeText(context, "Please enter all four wavelengths", Toast.LENGTH_LONG).show();
                                return;
                            }
                            waves[i] = Integer.parseInt(s);
                        }
                        final WavelengthCalibrator calibrator = new WavelengthCalibrator(image, waves);
                        // The calibrator runs on its own thread, so it is checked until it is done.
                        final Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if(calibrator.isDone()) {
                                    Toast.makeText(context, "Calibration stored", Toast.LENGTH_LONG).show();
                                } else {
                                    // Posting the same Runnable again repeats the check on the
                                    // main thread until isDone returns true, with no limit on the
                                    // number of polls.
                                    h.postDelayed(this, 100);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }
}
