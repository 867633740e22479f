/*
 * Asks whether to overwrite an existing capture whose name comes from createDialog, and reports
 * the answer through a DialogCloseListener. The overwrite button sets the listener's success flag,
 * and every dismissal then calls handleDialogClose, so the listener reads success at that point.
 * createDialog must run before the dialog is shown, and the overwrite button uses the listener
 * without a null check.
 */
package edu.pelralio.mcw.smartme.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;

public class OverwriteDialog extends DialogFragment {

    String name;
    DialogCloseListener closeListener;

    public void createDialog(String n){
        name = n;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(name + " already exists locally. Would you like to overwrite the file on both the device and the server? The app may freeze for up to 10 seconds during capture.").setTitle("Overwrite Capture?")
                .setPositiveButton("OVERWRITE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this button sets success; cancel and back leave it as it was.
                        closeListener.success = true;
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDismissListener(DialogCloseListener c){
        closeListener = c;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss also runs after a button click, so the listener is notified once per close
        // whichever way the dialog ends.
        super.onDismiss(dialog);
        if (closeListener != null)
            closeListener.handleDialogClose(null);
    }

}
